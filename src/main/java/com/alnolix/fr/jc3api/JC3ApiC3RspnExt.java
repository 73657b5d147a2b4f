/*
 * Extends the C3 response frame to a 1024-byte layout whose last 512 bytes hold a simple TLV
 * extension area, and exposes typed getters and setters for the tags stored there. Fixed fields
 * are read and written through getField and setField using the offsets in the nested enum, which
 * getC3FrameFields splices after the parent's field list. Tag reads go through
 * iscExtensionParsable, which checks the extension header before any value is cut from cExtension.
 * Tag writes append to the area and rewrite the header and the three-digit used length.
 * Application-specific and VAS tags can be built up across several setter calls in an instance
 * buffer until a call marks the last one, and a mask callback with the hide-area helpers locates
 * values of sensitive tags so logs can blank them.
 */
package com.alnolix.fr.jc3api;

import com.alnolix.de.jutils.ByteBuffer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Also implements the lite response interface by mapping its accessors onto the fixed frame fields
 * and extension tags near the end of the class.
 */
public class JC3ApiC3RspnExt extends JC3ApiC3Rspn implements JC3ApiC3RspnLite  {

	// cExtendedFields
	private final static String  EXTENDED_FIELDS_ENABLED = "1";
	// cExtendedLength
	private final static String  EXTENDED_LENGTH_CURRENT = "0512";
	// cExtensionType
	private final static String  EXTENSION_TYPE_SIMPLETLV = "^";

	/**
	 * Builds an empty extended frame; fromC3Rspn relies on this and then copies raw bytes into its
	 * buffer.
	 */
	public JC3ApiC3RspnExt() {
		super();
	}

	/**
	 * Wraps received response bytes; any checking of the array, and the IllegalArgumentException
	 * it may raise, is left to the parent constructor.
	 */
	public JC3ApiC3RspnExt(byte[] rspn) throws IllegalArgumentException {
		super(rspn);
	}

	@Override
	public String getC3FrameName() {
		// dumpToLog prefixes its overflow warning and tag listing with this name, so the suffix
		// tells extended frames apart in logs.
		return super.getC3FrameName() + " extended";
	}

	//
	// Extended version of the C3 response frame
	//

	// Extended fields
	@Override
	public JC3ApiC3FrameFields[] getC3FrameFields() {
		// The result is built by position, so the order of both arrays matters.
		JC3ApiC3FrameFields[] fields = super.getC3FrameFields();
		JC3ApiC3RspnExtFields[] extFields = JC3ApiC3RspnExtFields.values();
		// Room for every parent field except the last, plus all extension fields: with the 8
		// extension fields and a parent list of N fields the result holds N + 7 entries.
		JC3ApiC3FrameFields[] _fields = new JC3ApiC3FrameFields[fields.length - 1 + extFields.length];
		// Drops the parent's final field so that the extension fields, starting with cOtherAmount
		// at offset 439, take its place.
		System.arraycopy(fields, 0, _fields, 0, fields.length - 1);
		// values() returns the enum constants in declaration order, so the appended fields follow
		// the frame's byte order from offset 439 up to 1024.
		System.arraycopy(extFields, 0, _fields, fields.length - 1, extFields.length);
		return  _fields;
	}

	// Extensions (simple TLV format)
	@Override
	public void dumpToLog(Logger log) {
		// The overflow warning is logged at warn level outside the debug check, so it appears even
		// when debug logging is off.
		if (log != null && this.iscExtensionOverflow()) {
			log.warn(getC3FrameName() + " tags overflow detected ! (cannot parse extended tags)");
		}
		if (log != null && log.isDebugEnabled()) {
			super.dumpToLog(log);
			// Tags are listed only after the parent's field dump, and only when the header makes
			// the area parsable; otherwise getExtendedTags gives null and nothing is listed.
			Map<String,String[]> tags = this.getExtendedTags();
			if (tags != null) JC3ApiC3Tags.logTags(getC3FrameName() + " tags :", tags, log);
		}
	}

	@Override
	protected void setTagValueToExtension(String tag, String value) {
		// Encodes the tag and value into one TLV string and appends it through the single-argument
		// overload, which also rewrites the extension header.
		this.setTagValueToExtension(JC3ApiC3Tags.setTag(tag, value));
	}
	@Override
	protected String[] getAllTagValuesFromExtension(String tag) {
		// Values are only read when the header identifies a simple TLV area whose length fits;
		// otherwise callers get null and no parsing is attempted.
		if (this.iscExtensionParsable()) {
			// The declared used length bounds the substring, so characters after it in the
			// 508-character field are never parsed.
			int length = Integer.parseInt(this.getcExtensionLength());
			return JC3ApiC3Tags.getTag(tag, this.getcExtension().substring(0, length));
		}
		return null;
	}
	@Override
	public Map<String,String[]> getExtendedTags() {
		// Same guard and trimming as getAllTagValuesFromExtension, with no callback passed to the
		// parser.
		if (this.iscExtensionParsable()) {
			int length = Integer.parseInt(this.getcExtensionLength());
			return JC3ApiC3Tags.getAllTags(this.getcExtension().substring(0, length), null);
		}
		return null;
	}


	public static JC3ApiC3RspnExt fromC3Rspn(JC3ApiC3Rspn c3rspn) {
		// A null response converts to null, which also makes safecastC3Rspn return null for null
		// input.
		if (c3rspn == null) return null;
		// Copies the source's raw frame bytes from offset 0; the new buffer must be at least as
		// long as the source or System.arraycopy throws, and bytes past the source length keep
		// what the no-argument constructor put there.
		byte[] buffer = toBuffer(c3rspn);
		JC3ApiC3RspnExt tmp = new JC3ApiC3RspnExt();
		System.arraycopy(buffer, 0, tmp.getBuffer(), 0, buffer.length);
		// These four values are carried over through their setters, in addition to the raw bytes.
		tmp.setApdu(c3rspn.getApdu());
		tmp.setJson(c3rspn.getJson());
		tmp.setCustomerTicket(c3rspn.getCustomerTicket());
		tmp.setMerchantTicket(c3rspn.getMerchantTicket());
		return tmp;
	}
	public static JC3ApiC3RspnExt safecastC3Rspn(JC3ApiC3Rspn c3rspn) {
		// An instance that is already extended is returned as is, so changes through the result
		// affect the caller's object; any other response is copied into a new object.
		if (c3rspn instanceof JC3ApiC3RspnExt) return (JC3ApiC3RspnExt)c3rspn;
		return fromC3Rspn(c3rspn);
	}

	@Override
	public String getcNumAuto() {
		// The parent's authorization number wins unless it starts with "Z"; then a non-null
		// authorization-number tag from the extension replaces it, and if that tag is absent the
		// "Z" value is still returned.
		String auto = super.getcNumAuto();
		String tmp = auto.startsWith("Z")? this.getcExtensionAuthorizationNumber(): null;
		return (tmp != null)? tmp: auto;
	}

	@Override
	public boolean isElectronicMealVoucherCard() {
		// The extension flag overrides the parent's rule: "1" gives true, any other present value
		// gives false, and only a missing flag falls back to the parent.
		String ticketRestaurant = this.getcExtensionElectronicMealVoucherFlag();
		if (ticketRestaurant == null) return super.isElectronicMealVoucherCard();
		return ticketRestaurant.equals("1");
	}

	//
	// Extended fields
	//

	public String getcOtherAmount() {
		// cOtherAmount occupies 12 characters at offset 439 and, like the fields below, lives at a
		// fixed position independent of the TLV area.
		return this.getField(JC3ApiC3RspnExtFields.C3RSPN_EXT_FIELD_COTHERAMOUNT);
	}
	public void setcOtherAmount(String value) {
		this.setField(JC3ApiC3RspnExtFields.C3RSPN_EXT_FIELD_COTHERAMOUNT, value);
	}

	public String getcOfflineTrnsStored() {
		return this.getField(JC3ApiC3RspnExtFields.C3RSPN_EXT_FIELD_COFFLINETRNSSTORED);
	}
	public void setcOfflineTrnsStored(String value) {
		this.setField(JC3ApiC3RspnExtFields.C3RSPN_EXT_FIELD_COFFLINETRNSSTORED, value);
	}

	public String getcExtendedFields() {
		// Holds "1" when the extension header is active; setTagValueToExtension writes it on every
		// successful append.
		return this.getField(JC3ApiC3RspnExtFields.C3RSPN_EXT_FIELD_CEXTENDEDFIELDS);
	}
	public void setcExtendedFields(String value) {
		this.setField(JC3ApiC3RspnExtFields.C3RSPN_EXT_FIELD_CEXTENDEDFIELDS, value);
	}

	public String getcExtendedLength() {
		// Must equal "0512" for tags to be read; 512 is the size of the block from offset 512 to
		// the end of the frame: 1 type character, 3 length digits and 508 extension characters.
		return this.getField(JC3ApiC3RspnExtFields.C3RSPN_EXT_FIELD_CEXTENDEDLENGTH);
	}
	public void setcExtendedLength(String value) {
		this.setField(JC3ApiC3RspnExtFields.C3RSPN_EXT_FIELD_CEXTENDEDLENGTH, value);
	}

	@Override
	public String getFFU() {
		// Overridden so FFU resolves to this class's 55-character area at offset 457, which ends
		// exactly where cExtensionType starts at 512.
		return this.getField(JC3ApiC3RspnExtFields.C3RSPN_EXT_FIELD_FFU);
	}
	@Override
	public void setFFU(String value) {
		this.setField(JC3ApiC3RspnExtFields.C3RSPN_EXT_FIELD_FFU, value);
	}


	//
	// Extended fields (simple TLV format)
	//

	public String getcExtensionType() {
		// Must be "^" for the area to count as simple TLV in both iscExtensionParsable and
		// iscExtensionOverflow.
		return this.getField(JC3ApiC3RspnExtFields.C3RSPN_EXT_FIELD_CEXTENSIONTYPE);
	}
	public void setcExtensionType(String value) {
		this.setField(JC3ApiC3RspnExtFields.C3RSPN_EXT_FIELD_CEXTENSIONTYPE, value);
	}

	public String getcExtensionLength() {
		// Three decimal digits giving how many of the 508 cExtension characters are in use; every
		// parseInt of it in this class runs only after an isN check.
		return this.getField(JC3ApiC3RspnExtFields.C3RSPN_EXT_FIELD_CEXTENSIONLENGTH);
	}
	public void setcExtensionLength(String value) {
		this.setField(JC3ApiC3RspnExtFields.C3RSPN_EXT_FIELD_CEXTENSIONLENGTH, value);
	}

	public int getcExtensionOffset() {
		// Absolute frame offset 516; hide areas are built with it and the mask callback subtracts
		// it again to get positions within the field.
		return JC3ApiC3RspnExtFields.C3RSPN_EXT_FIELD_CEXTENSION.getOffset();
	}
	public String getcExtension() {
		// Returns the whole 508-character field; readers cut it to cExtensionLength before
		// parsing.
		return this.getField(JC3ApiC3RspnExtFields.C3RSPN_EXT_FIELD_CEXTENSION);
	}
	public void setcExtension(String value) {
		this.setField(JC3ApiC3RspnExtFields.C3RSPN_EXT_FIELD_CEXTENSION, value);
	}

	/**
	 * True only when all four header fields match: flag "1", extended length "0512", type "^", and
	 * a numeric used length of at most 508. The isN test runs before parseInt, so a non-numeric
	 * length yields false rather than NumberFormatException. Example: "045" passes, "600" fails.
	 */
	protected boolean iscExtensionParsable() {
		return (this.getcExtendedFields().equals(EXTENDED_FIELDS_ENABLED) &&
				this.getcExtendedLength().equals(EXTENDED_LENGTH_CURRENT) &&
				this.getcExtensionType().equals(EXTENSION_TYPE_SIMPLETLV) && JC3ApiUtils.isN(this.getcExtensionLength()) &&
				Integer.parseInt(this.getcExtensionLength()) <= JC3ApiC3RspnExtFields.C3RSPN_EXT_FIELD_CEXTENSION.getLength());
	}
	/**
	 * Same header checks, but true when the declared length exceeds 508, e.g. "600". A frame whose
	 * header does not match is neither parsable nor overflowing, so both methods can be false at
	 * once.
	 */
	protected boolean iscExtensionOverflow() {
		return (this.getcExtendedFields().equals(EXTENDED_FIELDS_ENABLED) &&
				this.getcExtendedLength().equals(EXTENDED_LENGTH_CURRENT) &&
				this.getcExtensionType().equals(EXTENSION_TYPE_SIMPLETLV) && JC3ApiUtils.isN(this.getcExtensionLength()) &&
				Integer.parseInt(this.getcExtensionLength()) > JC3ApiC3RspnExtFields.C3RSPN_EXT_FIELD_CEXTENSION.getLength());
	}
	/**
	 * Appends one encoded TLV string after the used part of cExtension and, on success, rewrites
	 * all four header fields.
	 */
	protected void setTagValueToExtension(String tagValue) {
		String prevValue;
		int prevLength;
		// A non-numeric or overflowing length means the area is treated as empty, so whatever
		// cExtension held before is overwritten by the new tag alone.
		if (JC3ApiUtils.isN(this.getcExtensionLength()) &&
				Integer.parseInt(this.getcExtensionLength()) <= JC3ApiC3RspnExtFields.C3RSPN_EXT_FIELD_CEXTENSION.getLength()) {
			// The old used part is kept as a prefix so earlier tags stay in place and the new one
			// goes after them.
			prevLength = Integer.parseInt(this.getcExtensionLength());
			prevValue = this.getcExtension().substring(0, prevLength);
		}
		else {
			prevLength = 0;
			prevValue = "";
		}
		// A tag that does not fit in the remaining space leaves the frame unchanged and raises
		// nothing. Example: with 500 characters used, 508 - 500 = 8, so a 10-character tag is not
		// written.
		if (tagValue.length() <= JC3ApiC3RspnExtFields.C3RSPN_EXT_FIELD_CEXTENSION.getLength() - prevValue.length()) {
			this.setcExtension(prevValue + tagValue);
			int length = prevLength + tagValue.length();
			// The header is set on each successful append, so the first tag written to an empty
			// frame also makes it parsable.
			this.setcExtendedFields(EXTENDED_FIELDS_ENABLED);
			this.setcExtendedLength(EXTENDED_LENGTH_CURRENT);
			this.setcExtensionType(EXTENSION_TYPE_SIMPLETLV);
			// The used length is written as three zero-padded digits: 40 used plus a 12-character
			// tag gives 52 and the string "052"; the 508 maximum still fits in three digits.
			this.setcExtensionLength(String.format("%0" + 3 + "d", length));
		}
	}
	protected void setTagValueToExtension(JC3ApiC3Tags tag, String value) {
		// JC3ApiC3Tags.setTag builds the TLV string for this tag and value; the string-based
		// overload then appends it.
		this.setTagValueToExtension(JC3ApiC3Tags.setTag(tag, value));
	}
	public static void setcExtensionMultipleTags(JC3ApiC3RspnExt c3req, List<JC3ApiC3TagValue> taglist, Logger log) {
		// A null or empty list changes nothing; otherwise tags are appended in list order, each
		// subject to the space check, and the info line follows each call whether or not the tag
		// fit.
		if (taglist != null && !taglist.isEmpty()) {
			for (JC3ApiC3TagValue tag: taglist) {
				c3req.setTagValueToExtension(tag.getTag(), tag.getValue());
				if (log != null) log.info("Add " + tag.getTag().toString() + " value `" + tag.getValue() + "'");
			}
		}
	}

	public String getcExtensionMaximumOfflineTransactions() {
		// Single-valued tags below read through getFirstTagValueFromExtension and write through
		// setTagValueToExtension, which appends: setting the same tag again adds another entry
		// after the earlier one rather than replacing it.
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_MAXIMUM_OFFLINE_TRANSACTIONS);
	}
	public void setcExtensionMaximumOfflineTransactions(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_MAXIMUM_OFFLINE_TRANSACTIONS, value);
	}

	public String getcExtensionCashbackAmount() {
		// Looks for the tag at top level first, then inside the application-specific tag's nested
		// TLV; null when neither holds it.
		String value = this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_CASHBACK_AMOUNT);
		return (value != null)? value: this.getcExtensionApplicationSpecificTag(JC3ApiC3Tags.C3TAG_CASHBACK_AMOUNT);
	}
	public void setcExtensionCashbackAmount(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_CASHBACK_AMOUNT, value);
	}

	public String getcExtensionSupplementaryAmount() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_SUPPLEMENTARY_AMOUNT);
	}
	public void setcExtensionSupplementaryAmount(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_SUPPLEMENTARY_AMOUNT, value);
	}

	public String getcExtensionCardholderLanguage() {
		// Same two-level lookup as getcExtensionCashbackAmount.
		String value = this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_CARDHOLDER_LANGUAGE);
		return (value != null)? value: this.getcExtensionApplicationSpecificTag(JC3ApiC3Tags.C3TAG_CARDHOLDER_LANGUAGE);
	}
	public void setcExtensionCardholderLanguage(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_CARDHOLDER_LANGUAGE, value);
	}

	public String getcExtensionPreselectedAcquirer() {
		String value = this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_PRE_SELECTED_ACQUIRER);
		return (value != null)? value: this.getcExtensionApplicationSpecificTag(JC3ApiC3Tags.C3TAG_PRE_SELECTED_ACQUIRER);
	}
	public void setcExtensionPreselectedAcquirer(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_PRE_SELECTED_ACQUIRER, value);
	}

	public String getcExtensionPanDigestAlgorithm() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_PAN_DIGEST_ALGORITHM);
	}
	public void setcExtensionPanDigestAlgorithm(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_PAN_DIGEST_ALGORITHM, value);
	}

	public String getcExtensionPanDigest() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_PAN_DIGEST);
	}
	public void setcExtensionPanDigest(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_PAN_DIGEST, value);
	}

	// token offline is an alias for a PAN digest
	public String getcExtensionTokenOffline() {
		return this.getcExtensionPanDigest();
	}
	public void setcExtensionTokenOffline(String value) {
		this.setcExtensionPanDigest(value);
	}

	// same applies for its algorithm
	public String getcExtensionTokenOfflineAlgorithm() {
		return this.getcExtensionPanDigestAlgorithm();
	}
	public void setcExtensionTokenOfflineAlgorithm(String value) {
		this.setcExtensionPanDigestAlgorithm(value);
	}

	// same applies for its algorithm (enum)
	public JC3ApiConstants.C3TokenOfflineAlgorithms getcExtensionTokenOfflineAlgorithmEnum() {
		// Converts the stored algorithm string to its enum constant through findAlgorithm.
		return JC3ApiConstants.C3TokenOfflineAlgorithms.findAlgorithm(this.getcExtensionTokenOfflineAlgorithm());
	}
	public void setcExtensionTokenOfflineAlgorithmEnum(JC3ApiConstants.C3TokenOfflineAlgorithms algo) {
		// A null enum is ignored, so no tag is appended.
		if (algo != null) this.setcExtensionTokenOfflineAlgorithm(algo.getAlgorithm());
	}

	public String getcExtensionTokenFlagIndicator() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_TOKEN_FLAG_INDICATOR);
	}
	public void setcExtensionTokenFlagIndicator(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_TOKEN_FLAG_INDICATOR, value);
	}

	// token CRM is an alias for a PAN when the token flag indicator is set
	public String getcExtensionTokenCRM() {
		String value = this.getcExtensionTokenFlagIndicator();
		// The PAN field only counts as a CRM token when the token flag tag is exactly "1";
		// otherwise null.
		return (value != null && value.equals("1"))? this.getcPan(): null;
	}
	public void setcExtensionTokenCRM(String value) {
		// The flag is appended first and cPan is then overwritten; if the flag does not fit in the
		// extension, the PAN is still set.
		this.setcExtensionTokenFlagIndicator("1");
		this.setcPan(value);
	}

	public String getcExtensionBinInformationValue() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_BIN_INFORMATION_VALUE);
	}
	public void setcExtensionBinInformationValue(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_BIN_INFORMATION_VALUE, value);
	}

	public String getcExtensionBinInformationDescription() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_BIN_INFORMATION_DESCRIPTION);
	}
	public void setcExtensionBinInformationDescription(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_BIN_INFORMATION_DESCRIPTION, value);
	}

	public String getcExtensionIso2Alternative() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_ISO2_ALTERNATIVE);
	}
	public void setcExtensionIso2Alternative(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_ISO2_ALTERNATIVE, value);
	}

	public String getcExtensionCardHolderName() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_CARDHOLDER_NAME);
	}
	public void setcExtensionCardHolderName(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_CARDHOLDER_NAME, value);
	}

	public String getcExtensionApplicationSpecificTag() {
		// The raw application-specific tag value, itself a string of nested TLV entries.
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_C3RSPN_APPLICATION_SPECIFIC_TAG);
	}
	public String getcExtensionApplicationSpecificTag(JC3ApiC3Tags tag) {
		// Reads the whole application-specific tag, parses its value as nested TLV and returns the
		// first value of the requested tag; null when either level is missing.
		String app = this.getcExtensionApplicationSpecificTag();
		if (app != null) {
			String[] tags = JC3ApiC3Tags.getTag(tag, app);
			if (tags != null) return tags[0];
		}
		return null;
	}
	/**
	 * Collects chunks given to setcExtensionApplicationSpecificTag until a call marks the last
	 * one; null between sequences.
	 */
	private String applicationSpecificTag_;
	public void setcExtensionApplicationSpecificTag(String value, boolean isLastTag) {
		// The first chunk of a sequence starts from an empty string.
		if (applicationSpecificTag_ == null) applicationSpecificTag_ = "";
		applicationSpecificTag_ += value;
		if (isLastTag) {
			// Only the final call writes, so the whole concatenation is appended as one tag under
			// one space check; chunks passed without a final call are never written.
			this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_C3RSPN_APPLICATION_SPECIFIC_TAG, applicationSpecificTag_);
			// Reset so the next sequence starts fresh.
			applicationSpecificTag_ = null;
		}
	}
	public void setcExtensionApplicationSpecificTag(String value) {
		// A single value is treated as a complete one-chunk sequence; any chunks still pending
		// from earlier calls are put in front of it.
		this.setcExtensionApplicationSpecificTag(value, true);
	}

	public String getcExtensionePayAcquirerTransactionID() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_EPAY_ACQUIRER_TRANSACTION_ID);
	}
	public void setcExtensionePayAcquirerTransactionID(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_EPAY_ACQUIRER_TRANSACTION_ID, value);
	}

	public String getcExtensionP2PEKsn() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_P2PE_KSN);
	}
	public void setcExtensionP2PEKsn(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_P2PE_KSN, value);
	}

	public String getcExtensionIso1() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_ISO1);
	}
	public void setcExtensionIso1(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_ISO1, value);
	}

	public String getcExtensionP2PEBitmap() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_P2PE_BITMAP);
	}
	public void setcExtensionP2PEBitmap(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_P2PE_BITMAP, value);
	}

	public String getcExtensionEncryptedCVV() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_ENCRYPTED_CVV);
	}
	public void setcExtensionEncryptedCVV(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_ENCRYPTED_CVV, value);
	}

	public String getcExtensionTruncatedPan() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_TRUNCATED_PAN);
	}
	public void setcExtensionTruncatedPan(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_TRUNCATED_PAN, value);
	}

	public String getcExtensionFullVASPan() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_FULL_VAS_PAN);
	}
	public void setcExtensionFullVASPan(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_FULL_VAS_PAN, value);
	}

	public String getcExtensionAcquirerID() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_ACQUIRER_ID);
	}
	public void setcExtensionAcquirerID(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_ACQUIRER_ID, value);
	}

	public String getcExtensionVUNumber() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_VU_NUMBER);
	}
	public void setcExtensionVUNumber(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_VU_NUMBER, value);
	}

	public String getcExtensionCustomerReference() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_CUSTOMER_REFERENCE);
	}
	public void setcExtensionCustomerReference(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_CUSTOMER_REFERENCE, value);
	}

	public String getcExtensionCustomerType() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_CUSTOMER_TYPE);
	}
	public void setcExtensionCustomerType(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_CUSTOMER_TYPE, value);
	}

	public String getcExtensionAuthorizationNumber() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_AUTHORIZATION_NUMBER);
	}
	public void setcExtensionAuthorizationNumber(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_AUTHORIZATION_NUMBER, value);
	}

	public String getcExtensionDueDate() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_DUE_DATE);
	}
	public void setcExtensionDueDate(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_DUE_DATE, value);
	}

	public String getcExtensionBalance() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_BALANCE);
	}
	public void setcExtensionBalance(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_BALANCE, value);
	}

	public String getcExtensionApplicationIdentifier() {
		String value = this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_APPLICATION_IDENTIFIER);
		return (value != null)? value: this.getcExtensionApplicationSpecificTag(JC3ApiC3Tags.C3TAG_APPLICATION_IDENTIFIER);
	}
	public void setcExtensionApplicationIdentifier(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_APPLICATION_IDENTIFIER, value);
	}

	public String getcExtensionApplicationLabel() {
		String value = this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_APPLICATION_LABEL);
		return (value != null)? value: this.getcExtensionApplicationSpecificTag(JC3ApiC3Tags.C3TAG_APPLICATION_LABEL);
	}
	public void setcExtensionApplicationLabel(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_APPLICATION_LABEL, value);
	}

	public String getcExtensionEFTSessionNumber() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_EFT_SESSION_NUMBER);
	}
	public void setcExtensionEFTSessionNumber(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_EFT_SESSION_NUMBER, value);
	}

	public String getcExtensionIssuerName() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_ISSUER_NAME);
	}
	public void setcExtensionIssuerName(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_ISSUER_NAME, value);
	}

	public String getcExtensionAcquirerName() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_ACQUIRER_NAME);
	}
	public void setcExtensionAcquirerName(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_ACQUIRER_NAME, value);
	}

	public String getcExtensionTerminalBatch() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_TERMINAL_BATCH);
	}
	public void setcExtensionTerminalBatch(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_TERMINAL_BATCH, value);
	}

	public String getcExtensionReceiptNumberStart() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_RECEIPT_NUMBER_START);
	}
	public void setcExtensionReceiptNumberStart(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_RECEIPT_NUMBER_START, value);
	}

	public String getcExtensionReceiptNumberEnd() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_RECEIPT_NUMBER_END);
	}
	public void setcExtensionReceiptNumberEnd(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_RECEIPT_NUMBER_END, value);
	}

	public String getcExtensionSIBSA059IssuerName() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_SIBS_A059_ISSUER_NAME);
	}
	public void setcExtensionSIBSA059IssuerName(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_SIBS_A059_ISSUER_NAME, value);
	}

	public String getcExtensionSIBSA092SAN() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_SIBS_A092_SAN);
	}
	public void setcExtensionSIBSA092SAN(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_SIBS_A092_SAN, value);
	}

	public String getcExtensionSIBSA095Amount() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_SIBS_A095_AMOUNT);
	}
	public void setcExtensionSIBSA095Amount(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_SIBS_A095_AMOUNT, value);
	}

	public String getcExtensionTerminalID() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_TERMINAL_ID);
	}
	public void setcExtensionTerminalID(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_TERMINAL_ID, value);
	}

	public String getcExtensionAcquirerHostDown() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_ACQUIRER_HOST_DOWN);
	}
	public void setcExtensionAcquirerHostDown(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_ACQUIRER_HOST_DOWN, value);
	}

	public String getcExtensionPASSCustomerID() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_PASS_CUSTOMER_ID);
	}
	public void setcExtensionPASSCustomerID(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_PASS_CUSTOMER_ID, value);
	}

	public String getcExtensionPaymentID() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID);
	}
	public void setcExtensionPaymentID(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID, value);
	}

	public String getcExtensionTextToDisplay() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_TEXT_TO_DISPLAY);
	}
	public void setcExtensionTextToDisplay(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_TEXT_TO_DISPLAY, value);
	}

	public String getcExtensionIssuerReference() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_ISSUER_REFERENCE);
	}
	public void setcExtensionIssuerReference(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_ISSUER_REFERENCE, value);
	}

	public String getcExtensionLoyaltyCustomerIdentifier(String tag) {
		// swipe cards: DF71 / smart cards: DF71 and/or DF72 (or the given tag), Apple VAS and MLM: whole final select response
		JC3ApiConstants.C3LoyaltyFormFactors ff = this.getcExtensionLoyaltyFormFactorEnum();
		// Returns null when the form-factor lookup yields no enum.
		if (ff == null) return null;
		String track = null;
		if (ff == JC3ApiConstants.C3LoyaltyFormFactors.C3_LOYALTYFORMFACTOR_SWIPE_CARD ||
				ff == JC3ApiConstants.C3LoyaltyFormFactors.C3_LOYALTYFORMFACTOR_SMART_CARD ||
				ff == JC3ApiConstants.C3LoyaltyFormFactors.C3_LOYALTYFORMFACTOR_CONTACTLESS_CARD ||
				ff == JC3ApiConstants.C3LoyaltyFormFactors.C3_LOYALTYFORMFACTOR_APPLE_VAS ||
				ff == JC3ApiConstants.C3LoyaltyFormFactors.C3_LOYALTYFORMFACTOR_MOBILE_MLM) {
			// All five handled form factors start from the final select response tags,
			// concatenated in order into one hex string; without them there is nothing to decode.
			String[] tags = this.getcExtensionFinalSelectResponseTags();
			if (tags == null) return null;
			track = "";
			for (String t: tags) track += t;
		}
		// Card form factors treat that string as EMV TLV and decode the first matching customer
		// tag; Apple VAS and MLM use the raw string below.
		if (ff == JC3ApiConstants.C3LoyaltyFormFactors.C3_LOYALTYFORMFACTOR_SWIPE_CARD ||
				ff == JC3ApiConstants.C3LoyaltyFormFactors.C3_LOYALTYFORMFACTOR_SMART_CARD ||
				ff == JC3ApiConstants.C3LoyaltyFormFactors.C3_LOYALTYFORMFACTOR_CONTACTLESS_CARD) {
			String[] tags;
			// Swipe cards only look at DF71 and ignore the tag argument.
			if (ff == JC3ApiConstants.C3LoyaltyFormFactors.C3_LOYALTYFORMFACTOR_SWIPE_CARD) {
				tags = new String[]{ "DF71" };
			}
			else {
				// Smart and contactless cards try DF71 then DF72, unless the caller names a single
				// tag.
				tags = (tag == null)? new String[]{ "DF71", "DF72" }: new String[]{ tag, };
			}
			// A null parse result ends the search with null.
			Map<String, String> fci = JC3ApiUtils.parseEMVTagsAHexString(track);
			if (fci == null) return null;
			for (String t: tags) {
				String ahex = fci.get(t);
				// A candidate tag that is missing or not hex is skipped and the next one is tried.
				if (ahex != null && JC3ApiUtils.isAhex(ahex)) {
					try {
						final byte[] array = ByteBuffer.createFromAhex(ahex).getArray();
						// The hex value is turned into bytes and then into text, which is returned
						// as the identifier.
						return JC3ApiUtils.bytes2String(array);
					}
					catch (Exception ignore) {
					}
					// Reached only when decoding threw; the loop stops here, so a later candidate
					// tag is not tried.
					break;
				}
			}
		}
		else if (ff == JC3ApiConstants.C3LoyaltyFormFactors.C3_LOYALTYFORMFACTOR_APPLE_VAS ||
				ff == JC3ApiConstants.C3LoyaltyFormFactors.C3_LOYALTYFORMFACTOR_MOBILE_MLM) {
			// The whole concatenated hex string is decoded as the identifier; an empty or non-hex
			// string gives null.
			if (track.length() > 0 && JC3ApiUtils.isAhex(track)) {
				try {
					final byte[] array = ByteBuffer.createFromAhex(track).getArray();
					return JC3ApiUtils.bytes2String(array);
				}
				catch (Exception ignore) {
				}
			}
		}
		// Reached when no candidate decoded, when decoding failed, or for form factors outside the
		// five handled above.
		return null;
	}
	public String getcExtensionLoyaltyCustomerIdentifier() {
		String value = this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_LOYALTY_CUSTOMER_IDENTIFIER);
		// An explicit identifier tag takes precedence; the value is derived from the final select
		// response only when it is absent.
		return (value != null)? value: this.getcExtensionLoyaltyCustomerIdentifier(null);
	}
	public void setcExtensionLoyaltyCustomerIdentifier(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_LOYALTY_CUSTOMER_IDENTIFIER, value);
	}

	public String getcExtensionHomeDeliveryReference() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_HOME_DELIVERY_REFERENCE);
	}
	public void setcExtensionHomeDeliveryReference(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_HOME_DELIVERY_REFERENCE, value);
	}

	public String[] getcExtensionMonextTlvBuffer() {
		// Repeatable tag: all occurrences come back as an array, or null when the area is not
		// parsable.
		return this.getAllTagValuesFromExtension(JC3ApiC3Tags.C3TAG_MONEXT_TLV_BUFFER);
	}
	public void setcExtensionMonextTlvBuffer(String value) {
		// Repeatable tags are written through the parent's setRepeatableTagValueToExtension rather
		// than the single-tag append here.
		this.setRepeatableTagValueToExtension(JC3ApiC3Tags.C3TAG_MONEXT_TLV_BUFFER, value);
	}

	public String getcExtensionMerchantNumber() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_MERCHANT_NUMBER);
	}
	public void setcExtensionMerchantNumber(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_MERCHANT_NUMBER, value);
	}

	public String getcExtensionPinTries() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_PIN_TRIES);
	}
	public void setcExtensionPinTries(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_PIN_TRIES, value);
	}

	public String getcExtensionPinBlock() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_PIN_BLOCK);
	}
	public void setcExtensionPinBlock(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_PIN_BLOCK, value);
	}

	public String getcExtensionDonationAmount() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_DONATION_AMOUNT);
	}
	public void setcExtensionDonationAmount(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_DONATION_AMOUNT, value);
	}

	public String getcExtensionElectronicMealVoucherMaximumAmount() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_ELECTRONIC_MEAL_VOUCHER_MAXIMUM_AMOUNT);
	}
	public void setcExtensionElectronicMealVoucherMaximumAmount(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_ELECTRONIC_MEAL_VOUCHER_MAXIMUM_AMOUNT, value);
	}

	public String getcExtensionElectronicMealVoucherFlag() {
		String value = this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_ELECTRONIC_MEAL_VOUCHER_FLAG);
		return (value != null)? value: this.getcExtensionApplicationSpecificTag(JC3ApiC3Tags.C3TAG_ELECTRONIC_MEAL_VOUCHER_FLAG);
	}
	public void setcExtensionElectronicMealVoucherFlag(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_ELECTRONIC_MEAL_VOUCHER_FLAG, value);
	}

	public String getcExtensionMessageStep() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_MESSAGE_STEP);
	}
	public void setcExtensionMessageStep(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_MESSAGE_STEP, value);
	}

	public JC3ApiConstants.C3MessageSteps getcExtensionMessageStepEnum() {
		return JC3ApiConstants.C3MessageSteps.findStep(this.getcExtensionMessageStep());
	}
	public void setcExtensionMessageStepEnum(JC3ApiConstants.C3MessageSteps step) {
		if (step != null) this.setcExtensionMessageStep(step.getMessageStep());
	}

	public String getcExtensionHostResponseCode() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_HOST_RESPONSE_CODE);
	}
	public void setcExtensionHostResponseCode(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_HOST_RESPONSE_CODE, value);
	}

	public String getcExtensionHostTransactionID() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_HOST_TRANSACTION_ID);
	}
	public void setcExtensionHostTransactionID(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_HOST_TRANSACTION_ID, value);
	}

	public String getcExtensionEAN13() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_EAN13);
	}
	public void setcExtensionEAN13(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_EAN13, value);
	}

	public String getcExtensionUnsolicitedCardReadData() {
		String value = this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_UNSOLICITED_CARD_READ_DATA);
		if (value != null) {
			// A value of five slashes gets seven more in front, giving twelve slashes with all
			// leading fields empty.
			if (value.equals("/////")) value = "///////" + value;
			else {
				// reformat underlying track fields
				String tmp = "//" + this.getcPan() + "/" + this.getcEntryMode().trim() + "/" + this.getcUserData1().trim() +
						"/" + this.getcDateFinValidite().trim() + "/" + this.getcUserData2().trim() +
						"/" + value;
				// Other values are rebuilt as slash-separated track fields from the fixed frame
				// fields, with only the PAN left untrimmed: PAN "P", entry mode "E ", user data 1
				// "U1", expiry "D", user data 2 "U2" and tag value "T" give "//P/E/U1/D/U2/T".
				value = tmp;
			}
		}
		// Null when the tag is absent; the fixed fields are not read in that case.
		return value;
	}
	public void setcExtensionUnsolicitedCardReadData(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_UNSOLICITED_CARD_READ_DATA, value);
	}

	public String[] getcExtensionICCRelatedData() {
		return this.getAllTagValuesFromExtension(JC3ApiC3Tags.C3TAG_ICC_RELATED_DATA);
	}
	public void setcExtensionICCRelatedData(String value) {
		this.setRepeatableTagValueToExtension(JC3ApiC3Tags.C3TAG_ICC_RELATED_DATA, value);
	}

	public String[] getcExtensionFinalSelectResponseTags() {
		return this.getAllTagValuesFromExtension(JC3ApiC3Tags.C3TAG_FINAL_SELECT_RESPONSE_TAGS);
	}
	public void setcExtensionFinalSelectResponseTags(String value) {
		this.setRepeatableTagValueToExtension(JC3ApiC3Tags.C3TAG_FINAL_SELECT_RESPONSE_TAGS, value);
	}

	public String getcExtensionDiscountAmount() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_DISCOUNT_AMOUNT);
	}
	public void setcExtensionDiscountAmount(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_DISCOUNT_AMOUNT, value);
	}

	public String getcExtensionDccCurrencyNbFractionDigits() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_DCC_CURRENCY_NB_FRACTION_DIGITS);
	}
	public void setcExtensionDccCurrencyNbFractionDigits(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_DCC_CURRENCY_NB_FRACTION_DIGITS, value);
	}

	public String getcExtensionDccCurrencyAlphaCode() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_DCC_CURRENCY_ALPHA_CODE);
	}
	public void setcExtensionDccCurrencyAlphaCode(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_DCC_CURRENCY_ALPHA_CODE, value);
	}

	public String getcExtensionDccCommission() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_DCC_COMMISSION);
	}
	public void setcExtensionDccCommission(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_DCC_COMMISSION, value);
	}

	public String getcExtensionDccExchangeRate() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_DCC_EXCHANGE_RATE);
	}
	public void setcExtensionDccExchangeRate(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_DCC_EXCHANGE_RATE, value);
	}

	public String getcExtensionDccExchangeRateInv() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_DCC_EXCHANGE_RATE_INV);
	}
	public void setcExtensionDccExchangeRateInv(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_DCC_EXCHANGE_RATE_INV, value);
	}

	public String getcExtensionDccMarkup() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_DCC_MARKUP);
	}
	public void setcExtensionDccMarkup(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_DCC_MARKUP, value);
	}

	public String getcExtensionDccEntity() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_DCC_ENTITY);
	}
	public void setcExtensionDccEntity(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_DCC_ENTITY, value);
	}

	public String getcExtensionFinancialCustomerFee() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_FINANCIAL_CUSTOMER_FEE);
	}
	public void setcExtensionFinancialCustomerFee(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_FINANCIAL_CUSTOMER_FEE, value);
	}

	public String[] getcExtensionFinancialConditions() {
		return this.getAllTagValuesFromExtension(JC3ApiC3Tags.C3TAG_FINANCIAL_CONDITIONS);
	}
	public void setcExtensionFinancialConditions(String value) {
		this.setRepeatableTagValueToExtension(JC3ApiC3Tags.C3TAG_FINANCIAL_CONDITIONS, value);
	}

	public String getcExtensionFinancialTicket() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_FINANCIAL_TICKET);
	}
	public void setcExtensionFinancialTicket(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_FINANCIAL_TICKET, value);
	}

	public String getcExtensionLoyaltyUseCase() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_LOYALTY_USE_CASE);
	}
	public void setcExtensionLoyaltyUseCase(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_LOYALTY_USE_CASE, value);
	}

	public JC3ApiConstants.C3LoyaltyUseCases getcExtensionLoyaltyUseCaseEnum() {
		return JC3ApiConstants.C3LoyaltyUseCases.findUseCase(this.getcExtensionLoyaltyUseCase());
	}
	public void setcExtensionLoyaltyUseCaseEnum(JC3ApiConstants.C3LoyaltyUseCases useCase) {
		if (useCase != null) this.setcExtensionLoyaltyUseCase(useCase.getLoyaltyUseCase());
	}

	public String getcExtensionLoyaltyFormFactor() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_LOYALTY_FORM_FACTOR);
	}
	public void setcExtensionLoyaltyFormFactor(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_LOYALTY_FORM_FACTOR, value);
	}

	public JC3ApiConstants.C3LoyaltyFormFactors getcExtensionLoyaltyFormFactorEnum() {
		return JC3ApiConstants.C3LoyaltyFormFactors.findFormFactor(this.getcExtensionLoyaltyFormFactor());
	}
	public void setcExtensionLoyaltyFormFactorEnum(JC3ApiConstants.C3LoyaltyFormFactors formFactor) {
		if (formFactor != null) this.setcExtensionLoyaltyFormFactor(formFactor.getLoyaltyFormFactor());
	}

	public String getcExtensionHostTransmissionDateAndTime() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_HOST_TRANSMISSION_DATE_AND_TIME);
	}
	public void setcExtensionHostTransmissionDateAndTime(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_HOST_TRANSMISSION_DATE_AND_TIME, value);
	}

	public String getcExtensionSystemTraceAuditNumber() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_SYSTEM_TRACE_AUDIT_NUMBER);
	}
	public void setcExtensionSystemTraceAuditNumber(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_SYSTEM_TRACE_AUDIT_NUMBER, value);
	}

	public String getcExtensionSettlementDate() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_SETTLEMENT_DATE);
	}
	public void setcExtensionSettlementDate(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_SETTLEMENT_DATE, value);
	}

	public String getcExtensionTransactionProcessingFeeAmount() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_TRANSACTION_PROCESSING_FEE_AMOUNT);
	}
	public void setcExtensionTransactionProcessingFeeAmount(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_TRANSACTION_PROCESSING_FEE_AMOUNT, value);
	}

	public String[] getcExtensionAdditionalAmountsTags() {
		return this.getAllTagValuesFromExtension(JC3ApiC3Tags.C3TAG_ADDITIONAL_AMOUNTS);
	}
	public void setcExtensionAdditionalAmountsTags(String value) {
		this.setRepeatableTagValueToExtension(JC3ApiC3Tags.C3TAG_ADDITIONAL_AMOUNTS, value);
	}

	public String getcExtensionAuthorisingAgentInstitutionID() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_AUTHORISING_AGENT_INSTITUTION_ID);
	}
	public void setcExtensionAuthorisingAgentInstitutionID(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_AUTHORISING_AGENT_INSTITUTION_ID, value);
	}

	public String getcExtensionMerchantID() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_MERCHANT_ID);
	}
	public void setcExtensionMerchantID(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_MERCHANT_ID, value);
	}

	public String getcExtensionBankCode() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_BANK_CODE);
	}
	public void setcExtensionBankCode(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_BANK_CODE, value);
	}

	public String getcExtensionCardIdentifier() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_CARD_IDENTIFIER);
	}
	public void setcExtensionCardIdentifier(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_CARD_IDENTIFIER, value);
	}

	public String getcExtensionReceiptPrintingControl() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_RECEIPT_PRINTING_CONTROL);
	}
	public void setcExtensionReceiptPrintingControl(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_RECEIPT_PRINTING_CONTROL, value);
	}

	public JC3ApiConstants.C3ReceiptPrintingControls getcExtensionReceiptPrintingControlEnum() {
		return JC3ApiConstants.C3ReceiptPrintingControls.findPrintingControl(this.getcExtensionReceiptPrintingControl());
	}
	public void setcExtensionReceiptPrintingControlEnum(JC3ApiConstants.C3ReceiptPrintingControls printingControl) {
		if (printingControl != null) this.setcExtensionReceiptPrintingControl(printingControl.getReceiptPrintingControl());
	}
	@Override
	public boolean isCustomerTicketMandatory() {
		// When the receipt printing control tag maps to an enum it replaces the parent's rule: the
		// customer ticket is mandatory only if tickets are available, one is present and the
		// control says mandatory.
		JC3ApiConstants.C3ReceiptPrintingControls ctrl = this.getcExtensionReceiptPrintingControlEnum();
		if (ctrl == null) return super.isCustomerTicketMandatory();
		return isTicketAvailable() && this.getCustomerTicket() != null &&
				ctrl == JC3ApiConstants.C3ReceiptPrintingControls.C3_RECEIPTPRINTINGCONTROL_MANDATORY;
	}
	@Override
	public boolean isCustomerTicketOptional() {
		// Same override for the optional case; a set control cannot equal both constants, so this
		// and the mandatory check never both return true when the tag is present.
		JC3ApiConstants.C3ReceiptPrintingControls ctrl = this.getcExtensionReceiptPrintingControlEnum();
		if (ctrl == null) return super.isCustomerTicketOptional();
		return isTicketAvailable() && this.getCustomerTicket() != null &&
				ctrl == JC3ApiConstants.C3ReceiptPrintingControls.C3_RECEIPTPRINTINGCONTROL_OPTIONAL;
	}
	public String getcExtensionSchemeReferenceData() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_SCHEME_REFERENCE_DATA);
	}
	public void setcExtensionSchemeReferenceData(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_SCHEME_REFERENCE_DATA, value);
	}

	public String getcExtensionPaDssC3ApiResponse() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_PADSS_C3API_RESPONSE);
	}
	public void setcExtensionPaDssC3ApiResponse(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_PADSS_C3API_RESPONSE, value);
	}

	public String getcExtensionC3LogsZipFile() {
		return this.getFirstTagValueFromExtension(JC3ApiC3Tags.C3TAG_C3LOGS_ZIPFILE);
	}
	public void setcExtensionC3LogsZipFile(String value) {
		this.setTagValueToExtension(JC3ApiC3Tags.C3TAG_C3LOGS_ZIPFILE, value);
	}

	//
	// VAS specific fields
	//

	public String getcExtensionVasSpecificTag(JC3ApiC3Tags tag) {
		// alias for getcExtensionApplicationSpecificTag
		return this.getcExtensionApplicationSpecificTag(tag);
	}
	public void setcExtensionVasSpecificTag(JC3ApiC3Tags tag, String value, boolean isLastTag) {
		// alias for setcExtensionApplicationSpecificTag
		this.setcExtensionApplicationSpecificTag(JC3ApiC3Tags.setTag(tag, value), isLastTag);
	}

	public String getcExtensionVasSerialNumber() {
		return this.getcExtensionVasSpecificTag(JC3ApiC3Tags.C3TAG_VAS_SERIAL_NUMBER);
	}
	public void setcExtensionVasSerialNumber(String value, boolean isLastTag) {
		// isLastTag is passed through, so a caller writes several VAS tags and sets it true only
		// on the last to append them all as one application-specific tag.
		this.setcExtensionVasSpecificTag(JC3ApiC3Tags.C3TAG_VAS_SERIAL_NUMBER, value, isLastTag);
	}
	public String getcExtensionVasDateTimeSale() {
		return this.getcExtensionVasSpecificTag(JC3ApiC3Tags.C3TAG_VAS_DATE_TIME_SALE);
	}
	public void setcExtensionVasDateTimeSale(String value, boolean isLastTag) {
		this.setcExtensionVasSpecificTag(JC3ApiC3Tags.C3TAG_VAS_DATE_TIME_SALE, value, isLastTag);
	}
	public String getcExtensionVasDateTimeDownload() {
		return this.getcExtensionVasSpecificTag(JC3ApiC3Tags.C3TAG_VAS_DATE_TIME_DOWNLOAD);
	}
	public void setcExtensionVasDateTimeDownload(String value, boolean isLastTag) {
		this.setcExtensionVasSpecificTag(JC3ApiC3Tags.C3TAG_VAS_DATE_TIME_DOWNLOAD, value, isLastTag);
	}
	public String getcExtensionVasDiscountCode() {
		return this.getcExtensionVasSpecificTag(JC3ApiC3Tags.C3TAG_VAS_DISCOUNT_CODE);
	}
	public void setcExtensionVasDiscountCode(String value, boolean isLastTag) {
		this.setcExtensionVasSpecificTag(JC3ApiC3Tags.C3TAG_VAS_DISCOUNT_CODE, value, isLastTag);
	}

	public String getcExtensionVasSupportIdentifier() {
		return this.getcExtensionVasSpecificTag(JC3ApiC3Tags.C3TAG_VAS_SUPPORT_IDENTIFIER);
	}
	public void setcExtensionVasSupportIdentifier(String value, boolean isLastTag) {
		this.setcExtensionVasSpecificTag(JC3ApiC3Tags.C3TAG_VAS_SUPPORT_IDENTIFIER, value, isLastTag);
	}

	//
	// PCI helpers
	//

	public void addcExtensionHideAreas(final List<JC3ApiUtils.IndexLength> hideAreas) {
		// Nothing is added unless the area is parsable, which also ensures the parseInt below gets
		// digits.
		if (!this.iscExtensionParsable()) return;
		// get all sensitive tags
		final List<JC3ApiC3Tags> sensitiveTags = new ArrayList<JC3ApiC3Tags>();
		// Sensitivity comes from each tag's own flag in JC3ApiC3Tags.
		for (JC3ApiC3Tags tag: JC3ApiC3Tags.values()) if (tag.isSensitive()) sensitiveTags.add(tag);
		// Called by getAllTags for each tag found in the used part of cExtension.
		JC3ApiC3Tags.GetTagCallback callback = new JC3ApiC3Tags.GetTagCallback() {
			@Override
			public void onTagFound(int index, String tag, String lenField, String value) {
				for (JC3ApiC3Tags sensitive: sensitiveTags) {
					// Matches on the tag text; the hidden area covers only the value. The index is
					// taken as the tag's start within cExtension, so index 10 with a 4-character
					// tag and 3-character length field gives absolute offset 516 + 10 + 4 + 3 =
					// 533.
					if (tag.equals(sensitive.getTag())) {
						/* add this area as sensitive */
						hideAreas.add(new JC3ApiUtils.IndexLength(JC3ApiC3RspnExt.this.getcExtensionOffset() +
								index + tag.length() + lenField.length(), value.length()));
						break;
					}
				}
			}
		};
		// Parses only the declared used part, like the tag readers.
		int length = Integer.parseInt(this.getcExtensionLength());
		JC3ApiC3Tags.getAllTags(this.getcExtension().substring(0, length), callback);
	}
	public static List<JC3ApiUtils.IndexLength> getcExtensionHideAreas(JC3ApiC3RspnExt c3rspn) {
		// make hide areas according to sensitivity of C3 tags
		List<JC3ApiUtils.IndexLength> hideAreas = new LinkedList<JC3ApiUtils.IndexLength>();
		// Fills a new list, left empty when the area is not parsable; each call builds its own
		// list, so callers may modify the entries, as the mask callback does.
		c3rspn.addcExtensionHideAreas(hideAreas);
		return hideAreas;
	}

	// JC3ApiC3RspnLite implementation
	@Override
	public boolean isApproved() {
		// Approval is decided from the C3 error number alone.
		return this.getcC3ErrorInt() == 0;
	}
	@Override
	public boolean isInitApproved() {
		// Compares the two user data fields as exact strings, including any padding.
		return this.isApproved() && this.getcUserData1().equals(this.getcUserData2());
	}
	@Override
	public String getErrorCode() {
		return this.getcC3ErrorStr();
	}
	@Override
	public String getResponseCode() {
		return this.getcResponseCodeStr();
	}
	@Override
	public String getStrError() {
		// Re-declared for JC3ApiC3RspnLite; the behaviour stays the parent's, as for the two
		// ticket getters below.
		return super.getStrError();
	}
	@Override
	public String getCustomerTicket() {
		return super.getCustomerTicket();
	}
	@Override
	public String getMerchantTicket() {
		return super.getMerchantTicket();
	}
	@Override
	public String getAmount() {
		return this.getcAmount();
	}
	@Override
	public String getCurrency() {
		return this.getcCurrencyCode();
	}
	@Override
	public JC3ApiConstants.C3CardTypes getCardType() {
		return this.getcCardTypeEnum();
	}
	@Override
	public String getAuthorizationNumber() {
		// Goes through the overridden getcNumAuto, so the "Z" replacement rule applies here too.
		return this.getcNumAuto();
	}
	@Override
	public String getReferenceData() {
		return this.getcNumDossier();
	}
	@Override
	public String getPAN() {
		// With the token flag at "1" the PAN field holds a CRM token, so the truncated PAN tag is
		// returned instead; with no flag or another value, cPan.
		String value = this.getcExtensionTokenFlagIndicator();
		return (value != null && value.equals("1"))? this.getcExtensionTruncatedPan(): this.getcPan();
	}
	@Override
	public String getExpiryDate() {
		return this.getcDateFinValidite();
	}
	@Override
	public String getTransactionDate() {
		return this.getcDateTrns();
	}
	@Override
	public String getTransactionTime() {
		return this.getcHeureTrns();
	}
	@Override
	public String getTokenOffline() {
		// Token offline is read from the PAN digest tag.
		return this.getcExtensionTokenOffline();
	}
	@Override
	public String getTokenCRM() {
		String value = this.getcExtensionTokenFlagIndicator();
		// Same rule as getcExtensionTokenCRM.
		return (value != null && value.equals("1"))? this.getcPan(): null;
	}
	@Override
	public String getPaymentID() {
		return this.getcExtensionPaymentID();
	}

	@Override
	protected int getC3RspnSize() {
		// 516 + 508: the frame ends where cExtension ends.
		return 1024;
	}

	@Override
	public JC3ApiC3RspnExt getFullRspn() {
		// Already the full extended response, so no conversion is needed.
		return this;
	}

	/**
	 * Log-masking callback for this frame; only cExtension gets tag-level masking, other fields
	 * follow the default callback.
	 */
	protected class MaskFieldC3RspnExtCallback extends MaskFieldDefaultCallback {

		@Override
		public String maskField(Logger logger, JC3ApiC3FrameFields field, String value) {
			// Compares by field name, so any field reporting the cExtension name is treated as the
			// extension area.
			if (field.getName().equals(JC3ApiC3RspnExtFields.C3RSPN_EXT_FIELD_CEXTENSION.getName())) {
				// mask the values of sensitive tags
				List<JC3ApiUtils.IndexLength> hideAreas = JC3ApiC3RspnExt.getcExtensionHideAreas(JC3ApiC3RspnExt.this);
				// Hide areas come from this frame's current content, not from the value argument,
				// so both must describe the same extension; with no sensitive tag found the
				// default masking applies.
				if (hideAreas.size() > 0) {
					// transform to relative indexes
					for (JC3ApiUtils.IndexLength area: hideAreas) area.setIndex(area.getIndex() - JC3ApiC3RspnExt.this.getcExtensionOffset());
					// Indexes were shifted back by 516 to positions inside the field value, so
					// masking runs from offset 0 of the value's bytes.
					try {
						return JC3ApiUtils.bytes2String(JC3ApiUtils.pciMaskBuffer(JC3ApiUtils.string2Bytes(value), hideAreas, 0));
					} catch (UnsupportedEncodingException e) {
						logger.warn("Failed to mask " + field.getName());
						// On encoding failure the field is logged as empty rather than in clear.
						return "";
					}
				}
			}
			return super.maskField(logger, field, value);
		}
	}

	/**
	 * Layout of the extended part of the frame: name, absolute offset and length per field, plus
	 * sensitivity and enum flags, all false here. Each field starts where the previous ends, from
	 * 439 to 1024, and that order is what getC3FrameFields appends.
	 */
	public static enum JC3ApiC3RspnExtFields implements JC3ApiC3FrameFields {

		// response fields
		C3RSPN_EXT_FIELD_COTHERAMOUNT("cOtherAmount", 439, 12, false, false),
		C3RSPN_EXT_FIELD_COFFLINETRNSSTORED("cOfflineTrnsStored", 451, 1, false, false),
		C3RSPN_EXT_FIELD_CEXTENDEDFIELDS("cExtendedFields", 452, 1, false, false),
		C3RSPN_EXT_FIELD_CEXTENDEDLENGTH("cExtendedLength", 453, 4, false, false),
		C3RSPN_EXT_FIELD_FFU("FFU", 457, 55, false, false),
		C3RSPN_EXT_FIELD_CEXTENSIONTYPE("cExtensionType", 512, 1, false, false),
		C3RSPN_EXT_FIELD_CEXTENSIONLENGTH("cExtensionLength", 513, 3, false, false),
		/**
		 * 508 is the cap checked by iscExtensionParsable and setTagValueToExtension.
		 */
		C3RSPN_EXT_FIELD_CEXTENSION("cExtension", 516, 508, false, false);

		/**
		 * All five values are set once by the constructor and only read afterwards.
		 */
		private String name_;
		private int offset_;
		private int length_;
		private boolean sensitive_;
		private boolean enumeration_;

		private JC3ApiC3RspnExtFields(String name, int offset, int length, boolean sensitive, boolean enumeration) {
			name_ =  name;
			offset_ =  offset;
			length_ =  length;
			sensitive_ =  sensitive;
			enumeration_ = enumeration;
		}

		@Override
		public String getName() {
			return name_;
		}
		@Override
		public int getOffset() {
			return offset_;
		}
		@Override
		public int getLength() {
			return length_;
		}
		@Override
		public boolean isSensitive() {
			return sensitive_;
		}
		@Override
		public boolean isEnum() {
			return enumeration_;
		}
	}

}
