/*
 * Builds the input response for an input request. The request XML is parsed into a DOM, header,
 * display and input attributes are copied across, and the caller supplies the result and the
 * confirmation answer. Only the first MessageHeader, DisplayOutput and InputData elements are
 * read. A missing element leaves its part of the reply without copied data. A found element must
 * carry each attribute read from it, ServiceID excepted, or reading textContent from the null
 * attribute throws a NullPointerException. The Input block carrying the command is added only when
 * the result is exactly "Success".
 */
package com.e_i.apiretaillibrary.parserUtils

import android.util.Log
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.InputResponseType
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.InputResultType
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.InputType
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.MessageHeaderType
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.OutputResultType
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.ResponseType
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.SaleToPOIResponse
import com.e_i.apiretaillibrary.parserUtils.EpasConstants.ATTRIBUTE_DEVICE
import com.e_i.apiretaillibrary.parserUtils.EpasConstants.ATTRIBUTE_INFO_QUALIFY
import com.e_i.apiretaillibrary.parserUtils.EpasConstants.ATTRIBUTE_INPUT_COMMAND
import com.e_i.apiretaillibrary.parserUtils.EpasConstants.INPUT_COMMAND_GET_CONFIRMATION
import com.e_i.apiretaillibrary.parserUtils.EpasConstants.INPUT_COMMAND_SITE_MANAGER
import com.e_i.apiretaillibrary.parserUtils.EpasConstants.MESSAGE_CATEGORY_INPUT
import com.e_i.apiretaillibrary.parserUtils.EpasConstants.MESSAGE_HEADER
import com.e_i.apiretaillibrary.parserUtils.EpasConstants.MESSAGE_HEADER_CLASS
import com.e_i.apiretaillibrary.parserUtils.EpasConstants.MESSAGE_HEADER_DEVICE_ID
import com.e_i.apiretaillibrary.parserUtils.EpasConstants.MESSAGE_HEADER_POIID
import com.e_i.apiretaillibrary.parserUtils.EpasConstants.MESSAGE_HEADER_SALE_ID
import com.e_i.apiretaillibrary.parserUtils.EpasConstants.MESSAGE_HEADER_SERVICE_ID
import com.e_i.apiretaillibrary.parserUtils.EpasConstants.MESSAGE_TYPE_RESPONSE
import com.e_i.apiretaillibrary.parserUtils.EpasConstants.NODE_DISPLAY_OUTPUT
import com.e_i.apiretaillibrary.parserUtils.EpasConstants.NODE_INPUT_DATA
import com.e_i.apiretaillibrary.parserUtils.EpasConstants.PAYMENT_RESULT_SUCCESS
import com.e_i.apiretaillibrary.utils.TAG
import java.io.IOException
import java.io.InputStream
import javax.xml.parsers.ParserConfigurationException
import kotlin.jvm.Throws
import org.w3c.dom.Node
import org.xml.sax.SAXException

object SaleToPOIResponseFactory {
    @JvmStatic
    @Throws(ParserConfigurationException::class, SAXException::class, IOException::class)
    fun newInputResponse(inputRequest: InputStream?, result: String?, isFlagConfirmed: Boolean?): SaleToPOIResponse {
        Log.d(TAG, "newInputResponse() called with: inputRequest = $inputRequest, result = $result, isFlagConfirmed = $isFlagConfirmed")
        val saleToPOIResponse = SaleToPOIResponse()
        // The request is parsed once, and every lookup below works on this one tree.
        val xmlDocument = XmlUtils.getXmlDocumentFromInputStream(inputRequest)

        // NodeList.item(0) returns null when the request has no MessageHeader element, which is
        // the case the null check below handles.
        var messageHeaderNode: Node? =
            xmlDocument.getElementsByTagName(MESSAGE_HEADER).item(0)
        val messageHeader = MessageHeaderType()
        if (messageHeaderNode != null) {
            messageHeader.messageClass =
                (messageHeaderNode.attributes.getNamedItem(MESSAGE_HEADER_CLASS).textContent)
            // Category and type are not copied but set to Input and Response, so the reply keeps
            // the request's class and IDs under a response header.
            messageHeader.messageCategory =
                (MESSAGE_CATEGORY_INPUT)
            messageHeader.messageType =
                (MESSAGE_TYPE_RESPONSE)
            // ServiceID is the only optional header attribute. It is copied only when present,
            // whereas a missing DeviceID, SaleID or POIID throws.
            if (messageHeaderNode.attributes.getNamedItem(MESSAGE_HEADER_SERVICE_ID) != null) {
                messageHeader.serviceID =
                    (messageHeaderNode.attributes.getNamedItem(MESSAGE_HEADER_SERVICE_ID).textContent)
            }
            messageHeader.deviceID =
                (messageHeaderNode.attributes.getNamedItem(MESSAGE_HEADER_DEVICE_ID).textContent)
            messageHeader.saleID =
                (messageHeaderNode.attributes.getNamedItem(MESSAGE_HEADER_SALE_ID).textContent)
            messageHeader.poiid =
                (messageHeaderNode.attributes.getNamedItem(MESSAGE_HEADER_POIID).textContent)
        }
        val inputResponse = InputResponseType()
        // With no DisplayOutput in the request, this method gives inputResponse no outputResult.
        var output: Node? = xmlDocument.getElementsByTagName(NODE_DISPLAY_OUTPUT).item(0)
        if (output != null) {
            val outputResult = OutputResultType()
            outputResult.device = output.attributes.getNamedItem(ATTRIBUTE_DEVICE).textContent
            outputResult.infoQualify = output.attributes.getNamedItem(ATTRIBUTE_INFO_QUALIFY).textContent

            val response = ResponseType()
            response.result = result
            outputResult.response = response
            inputResponse.outputResult = outputResult
        }

        // inputResult is attached below even when the request has no InputData, so the response
        // always carries one, possibly with no fields set here.
        val inputResult = InputResultType()
        output = xmlDocument.getElementsByTagName(NODE_INPUT_DATA).item(0)
        if (output != null) {
            inputResult.device = output.attributes.getNamedItem(ATTRIBUTE_DEVICE).textContent
            inputResult.infoQualify = output.attributes.getNamedItem(ATTRIBUTE_INFO_QUALIFY).textContent

            val response = ResponseType()
            response.result = result
            // Worked cases: result "Success" with InputCommand GetConfirmation and isFlagConfirmed
            // true gives command GetConfirmation and confirmedFlag true. Result "Failure" gives a
            // Failure response and no input at all. A null result also fails this comparison.
            if (response.result == PAYMENT_RESULT_SUCCESS) {
                val input = InputType()
                val inputCommand: String? = output.attributes.getNamedItem(ATTRIBUTE_INPUT_COMMAND).textContent
                input.inputCommand = inputCommand
                // Other commands, such as DigitString, get an input holding only the command, and
                // confirmedFlag is left unset by this method.
                when (inputCommand) {
                    INPUT_COMMAND_GET_CONFIRMATION, INPUT_COMMAND_SITE_MANAGER -> input.confirmedFlag = isFlagConfirmed
                }
                inputResult.input = input
            }
            inputResult.response = response
        }
        inputResponse.inputResult = inputResult
        saleToPOIResponse.messageHeader = messageHeader
        saleToPOIResponse.inputResponse = inputResponse


        return saleToPOIResponse
    }
}
