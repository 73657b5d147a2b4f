/*
 * Models the response side of a sale-to-POI exchange as a JAXB-bound XML document whose root
 * element is SaleToPOIResponse. A required MessageHeader comes first, then the optional response
 * bodies, then an optional SecurityTrailer. Each part is a public field that JAXB reads and writes
 * directly, because access is set to FIELD. The getters and setters only return or replace those
 * fields, so a response can be filled either through them or by assigning the fields. Nothing here
 * stops several bodies from being set at once; the caller decides which ones to fill.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB bind the annotated fields themselves, so logic added to a getter or
 * setter never runs during marshalling or unmarshalling. The propOrder list names fields, not XML
 * elements, and fixes the order in which child elements are written. Every bound field must appear
 * in it, so adding or renaming a field means updating that list too, or JAXB rejects the class
 * when it builds its context. The empty type name makes this an anonymous type used only for the
 * root element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"messageHeader", "balanceInquiryResponse", "batchResponse", "cardAcquisitionResponse", "adminResponse", "diagnosisResponse", "displayResponse", "enableServiceResponse", "getTotalsResponse", "inputResponse", "loginResponse", "logoutResponse", "loyaltyResponse", "paymentResponse", "pinResponse", "printResponse", "cardReaderInitResponse", "cardReaderAPDUResponse", "cardReaderPowerOffResponse", "reconciliationResponse", "reversalResponse", "soundResponse", "storedValueResponse", "transactionStatusResponse", "transmitResponse", "securityTrailer"})
@XmlRootElement(name = "SaleToPOIResponse")
public class SaleToPOIResponse {
    // MessageHeader is the only element marked required, and propOrder writes it first. No code in
    // this class checks that it has been set before the response is marshalled.
    @XmlElement(name = "MessageHeader", required = true)
    public MessageHeaderType messageHeader;
    // From here down to TransmitResponse, each field holds one optional response body. An unset
    // field stays null and produces no element. Each element name matches its field name with the
    // first letter capitalised, except PINResponse, whose field is pinResponse.
    @XmlElement(name = "BalanceInquiryResponse")
    public BalanceInquiryResponseType balanceInquiryResponse;
    @XmlElement(name = "BatchResponse")
    public BatchResponseType batchResponse;
    @XmlElement(name = "CardAcquisitionResponse")
    public CardAcquisitionResponseType cardAcquisitionResponse;
    @XmlElement(name = "AdminResponse")
    public AdminResponseType adminResponse;
    @XmlElement(name = "DiagnosisResponse")
    public DiagnosisResponseType diagnosisResponse;
    @XmlElement(name = "DisplayResponse")
    public DisplayResponseType displayResponse;
    @XmlElement(name = "EnableServiceResponse")
    public EnableServiceResponseType enableServiceResponse;
    @XmlElement(name = "GetTotalsResponse")
    public GetTotalsResponseType getTotalsResponse;
    @XmlElement(name = "InputResponse")
    public InputResponseType inputResponse;
    @XmlElement(name = "LoginResponse")
    public LoginResponseType loginResponse;
    @XmlElement(name = "LogoutResponse")
    public LogoutResponseType logoutResponse;
    @XmlElement(name = "LoyaltyResponse")
    public LoyaltyResponseType loyaltyResponse;
    @XmlElement(name = "PaymentResponse")
    public PaymentResponseType paymentResponse;
    // The element is spelled PINResponse while the field is pinResponse. The accessors keep the
    // upper-case form, as getPINResponse and setPINResponse, so reflective or bean-style lookups
    // must use that spelling.
    @XmlElement(name = "PINResponse")
    public PINResponseType pinResponse;
    @XmlElement(name = "PrintResponse")
    public PrintResponseType printResponse;
    @XmlElement(name = "CardReaderInitResponse")
    public CardReaderInitResponseType cardReaderInitResponse;
    @XmlElement(name = "CardReaderAPDUResponse")
    public CardReaderAPDUResponseType cardReaderAPDUResponse;
    @XmlElement(name = "CardReaderPowerOffResponse")
    public CardReaderPowerOffResponseType cardReaderPowerOffResponse;
    @XmlElement(name = "ReconciliationResponse")
    public ReconciliationResponseType reconciliationResponse;
    @XmlElement(name = "ReversalResponse")
    public ReversalResponseType reversalResponse;
    @XmlElement(name = "SoundResponse")
    public SoundResponseType soundResponse;
    @XmlElement(name = "StoredValueResponse")
    public StoredValueResponseType storedValueResponse;
    @XmlElement(name = "TransactionStatusResponse")
    public TransactionStatusResponseType transactionStatusResponse;
    @XmlElement(name = "TransmitResponse")
    public TransmitResponseType transmitResponse;
    // The trailer reuses ContentInformationType rather than a type of its own. Because it is the
    // last entry in propOrder, it is written after whichever response body is present.
    @XmlElement(name = "SecurityTrailer")
    public ContentInformationType securityTrailer;

    // Returns the stored header object itself, so changes made to the returned object show up in
    // this response and in anything marshalled from it later.
    public MessageHeaderType getMessageHeader() {
        return this.messageHeader;
    }

    // Replaces the header outright. Passing null leaves the response with no MessageHeader
    // element, even though the element is marked required.
    public void setMessageHeader(MessageHeaderType messageHeaderType) {
        this.messageHeader = messageHeaderType;
    }

    public BalanceInquiryResponseType getBalanceInquiryResponse() {
        return this.balanceInquiryResponse;
    }

    public void setBalanceInquiryResponse(BalanceInquiryResponseType balanceInquiryResponseType) {
        this.balanceInquiryResponse = balanceInquiryResponseType;
    }

    public BatchResponseType getBatchResponse() {
        return this.batchResponse;
    }

    public void setBatchResponse(BatchResponseType batchResponseType) {
        this.batchResponse = batchResponseType;
    }

    public CardAcquisitionResponseType getCardAcquisitionResponse() {
        return this.cardAcquisitionResponse;
    }

    public void setCardAcquisitionResponse(CardAcquisitionResponseType cardAcquisitionResponseType) {
        this.cardAcquisitionResponse = cardAcquisitionResponseType;
    }

    public AdminResponseType getAdminResponse() {
        return this.adminResponse;
    }

    public void setAdminResponse(AdminResponseType adminResponseType) {
        this.adminResponse = adminResponseType;
    }

    public DiagnosisResponseType getDiagnosisResponse() {
        return this.diagnosisResponse;
    }

    public void setDiagnosisResponse(DiagnosisResponseType diagnosisResponseType) {
        this.diagnosisResponse = diagnosisResponseType;
    }

    public DisplayResponseType getDisplayResponse() {
        return this.displayResponse;
    }

    public void setDisplayResponse(DisplayResponseType displayResponseType) {
        this.displayResponse = displayResponseType;
    }

    public EnableServiceResponseType getEnableServiceResponse() {
        return this.enableServiceResponse;
    }

    public void setEnableServiceResponse(EnableServiceResponseType enableServiceResponseType) {
        this.enableServiceResponse = enableServiceResponseType;
    }

    // The name doubles the get prefix because the field itself is called getTotalsResponse.
    // Callers and reflective tools looking for this property must use getGetTotalsResponse and
    // setGetTotalsResponse.
    public GetTotalsResponseType getGetTotalsResponse() {
        return this.getTotalsResponse;
    }

    public void setGetTotalsResponse(GetTotalsResponseType getTotalsResponseType) {
        this.getTotalsResponse = getTotalsResponseType;
    }

    public InputResponseType getInputResponse() {
        return this.inputResponse;
    }

    public void setInputResponse(InputResponseType inputResponseType) {
        this.inputResponse = inputResponseType;
    }

    public LoginResponseType getLoginResponse() {
        return this.loginResponse;
    }

    public void setLoginResponse(LoginResponseType loginResponseType) {
        this.loginResponse = loginResponseType;
    }

    public LogoutResponseType getLogoutResponse() {
        return this.logoutResponse;
    }

    public void setLogoutResponse(LogoutResponseType logoutResponseType) {
        this.logoutResponse = logoutResponseType;
    }

    public LoyaltyResponseType getLoyaltyResponse() {
        return this.loyaltyResponse;
    }

    public void setLoyaltyResponse(LoyaltyResponseType loyaltyResponseType) {
        this.loyaltyResponse = loyaltyResponseType;
    }

    public PaymentResponseType getPaymentResponse() {
        return this.paymentResponse;
    }

    public void setPaymentResponse(PaymentResponseType paymentResponseType) {
        this.paymentResponse = paymentResponseType;
    }

    // Returns the field pinResponse, which is bound to the PINResponse element.
    public PINResponseType getPINResponse() {
        return this.pinResponse;
    }

    public void setPINResponse(PINResponseType pinResponseType) {
        this.pinResponse = pinResponseType;
    }

    public PrintResponseType getPrintResponse() {
        return this.printResponse;
    }

    public void setPrintResponse(PrintResponseType printResponseType) {
        this.printResponse = printResponseType;
    }

    public CardReaderInitResponseType getCardReaderInitResponse() {
        return this.cardReaderInitResponse;
    }

    public void setCardReaderInitResponse(CardReaderInitResponseType cardReaderInitResponseType) {
        this.cardReaderInitResponse = cardReaderInitResponseType;
    }

    public CardReaderAPDUResponseType getCardReaderAPDUResponse() {
        return this.cardReaderAPDUResponse;
    }

    public void setCardReaderAPDUResponse(CardReaderAPDUResponseType cardReaderAPDUResponseType) {
        this.cardReaderAPDUResponse = cardReaderAPDUResponseType;
    }

    public CardReaderPowerOffResponseType getCardReaderPowerOffResponse() {
        return this.cardReaderPowerOffResponse;
    }

    public void setCardReaderPowerOffResponse(CardReaderPowerOffResponseType cardReaderPowerOffResponseType) {
        this.cardReaderPowerOffResponse = cardReaderPowerOffResponseType;
    }

    public ReconciliationResponseType getReconciliationResponse() {
        return this.reconciliationResponse;
    }

    public void setReconciliationResponse(ReconciliationResponseType reconciliationResponseType) {
        this.reconciliationResponse = reconciliationResponseType;
    }

    public ReversalResponseType getReversalResponse() {
        return this.reversalResponse;
    }

    public void setReversalResponse(ReversalResponseType reversalResponseType) {
        this.reversalResponse = reversalResponseType;
    }

    public SoundResponseType getSoundResponse() {
        return this.soundResponse;
    }

    public void setSoundResponse(SoundResponseType soundResponseType) {
        this.soundResponse = soundResponseType;
    }

    public StoredValueResponseType getStoredValueResponse() {
        return this.storedValueResponse;
    }

    public void setStoredValueResponse(StoredValueResponseType storedValueResponseType) {
        this.storedValueResponse = storedValueResponseType;
    }

    public TransactionStatusResponseType getTransactionStatusResponse() {
        return this.transactionStatusResponse;
    }

    public void setTransactionStatusResponse(TransactionStatusResponseType transactionStatusResponseType) {
        this.transactionStatusResponse = transactionStatusResponseType;
    }

    public TransmitResponseType getTransmitResponse() {
        return this.transmitResponse;
    }

    public void setTransmitResponse(TransmitResponseType transmitResponseType) {
        this.transmitResponse = transmitResponseType;
    }

    public ContentInformationType getSecurityTrailer() {
        return this.securityTrailer;
    }

    // Accepts null, which drops the SecurityTrailer element from the next marshal.
    public void setSecurityTrailer(ContentInformationType contentInformationType) {
        this.securityTrailer = contentInformationType;
    }
}
