package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * name = "" makes this an anonymous type, reachable only through the SaleToPOIRequest root
 * element. propOrder fixes the output order: MessageHeader first, then the request bodies, then
 * SecurityTrailer last. Every bound element field must appear in propOrder, or the JAXB context
 * will fail to build, so a new field needs a matching entry here.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "messageHeader",
    "abortRequest",
    "balanceInquiryRequest",
    "batchRequest",
    "cardAcquisitionRequest",
    "adminRequest",
    "diagnosisRequest",
    "displayRequest",
    "enableServiceRequest",
    "eventNotification",
    "getTotalsRequest",
    "inputRequest",
    "inputUpdate",
    "loginRequest",
    "logoutRequest",
    "loyaltyRequest",
    "paymentRequest",
    "pinRequest",
    "printRequest",
    "cardReaderInitRequest",
    "cardReaderAPDURequest",
    "cardReaderPowerOffRequest",
    "reconciliationRequest",
    "reversalRequest",
    "soundRequest",
    "storedValueRequest",
    "transactionStatusRequest",
    "transmitRequest",
    "securityTrailer"
})
@XmlRootElement(name = "SaleToPOIRequest")
public class SaleToPOIRequest {

    // MessageHeader is required only in schema terms. Nothing in this class fills it or rejects a
    // null value, and a null header is simply left out of the written XML.
    @XmlElement(name = "MessageHeader", required = true)
    public MessageHeaderType messageHeader;
    // Every body below is optional, and a null field is left out of the XML. Nothing in this class
    // limits how many bodies are set at once. Each non-null body is written, in propOrder order.
    // Reading XML fills only the fields whose elements are present and leaves the rest null, so
    // the non-null getter shows which body the input carried.
    @XmlElement(name = "AbortRequest")
    public AbortRequestType abortRequest;
    @XmlElement(name = "BalanceInquiryRequest")
    public BalanceInquiryRequestType balanceInquiryRequest;
    @XmlElement(name = "BatchRequest")
    public BatchRequestType batchRequest;
    @XmlElement(name = "CardAcquisitionRequest")
    public CardAcquisitionRequestType cardAcquisitionRequest;
    // These fields follow the same order as propOrder, while the getters and setters below are
    // alphabetical. Only propOrder decides the order in the XML.
    @XmlElement(name = "AdminRequest")
    public AdminRequestType adminRequest;
    @XmlElement(name = "DiagnosisRequest")
    public DiagnosisRequestType diagnosisRequest;
    @XmlElement(name = "DisplayRequest")
    public DisplayRequestType displayRequest;
    @XmlElement(name = "EnableServiceRequest")
    public EnableServiceRequestType enableServiceRequest;
    @XmlElement(name = "EventNotification")
    public EventNotificationType eventNotification;
    @XmlElement(name = "GetTotalsRequest")
    public GetTotalsRequestType getTotalsRequest;
    @XmlElement(name = "InputRequest")
    public InputRequestType inputRequest;
    @XmlElement(name = "InputUpdate")
    public InputUpdateType inputUpdate;
    @XmlElement(name = "LoginRequest")
    public LoginRequestType loginRequest;
    @XmlElement(name = "LogoutRequest")
    public LogoutRequestType logoutRequest;
    @XmlElement(name = "LoyaltyRequest")
    public LoyaltyRequestType loyaltyRequest;
    @XmlElement(name = "PaymentRequest")
    public PaymentRequestType paymentRequest;
    // The element name "PINRequest" comes only from this annotation. Renaming the field or its
    // getPINRequest and setPINRequest accessors leaves the XML name unchanged.
    @XmlElement(name = "PINRequest")
    public PINRequestType pinRequest;
    @XmlElement(name = "PrintRequest")
    public PrintRequestType printRequest;
    // The three card reader elements go Init, APDU, PowerOff in propOrder, which differs from the
    // alphabetical order of their accessors.
    @XmlElement(name = "CardReaderInitRequest")
    public CardReaderInitRequestType cardReaderInitRequest;
    @XmlElement(name = "CardReaderAPDURequest")
    public CardReaderAPDURequestType cardReaderAPDURequest;
    @XmlElement(name = "CardReaderPowerOffRequest")
    public CardReaderPowerOffRequestType cardReaderPowerOffRequest;
    @XmlElement(name = "ReconciliationRequest")
    public ReconciliationRequestType reconciliationRequest;
    @XmlElement(name = "ReversalRequest")
    public ReversalRequestType reversalRequest;
    @XmlElement(name = "SoundRequest")
    public SoundRequestType soundRequest;
    @XmlElement(name = "StoredValueRequest")
    public StoredValueRequestType storedValueRequest;
    @XmlElement(name = "TransactionStatusRequest")
    public TransactionStatusRequestType transactionStatusRequest;
    @XmlElement(name = "TransmitRequest")
    public TransmitRequestType transmitRequest;
    // SecurityTrailer uses ContentInformationType and comes last in propOrder, after every request
    // body.
    @XmlElement(name = "SecurityTrailer")
    public ContentInformationType securityTrailer;

    /**
     * Gets the value of the abortRequest property.
     * 
     * @return
     *     possible object is
     *     {@link AbortRequestType }
     *     
     */
    public AbortRequestType getAbortRequest() {
        // Each getter below returns the field as it stands, with no default, so null means the
        // element was absent or never set.
        return abortRequest;
    }

    /**
     * Gets the value of the adminRequest property.
     * 
     * @return
     *     possible object is
     *     {@link AdminRequestType }
     *     
     */
    public AdminRequestType getAdminRequest() {
        return adminRequest;
    }

    /**
     * Gets the value of the balanceInquiryRequest property.
     * 
     * @return
     *     possible object is
     *     {@link BalanceInquiryRequestType }
     *     
     */
    public BalanceInquiryRequestType getBalanceInquiryRequest() {
        return balanceInquiryRequest;
    }

    /**
     * Gets the value of the batchRequest property.
     * 
     * @return
     *     possible object is
     *     {@link BatchRequestType }
     *     
     */
    public BatchRequestType getBatchRequest() {
        return batchRequest;
    }

    /**
     * Gets the value of the cardAcquisitionRequest property.
     * 
     * @return
     *     possible object is
     *     {@link CardAcquisitionRequestType }
     *     
     */
    public CardAcquisitionRequestType getCardAcquisitionRequest() {
        return cardAcquisitionRequest;
    }

    /**
     * Gets the value of the cardReaderAPDURequest property.
     * 
     * @return
     *     possible object is
     *     {@link CardReaderAPDURequestType }
     *     
     */
    public CardReaderAPDURequestType getCardReaderAPDURequest() {
        return cardReaderAPDURequest;
    }

    /**
     * Gets the value of the cardReaderInitRequest property.
     * 
     * @return
     *     possible object is
     *     {@link CardReaderInitRequestType }
     *     
     */
    public CardReaderInitRequestType getCardReaderInitRequest() {
        return cardReaderInitRequest;
    }

    /**
     * Gets the value of the cardReaderPowerOffRequest property.
     * 
     * @return
     *     possible object is
     *     {@link CardReaderPowerOffRequestType }
     *     
     */
    public CardReaderPowerOffRequestType getCardReaderPowerOffRequest() {
        return cardReaderPowerOffRequest;
    }

    /**
     * Gets the value of the diagnosisRequest property.
     * 
     * @return
     *     possible object is
     *     {@link DiagnosisRequestType }
     *     
     */
    public DiagnosisRequestType getDiagnosisRequest() {
        return diagnosisRequest;
    }

    /**
     * Gets the value of the displayRequest property.
     * 
     * @return
     *     possible object is
     *     {@link DisplayRequestType }
     *     
     */
    public DisplayRequestType getDisplayRequest() {
        return displayRequest;
    }

    /**
     * Gets the value of the enableServiceRequest property.
     * 
     * @return
     *     possible object is
     *     {@link EnableServiceRequestType }
     *     
     */
    public EnableServiceRequestType getEnableServiceRequest() {
        return enableServiceRequest;
    }

    /**
     * Gets the value of the eventNotification property.
     * 
     * @return
     *     possible object is
     *     {@link EventNotificationType }
     *     
     */
    public EventNotificationType getEventNotification() {
        return eventNotification;
    }

    /**
     * Gets the value of the getTotalsRequest property.
     * 
     * @return
     *     possible object is
     *     {@link GetTotalsRequestType }
     *     
     */
    public GetTotalsRequestType getGetTotalsRequest() {
        return getTotalsRequest;
    }

    /**
     * Gets the value of the inputRequest property.
     * 
     * @return
     *     possible object is
     *     {@link InputRequestType }
     *     
     */
    public InputRequestType getInputRequest() {
        return inputRequest;
    }

    /**
     * Gets the value of the inputUpdate property.
     * 
     * @return
     *     possible object is
     *     {@link InputUpdateType }
     *     
     */
    public InputUpdateType getInputUpdate() {
        return inputUpdate;
    }

    /**
     * Gets the value of the loginRequest property.
     * 
     * @return
     *     possible object is
     *     {@link LoginRequestType }
     *     
     */
    public LoginRequestType getLoginRequest() {
        return loginRequest;
    }

    /**
     * Gets the value of the logoutRequest property.
     * 
     * @return
     *     possible object is
     *     {@link LogoutRequestType }
     *     
     */
    public LogoutRequestType getLogoutRequest() {
        return logoutRequest;
    }

    /**
     * Gets the value of the loyaltyRequest property.
     * 
     * @return
     *     possible object is
     *     {@link LoyaltyRequestType }
     *     
     */
    public LoyaltyRequestType getLoyaltyRequest() {
        return loyaltyRequest;
    }

    /**
     * Gets the value of the messageHeader property.
     * 
     * @return
     *     possible object is
     *     {@link MessageHeaderType }
     *     
     */
    public MessageHeaderType getMessageHeader() {
        // Null on a freshly built request until setMessageHeader is called or the public field is
        // assigned.
        return messageHeader;
    }

    /**
     * Gets the value of the pinRequest property.
     * 
     * @return
     *     possible object is
     *     {@link PINRequestType }
     *     
     */
    public PINRequestType getPINRequest() {
        // Because of FIELD access, JAXB ignores this accessor and its capitalised name.
        return pinRequest;
    }

    /**
     * Gets the value of the paymentRequest property.
     * 
     * @return
     *     possible object is
     *     {@link PaymentRequestType }
     *     
     */
    public PaymentRequestType getPaymentRequest() {
        return paymentRequest;
    }

    /**
     * Gets the value of the printRequest property.
     * 
     * @return
     *     possible object is
     *     {@link PrintRequestType }
     *     
     */
    public PrintRequestType getPrintRequest() {
        return printRequest;
    }

    /**
     * Gets the value of the reconciliationRequest property.
     * 
     * @return
     *     possible object is
     *     {@link ReconciliationRequestType }
     *     
     */
    public ReconciliationRequestType getReconciliationRequest() {
        return reconciliationRequest;
    }

    /**
     * Gets the value of the reversalRequest property.
     * 
     * @return
     *     possible object is
     *     {@link ReversalRequestType }
     *     
     */
    public ReversalRequestType getReversalRequest() {
        return reversalRequest;
    }

    /**
     * Gets the value of the securityTrailer property.
     * 
     * @return
     *     possible object is
     *     {@link ContentInformationType }
     *     
     */
    public ContentInformationType getSecurityTrailer() {
        // Returns the trailer exactly as stored. Nothing in this class builds or checks it against
        // the bodies.
        return securityTrailer;
    }

    /**
     * Gets the value of the soundRequest property.
     * 
     * @return
     *     possible object is
     *     {@link SoundRequestType }
     *     
     */
    public SoundRequestType getSoundRequest() {
        return soundRequest;
    }

    /**
     * Gets the value of the storedValueRequest property.
     * 
     * @return
     *     possible object is
     *     {@link StoredValueRequestType }
     *     
     */
    public StoredValueRequestType getStoredValueRequest() {
        return storedValueRequest;
    }

    /**
     * Gets the value of the transactionStatusRequest property.
     * 
     * @return
     *     possible object is
     *     {@link TransactionStatusRequestType }
     *     
     */
    public TransactionStatusRequestType getTransactionStatusRequest() {
        return transactionStatusRequest;
    }

    /**
     * Gets the value of the transmitRequest property.
     * 
     * @return
     *     possible object is
     *     {@link TransmitRequestType }
     *     
     */
    public TransmitRequestType getTransmitRequest() {
        return transmitRequest;
    }

    /**
     * Sets the value of the abortRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link AbortRequestType }
     *     
     */
    public void setAbortRequest(AbortRequestType value) {
        // Each setter stores the reference it is given without copying or checking it. Passing
        // null drops that element from the next output.
        this.abortRequest = value;
    }

    /**
     * Sets the value of the adminRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link AdminRequestType }
     *     
     */
    public void setAdminRequest(AdminRequestType value) {
        this.adminRequest = value;
    }

    /**
     * Sets the value of the balanceInquiryRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link BalanceInquiryRequestType }
     *     
     */
    public void setBalanceInquiryRequest(BalanceInquiryRequestType value) {
        this.balanceInquiryRequest = value;
    }

    /**
     * Sets the value of the batchRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link BatchRequestType }
     *     
     */
    public void setBatchRequest(BatchRequestType value) {
        this.batchRequest = value;
    }

    /**
     * Sets the value of the cardAcquisitionRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link CardAcquisitionRequestType }
     *     
     */
    public void setCardAcquisitionRequest(CardAcquisitionRequestType value) {
        this.cardAcquisitionRequest = value;
    }

    /**
     * Sets the value of the cardReaderAPDURequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link CardReaderAPDURequestType }
     *     
     */
    public void setCardReaderAPDURequest(CardReaderAPDURequestType value) {
        this.cardReaderAPDURequest = value;
    }

    /**
     * Sets the value of the cardReaderInitRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link CardReaderInitRequestType }
     *     
     */
    public void setCardReaderInitRequest(CardReaderInitRequestType value) {
        this.cardReaderInitRequest = value;
    }

    /**
     * Sets the value of the cardReaderPowerOffRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link CardReaderPowerOffRequestType }
     *     
     */
    public void setCardReaderPowerOffRequest(CardReaderPowerOffRequestType value) {
        this.cardReaderPowerOffRequest = value;
    }

    /**
     * Sets the value of the diagnosisRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link DiagnosisRequestType }
     *     
     */
    public void setDiagnosisRequest(DiagnosisRequestType value) {
        this.diagnosisRequest = value;
    }

    /**
     * Sets the value of the displayRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link DisplayRequestType }
     *     
     */
    public void setDisplayRequest(DisplayRequestType value) {
        this.displayRequest = value;
    }

    /**
     * Sets the value of the enableServiceRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link EnableServiceRequestType }
     *     
     */
    public void setEnableServiceRequest(EnableServiceRequestType value) {
        this.enableServiceRequest = value;
    }

    /**
     * Sets the value of the eventNotification property.
     * 
     * @param value
     *     allowed object is
     *     {@link EventNotificationType }
     *     
     */
    public void setEventNotification(EventNotificationType value) {
        this.eventNotification = value;
    }

    /**
     * Sets the value of the getTotalsRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link GetTotalsRequestType }
     *     
     */
    public void setGetTotalsRequest(GetTotalsRequestType value) {
        this.getTotalsRequest = value;
    }

    /**
     * Sets the value of the inputRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link InputRequestType }
     *     
     */
    public void setInputRequest(InputRequestType value) {
        this.inputRequest = value;
    }

    /**
     * Sets the value of the inputUpdate property.
     * 
     * @param value
     *     allowed object is
     *     {@link InputUpdateType }
     *     
     */
    public void setInputUpdate(InputUpdateType value) {
        this.inputUpdate = value;
    }

    /**
     * Sets the value of the loginRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link LoginRequestType }
     *     
     */
    public void setLoginRequest(LoginRequestType value) {
        this.loginRequest = value;
    }

    /**
     * Sets the value of the logoutRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link LogoutRequestType }
     *     
     */
    public void setLogoutRequest(LogoutRequestType value) {
        this.logoutRequest = value;
    }

    /**
     * Sets the value of the loyaltyRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link LoyaltyRequestType }
     *     
     */
    public void setLoyaltyRequest(LoyaltyRequestType value) {
        this.loyaltyRequest = value;
    }

    /**
     * Sets the value of the messageHeader property.
     * 
     * @param value
     *     allowed object is
     *     {@link MessageHeaderType }
     *     
     */
    public void setMessageHeader(MessageHeaderType value) {
        // Setting null here leaves the output without the MessageHeader that the schema marks as
        // required.
        this.messageHeader = value;
    }

    /**
     * Sets the value of the pinRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link PINRequestType }
     *     
     */
    public void setPINRequest(PINRequestType value) {
        // Sets the field bound to the PINRequest element, despite the different capitalisation.
        this.pinRequest = value;
    }

    /**
     * Sets the value of the paymentRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link PaymentRequestType }
     *     
     */
    public void setPaymentRequest(PaymentRequestType value) {
        this.paymentRequest = value;
    }

    /**
     * Sets the value of the printRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link PrintRequestType }
     *     
     */
    public void setPrintRequest(PrintRequestType value) {
        this.printRequest = value;
    }

    /**
     * Sets the value of the reconciliationRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link ReconciliationRequestType }
     *     
     */
    public void setReconciliationRequest(ReconciliationRequestType value) {
        this.reconciliationRequest = value;
    }

    /**
     * Sets the value of the reversalRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link ReversalRequestType }
     *     
     */
    public void setReversalRequest(ReversalRequestType value) {
        this.reversalRequest = value;
    }

    /**
     * Sets the value of the securityTrailer property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContentInformationType }
     *     
     */
    public void setSecurityTrailer(ContentInformationType value) {
        // Stores the trailer as given. Changing any body after this call does not update the
        // trailer.
        this.securityTrailer = value;
    }

    /**
     * Sets the value of the soundRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link SoundRequestType }
     *     
     */
    public void setSoundRequest(SoundRequestType value) {
        this.soundRequest = value;
    }

    /**
     * Sets the value of the storedValueRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link StoredValueRequestType }
     *     
     */
    public void setStoredValueRequest(StoredValueRequestType value) {
        this.storedValueRequest = value;
    }

    /**
     * Sets the value of the transactionStatusRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link TransactionStatusRequestType }
     *     
     */
    public void setTransactionStatusRequest(TransactionStatusRequestType value) {
        this.transactionStatusRequest = value;
    }

    /**
     * Sets the value of the transmitRequest property.
     * 
     * @param value
     *     allowed object is
     *     {@link TransmitRequestType }
     *     
     */
    public void setTransmitRequest(TransmitRequestType value) {
        this.transmitRequest = value;
    }

}
