package com.alnolix.fr.jc3api;
import com.alnolix.fr.jc3api.json.JsonBuilder;
import com.alnolix.fr.jc3api.json.JsonCIIOnlineSettings;
import com.alnolix.fr.jc3api.json.JsonEnums;
import com.alnolix.fr.jc3api.json.JsonFileHostListSettings;
import com.alnolix.fr.jc3api.json.JsonFileHostReadSettings;
import com.alnolix.fr.jc3api.json.JsonFileLogSystemListSettings;
import com.alnolix.fr.jc3api.json.JsonFileLogSystemReadSettings;
import com.alnolix.fr.jc3api.json.JsonFileSettings;
import com.alnolix.fr.jc3api.json.JsonOperationResult;
import com.alnolix.fr.jc3api.json.JsonOperationResultCIIOnline;
import com.alnolix.fr.jc3api.json.JsonOperationResultFile;
import com.alnolix.fr.jc3api.json.JsonOperationResultQRCodeDisplay;
import com.alnolix.fr.jc3api.json.JsonOperationResultReadBadge;
import com.alnolix.fr.jc3api.json.JsonOperationResultVending;
import com.alnolix.fr.jc3api.json.JsonParser;
import com.alnolix.fr.jc3api.json.JsonQRCodeDisplaySettings;
import com.alnolix.fr.jc3api.json.JsonReadBadgeSettings;
import com.alnolix.fr.jc3api.json.JsonResponse;
import com.alnolix.fr.jc3api.json.JsonResponseCIIOnline;
import com.alnolix.fr.jc3api.json.JsonResponseError;
import com.alnolix.fr.jc3api.json.JsonResponseFile;
import com.alnolix.fr.jc3api.json.JsonResponseQRCodeDisplay;
import com.alnolix.fr.jc3api.json.JsonResponseReadBadge;
import com.alnolix.fr.jc3api.json.JsonVendingStartSettings;

import org.apache.log4j.Logger;

/**
 * 
 * Abstract class that proposes a Java interface to C3 Agent libraries.
 * 
 * Logs are managed by Log4j.
 * 
 * <br/>
 * Example of Log4j configuration (providing rolling files) :<br/>
 * 
 * log4j.rootLogger=DEBUG, LOGFILE <br/>
 * log4j.appender.LOGFILE=org.apache.log4j.RollingFileAppender <br/>
 * log4j.appender.LOGFILE.File=C:\\...\\jc3api.log <br/>
 * log4j.appender.LOGFILE.MaxFileSize=1024KB <br/>
 * log4j.appender.LOGFILE.MaxBackupIndex=1 <br/>
 * log4j.appender.LOGFILE.layout=org.apache.log4j.PatternLayout <br/>
 * log4j.appender.LOGFILE.layout.ConversionPattern=%d{yyyy-MM-dd HH:mm:ss} %-5p %c - %m%n <br/>
 *
 */
public abstract class JC3ApiInterface implements JC3ApiConstants, JC3ApiInterfaceLite
{
	/**
	 * The logger used to log Agent and interface status.
	 */
	protected Logger logger_;

    // Compatibility Vending Start / Vending
    public JC3ApiC3Rspn processC3VendingStart(String tenderId, int numTerminal, boolean beep, JsonVendingStartSettings vendingSettings, JsonOperationResultVending[] vendingResult)
    {
    	// Kept for callers of the older name; it forwards the same arguments to processC3Vending
    	// unchanged, so both entry points behave the same.
    	return processC3Vending(tenderId, numTerminal, beep, vendingSettings, vendingResult);
    }
    
    /**
     * Sends a CII Online command and returns the raw agent response; the parsed operation result
     * is handed back through the one-element ciiOnlineResult array. The array must have exactly
     * one slot, or an internal error response is returned and nothing is sent. Unlike the QR code
     * display and badge commands, this one takes no terminal number.
     */
    public JC3ApiC3Rspn processC3CIIOnline(String tenderId, boolean beep, JsonCIIOnlineSettings ciiOnlineSettings, JsonOperationResultCIIOnline[] ciiOnlineResult)
    {
    	// Check parameters
    	if((ciiOnlineResult == null) || (ciiOnlineResult.length != 1))
    	{
    		// The array is the only way to pass the parsed result back, so a null or wrongly sized
    		// array is refused before any command is built.
    		logger_.error("Invalid CII Online result parameter");
    		return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
    	}
    	
    	// Initialize CII Online result
    	ciiOnlineResult[0] = null;
    	
    	// Build CII Online Command JSON
    	String jsonCmde = new JsonBuilder(logger_).buildJsonCommandCIIOnline(beep, ciiOnlineSettings);
    	
    	// Execute C3 Command
    	JC3ApiC3Rspn jc3ApiRspn = processC3Cmde(buildC3CmdeJson(C3TenderTypes.C3_TENDERTYPE_CII.getTenderType(), tenderId, null, jsonCmde));
    	// Parsing is only tried when the agent reports error code 0 and carried a JSON payload.
    	// Otherwise the agent response is returned as is, and ciiOnlineResult[0] stays null from
    	// the reset above.
    	if((jc3ApiRspn != null) && (jc3ApiRspn.getcC3ErrorInt() == 0) && (jc3ApiRspn.getJson() != null))
    	{
    		// Parse the JSON response
    		JsonResponse jsonResponse = JsonParser.parseJsonResponse(jc3ApiRspn.getJson(), logger_);
    		if((jsonResponse != null) && (jsonResponse.getOperation() != null) && (jsonResponse.getOperation().getName() != null))
    		{
    			// Operations is compared with ==, which is exact for enum constants. The
    			// instanceof check guards the cast below if the operation name and the parsed
    			// class disagree.
    			if((jsonResponse.getOperation().getName() == JsonEnums.Operations.ERROR) && (jsonResponse instanceof JsonResponseError)) // Operation error
    			{
    				// Look for extended error status information
    				JsonOperationResult jsonError = ((JsonResponseError)jsonResponse).getOperationResult();
    				if((jsonError != null) && (jsonError.getStatusInfo() != null))
    				{
    					logger_.error("CII Online operation failed : " + jsonError.getStatusInfo());
    				}
    			}
    			else if((jsonResponse.getOperation().getName() == JsonEnums.Operations.CIIONLINE) && (jsonResponse instanceof JsonResponseCIIOnline)) // CII Online response
    			{
    				// The result is stored even when its status is not SUCCESS, so callers must
    				// check the status and not only whether the slot is non-null.
    				ciiOnlineResult[0] = (JsonOperationResultCIIOnline)((JsonResponseCIIOnline)jsonResponse).getOperationResult();
    				if(ciiOnlineResult[0] != null)
    				{
    					// A non-SUCCESS status is only logged here. The returned agent response
    					// still carries error code 0, so the operation outcome must be read from
    					// the result slot.
    					if(ciiOnlineResult[0].getStatus() != JsonEnums.OperationStatuses.SUCCESS)
    					{
    						logger_.warn("CII Online operation failed");
    					}
    					
    					if(ciiOnlineResult[0].getStatusInfo() != null)
    					{
    						logger_.warn("CII Online Status Info : " + ciiOnlineResult[0].getStatusInfo());
    					}
    				}
    			}
    			else
    			{
    				logger_.error("Unexpected JSON response received");
    			}
    		}
    		else
    		{
    			logger_.error("Failed to parse CII Online JSON response");
    		}
    	}
    	
    	// Return JC3Api result
    	return jc3ApiRspn;
    }
    
    /**
     * Same flow as the CII Online command. The terminal number is passed into the JSON command,
     * and the C3 command is still sent with the CII tender type.
     */
    public JC3ApiC3Rspn processC3QRCodeDisplay(String tenderId, int numTerminal, boolean beep, JsonQRCodeDisplaySettings qrCodeDisplaySettings, JsonOperationResultQRCodeDisplay[] qrCodeDisplayResult)
    {
    	// Check parameters
    	if((qrCodeDisplayResult == null) || (qrCodeDisplayResult.length != 1))
    	{
    		logger_.error("Invalid QRCode Display result parameter");
    		return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
    	}
    	
    	// Initialize QR Code Display result
    	qrCodeDisplayResult[0] = null;
    	
    	// Build QRCode Display Command JSON
    	String jsonCmde = new JsonBuilder(logger_).buildJsonCommandQRCodeDisplay(numTerminal, beep, qrCodeDisplaySettings);
    	
    	// Execute C3 Command
    	JC3ApiC3Rspn jc3ApiRspn = processC3Cmde(buildC3CmdeJson(C3TenderTypes.C3_TENDERTYPE_CII.getTenderType(), tenderId, null, jsonCmde));
    	if((jc3ApiRspn != null) && (jc3ApiRspn.getcC3ErrorInt() == 0) && (jc3ApiRspn.getJson() != null))
    	{
    		// Parse the JSON response
    		JsonResponse jsonResponse = JsonParser.parseJsonResponse(jc3ApiRspn.getJson(), logger_);
    		if((jsonResponse != null) && (jsonResponse.getOperation() != null) && (jsonResponse.getOperation().getName() != null))
    		{
    			if((jsonResponse.getOperation().getName() == JsonEnums.Operations.ERROR) && (jsonResponse instanceof JsonResponseError)) // Operation error
    			{
    				// Look for extended error status information
    				JsonOperationResult jsonError = ((JsonResponseError)jsonResponse).getOperationResult();
    				if((jsonError != null) && (jsonError.getStatusInfo() != null))
    				{
    					logger_.error("QRCode Display operation failed : " + jsonError.getStatusInfo());
    				}
    			}
    			else if((jsonResponse.getOperation().getName() == JsonEnums.Operations.QRCODE_DISPLAY) && (jsonResponse instanceof JsonResponseQRCodeDisplay)) // QRCode Display response
    			{
    				// A null here means the response named QRCODE_DISPLAY but had no operation
    				// result, and the caller sees the same null as after a failure.
    				qrCodeDisplayResult[0] = (JsonOperationResultQRCodeDisplay)((JsonResponseQRCodeDisplay)jsonResponse).getOperationResult();
    				if(qrCodeDisplayResult[0] != null)
    				{
    					if(qrCodeDisplayResult[0].getStatus() != JsonEnums.OperationStatuses.SUCCESS)
    					{
    						logger_.warn("QRCode Display operation failed");
    					}
    					
    					if(qrCodeDisplayResult[0].getStatusInfo() != null)
    					{
    						logger_.warn("QRCode Display Status Info : " + qrCodeDisplayResult[0].getStatusInfo());
    					}
    				}
    			}
    			else
    			{
    				logger_.error("Unexpected JSON response received");
    			}
    		}
    		else
    		{
    			logger_.error("Failed to parse QRCode Display JSON response");
    		}
    	}
    	
    	// Return JC3Api result
    	return jc3ApiRspn;
    }
    
    /**
     * Same flow as the QR code display command, except the C3 command is built without an explicit
     * tender type.
     */
    public JC3ApiC3Rspn processC3ReadBadge(String tenderId, int numTerminal, boolean beep, JsonReadBadgeSettings readBadgeSettings, JsonOperationResultReadBadge[] readBagdeResult)
    {
    	// Check parameters
    	if((readBagdeResult == null) || (readBagdeResult.length != 1))
    	{
    		logger_.error("Invalid Read Badge result parameter");
    		return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
    	}
    	
    	// Initialize Read Badge result
    	readBagdeResult[0] = null;
    	
    	// Build ReadBadge Command JSON
    	String jsonCmde = new JsonBuilder(logger_).buildJsonCommandReadBadge(numTerminal, beep, readBadgeSettings);
    	
    	// Execute C3 Command
    	JC3ApiC3Rspn jc3ApiRspn = processC3Cmde(buildC3CmdeJson(tenderId, null, jsonCmde));
    	// Whatever happens during parsing, the agent response itself is what gets returned. A null
    	// readBagdeResult[0] is the caller's only sign that no badge result was obtained.
    	if((jc3ApiRspn != null) && (jc3ApiRspn.getcC3ErrorInt() == 0) && (jc3ApiRspn.getJson() != null))
    	{
    		// Parse the JSON response
    		JsonResponse jsonResponse = JsonParser.parseJsonResponse(jc3ApiRspn.getJson(), logger_);
    		if((jsonResponse != null) && (jsonResponse.getOperation() != null) && (jsonResponse.getOperation().getName() != null))
    		{
    			if((jsonResponse.getOperation().getName() == JsonEnums.Operations.ERROR) && (jsonResponse instanceof JsonResponseError)) // Operation error
    			{
    				// Look for extended error status information
    				JsonOperationResult jsonError = ((JsonResponseError)jsonResponse).getOperationResult();
    				if((jsonError != null) && (jsonError.getStatusInfo() != null))
    				{
    					logger_.error("Read Badge operation failed : " + jsonError.getStatusInfo());
    				}
    			}
    			else if((jsonResponse.getOperation().getName() == JsonEnums.Operations.READ_BADGE) && (jsonResponse instanceof JsonResponseReadBadge)) // Read Badge response
    			{
    				readBagdeResult[0] = (JsonOperationResultReadBadge)((JsonResponseReadBadge)jsonResponse).getOperationResult();
    				if(readBagdeResult[0] != null)
    				{
    					if(readBagdeResult[0].getStatus() != JsonEnums.OperationStatuses.SUCCESS)
    					{
    						logger_.warn("Read Badge operation failed");
    					}
    					
    					if(readBagdeResult[0].getStatusInfo() != null)
    					{
    						logger_.warn("Read Badge Status Info : " + readBagdeResult[0].getStatusInfo());
    					}
    				}
    			}
    			else
    			{
    				logger_.error("Unexpected JSON response received");
    			}
    		}
    		else
    		{
    			logger_.error("Failed to parse Read Badge JSON response");
    		}
    	}
    	
    	// Return JC3Api result
    	return jc3ApiRspn;
    }

    
    
    /**
     * Shared by the four public file operations. Every settings type they pass is accepted as a
     * JsonFileSettings, so the JSON builder alone decides what the command contains.
     */
    protected JC3ApiC3Rspn processC3File(String tenderId, boolean beep, JsonFileSettings fileSettings, JsonOperationResultFile[] AtiResponse)
    {
    	// Check parameters
    	if((AtiResponse == null) || (AtiResponse.length != 1))
    	{
    		logger_.error("Invalid File result parameter");
    		return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
    	}
    	
    	// Initialize response
    	AtiResponse[0] = null;
    	
    	// Build File Command JSON
    	String jsonCmde = new JsonBuilder(logger_).buildJsonCommandFile(beep, fileSettings);
    	
    	// Execute C3 Command
    	JC3ApiC3Rspn jc3ApiRspn = processC3Cmde(buildC3CmdeJson(tenderId, null, jsonCmde));
    	if((jc3ApiRspn != null) && (jc3ApiRspn.getcC3ErrorInt() == 0) && (jc3ApiRspn.getJson() != null))
    	{
    		// Parse the JSON response
    		JsonResponse jsonResponse = JsonParser.parseJsonResponse(jc3ApiRspn.getJson(), logger_);
    		if((jsonResponse != null) && (jsonResponse.getOperation() != null) && (jsonResponse.getOperation().getName() != null))
    		{
    			// Only a FILE response fills AtiResponse[0]. An ERROR response is not handled
    			// separately here and goes to the generic "unexpected" branch, so no status info
    			// is logged for it.
    			if((jsonResponse.getOperation().getName() == JsonEnums.Operations.FILE) && (jsonResponse instanceof JsonResponseFile)) // File response
    			{
    				AtiResponse[0] = (JsonOperationResultFile)((JsonResponseFile)jsonResponse).getOperationResult();
    				if(AtiResponse[0] != null)
    				{
    					if(AtiResponse[0].getStatus() != JsonEnums.OperationStatuses.SUCCESS)
    					{
    						logger_.warn("File operation failed");
    					}
    					
    					if(AtiResponse[0].getStatusInfo() != null)
    					{
    						logger_.warn("File Status Info : " + AtiResponse[0].getStatusInfo());
    					}
    				}
    			}
    			else
    			{
    				logger_.error("Unexpected JSON response received");
    			}
    		}
    		else
    		{
    			logger_.error("Failed to parse File JSON response");
    		}
    	}
    	
    	// Return JC3Api result
    	return jc3ApiRspn;
    }

    /**
     * Thin wrapper; the host list specifics come only from the settings object passed to the
     * shared file command.
     */
    public JC3ApiC3Rspn processC3FileHostList(String tenderId, boolean beep, JsonFileHostListSettings hostListSettings, JsonOperationResultFile[] AtiResponse)
    {
    	JC3ApiC3Rspn jc3ApiRspn = null;
 
    	jc3ApiRspn = processC3File(tenderId, beep, hostListSettings,AtiResponse);
    	return jc3ApiRspn;
    }
    public JC3ApiC3Rspn processC3FileHostRead(String tenderId, boolean beep, JsonFileHostReadSettings hostReadSettings, JsonOperationResultFile[] AtiResponse)
    {
    	JC3ApiC3Rspn jc3ApiRspn = null;
 
    	jc3ApiRspn = processC3File(tenderId, beep, hostReadSettings,AtiResponse);
    	return jc3ApiRspn;     	
    }
    public JC3ApiC3Rspn processC3FileLogSystemList(String tenderId, boolean beep, JsonFileLogSystemListSettings logSystemListSettings, JsonOperationResultFile[] AtiResponse)
    {
    	JC3ApiC3Rspn jc3ApiRspn = null;
 
    	jc3ApiRspn = processC3File(tenderId, beep, logSystemListSettings,AtiResponse);
    	return jc3ApiRspn;         	
    }
    public JC3ApiC3Rspn processC3FileLogSystemRead(String tenderId, boolean beep, JsonFileLogSystemReadSettings logSystemReadSettings, JsonOperationResultFile[] AtiResponse)
    {
    	JC3ApiC3Rspn jc3ApiRspn = null;
 
    	jc3ApiRspn = processC3File(tenderId, beep, logSystemReadSettings,AtiResponse);
    	return jc3ApiRspn;             	
    }

}
