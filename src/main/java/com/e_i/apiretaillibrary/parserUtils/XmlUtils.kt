/*
 * Parses, validates, formats and converts the XML of SaleToPOIRequest and SaleToPOIResponse
 * messages. Most readers follow the same path. They parse a stream into a DOM Document with
 * getXmlDocumentFromInputStream. They then identify the message by joining the MessageHeader's
 * MessageCategory and MessageType attributes, and read attributes of the first matching elements
 * into a string or a flat map. Outgoing message objects are serialized by messageToXml and checked
 * against the XSD asset by the isMessageValid overloads. Response types that have a stylesheet
 * asset can be converted by parseResponseNexo3ToRetailLite, which routes its output through the
 * private file named by OUTPUT_FILE; every call replaces that file. Each parsing method reads its
 * stream to the end, so every call needs a new stream.
 */
package com.e_i.apiretaillibrary.parserUtils

import android.content.Context
import android.util.Log
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.MessageHeaderType
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.SaleToPOIRequest
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.SaleToPOIResponse
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Date
import java.util.GregorianCalendar
import java.util.HashMap
import javax.xml.XMLConstants
import javax.xml.datatype.DatatypeFactory
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.sax.SAXSource
import javax.xml.transform.stream.StreamResult
import javax.xml.transform.stream.StreamSource
import org.apache.xerces.jaxp.validation.XMLSchemaFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource
import org.xml.sax.SAXException

object XmlUtils {
    /**
     * Compared with the Response element's Result attribute in getPaymentResult and
     * getReversalResult. A Failure result is what makes ErrorCondition get read.
     */
    private const val FAILURE_RESPONSE = "Failure"
    private const val SUCCESS_RESPONSE = "Success"

    /**
     * Each value equals what getMessageCategoryAndType returns for that message; e.g.
     * MessageCategory "Login" plus MessageType "Response" gives "LoginResponse". The seven
     * response names also form the stylesheet asset names.
     */
    private const val LOGIN_RESPONSE = "LoginResponse"
    private const val LOGOUT_RESPONSE = "LogoutResponse"
    private const val PAYMENT_RESPONSE = "PaymentResponse"
    private const val RECONCILIATION_RESPONSE = "ReconciliationResponse"
    private const val REFUND_RESPONSE = "RefundResponse"
    private const val REVERSAL_RESPONSE = "ReversalResponse"
    private const val BATCH_RESPONSE = "BatchResponse"
    /**
     * Only getReceipt checks for this value, and no stylesheet is mapped to it.
     */
    private const val PRINT_REQUEST = "PrintRequest"

    /**
     * parseResponseNexo3ToRetailLite writes its transformed output to this app-private file and
     * then reads it back; each call overwrites the previous contents.
     */
    private const val OUTPUT_FILE = "message_parsed.xml"

    private const val TAG = "XmlUtilsApiRetail"
    /**
     * Appended to a message name under XSL_ROOT_PATH to build a stylesheet asset path.
     */
    private const val XSL_PATH = "_Nexo_Retail_3-0To_Nexo_Retail_Lite.xsl"
    private const val XSL_ROOT_PATH = "XSL/"

    /* Format the XML parameter */
    @JvmStatic
    fun formatXML(xml: String): String {
        // Starts as the input, so a TransformerException returns the XML unchanged rather than
        // null.
        var result = xml
        try {
            // Runs an identity transform, a Transformer created without a stylesheet, which
            // re-serializes the XML with indentation. Secure processing is set on the factory
            // before the transformer is built.
            val transformerFactory = TransformerFactory.newInstance().apply {
                setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
            }
            val transformer = transformerFactory.newTransformer().apply {
                setOutputProperty(OutputKeys.INDENT, "yes")
                // Vendor property read by Apache-derived transformers. It sets two spaces per
                // nesting level, because INDENT alone does not fix a width.
                setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
            }

            // The string is encoded to UTF-8 bytes for parsing, and the output is decoded as
            // UTF-8, which is the transformer's default output encoding.
            val xmlInput = SAXSource(InputSource(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8))))
            val out = ByteArrayOutputStream()

            val xmlOutput = StreamResult(out)
            transformer.transform(xmlInput, xmlOutput)

            result = out.toByteArray().toString(Charsets.UTF_8)
        } catch (te: TransformerException) {
            Log.e(TAG, "Error when formatting XML ->", te)
        }
        return result
    }

    @JvmStatic
    @Throws(ParserConfigurationException::class, SAXException::class, IOException::class)
    fun getConfirmationMessage(xmlInputStream: InputStream?): String? {
        // Expects an InputData element with an InputCommand attribute. Text is returned only when
        // that command is GetConfirmation and the first OutputContent has OutputFormat Text; any
        // other case returns null.
        val doc = getXmlDocumentFromInputStream(xmlInputStream)
        val inputData = doc.getElementsByTagName("InputData")
        var message: String? = null
        if (inputData.item(0).attributes.getNamedItem("InputCommand").textContent == "GetConfirmation") {
            val outputContent = doc.getElementsByTagName("OutputContent")
            if (outputContent.item(0) != null) {
                if ((outputContent.item(0) as Element).getAttribute("OutputFormat") == "Text") {
                    // Only the first OutputText in the document is returned, even when several
                    // exist.
                    message = doc.getElementsByTagName("OutputText").item(0).textContent
                }
            }
        }
        return message
    }

    @JvmStatic
    val currentXMLGregorianCalendar: String?
        get() {
            // Builds a calendar for the current moment in the default time zone and returns its
            // xsd:dateTime lexical form, zone offset included. The value is recomputed on every
            // read, and is null if DatatypeFactory cannot be created.
            val c =
                GregorianCalendar()
            c.time = Date()
            return try {
                val t = DatatypeFactory.newInstance().newXMLGregorianCalendar(c)
                t.toXMLFormat()
            } catch (e: Exception) {
                Log.e(TAG, "Error when getting current date in XML Gregorian Calendar ->", e)
                null
            }
        }

    @JvmStatic
    @Throws(ParserConfigurationException::class, IOException::class, SAXException::class)
    fun getLoginResponseResult(xmlInputStream: InputStream?): String? {
        val doc = getXmlDocumentFromInputStream(xmlInputStream)
        // Returns the Result attribute of the first Response element, but only for a LoginResponse
        // message. Any other type, or a message with no Response element, gives null. An absent
        // Result attribute gives an empty string, because getAttribute returns "" rather than
        // null.
        val messageCatType = getMessageCategoryAndType(doc)

        var result: String? = null
        if (messageCatType == LOGIN_RESPONSE) {
            val responseNode = doc.getElementsByTagName("Response")

            if (responseNode.item(0) != null) {
                val responseElement = responseNode.item(0) as Element
                result = responseElement.getAttribute("Result")
            }
        }
        return result
    }

    @JvmStatic
    fun getMessageCategoryAndType(xmlDocument: Document): String {
        // Joins the two attributes of the first MessageHeader with no separator, so the document
        // must contain a MessageHeader that carries both. The result is what the *_RESPONSE and
        // PRINT_REQUEST constants are compared against.
        val messageHeader = xmlDocument.getElementsByTagName("MessageHeader")
        return messageHeader.item(0).attributes.getNamedItem("MessageCategory").textContent +
                messageHeader.item(0).attributes.getNamedItem("MessageType").textContent
    }

    @JvmStatic
    @Throws(ParserConfigurationException::class, SAXException::class, IOException::class)
    fun getMessageCategoryAndType(xmlInputStream: InputStream?): String {
        // Same lookup as the Document overload, except that it parses the stream first and then
        // drops the document. The readers in this object parse once and call the Document overload
        // instead.
        val doc = getXmlDocumentFromInputStream(xmlInputStream)
        val messageHeader = doc.getElementsByTagName("MessageHeader")
        return messageHeader.item(0).attributes.getNamedItem("MessageCategory").textContent +
                messageHeader.item(0).attributes.getNamedItem("MessageType").textContent
    }

    @JvmStatic
    fun getMessageHeader(saleToPOIMessage: Any?): MessageHeaderType? {
        // Takes Any? so either message class can be passed; any other object, including null,
        // yields null.
        return when (saleToPOIMessage) {
            is SaleToPOIRequest -> saleToPOIMessage.messageHeader
            is SaleToPOIResponse -> saleToPOIMessage.messageHeader
            else -> null
        }
    }

    @JvmStatic
    @Throws(ParserConfigurationException::class, IOException::class, SAXException::class)
    fun getOutputText(xmlInputStream: InputStream?): Array<String> {
        val doc = getXmlDocumentFromInputStream(xmlInputStream)
        val outputText = doc.getElementsByTagName("OutputText")
        // Collects the text of every OutputText element in document order, wherever it sits in the
        // tree. Returns an empty array when there are none.
        return Array(outputText.length) { i -> outputText.item(i).textContent }
    }

    @JvmStatic
    @Throws(ParserConfigurationException::class, IOException::class, SAXException::class)
    fun getPOISystemDataFromLoginResponse(xmlInputStream: InputStream?): Map<String, String> {
        val doc = getXmlDocumentFromInputStream(xmlInputStream)
        // Header IDs are stored first. Attributes of POISystemData children are written
        // afterwards, so a child attribute with the same name replaces the header value.
        val response = HashMap<String, String>()
        val messageHeader = doc.getElementsByTagName("MessageHeader")
        // When a MessageHeader exists, it must carry ServiceID, SaleID and POIID attributes.
        if(messageHeader.item(0)!=null){
            response["ServiceID"]   = messageHeader.item(0).attributes.getNamedItem("ServiceID").textContent
            response["SaleID"]      = messageHeader.item(0).attributes.getNamedItem("SaleID").textContent
            response["POIID"]       = messageHeader.item(0).attributes.getNamedItem("POIID").textContent
        }
        val messageCatType = getMessageCategoryAndType(doc)
        if (messageCatType == LOGIN_RESPONSE) {
            val loginResponse = doc.getElementsByTagName("LoginResponse")
            if (loginResponse.item(0) != null) {
                // Searches only inside the first LoginResponse element and takes its first
                // POISystemData descendant.
                val poiSystemData = (loginResponse.item(0) as Element).getElementsByTagName("POISystemData").item(0)
                if(poiSystemData!=null){
                    if(poiSystemData.hasChildNodes()){
                        for (i in 0 until poiSystemData.childNodes.length) {
                            val childNode = poiSystemData.childNodes.item(i)
                            // Skips the whitespace text nodes between elements. Every attribute of
                            // each remaining child is copied as name to value, so the attributes
                            // of all children end up in one flat map.
                            if (childNode.nodeName != "#text") {
                                for (j in 0 until  childNode.attributes.length) {
                                    val attrNode = childNode.attributes.item(j)
                                    val key = attrNode.nodeName
                                    val value = attrNode.nodeValue
                                    response[key] = value
                                }
                            }
                        }
                    }
                }
            }
        }
        return response
    }

    @JvmStatic
    @Throws(ParserConfigurationException::class, IOException::class, SAXException::class)
    fun getPaymentResult(xmlInputStream: InputStream?): Map<String, String> {
        val doc = getXmlDocumentFromInputStream(xmlInputStream)
        // Builds a flat map from the first element of each known tag, found anywhere in the
        // document. A message that is not a PaymentResponse returns an empty map.
        val response = HashMap<String, String>()
        val paymentResponse = getMessageCategoryAndType(doc)
        if (paymentResponse == PAYMENT_RESPONSE) {
            // Response
            val responseNode = doc.getElementsByTagName("Response")
            if (responseNode.item(0) != null) {
                val responseElement = responseNode.item(0) as Element
                var key = "Result"
                var value = responseElement.getAttribute(key)
                response[key] = value
                // ErrorCondition is added only when Result equals Failure.
                if (responseElement.getAttribute(key) == FAILURE_RESPONSE) {
                    key = "ErrorCondition"
                    value = responseElement.getAttribute(key)
                    response[key] = value
                }
            }

            // POITransactionID
            val poiTransactionIDNode = doc.getElementsByTagName("POITransactionID")
            if (poiTransactionIDNode.item(0) != null) {
                val poiTransactionIDElement = poiTransactionIDNode.item(0) as Element
                var key = "TransactionID"
                var value = poiTransactionIDElement.getAttribute(key)
                response[key] = value
                key = "TimeStamp"
                value = poiTransactionIDElement.getAttribute(key)
                response[key] = value
            }

            // SaleData
            val saleDataNode = doc.getElementsByTagName("SaleData")
            if (saleDataNode.item(0) != null) {
                val saleDataElement = saleDataNode.item(0) as Element
                var key = "SaleReferenceID"
                var value = saleDataElement.getAttribute(key)
                response[key] = value
            }

            // PaymentResult
            val paymentResultNode = doc.getElementsByTagName("PaymentResult")
            if (paymentResultNode.item(0) != null) {
                // This AuthorizedAmount can be replaced later by the AmountsResp value, because
                // the map keeps the last write.
                val poiPaymentResultElement = paymentResultNode.item(0) as Element
                var key = "AuthorizedAmount"
                var value = poiPaymentResultElement.getAttribute(key)
                response[key] = value
                key = "ValidityDate"
                value = poiPaymentResultElement.getAttribute(key)
                response[key] = value
            }
            // PaymentInstrumentData
            val paymentInstrumentDataNode = doc.getElementsByTagName("PaymentInstrumentData")
            if (paymentInstrumentDataNode.item(0) != null) {
                val paymentInstrumentDataElement = paymentInstrumentDataNode.item(0) as Element
                var key = "PaymentInstrumentType"
                var value = paymentInstrumentDataElement.getAttribute(key)
                response[key] = value
                key = "PaymentInstrumentType"
                value = paymentInstrumentDataElement.getAttribute(key)
                response[key] = value
                // For card payments, every CardData attribute is copied under its own name, so it
                // can replace an earlier key with the same name.
                if (paymentInstrumentDataElement.getAttribute(key) == "Card") {
                    val cardDataNode = doc.getElementsByTagName("CardData")
                    if (cardDataNode.item(0) != null) {
                        val cardData = cardDataNode.item(0).attributes
                        if (cardData != null) {
                            for (i in 0 until cardData.length) {
                                val attrNode = cardData.item(i)
                                key = attrNode.nodeName
                                value = attrNode.nodeValue
                                response[key] = value
                            }
                        }
                    }
                }
            }

            // AmountsResp
            val amountsRespNode = doc.getElementsByTagName("AmountsResp")
            if (amountsRespNode.item(0) != null) {
                // Overwrites the PaymentResult AuthorizedAmount whenever AmountsResp exists. If
                // the AmountsResp attribute is empty, the empty value replaces the earlier one and
                // is then removed, so the key disappears.
                var key = "AuthorizedAmount"
                var value: String = (amountsRespNode.item(0) as Element).getAttribute(key)
                response[key] = value
            }
            // Approval Code
            val paymentAcquirerDataNode = doc.getElementsByTagName("PaymentAcquirerData")
            if (paymentAcquirerDataNode.item(0) != null) {
                val paymentAcquirerDataElement = paymentAcquirerDataNode.item(0)
                var key: String
                var value: String

                // Copies every attribute of the first PaymentAcquirerData element, then the text
                // of its direct ApprovalCode children. Deeper descendants are not searched.
                for (i in 0 until paymentAcquirerDataElement.attributes.length) {
                    val attrNode = paymentAcquirerDataElement.attributes.item(i)
                    key = attrNode.nodeName
                    value = attrNode.nodeValue
                    response[key] = value
                }

                for (i in 0 until paymentAcquirerDataElement.childNodes.length) {
                    val childNode = paymentAcquirerDataElement.childNodes.item(i)
                    if (childNode.nodeName == "ApprovalCode") {
                        key = childNode.nodeName
                        value = childNode.textContent
                        response[key] = value
                    }

                }

            }
            // remove empty values
            response.values.removeAll(setOf(""))
        }
        return response
    }

    @JvmStatic
    @Throws(ParserConfigurationException::class, IOException::class, SAXException::class)
    fun getReceipt(xmlInputStream: InputStream?): Map<String, String>? {
        // Only a PrintRequest yields data: the first PrintOutput's DocumentQualifier and, for Text
        // output, the first OutputText. An empty map is turned into null.
        val doc = getXmlDocumentFromInputStream(xmlInputStream)
        val response = HashMap<String, String>()
        val printRequest = getMessageCategoryAndType(doc)
        if (printRequest == PRINT_REQUEST) {
            val printOutput = doc.getElementsByTagName("PrintOutput")
            if (printOutput.item(0) != null)
                response["DocumentQualifier"] =
                    (printOutput.item(0) as Element).getAttribute("DocumentQualifier")

            val outputContent = doc.getElementsByTagName("OutputContent")
            if (outputContent.item(0) != null) {
                val outputFormat = (outputContent.item(0) as Element).getAttribute("OutputFormat")
                if (outputFormat == "Text") {
                    val outputText = doc.getElementsByTagName("OutputText")
                    // Expects an OutputText element to exist whenever OutputFormat is Text.
                    response["OutputText"] = outputText.item(0).textContent
                }
            }

        }
        // Empty values are not removed here. A PrintOutput without DocumentQualifier still stores
        // "", which keeps the map non-empty, so it is returned.
        if (response.isEmpty())
            return null
        return response
    }

    @JvmStatic
    @Throws(ParserConfigurationException::class, SAXException::class, IOException::class)
    fun getReversalResult(xmlInputStream: InputStream?): Map<String, String>? {
        // Reads the first Response element of a ReversalResponse. Result and AdditionalResponse
        // are always stored, ErrorCondition only on Failure, and the transaction identifiers only
        // on Success.
        val doc = getXmlDocumentFromInputStream(xmlInputStream)
        val response = HashMap<String, String>()
        val paymentResponse = getMessageCategoryAndType(doc)
        if (paymentResponse == REVERSAL_RESPONSE) {
            // Response
            val responseNode = doc.getElementsByTagName("Response")
            if (responseNode.item(0) != null) {
                val responseElement = responseNode.item(0) as Element
                var key = "Result"
                var value = responseElement.getAttribute(key)
                response[key] = value
                if (responseElement.getAttribute(key) == FAILURE_RESPONSE) {
                    key = "ErrorCondition"
                    value = responseElement.getAttribute(key)
                    response[key] = value
                }
                key = "AdditionalResponse"
                value = responseElement.getAttribute(key)
                response[key] = value

                val getPOITransactionIDNode = doc.getElementsByTagName("POITransactionID")
                // Reads Result again from the element. The POITransactionID is taken from anywhere
                // in the document, not only from inside Response.
                if (responseElement.getAttribute("Result") == SUCCESS_RESPONSE &&
                    getPOITransactionIDNode.item(0) != null
                ) {
                    val poiTransactionIDElement = getPOITransactionIDNode.item(0) as Element

                    val transactionID =
                        poiTransactionIDElement.getAttribute("TransactionID")
                    val timestamp =
                        poiTransactionIDElement.getAttribute("TimeStamp")

                    response["TransactionID"] = transactionID
                    response["TimeStamp"] = timestamp
                }
            }
            // remove empty values
            response.values.removeAll(setOf(""))
        }
        // After empty values are removed, an empty map is returned as null, e.g. for a message
        // that is not a reversal or has no Response element.
        if (response.isEmpty())
            return null
        return response
    }

    @JvmStatic
    @Throws(IOException::class, SAXException::class, ParserConfigurationException::class)
    fun getXmlDocumentFromInputStream(xmlInputStream: InputStream?): Document {
        // Every parser in this object goes through here. The factory keeps its default of not
        // being namespace-aware, so getElementsByTagName matches tag names as written, including
        // any prefix.
        val dbf = DocumentBuilderFactory.newInstance()
        // don't load external entities where the parser allows turning them off
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false)
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        } catch (e: ParserConfigurationException) {
            // the parser doesn't support these features
        }
        val db = dbf.newDocumentBuilder()
        // Reads the whole stream. A null stream makes parse throw IllegalArgumentException.
        return db.parse(xmlInputStream)
    }

    @Throws(IOException::class)
    private fun getXsdSchema(): InputStream {
        // Opens the schema asset through App.instance, so the application object must exist before
        // validation. A new stream is opened for each validation.
        return App.instance.assets.open("XSD/EpasAll.xsd")
    }

    @JvmStatic
    @Throws(IOException::class)
    private fun getXslInputStreamFromMessage(xmlDocument: Document): InputStream? {
        // Maps a response type to its stylesheet asset, e.g. PaymentResponse opens XSL/ +
        // PaymentResponse + XSL_PATH. Any other type, PrintRequest included, returns null, and a
        // missing asset throws IOException.
        var resultInputStream: InputStream? = null
        val app = App.instance
        val assetMan = app.assets
        when (getMessageCategoryAndType(xmlDocument)) {
            LOGIN_RESPONSE -> resultInputStream =
                assetMan.open("$XSL_ROOT_PATH$LOGIN_RESPONSE$XSL_PATH")
            LOGOUT_RESPONSE -> resultInputStream =
                assetMan.open("$XSL_ROOT_PATH$LOGOUT_RESPONSE$XSL_PATH")
            PAYMENT_RESPONSE -> resultInputStream =
                assetMan.open("$XSL_ROOT_PATH$PAYMENT_RESPONSE$XSL_PATH")
            RECONCILIATION_RESPONSE -> resultInputStream =
                assetMan.open("$XSL_ROOT_PATH$RECONCILIATION_RESPONSE$XSL_PATH")
            REFUND_RESPONSE -> resultInputStream =
                assetMan.open("$XSL_ROOT_PATH$REFUND_RESPONSE$XSL_PATH")
            REVERSAL_RESPONSE -> resultInputStream =
                assetMan.open("$XSL_ROOT_PATH$REVERSAL_RESPONSE$XSL_PATH")
            BATCH_RESPONSE -> resultInputStream =
                assetMan.open("$XSL_ROOT_PATH$BATCH_RESPONSE$XSL_PATH")
        }
        return resultInputStream
    }

    @JvmStatic
    fun isMessageValid(saleToPOIMessage: Any?): Boolean {
        // A message that fails to serialize is not valid.
        val xml = messageToXml(saleToPOIMessage) ?: return false
        // Validates the serialized string through the InputStream overload, reading it as a byte
        // stream.
        return isMessageValid(xml.byteInputStream())
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun isMessageValid(xmlFile: File?): Boolean {
        // A missing file throws FileNotFoundException from the stream constructor before any
        // validation takes place, and a null File throws NullPointerException there.
        return isMessageValid(FileInputStream(xmlFile))
    }

    @JvmStatic
    fun isMessageValid(inputStream: InputStream?): Boolean {
        // Uses the Xerces schema factory class directly and compiles the schema from the asset on
        // every call.
        val factory = XMLSchemaFactory()
        var result = false

        try {
            val schema = factory.newSchema(StreamSource(getXsdSchema()))
            val validator = schema.newValidator()
            val source = StreamSource(inputStream)
            // validate throws SAXException at the first schema violation, so reaching the next
            // line means the document conforms. Any IOException or SAXException, including one
            // raised while loading the schema, yields false.
            validator.validate(source)
            result = true
        } catch (ioe: IOException) {
            Log.e(TAG, "isMessageValid: error ->", ioe)
        } catch (se: SAXException) {
            Log.e(TAG, "isMessageValid: error ->", se)
        }

        return result
    }

    @JvmStatic
    @Throws(ParserConfigurationException::class, SAXException::class, IOException::class)
    fun isSignatureRequired(xmlInputStream: InputStream?): Boolean {
        val doc = getXmlDocumentFromInputStream(xmlInputStream)
        val printOutput = doc.getElementsByTagName("PrintOutput")
        var isSignatureRequired = false
        if (printOutput != null) {
            if (printOutput.item(0) != null) {
                // Only the first PrintOutput is read. String.toBoolean is true only for "true" in
                // any letter case, so a missing attribute or any other value gives false.
                isSignatureRequired = (printOutput.item(0) as Element)
                    .getAttribute("RequiredSignatureFlag").toBoolean()
            }
        }
        return isSignatureRequired
    }

    @JvmStatic
    fun messageToXml(saleToPOIMessage: Any?): String? {
        return try {
            // A new mapper is built on each call. The JAXB module makes it honour JAXB
            // annotations, and the declaration flag puts an XML declaration before the root
            // element. A serialization failure is logged and returns null.
            val module = JaxbAnnotationModule()
            val xmlMapper = XmlMapper()
            xmlMapper.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true)
            xmlMapper.registerModule(module)
            // leave null properties out of the XML
            xmlMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
            xmlMapper.writeValueAsString(saleToPOIMessage)
        } catch (e: JsonProcessingException) {
            Log.e(TAG, "messageToXml: error ->", e)
            null
        }
    }

    @JvmStatic
    fun parseResponseNexo3ToRetailLite(xmlInputStream: InputStream?, context: Context): String? {
        var result: String? = null
        try {
            // Parses the stream, picks a stylesheet by message type, transforms the DOM into
            // OUTPUT_FILE, then reads that file back as the result. Messages without a stylesheet,
            // and any parse, I/O or transform error, give null.
            val doc = getXmlDocumentFromInputStream(xmlInputStream)
            val xslStream = getXslInputStreamFromMessage(doc)
            if (xslStream != null) {
                val factory = TransformerFactory.newInstance()
                // The transformer is compiled from the stylesheet stream on every call.
                val transformer = factory.newTransformer(StreamSource(xslStream))
                val docSource = DOMSource(doc)
                val responseFileOutputStream = context.openFileOutput(
                    OUTPUT_FILE,
                    Context.MODE_PRIVATE
                )
                // use closes the output stream before the file is reopened, so the read sees the
                // complete transformed output.
                responseFileOutputStream.use { outputStream ->
                    val responseFileStreamResult = StreamResult(outputStream)
                    transformer.transform(docSource, responseFileStreamResult)
                }
                val responseFileInputStream = context.openFileInput(OUTPUT_FILE)
                responseFileInputStream.use { inputStream ->
                    InputStreamReader(inputStream).use { inputStreamReader ->
                        BufferedReader(inputStreamReader).use { bufferedReader ->
                            val stringBuilder = StringBuilder()
                            var line: String?
                            while (bufferedReader.readLine().also { line = it } != null) {
                                stringBuilder.append(line)
                            }
                            result = stringBuilder.toString()
                        }
                    }
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "parseResponseNexo3ToRetailLite: error ->", e)
        } catch (e: SAXException) {
            Log.e(TAG, "parseResponseNexo3ToRetailLite: error ->", e)
        } catch (e: TransformerException) {
            Log.e(TAG, "parseResponseNexo3ToRetailLite: error ->", e)
        } catch (e: ParserConfigurationException) {
            Log.e(TAG, "parseResponseNexo3ToRetailLite: error ->", e)
        }
        return result
    }


}
