package com.alnolix.fr.jc3api;

/**
 * C3 payment helper methods that build and send debit, cheque, account verification, balance,
 * withdrawal, deposit and PIN change requests.
 * Each family has one full method; the shorter overloads pass null for the omitted values.
 */
public abstract class JC3ApiInterface implements JC3ApiConstants, JC3ApiInterfaceLite {

	/** Last C3 operation requested by one of the process methods */
	protected JC3ApiConstants.C3Operations c3Operation_;

	/********************************* Specific Track 2 ISO Debit Ope *****************/
	public JC3ApiC3Rspn processC3Iso2Debit(String terminalId, String merchantId, long amount, String invoiceNumber, String iso2Data,
					   String extra1, String extra2, String extra3) {
		// Passes null for the first parameter of the nine-argument form. The other eight values
		// are kept in order.
		return processC3Iso2Debit(null, terminalId, merchantId, amount, invoiceNumber, iso2Data, extra1, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3Iso2Debit(String terminalId, String merchantId, long amount, String invoiceNumber,
					   String extra1, String extra2, String extra3) {
		// Forwards to the eight-argument overload with a null iso2Data. That overload then passes
		// null as the first argument of the nine-argument form.
		return processC3Iso2Debit(terminalId, merchantId, amount, invoiceNumber, null, extra1, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3Iso2Debit(String terminalId, long amount, String invoiceNumber, String extra1, String extra2, String extra3) {
		// merchantId is sent as null. The three extras keep their order.
		return processC3Iso2Debit(terminalId, null, amount, invoiceNumber, extra1, extra2, extra3);
	}

	/**
	 * This five-argument form takes a merchantId, while the six-argument form above does not. A
	 * call with one argument more or less silently changes the meaning of the second position.
	 */
	public JC3ApiC3Rspn processC3Iso2Debit(String terminalId, String merchantId, long amount, String invoiceNumber, String extra1) {
		// extra1 keeps the fifth position. extra2 and extra3 are sent as null.
		return processC3Iso2Debit(terminalId, merchantId, amount, invoiceNumber, extra1, null, null);
	}

	public JC3ApiC3Rspn processC3Iso2Debit(String terminalId, long amount, String invoiceNumber, String extra1) {
		// Both merchantId and the last two extras are sent as null.
		return processC3Iso2Debit(terminalId, null, amount, invoiceNumber, extra1, null, null);
	}

	/********************************* Deposit processC3Debit*********************************/
	/**
	 * Ask a deposit-type payment to a remote Server
	 * @param tenderType     String, Card Type and Aquisition mode
	 * @param terminalId     String, Identifier of Terminal
	 * @param merchantId     String, Merchant Card Number Acceptable (MCA)
	 * @param amount         long, Transaction Amount
	 * @param invoiceNumber  String, Invoice number
	 * @param track2         String, Data Read from Track 2
	 * @return The exchange object <code>JC3ApiC3Rspn</code>
	 */
	public JC3ApiC3Rspn processC3DepositDebit(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
					   String track2, String extra1, String extra2, String extra3) {
		// c3Operation_ is written before the request is built, so it names this request even if
		// processC3Operation throws. Concurrent calls on the same instance overwrite one another's
		// value.
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_DEBIT_DEPOSIT;
		// Read from the constant just assigned. Cashback, verification and the cash operations
		// pass null in this slot instead.
		String typeFacture = c3Operation_.getTypeFacture();
		// Argument slots are positional. Here track2 is the tenth and typeFacture the twelfth, the
		// same slots every other debit family uses, so a slot must not shift when one method
		// changes.
		return processC3Operation(c3Operation_.getOperation(), tenderType, null, terminalId, merchantId,
				amount, invoiceNumber, null, null, track2, null, typeFacture, null, null, null, null, null, extra1, extra2, extra3);
	}

	/**
	 * Same as the full method with extra1 fixed to null. None of the shorter deposit overloads can
	 * carry extra1.
	 */
	public JC3ApiC3Rspn processC3DepositDebit(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
					   String track2, String extra2, String extra3) {
		return processC3DepositDebit(tenderType, terminalId, merchantId, amount, invoiceNumber, track2, null, extra2, extra3);
	}

	/**
	 * Sends a null tenderType. Every shorter deposit overload goes through here, so none of them
	 * carries a tender type.
	 */
	public JC3ApiC3Rspn processC3DepositDebit(String terminalId, String merchantId, long amount, String invoiceNumber, String track2,
					   String extra2, String extra3) {
		return processC3DepositDebit(null, terminalId, merchantId, amount, invoiceNumber, track2, extra2, extra3);
	}

	/**
	 * Overloads differ only by argument count. A six-argument call lands here, so its fifth
	 * argument is taken as extra2, not as track2, and track2 is sent as null.
	 */
	public JC3ApiC3Rspn processC3DepositDebit(String terminalId, String merchantId, long amount, String invoiceNumber, String extra2, String extra3) {
		return processC3DepositDebit(terminalId, merchantId, amount, invoiceNumber, null, extra2, extra3);
	}

	/**
	 * merchantId is sent as null. A five-argument call with a merchantId would have it taken as
	 * invoiceNumber.
	 */
	public JC3ApiC3Rspn processC3DepositDebit(String terminalId, long amount, String invoiceNumber, String extra2, String extra3) {
		return processC3DepositDebit(terminalId, null, amount, invoiceNumber, extra2, extra3);
	}

	/**
	 * extra2 and extra3 are sent as null as well.
	 */
	public JC3ApiC3Rspn processC3DepositDebit(String terminalId, String merchantId, long amount, String invoiceNumber) {
		return processC3DepositDebit(terminalId, merchantId, amount, invoiceNumber, null, null);
	}

	public JC3ApiC3Rspn processC3DepositDebit(String terminalId, long amount, String invoiceNumber) {
		return processC3DepositDebit(terminalId, null, amount, invoiceNumber);
	}

	/********************************* Deferred processC3Debit*********************************/
	/**
	 * Ask a deferred debit to a remote Server
	 * @param tenderType     String, Card Type and Aquisition mode
	 * @param terminalId     String, Identifier of Terminal
	 * @param merchantId     String, Merchant Card Number Acceptable (MCA)
	 * @param amount         long, Transaction Amount
	 * @param invoiceNumber  String, Invoice number
	 * @param track2         String, Data Read from Track 2
	 * @return The exchange object <code>JC3ApiC3Rspn</code>
	 */
	public JC3ApiC3Rspn processC3DeferredDebitGIECB(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
			   String track2, String extra1, String extra2, String extra3) {
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_DEBIT_DEFERRED_GIE_CB;
		// Deferred GIE CB debits send the operation's typeFacture in the twelfth slot, like
		// deposit debits.
		String typeFacture = c3Operation_.getTypeFacture();
	    return processC3Operation(c3Operation_.getOperation(), tenderType, null, terminalId, merchantId,
					   amount, invoiceNumber, null, null, track2, null, typeFacture,
					   null, null, null, null, null, extra1, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitGIECB(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
			   String track2, String extra2, String extra3) {
		// extra1 is fixed to null, so only the full method can set it.
		return processC3DeferredDebitGIECB(tenderType, terminalId, merchantId, amount, invoiceNumber, track2, null, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitGIECB(String terminalId, String merchantId, long amount, String invoiceNumber, String track2,
			   String extra2, String extra3) {
		return processC3DeferredDebitGIECB(null, terminalId, merchantId, amount, invoiceNumber, track2, extra2, extra3);
	}

	/**
	 * Six arguments: the fifth is taken as extra2 and track2 is sent as null.
	 */
	public JC3ApiC3Rspn processC3DeferredDebitGIECB(String terminalId, String merchantId, long amount, String invoiceNumber, String extra2, String extra3) {
		return processC3DeferredDebitGIECB(terminalId, merchantId, amount, invoiceNumber, null, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitGIECB(String terminalId, long amount, String invoiceNumber, String extra2, String extra3) {
		return processC3DeferredDebitGIECB(terminalId, null, amount, invoiceNumber, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitGIECB(String terminalId, String merchantId, long amount, String invoiceNumber) {
		return processC3DeferredDebitGIECB(terminalId, merchantId, amount, invoiceNumber, null, null);
	}

	public JC3ApiC3Rspn processC3DeferredDebitGIECB(String terminalId, long amount, String invoiceNumber) {
		return processC3DeferredDebitGIECB(terminalId, null, amount, invoiceNumber);
	}

	/********************************* Part Authorisation   *******************************************/
	/**
	 * Process payment Part Authorisation
	 * @param tenderType     String, Card Type and Aquisition mode
	 * @param terminalId     String, Identifier of Terminal
	 * @param merchantId     String, Merchant Card Number Acceptable (MCA)
	 * @param amount         long, Transaction Amount
	 * @param invoiceNumber  String, Invoice number
	 * @param track2         String, Data Read from Track 2
	 * @return The exchange object <code>JC3ApiC3Rspn</code>
	 */
	public JC3ApiC3Rspn processC3DeferredDebitAuthorisation(String tenderType, String terminalId, String merchantId, long amount,
					   String invoiceNumber, String track2, String extra1, String extra2, String extra3) {
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_DEBIT_DEFERRED_AUTHORISATION;
		// Partial authorisation also sends its typeFacture. Cashback does not.
		String typeFacture = c3Operation_.getTypeFacture();
		return processC3Operation(c3Operation_.getOperation(), tenderType, null, terminalId, merchantId,
				amount, invoiceNumber, null, null, track2, null, typeFacture, null, null, null, null, null, extra1, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitAuthorisation(String tenderType, String terminalId, String merchantId, long amount,
					   String invoiceNumber, String track2, String extra2, String extra3) {
		return processC3DeferredDebitAuthorisation(tenderType, terminalId, merchantId, amount, invoiceNumber, track2, null, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitAuthorisation(String terminalId, String merchantId, long amount, String invoiceNumber,
					   String track2, String extra2, String extra3) {
		return processC3DeferredDebitAuthorisation(null, terminalId, merchantId, amount, invoiceNumber, track2, extra2, extra3);
	}

	/**
	 * Six arguments: the fifth is taken as extra2 and track2 is sent as null.
	 */
	public JC3ApiC3Rspn processC3DeferredDebitAuthorisation(String terminalId, String merchantId, long amount, String invoiceNumber,
					   String extra2, String extra3) {
		return processC3DeferredDebitAuthorisation(terminalId, merchantId, amount, invoiceNumber, null, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitAuthorisation(String terminalId, long amount, String invoiceNumber, String extra2, String extra3) {
		return processC3DeferredDebitAuthorisation(terminalId, null, amount, invoiceNumber, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitAuthorisation(String terminalId, String merchantId, long amount, String invoiceNumber) {
		return processC3DeferredDebitAuthorisation(terminalId, merchantId, amount, invoiceNumber, null, null);
	}

	public JC3ApiC3Rspn processC3DeferredDebitAuthorisation(String terminalId, long amount, String invoiceNumber) {
		return processC3DeferredDebitAuthorisation(terminalId, null, amount, invoiceNumber);
	}

	/********************************* Part Completion   *******************************************/
	/**
	 * Process payment Deferred Completion
	 * @param tenderType     String, Card Type and Aquisition mode
	 * @param terminalId     String, Identifier of Terminal
	 * @param merchantId     String, Merchant Card Number Acceptable (MCA)
	 * @param amount         long, Transaction Amount
	 * @param invoiceNumber  String, Invoice number
	 * @param track2         String, Data Read from Track 2
	 * @return The exchange object <code>JC3ApiC3Rspn</code>
	 */
	public JC3ApiC3Rspn processC3DeferredDebitCompletion(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
					   String track2, String referenceData, String extra1, String extra2, String extra3) {
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_DEBIT_DEFERRED_COMPLETION;
		String typeFacture = c3Operation_.getTypeFacture();
		// referenceData is the eleventh argument. Among the families here, only completion and
		// voice authorisation fill it.
		return processC3Operation(c3Operation_.getOperation(), tenderType, null, terminalId, merchantId,
				amount, invoiceNumber, null, null, track2, referenceData, typeFacture,
				null, null, null, null, null, extra1, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitCompletion(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
					   String track2, String referenceData, String extra2, String extra3) {
		return processC3DeferredDebitCompletion(tenderType, terminalId, merchantId, amount, invoiceNumber, track2, referenceData, null, extra2, extra3);
	}

	/**
	 * Eight-argument form without track2. referenceData moves to the sixth position, so a caller
	 * holding track2 must use the nine-argument form.
	 */
	public JC3ApiC3Rspn processC3DeferredDebitCompletion(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
					   String referenceData, String extra2, String extra3) {
		return processC3DeferredDebitCompletion(tenderType, terminalId, merchantId, amount, invoiceNumber, null, referenceData, extra2, extra3);
	}

	/**
	 * Unlike the deposit family, the shorter completion forms keep tenderType. Here merchantId is
	 * sent as null.
	 */
	public JC3ApiC3Rspn processC3DeferredDebitCompletion(String tenderType, String terminalId, long amount, String invoiceNumber,
					   String referenceData, String extra2, String extra3) {
		return processC3DeferredDebitCompletion(tenderType, terminalId, null, amount, invoiceNumber, referenceData, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitCompletion(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
					   String referenceData) {
		// Only tenderType, terminalId, merchantId, amount, invoiceNumber and referenceData are
		// sent. Both extras are null.
		return processC3DeferredDebitCompletion(tenderType, terminalId, merchantId, amount, invoiceNumber, referenceData, null, null);
	}

	public JC3ApiC3Rspn processC3DeferredDebitCompletion(String tenderType, String terminalId, long amount, String invoiceNumber, String referenceData) {
		return processC3DeferredDebitCompletion(tenderType, terminalId, null, amount, invoiceNumber, referenceData);
	}

	/********************************* Debit Cashback *****************************************/
	/**
	 * Ask a debit with cashback to a remote Server
	 * @param tenderType     String, Card Type and Aquisition mode
	 * @param terminalId     String, Identifier of Terminal
	 * @param merchantId     String, Merchant Card Number Acceptable (MCA)
	 * @param amount         long, Transaction Amount
	 * @param invoiceNumber  String, Invoice number
	 * @param track2         String, Data Read from Track 2
	 * @return The exchange object <code>JC3ApiC3Rspn</code>
	 */
	public JC3ApiC3Rspn processC3DebitCashback(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
					   String track2, String extra1, String extra2, String extra3) {
		// Unlike deposit and deferred debits, cashback sends no typeFacture.
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_DEBIT_CASHBACK;
		return processC3Operation(c3Operation_.getOperation(), tenderType, null, terminalId, merchantId,
				amount, invoiceNumber, null, null, track2, null, null, null, null, null, null, null, extra1, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DebitCashback(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
					   String track2, String extra2, String extra3) {
		return processC3DebitCashback(tenderType, terminalId, merchantId, amount, invoiceNumber, track2, null, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DebitCashback(String terminalId, String merchantId, long amount, String invoiceNumber, String track2,
					   String extra2, String extra3) {
		return processC3DebitCashback(null, terminalId, merchantId, amount, invoiceNumber, track2, extra2, extra3);
	}

	/**
	 * Six arguments: the fifth is taken as extra2 and track2 is sent as null.
	 */
	public JC3ApiC3Rspn processC3DebitCashback(String terminalId, String merchantId, long amount, String invoiceNumber, String extra2, String extra3) {
		return processC3DebitCashback(terminalId, merchantId, amount, invoiceNumber, null, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DebitCashback(String terminalId, long amount, String invoiceNumber, String extra2, String extra3) {
		return processC3DebitCashback(terminalId, null, amount, invoiceNumber, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DebitCashback(String terminalId, String merchantId, long amount, String invoiceNumber) {
		return processC3DebitCashback(terminalId, merchantId, amount, invoiceNumber, null, null);
	}

	public JC3ApiC3Rspn processC3DebitCashback(String terminalId, long amount, String invoiceNumber) {
		return processC3DebitCashback(terminalId, null, amount, invoiceNumber);
	}

	/********************************* Account Verification *****************************************/
	/**
	 * Ask the transaction of consultation to a remote Server
	 * @param tenderType     String, Card Type and Aquisition mode
	 * @param terminalId     String, Identifier of Terminal
	 * @param merchantId     String, Merchant Card Number Acceptable (MCA)
	 * @param invoiceNumber  String, Invoice number
	 * @param track2         String, Data Read from Track 2
	 * @return The exchange object <code>JC3ApiC3Rspn</code>
	 */
	public JC3ApiC3Rspn processC3AccountVerify(String tenderType, String terminalId, String merchantId, String invoiceNumber,
					   String track2, String extra1, String extra2, String extra3) {
		// Account verification has no amount parameter, so 0L is always sent.
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_ACCOUNT_VERIFY;
		return processC3Operation(c3Operation_.getOperation(), tenderType, null, terminalId, merchantId,
				0L, invoiceNumber, null, null, track2, null, null, null, null, null, null, null, extra1, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3AccountVerify(String tenderType, String terminalId, String merchantId, String invoiceNumber,
					   String track2, String extra2, String extra3) {
		return processC3AccountVerify(tenderType, terminalId, merchantId, invoiceNumber, track2, null, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3AccountVerify(String terminalId, String merchantId, String invoiceNumber, String track2,
					   String extra2, String extra3) {
		return processC3AccountVerify(null, terminalId, merchantId, invoiceNumber, track2, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3AccountVerify(String terminalId, String merchantId, String invoiceNumber, String extra2, String extra3) {
		return processC3AccountVerify(terminalId, merchantId, invoiceNumber, null, extra2, extra3);
	}

	/**
	 * Four arguments: merchantId and track2 are sent as null. A four-argument call that includes a
	 * merchantId has it taken as invoiceNumber.
	 */
	public JC3ApiC3Rspn processC3AccountVerify(String terminalId, String invoiceNumber, String extra2, String extra3) {
		return processC3AccountVerify(terminalId, null, invoiceNumber, extra2, extra3);
	}

	/**
	 * Three arguments: track2 and all extras are sent as null.
	 */
	public JC3ApiC3Rspn processC3AccountVerify(String terminalId, String merchantId, String invoiceNumber) {
		return processC3AccountVerify(terminalId, merchantId, invoiceNumber, null, null);
	}

	/**
	 * Two arguments: only terminalId and invoiceNumber are sent. Everything else is null.
	 */
	public JC3ApiC3Rspn processC3AccountVerify(String terminalId, String invoiceNumber) {
		return processC3AccountVerify(terminalId, null, invoiceNumber);
	}

	/********************************* processC3Debit voice authorisation *****************************************/
	/**
	 * Ask a payment transaction with a voice authorization number to a remote Server
	 * @param tenderType         String, Card Type and Aquisition mode
	 * @param terminalId         String, Identifier of Terminal
	 * @param merchantId         String, Merchant Card Number Acceptable (MCA)
	 * @param amount             long, Transaction Amount
	 * @param invoiceNumber      String, Invoice number
	 * @param authorisationCode  String, Code authorisation
	 * @param track2             String, Data Read from Track 2
	 * @return The exchange object <code>JC3ApiC3Rspn</code>
	 */
	public JC3ApiC3Rspn processC3VoiceAuthorisation(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
		String authorisationCode, String track2, String referenceData, String extra1, String extra2, String extra3) {
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_VOICE_AUTHORISATION;
		String typeFacture = c3Operation_.getTypeFacture();
		// authorisationCode is the ninth argument, a slot only this family fills. referenceData
		// follows track2.
		return processC3Operation(c3Operation_.getOperation(), tenderType, null, terminalId, merchantId,
				amount, invoiceNumber, null, authorisationCode, track2, referenceData, typeFacture,
				null, null, null, null, null, extra1, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3VoiceAuthorisation(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
		String authorisationCode, String track2, String referenceData, String extra2, String extra3) {
		return processC3VoiceAuthorisation(tenderType, terminalId, merchantId, amount, invoiceNumber, authorisationCode, track2, referenceData,
				null, extra2, extra3);
	}

	/**
	 * Without track2. The call below inserts null between authorisationCode and referenceData, so
	 * the order of the remaining values is kept.
	 */
	public JC3ApiC3Rspn processC3VoiceAuthorisation(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
		String authorisationCode, String referenceData, String extra2, String extra3) {
		return processC3VoiceAuthorisation(tenderType, terminalId, merchantId, amount, invoiceNumber, authorisationCode, null, referenceData,
				extra2, extra3);
	}

	/**
	 * Keeps tenderType and sends a null merchantId.
	 */
	public JC3ApiC3Rspn processC3VoiceAuthorisation(String tenderType, String terminalId, long amount, String invoiceNumber,
		String authorisationCode, String referenceData, String extra2, String extra3) {
		return processC3VoiceAuthorisation(tenderType, terminalId, null, amount, invoiceNumber, authorisationCode, referenceData, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3VoiceAuthorisation(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
		String authorisationCode, String referenceData) {
		// Both extras are sent as null. extra1 can only be set through the full method.
		return processC3VoiceAuthorisation(tenderType, terminalId, merchantId, amount, invoiceNumber, authorisationCode, referenceData, null, null);
	}

	public JC3ApiC3Rspn processC3VoiceAuthorisation(String tenderType, String terminalId, long amount, String invoiceNumber,
		String authorisationCode, String referenceData) {
		return processC3VoiceAuthorisation(tenderType, terminalId, null, amount, invoiceNumber, authorisationCode, referenceData);
	}

	/********************************* C3 Balance Enquiry *****************************************/
	/**
	 * Ask a balance enquiry to a remote Server
	 * @param tenderType     String, Card Type and Aquisition mode
	 * @param terminalId     String, Identifier of Terminal
	 * @param merchantId     String, Merchant Card Number Acceptable (MCA)
	 * @param invoiceNumber  String, Invoice number
	 * @return The exchange object <code>JC3ApiC3Rspn</code>
	 */
	public JC3ApiC3Rspn processC3BalanceEnquiry(String tenderType, String terminalId, String merchantId, String invoiceNumber,
					   String extra2, String extra3) {
		// A balance enquiry sends 0L as the amount and no track2. The method has no extra1
		// parameter, so that slot is always null.
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_BALANCE_ENQUIRY;
		return processC3Operation(c3Operation_.getOperation(), tenderType, null, terminalId, merchantId, 0L, invoiceNumber,
								null, null, null, null, null, null, null, null, null, null, null, extra2, extra3);
	}

	/********************************* C3 Card Acquisition Before Balance Enquiry *****************************************/
	/**
	 * Ask a card acquisition before a balance enquiry to a remote Server
	 * <BR>The tender type sent is the given one-character tender type, or the undefined one, followed by the balance enquiry operation
	 */
	public JC3ApiC3Rspn processC3CardAcquisitionBeforeBalanceEnquiry(String tenderType, String terminalId, String merchantId, String invoiceNumber,
					   String extra2, String extra3) {
		// This is read from the enum constant, not from c3Operation_, so it does not depend on the
		// assignment two lines below, and the two statements can be reordered.
		String t = JC3ApiConstants.C3Operations.C3_OPERATION_BALANCE_ENQUIRY.getOperation();
		// Only a tender type of exactly one character is kept and prefixed to the balance enquiry
		// operation code. Null, empty or longer values fall back to the undefined tender type. For
		// example "A" gives "A" followed by the operation code, while "AB" is dropped and the
		// undefined tender type is used in its place.
		t = (tenderType != null) && (tenderType.length() == 1) ? tenderType + t : JC3ApiConstants.C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType() + t;
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_CARD_ACQUISITION_BEFORE_BALANCE_ENQUIRY;
		// The operation sent is the card acquisition one. The balance enquiry code travels only
		// inside the composed tender type, so both operation codes reach processC3Operation in one
		// call.
		return processC3Operation(c3Operation_.getOperation(), t, null, terminalId, merchantId,
					   0L, invoiceNumber, null, null, null, null, null, null, null, null, null, null, null, extra2, extra3);
	}

	/********************************* C3 Balance Enquiry  After Card Acquisition *****************************************/
	/**
	 * Ask a balance enquiry to a remote Server after card acquisition
	 * <BR>The tender type sent is the given one-character tender type, or the undefined one, followed by the balance enquiry operation
	 */
	public JC3ApiC3Rspn processC3BalanceEnquiryAfterCardAcquisition(String tenderType, String terminalId, String merchantId, String invoiceNumber,
					   String extra2, String extra3) {
		String t = JC3ApiConstants.C3Operations.C3_OPERATION_BALANCE_ENQUIRY.getOperation();
		// Same composition as the card acquisition step: a one-character tender type is kept,
		// anything else becomes the undefined tender type, followed by the balance enquiry code.
		t = (tenderType != null) && (tenderType.length() == 1) ? tenderType + t : JC3ApiConstants.C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType() + t;
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_BALANCE_ENQUIRY_AFTER_CARD_ACQUISITION;
		return processC3Operation(c3Operation_.getOperation(), t, null, terminalId, merchantId,
				0L, invoiceNumber, null, null, null, null, null, null, null, null, null, null, null, extra2, extra3);
	}

	/********************************* C3 Withdrawal *****************************************/
	/**
	 * Ask a withdrawal to a remote Server for a specific amount
	 * @param tenderType     String, Card Type and Aquisition mode
	 * @param terminalId     String, Identifier of Terminal
	 * @param merchantId     String, Merchant Card Number Acceptable (MCA)
	 * @param amount         long, Transaction Amount
	 * @param invoiceNumber  String, Invoice number
	 * @return The exchange object <code>JC3ApiC3Rspn</code>
	 */
	public JC3ApiC3Rspn processC3Withdrawal(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
					   String extra2, String extra3) {
		// Withdrawal passes the amount but sends no track2, typeFacture or extra1.
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_WITHDRAWAL;
		return processC3Operation(c3Operation_.getOperation(), tenderType, null, terminalId, merchantId,
				amount, invoiceNumber, null, null, null, null, null, null, null, null, null, null, null, extra2, extra3);
	}

	/********************************* C3 Card Acquisition Before Withdrawal *****************************************/
	/**
	 * Ask a card acquisition before a withdrawal to a remote Server
	 * <BR>The tender type sent is the given one-character tender type, or the undefined one, followed by the withdrawal operation
	 */
	public JC3ApiC3Rspn processC3CardAcquisitionBeforeWithdrawal(String tenderType, String terminalId, String merchantId, long amount,
					   String invoiceNumber, String extra2, String extra3) {
		String t = JC3ApiConstants.C3Operations.C3_OPERATION_WITHDRAWAL.getOperation();
		// A one-character tender type is kept and anything else becomes the undefined tender type,
		// followed by the withdrawal operation code. For example "A" yields "A" plus that code.
		t = (tenderType != null) && (tenderType.length() == 1) ? tenderType + t : JC3ApiConstants.C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType() + t;
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_CARD_ACQUISITION_BEFORE_WITHDRAWAL;
		return processC3Operation(c3Operation_.getOperation(), t, null, terminalId, merchantId,
				amount, invoiceNumber, null, null, null, null, null, null, null, null, null, null, null, extra2, extra3);
	}

	/********************************* C3 Withdrawal After Card Acquisition *****************************************/
	/**
	 * Ask a withdrawal to a remote Server after card acquisition
	 * <BR>The tender type sent is the given one-character tender type, or the undefined one, followed by the withdrawal operation
	 */
	public JC3ApiC3Rspn processC3WithdrawalAfterCardAcquisition(String tenderType, String terminalId, String merchantId, long amount,
					   String invoiceNumber, String extra2, String extra3) {
		String t = JC3ApiConstants.C3Operations.C3_OPERATION_WITHDRAWAL.getOperation();
		// Same tender type rule as processC3CardAcquisitionBeforeWithdrawal. Only the operation
		// passed first differs between the two steps.
		t = (tenderType != null) && (tenderType.length() == 1) ? tenderType + t : JC3ApiConstants.C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType() + t;
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_WITHDRAWAL_AFTER_CARD_ACQUISITION;
		return processC3Operation(c3Operation_.getOperation(), t, null, terminalId, merchantId,
				amount, invoiceNumber, null, null, null, null, null, null, null, null, null, null, null, extra2, extra3);
	}

	/********************************* C3 Cash Deposit*****************************************/
	/**
	 * Ask a cash deposit to a remote Server for a specific amount
	 * @param tenderType     String, Card Type and Aquisition mode
	 * @param terminalId     String, Identifier of Terminal
	 * @param merchantId     String, Merchant Card Number Acceptable (MCA)
	 * @param amount         long, Transaction Amount
	 * @param invoiceNumber  String, Invoice number
	 * @return The exchange object <code>JC3ApiC3Rspn</code>
	 */
	public JC3ApiC3Rspn processC3CashDeposit(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
					   String extra2, String extra3) {
		// Cash deposit fills the same slots as withdrawal: amount and invoiceNumber, with extra1
		// always null.
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_CASH_DEPOSIT;
		return processC3Operation(c3Operation_.getOperation(), tenderType, null, terminalId, merchantId,
				amount, invoiceNumber, null, null, null, null, null, null, null, null, null, null, null, extra2, extra3);
	}

	/********************************* C3 Card Acquisition Before Cash Deposit *****************************************/
	/**
	 * Ask a card acquisition before a cash deposit to a remote Server
	 * <BR>The tender type sent is the given one-character tender type, or the undefined one, followed by the cash deposit operation
	 */
	public JC3ApiC3Rspn processC3CardAcquisitionBeforeCashDeposit(String tenderType, String terminalId, String merchantId, long amount,
					   String invoiceNumber, String extra2, String extra3) {
		String t = JC3ApiConstants.C3Operations.C3_OPERATION_CASH_DEPOSIT.getOperation();
		// A one-character tender type is kept, otherwise the undefined tender type is used, and
		// the cash deposit operation code is appended.
		t = (tenderType != null) && (tenderType.length() == 1) ? tenderType + t : JC3ApiConstants.C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType() + t;
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_CARD_ACQUISITION_BEFORE_CASH_DEPOSIT;
		return processC3Operation(c3Operation_.getOperation(), t, null, terminalId, merchantId,
				amount, invoiceNumber, null, null, null, null, null, null, null, null, null, null, null, extra2, extra3);
	}

	/********************************* C3 Cash Deposit After Card Acquisition *****************************************/
	/**
	 * Ask a cash deposit to a remote Server after card acquisition
	 * <BR>The tender type sent is the given one-character tender type, or the undefined one, followed by the cash deposit operation
	 */
	public JC3ApiC3Rspn processC3CashDepositAfterCardAcquisition(String tenderType, String terminalId, String merchantId, long amount,
					   String invoiceNumber, String extra2, String extra3) {
		String t = JC3ApiConstants.C3Operations.C3_OPERATION_CASH_DEPOSIT.getOperation();
		// Same tender type rule as processC3CardAcquisitionBeforeCashDeposit, paired with the
		// after-acquisition operation.
		t = (tenderType != null) && (tenderType.length() == 1) ? tenderType + t : JC3ApiConstants.C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType() + t;
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_CASH_DEPOSIT_AFTER_CARD_ACQUISITION;
		return processC3Operation(c3Operation_.getOperation(), t, null, terminalId, merchantId,
				amount, invoiceNumber, null, null, null, null, null, null, null, null, null, null, null, extra2, extra3);
	}

	/********************************* C3 PIN Change  *****************************************/
	/**
	 * Ask a PIN change to a remote Server for a banking card
	 * @param tenderType     String, Card Type and Aquisition mode
	 * @param terminalId     String, Identifier of Terminal
	 * @param merchantId     String, Merchant Card Number Acceptable (MCA)
	 * @param invoiceNumber  String, Invoice number
	 * @return The exchange object <code>JC3ApiC3Rspn</code>
	 */
	public JC3ApiC3Rspn processC3PinChange(String tenderType, String terminalId, String merchantId, String invoiceNumber,
					   String extra2, String extra3) {
		// A PIN change sends 0L as the amount and no track2.
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_PIN_CHANGE;
		return processC3Operation(c3Operation_.getOperation(), tenderType, null, terminalId, merchantId,
				0L, invoiceNumber, null, null, null, null, null, null, null, null, null, null, null, extra2, extra3);
	}

	/********************************* C3 PIN Change before card acquisition  *****************************************/
	/**
	 * Ask a card acquisition before a PIN change to a remote Server
	 * <BR>The tender type sent is the given one-character tender type, or the undefined one, followed by the PIN change operation
	 */
	public JC3ApiC3Rspn processC3CardAcquisitionBeforePinChange(String tenderType, String terminalId, String merchantId, String invoiceNumber,
					   String extra2, String extra3) {
		String t = JC3ApiConstants.C3Operations.C3_OPERATION_PIN_CHANGE.getOperation();
		// A one-character tender type is kept, otherwise the undefined tender type is used, and
		// the PIN change operation code is appended.
		t = (tenderType != null) && (tenderType.length() == 1) ? tenderType + t : JC3ApiConstants.C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType() + t;
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_CARD_ACQUISITION_BEFORE_PIN_CHANGE;
		return processC3Operation(c3Operation_.getOperation(), t, null, terminalId, merchantId,
				0L, invoiceNumber, null, null, null, null, null, null, null, null, null, null, null, extra2, extra3);
	}

	/********************************* C3 PIN Change After card acquisition  *****************************************/
	/**
	 * Ask a PIN change to a remote Server after card acquisition
	 * <BR>The tender type sent is the given one-character tender type, or the undefined one, followed by the PIN change operation
	 */
	public JC3ApiC3Rspn processC3PinChangeAfterCardAcquisition(String tenderType, String terminalId, String merchantId, String invoiceNumber,
					   String extra2, String extra3) {
		String t = JC3ApiConstants.C3Operations.C3_OPERATION_PIN_CHANGE.getOperation();
		// Same tender type rule as processC3CardAcquisitionBeforePinChange, paired with the
		// after-acquisition operation.
		t = (tenderType != null) && (tenderType.length() == 1) ? tenderType + t : JC3ApiConstants.C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType() + t;
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_PIN_CHANGE_AFTER_CARD_ACQUISITION;
		return processC3Operation(c3Operation_.getOperation(), t, null, terminalId, merchantId,
				0L, invoiceNumber, null, null, null, null, null, null, null, null, null, null, null, extra2, extra3);
	}

	/********************************* Cheque Debit *********************************/
	/**
	 * Ask a cheque debit to a remote Server
	 * <BR>No tender type is sent for this operation
	 * @param terminalId     String, Identifier of Terminal
	 * @param merchantId     String, Merchant Card Number Acceptable (MCA)
	 * @param amount         long, Transaction Amount
	 * @param invoiceNumber  String, Invoice number
	 * @return The exchange object <code>JC3ApiC3Rspn</code>
	 */
	public JC3ApiC3Rspn processC3ChequeDebit(String terminalId, String merchantId, long amount, String invoiceNumber, String readerData,
					  String chequeData, String extra1, String extra2, String extra3) {
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_DEBIT_CHEQUE;
		// No tender type is sent for cheques. readerData goes in the tenth argument, the slot the
		// card methods use for track2, and chequeData goes in the seventeenth, a slot no other
		// method here fills.
		return processC3Operation(c3Operation_.getOperation(), null, null, terminalId, merchantId,
				amount, invoiceNumber, null, null, readerData, null, null, null, null, null, null, chequeData, extra1, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3ChequeDebit(String terminalId, String merchantId, long amount, String invoiceNumber, String readerData,
					  String chequeData, String extra2, String extra3) {
		// extra1 is fixed to null. The shorter cheque forms cannot set it.
		return processC3ChequeDebit(terminalId, merchantId, amount, invoiceNumber, readerData, chequeData, null, extra2, extra3);
	}

	/**
	 * readerData is sent as null. chequeData stays in the fifth position, where the eight-argument
	 * form expects readerData.
	 */
	public JC3ApiC3Rspn processC3ChequeDebit(String terminalId, String merchantId, long amount, String invoiceNumber, String chequeData,
					  String extra2, String extra3) {
		return processC3ChequeDebit(terminalId, merchantId, amount, invoiceNumber, null, chequeData, extra2, extra3);
	}

	/**
	 * merchantId and readerData are both sent as null.
	 */
	public JC3ApiC3Rspn processC3ChequeDebit(String terminalId, long amount, String invoiceNumber, String chequeData, String extra2, String extra3) {
		return processC3ChequeDebit(terminalId, null, amount, invoiceNumber, chequeData, extra2, extra3);
	}
}
