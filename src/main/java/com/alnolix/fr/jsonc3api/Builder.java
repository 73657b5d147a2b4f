package com.alnolix.fr.jsonc3api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alnolix.fr.jc3api.JC3ApiC3Cmde;
import com.alnolix.fr.jc3api.JC3ApiC3Rspn;
import com.alnolix.fr.jc3api.JC3ApiConstants.C3Operations;
import com.alnolix.fr.jsonc3api.Enums.BarcodeActions;
import com.alnolix.fr.jsonc3api.Enums.BarcodeStatuses;
import com.alnolix.fr.jsonc3api.Enums.BarcodeSymbologies;
import com.alnolix.fr.jsonc3api.Enums.KeyCodes;
import com.alnolix.fr.jsonc3api.Enums.MediaTypes;
import com.alnolix.fr.jsonc3api.Enums.Options;
import com.alnolix.fr.jsonc3api.Enums.PclOperations;
import com.alnolix.fr.jsonc3api.Enums.PclStatuses;
import com.alnolix.fr.jsonc3api.Enums.ProtocolVersions;
import com.alnolix.fr.jsonc3api.barcode.BarcodeCommand;
import com.alnolix.fr.jsonc3api.barcode.BarcodeCommandBody;
import com.alnolix.fr.jsonc3api.barcode.BarcodeEvent;
import com.alnolix.fr.jsonc3api.barcode.BarcodeEventClosedBody;
import com.alnolix.fr.jsonc3api.barcode.BarcodeEventDataBody;
import com.alnolix.fr.jsonc3api.barcode.BarcodeResponse;
import com.alnolix.fr.jsonc3api.barcode.BarcodeResponseBody;
import com.alnolix.fr.jsonc3api.callbacks.ClearScreenRqst;
import com.alnolix.fr.jsonc3api.callbacks.ClearScreenRspn;
import com.alnolix.fr.jsonc3api.callbacks.DisplayImageRqst;
import com.alnolix.fr.jsonc3api.callbacks.DisplayImageRqstBody;
import com.alnolix.fr.jsonc3api.callbacks.DisplayImageRspn;
import com.alnolix.fr.jsonc3api.callbacks.GetStringRqst;
import com.alnolix.fr.jsonc3api.callbacks.GetStringRqstBody;
import com.alnolix.fr.jsonc3api.callbacks.GetStringRspn;
import com.alnolix.fr.jsonc3api.callbacks.GetStringRspnBody;
import com.alnolix.fr.jsonc3api.callbacks.PosMessageRqst;
import com.alnolix.fr.jsonc3api.callbacks.PosMessageRqstBody;
import com.alnolix.fr.jsonc3api.callbacks.PosMessageRspn;
import com.alnolix.fr.jsonc3api.callbacks.PosMessageRspnBody;
import com.alnolix.fr.jsonc3api.callbacks.PrintTicketRqst;
import com.alnolix.fr.jsonc3api.callbacks.PrintTicketRqstBody;
import com.alnolix.fr.jsonc3api.callbacks.PrintTicketRspn;
import com.alnolix.fr.jsonc3api.callbacks.SalesConfirmationRqst;
import com.alnolix.fr.jsonc3api.callbacks.SalesConfirmationRspn;
import com.alnolix.fr.jsonc3api.callbacks.SalesConfirmationRspnBody;
import com.alnolix.fr.jsonc3api.callbacks.SecurityRqst;
import com.alnolix.fr.jsonc3api.callbacks.SecurityRspn;
import com.alnolix.fr.jsonc3api.callbacks.SecurityRspnBody;
import com.alnolix.fr.jsonc3api.command.C3Command;
import com.alnolix.fr.jsonc3api.command.C3CommandBody;
import com.alnolix.fr.jsonc3api.command.C3Response;
import com.alnolix.fr.jsonc3api.command.C3ResponseBody;
import com.alnolix.fr.jsonc3api.pclutils.PclUtilsCommand;
import com.alnolix.fr.jsonc3api.pclutils.PclUtilsCommandActivateDeviceBody;
import com.alnolix.fr.jsonc3api.pclutils.PclUtilsCommandBody;
import com.alnolix.fr.jsonc3api.pclutils.PclUtilsResponse;
import com.alnolix.fr.jsonc3api.pclutils.PclUtilsResponseBody;
import com.alnolix.fr.jsonc3api.pclutils.PclUtilsResponseGetActiveDeviceBody;
import com.alnolix.fr.jsonc3api.pclutils.PclUtilsResponseGetDevicesBody;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Builds JSON messages from objects.
 * 
 */
public class Builder {

    /**
     * May be null; every use below is guarded.
     */
    protected Logger logger_;

    /**
     * Fixed at construction. It decides which fields and messages exist: the terminal number and
     * PCL Utils need v0.2 or above, and a version on responses needs v0.4 or above.
     */
    protected Enums.ProtocolVersions protocolVersion_;

    /**
     * Constructor.
     * 
     * @param protocolVersion
     *            Communication protocol version
     * @param logger
     *            Logger (can be <tt>null</tt>)
     */
    public Builder(Enums.ProtocolVersions protocolVersion, Logger logger) {
        logger_ = logger;
        protocolVersion_ = protocolVersion;
    }

    /**
     * Builds a JSON command in the currently set communication protocol version
     * from provided parameters.
     * 
     * @param message
     *            Message instance to build upon
     * @param body
     *            Body of the message to build
     * @param parameters
     *            Parameters for the message to build (<tt>null</tt> for no
     *            parameters item)
     * @return JSON message built
     */
    public String buildJsonCommand(Message message, Body body,
            Parameters parameters) {
        // Sets the request ID to the current local time
        SimpleDateFormat timeFormatter = new SimpleDateFormat("HHmmss");
        // The request ID is the local time as HHmmss, so a command built at 14:05:09 gets
        // "140509". Commands built within the same second share an ID, and the same IDs come back
        // every day.
        message.setRequestId(timeFormatter.format(new Date()));

        // Sets the protocol version
        message.setProtocolVersion(protocolVersion_);

        // Sets the parameters (if any)
        message.setParameters(parameters);

        return buildJsonMessage(message, body);
    }

    /**
     * Builds a JSON response in the currently set communication protocol
     * version.
     * 
     * @param message
     *            Message instance to build upon
     * @param body
     *            Body of the message to build
     * @return JSON message built
     */
    public String buildJsonResponse(Message message, Body body) {
        // Sets the protocol version for v0.4 and above
        if (protocolVersion_.supportsVersion(Enums.ProtocolVersions.V0_4)) {
            // Responses carry a protocol version only from v0.4 on. Below that, any version
            // already on the message is left as it is. Commands always get one.
            message.setProtocolVersion(protocolVersion_);
        }

        return buildJsonMessage(message, body);
    }

    /**
     * Builds a JSON message in the currently set communication protocol version
     * from provided parameters.
     * 
     * @param message
     *            Message instance to build upon
     * @param body
     *            Body of the message to build
     * @return JSON message built
     */
    public String buildJsonMessage(Message message, Body body) {
        // A null body leaves whatever body the message already holds. Gson leaves out null fields
        // by default, so a message with no body has no body item in the JSON.
        if (body != null) {
            message.setBody(body);
        }

        GsonBuilder gsonBuilder = new GsonBuilder();

        // Make sure that special characters are output in their real form and
        // not in unicode escaped form
        gsonBuilder.disableHtmlEscaping();

        // Beautify message
        gsonBuilder.setPrettyPrinting();

        // Build the JSON message
        Gson gson = gsonBuilder.create();
        String json = gson.toJson(message);

        if (logger_ != null) {
            logger_.debug("Built JSON message : " + json);
        }

        return json;
    }

    // ============ C3 command/response helpers ============

    /**
     * Builds a JSON command from a C3 command.
     * 
     * @param command
     *            C3 command to build upon
     * @param parameters
     *            Parameters for the command to build (<tt>null</tt> for no
     *            parameters item)
     * @return JSON message built
     */
    public String buildJsonC3Command(JC3ApiC3Cmde command,
            Parameters parameters) {
        // Build the command body from the POS command
        C3CommandBody cmdBody = command != null ? C3CommandBody
                .fromC3Command(command, protocolVersion_, logger_) : null;

        // When C3 command failed to be created, component error
        if ((command != null) && (cmdBody == null)) {
            // A null command is allowed and gives a command with no body. A non-null command that
            // fails to convert gives null, which callers must handle.
            return null;
        }

        // Build the command
        C3Command cmdMsg = new C3Command();

        return buildJsonCommand(cmdMsg, cmdBody, parameters);
    }

    /**
     * Builds a JSON response from C3 command/response.
     * 
     * @param command
     *            C3 command to build upon
     * @param response
     *            C3 response to build upon
     * @return JSON message built
     */
    public String buildJsonC3Response(JC3ApiC3Cmde command,
            JC3ApiC3Rspn response) {
        // Build the response body from the C3 response
        C3Response rspnMsg = new C3Response();
        C3ResponseBody rspnBody = null;
        // The operation found for the command decides which converter reads the response. Version
        // and JSON transparent mode responses have their own layouts, and every other operation
        // goes through the generic converter.
        C3Operations c3Operation = C3Operations.findOperation(command);

        if (c3Operation == C3Operations.C3_OPERATION_GET_VERSION) {
            rspnBody = C3ResponseBody.fromC3ResponseGetVersion(response,
                    protocolVersion_, logger_);
        } else if (c3Operation == C3Operations.C3_OPERATION_TRANSPARENT_MODE_JSON) {
            rspnBody = C3ResponseBody.fromC3ResponseExtJson(response,
                    protocolVersion_, logger_);
        } else {
            rspnBody = C3ResponseBody.fromC3Response(response, protocolVersion_,
                    logger_);
        }

        // All three converters report failure as null. That becomes a null return here, never an
        // exception.
        if (rspnBody == null) {
            if (logger_ != null) {
                logger_.error("Failed to build JSON C3 response !");
            }
            return null;
        }

        // Build the response
        return buildJsonResponse(rspnMsg, rspnBody);
    }

    /**
     * Builds a JSON response from a C3 command when an error occurred.
     * 
     * @param command
     *            C3 command upon which error occurred
     * @return JSON message built or <tt>null</tt> if failure
     */
    public String buildJsonC3ResponseError(JC3ApiC3Cmde command) {
        // Build the command body from the POS command
        C3CommandBody cmdBody = C3CommandBody.fromC3Command(command,
                protocolVersion_, logger_);

        // If C3 command failed to be created :
        if (cmdBody == null) {
            // Same null-on-failure rule as the other C3 helpers: a command that cannot be
            // converted yields no error response.
            return null;
        }

        // Build a C3 response error from the C3 command body
        C3CommandBody rspnBody = cmdBody;
        // The error response reuses the command body, so every field of the command is echoed back
        // with this error code and result text added.
        rspnBody.setcC3Error("-001");
        rspnBody.setTransactionResult("System error");

        // Build the response
        C3Command rspnMsg = new C3Command();

        return buildJsonResponse(rspnMsg, rspnBody);
    }

    // ============ Barcode command/response/event helpers ============

    /**
     * Builds a JSON command from provided parameters.
     * 
     * @param action
     *            Action of the command to build
     * @param terminalNumber
     *            Terminal number of the command to build (parameter ignored for
     *            protocol version below v0.2)
     * @param parameters
     *            Parameters for the command to build
     * @return JSON message built
     */
    public String buildJsonBarcodeCommand(BarcodeActions action,
            String terminalNumber, Parameters parameters) {
        // The barcode command body gets its action first. The terminal number is added below only
        // when the protocol version allows it.
        BarcodeCommandBody body = new BarcodeCommandBody();
        body.setAction(action);

        // The terminal number is written only from v0.2 on. For older versions it is ignored even
        // when given.
        if (protocolVersion_.supportsVersion(ProtocolVersions.V0_2)) {
            body.setcTermNum(terminalNumber);
        }

        BarcodeCommand message = new BarcodeCommand();

        return buildJsonCommand(message, body, parameters);
    }

    /**
     * Builds a JSON response from provided parameters.
     * 
     * @param action
     *            Action of the response to build
     * @param status
     *            Status of the response to build
     * @return JSON message built
     */
    public String buildJsonBarcodeResponse(BarcodeActions action,
            BarcodeStatuses status) {
        BarcodeResponseBody body = new BarcodeResponseBody();
        body.setAction(action);
        body.setStatus(status);

        BarcodeResponse message = new BarcodeResponse();

        return buildJsonMessage(message, body);
    }

    /**
     * Builds a JSON barcode data event from provided parameters.
     * 
     * @param barCode
     *            Bar Code
     * @param symbology
     *            Symbology
     * @return JSON message built
     */
    public String buildJsonBarcodeEventData(String barCode,
            BarcodeSymbologies symbology) {
        BarcodeEventDataBody body = new BarcodeEventDataBody();
        body.setBarCode(barCode);
        body.setSymbology(symbology);

        BarcodeEvent message = new BarcodeEvent();

        return buildJsonMessage(message, body);
    }

    /**
     * Builds a JSON barcode closed event from provided parameters.
     * 
     * @param status
     *            Status
     * @return JSON message built
     */
    public String buildJsonBarcodeEventClosed(BarcodeStatuses status) {
        BarcodeEventClosedBody body = new BarcodeEventClosedBody();
        body.setStatus(status);

        BarcodeEvent message = new BarcodeEvent();

        return buildJsonMessage(message, body);
    }

    // ============ PclUtils command/response helpers ============

    /**
     * Builds a JSON PclUtils GET_DEVICES command.
     * 
     * @param mediaType
     *            Media type to get devices for
     * @return JSON message built
     */
    public String buildJsonPclUtilsGetDevicesCommand(MediaTypes mediaType) {
        // All PCL Utils builders throw below v0.2 instead of returning null as the C3 helpers do.
        // Callers must check the protocol version or catch the exception.
        if (!protocolVersion_.supportsVersion(ProtocolVersions.V0_2)) {
            throw new IllegalArgumentException(
                    "Protocol version does not support PCL Utils");
        }

        PclUtilsCommandBody body = new PclUtilsCommandBody();
        body.setOperation(PclOperations.GET_DEVICES);
        body.setPclMediaType(mediaType);

        PclUtilsCommand message = new PclUtilsCommand();

        // PCL Utils commands never carry a parameters item.
        return buildJsonCommand(message, body, null);
    }

    /**
     * Builds a JSON PclUtils GET_DEVICES response.
     * 
     * @param status
     *            Response status
     * @param mediaType
     *            Media type to get devices for
     * @param pclDeviceList
     *            List of PCL devices available for given media type
     * @return JSON message built
     */
    public String buildJsonPclUtilsGetDevicesResponse(PclStatuses status,
            MediaTypes mediaType, List<PclDevice> pclDeviceList) {
        if (!protocolVersion_.supportsVersion(ProtocolVersions.V0_2)) {
            throw new IllegalArgumentException(
                    "Protocol version does not support PCL Utils");
        }

        // The devices list is stored as given. A null or empty list is passed straight to
        // serialization.
        PclUtilsResponseGetDevicesBody body = new PclUtilsResponseGetDevicesBody();
        body.setOperation(PclOperations.GET_DEVICES);
        body.setStatus(status);
        body.setPclMediaType(mediaType);
        body.setPclDevices(pclDeviceList);

        PclUtilsResponse message = new PclUtilsResponse();

        return buildJsonMessage(message, body);
    }

    /**
     * Builds a JSON PclUtils GET_ACTIVE_DEVICE command.
     * 
     * @return JSON message built
     */
    public String buildJsonPclUtilsGetActiveDeviceCommand() {
        if (!protocolVersion_.supportsVersion(ProtocolVersions.V0_2)) {
            throw new IllegalArgumentException(
                    "Protocol version does not support PCL Utils");
        }

        PclUtilsCommandBody body = new PclUtilsCommandBody();
        body.setOperation(PclOperations.GET_ACTIVE_DEVICE);

        PclUtilsCommand message = new PclUtilsCommand();

        return buildJsonCommand(message, body, null);
    }

    /**
     * Builds a JSON PclUtils GET_ACTIVE_DEVICE response.
     * 
     * @param status
     *            Response status
     * @param mediaType
     *            Media type to get devices for
     * @param pclDevice
     *            Active PCL device for given media type
     * @return JSON message built
     */
    public String buildJsonPclUtilsGetActiveDeviceResponse(PclStatuses status,
            MediaTypes mediaType, PclDevice pclDevice) {
        if (!protocolVersion_.supportsVersion(ProtocolVersions.V0_2)) {
            throw new IllegalArgumentException(
                    "Protocol version does not support PCL Utils");
        }

        // The active device is stored as given. A null device gives a response with no device
        // item.
        PclUtilsResponseGetActiveDeviceBody body = new PclUtilsResponseGetActiveDeviceBody();
        body.setOperation(PclOperations.GET_ACTIVE_DEVICE);
        body.setStatus(status);
        body.setPclMediaType(mediaType);
        body.setPclDevice(pclDevice);

        PclUtilsResponse message = new PclUtilsResponse();

        return buildJsonMessage(message, body);
    }

    /**
     * Builds a JSON PclUtils ACTIVATE_DEVICE command.
     * 
     * @param mediaType
     *            Media type of the device
     * @param pclDevice
     *            PCL device to activate for given media type
     * @return JSON message built
     */
    public String buildJsonPclUtilsActivateDeviceCommand(MediaTypes mediaType,
            PclDevice pclDevice) {
        if (!protocolVersion_.supportsVersion(ProtocolVersions.V0_2)) {
            throw new IllegalArgumentException(
                    "Protocol version does not support PCL Utils");
        }

        PclUtilsCommandActivateDeviceBody body = new PclUtilsCommandActivateDeviceBody();
        body.setOperation(PclOperations.ACTIVATE_DEVICE);
        body.setPclMediaType(mediaType);
        body.setPclDevice(pclDevice);

        PclUtilsCommand message = new PclUtilsCommand();

        return buildJsonCommand(message, body, null);
    }

    /**
     * Builds a JSON PclUtils ACTIVATE_DEVICE response.
     * 
     * @param status
     *            Status of the requested ACTIVATE_DEVICE operation
     * @return JSON message built
     */
    public String buildJsonPclUtilsActivateDeviceResponse(PclStatuses status) {
        if (!protocolVersion_.supportsVersion(ProtocolVersions.V0_2)) {
            throw new IllegalArgumentException(
                    "Protocol version does not support PCL Utils");
        }

        PclUtilsResponseBody body = new PclUtilsResponseBody();
        body.setOperation(PclOperations.ACTIVATE_DEVICE);
        body.setStatus(status);

        PclUtilsResponse message = new PclUtilsResponse();

        return buildJsonMessage(message, body);
    }

    // ============ PosMessage Request/Response builders ============

    /**
     * Builds a JSON POS MESSAGE_REQUEST message.
     * 
     * @param message
     *            Message to display
     * @param options
     *            Option <tt>null</tt> if unused
     * @return JSON message built
     */
    public String buildJsonPosMessageRequest(String message, Options options) {
        PosMessageRqstBody body = new PosMessageRqstBody();
        body.setMessage(message);
        // With null options the field stays unset, so no options item appears in the JSON.
        if (options != null) {
            body.setOptions(options);
        }

        PosMessageRqst rqst = new PosMessageRqst();

        return buildJsonMessage(rqst, body);
    }

    /**
     * Builds a JSON POS MESSAGE_RESPONSE message.
     * 
     * @param keyCode
     *            Key code or <tt>null</tt> for no response
     * @return JSON message built
     */
    public String buildJsonPosMessageResponse(KeyCodes keyCode) {
        // A null key code gives a response with no body item at all, not a body with an empty key
        // code.
        PosMessageRspnBody body = null;
        if (keyCode != null) {
            body = new PosMessageRspnBody();
            body.setKeyCode(keyCode);
        }

        PosMessageRspn rspn = new PosMessageRspn();

        return buildJsonMessage(rspn, body);
    }

    // ============ GetString Request/Response builders ============

    /**
     * Builds a JSON GET_STRING REQUEST message.
     * 
     * @param message
     *            Message to display
     * @param maxLen
     *            Max length
     * @return JSON message built
     */
    public String buildJsonGetStringRequest(String message, int maxLen) {
        GetStringRqstBody body = new GetStringRqstBody();
        body.setMessage(message);
        body.setMaxLen(maxLen);

        GetStringRqst rqst = new GetStringRqst();

        return buildJsonMessage(rqst, body);
    }

    /**
     * Builds a JSON GET_STRING RESPONSE message.
     * 
     * @param keyCode
     *            Key code
     * @param l_strBuffer
     *            Response value
     * @return JSON message built
     */
    public String buildJsonGetStringResponse(KeyCodes keyCode,
            StringBuffer l_strBuffer) {
        GetStringRspnBody body = new GetStringRspnBody();
        body.setKeyCode(keyCode);
        // Only the VAL key sends the entered string. For any other key only the key code goes out,
        // and l_strBuffer is not read, so it may then be null.
        if (keyCode == KeyCodes.VAL) {
            // The buffer's content is copied into a String at build time, so later changes to the
            // buffer do not affect this message.
            body.setGetString(l_strBuffer.toString());
        }

        GetStringRspn rspn = new GetStringRspn();

        return buildJsonMessage(rspn, body);
    }

    // ============ Security Request/Response builders ============

    /**
     * Builds a JSON SECURITY REQUEST message.
     * 
     * @return JSON message built
     */
    public String buildJsonSecurityRequest() {
        SecurityRqst rqst = new SecurityRqst();

        // Security requests never have a body. The message is serialized with only its own fields.
        return buildJsonMessage(rqst, null);
    }

    /**
     * Builds a JSON SECURITY RESPONSE message.
     * 
     * @param keyCode
     *            Key code
     * @return JSON message built
     */
    public String buildJsonSecurityResponse(KeyCodes keyCode) {
        SecurityRspnBody body = new SecurityRspnBody();
        body.setKeyCode(keyCode);

        SecurityRspn rspn = new SecurityRspn();

        return buildJsonMessage(rspn, body);
    }

    // ============ SalesConfirmation Request/Response builders ============

    /**
     * Builds a JSON SALES_CONFIRMATION REQUEST message.
     * 
     * @return JSON message built
     */
    public String buildJsonSalesConfirmationRequest() {
        SalesConfirmationRqst rqst = new SalesConfirmationRqst();

        // Sales confirmation requests have no body. Only the reply carries a key code.
        return buildJsonMessage(rqst, null);
    }

    /**
     * Builds a JSON SALES_CONFIRMATION RESPONSE message.
     * 
     * @param keyCode
     *            Key code
     * @return JSON message built
     */
    public String buildJsonSalesConfirmationResponse(KeyCodes keyCode) {
        SalesConfirmationRspnBody body = new SalesConfirmationRspnBody();
        body.setKeyCode(keyCode);

        SalesConfirmationRspn rspn = new SalesConfirmationRspn();

        return buildJsonMessage(rspn, body);
    }

    // ============ PrintTicket Request/Response builders ============

    /**
     * Builds a JSON PRINT_TICKET REQUEST message.
     * 
     * @param ticket
     *            Ticket value
     * @return JSON message built
     */
    public String buildJsonPrintTicketRequest(String ticket) {
        PrintTicketRqstBody body = new PrintTicketRqstBody();
        body.setTicket(ticket);

        PrintTicketRqst rqst = new PrintTicketRqst();

        return buildJsonMessage(rqst, body);
    }

    /**
     * Builds a JSON PRINT_TICKET RESPONSE message.
     * 
     * @return JSON message built
     */
    public String buildJsonPrintTicketResponse() {
        PrintTicketRspn rspn = new PrintTicketRspn();

        // Print ticket responses carry no body. Only the request holds the ticket text.
        return buildJsonMessage(rspn, null);
    }

    // ============ DisplayImageRqst Request/Response builders ============

    /**
     * Builds a JSON DISPLAY_IMAGE REQUEST message.
     * 
     * @param image
     *            Image value
     * @param imgType
     *            Image type
     * @return JSON message built
     */
    public String buildJsonDisplayImageRequest(byte[] image, String imgType) {
        DisplayImageRqstBody body = new DisplayImageRqstBody();
        // The image bytes go into the JSON string as Base64. Every 3 bytes become 4 characters, so
        // a 3000-byte image becomes 4000 characters.
        body.setImg(Base64.encodeBase64String(image));
        body.setImgType(imgType);

        DisplayImageRqst rqst = new DisplayImageRqst();

        return buildJsonMessage(rqst, body);
    }

    /**
     * Builds a JSON DISPLAY_IMAGE RESPONSE message.
     * 
     * @return JSON message built
     */
    public String buildJsonDisplayImageResponse() {
        DisplayImageRspn rspn = new DisplayImageRspn();

        // Display image responses have no body. The image and its type travel only in the request.
        return buildJsonMessage(rspn, null);
    }

    // ============ ClearScreen Request/Response builders ============

    /**
     * Builds a JSON CLEAR_SCREEN REQUEST message.
     * 
     * @return JSON message built
     */
    public String buildJsonClearScreenRequest() {
        ClearScreenRqst rqst = new ClearScreenRqst();

        // Clear screen requests and responses both go out without a body item.
        return buildJsonMessage(rqst, null);
    }

    /**
     * Builds a JSON CLEAR_SCREEN RESPONSE message.
     * 
     * @return JSON message built
     */
    public String buildJsonClearScreenResponse() {
        ClearScreenRspn rspn = new ClearScreenRspn();

        return buildJsonMessage(rspn, null);
    }
}
