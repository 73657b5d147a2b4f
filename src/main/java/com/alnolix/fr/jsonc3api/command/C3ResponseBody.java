/*
 * Converts a payment response in both directions between this JSON-facing body and the C3
 * library's response object, one protocol version layer at a time. toC3Response fills the v0.1
 * fields, then the v0.2 and v0.4 steps add their fields to the same object when the requested
 * protocol version supports them. fromC3Response mirrors that path, building a body from the v0.1
 * fields and then refining it. Every step returns null on null input, and once a step yields null
 * the later steps are skipped. Extension fields move only when the C3 object is a JC3ApiC3RspnExt,
 * which toC3Response creates only when extensions are allowed.
 */
package com.alnolix.fr.jsonc3api.command;

import com.alnolix.fr.jc3api.JC3ApiC3Rspn;
import com.alnolix.fr.jc3api.JC3ApiC3RspnExt;
import com.alnolix.fr.jc3api.JC3ApiC3Tags;
import com.alnolix.fr.jc3api.JC3ApiConstants;
import com.alnolix.fr.jc3api.JC3ApiUtils;
import com.alnolix.fr.jsonc3api.Body;
import com.alnolix.fr.jsonc3api.Enums;
import com.alnolix.fr.jsonc3api.ExtTag;
import com.alnolix.fr.jsonc3api.Utils;

import org.apache.log4j.Logger;

/**
 * Holds the response fields as plain nullable properties, where null means "not present", and
 * provides the static converters that map them to and from JC3ApiC3Rspn. Fields prefixed with c
 * carry C3 values, and the enum fields hold values mapped through the Enums helpers.
 */
public class C3ResponseBody extends Body {
	/** The C3 error. */
	private String cC3Error;
	/** The C3 response code. */
	private String cResponseCode;
	/** The transaction result, as an error message. */
	private String transactionResult;
	/** The C3 amount. */
	private String cAmount;
	/** The C3 currency. */
	private String cCurrency;
	/** The C3 second amount. */
	private String cAmount2;
	/** The C3 second currency. */
	private String cCurrency2;
	/** The C3 ticket available. */
	private String cTicketAvailable;
	/** The C3 PAN. */
	private String cPan;
	/** The C3 authorisation number. */
	private String cAuthorizationNumber;
	/** The C3 signature. */
	private String cSignature;
	/** The C3 ISO2. */
	private String cIso2;
	/** The C3 card type. */
	private String cCardType;
	/** The C3 SSCarte field. */
	private String cSSCarte;
	/** The C3 transaction date. */
	private String cTransactionDate;
	/** The C3 transaction time. */
	private String cTransactionTime;
	/** The C3 expiry date. */
	private String cExpiryDate;
	/** The C3 user data 1. */
	private String cUsrData1;
	/** The C3 user data 2. */
	private String cUsrData2;
	/** The C3 axis. */
	private String cAxis;
	/** The C3 authentication. */
	private Enums.Authentications cAuthentication;
	/** The C3 capture entry. */
	private Enums.CaptureEntries cCaptureEntry;
	/** The C3 card application. */
	private Enums.CardApplications cCardAppplication;
	// C3 v0.2.
	/** The C3 CMC7. */
	private String cCmc7;
	/** The C3 folder number. */
	private String cFolderNumber;
	/**
	 * The v0.2 counterpart of cAuthentication. fromC3ResponseV0_2 moves the v0.1 value here and
	 * clears the c-prefixed field, so a v0.2 body carries only one of the two.
	 */
	private Enums.Authentications authentication;
	/**
	 * The v0.2 counterpart of cCaptureEntry, filled by moving the v0.1 value the same way.
	 * toC3ResponseV0_2 reads it together with authentication to rebuild the C3 entry condition.
	 */
	private Enums.CaptureEntries captureEntry;
	/**
	 * The v0.2 counterpart of cCardAppplication, set only by moving that field in
	 * fromC3ResponseV0_2. It is never written back to the C3 object.
	 */
	private Enums.CardApplications cardApplication;
	/**
	 * Mapped to and from the C3 forcing type through Enums.TransactionConditions. It is exchanged
	 * only when the protocol version supports v0.2.
	 */
	private Enums.TransactionConditions transactionCondition;
	/**
	 * Mapped to and from the C3 invoice type through Enums.FolderTypes. It is exchanged only when
	 * the protocol version supports v0.2.
	 */
	private Enums.FolderTypes folderType;
	/** The C3 protocol version. */
	private String cC3Version;
	/** The C3 merchant receipt. */
	private String merchantReceipt;
	/** The C3 customer receipt. */
	private String customerReceipt;
	/** The C3 technical receipt. */
	private String technicalReceipt;
	// Extensions.
	private String extTokenCRM;
	/**
	 * The payment ID extension. fromC3ResponseV0_4 clears it when the same value arrives as an ext
	 * tag.
	 */
	private String extPaymentID;
	/**
	 * The offline token extension, exchanged in the v0.2 steps. It is cleared in
	 * fromC3ResponseV0_4 when the PAN digest arrives as an ext tag.
	 */
	private String extTokenOffline;
	/**
	 * The algorithm paired with extTokenOffline. It is cleared in fromC3ResponseV0_4 when the
	 * digest algorithm arrives as an ext tag.
	 */
	private Enums.TokenOfflineAlgorithms extTokenOfflineAlgorithm;
	/**
	 * The merchant number extension, exchanged in the v0.2 steps. It is cleared when the same
	 * value arrives as an ext tag.
	 */
	private String extMerchantNumber;
	/**
	 * The VAS barcode, wrapped on the C3 side inside the application-specific tag under the VAS
	 * support identifier.
	 */
	private String extVasBarcode;
	/**
	 * The generic extension tags, converted by Utils to and from the C3 frame in the v0.4 steps,
	 * and only for extended C3 objects.
	 */
	private ExtTag[] extTags;
	/**
	 * Free JSON copied as-is to and from the C3 object's JSON field in the v0.4 steps.
	 */
	private String extJson;

	public String getcC3Error() {
		return cC3Error;
	}

	public void setcC3Error(String cC3Error) {
		this.cC3Error = cC3Error;
	}

	public String getcResponseCode() {
		return cResponseCode;
	}

	public void setcResponseCode(String cResponseCode) {
		this.cResponseCode = cResponseCode;
	}

	/**
	 * Set only while reading a response whose C3 error is not empty, from the C3 object's error
	 * string rather than the error code.
	 */
	public String getTransactionResult() {
		return transactionResult;
	}

	public void setTransactionResult(String transactionResult) {
		this.transactionResult = transactionResult;
	}

	public String getcAmount() {
		return cAmount;
	}

	public void setcAmount(String cAmount) {
		this.cAmount = cAmount;
	}

	public String getcCurrency() {
		return cCurrency;
	}

	public void setcCurrency(String cCurrency) {
		this.cCurrency = cCurrency;
	}

	public String getcAmount2() {
		return cAmount2;
	}

	public void setcAmount2(String cAmount2) {
		this.cAmount2 = cAmount2;
	}

	public String getcCurrency2() {
		return cCurrency2;
	}

	public void setcCurrency2(String cCurrency2) {
		this.cCurrency2 = cCurrency2;
	}

	public String getcTicketAvailable() {
		return cTicketAvailable;
	}

	public void setcTicketAvailable(String cTicketAvailable) {
		this.cTicketAvailable = cTicketAvailable;
	}

	public String getcPan() {
		return cPan;
	}

	public void setcPan(String cPan) {
		this.cPan = cPan;
	}

	public String getcAuthorizationNumber() {
		return cAuthorizationNumber;
	}

	public void setcAuthorizationNumber(String cAuthorizationNumber) {
		this.cAuthorizationNumber = cAuthorizationNumber;
	}

	public String getcSignature() {
		return cSignature;
	}

	public void setcSignature(String cSignature) {
		this.cSignature = cSignature;
	}

	public String getcIso2() {
		return cIso2;
	}

	public void setcIso2(String cIso2) {
		this.cIso2 = cIso2;
	}

	public String getcCardType() {
		return cCardType;
	}

	public void setcCardType(String cCardType) {
		this.cCardType = cCardType;
	}

	public String getcSSCarte() {
		return cSSCarte;
	}

	public void setcSSCarte(String cSSCarte) {
		this.cSSCarte = cSSCarte;
	}

	public String getcTransactionDate() {
		return cTransactionDate;
	}

	public void setcTransactionDate(String cTransactionDate) {
		this.cTransactionDate = cTransactionDate;
	}

	public String getcTransactionTime() {
		return cTransactionTime;
	}

	public void setcTransactionTime(String cTransactionTime) {
		this.cTransactionTime = cTransactionTime;
	}

	public String getcExpiryDate() {
		return cExpiryDate;
	}

	public void setcExpiryDate(String cExpiryDate) {
		this.cExpiryDate = cExpiryDate;
	}

	public String getcUsrData1() {
		return cUsrData1;
	}

	public void setcUsrData1(String cUsrData1) {
		this.cUsrData1 = cUsrData1;
	}

	public String getcUsrData2() {
		return cUsrData2;
	}

	public void setcUsrData2(String cUsrData2) {
		this.cUsrData2 = cUsrData2;
	}

	public String getcAxis() {
		return cAxis;
	}

	public void setcAxis(String cAxis) {
		this.cAxis = cAxis;
	}

	public Enums.Authentications getcAuthentication() {
		return cAuthentication;
	}

	public void setcAuthentication(Enums.Authentications cAuthentication) {
		this.cAuthentication = cAuthentication;
	}

	public Enums.CaptureEntries getcCaptureEntry() {
		return cCaptureEntry;
	}

	public void setcCaptureEntry(Enums.CaptureEntries cCaptureEntry) {
		this.cCaptureEntry = cCaptureEntry;
	}

	public Enums.CardApplications getcCardAppplication() {
		return cCardAppplication;
	}

	public void setcCardAppplication(Enums.CardApplications cCardAppplication) {
		this.cCardAppplication = cCardAppplication;
	}

	public String getcC3Version() {
		return cC3Version;
	}

	public void setcC3Version(String cC3Version) {
		this.cC3Version = cC3Version;
	}

	public Enums.Authentications getAuthentication() {
		return authentication;
	}

	public void setAuthentication(Enums.Authentications authentication) {
		this.authentication = authentication;
	}

	public Enums.CaptureEntries getCaptureEntry() {
		return captureEntry;
	}

	public void setCaptureEntry(Enums.CaptureEntries captureEntry) {
		this.captureEntry = captureEntry;
	}

	public Enums.CardApplications getCardApplication() {
		return cardApplication;
	}

	public void setCardApplication(Enums.CardApplications cardApplication) {
		this.cardApplication = cardApplication;
	}

	public Enums.TransactionConditions getTransactionCondition() {
		return transactionCondition;
	}

	public void setTransactionCondition(Enums.TransactionConditions transactionCondition) {
		this.transactionCondition = transactionCondition;
	}

	public String getcCmc7() {
		return cCmc7;
	}

	public void setcCmc7(String cCmc7) {
		this.cCmc7 = cCmc7;
	}

	public Enums.FolderTypes getFolderType() {
		return folderType;
	}

	public void setFolderType(Enums.FolderTypes folderType) {
		this.folderType = folderType;
	}

	public String getcFolderNumber() {
		return cFolderNumber;
	}

	public void setcFolderNumber(String cFolderNumber) {
		this.cFolderNumber = cFolderNumber;
	}

	public String getCustomerReceipt() {
		return customerReceipt;
	}

	public void setCustomerReceipt(String customerReceipt) {
		this.customerReceipt = customerReceipt;
	}

	public String getMerchantReceipt() {
		return merchantReceipt;
	}

	public void setMerchantReceipt(String merchantReceipt) {
		this.merchantReceipt = merchantReceipt;
	}

	public String getTechnicalReceipt() {
		return technicalReceipt;
	}

	public void setTechnicalReceipt(String technicalReceipt) {
		this.technicalReceipt = technicalReceipt;
	}

	public String getExtTokenCRM() {
		return extTokenCRM;
	}

	public void setExtTokenCRM(String extTokenCRM) {
		this.extTokenCRM = extTokenCRM;
	}

	public String getExtPaymentID() {
		return extPaymentID;
	}

	public void setExtPaymentID(String extPaymentID) {
		this.extPaymentID = extPaymentID;
	}

	public String getExtTokenOffline() {
		return extTokenOffline;
	}

	public void setExtTokenOffline(String extTokenOffline) {
		this.extTokenOffline = extTokenOffline;
	}

	public Enums.TokenOfflineAlgorithms getExtTokenOfflineAlgorithm() {
		return extTokenOfflineAlgorithm;
	}

	public void setExtTokenOfflineAlgorithm(Enums.TokenOfflineAlgorithms extTokenOfflineAlgorithm) {
		this.extTokenOfflineAlgorithm = extTokenOfflineAlgorithm;
	}

	public String getExtMerchantNumber() {
		return extMerchantNumber;
	}

	public void setExtMerchantNumber(String extMerchantNumber) {
		this.extMerchantNumber = extMerchantNumber;
	}

	public String getExtVasBarcode() {
		return extVasBarcode;
	}

	public void setExtVasBarcode(String extVasBarcode) {
		this.extVasBarcode = extVasBarcode;
	}

	public ExtTag[] getExtTags() {
		return extTags;
	}

	public void setExtTags(ExtTag[] extTags) {
		this.extTags = extTags;
	}

	public String getExtJson() {
		return extJson;
	}

	public void setExtJson(String extJson) {
		this.extJson = extJson;
	}

	/**
	 * Builds the C3 response from a body by running the v0.1 step and then the version steps the
	 * protocol supports, all on the one object the v0.1 step created. A null body returns null. In
	 * that case protocolVersion is never read, because each check tests the object for null first.
	 * The v0.3 and v1.0 branches add nothing, so for those versions the result equals the v0.4
	 * result.
	 */
	public static JC3ApiC3Rspn toC3Response(C3ResponseBody body, Enums.ProtocolVersions protocolVersion, boolean extensionsAllowed, Logger logger) {
		JC3ApiC3Rspn jc3ApiC3Rspn = null;
		jc3ApiC3Rspn = toC3ResponseV0_1(body, extensionsAllowed, logger);
		if (jc3ApiC3Rspn != null && protocolVersion.supportsVersion(Enums.ProtocolVersions.V0_2)) {
			jc3ApiC3Rspn = toC3ResponseV0_2(body, jc3ApiC3Rspn, logger);
		}
		if (jc3ApiC3Rspn != null && protocolVersion.supportsVersion(Enums.ProtocolVersions.V0_3)) {
			// Nothing to convert for C3 v0.3.
		}
		if (jc3ApiC3Rspn != null && protocolVersion.supportsVersion(Enums.ProtocolVersions.V0_4)) {
			jc3ApiC3Rspn = toC3ResponseV0_4(body, jc3ApiC3Rspn, logger);
		}
		if (jc3ApiC3Rspn != null && protocolVersion.supportsVersion(Enums.ProtocolVersions.V1_0)) {
			// Nothing to convert for C3 v1.0.
		}
		return jc3ApiC3Rspn;
	}

	/**
	 * Creates the C3 object and copies the base fields into it. Each value is copied only when it
	 * is non-null, so an absent JSON field leaves the C3 field as the new object holds it.
	 */
	private static JC3ApiC3Rspn toC3ResponseV0_1(C3ResponseBody body, boolean extensionsAllowed, Logger logger) {
		if (body == null)
			return null;
		JC3ApiC3Rspn jc3ApiC3Rspn = null;
		// Choosing the extended subtype here is what enables every later extension block,
		// including those in the v0.2 and v0.4 steps, since they all test instanceof
		// JC3ApiC3RspnExt.
		if (extensionsAllowed)
			jc3ApiC3Rspn = new JC3ApiC3RspnExt();
		else
			jc3ApiC3Rspn = new JC3ApiC3Rspn();
		if (body.getcC3Error() != null)
			jc3ApiC3Rspn.setcC3ErrorStr(body.getcC3Error());
		if (body.getcResponseCode() != null)
			jc3ApiC3Rspn.setcResponseCodeStr(body.getcResponseCode());
		if (body.getcAmount() != null)
			jc3ApiC3Rspn.setcAmount(body.getcAmount());
		if (body.getcCurrency() != null)
			jc3ApiC3Rspn.setcCurrencyCode(body.getcCurrency());
		if (body.getcAmount2() != null)
			jc3ApiC3Rspn.setcAmount2(body.getcAmount2());
		if (body.getcCurrency2() != null)
			jc3ApiC3Rspn.setcCurrencyCode2(body.getcCurrency2());
		if (body.getcTransactionDate() != null)
			jc3ApiC3Rspn.setcDateTrns(body.getcTransactionDate());
		if (body.getcTransactionTime() != null)
			jc3ApiC3Rspn.setcHeureTrns(body.getcTransactionTime());
		if (body.getcAuthorizationNumber() != null)
			jc3ApiC3Rspn.setcNumAuto(body.getcAuthorizationNumber());
		if (body.getcPan() != null)
			jc3ApiC3Rspn.setcPan(body.getcPan());
		if (body.getcExpiryDate() != null)
			jc3ApiC3Rspn.setcDateFinValidite(body.getcExpiryDate());
		Enums.CaptureEntries captureEntry = body.getcCaptureEntry();
		Enums.Authentications authentication = body.getcAuthentication();
		// Entry mode and authentication method share one C3 field, so it is written only when both
		// are present. If either is null, the field is left alone.
		if (captureEntry != null && authentication != null)
			jc3ApiC3Rspn.setcCondSaisieEnum(Enums.CaptureEntries.toC3EntryMode(captureEntry), Enums.Authentications.toC3AuthenticationMethod(authentication));
		if (body.getcSignature() != null)
			jc3ApiC3Rspn.setcSignatureDemande(body.getcSignature());
		if (body.getcCardType() != null)
			jc3ApiC3Rspn.setcCardType(body.getcCardType());
		if (body.getcSSCarte() != null)
			jc3ApiC3Rspn.setcSSCarte(body.getcSSCarte());
		if (body.getcUsrData1() != null)
			jc3ApiC3Rspn.setcUserData1(body.getcUsrData1());
		if (body.getcUsrData2() != null)
			jc3ApiC3Rspn.setcUserData2(body.getcUsrData2());
		if (body.getcAxis() != null)
			jc3ApiC3Rspn.setcAxis(body.getcAxis());
		if (body.getcTicketAvailable() != null)
			jc3ApiC3Rspn.setcTicketAvailable(body.getcTicketAvailable());
		// A technical receipt takes precedence and travels as the merchant ticket, and then the
		// merchant and customer receipts are not sent at all. For example, with technical "T" and
		// customer "C", only "T" is sent. fromC3ResponseGetVersion reverses this mapping.
		if (body.getTechnicalReceipt() != null)
			jc3ApiC3Rspn.setMerchantTicket(body.getTechnicalReceipt());
		else {
			if (body.getMerchantReceipt() != null)
				jc3ApiC3Rspn.setMerchantTicket(body.getMerchantReceipt());
			if (body.getCustomerReceipt() != null)
				jc3ApiC3Rspn.setCustomerTicket(body.getCustomerReceipt());
		}
		// The C3 version travels in the ISO2 field.
		if (body.getcC3Version() != null)
			jc3ApiC3Rspn.setcIso2(body.getcC3Version());
		else if (body.getcIso2() != null)
			jc3ApiC3Rspn.setcIso2(body.getcIso2());
		// Extensions are written only to the extended subtype created above when extensions are
		// allowed.
		if (jc3ApiC3Rspn instanceof JC3ApiC3RspnExt) {
			JC3ApiC3RspnExt jc3ApiC3RspnExt = (JC3ApiC3RspnExt) jc3ApiC3Rspn;
			if (body.getExtTokenCRM() != null) {
				// Keep the clear PAN as truncated PAN before replacing it with the token.
				if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcPan()))
					jc3ApiC3RspnExt.setcExtensionTruncatedPan(jc3ApiC3Rspn.getcPan());
				// The flag tells the reader that the PAN field now holds a token.
				// fromC3ResponseV0_1 tests for exactly "1" to swap the values back. The PAN must
				// be read into the truncated PAN before this line's setcPan overwrites it.
				jc3ApiC3RspnExt.setcExtensionTokenFlagIndicator("1");
				jc3ApiC3Rspn.setcPan(body.getExtTokenCRM());
			}
			// Copied only when non-null, like the base fields.
			if (body.getExtPaymentID() != null)
				jc3ApiC3RspnExt.setcExtensionPaymentID(body.getExtPaymentID());
		}
		return jc3ApiC3Rspn;
	}

	/**
	 * Adds the v0.2 fields to the object from the v0.1 step and returns that same object, or null
	 * when either input is null.
	 */
	private static JC3ApiC3Rspn toC3ResponseV0_2(C3ResponseBody body, JC3ApiC3Rspn jc3ApiC3Rspn, Logger logger) {
		if (body == null || jc3ApiC3Rspn == null)
			return null;
		// Replaces cCaptureEntry.
		Enums.CaptureEntries captureEntry = body.getCaptureEntry();
		// Replaces cAuthentication.
		Enums.Authentications authentication = body.getAuthentication();
		// Written only when both v0.2 enums are present, and then it replaces the entry condition
		// the v0.1 step set from cCaptureEntry and cAuthentication. If either is missing, the v0.1
		// value stays.
		if (captureEntry != null && authentication != null)
			jc3ApiC3Rspn.setcCondSaisieEnum(Enums.CaptureEntries.toC3EntryMode(captureEntry), Enums.Authentications.toC3AuthenticationMethod(authentication));
		// v0.2.
		Enums.TransactionConditions transactionCondition = body.getTransactionCondition();
		// The body enum is mapped to the C3 enum before it is set, and the field is skipped when
		// it is null.
		if (transactionCondition != null)
			jc3ApiC3Rspn.setcTypeForcageEnum(Enums.TransactionConditions.toC3TransactionConditions(transactionCondition));
		if (body.getcCmc7() != null)
			jc3ApiC3Rspn.setcCmc7(body.getcCmc7());
		Enums.FolderTypes folderType = body.getFolderType();
		// The folder type is mapped to the C3 invoice type enum only when it is present.
		if (folderType != null)
			jc3ApiC3Rspn.setcTypeFactureEnum(Enums.FolderTypes.toC3FolderType(folderType));
		if (body.getcFolderNumber() != null)
			jc3ApiC3Rspn.setcNumDossier(body.getcFolderNumber());
		// The offline token, its algorithm, the merchant number and the VAS barcode can be set
		// only on the extended subtype.
		if (jc3ApiC3Rspn instanceof JC3ApiC3RspnExt) {
			JC3ApiC3RspnExt jc3ApiC3RspnExt = (JC3ApiC3RspnExt) jc3ApiC3Rspn;
			if (body.getExtTokenOffline() != null)
				jc3ApiC3RspnExt.setcExtensionTokenOffline(body.getExtTokenOffline());
			Enums.TokenOfflineAlgorithms tokenOfflineAlgorithm = body.getExtTokenOfflineAlgorithm();
			if (tokenOfflineAlgorithm != null)
				jc3ApiC3RspnExt.setcExtensionTokenOfflineAlgorithmEnum(Enums.TokenOfflineAlgorithms.toC3TokenOfflineAlgorithm(tokenOfflineAlgorithm));
			if (body.getExtMerchantNumber() != null)
				jc3ApiC3RspnExt.setcExtensionMerchantNumber(body.getExtMerchantNumber());
			// The barcode does not fill the application-specific field directly. It is first
			// wrapped by JC3ApiC3Tags.setTag under the VAS support identifier, and
			// fromC3ResponseV0_2 unwraps it with getTag.
			if (body.getExtVasBarcode() != null)
				jc3ApiC3RspnExt.setcExtensionApplicationSpecificTag(JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_VAS_SUPPORT_IDENTIFIER, body.getExtVasBarcode()));
		}
		return jc3ApiC3Rspn;
	}

	/**
	 * Adds the v0.4 data to the existing object: the free JSON for any object, and the ext tags
	 * only for the extended subtype.
	 */
	private static JC3ApiC3Rspn toC3ResponseV0_4(C3ResponseBody body, JC3ApiC3Rspn jc3ApiC3Rspn, Logger logger) {
		if (body == null || jc3ApiC3Rspn == null)
			return null;
		// v0.4.
		if (body.getExtJson() != null)
			jc3ApiC3Rspn.setJson(body.getExtJson());
		// Utils writes the body's ext tags into the C3 frame. What it does with a null array is
		// not decided here.
		if (jc3ApiC3Rspn instanceof JC3ApiC3RspnExt)
			Utils.extTagsToC3Frame(body.getExtTags(), jc3ApiC3Rspn, logger);
		return jc3ApiC3Rspn;
	}

	/**
	 * Builds a body from a C3 response in the same layered order as toC3Response. The v0.2 step
	 * rearranges the enums the v0.1 step produced, and the v0.4 step clears fields duplicated in
	 * ext tags, so the order of the steps matters.
	 */
	public static C3ResponseBody fromC3Response(JC3ApiC3Rspn jc3ApiC3Rspn, Enums.ProtocolVersions protocolVersion, Logger logger) {
		C3ResponseBody body = null;
		body = fromC3ResponseV0_1(jc3ApiC3Rspn, logger);
		if (body != null && protocolVersion.supportsVersion(Enums.ProtocolVersions.V0_2)) {
			body = fromC3ResponseV0_2(jc3ApiC3Rspn, body, logger);
		}
		if (body != null && protocolVersion.supportsVersion(Enums.ProtocolVersions.V0_3)) {
			// Nothing to convert for C3 v0.3.
		}
		if (body != null && protocolVersion.supportsVersion(Enums.ProtocolVersions.V0_4)) {
			body = fromC3ResponseV0_4(jc3ApiC3Rspn, body, logger);
		}
		if (body != null && protocolVersion.supportsVersion(Enums.ProtocolVersions.V1_0)) {
			// Nothing to convert for C3 v1.0.
		}
		return body;
	}

	/**
	 * Creates a body from the C3 object. Most string fields are copied only when c3FieldNotEmpty
	 * holds, and they are trimmed. The receipts and the extension values are copied only when
	 * non-null, and they are not trimmed.
	 */
	private static C3ResponseBody fromC3ResponseV0_1(JC3ApiC3Rspn jc3ApiC3Rspn, Logger logger) {
		if (jc3ApiC3Rspn == null)
			return null;
		C3ResponseBody body = new C3ResponseBody();
		// The error code is paired with its readable message from getStrError, which is logged at
		// info level when a logger is given.
		if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcC3ErrorStr())) {
			body.setcC3Error(jc3ApiC3Rspn.getcC3ErrorStr().trim());
			body.setTransactionResult(jc3ApiC3Rspn.getStrError());
			if (logger != null)
				logger.info("Transaction result : " + body.getTransactionResult());
		}
		if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcResponseCodeStr()))
			body.setcResponseCode(jc3ApiC3Rspn.getcResponseCodeStr().trim());
		if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcAmount()))
			body.setcAmount(jc3ApiC3Rspn.getcAmount().trim());
		if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcCurrencyCode()))
			body.setcCurrency(jc3ApiC3Rspn.getcCurrencyCode().trim());
		if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcAmount2()))
			body.setcAmount2(jc3ApiC3Rspn.getcAmount2().trim());
		if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcCurrencyCode2()))
			body.setcCurrency2(jc3ApiC3Rspn.getcCurrencyCode2().trim());
		if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcDateTrns()))
			body.setcTransactionDate(jc3ApiC3Rspn.getcDateTrns().trim());
		if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcHeureTrns()))
			body.setcTransactionTime(jc3ApiC3Rspn.getcHeureTrns().trim());
		if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcNumAuto()))
			body.setcAuthorizationNumber(jc3ApiC3Rspn.getcNumAuto().trim());
		if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcPan()))
			body.setcPan(jc3ApiC3Rspn.getcPan().trim());
		if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcDateFinValidite()))
			body.setcExpiryDate(jc3ApiC3Rspn.getcDateFinValidite().trim());
		// The single entry condition field is split into an entry mode and an authentication
		// method, and each is resolved on its own. A lookup or conversion that fails logs a
		// warning and leaves only its own field null, so one can be set while the other is not.
		if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcCondSaisie())) {
			JC3ApiConstants.C3EntryModes entryMode = jc3ApiC3Rspn.getcCondSaisieEnumEntryMode();
			if (entryMode == null) {
				if (logger != null)
					logger.warn("Failed to find C3 entry mode enum for " + jc3ApiC3Rspn.getcCondSaisie());
			} else {
				Enums.CaptureEntries captureEntry = Enums.CaptureEntries.fromC3EntryMode(entryMode);
				if (captureEntry == null) {
					if (logger != null)
						logger.warn("Failed to convert C3 entry mode " + entryMode.getLabel());
				} else
					body.setcCaptureEntry(captureEntry);
			}
			JC3ApiConstants.C3AuthenticationMethods authenticationMethod = jc3ApiC3Rspn.getcCondSaisieEnumAuthenticationMethod();
			if (authenticationMethod == null) {
				if (logger != null)
					logger.warn("Failed to find C3 authentication method enum for " + jc3ApiC3Rspn.getcCondSaisie());
			} else {
				Enums.Authentications authentication = Enums.Authentications.fromC3AuthenticationMethod(authenticationMethod);
				if (authentication == null) {
					if (logger != null)
						logger.warn("Failed to convert C3 authentication method " + authenticationMethod.getLabel());
				} else
					body.setcAuthentication(authentication);
			}
		}
		if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcSignatureDemande()))
			body.setcSignature(jc3ApiC3Rspn.getcSignatureDemande().trim());
		// The raw card type string is always kept. The card application is set only if the library
		// enum is found and Enums maps it.
		if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcCardType())) {
			body.setcCardType(jc3ApiC3Rspn.getcCardType().trim());
			JC3ApiConstants.C3CardTypes cardType = jc3ApiC3Rspn.getcCardTypeEnum();
			if (cardType == null) {
				if (logger != null)
					logger.warn("Failed to find C3 card type enum for " + jc3ApiC3Rspn.getcCardType());
			} else {
				Enums.CardApplications cardApplication = Enums.CardApplications.fromC3CardType(cardType);
				if (cardApplication == null) {
					if (logger != null)
						logger.warn("Failed to convert C3 card type " + cardType.getLabel());
				} else
					body.setcCardAppplication(cardApplication);
			}
		}
		if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcSSCarte()))
			body.setcSSCarte(jc3ApiC3Rspn.getcSSCarte().trim());
		if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcUserData1()))
			body.setcUsrData1(jc3ApiC3Rspn.getcUserData1().trim());
		if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcUserData2()))
			body.setcUsrData2(jc3ApiC3Rspn.getcUserData2().trim());
		if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcAxis()))
			body.setcAxis(jc3ApiC3Rspn.getcAxis().trim());
		if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcTicketAvailable()))
			body.setcTicketAvailable(jc3ApiC3Rspn.getcTicketAvailable().trim());
		// Receipts keep their exact text, without trimming, so their layout is preserved.
		if (jc3ApiC3Rspn.getMerchantTicket() != null)
			body.setMerchantReceipt(jc3ApiC3Rspn.getMerchantTicket());
		if (jc3ApiC3Rspn.getCustomerTicket() != null)
			body.setCustomerReceipt(jc3ApiC3Rspn.getCustomerTicket());
		// ISO2 is stored as-is here. fromC3ResponseGetVersion reinterprets it as the C3 version.
		if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcIso2()))
			body.setcIso2(jc3ApiC3Rspn.getcIso2().trim());
		if (jc3ApiC3Rspn instanceof JC3ApiC3RspnExt) {
			JC3ApiC3RspnExt jc3ApiC3RspnExt = (JC3ApiC3RspnExt) jc3ApiC3Rspn;
			// With the token flag set, the PAN field holds the token and the clear PAN is the truncated PAN.
			String tokenFlagIndicator = jc3ApiC3RspnExt.getcExtensionTokenFlagIndicator();
			// This reverses the token swap made in toC3ResponseV0_1. For example, with the PAN
			// field "TOK" and the truncated PAN "1234", the body gets extTokenCRM "TOK" and cPan
			// "1234". Without a truncated PAN, cPan keeps the token value copied earlier.
			if (tokenFlagIndicator != null && tokenFlagIndicator.equals("1")) {
				body.setExtTokenCRM(jc3ApiC3RspnExt.getcPan().trim());
				if (jc3ApiC3RspnExt.getcExtensionTruncatedPan() != null)
					body.setcPan(jc3ApiC3RspnExt.getcExtensionTruncatedPan());
			}
			// The payment ID is copied whenever it is non-null, empty or not.
			String extensionPaymentID = jc3ApiC3RspnExt.getcExtensionPaymentID();
			if (extensionPaymentID != null)
				body.setExtPaymentID(extensionPaymentID);
		}
		return body;
	}

	/**
	 * Reworks a v0.1 body for v0.2 and adds the v0.2 fields. It returns the same body, or null
	 * when either input is null.
	 */
	private static C3ResponseBody fromC3ResponseV0_2(JC3ApiC3Rspn jc3ApiC3Rspn, C3ResponseBody body, Logger logger) {
		if (jc3ApiC3Rspn == null || body == null)
			return null;
		// The enums the v0.1 step placed in the c-prefixed fields are moved to their v0.2 names,
		// and the old fields are cleared so each value appears only once.
		if (body.getcCaptureEntry() != null) {
			body.setCaptureEntry(body.getcCaptureEntry());
			// Replaced in v0.2 with captureEntry.
			body.setcCaptureEntry(null);
		}
		if (body.getcAuthentication() != null) {
			body.setAuthentication(body.getcAuthentication());
			// Replaced in v0.2 with authentication.
			body.setcAuthentication(null);
		}
		if (body.getcCardAppplication() != null) {
			body.setCardApplication(body.getcCardAppplication());
			// Replaced in v0.2 with cardApplication.
			body.setcCardAppplication(null);
		}
		// The forcing type is resolved through the library enum and then Enums. Either failure
		// logs a warning and leaves transactionCondition null.
		if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcTypeForcage())) {
			JC3ApiConstants.C3TransactionConditions transactionCondition = jc3ApiC3Rspn.getcTypeForcageEnum();
			if (transactionCondition == null) {
				if (logger != null)
					logger.warn("Failed to find C3 transaction condition enum for " + jc3ApiC3Rspn.getcTypeForcage());
			} else {
				Enums.TransactionConditions c3TransactionCondition = Enums.TransactionConditions.fromC3TransactionConditions(transactionCondition);
				if (c3TransactionCondition == null) {
					if (logger != null)
						logger.warn("Failed to convert C3 transaction condition " + transactionCondition.getLabel());
				} else
					body.setTransactionCondition(c3TransactionCondition);
			}
		}
		if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcCmc7()))
			body.setcCmc7(jc3ApiC3Rspn.getcCmc7().trim());
		// The invoice type is resolved in the same two stages as the forcing type, and a failure
		// logs a warning and leaves folderType null.
		if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcTypeFacture())) {
			JC3ApiConstants.C3FolderTypes c3FolderType = jc3ApiC3Rspn.getcTypeFactureEnum();
			if (c3FolderType == null) {
				if (logger != null)
					logger.warn("Failed to find C3 folder type enum for " + jc3ApiC3Rspn.getcTypeFacture());
			} else {
				Enums.FolderTypes folderType = Enums.FolderTypes.fromC3FolderType(c3FolderType);
				if (folderType == null) {
					if (logger != null)
						logger.warn("Failed to convert C3 folder type " + c3FolderType.getLabel());
				} else
					body.setFolderType(folderType);
			}
		}
		if (JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Rspn.getcNumDossier()))
			body.setcFolderNumber(jc3ApiC3Rspn.getcNumDossier().trim());
		if (jc3ApiC3Rspn instanceof JC3ApiC3RspnExt) {
			JC3ApiC3RspnExt jc3ApiC3RspnExt = (JC3ApiC3RspnExt) jc3ApiC3Rspn;
			if (jc3ApiC3RspnExt.getcExtensionTokenOffline() != null)
				body.setExtTokenOffline(jc3ApiC3RspnExt.getcExtensionTokenOffline());
			JC3ApiConstants.C3TokenOfflineAlgorithms c3TokenOfflineAlgorithm = jc3ApiC3RspnExt.getcExtensionTokenOfflineAlgorithmEnum();
			// Unlike the other mappings, this one has no warning path: whatever
			// fromC3TokenOfflineAlgorithm returns, null included, is stored.
			if (c3TokenOfflineAlgorithm != null) {
				Enums.TokenOfflineAlgorithms tokenOfflineAlgorithm = Enums.TokenOfflineAlgorithms.fromC3TokenOfflineAlgorithm(c3TokenOfflineAlgorithm);
				body.setExtTokenOfflineAlgorithm(tokenOfflineAlgorithm);
			}
			if (jc3ApiC3RspnExt.getcExtensionMerchantNumber() != null)
				body.setExtMerchantNumber(jc3ApiC3RspnExt.getcExtensionMerchantNumber());
			String extensionApplicationSpecificTag = jc3ApiC3RspnExt.getcExtensionApplicationSpecificTag();
			if (extensionApplicationSpecificTag != null) {
				// getTag looks for the VAS identifier inside the application-specific field. A
				// null result means it is absent and leaves the barcode unset. Otherwise the first
				// element is taken as the barcode.
				String value[] = JC3ApiC3Tags.getTag(JC3ApiC3Tags.C3TAG_VAS_SUPPORT_IDENTIFIER, extensionApplicationSpecificTag);
				if (value != null)
					body.setExtVasBarcode(value[0]);
			}
		}
		return body;
	}

	/**
	 * Adds the v0.4 data to the body and removes dedicated extension fields whose values also
	 * arrived as ext tags.
	 */
	private static C3ResponseBody fromC3ResponseV0_4(JC3ApiC3Rspn jc3ApiC3Rspn, C3ResponseBody body, Logger logger) {
		if (jc3ApiC3Rspn == null || body == null)
			return null;
		// v0.4.
		if (jc3ApiC3Rspn.getJson() != null)
			body.setExtJson(jc3ApiC3Rspn.getJson());
		if (jc3ApiC3Rspn instanceof JC3ApiC3RspnExt) {
			// Utils reads every ext tag from the frame, including tags whose values the earlier
			// steps already placed in dedicated fields.
			ExtTag[] extTag = Utils.extTagsFromC3Frame(jc3ApiC3Rspn, logger);
			if (extTag != null) {
				body.setExtTags(extTag);
				// Fields carried as ext tags are not duplicated in their dedicated fields.
				for (ExtTag extTagEl : extTag) {
					if (extTagEl.getTag().equals(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID.getTag()))
						body.setExtPaymentID(null);
					else if (extTagEl.getTag().equals(JC3ApiC3Tags.C3TAG_PAN_DIGEST.getTag()))
						body.setExtTokenOffline(null);
					else if (extTagEl.getTag().equals(JC3ApiC3Tags.C3TAG_PAN_DIGEST_ALGORITHM.getTag()))
						body.setExtTokenOfflineAlgorithm(null);
					else if (extTagEl.getTag().equals(JC3ApiC3Tags.C3TAG_MERCHANT_NUMBER.getTag()))
						body.setExtMerchantNumber(null);
					else if (extTagEl.getTag().equals(JC3ApiC3Tags.C3TAG_C3RSPN_APPLICATION_SPECIFIC_TAG.getTag())) {
						// The application-specific tag clears the barcode only if it actually
						// contains the VAS identifier, because that tag can carry other data.
						if (JC3ApiC3Tags.getTag(JC3ApiC3Tags.C3TAG_VAS_SUPPORT_IDENTIFIER, extTagEl.getValue()) != null)
							body.setExtVasBarcode(null);
					}
				}
			}
		}
		return body;
	}

	/**
	 * Converts the response as usual, then relabels fields for a version query. The receipt text
	 * moves to technicalReceipt, and ISO2 moves to cC3Version. This mirrors how toC3ResponseV0_1
	 * sends those two fields.
	 */
	public static C3ResponseBody fromC3ResponseGetVersion(JC3ApiC3Rspn jc3ApiC3Rspn, Enums.ProtocolVersions protocolVersion, Logger logger) {
		C3ResponseBody body = fromC3Response(jc3ApiC3Rspn, protocolVersion, logger);
		// Receipts become the technical receipt.
		if (body != null && body.getCustomerReceipt() != null) {
			body.setTechnicalReceipt(body.getCustomerReceipt());
			body.setCustomerReceipt(null);
		}
		// The merchant receipt is checked second, so when both receipts are present the merchant
		// text overwrites the customer text in technicalReceipt.
		if (body != null && body.getMerchantReceipt() != null) {
			body.setTechnicalReceipt(body.getMerchantReceipt());
			body.setMerchantReceipt(null);
		}
		// ISO2 holds the C3 version.
		if (body != null && body.getcIso2() != null) {
			body.setcC3Version(body.getcIso2());
			body.setcIso2(null);
		}
		return body;
	}

	/**
	 * Converts the response as usual, then nulls exactly four fields: amount, ticket availability
	 * and both user data fields. Every other field, including the JSON extension, is kept.
	 */
	public static C3ResponseBody fromC3ResponseExtJson(JC3ApiC3Rspn jc3ApiC3Rspn, Enums.ProtocolVersions protocolVersion, Logger logger) {
		C3ResponseBody body = fromC3Response(jc3ApiC3Rspn, protocolVersion, logger);
		if (body != null) {
			// Drop fields not returned with the JSON extension.
			body.setcAmount(null);
			body.setcTicketAvailable(null);
			body.setcUsrData1(null);
			body.setcUsrData2(null);
		}
		return body;
	}

}
