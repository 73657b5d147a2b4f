/*
 * Supplies the JAXB object factory for the sale-to-POI message classes. Most methods are plain
 * no-argument creators that return a new, empty instance of one message type. Three methods
 * instead wrap a list of entry-mode strings in a JAXBElement named ForceEntryMode, each scoped to
 * a different owning type. The class keeps no instance state, only one static QName that all three
 * wrappers share. A JAXB runtime or a caller may invoke any method in any order, and repeated
 * calls never return a shared object.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {
    private final static QName _CardAcquisitionTransactionTypeForceEntryMode_QNAME = new QName("", "ForceEntryMode");

    /**
     * A public no-argument constructor is needed because JAXB instantiates the registry
     * reflectively. Creating an instance has no side effects, so callers may make as many
     * factories as they like.
     */
    public ObjectFactory() {
    }

    /**
     * All plain creators follow this shape. Each calls the public no-argument constructor of its
     * type and returns a new object, leaving every field at its constructor default. The methods
     * are ordered by class name. Each ForceEntryMode wrapper sits directly after the creator of
     * the type it is scoped to, so keep that placement when adding one.
     */
    public AbortRequestType createAbortRequestType() {
        return new AbortRequestType();
    }

    public AdminRequestType createAdminRequestType() {
        return new AdminRequestType();
    }

    public AdminResponseType createAdminResponseType() {
        return new AdminResponseType();
    }

    public AlgorithmIdentifier createAlgorithmIdentifier() {
        return new AlgorithmIdentifier();
    }

    public AllowedProductType createAllowedProductType() {
        return new AllowedProductType();
    }

    public AmountType createAmountType() {
        return new AmountType();
    }

    public AmountsReqType createAmountsReqType() {
        return new AmountsReqType();
    }

    public AmountsRespType createAmountsRespType() {
        return new AmountsRespType();
    }

    public AreaSizeType createAreaSizeType() {
        return new AreaSizeType();
    }

    public AuthenticatedDataType createAuthenticatedDataType() {
        return new AuthenticatedDataType();
    }

    public BalanceInquiryRequestType createBalanceInquiryRequestType() {
        return new BalanceInquiryRequestType();
    }

    public BalanceInquiryResponseType createBalanceInquiryResponseType() {
        return new BalanceInquiryResponseType();
    }

    public BatchRequestType createBatchRequestType() {
        return new BatchRequestType();
    }

    public BatchResponseType createBatchResponseType() {
        return new BatchResponseType();
    }

    public CapturedSignatureType createCapturedSignatureType() {
        return new CapturedSignatureType();
    }

    public CardAcquisitionRequestType createCardAcquisitionRequestType() {
        return new CardAcquisitionRequestType();
    }

    public CardAcquisitionResponseType createCardAcquisitionResponseType() {
        return new CardAcquisitionResponseType();
    }

    public CardAcquisitionTransactionType createCardAcquisitionTransactionType() {
        return new CardAcquisitionTransactionType();
    }

    /**
     * The scope attribute ties this declaration to ForceEntryMode elements that appear inside
     * CardAcquisitionTransactionType only. The other two declarations reuse the same element name
     * but give a different scope, and the JAXB runtime picks among them by the enclosing type.
     * Removing any one of the three would leave ForceEntryMode unmapped in its owning type.
     */
    @XmlElementDecl(name = "ForceEntryMode", namespace = "", scope = CardAcquisitionTransactionType.class)
    public JAXBElement<List<String>> createCardAcquisitionTransactionTypeForceEntryMode(List<String> entryModes) {
        // The raw JAXBElement constructor takes the shared QName, List.class as the declared type,
        // this method's scope class, and the caller's list. For example, a list of two entry-mode
        // strings yields an element named ForceEntryMode whose getValue() returns that same list
        // and whose getScope() returns CardAcquisitionTransactionType.class. A null list is
        // accepted, and the resulting element reports isNil() as true.
        return new JAXBElement(_CardAcquisitionTransactionTypeForceEntryMode_QNAME, List.class, CardAcquisitionTransactionType.class, entryModes);
    }

    public CardDataType createCardDataType() {
        return new CardDataType();
    }

    public CardReaderAPDURequestType createCardReaderAPDURequestType() {
        return new CardReaderAPDURequestType();
    }

    public CardReaderAPDUResponseType createCardReaderAPDUResponseType() {
        return new CardReaderAPDUResponseType();
    }

    public CardReaderInitRequestType createCardReaderInitRequestType() {
        return new CardReaderInitRequestType();
    }

    /**
     * This is the same wrapper as the CardAcquisitionTransactionType one, except the scope is
     * CardReaderInitRequestType. That scope makes JAXB use this declaration for ForceEntryMode
     * elements nested inside a card-reader init request. The returned element differs only in
     * getScope(), since the name, declared type and value handling are the same.
     */
    @XmlElementDecl(name = "ForceEntryMode", namespace = "", scope = CardReaderInitRequestType.class)
    public JAXBElement<List<String>> createCardReaderInitRequestTypeForceEntryMode(List<String> entryModes) {
        // The name is the shared ForceEntryMode QName, the declared type is List.class, and the
        // scope is CardReaderInitRequestType.class. The caller's list becomes the element value,
        // and a null list gives an element whose isNil() is true.
        return new JAXBElement(_CardAcquisitionTransactionTypeForceEntryMode_QNAME, List.class, CardReaderInitRequestType.class, entryModes);
    }

    public CardReaderInitResponseType createCardReaderInitResponseType() {
        return new CardReaderInitResponseType();
    }

    public CardReaderPowerOffRequestType createCardReaderPowerOffRequestType() {
        return new CardReaderPowerOffRequestType();
    }

    public CardReaderPowerOffResponseType createCardReaderPowerOffResponseType() {
        return new CardReaderPowerOffResponseType();
    }

    public CardholderPINType createCardholderPINType() {
        return new CardholderPINType();
    }

    public CashHandlingDeviceType createCashHandlingDeviceType() {
        return new CashHandlingDeviceType();
    }

    public CheckDataType createCheckDataType() {
        return new CheckDataType();
    }

    public CoinsOrBillsType createCoinsOrBillsType() {
        return new CoinsOrBillsType();
    }

    public ContentInformationType createContentInformationType() {
        return new ContentInformationType();
    }

    public CurrencyConversionType createCurrencyConversionType() {
        return new CurrencyConversionType();
    }

    public CustomerOrderType createCustomerOrderType() {
        return new CustomerOrderType();
    }

    public DiagnosisRequestType createDiagnosisRequestType() {
        return new DiagnosisRequestType();
    }

    public DiagnosisResponseType createDiagnosisResponseType() {
        return new DiagnosisResponseType();
    }

    public DigestedDataType createDigestedDataType() {
        return new DigestedDataType();
    }

    public DisplayOutputType createDisplayOutputType() {
        return new DisplayOutputType();
    }

    public DisplayRequestType createDisplayRequestType() {
        return new DisplayRequestType();
    }

    public DisplayResponseType createDisplayResponseType() {
        return new DisplayResponseType();
    }

    public EnableServiceRequestType createEnableServiceRequestType() {
        return new EnableServiceRequestType();
    }

    public EnableServiceResponseType createEnableServiceResponseType() {
        return new EnableServiceResponseType();
    }

    public EncapsulatedContentType createEncapsulatedContentType() {
        return new EncapsulatedContentType();
    }

    /**
     * A fresh EncryptedContentType is what NamedKeyEncryptedDataType.setEncryptedContent expects.
     * Its EncryptedContent element is marked required = true, so a NamedKeyEncryptedDataType built
     * from createNamedKeyEncryptedDataType needs one of these set before it is marshalled.
     */
    public EncryptedContentType createEncryptedContentType() {
        return new EncryptedContentType();
    }

    public EnvelopedDataType createEnvelopedDataType() {
        return new EnvelopedDataType();
    }

    public EventNotificationType createEventNotificationType() {
        return new EventNotificationType();
    }

    public GeographicCoordinatesType createGeographicCoordinatesType() {
        return new GeographicCoordinatesType();
    }

    public GeolocationType createGeolocationType() {
        return new GeolocationType();
    }

    public GetTotalsRequestType createGetTotalsRequestType() {
        return new GetTotalsRequestType();
    }

    public GetTotalsResponseType createGetTotalsResponseType() {
        return new GetTotalsResponseType();
    }

    public HostStatusType createHostStatusType() {
        return new HostStatusType();
    }

    public ICCResetDataType createICCResetDataType() {
        return new ICCResetDataType();
    }

    public InputDataType createInputDataType() {
        return new InputDataType();
    }

    public InputRequestType createInputRequestType() {
        return new InputRequestType();
    }

    public InputResponseType createInputResponseType() {
        return new InputResponseType();
    }

    public InputResultType createInputResultType() {
        return new InputResultType();
    }

    public InputType createInputType() {
        return new InputType();
    }

    public InputUpdateType createInputUpdateType() {
        return new InputUpdateType();
    }

    public InstalmentType createInstalmentType() {
        return new InstalmentType();
    }

    public IssuerAndSerialNumberType createIssuerAndSerialNumberType() {
        return new IssuerAndSerialNumberType();
    }

    public IssuerType createIssuerType() {
        return new IssuerType();
    }

    public KEKIdentifierType createKEKIdentifierType() {
        return new KEKIdentifierType();
    }

    public KEKType createKEKType() {
        return new KEKType();
    }

    public KeyTransportType createKeyTransportType() {
        return new KeyTransportType();
    }

    public LoginRequestType createLoginRequestType() {
        return new LoginRequestType();
    }

    public LoginResponseType createLoginResponseType() {
        return new LoginResponseType();
    }

    public LogoutRequestType createLogoutRequestType() {
        return new LogoutRequestType();
    }

    public LogoutResponseType createLogoutResponseType() {
        return new LogoutResponseType();
    }

    public LoyaltyAccountIDType createLoyaltyAccountIDType() {
        return new LoyaltyAccountIDType();
    }

    public LoyaltyAccountReqType createLoyaltyAccountReqType() {
        return new LoyaltyAccountReqType();
    }

    public LoyaltyAccountStatusType createLoyaltyAccountStatusType() {
        return new LoyaltyAccountStatusType();
    }

    public LoyaltyAccountType createLoyaltyAccountType() {
        return new LoyaltyAccountType();
    }

    public LoyaltyAcquirerDataType createLoyaltyAcquirerDataType() {
        return new LoyaltyAcquirerDataType();
    }

    public LoyaltyAmountType createLoyaltyAmountType() {
        return new LoyaltyAmountType();
    }

    public LoyaltyDataType createLoyaltyDataType() {
        return new LoyaltyDataType();
    }

    public LoyaltyRequestType createLoyaltyRequestType() {
        return new LoyaltyRequestType();
    }

    public LoyaltyResponseType createLoyaltyResponseType() {
        return new LoyaltyResponseType();
    }

    public LoyaltyResultType createLoyaltyResultType() {
        return new LoyaltyResultType();
    }

    public LoyaltyTotalsType createLoyaltyTotalsType() {
        return new LoyaltyTotalsType();
    }

    public LoyaltyTransactionType createLoyaltyTransactionType() {
        return new LoyaltyTransactionType();
    }

    public MenuEntryType createMenuEntryType() {
        return new MenuEntryType();
    }

    public MessageHeaderType createMessageHeaderType() {
        return new MessageHeaderType();
    }

    public MessageReferenceType createMessageReferenceType() {
        return new MessageReferenceType();
    }

    public MobileDataType createMobileDataType() {
        return new MobileDataType();
    }

    /**
     * The returned object has keyName, encryptedContent and version all null. getVersion() still
     * returns "v0", but because access is by field, marshalling this fresh object writes no
     * Version attribute until setVersion is called.
     */
    public NamedKeyEncryptedDataType createNamedKeyEncryptedDataType() {
        return new NamedKeyEncryptedDataType();
    }

    public OriginalPOITransactionType createOriginalPOITransactionType() {
        return new OriginalPOITransactionType();
    }

    /**
     * The returned object has a null barcodeType, so getBarcodeType() reports "EAN13" while the
     * marshalled element carries no BarcodeType attribute.
     */
    public OutputBarcodeType createOutputBarcodeType() {
        return new OutputBarcodeType();
    }

    public OutputContentType createOutputContentType() {
        return new OutputContentType();
    }

    public OutputResultType createOutputResultType() {
        return new OutputResultType();
    }

    public OutputTextType createOutputTextType() {
        return new OutputTextType();
    }

    public PINRequestType createPINRequestType() {
        return new PINRequestType();
    }

    public PINResponseType createPINResponseType() {
        return new PINResponseType();
    }

    public POIDataType createPOIDataType() {
        return new POIDataType();
    }

    public POIProfileType createPOIProfileType() {
        return new POIProfileType();
    }

    public POISoftwareType createPOISoftwareType() {
        return new POISoftwareType();
    }

    public POIStatusType createPOIStatusType() {
        return new POIStatusType();
    }

    public POISystemDataType createPOISystemDataType() {
        return new POISystemDataType();
    }

    public POITerminalDataType createPOITerminalDataType() {
        return new POITerminalDataType();
    }

    public ParameterType createParameterType() {
        return new ParameterType();
    }

    public PaymentAccountReqType createPaymentAccountReqType() {
        return new PaymentAccountReqType();
    }

    public PaymentAccountStatusType createPaymentAccountStatusType() {
        return new PaymentAccountStatusType();
    }

    public PaymentAcquirerDataType createPaymentAcquirerDataType() {
        return new PaymentAcquirerDataType();
    }

    public PaymentDataType createPaymentDataType() {
        return new PaymentDataType();
    }

    public PaymentInstrumentDataType createPaymentInstrumentDataType() {
        return new PaymentInstrumentDataType();
    }

    public PaymentReceiptType createPaymentReceiptType() {
        return new PaymentReceiptType();
    }

    public PaymentRequestType createPaymentRequestType() {
        return new PaymentRequestType();
    }

    public PaymentResponseType createPaymentResponseType() {
        return new PaymentResponseType();
    }

    public PaymentResultType createPaymentResultType() {
        return new PaymentResultType();
    }

    public PaymentTokenType createPaymentTokenType() {
        return new PaymentTokenType();
    }

    public PaymentTotalsType createPaymentTotalsType() {
        return new PaymentTotalsType();
    }

    public PaymentTransactionType createPaymentTransactionType() {
        return new PaymentTransactionType();
    }

    public PerformedTransactionType createPerformedTransactionType() {
        return new PerformedTransactionType();
    }

    public PredefinedContentType createPredefinedContentType() {
        return new PredefinedContentType();
    }

    public PrintOutputType createPrintOutputType() {
        return new PrintOutputType();
    }

    public PrintRequestType createPrintRequestType() {
        return new PrintRequestType();
    }

    public PrintResponseType createPrintResponseType() {
        return new PrintResponseType();
    }

    public RebatesType createRebatesType() {
        return new RebatesType();
    }

    public RecipientIdentifierType createRecipientIdentifierType() {
        return new RecipientIdentifierType();
    }

    public ReconciliationRequestType createReconciliationRequestType() {
        return new ReconciliationRequestType();
    }

    public ReconciliationResponseType createReconciliationResponseType() {
        return new ReconciliationResponseType();
    }

    public RelativeDistinguishedNameType createRelativeDistinguishedNameType() {
        return new RelativeDistinguishedNameType();
    }

    public RepeatedMessageResponseType createRepeatedMessageResponseType() {
        return new RepeatedMessageResponseType();
    }

    public ResponseType createResponseType() {
        return new ResponseType();
    }

    public ReversalRequestType createReversalRequestType() {
        return new ReversalRequestType();
    }

    public ReversalResponseType createReversalResponseType() {
        return new ReversalResponseType();
    }

    public SaleDataType createSaleDataType() {
        return new SaleDataType();
    }

    public SaleItemRebateType createSaleItemRebateType() {
        return new SaleItemRebateType();
    }

    public SaleItemType createSaleItemType() {
        return new SaleItemType();
    }

    public SaleProfileType createSaleProfileType() {
        return new SaleProfileType();
    }

    public SaleSoftwareType createSaleSoftwareType() {
        return new SaleSoftwareType();
    }

    public SaleTerminalDataType createSaleTerminalDataType() {
        return new SaleTerminalDataType();
    }

    public SaleToIssuerDataType createSaleToIssuerDataType() {
        return new SaleToIssuerDataType();
    }

    public SaleToPOIRequest createSaleToPOIRequest() {
        return new SaleToPOIRequest();
    }

    public SaleToPOIResponse createSaleToPOIResponse() {
        return new SaleToPOIResponse();
    }

    public SensitiveCardDataType createSensitiveCardDataType() {
        return new SensitiveCardDataType();
    }

    public SensitiveMobileDataType createSensitiveMobileDataType() {
        return new SensitiveMobileDataType();
    }

    public SignaturePointType createSignaturePointType() {
        return new SignaturePointType();
    }

    public SignedDataType createSignedDataType() {
        return new SignedDataType();
    }

    public SignerIdentifierType createSignerIdentifierType() {
        return new SignerIdentifierType();
    }

    public SignerType createSignerType() {
        return new SignerType();
    }

    public SoundContentType createSoundContentType() {
        return new SoundContentType();
    }

    public SoundRequestType createSoundRequestType() {
        return new SoundRequestType();
    }

    public SoundResponseType createSoundResponseType() {
        return new SoundResponseType();
    }

    public SponsoredMerchantType createSponsoredMerchantType() {
        return new SponsoredMerchantType();
    }

    public StoredValueAccountIDType createStoredValueAccountIDType() {
        return new StoredValueAccountIDType();
    }

    public StoredValueAccountStatusType createStoredValueAccountStatusType() {
        return new StoredValueAccountStatusType();
    }

    public StoredValueDataType createStoredValueDataType() {
        return new StoredValueDataType();
    }

    public StoredValueRequestType createStoredValueRequestType() {
        return new StoredValueRequestType();
    }

    public StoredValueResponseType createStoredValueResponseType() {
        return new StoredValueResponseType();
    }

    public StoredValueResultType createStoredValueResultType() {
        return new StoredValueResultType();
    }

    public TotalFilterType createTotalFilterType() {
        return new TotalFilterType();
    }

    public TrackDataType createTrackDataType() {
        return new TrackDataType();
    }

    public TransactionConditionsType createTransactionConditionsType() {
        return new TransactionConditionsType();
    }

    /**
     * This is the third ForceEntryMode declaration, scoped to TransactionConditionsType. It is the
     * one JAXB applies to ForceEntryMode elements nested inside that type, and it leaves the other
     * two scopes unaffected.
     */
    @XmlElementDecl(name = "ForceEntryMode", namespace = "", scope = TransactionConditionsType.class)
    public JAXBElement<List<String>> createTransactionConditionsTypeForceEntryMode(List<String> entryModes) {
        // The call has the same shape as the other two wrappers, with scope
        // TransactionConditionsType.class. For example, a one-element list comes back from
        // getValue() as that same list, and getDeclaredType() returns List.class.
        return new JAXBElement(_CardAcquisitionTransactionTypeForceEntryMode_QNAME, List.class, TransactionConditionsType.class, entryModes);
    }

    public TransactionIdentificationType createTransactionIdentificationType() {
        return new TransactionIdentificationType();
    }

    public TransactionStatusRequestType createTransactionStatusRequestType() {
        return new TransactionStatusRequestType();
    }

    public TransactionStatusResponseType createTransactionStatusResponseType() {
        return new TransactionStatusResponseType();
    }

    public TransactionToPerformType createTransactionToPerformType() {
        return new TransactionToPerformType();
    }

    public TransactionTotalsType createTransactionTotalsType() {
        return new TransactionTotalsType();
    }

    public TransmitRequestType createTransmitRequestType() {
        return new TransmitRequestType();
    }

    public TransmitResponseType createTransmitResponseType() {
        return new TransmitResponseType();
    }

    public UTMCoordinatesType createUTMCoordinatesType() {
        return new UTMCoordinatesType();
    }
}
