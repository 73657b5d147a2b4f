package com.alnolix.fr.jc3api;

/**
 * Each enum below maps a protocol code string to a constant and a display label. Its find method
 * returns null for null or unknown input and never throws.
 */
public interface JC3ApiConstants {
	/**
	 * List of VAS services
	 */
	enum VasServices {
		
		VAS_SERVICE_TOPUP("1", "TOPUP"),
		VAS_SERVICE_GIFTCARD("2", "GIFT CARD"),
		VAS_SERVICE_COUPONING("3", "COUPONING"),
		VAS_SERVICE_LOYALTY("4", "LOYALTY"),
		VAS_SERVICE_CASHBACK("5", "CASHBACK"),
		VAS_SERVICE_CHARITY("6", "CHARITY"),
		VAS_SERVICE_GIFTCHEQUE("7", "GIFT CHEQUE"),
		VAS_SERVICE_GENERIC("9", "GENERIC"),
		VAS_SERVICE_QRCODE_WALLET("10", "QRCODE WALLET"),
		VAS_SERVICE_BNPL("21", "BNPL (BUY NOW PAY LATER)"),
		VAS_SERVICE_QRCODE_WALLET_HUB_PAYCONIQ("31", "HUB PAYCONIQ"),
		VAS_SERVICE_QRCODE_WALLET_HUB_ALIPAY_PLUS("32", "HUB ALIPAY+"),
		VAS_SERVICE_QRCODE_WALLET_HUB_WECHAT("33", "HUB WECHAT")
		;
		
		/**
		 * The ID is compared as a string, not a number, so "01" does not find TOPUP.
		 */
		private String id_;
		private String label_;
		
		/**
		 * Constructor
		 * @param id ID
		 * @param label Label
		 */
		private VasServices(String id, String label) {
			this.id_ = id;
			this.label_ = label;
		}
		
		
		/**
		 * Get ID
		 * @return Id ID
		 */
		public String getId() {
			return id_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		/**
		 * Find service by Id
		 * 
		 * @param id ID
		 * @return the VAS service  or null if not exists
		 */
		public static VasServices findService(String id) {			
			// Null gives null here. Input that matches no ID after trimRight also gives null.
			if (id == null) return null;			
			for (VasServices item : values()) {				
				// Unlike the other lookups in this file, this compares the whole trimmed ID
				// instead of a prefix. This matters because "1" is a prefix of "10": with prefix
				// matching, "10" would find TOPUP instead of QRCODE WALLET.
				if (item.getId().equals(JC3ApiUtils.trimRight(id))) return item;				
			}
			return null;
		}
	}
	
	
	/**
	 * List of IPS entry modes
	 */
	enum IpsEntryModes {
		
		IPS_ENTRYMODE_NONE("0", "NO SPECIFIC ENTRY"),
		IPS_ENTRYMODE_MANUAL("1", "MANUAL"),
		IPS_ENTRYMODE_MAGSTRIPE("2", "MAGSTRIPE"),
		IPS_ENTRYMODE_EAN13("4", "EAN 13"),
		/**
		 * This constant shares the key "4" with EAN13 above. Lookup scans in declaration order, so
		 * "4" always returns IPS_ENTRYMODE_EAN13 and never this one. Reordering the two constants
		 * swaps which one is found.
		 */
		IPS_ENTRYMODE_PRODUCTCODE("4", "PRODUCT CODE")
		;

		
		private String entryMode_;
		private String label_;
		
		/**
		 * Constructor
		 * @param entryMode Entry mode
		 * @param label Label
		 */
		private IpsEntryModes(String entryMode, String label) {
			this.entryMode_ = entryMode;
			this.label_ = label;
		}
		
		
		/**
		 * Get entry mode
		 * @return Entry mode
		 */
		public String getEntryMode() {
			return entryMode_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		/**
		 * Find entry mode by entry mode
		 * 
		 * @param entryMode Entry mode
		 * @return the IPS entry mode or null if not exists
		 */
		public static IpsEntryModes findEntryMode(String entryMode) {
			if (entryMode == null) return null;			
			for (IpsEntryModes item : values()) {
				String key = item.getEntryMode();
				// Prefix match: the input only has to start with a key, so "2XYZ" returns
				// MAGSTRIPE. An empty input is shorter than every key and gives null. The first
				// match in declaration order wins.
				if (entryMode.length() >= key.length() && key.equals(entryMode.substring(0, key.length()))) return item;
			}
			return null;
		}
	}
	
	
	/**
	 * List of IPS operations
	 */
	enum IpsOperations {
		
		/**
		 * Keys are case-sensitive single letters. "c" is ACTIVATION but "C" is BALANCE, so this
		 * lookup must keep using equals, not equalsIgnoreCase.
		 */
		IPS_OPERATION_ACTIVATION("c", "ACTIVATION"),
		IPS_OPERATION_DEACTIVATION("g", "DEACTIVATION"),
		IPS_OPERATION_BALANCE("C", "BALANCE"),
		IPS_OPERATION_DEBIT("P", "DEBIT"),
		IPS_OPERATION_VOID("h", "REVERSAL"),
		IPS_OPERATION_REFUND("S", "REFUND"),
		IPS_OPERATION_RELOAD("R", "RELOAD"),
		IPS_OPERATION_DUPLICATA("k", "DUPLICATA")
		;

		
		/**
		 * The operation codes are single characters whose meaning depends on case.
		 */
		private String op_;
		private String label_;
		
		/**
		 * Constructor
		 * @param op Operation
		 * @param label Label
		 */
		private IpsOperations(String op, String label) {
			this.op_ = op;
			this.label_ = label;
		}
		
		
		/**
		 * Get operation
		 * @return String Operation
		 */
		public String getOp() {
			return op_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		/**
		 * Find operation by operation
		 * 
		 * @param op Operation
		 * @return the IPS operation or null if not exists
		 */
		public static IpsOperations findOperation(String op) {
			if (op == null) return null;			
			for (IpsOperations item : values()) {
				String key = item.getOp();
				// Compares only the leading characters of the input, case-sensitively, so "Pxx"
				// returns DEBIT and "pxx" returns null. Null and empty input both give null.
				if (op.length() >= key.length() && key.equals(op.substring(0, key.length()))) return item;
			}
			return null;
		}
	}
	
	
	/**
	 * List of IPS services
	 */
	enum IpsServices {
		
		IPS_SERVICE_TOPUP("1", "TOPUP"),
		IPS_SERVICE_ETOPUP("2", "ETOPUP"),
		IPS_SERVICE_SCRATCHCARD("3", "SCRATCH CARD"),
		IPS_SERVICE_GIFTCARD("4", "GIFT CARD")
		;
		
		
		private String id_;
		private String label_;
		
		/**
		 * Constructor
		 * @param id ID
		 * @param label Label
		 */
		private IpsServices(String id, String label) {
			this.id_ = id;
			this.label_ = label;
		}
		
		
		/**
		 * Get ID
		 * @return String ID
		 */
		public String getId() {
			return id_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		/**
		 * Find service by ID
		 * 
		 * @param id ID
		 * @return the IPS service or null if not exists
		 */
		public static IpsServices findService(String id) {			
			if (id == null) return null;			
			for (IpsServices item : values()) {
				String key = item.getId();
				// Same prefix rule as the other lookups: "4abc" returns GIFT CARD. The keys are
				// single digits, so no key shadows another.
				if (id.length() >= key.length() && key.equals(id.substring(0, key.length()))) return item;
			}
			return null;
		}
	}
	
	
	/**
	 * List of AGC ePAY operation types
	 */
	enum AgcEpayOperations {
		
		/**
		 * "C" means SALE here but BALANCE in IpsOperations. The keys are only meaningful within
		 * their own enum.
		 */
		AGC_EPAY_OPERATION_SALE("C", "SALE"),
		AGC_EPAY_OPERATION_VOID("U", "REVERSAL")
		;
		
		
		private String op_;
		private String label_;
		
		/**
		 * Constructor
		 * @param op Operation
		 * @param label Label
		 */
		private AgcEpayOperations(String op, String label) {
			this.op_ = op;
			this.label_ = label;
		}
		
		
		/**
		 * Get operation
		 * @return String Operation
		 */
		public String getOp() {
			return op_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		/**
		 * Find operation by operation
		 * 
		 * @param op Operation
		 * @return the AGC ePAY operation or null if not exists
		 */
		public static AgcEpayOperations findOperation(String op) {
			if (op == null) return null;			
			for (AgcEpayOperations item : values()) {
				String key = item.getOp();
				// The input must start with "C" or "U" in that exact case. Anything else,
				// including an empty string, gives null.
				if (op.length() >= key.length() && key.equals(op.substring(0, key.length()))) return item;
			}
			return null;
		}
	}
	
	
	/**
	 * List of ACP operation types
	 */
	enum AcpOperations {
		
		/**
		 * The DEBIT key is a single space. Any input whose first character is a space returns
		 * DEBIT, while an empty string matches nothing and gives null.
		 */
		ACP_OPERATION_DEBIT(" ", "DEBIT"),
		ACP_OPERATION_BALANCE("3", "BALANCE"),
		ACP_OPERATION_ACTIVATION("4", "ACTIVATION"),
		ACP_OPERATION_DEACTIVATION("6", "DEACTIVATION")
		;
		

		/**
		 * The operation code may be whitespace, so callers that trim input before lookup cannot
		 * reach DEBIT.
		 */
		private String op_;
		private String label_;
		
		/**
		 * Constructor
		 * @param op Operation
		 * @param label Label
		 */
		private AcpOperations(String op, String label) {
			this.op_ = op;
			this.label_ = label;
		}
		
		
		/**
		 * Get operation
		 * @return String Operation
		 */
		public String getOp() {
			return op_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		/**
		 * Find operation by operation
		 * 
		 * @param op Operation
		 * @return the ACP operation or null if not exists
		 */
		public static AcpOperations findOperation(String op) {
			if (op == null) return null;			
			for (AcpOperations item : values()) {
				String key = item.getOp();
				// The length check comes before substring, so inputs shorter than the key give
				// null instead of throwing StringIndexOutOfBoundsException.
				if (op.length() >= key.length() && key.equals(op.substring(0, key.length()))) return item;
			}
			return null;
		}
	}
	
	
	
	
	
	
	/**
	 * List of all receipt printing control options
	 */
	enum C3ReceiptPrintingControls {
		
		/**
		 * Both keys are one character, so only the first character of the input decides the match.
		 */
		C3_RECEIPTPRINTINGCONTROL_MANDATORY("0", "MANDATORY PRINTED RECEIPT"),
		C3_RECEIPTPRINTINGCONTROL_OPTIONAL("1", "OPTIONALLY PRINTED RECEIPT");
		

		
		private String receiptPrintingControl_;
		private String label_;
		
		/**
		 * Constructor
		 * @param receiptPrintingControl Receipt printing control
		 * @param label Label
		 */
		private C3ReceiptPrintingControls(String receiptPrintingControl, String label) {
			this.receiptPrintingControl_ = receiptPrintingControl;
			this.label_ = label;
		}
		
		
		/**
		 * Get receipt printing control
		 * @return String Receipt printing control
		 */
		public String getReceiptPrintingControl() {
			return receiptPrintingControl_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		/**
		 * Find printing control by printing control
		 * 
		 * @param receiptPrintingControl Receipt printing control
		 * @return receipt printing control
		 */
		public static C3ReceiptPrintingControls findPrintingControl(String receiptPrintingControl) {			
			if (receiptPrintingControl == null) return null;			
			for (C3ReceiptPrintingControls item : values()) {				
				String key = item.getReceiptPrintingControl();
				if (receiptPrintingControl.length() >= key.length() && key.equals(receiptPrintingControl.substring(0, key.length()))) return item;				
			}
			return null;
		}
	}
	
	/**
	 * List of all C3 loyalty form factor
	 */
	enum C3LoyaltyFormFactors {
		
		/**
		 * Keys are two characters with a leading zero. A one-character input such as "1" is
		 * shorter than every key and gives null.
		 */
		C3_LOYALTYFORMFACTOR_SMART_CARD("01", "SMART CARD"),
		C3_LOYALTYFORMFACTOR_CONTACTLESS_CARD("02", "CONTACTLESS CARD"),
		C3_LOYALTYFORMFACTOR_MOBILE_MLM("03", "MOBILE MLM"),
		C3_LOYALTYFORMFACTOR_APPLE_VAS("04", "APPLE VAS"),
		C3_LOYALTYFORMFACTOR_SWIPE_CARD("05", "SWIPE CARD");
		

		
		private String loyaltyFormFactor_;
		private String label_;
		
		/**
		 * Constructor
		 * @param loyaltyFormFactor Loyalty form factor
		 * @param label Label
		 */
		private C3LoyaltyFormFactors(String loyaltyFormFactor, String label) {
			this.loyaltyFormFactor_ = loyaltyFormFactor;
			this.label_ = label;
		}
		
		
		/**
		 * Get loyalty form factor
		 * @return String Loyalty form factor
		 */
		public String getLoyaltyFormFactor() {
			return loyaltyFormFactor_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		
		/**
		 * Find loyalty form factor by loyalty form factor
		 * 
		 * @param loyaltyFormFactor Loyalty form factor
		 * @return loyalty form factor
		 */
		public static C3LoyaltyFormFactors findFormFactor(String loyaltyFormFactor) {			
			if (loyaltyFormFactor == null) return null;			
			for (C3LoyaltyFormFactors item : values()) {				
				String key = item.getLoyaltyFormFactor();
				// Two-character prefix match: "0299" returns CONTACTLESS CARD. The keys share no
				// prefix, so declaration order does not affect the result.
				if (loyaltyFormFactor.length() >= key.length() && key.equals(loyaltyFormFactor.substring(0, key.length()))) return item;				
			}
			return null;
		}
	}
	
	/**
	 * List of all C3 loyalty model use cases
	 */
	enum C3LoyaltyUseCases {
		
		/**
		 * The two digits are read as a pair. "00", "01", "10" and "11" each name one use case, and
		 * a single digit matches none.
		 */
		C3_LOYALTYUSECASE_LOYALTY_OR_PAYMENT("00", "LOYALTY OR PAYMENT"),
		C3_LOYALTYUSECASE_LOYALTY_AND_PAYMENT("01", "LOYALTY AND PAYMENT"),
		C3_LOYALTYUSECASE_LOYALTY_ONLY("10", "LOYALTY ONLY"),
		C3_LOYALTYUSECASE_PAYMENT_ONLY("11", "PAYMENT ONLY");
		

		
		private String loyaltyUseCase_;
		private String label_;
		
		/**
		 * Constructor
		 * @param loyaltyUseCase Loyalty use case
		 * @param label Label
		 */
		private C3LoyaltyUseCases(String loyaltyUseCase, String label) {
			this.loyaltyUseCase_ = loyaltyUseCase;
			this.label_ = label;
		}
		
		
		/**
		 * Get loyalty use case
		 * @return String Loyalty use case
		 */
		public String getLoyaltyUseCase() {
			return loyaltyUseCase_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		
		/**
		 * Find loyalty use case by loyalty use case
		 * 
		 * @param loyaltyUseCase Loyalty use case
		 * @return loyalty use case
		 */
		public static C3LoyaltyUseCases findUseCase(String loyaltyUseCase) {			
			if (loyaltyUseCase == null) return null;			
			for (C3LoyaltyUseCases item : values()) {				
				String key = item.getLoyaltyUseCase();
				// Only the first two characters of the input are compared, case-sensitively. Null
				// or shorter input gives null.
				if (loyaltyUseCase.length() >= key.length() && key.equals(loyaltyUseCase.substring(0, key.length()))) return item;				
			}
			return null;
		}
	}
	
	
	/**
	 * List of all C3 PAN Key entry options
	 */
	enum C3PanKeyEntryOptions {
		
		/**
		 * Single-digit keys. Input beyond the first character is ignored by the lookup.
		 */
		C3_PKEOPTION_STANDARD("0", "STANDARD PKE"),
		C3_PKEOPTION_VOUCHERONPED_NOAUTH("1", "VOUCHER ON PED - NO AUTH"),
		C3_PKEOPTION_VOUCHERONPED_WITHAUTHKEYED("2", "VOUCHER ON PED - WITH AUTH KEYED");
		

		
		private String pkeOption_;
		private String label_;
		
		/**
		 * Constructor
		 * @param pkeOption Pan key entry option
		 * @param label Label
		 */
		private C3PanKeyEntryOptions(String pkeOption, String label) {
			this.pkeOption_ = pkeOption;
			this.label_ = label;
		}
		
		
		/**
		 * Get PKE option
		 * @return String PKE option
		 */
		public String getPKEOption() {
			return pkeOption_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		
		/**
		 * Find PKE option by PKE option
		 * 
		 * @param pkeOption PKE option
		 * @return PKE option
		 */
		public static C3PanKeyEntryOptions findPKEOption(String pkeOption) {			
			if (pkeOption == null) return null;			
			for (C3PanKeyEntryOptions item : values()) {				
				String key = item.getPKEOption();
				if (pkeOption.length() >= key.length() && key.equals(pkeOption.substring(0, key.length()))) return item;				
			}
			return null;
		}
	}
	
	
	/**
	 * List of all C3 message steps
	 */
	enum C3MessageSteps {
		
		/**
		 * Keys are case-sensitive upper-case letters, so "t" does not find TRANSACTION.
		 */
		C3_MESSAGESTEP_TRANSACTION("T", "TRANSACTION"),
		C3_MESSAGESTEP_RECORDING("R", "RECORDING"),
		C3_MESSAGESTEP_ABORT("K", "ABORT"),
		C3_MESSAGESTEP_COMPLETED("C", "COMPLETED"),
		C3_MESSAGESTEP_SESSION("S", "SESSION"),
		C3_MESSAGESTEP_PROCESSING("P", "PROCESSING");
		

		
		private String messageStep_;
		private String label_;
		
		/**
		 * Constructor
		 * @param messageStep Message step
		 * @param label Label
		 */
		private C3MessageSteps(String messageStep, String label) {
			this.messageStep_ = messageStep;
			this.label_ = label;
		}
		
		
		/**
		 * Get message step
		 * @return String Message step
		 */
		public String getMessageStep() {
			return messageStep_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		
		/**
		 * Find message step by message step
		 * 
		 * @param messageStep Message step
		 * @return message step
		 */
		public static C3MessageSteps findStep(String messageStep) {			
			if (messageStep == null) return null;			
			for (C3MessageSteps item : values()) {				
				String key = item.getMessageStep();
				// The first character decides the step. Null, empty and unknown input all give
				// null.
				if (messageStep.length() >= key.length() && key.equals(messageStep.substring(0, key.length()))) return item;				
			}
			return null;
		}
	}
	

	/**
	 * List of Axis supported languages
	 */
	enum C3Languages {
		
		/**
		 * Each language carries the name of the ISO-8859 charset used with it. Several languages
		 * share ISO-8859-1, so the encoding is not unique per language.
		 */
		C3_LANGUAGE_EN("en", "ISO-8859-1", "English"),
		C3_LANGUAGE_BG("bg", "ISO-8859-5", "Bulgarian"),
		C3_LANGUAGE_CS("cs", "ISO-8859-2", "Czech"),
		C3_LANGUAGE_DA("da", "ISO-8859-1", "Danish"),
		C3_LANGUAGE_NL("nl", "ISO-8859-1", "Dutch"),
		C3_LANGUAGE_ET("et", "ISO-8859-4", "Estonian"),
		C3_LANGUAGE_FI("fi", "ISO-8859-1", "Finnish"),
		C3_LANGUAGE_FR("fr", "ISO-8859-1", "French"),
		C3_LANGUAGE_DE("de", "ISO-8859-1", "German"),
		C3_LANGUAGE_EL("el", "ISO-8859-7", "Greek"),
		C3_LANGUAGE_HU("hu", "ISO-8859-2", "Hungarian"),
		C3_LANGUAGE_IT("it", "ISO-8859-1", "Italian"),
		C3_LANGUAGE_IS("is", "ISO-8859-1", "Icelandic"),
		C3_LANGUAGE_LV("lv", "ISO-8859-4", "Latvian"),
		C3_LANGUAGE_LT("lt", "ISO-8859-4", "Lithuanian"),
		C3_LANGUAGE_MT("mt", "ISO-8859-3", "Maltese"),
		C3_LANGUAGE_NO("no", "ISO-8859-1", "Norwegian"),
		C3_LANGUAGE_PL("pl", "ISO-8859-2", "Polish"),
		C3_LANGUAGE_PT("pt","ISO-8859-1", "Portuguese"),
		C3_LANGUAGE_RO("ro","ISO-8859-2", "Romanian"),
		C3_LANGUAGE_SK("sk", "ISO-8859-2", "Slovak"),
		C3_LANGUAGE_SL("sl", "ISO-8859-2", "Slovene"),
		C3_LANGUAGE_SP("sp", "ISO-8859-1", "Spanish"),
		C3_LANGUAGE_SV("sv", "ISO-8859-1", "Swedish")
		;

		private String languageCode_;
		private String languageEncoding_;
		private String languageName_;
		
		/**
		 * Constructor
		 * @param languageCode Language code
		 * @param languageEncoding Encoding
		 * @param languageName Language name
		 */
		private C3Languages(String languageCode, String languageEncoding, String languageName) {
			this.languageCode_ = languageCode;
			this.languageEncoding_ = languageEncoding;
			this.languageName_ = languageName;
		}
		
		/**
		 * Get language code
		 * @return String Language code
		 */
		public String getLanguageCode() {
			return languageCode_;
		}
		
		/**
		 * Get language encoding
		 * @return String Language encoding
		 */
		public String getLanguageEncoding() {
			return languageEncoding_;
		}
		
		
		/**
		 * Get  language name
		 * @return String Language name
		 */
		public String getLanguageName() {
			return languageName_;
		}
		
		/**
		 * Find language by code
		 * 
		 * @param languageCode Language code
		 * @return the Axis language
		 */
		public static C3Languages findCode(String languageCode) {			
			if (languageCode == null) return null;			
			for (C3Languages item : values()) {
				String key = item.getLanguageCode();
				// Case-insensitive prefix match: "EN" and "en_GB" both return English. Only the
				// listed two-letter codes are recognised.
				if (languageCode.length() >= key.length() && key.equalsIgnoreCase(languageCode.substring(0, key.length()))) return item;
			}
			return null;
		}
	}
	
	/**
	 * List of all C3 supported currencies
	 */
	enum C3Currencies {
		
		/**
		 * Numeric codes are three-character strings with leading zeros kept, as in "036". A lookup
		 * with "36" is shorter than the key and gives null.
		 */
		C3_CURRENCY_AUD("036", "AUD", "Australian Dollar"),
		C3_CURRENCY_CAD("124", "CAD", "Canadian Dollar"),
		C3_CURRENCY_CNY("156", "CNY", "Chinese Yuan"),
		C3_CURRENCY_CZK("203", "CZK", "Czech Krone"),
		C3_CURRENCY_DKK("208", "DKK", "Danish Krone"),
		C3_CURRENCY_HKD("344", "HKD", "Hong Kong Dollar"),
		C3_CURRENCY_HUF("348", "HUF", "Hungarian Forint"),
		C3_CURRENCY_ISK("352", "ISK", "Icelandic Krone"),
		C3_CURRENCY_JPY("392", "JPY", "Japanese Yen"),
		C3_CURRENCY_KRW("410", "KRW", "Korean Won"),
		C3_CURRENCY_MXN("484", "MXN", "Mexican Peso"),
		C3_CURRENCY_NZD("554", "NZD", "New Zealand Dollar"),
		C3_CURRENCY_NOK("578", "NOK", "Norwegian Krone"),
		C3_CURRENCY_RUB("643", "RUB", "Russian Ruble"),
		C3_CURRENCY_SGD("702", "SGD", "Singapore Dollar"),
		C3_CURRENCY_SEK("752", "SEK", "Swedish Krone"),
		C3_CURRENCY_CHF("756", "CHF", "Swiss Franc"),
		C3_CURRENCY_GBP("826", "GBP", "Great Britain Pound"),
		C3_CURRENCY_USD("840", "USD", "US Dollar"),
		C3_CURRENCY_TWD("901", "TWD", "Taiwan Dollar"),
		C3_CURRENCY_RON("946", "RON", "Romanian Leu"),
		C3_CURRENCY_TRY("949", "TRY", "Turkish Pound"),
		C3_CURRENCY_EUR("978", "EUR", "Euro"),
		C3_CURRENCY_PLN("985", "PLN", "Polish Zloty")
		;
		
		
		private String currencyCodeNum_;
		private String currencyCodeAlpha_;
		private String currencyLabel_;
		
		/**
		 * Constructor
		 * @param currencyCodeNum Currency code num
		 * @param currencyCodeAlpha Currency code alpha
		 * @param currencyLabel Currency label
		 */
		private C3Currencies(String currencyCodeNum, String currencyCodeAlpha, String currencyLabel) {
			this.currencyCodeNum_ = currencyCodeNum;
			this.currencyCodeAlpha_ = currencyCodeAlpha;
			this.currencyLabel_ = currencyLabel;
		}
		
		
		/**
		 * Get currency code num
		 * @return String Currency code num
		 */
		public String getCurrencyCodeNum() {
			return currencyCodeNum_;
		}
		
		/**
		 * Get currency code alpha
		 * @return String Currency code alpha
		 */
		public String getCurrencyCodeAlpha() {
			return currencyCodeAlpha_;
		}
		
		
		/**
		 * Get currency label
		 * @return String Currency label
		 */
		public String getCurrencyLabel() {
			return currencyLabel_;
		}
		
		
		/**
		 * Find currency by currency code num
		 * 
		 * @param currencyCodeNum Currency code num
		 * @return the currency
		 */
		public static C3Currencies findCodeNum(String currencyCodeNum) {			
			if (currencyCodeNum == null) return null;			
			for (C3Currencies item : values()) {				
				String key = item.getCurrencyCodeNum();
				// Exact-case prefix match on three digits: "9781" returns EUR. Every key is three
				// digits, so no key is a prefix of another.
				if (currencyCodeNum.length() >= key.length() && key.equals(currencyCodeNum.substring(0, key.length()))) return item;
			}
			return null;
		}
		
		/**
		 * Find currency by currency code alpha
		 * 
		 * @param currencyCodeAlpha Currency code alpha
		 * @return the currency
		 */
		public static C3Currencies findCodeAlpha(String currencyCodeAlpha) {			
			if (currencyCodeAlpha == null) return null;			
			for (C3Currencies item : values()) {				
				String key = item.getCurrencyCodeAlpha();
				// Unlike the numeric lookup, the alphabetic code is compared ignoring case, so
				// "eur" returns EUR. Only the first three characters of the input are read.
				if (currencyCodeAlpha.length() >= key.length() && key.equalsIgnoreCase(currencyCodeAlpha.substring(0, key.length()))) return item;
			}
			return null;
		}
	}
	
	/**
	 * List of all C3 online mode
	 */
	enum C3OnlineModes {
		
		/**
		 * There is no constant for "2", so findMode("2") gives null.
		 */
		C3_ONLINEMODE_AXIS_PRIMARY("0", "AXIS PRIMARY"),
		C3_ONLINEMODE_AXIS_SECONDARY("1", "AXIS SECONDARY"),
		C3_ONLINEMODE_OFFLINE("3", "OFFLINE");
		

		
		private String onlineMode_;
		private String label_;
		
		/**
		 * Constructor
		 * @param onlineMode Online mode
		 * @param label Label
		 */
		private C3OnlineModes(String onlineMode, String label) {
			this.onlineMode_ = onlineMode;
			this.label_ = label;
		}
		
		
		/**
		 * Get online mode
		 * @return String Online mode
		 */
		public String getOnlineMode() {
			return onlineMode_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		
		/**
		 * Find online mode by online mode
		 * 
		 * @param onlineMode Online mode
		 * @return online mode
		 */
		public static C3OnlineModes findMode(String onlineMode) {			
			if (onlineMode == null) return null;			
			for (C3OnlineModes item : values()) {				
				String key = item.getOnlineMode();
				// The first character of the input decides the mode. Null or empty input gives
				// null.
				if (onlineMode.length() >= key.length() && key.equals(onlineMode.substring(0, key.length()))) return item;				
			}
			return null;
		}
	}	
	
	/**
	 * List of all C3 token offline algorithms
	 */
	enum C3TokenOfflineAlgorithms {
		
		/**
		 * This is the only algorithm listed, so any input starting with "1" returns it and all
		 * other input gives null.
		 */
		C3_TOKENOFFLINEALGO_INGENICO_SHA_224("1", "INGENICO HMAC-SHA224")
		;
		

		
		private String algorithm_;
		private String label_;
		
		/**
		 * Constructor
		 * @param algorithm Algorithm
		 * @param label Label
		 */
		private C3TokenOfflineAlgorithms(String algorithm, String label) {
			this.algorithm_ = algorithm;
			this.label_ = label;
		}
		
		
		/**
		 * Get algorithm
		 * @return String Algorithm
		 */
		public String getAlgorithm() {
			return algorithm_;
		}
		
		/**
		 * Get label
		 * @return String Label
		 */
		public String getLabel() {
			return label_;
		}
		
		
		/**
		 * Find algorithm by algorithm
		 * 
		 * @param algorithm Algorithm
		 * @return algorithm
		 */
		public static C3TokenOfflineAlgorithms findAlgorithm(String algorithm) {			
			if (algorithm == null) return null;			
			for (C3TokenOfflineAlgorithms item : values()) {				
				String key = item.getAlgorithm();
				// Prefix match on a one-character key: "1" and "1xyz" both return the HMAC-SHA224
				// entry.
				if (algorithm.length() >= key.length() && key.equals(algorithm.substring(0, key.length()))) return item;				
			}
			return null;
		}
	}
	
}
