package com.alnolix.fr.jc3api;

/**
 * Groups the C3 code tables as nested enums. Every find method scans values() in declaration order
 * and returns the first match, so the order of constants is part of lookup behaviour. Each returns
 * null for null or unmatched input rather than throwing.
 */
public interface JC3ApiConstants
{
	/**
	 * C3 Card types enumeration to be used along with {@link com.alnolix.fr.jc3api.JC3ApiMessages JC3ApiMessages} and
	 * {@link com.alnolix.fr.jc3api.JC3ApiObjects JC3ApiObjects} extended classes for generic AppliType processing.
	 * <br><br>Cards types values and tri-grammes from C3 documentation
	 */
	enum C3CardTypes
	{

		/**
		 * Declaration order decides lookups. findType returns the first entry whose code is a
		 * prefix of the input, so reordering entries changes which one wins where codes collide.
		 */
		C3_CARDTYPE_UNDEFINED("0", "ANY", "UNDEFINED"),
		C3_CARDTYPE_EMV("T", "EMV", "CB EMV"),
		C3_CARDTYPE_VAD("I", "VAD", "CB VAD"),
		C3_CARDTYPE_LBS("G", "LBS", "CB PLBS"),
		C3_CARDTYPE_SSC("J", "SSC", "CB CONTACTLESS"),
		C3_CARDTYPE_CPA("c", "CPA", "CPA SEPA FAST"),
		C3_CARDTYPE_AME("6", "AME", "AMEX"),
		C3_CARDTYPE_AMS(")", "AMS", "AMEX EXPRESSPAY"),
		C3_CARDTYPE_JCE("D", "JCE", "JCB EMV"),
		C3_CARDTYPE_DCF("7", "DCF", "DINERS"),
		C3_CARDTYPE_CHQ("N", "CHQ", "CHEQUE"),
		C3_CARDTYPE_CNS("g", "CNS", "CONECS"),
		C3_CARDTYPE_CNX("v", "CNX", "CONECS CONTACTLESS"),
		C3_CARDTYPE_COF("2", "COF", "COFINOGA PISTE"),
		C3_CARDTYPE_CFE("l", "CFE", "COFINOGA EMV"),
		/**
		 * GAX and FFI share the code "9". findType reaches GAX first, so a "9" input always
		 * resolves to GAX. FFI can only be reached through findTrigram("FFI") or by naming the
		 * constant directly.
		 */
		C3_CARDTYPE_GAX("9", "GAX", "GENERIC AXIS"),
		C3_CARDTYPE_FFI("9", "FFI", "FRANFINANCE"),
		C3_CARDTYPE_CTD("8", "CTD", "CETELEM"),
		C3_CARDTYPE_FNF("F", "FNF", "FINAREF ARGENCE"),
		C3_CARDTYPE_PAS("b", "PAS", "CB PASS EMV"),
		C3_CARDTYPE_CDM("W", "CDM", "PNF CREDIT MUTUEL"),
		C3_CARDTYPE_ACP("V", "ACP", "ACCORD PISTE"),
		C3_CARDTYPE_ACE("p", "ACE", "ACCORD EMV"),
		C3_CARDTYPE_CUP("m", "CUP", "CUP"),
		C3_CARDTYPE_CUI("e", "CUI", "CUP ICBC EMV"),
		C3_CARDTYPE_CMC("o", "CMC", "CUP CMCIC"),
		C3_CARDTYPE_UQP("1", "UQP", "UNION PAY QUICKPASS"),
		C3_CARDTYPE_NXS("/", "NXS", "NATIXIS MULTI SCHEMES"),
		/**
		 * This entry's trigram is "FCC", so findTrigram("FCC") returns it and findTrigram("DCC")
		 * returns null.
		 */
		C3_CARDTYPE_DCC("f", "FCC", "DCC"),
		C3_CARDTYPE_PCC("&", "PCC", "FCC PRE-AUTHORIZATION"),
		C3_CARDTYPE_APH("k", "APH", "ALPHYRA"),
		C3_CARDTYPE_GAV("z", "GAV", "GESTION DES AVOIRS"),
		C3_CARDTYPE_PSD("j", "PSD", "PROSODIE"),
		C3_CARDTYPE_VAS("H", "VAS", "VALUE ADDED SERVICES"),
		C3_CARDTYPE_IPS("\"", "IPS", "INGENICO PREPAID SERVICES"),
		C3_CARDTYPE_OLA("-", "OLA", "ONLINE APPLICATION"),
		C3_CARDTYPE_ELF("X", "ELF", "ELF"),
		C3_CARDTYPE_NAV("!", "NAV", "NAVIGO"),
		C3_CARDTYPE_MVO("(", "MVO", "MEAL VOUCHER"),
		C3_CARDTYPE_AGC("y", "AGC", "APACS GIFT CARD"),
		C3_CARDTYPE_BTA(";", "BTA", "BANKING TELLER APPLICATION"),
		C3_CARDTYPE_CII("4", "CII", "CUSTOMER INTERACTION INTERFACES"),
		C3_CARDTYPE_CSU("U", "CSU", "CARTE SYSTEME U"),
		C3_CARDTYPE_APT("C", "APT", "OP2GO TRANSIT APPLICATION"),
		C3_CARDTYPE_BPL("M", "BPL", "BUY NOW PAY LATER"),
		C3_CARDTYPE_PMS("a", "PMS", "PROMOSTIM RECORD CARD"),
		C3_CARDTYPE_H24("E", "H24", "H24 FUEL CARD"),
		C3_CARDTYPE_SCO("B", "SCO", "SOFINCO");

		/**
		 * These fields are assigned only in the constructor and exposed through getters alone, so
		 * each entry's code, trigram and label stay fixed.
		 */
		private String cardType_;
		private String trigram_;
		private String label_;

		/**
		 * Constructor
		 * @param cardType C3 card type value
		 * @param trigram C3 card type trigram
		 * @param label C3 card type label
		 */
		private C3CardTypes(String cardType, String trigram, String label)
		{
			cardType_ = cardType;
			trigram_ = trigram;
			label_ = label;
		}

		/**
		 * C3 Card type value getter
		 * @return Card type value
		 */
		public String getCardType()
		{
			return cardType_;
		}

		/**
		 * C3 Card type trigram getter
		 * @return Card type trigram
		 */
		public String getTrigram()
		{
			return trigram_;
		}

		/**
		 * C3 Card type label getter
		 * @return Card type label
		 */
		public String getLabel()
		{
			return label_;
		}

		/**
		 * Overridden toString() method to build C3 Card type "value (trigram)"
		 * @return Card type description
		 */
		public String toString()
		{
			// For GUI use - "value (trigram)"
			return(getCardType()+" ("+getTrigram()+")");
		}

		/**
		 * Used to retrieve the C3CardTypes enum entry corresponding to a C3 Card type value
		 * @param cardType C3 Card type value
		 * @return The C3CardTypes enum entry corresponding to a C3 Card type value or null if no match
		 */
		public static C3CardTypes findType(String cardType)
		{
			// Retrieve C3CardTypes entry for specified C3 Card Type value

			C3CardTypes cardTypeEntry;
			// The input only has to start with an entry's code, so trailing characters are
			// ignored. Every code here is one character, so only the first character decides:
			// "T05" gives EMV. The comparison is case-sensitive, so "c" is CPA while "C" is APT.
			// The length test keeps substring from throwing on input shorter than the code; an
			// empty string matches nothing and yields null. Only an input exactly equal to "P" or
			// "O" is rewritten to "N" (CHEQUE). "P1" is not rewritten and, with no "P" entry,
			// yields null.
			C3CardTypes[] cardTypesList;
			String typeValue;

			// Check C3 Card Type value is set
			if(cardType == null)
				return null;

			// Fix for C3 Card Type = 'P' & 'O', same behaviour as 'N'
			if(cardType.equals("P") || cardType.equals("O"))
				cardType = "N";

			// Retrieve enum list of C3CardTypes entries
			cardTypesList = C3CardTypes.values();

			// Cycle through each entry until a match occurs
			for(int i=0; i<cardTypesList.length; i++)
			{
				// Get current entry
				cardTypeEntry = cardTypesList[i];

				// Retrieve C3 Card Type value for current entry
				typeValue = cardTypeEntry.getCardType();

				// Check specified C3 Card Type value matches
				if(cardType.length() >= typeValue.length() && typeValue.equals(cardType.substring(0, typeValue.length())))
					return cardTypeEntry;
			}

			// Reached when the first character matches no code.
			return null;
		}

		/**
		 * Used to retrieve the C3CardTypes enum entry corresponding to a C3 Card Type trigram
		 * @param trigram C3 Card Type trigram
		 * @return The C3CardTypes enum entry corresponding to a C3 Card Type trigram or null if no match
		 */
		public static C3CardTypes findTrigram(String trigram)
		{
			// Retrieve C3CardTypes entry for specified trigram

			C3CardTypes cardTypeEntry;
			// Trigram lookup is an exact, case-sensitive match on the whole string, with no
			// rewriting, so "emv" or "EMV " returns null. All trigrams are distinct, so
			// declaration order does not affect the result here.
			C3CardTypes[] cardTypesList;
			String trigramValue;

			// Check trigram is set
			if(trigram == null)
				return null;

			// Retrieve enum list of C3CardTypes entries
			cardTypesList = C3CardTypes.values();

			// Cycle through each entry until a match occurs
			for(int i=0; i<cardTypesList.length; i++)
			{
				// Get current entry
				cardTypeEntry = cardTypesList[i];

				// Retrieve trigram for current entry
				trigramValue = cardTypeEntry.getTrigram();

				// Check specified trigram matches
				if(trigramValue.equals(trigram))
					return cardTypeEntry;
			}

			return null;
		}
	}

	/**
	 * C3 Authentication methods enumeration to be used along with {@link com.alnolix.fr.jc3api.JC3ApiMessages JC3ApiMessages}
	 * and {@link com.alnolix.fr.jc3api.JC3ApiObjects JC3ApiObjects} extended classes for generic AppliType processing.
	 * <br><br>Authentication methods from C3 documentation
	 */
	enum C3AuthenticationMethods
	{
		/**
		 * NONE is a single space, so under the prefix match in findMethod any input beginning with
		 * a space maps to NONE.
		 */
		C3_AUTHMETHOD_NONE(" ", "NONE"),
		C3_AUTHMETHOD_NOT_AUTHENTIFIED("0", "NOT AUTHENTIFIED"),
		C3_AUTHMETHOD_PIN("1", "PIN"),
		C3_AUTHMETHOD_CHEQUE("2", "CHEQUE"),
		C3_AUTHMETHOD_SIGNATURE("8", "SIGNATURE"),
		C3_AUTHMETHOD_PIN_SIGNATURE("9", "PIN + SIGNATURE");
		
		private String authMethod_;
		private String label_;
		
		/**
		 * Constructor
		 * @param authMethod C3 Authentication method
		 * @param label C3 Authentication method label
		 */
		private C3AuthenticationMethods(String authMethod, String label)
		{
			authMethod_ = authMethod;
			label_ = label;
		}
		
		/**
		 * C3 Authentication method getter
		 * @return Authentication method
		 */
		public String getAuthMethod()
		{
			return authMethod_;
		}
		
		/**
		 * C3 Authentication method label getter
		 * @return Authentication method label
		 */
		public String getLabel()
		{
			return label_;
		}
		
		/**
		 * Used to retrieve the C3AuthenticationMethods enum entry corresponding to a C3 authentication method
		 * @param authMethod C3 authentication method
		 * @return The C3AuthenticationMethods enum entry corresponding to a C3 authentication method or null if no match
		 */
		public static C3AuthenticationMethods findMethod(String authMethod)
		{
			// Retrieve C3AuthenticationMethods entry for specified C3 authentication method
			
			C3AuthenticationMethods authMethodEntry;
			// Same prefix rule as C3CardTypes.findType but without the P/O rewrite. Only the first
			// character is compared, so "19" gives PIN, and "" yields null.
			C3AuthenticationMethods[] authMethodsList;
			String methodValue;
			
			// Check authentication method value is set
			if(authMethod == null)
				return null;
			
			// Retrieve enum list of C3AuthenticationMethods entries
			authMethodsList = C3AuthenticationMethods.values();
			
			// Cycle through each entry until a match occurs
			for(int i=0; i<authMethodsList.length; i++)
			{
				// Get current authentication method entry
				authMethodEntry = authMethodsList[i];
				
				// Retrieve authentication method value for current entry
				methodValue = authMethodEntry.getAuthMethod();
				
				// Check specified authentication method value matches
				if(authMethod.length() >= methodValue.length() && methodValue.equals(authMethod.substring(0, methodValue.length())))
					return authMethodEntry;
			}
			
			return null;
		}
	}

	/**
	 * C3 Entry modes enumeration to be used along with {@link com.alnolix.fr.jc3api.JC3ApiMessages JC3ApiMessages}
	 * and {@link com.alnolix.fr.jc3api.JC3ApiObjects JC3ApiObjects} extended classes for generic AppliType processing.
	 * <br><br>Entry modes values extracted from C3 documentation
	 */
	enum C3EntryModes
	{
		/**
		 * Codes in this table are two characters. NONE is two spaces, so a single space does not
		 * match it.
		 */
		C3_ENTRYMODE_NONE("  ", "NONE"),
		C3_ENTRYMODE_MANUAL("01", "MANUAL"),
		C3_ENTRYMODE_MAGSTRIPE("02", "MAGSTRIPE"),
		C3_ENTRYMODE_CMC7("04", "CMC7"),
		C3_ENTRYMODE_CHIP("05", "CHIP"),
		C3_ENTRYMODE_CHIP_CONTACTLESS("07", "CHIP CONTACTLESS"),
		C3_ENTRYMODE_FALLBACK("26", "FALLBACK"),
		C3_ENTRYMODE_MAGSTRIPE_CONTACTLESS("91", "MAGSTRIPE CONTACTLESS");

		private String entryMode_;
		private String label_;

		/**
		 * Constructor
		 * @param entryMode C3 card entry mode
		 * @param label C3 card entry mode label
		 */
		private C3EntryModes(String entryMode, String label)
		{
			entryMode_ = entryMode;
			label_ = label;
		}

		/**
		 * C3 card entry mode getter
		 * @return Card entry mode
		 */
		public String getEntryMode()
		{
			return entryMode_;
		}

		/**
		 * C3 card entry mode label getter
		 * @return Card entry mode label
		 */
		public String getLabel()
		{
			return label_;
		}

		/**
		 * Used to retrieve the C3EntryModes enum entry corresponding to a C3 entry mode
		 * @param entryMode C3 card entry mode
		 * @return The C3EntryModes enum entry corresponding to a C3 entry mode or null if no match
		 */
		public static C3EntryModes findMode(String entryMode)
		{
			// Retrieve C3EntryModes entry for specified C3 entry mode

			C3EntryModes entryModeEntry;
			// The prefix rule on two-character codes means the input must be at least two
			// characters long. "5" or "" returns null, while "05" or "05A" gives CHIP. The length
			// test prevents substring from throwing on such short inputs.
			C3EntryModes[] entryModesList;
			String modeValue;

			// Check entry mode value is set
			if(entryMode == null)
				return null;

			// Retrieve enum list of C3EntryModes entries
			entryModesList = C3EntryModes.values();

			// Cycle through each entry until a match occurs
			for(int i=0; i<entryModesList.length; i++)
			{
				// Get current entry mode entry
				entryModeEntry = entryModesList[i];

				// Retrieve entry mode value for current entry
				modeValue = entryModeEntry.getEntryMode();

				// Check specified entry mode value matches
				if(entryMode.length() >= modeValue.length() && modeValue.equals(entryMode.substring(0, modeValue.length())))
					return entryModeEntry;
			}

			return null;
		}
	}

	/**
	 * C3 Transaction conditions enumeration to be used along with {@link com.alnolix.fr.jc3api.JC3ApiMessages
	 * JC3ApiMessages} and {@link com.alnolix.fr.jc3api.JC3ApiObjects JC3ApiObjects} extended classes for generic
	 * AppliType processing.
	 * <br><br>Transaction conditions values extracted from C3 documentation
	 */
	enum C3TransactionConditions
	{
		/**
		 * NONE is a single space and is distinct from "0" UNDEFINED; both are valid matches.
		 */
		C3_TRANSCONDITION_NONE(" ", "NONE"),
		C3_TRANSCONDITION_UNDEFINED("0", "UNDEFINED"),
		C3_TRANSCONDITION_FORCED_AFTER_BANK_CALL("1", "FORCED AFTER BANK CALL"),
		C3_TRANSCONDITION_FORCED_BEFORE_BANK_CALL("2", "FORCED BEFORE BANK CALL"),
		C3_TRANSCONDITION_VOICE_REFERRAL("3", "VOICE REFERRAL"),
		C3_TRANSCONDITION_NOT_FORCED("4", "NOT FORCED");

		private String transactionCondition_;
		private String label_;
		
		/**
		 * Constructor
		 * @param transactionCondition C3 transaction condition
		 * @param label C3 transaction condition label
		 */
		private C3TransactionConditions(String transactionCondition, String label)
		{
			transactionCondition_ = transactionCondition;
			label_ = label;
		}
		
		/**
		 * C3 transaction condition getter
		 * @return Transaction condition
		 */
		public String getTransactionCondition()
		{
			return transactionCondition_;
		}
		
		/**
		 * C3 transaction condition label getter
		 * @return Transaction condition label
		 */
		public String getLabel()
		{
			return label_;
		}
		
		/**
		 * Used to retrieve the C3TransactionConditions enum entry corresponding to a C3 transaction condition
		 * @param transactionCondition C3 transaction condition
		 * @return The C3TransactionConditions enum entry corresponding to a C3 transaction condition or null if no match
		 */
		public static C3TransactionConditions findCondition(String transactionCondition)
		{
			// Retrieve C3TransactionConditions entry for specified C3 transaction condition
			
			C3TransactionConditions transConditionEntry;
			// The first character decides, so "4X" gives NOT FORCED. Empty input yields null.
			C3TransactionConditions[] transConditionsList;
			String conditionValue;
			
			// Check transaction condition value is set
			if(transactionCondition == null)
				return null;
			
			// Retrieve enum list of C3TransactionConditions entries
			transConditionsList = C3TransactionConditions.values();
			
			// Cycle through each entry until a match occurs
			for(int i=0; i<transConditionsList.length; i++)
			{
				// Get current transaction condition entry
				transConditionEntry = transConditionsList[i];
				
				// Retrieve transaction condition value for current entry
				conditionValue = transConditionEntry.getTransactionCondition();
				
				// Check specified transaction condition value matches
				if(transactionCondition.length() >= conditionValue.length() &&
						conditionValue.equals(transactionCondition.substring(0, conditionValue.length())))
					return transConditionEntry;
			}
			
			return null;
		}
	}

	/**
	 * C3 Transaction types enumeration to be used along with {@link com.alnolix.fr.jc3api.JC3ApiMessages JC3ApiMessages}
	 * and {@link com.alnolix.fr.jc3api.JC3ApiObjects JC3ApiObjects} extended classes for generic AppliType processing.
	 * <br><br>Transaction types values extracted from C3 documentation
	 */
	enum C3AutoTypes
	{
		/**
		 * Codes are one character and case-sensitive, so "g" does not match GET LAST TRANSACTION.
		 */
		C3_AUTOTYPE_NONE(" ", "NONE"),
		C3_AUTOTYPE_FORCE_AUTHORIZATION("1", "FORCE AUTHORIZATION"),
		C3_AUTOTYPE_TRANSACTION_STATUS("2", "TRANSACTION STATUS"),
		C3_AUTOTYPE_TICKET_REPRINT_BY_CARD("4", "TICKET REPRINT BY CARD"),
		C3_AUTOTYPE_GET_LAST_TRANSACTION("G", "GET LAST TRANSACTION");

		private String autoType_;
		private String label_;

		/**
		 * Constructor
		 * @param autoType C3 transaction type
		 * @param label C3 transaction type label
		 */
		private C3AutoTypes(String autoType, String label)
		{
			autoType_ = autoType;
			label_ = label;
		}

		/**
		 * C3 transaction type value getter
		 * @return Transaction type value
		 */
		public String getAutoType()
		{
			return autoType_;
		}

		/**
		 * C3 transaction type label getter
		 * @return Transaction type label
		 */
		public String getLabel()
		{
			return label_;
		}

		/**
		 * Used to retrieve the C3AutoTypes enum entry corresponding to a C3 transaction type
		 * @param autoType C3 transaction type
		 * @return The C3AutoTypes enum entry corresponding to a C3 transaction type or null if no match
		 */
		public static C3AutoTypes findType(String autoType)
		{
			// Retrieve C3AutoTypes entry for specified C3 transaction type

			C3AutoTypes autoTypeEntry;
			// Same first-character prefix rule as the other tables. "3" matches nothing and yields
			// null.
			C3AutoTypes[] autoTypesList;
			String trTypeValue;

			// Check transaction type value is set
			if(autoType == null)
				return null;

			// Retrieve enum list of C3AutoTypes entries
			autoTypesList = C3AutoTypes.values();

			// Cycle through each entry until a match occurs
			for(int i=0; i<autoTypesList.length; i++)
			{
				// Get current transaction type entry
				autoTypeEntry = autoTypesList[i];

				// Retrieve transaction type value for current entry
				trTypeValue = autoTypeEntry.getAutoType();

				// Check specified transaction type value matches
				if(autoType.length() >= trTypeValue.length() && trTypeValue.equals(autoType.substring(0, trTypeValue.length())))
					return autoTypeEntry;
			}

			return null;
		}
	}

	/**
	 * C3 Card readers enumeration to be used along with {@link com.alnolix.fr.jc3api.JC3ApiMessages JC3ApiMessages}
	 * and {@link com.alnolix.fr.jc3api.JC3ApiObjects JC3ApiObjects} extended classes for generic AppliType processing.
	 * <br><br>Card readers values extracted from C3 documentation
	 */
	enum C3CardReaders
	{
		/**
		 * This table has no NONE entry. "0" is MAGSTRIPE, so a zero code resolves to a reader
		 * rather than to nothing.
		 */
		C3_CARDREADER_MAGSTRIPE("0", "MAGSTRIPE"),
		C3_CARDREADER_CHIP("1", "CHIP"),
		C3_CARDREADER_ALL("2", "ALL"),
		C3_CARDREADER_ISO1_ISO2("3", "ISO1-ISO2"),
		C3_CARDREADER_ISO1("4", "ISO1"),
		C3_CARDREADER_FELICA("5", "FELICA"),
		C3_CARDREADER_CALIPSO("6", "CALIPSO"),
		C3_CARDREADER_MIFARE("7", "MIFARE"),
		C3_CARDREADER_BADGE_AIR("A", "BADGE AIR");

		private String cardReader_;
		private String label_;

		/**
		 * Constructor
		 * @param cardReader C3 card reader
		 * @param label C3 card reader label
		 */
		private C3CardReaders(String cardReader, String label)
		{
			cardReader_ = cardReader;
			label_ = label;
		}

		/**
		 * C3 card reader getter
		 * @return Card reader
		 */
		public String getCardReader()
		{
			return cardReader_;
		}

		/**
		 * C3 card reader label getter
		 * @return Card reader label
		 */
		public String getLabel()
		{
			return label_;
		}

		/**
		 * Used to retrieve the C3CardReaders enum entry corresponding to a C3 card reader
		 * @param cardReader C3 card reader
		 * @return The C3CardReaders enum entry corresponding to a C3 card reader or null if no match
		 */
		public static C3CardReaders findReader(String cardReader)
		{
			// Retrieve C3CardReaders entry for specified C3 card reader

			C3CardReaders cardReaderEntry;
			// First-character prefix match, case-sensitive, so "a" does not find BADGE AIR.
			C3CardReaders[] cardReadersList;
			String readerValue;

			// Check card reader value is set
			if(cardReader == null)
				return null;

			// Retrieve enum list of C3CardReaders entries
			cardReadersList = C3CardReaders.values();

			// Cycle through each entry until a match occurs
			for(int i=0; i<cardReadersList.length; i++)
			{
				// Get current card reader entry
				cardReaderEntry = cardReadersList[i];

				// Retrieve card reader value for current entry
				readerValue = cardReaderEntry.getCardReader();

				// Check specified card reader value matches
				if(cardReader.length() >= readerValue.length() && readerValue.equals(cardReader.substring(0, readerValue.length())))
					return cardReaderEntry;
			}

			return null;
		}
	}

	/**
	 * C3 Reader types enumeration to be used along with {@link com.alnolix.fr.jc3api.JC3ApiMessages JC3ApiMessages}
	 * and {@link com.alnolix.fr.jc3api.JC3ApiObjects JC3ApiObjects} extended classes for generic AppliType processing.
	 * <br><br>Reader types values extracted from C3 documentation
	 */
	enum C3ReaderTypes
	{
		/**
		 * There is no code "3", so such input yields null from findType.
		 */
		C3_READERTYPE_NONE("0", "NONE"),
		C3_READERTYPE_MANUAL("1", "MANUAL"),
		C3_READERTYPE_EXTERNAL("2", "EXTERNAL"),
		C3_READERTYPE_EAN_OR_PRODUCT_CODE("4", "EAN OR PRODUCT CODE"),
		C3_READERTYPE_USER_DATA("5", "USER DATA");

		private String readerType_;
		private String label_;

		/**
		 * Constructor
		 * @param readerType C3 reader type
		 * @param label C3 reader type label
		 */
		private C3ReaderTypes(String readerType, String label)
		{
			readerType_ = readerType;
			label_ = label;
		}

		/**
		 * C3 reader type getter
		 * @return Reader type
		 */
		public String getReaderType()
		{
			return readerType_;
		}

		/**
		 * C3 reader type label getter
		 * @return Reader type label
		 */
		public String getLabel()
		{
			return label_;
		}

		/**
		 * Used to retrieve the C3ReaderTypes enum entry corresponding to a C3 reader type
		 * @param readerType C3 reader type
		 * @return The C3ReaderTypes enum entry corresponding to a C3 reader type or null if no match
		 */
		public static C3ReaderTypes findType(String readerType)
		{
			// Retrieve C3ReaderTypes entry for specified C3 reader type

			C3ReaderTypes readerTypeEntry;
			C3ReaderTypes[] readersTypeList;
			String typeValue;

			// Check reader type value is set
			if(readerType == null)
				return null;

			// Retrieve enum list of C3ReaderTypes entries
			readersTypeList = C3ReaderTypes.values();

			// Cycle through each entry until a match occurs
			for(int i=0; i<readersTypeList.length; i++)
			{
				// Get current reader type entry
				readerTypeEntry = readersTypeList[i];

				// Retrieve reader type value for current entry
				typeValue = readerTypeEntry.getReaderType();

				// Check specified reader type value matches
				if(readerType.length() >= typeValue.length() && typeValue.equals(readerType.substring(0, typeValue.length())))
					return readerTypeEntry;
			}

			return null;
		}
	}

	/**
	 * C3 Tender types mapping to {@link com.alnolix.fr.jc3api.JC3ApiConstants.C3CardTypes C3CardTypes}
	 * enumeration to be used along with {@link com.alnolix.fr.jc3api.JC3ApiMessages JC3ApiMessages} and
	 * {@link com.alnolix.fr.jc3api.JC3ApiObjects JC3ApiObjects} extended classes for generic AppliType processing.
	 * <br><br>Tender types mapping extracted from C3 documentation
	 */
	enum C3TenderTypes
	{
		/**
		 * One tender entry wraps each C3CardTypes entry, in the same order. Code, trigram and
		 * label are all read through the wrapped card type, so they cannot drift from it. A card
		 * type added without a matching entry here makes both finders return null for it.
		 */
		C3_TENDERTYPE_UNDEFINED(C3CardTypes.C3_CARDTYPE_UNDEFINED),
		C3_TENDERTYPE_EMV(C3CardTypes.C3_CARDTYPE_EMV),
		C3_TENDERTYPE_VAD(C3CardTypes.C3_CARDTYPE_VAD),
		C3_TENDERTYPE_LBS(C3CardTypes.C3_CARDTYPE_LBS),
		C3_TENDERTYPE_SSC(C3CardTypes.C3_CARDTYPE_SSC),
		C3_TENDERTYPE_CPA(C3CardTypes.C3_CARDTYPE_CPA),
		C3_TENDERTYPE_AME(C3CardTypes.C3_CARDTYPE_AME),
		C3_TENDERTYPE_AMS(C3CardTypes.C3_CARDTYPE_AMS),
		C3_TENDERTYPE_JCE(C3CardTypes.C3_CARDTYPE_JCE),
		C3_TENDERTYPE_DCF(C3CardTypes.C3_CARDTYPE_DCF),
		C3_TENDERTYPE_CHQ(C3CardTypes.C3_CARDTYPE_CHQ),
		C3_TENDERTYPE_CNS(C3CardTypes.C3_CARDTYPE_CNS),
		C3_TENDERTYPE_CNX(C3CardTypes.C3_CARDTYPE_CNX),
		C3_TENDERTYPE_COF(C3CardTypes.C3_CARDTYPE_COF),
		C3_TENDERTYPE_CFE(C3CardTypes.C3_CARDTYPE_CFE),
		C3_TENDERTYPE_GAX(C3CardTypes.C3_CARDTYPE_GAX),
		C3_TENDERTYPE_FFI(C3CardTypes.C3_CARDTYPE_FFI),
		C3_TENDERTYPE_CTD(C3CardTypes.C3_CARDTYPE_CTD),
		C3_TENDERTYPE_FNF(C3CardTypes.C3_CARDTYPE_FNF),
		C3_TENDERTYPE_PAS(C3CardTypes.C3_CARDTYPE_PAS),
		C3_TENDERTYPE_CDM(C3CardTypes.C3_CARDTYPE_CDM),
		C3_TENDERTYPE_ACP(C3CardTypes.C3_CARDTYPE_ACP),
		C3_TENDERTYPE_ACE(C3CardTypes.C3_CARDTYPE_ACE),
		C3_TENDERTYPE_CUP(C3CardTypes.C3_CARDTYPE_CUP),
		C3_TENDERTYPE_CUI(C3CardTypes.C3_CARDTYPE_CUI),
		C3_TENDERTYPE_CMC(C3CardTypes.C3_CARDTYPE_CMC),
		C3_TENDERTYPE_UQP(C3CardTypes.C3_CARDTYPE_UQP),
		C3_TENDERTYPE_NXS(C3CardTypes.C3_CARDTYPE_NXS),
		C3_TENDERTYPE_DCC(C3CardTypes.C3_CARDTYPE_DCC),
		C3_TENDERTYPE_PCC(C3CardTypes.C3_CARDTYPE_PCC),
		C3_TENDERTYPE_APH(C3CardTypes.C3_CARDTYPE_APH),
		C3_TENDERTYPE_GAV(C3CardTypes.C3_CARDTYPE_GAV),
		C3_TENDERTYPE_PSD(C3CardTypes.C3_CARDTYPE_PSD),
		C3_TENDERTYPE_VAS(C3CardTypes.C3_CARDTYPE_VAS),
		C3_TENDERTYPE_IPS(C3CardTypes.C3_CARDTYPE_IPS),
		C3_TENDERTYPE_OLA(C3CardTypes.C3_CARDTYPE_OLA),
		C3_TENDERTYPE_ELF(C3CardTypes.C3_CARDTYPE_ELF),
		C3_TENDERTYPE_NAV(C3CardTypes.C3_CARDTYPE_NAV),
		C3_TENDERTYPE_MVO(C3CardTypes.C3_CARDTYPE_MVO),
		C3_TENDERTYPE_AGC(C3CardTypes.C3_CARDTYPE_AGC),
		C3_TENDERTYPE_BTA(C3CardTypes.C3_CARDTYPE_BTA),
		C3_TENDERTYPE_CII(C3CardTypes.C3_CARDTYPE_CII),
		C3_TENDERTYPE_CSU(C3CardTypes.C3_CARDTYPE_CSU),
		C3_TENDERTYPE_APT(C3CardTypes.C3_CARDTYPE_APT),
		C3_TENDERTYPE_BPL(C3CardTypes.C3_CARDTYPE_BPL),
		C3_TENDERTYPE_PMS(C3CardTypes.C3_CARDTYPE_PMS),
		C3_TENDERTYPE_H24(C3CardTypes.C3_CARDTYPE_H24),
		C3_TENDERTYPE_SCO(C3CardTypes.C3_CARDTYPE_SCO);

		/**
		 * Never null: every constant passes a C3CardTypes constant, and the field is assigned only
		 * in the constructor.
		 */
		private C3CardTypes c3CardType_;

		/**
		 * Constructor
		 * @param cardType C3 card type
		 */
		private C3TenderTypes(C3CardTypes cardType)
		{
			c3CardType_ = cardType;
		}

		/**
		 * C3 Tender type getter
		 * @return Tender type
		 */
		public String getTenderType()
		{
			return c3CardType_.getCardType();
		}

		/**
		 * C3 Tender type trigram getter
		 * @return Tender type trigram
		 */
		public String getTrigram()
		{
			return c3CardType_.getTrigram();
		}

		/**
		 * C3 Tender type label getter
		 * @return Tender type label
		 */
		public String getLabel()
		{
			return c3CardType_.getLabel();
		}

		/**
		 * Used to retrieve the C3TenderTypes enum entry corresponding to a C3 Tender type
		 * @param tenderType C3 Tender type
		 * @return The C3TenderTypes enum entry corresponding to a C3 Tender type or null if no match
		 */
		public static C3TenderTypes findType(String tenderType)
		{
			// Retrieve C3TenderTypes entry for specified C3 Tender type

			C3CardTypes cardType;
			// Delegates to C3CardTypes.findType, so the prefix rule and the "P"/"O" to "N" rewrite
			// apply here too. "P" gives the CHQ tender, and "9" gives GAX, never FFI. Enum
			// constants are singletons, so the identity comparison in the loop is exact.
			C3TenderTypes[] tenderTypesList;

			// Check tender type value is set
			if(tenderType == null)
				return null;

			// Retrieve matching C3CardType value
			cardType = C3CardTypes.findType(tenderType);
			if(cardType == null)
				return null;

			// Retrieve enum list of C3TenderTypes entries
			tenderTypesList = C3TenderTypes.values();

			// Cycle through each entry until a match occurs
			for(int i=0; i<tenderTypesList.length; i++)
			{
				// Check for matching C3CardTypes entry
				if(tenderTypesList[i].c3CardType_ == cardType)
					return tenderTypesList[i];
			}

			// Reached only when the card type exists but no tender entry wraps it.
			return null;
		}

		/**
		 * Used to retrieve the C3TenderTypes enum entry corresponding to a C3 Tender type trigram
		 * @param trigram C3 Tender type trigram
		 * @return The C3TenderTypes enum entry corresponding to a C3 Tender type trigram or null if no match
		 */
		public static C3TenderTypes findTrigram(String trigram)
		{
			// Retrieve C3TenderTypes entry for specified C3 Tender type trigram

			C3CardTypes cardType;
			// Trigram form of the same two-step lookup. It is exact and case-sensitive, and "FFI"
			// is the only input that reaches the FFI tender.
			C3TenderTypes[] tenderTypesList;

			// Check trigram value is set
			if(trigram == null)
				return null;

			// Retrieve matching C3CardType value
			cardType = C3CardTypes.findTrigram(trigram);
			if(cardType == null)
				return null;

			// Retrieve enum list of C3TenderTypes entries
			tenderTypesList = C3TenderTypes.values();

			// Cycle through each entry until a match occurs
			for(int i=0; i<tenderTypesList.length; i++)
			{
				// Check for matching C3CardTypes entry
				if(tenderTypesList[i].c3CardType_ == cardType)
					return tenderTypesList[i];
			}

			return null;
		}
	}
}
