package com.alnolix.fr.jsonc3api.command;

import static com.alnolix.fr.jc3api.JC3ApiConstants.C3Operations.C3_OPERATION_GENERIC_OPERATION;
import static com.alnolix.fr.jc3api.JC3ApiConstants.C3Operations.C3_OPERATION_TRANSPARENT_MODE_PRINT_BITMAP;
import static com.alnolix.fr.jc3api.JC3ApiConstants.C3Operations.C3_OPERATION_TRANSPARENT_MODE_PRINT_DOCUMENT;
import static com.alnolix.fr.jc3api.JC3ApiConstants.C3Operations.C3_OPERATION_TRANSPARENT_MODE_PRINT_TEXT;
import static com.alnolix.fr.jc3api.JC3ApiConstants.C3TenderTypes.C3_TENDERTYPE_VAS;

import com.alnolix.fr.jc3api.JC3ApiC3Cmde;
import com.alnolix.fr.jc3api.JC3ApiC3CmdeExt;
import com.alnolix.fr.jc3api.JC3ApiC3Tags;
import com.alnolix.fr.jc3api.JC3ApiConstants;
import com.alnolix.fr.jc3api.JC3ApiConstants.C3CardReaders;
import com.alnolix.fr.jc3api.JC3ApiConstants.C3FolderTypes;
import com.alnolix.fr.jc3api.JC3ApiConstants.C3Operations;
import com.alnolix.fr.jc3api.JC3ApiConstants.C3ReaderTypes;
import com.alnolix.fr.jc3api.JC3ApiConstants.VasServices;
import com.alnolix.fr.jc3api.JC3ApiUtils;
import com.alnolix.fr.jc3api.JC3ApiXChannelInfo;
import com.alnolix.fr.jsonc3api.Body;
import com.alnolix.fr.jsonc3api.Enums.CardReaders;
import com.alnolix.fr.jsonc3api.Enums.DataCaptureEntries;
import com.alnolix.fr.jsonc3api.Enums.FolderTypes;
import com.alnolix.fr.jsonc3api.Enums.ProtocolVersions;
import com.alnolix.fr.jsonc3api.Enums.VasServicesJson;
import com.alnolix.fr.jsonc3api.ExtTag;
import com.alnolix.fr.jsonc3api.Utils;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * C3Command body resource.
 * 
 */
public class C3CommandBody extends Body {

	/**
	 * Communication protocol with the C3 <br>
	 * First field of the C3 Frame.  
	 */
	private String cOperation;

	/**
	 * Tender Type <br>
	 * An integer specifying the tender type: Credit card, dual tender,...<br>
	 * Mandatory field. <br>
	 * Second field of the C3 Frame. 
	 */
	private String cTenderType;

	/**
	 * Terminal unique identifier<br> 
	 * Third field of the C3 Frame. 
	 */
	private String cTermNum;

	/**
	 * Transaction amount in cents.<br> 
	 * Integer, possibly signed.<br> 
	 * Fourth field of the C3 Frame. 
	 */
	private String cAmount; 

	/**
	 * Currency ISO code.<br>
	 * First field of the C3 Frame. 
	 */
	private String cCurrency; 

	/**
	 * UserData 1.<br>
	 * UserData 1 contains generic data that must be inserted in the C3 transaction file.<br>
	 * Sixth field of the C3 Frame. 
	 */
	private String cUsrData1; 

	/**
	 * UserData 2.<br>
	 * UserData 2 contains generic data that must be inserted in the C3 transaction file.<br>
	 * Seventh field of the C3 Frame. 
	 */
	private String cUsrData2;

	/**
	 * Force Authorization.<br>
	 * If true, the authorization will always be requested. <br>
	 * Optional argument (Default is false).<br> 
	 * Seventeenth field of the C3 Frame. 
	 */
	private Boolean forceAuthorization;

	/**
	 * Reader.<br>
	 * Optional argument. <br>
	 * Allows requesting a specific reader (Default is autodetection). 
	 * Eleventh field of the C3 Frame. 
	 */
	private CardReaders cardReader;

	/**
	 * Identifier of the currency indicated in the field cCurrency.<br>
	 * Defined by the ISO 3166. <br>
	 * Required when the host requires the currency code given either by the ALPHA_CODE 
	 * or NUMERIC_CODE ISO.<br> 
	 * Eighteenth field  of the C3 Frame. 
	 */
	private String cIso2; 

	/**
	 * Error on current transaction.<br>
	 * If no error, value will be empty. <br>
	 * Thirteenth field of the C3 Frame. 
	 */
	private String cC3Error;

	/**
	 * Transaction Result.<br> 
	 * Fourteenth field of the C3 Frame. 
	 */
	private String transactionResult;

	/**
	 * Sale Cancel.<br> 
	 * 0=No; 1=Yes.<br>
	 * Seventh field of the C3 Frame. 
	 */
	private String cCustomerPresent; 

	/**
	 * Amount of the cash in cents.<br>
	 * If null or omitted, the C3 will request its value. <br>
	 * Eighth field of the C3 Frame. 
	 */
	private String cCashNum; 

	/**
	 * Contains the raw data fetched on the MICR reader.<br>
	 * Fifth field of the C3 Frame. 
	 */
	private String cCmc7; 

	/**
	 * Data Capture Entry<br>
	 * Data Capture Entry.<br>
	 * Sixth field of the C3 Frame. 
	 */
	private DataCaptureEntries dataCaptureEntry; 

	/**
	 * VAS Service
	 * Second field of the C3 Frame. 
	 */
	private VasServicesJson vasService;

	/**
	 * VPS option.<br>
	 * If null, an automatic value will be sent to the C3: <br>
	 * - MONEO = "01" <br>
	 * - Mange Debout = "02" <br>
	 * - All other VAS Service = "" <br>
	 * Otherwise this parameter must be filled (see specification of 
	 * the VAS to know the accepted values). <br>
	 * Second field of the C3 Frame. 
	 */
	private String cOption; 

	/**
	 * Folder Type Endpoint to start the  tutorial mode.<br>
	 * Third field of the C3 Frame. 
	 */
	private FolderTypes folderType; 

	/**
	 * Invoice Number Folder number to resume in case of "Resumption".<br>
	 * Sixth field of the C3 Frame. 
	 */
	private String cFolderNumber;

	/**
	 * Ticket number Ticket number associated to the folder to resume in case of "Resumption".<br>
	 * Tenth field of the C3 Frame. 
	 */
	private String cTicketNumber;

	/**
	 * Start the VPA operation WITHOUT interaction with the banking server for a tutorial. <br>
	 * Test credit card numbers must be used.<br>
	 * 1 = Yes. <br>
	 * Omit otherwise.<br>
	 * Sixteenth field of the C3 Frame.
	 */
	private String cTutorialMode;

	/**
	 * The identifier from customer system.<br>
	 * Extension tag C3TAG_XCH_SALE_REFERENCE_ID.
	 */
	private String extSaleReferenceID;

	/**
	 * The payment identifier from customer system.<br>
	 * Extension tag C3TAG_XCH_PAYMENT_ID.
	 */
	private String extPaymentID;

	/**
	 * The merchant identifier when the terminal is shared.<br>
	 * Extension tag C3TAG_MERCHANT_NUMBER.
	 */
	private String extMerchantNumber;

	/**
	 * VAS support identifier, it is set manually put by the vendor application.<br>
	 * Extension tag C3CMDE_APPLICATION_SPECIFIC_TAG. 
	 */
	private String extVasBarcode;

	/**
	 * Ticket to print in text.<br>
	 * Extension tag C3CMDE_TICKET.
	 */
	private String extTicketTxt;

	/**
	 * Ticket to print in binary.<br>
	 * Extension tag C3CMDE_TICKET.
	 */
	private String extTicketBin;

	/**
	 *  Extended transcoding, this specifies additional data to the C3.<br>
	 *  Extension tag C3CMDE_JSON.
	 */
	private String extJson;

	/**
	 * Extended tags and their values.<br>
	 * Extension tag C3CMDE_EXTENDED_TAGS.</br>
	 */
	private ExtTag[] extTags;

	/**
	 * Returns the communication protocol with the C3.
	 * @return The communication protocol with the C3.
	 * @see #cOperation
	 */
	public String getcOperation() {
		return cOperation;
	}

	/**
	 * Sets the communication protocol with the C3.
	 * @param cOperation The communication protocol with the C3.
	 * @see #cOperation
	 */
	public void setcOperation(String cOperation) {
		this.cOperation = cOperation;
	}

	/**
	 * Returns the tender type.
	 * @return The tender type.
	 * @see #cTenderType
	 */
	public String getcTenderType() {
		return cTenderType;
	}

	/**
	 * Sets the tender type.
	 * @param cTenderType The tender type.
	 * @see #cTenderType
	 */
	public void setcTenderType(String cTenderType) {
		this.cTenderType = cTenderType;
	}

	/**
	 * Returns the terminal unique identifier.
	 * @return The terminal unique identifier.
	 * @see #cTermNum
	 */
	public String getcTermNum() {
		return cTermNum;
	}

	/**
	 * The terminal unique identifier.
	 * @param cTermNum The terminal unique identifier.
	 * @see #cTermNum
	 */
	public void setcTermNum(String cTermNum) {
		this.cTermNum = cTermNum;
	}

	/**
	 * Returns the transaction amount in cents.
	 * @return The transaction amount in cents.
	 * @see #cAmount
	 */
	public String getcAmount() {
		return cAmount;
	}

	/**
	 * Sets the transaction amount in cents.
	 * @param cAmount The transaction amount in cents.
	 * @see #cAmount
	 */
	public void setcAmount(String cAmount) {
		this.cAmount = cAmount;
	}

	/**
	 * Returns the currency ISO code.
	 * @return The currency ISO code.
	 * @see #cCurrency
	 */
	public String getcCurrency() {
		return cCurrency;
	}

	/**
	 * Sets the currency ISO code.
	 * @param cCurrency The currency ISO code.
	 * @see #cCurrency
	 */
	public void setcCurrency(String cCurrency) {
		this.cCurrency = cCurrency;
	}

	/**
	 * Returns the cUsrData1.
	 * @return The cUsrData1.
	 * @see #cUsrData1
	 */
	public String getcUsrData1() {
		return cUsrData1;
	}

	/**
	 * Sets the cUsrData1.
	 * @param cUsrData1 The cUsrData1.
	 * @see #cUsrData1
	 */
	public void setcUsrData1(String cUsrData1) {
		this.cUsrData1 = cUsrData1;
	}

	/**
	 * Returns the cUsrData2.
	 * @return The cUsrData2.
	 * @see #cUsrData2
	 */
	public String getcUsrData2() {
		return cUsrData2;
	}

	/**
	 * Sets the cUsrData2.
	 * @param cUsrData2 The cUsrData2.
	 * @see #cUsrData2
	 */
	public void setcUsrData2(String cUsrData2) {
		this.cUsrData2 = cUsrData2;
	}

	/**
	 * Returns the force authorization mode option. 
	 * @return The force authorization mode option.
	 * @see #forceAuthorization
	 */
	public Boolean getForceAuthorization() {
		return forceAuthorization;
	}

	/**
	 * Sets the force authorization mode option.
	 * @param forceAuthorization The force authorization mode option.
	 * @see #forceAuthorization
	 */
	public void setForceAuthorization(Boolean forceAuthorization) {
		this.forceAuthorization = forceAuthorization;
	}

	/**
	 * Returns the card reader option.
	 * @return The card reader option.
	 * @see #cardReader
	 */
	public CardReaders getCardReader() {
		return cardReader;
	}

	/**
	 * Sets the card reader option.
	 * @param cardReader The card reader option.
	 * @see #cardReader
	 */
	public void setCardReader(CardReaders cardReader) {
		this.cardReader = cardReader;
	}

	/**
	 * Returns the identifier of the currency indicated in the field cCurrency.
	 * @return The identifier of the currency indicated in the field cCurrency.
	 * @see #cIso2
	 */
	public String getcIso2() {
		return cIso2;
	}

	/**
	 * Sets the identifier of the currency indicated in the field cCurrency.
	 * @param cIso2 The identifier of the currency indicated in the field cCurrency.
	 * @see #cIso2
	 */
	public void setcIso2(String cIso2) {
		this.cIso2 = cIso2;
	}

	/**
	 * Returns the error on current transaction.
	 * @return The error on current transaction.
	 * @see #cC3Error
	 */
	public String getcC3Error() {
		return cC3Error;
	}

	/**
	 * Sets the error on current transaction.
	 * @param cC3Error The error on current transaction.
	 * @see #cC3Error
	 */
	public void setcC3Error(String cC3Error) {
		this.cC3Error = cC3Error;
	}

	/**
	 * Returns the transaction result.
	 * @return The transaction result.
	 * @see #transactionResult
	 */
	public String getTransactionResult() {
		return transactionResult;
	}

	/**
	 * Sets the transaction result.
	 * @param transactionResult The transaction result.
	 * @see #transactionResult
	 */
	public void setTransactionResult(String transactionResult) {
		this.transactionResult = transactionResult;
	}

	/**
	 * Returns the sale cancel.
	 * @return The sale cancel.
	 * @see #cCustomerPresent
	 */
	public String getcCustomerPresent() {
		return cCustomerPresent;
	}

	/**
	 * Sets the sale cancel.
	 * @param cCustomerPresent The sale cancel.
	 * @see #cCustomerPresent
	 */
	public void setcCustomerPresent(String cCustomerPresent) {
		this.cCustomerPresent = cCustomerPresent;
	}

	/**
	 * Returns the amount of the cash in cents.
	 * @return The amount of the cash in cents.
	 * @see #cCashNum
	 */
	public String getcCashNum() {
		return cCashNum;
	}

	/**
	 * Sets the amount of the cash in cents.
	 * @param cCashNum The amount of the cash in cents.
	 * @see #cCashNum
	 */
	public void setcCashNum(String cCashNum) {
		this.cCashNum = cCashNum;
	}

	/**
	 * Returns the raw MICR data for the scan tender type / data capture.
	 * Defined only in case of encoded check.
	 * @return The raw MICR data fetched on the MICR reader.
	 * @see #cCmc7
	 */
	public String getcCmc7() {
		return cCmc7;
	}

	/**
	 * Sets the raw MICR data for the scan tender type / data capture.
	 * @param cCmc7 The raw MICR data fetched on the MICR reader.
	 * @see #cCmc7
	 */
	public void setcCmc7(String cCmc7) {
		this.cCmc7 = cCmc7;
	}

	/**
	 * Returns the data capture entry.
	 * @return The data capture entry.
	 * @see #dataCaptureEntry
	 */
	public DataCaptureEntries getDataCaptureEntry() {
		return dataCaptureEntry;
	}

	/**
	 * Sets the data capture entry.
	 * @param dataCaptureEntry The data capture entry.
	 * @see #dataCaptureEntry
	 */
	public void setDataCaptureEntry(DataCaptureEntries dataCaptureEntry) {
		this.dataCaptureEntry = dataCaptureEntry;
	}

	/**
	 * Returns the VAS service.
	 * @return The VAS service.
	 * @see #vasService
	 */
	public VasServicesJson getVasService() {
		return vasService;
	}

	/**
	 * Set the VAS service.
	 * @param vasService The VAS service.
	 * @see #vasService
	 */
	public void setVasService(VasServicesJson vasService) {
		this.vasService = vasService;
	}

	/**
	 * Returns the VAS option.
	 * @return The VAS option.
	 * @see #cOption
	 */
	public String getcOption() {
		return cOption;
	}

	/**
	 * Sets the VAS option.
	 * @param cOption The VAS option.
	 * @see #cOption
	 */
	public void setcOption(String cOption) {
		this.cOption = cOption;
	}

	/**
	 * Returns the folder type.
	 * @return The folder type.
	 * @see #folderType
	 */
	public FolderTypes getFolderType() {
		return folderType;
	}

	/**
	 * Sets the folder type.
	 * @param folderType The folder type.
	 * @see #folderType
	 */
	public void setFolderType(FolderTypes folderType) {
		this.folderType = folderType;
	}

	/**
	 * Returns the folder number.
	 * @return The folder number.
	 * @see #cFolderNumber
	 */
	public String getcFolderNumber() {
		return cFolderNumber;
	}

	/**
	 * Sets the folder number.
	 * @param cFolderNumber The folder number.
	 * @see #cFolderNumber
	 */
	public void setcFolderNumber(String cFolderNumber) {
		this.cFolderNumber = cFolderNumber;
	}

	/**
	 * Returns the ticket number.
	 * @return The ticket number.
	 * @see #cTicketNumber
	 */
	public String getcTicketNumber() {
		return cTicketNumber;
	}

	/**
	 * Sets the ticket number.
	 * @param cTicketNumber The ticket number.
	 * @see #cTicketNumber
	 */
	public void setcTicketNumber(String cTicketNumber) {
		this.cTicketNumber = cTicketNumber;
	}

	/**
	 * Returns the tutorial mode.
	 * @return The tutorial mode.
	 * @see #cTutorialMode
	 */public String getcTutorialMode() {
		return cTutorialMode;
	}

	/**
	 * Sets the tutorial mode.
	 * @param cTutorialMode The tutorial mode.
	 * @see #cTutorialMode
	 */
	public void setcTutorialMode(String cTutorialMode) {
		this.cTutorialMode = cTutorialMode;
	}

	/**
	 * Returns the sale reference identifier from customer system.
	 * @return The sale reference identifier from customer system.
	 * @see #extSaleReferenceID
	 */
	public String getExtSaleReferenceID() {
		return extSaleReferenceID;
	}

	/**
	 * Sets the sale reference identifier from customer system.
	 * @param extSaleReferenceID The sale reference identifier from customer system.
	 * @see #extSaleReferenceID
	 */
	public void setExtSaleReferenceID(String extSaleReferenceID) {
		this.extSaleReferenceID = extSaleReferenceID;
	}

	/**
	 * Returns the payment identifier from customer system.
	 * @return The payment identifier from customer system.
	 * @see #extPaymentID
	 */
	public String getExtPaymentID() {
		return extPaymentID;
	}

	/**
	 * Sets the payment identifier from customer system.
	 * @param extPaymentID The payment identifier from customer system.
	 * @see #extPaymentID
	 */
	public void setExtPaymentID(String extPaymentID) {
		this.extPaymentID = extPaymentID;
	}

	/**
	 * Returns the merchant identifier while the terminal is shared.
	 * @return The merchant identifier while the terminal is shared.
	 * @see #extMerchantNumber
	 */
	public String getExtMerchantNumber() {
		return extMerchantNumber;
	}

	/**
	 * Sets the merchant identifier while the terminal is shared.
	 * @param extMerchantNumber The merchant identifier while the terminal is shared.
	 * @see #extMerchantNumber
	 */
	public void setExtMerchantNumber(String extMerchantNumber) {
		this.extMerchantNumber = extMerchantNumber;
	}

	/**
	 * Returns the VAS support identifier.
	 * @return The VAS support identifier.
	 * @see #extVasBarcode
	 */
	public String getExtVasBarcode() {
		return extVasBarcode;
	}

	/**
	 * Sets the VAS support identifier.
	 * @param extVasBarcode The VAS support identifier.
	 * @see #extVasBarcode
	 */
	public void setExtVasBarcode(String extVasBarcode) {
		this.extVasBarcode = extVasBarcode;
	}

	/**
	 * Returns the text ticket.
	 * @return The text ticket.
	 * @see #extTicketTxt;
	 */
	public String getExtTicketTxt() {
		return extTicketTxt;
	}

	/**
	 * Sets the text ticket.
	 * @param extTicketTxt The text ticket.
	 * @see #extTicketTxt;
	 * @throws IllegalArgumentException if the binary ticket is already set. 
	 */
	public void setExtTicketTxt(String extTicketTxt) {
		// The text and binary tickets are mutually exclusive. Setting one while the other is
		// non-null throws, even when the new value is null, so the other ticket must be cleared
		// first.
		if (extTicketBin != null) throw new IllegalArgumentException("Either text OR binary ticket can be set");
		this.extTicketTxt = extTicketTxt;
	}

	/**
	 * Returns the binary (Base64) ticket.
	 * @return The binary (Base64) ticket.
	 * @see #extTicketBin;
	 */
	public String getExtTicketBin() {
		return extTicketBin;
	}

	/**
	 * Sets the binary (Base64) ticket.
	 * @param extTicketBin The binary (Base64) ticket.
	 * @see #extTicketBin;
	 * @throws IllegalArgumentException if the text ticket is already set. 
	 */
	public void setExtTicketBin(String extTicketBin) {
		// This is the mirror rule of setExtTicketTxt: a binary ticket is refused once a text
		// ticket is held.
		if (extTicketTxt != null) throw new IllegalArgumentException("Either text OR binary ticket can be set");
		this.extTicketBin = extTicketBin;
	}

	/**
	 * Returns the extended transcoding.
	 * @return The extended transcoding.
	 * @see #extJson
	 */
	public String getExtJson() {
		return extJson;
	}

	/**
	 * Sets the extended transcoding.
	 * @param extJson The extended transcoding.
	 * @see #extJson
	 */
	public void setExtJson(String extJson) {
		this.extJson = extJson;
	}

	/**
	 * Returns the extended tags.
	 * @return The extended tags.
	 * @see #extTags
	 */
	public ExtTag[] getExtTags() {
		return extTags;
	}

	/**
	 * Sets the extended tags.
	 * @param extTags The extended tags.
	 * @see #extTags
	 */
	public void setExtTags(ExtTag[] extTags) {
		this.extTags = extTags;
	}

	/**
	 * Converts the JSON C3 command body resource to the XML C3 command body 
	 * in the given protocol version.
	 * @param c3JsonCmdeBody The JSON C3 command body.
	 * @param maxVersion The maximum protocol version supported.
	 * @param extended Whether extended fields can or not be set.  
	 * @param log Logger. 
	 * @return The XML C3 command body, <code>null</code> if an error occurred. 
	 */
	public static JC3ApiC3Cmde toC3Command(final C3CommandBody c3JsonCmdeBody, 
			final ProtocolVersions maxVersion, 
			final boolean extended,
			final Logger log) {

		// Conversion V0.1
		JC3ApiC3Cmde tmpC3Cmde = toC3CommandV0_1(c3JsonCmdeBody, extended, log);

		// Failed to convert C3 command?
		if (tmpC3Cmde == null) {
			// A null result from any stage ends the conversion. Each later stage also returns null
			// when given a null command.
			return tmpC3Cmde;
		}

		// Conversion V0.2
		if (maxVersion.supportsVersion(ProtocolVersions.V0_2)) {
			// Every stage mutates the same command object and returns it. The stages must run in
			// ascending version order, because V0.1 creates the object and chooses its class.
			// maxVersion must be non-null.
			tmpC3Cmde = toC3CommandV0_2(c3JsonCmdeBody, tmpC3Cmde, log);
		}

		// Failed to convert C3 command?
		if (tmpC3Cmde == null) {
			return tmpC3Cmde;
		}

		// Conversion V0.3
		if (maxVersion.supportsVersion(ProtocolVersions.V0_3)) {
			// There is no changes for the C3 command body for this protocol version
		}

		// Failed to convert C3 command?
		if (tmpC3Cmde == null) {
			return tmpC3Cmde;
		}

		// Conversion V0.4
		if (maxVersion.supportsVersion(ProtocolVersions.V0_4)) {
			// Versions 0.3 and 1.0 add nothing to the command body. Only 0.2 and 0.4 have
			// conversion steps.
			tmpC3Cmde = toC3CommandV0_4(c3JsonCmdeBody, tmpC3Cmde, log);
		}

		// Failed to convert C3 command?
		if (tmpC3Cmde == null) {
			return tmpC3Cmde;
		}

		// Conversion V1.0
		if (maxVersion.supportsVersion(ProtocolVersions.V1_0)) {

			// There is no changes for the C3 command body for this protocol version
			/* Nothing to do.... */
		}

		// The result is the command built up to the highest stage that maxVersion supports.
		return tmpC3Cmde;
	}


	/**
	 * Converts the JSON C3 command body resource to the XML C3 command body 
	 * in the lowest supported protocol version of the C3 command JSON body resource, i.e. the version 0.1.
	 * @param c3JsonCmdeBody The JSON C3 command body.
	 * @param extended Whether extended fields can or not be set.  
	 * @param log Logger. 
	 * @return The XML C3 command body.
	 */
	private static JC3ApiC3Cmde toC3CommandV0_1(final C3CommandBody c3JsonCmdeBody,
			final boolean extended,
			final Logger log) {

		// Can't convert null object
		if (c3JsonCmdeBody == null)
			return null;

		// Creates the command object
		final JC3ApiC3Cmde c3Cmde;
		// This choice fixes the command class for every later stage. All extension fields (ext*,
		// extTags) are checked with instanceof JC3ApiC3CmdeExt, so with extended false they are
		// silently dropped.
		if (extended) {
			c3Cmde = new JC3ApiC3CmdeExt();
		} else {
			c3Cmde = new JC3ApiC3Cmde();
		}

		// Sets the Communication protocol with the C3
		if( c3JsonCmdeBody.getcOperation() != null) {
			c3Cmde.setcOperation(c3JsonCmdeBody.getcOperation());
		}

		// Sets the tender type
		if (c3JsonCmdeBody.getcTenderType() != null) {
			c3Cmde.setcTenderType(c3JsonCmdeBody.getcTenderType());
		}

		// Sets the terminal unique identifier
		if (c3JsonCmdeBody.getcTermNum() != null) {
			c3Cmde.setcTermNum(c3JsonCmdeBody.getcTermNum());
		}

		// Sets the transaction amount in cents
		if (c3JsonCmdeBody.getcAmount() != null) {
			// Long.parseLong accepts only an integer string, optionally signed, such as "1250" or
			// "-300". A value like "12.50" throws NumberFormatException, which is not caught here
			// and is not turned into a null result.
			c3Cmde.setcAmount(JC3ApiUtils.formatN12l(Long.parseLong(c3JsonCmdeBody.getcAmount())));
		}

		// Sets the currency ISO code
		if (c3JsonCmdeBody.getcCurrency() != null) {
			c3Cmde.setcCurrency(c3JsonCmdeBody.getcCurrency());
		}

		// Sets the UserData 1
		if (c3JsonCmdeBody.getcUsrData1() != null) {
			c3Cmde.setcUserData1(c3JsonCmdeBody.getcUsrData1());
		}

		// Sets the UserData 2
		if (c3JsonCmdeBody.getcUsrData2() != null) { 
			c3Cmde.setcUserData2(c3JsonCmdeBody.getcUsrData2());
		}

		// Sets the identifier of the currency  indicated in the field cCurrency
		if (c3JsonCmdeBody.getcIso2() != null) {
			c3Cmde.setcIso2(c3JsonCmdeBody.getcIso2());
		}

		// Sets the forced authorization mode
		if( c3JsonCmdeBody.getForceAuthorization() != null 
				&& c3JsonCmdeBody.getForceAuthorization()) {

			// Only TRUE writes "1". False and null both leave the field untouched, so they cannot
			// clear a value.
			c3Cmde.setcAutoType("1");
		}

		// Sets the Reader
		// 1) Not applicable for refunds, cancellations and commands with no amount
		// 2) Applicable only for generic operation

		// Sets the card reader
		if (c3JsonCmdeBody.getcOperation() != null && c3JsonCmdeBody.getcOperation().equals("I")) {

			// The card reader is applied only for operation "I". For any other operation a
			// supplied cardReader is ignored without a warning.
			final CardReaders readerJsonEnum =  c3JsonCmdeBody.getCardReader();

			if (readerJsonEnum != null) {

				// Sets the card reader
				final C3CardReaders readerEnum = CardReaders.toC3CardReader(readerJsonEnum);

				if (readerEnum == null) {

					// Failed to convert card reader
					log.warn("Failed to convert card reader " + readerJsonEnum);
					// An unmapped card reader rejects the whole command instead of dropping the
					// field. The logger must be non-null on this path.
					return null;

				} else {

					c3Cmde.setcCardReaderEnum(readerEnum);
				}			
			}			
		}

		// Sets the extended parameters
		if (c3Cmde instanceof JC3ApiC3CmdeExt) {

			final JC3ApiC3CmdeExt ext = (JC3ApiC3CmdeExt) c3Cmde;

			// Sets the cross channel data
			JC3ApiXChannelInfo info = null;

			// The identifier from customer system
			if (c3JsonCmdeBody.getExtSaleReferenceID() != null) {
				// The cross-channel object is created only when at least one identifier is given,
				// so no UserData3 tags are written otherwise.
				info = new JC3ApiXChannelInfo();
				info.setSaleReferenceID(c3JsonCmdeBody.getExtSaleReferenceID());
			}

			// The payment identifier from customer system
			if (c3JsonCmdeBody.getExtPaymentID() != null) {
				if (info == null) {
					info = new JC3ApiXChannelInfo();
				}      			 
				info.setPaymentID(c3JsonCmdeBody.getExtPaymentID());
			}

			// Store the cross channel data
			if (info != null) {
				// Both identifiers are written together as TLV tags into UserData3.
				JC3ApiC3CmdeExt.setUserData3MultipleTags(ext, info.toTlvTags(), null);
			}
		}  

		return c3Cmde;
	}

	/**
	 * Converts the JSON C3 command body resource to the XML C3 command body 
	 * in protocol version 0.2.
	 * @param c3JsonCmdeBody The JSON C3 command body.
	 * @param c3Cmde XML C3 command.
	 * @param log Logger. 
	 * @return The XML C3 command body.
	 */
	public static JC3ApiC3Cmde toC3CommandV0_2(final C3CommandBody c3JsonCmdeBody,
			JC3ApiC3Cmde c3Cmde,
			final Logger log) {

		// Can't convert null object
		if (c3JsonCmdeBody == null  
				|| c3Cmde == null) {
			return null;
		}

		// Sale Cancel
		if (c3JsonCmdeBody.getcCustomerPresent() != null) {
			c3Cmde.setcCustomerPresent(c3JsonCmdeBody.getcCustomerPresent());
		}

		// Amount of the cash in cents
		if (c3JsonCmdeBody.getcCashNum() != null) {
			// Unlike cAmount, the cash amount is passed on as given, without parsing or
			// formatting.
			c3Cmde.setcCashNum(c3JsonCmdeBody.getcCashNum());
		}

		// Raw MICR data (data capture)
		if (c3JsonCmdeBody.getcCmc7() != null) {
			c3Cmde.setcCmc7(c3JsonCmdeBody.getcCmc7());
		}

		// Data Capture Entry
		final DataCaptureEntries dataCaptureEntryJsonEnum =  c3JsonCmdeBody.getDataCaptureEntry();
		if (dataCaptureEntryJsonEnum != null) {

			// Sets the data capture entry
			final C3ReaderTypes dataCaptureEntryEnum = DataCaptureEntries.toC3ReaderType(dataCaptureEntryJsonEnum);

			if (dataCaptureEntryEnum == null) {

				// Failed to convert data capture entry
				log.warn("Failed to convert data capture entry " + dataCaptureEntryJsonEnum);
				// An unmapped data capture entry rejects the whole command.
				return null;

			} else {

				c3Cmde.setcReaderTypeEnum(dataCaptureEntryEnum);
			}			
		}    	

		// VAS Service
		final VasServicesJson vasTypeJsonEnum =  c3JsonCmdeBody.getVasService();
		if (vasTypeJsonEnum != null) {

			// Sets the VAS service
			final VasServices vasTypeEnum = VasServicesJson.toC3VasService(vasTypeJsonEnum);

			if (vasTypeEnum == null) {

				// Failed to convert VAS service
				log.warn("Failed to convert VAS service " + vasTypeJsonEnum);
				return null;

			} else {

				// When a VAS service is given, cOption is always the service's identifier. Any
				// cOption in the body is ignored in that case.
				c3Cmde.setcOption(vasTypeEnum.getId());
			}			
		}

		// VAS Option
		// This option is not mandatory for all kind of VAS service
		if (vasTypeJsonEnum == null && c3JsonCmdeBody.getcOption() != null) {
			// The raw cOption is used only when no VAS service is given.
			c3Cmde.setcOption(c3JsonCmdeBody.getcOption());
		}

		// Folder Type
		final FolderTypes foldTypeJsonEnum =  c3JsonCmdeBody.getFolderType();
		if (foldTypeJsonEnum != null) {

			// Sets the folder type
			final C3FolderTypes foldTypeEnum = FolderTypes.toC3FolderType(foldTypeJsonEnum);

			if (foldTypeEnum == null) {

				// Failed to convert folder type
				log.warn("Failed to convert folder type " + foldTypeJsonEnum);
				return null;

			} else {

				// An unmapped folder type rejects the whole command.
				c3Cmde.setcTypeFactureEnum(foldTypeEnum);
			}			
		}  

		// Folder Number
		if (c3JsonCmdeBody.getcFolderNumber() != null) {
			c3Cmde.setcNumDossier(c3JsonCmdeBody.getcFolderNumber());
		}

		// Ticket Number
		if (c3JsonCmdeBody.getcTicketNumber() != null) {
			c3Cmde.setcNumTicket(c3JsonCmdeBody.getcTicketNumber());
		}

		// Tutorial Mode
		if (c3JsonCmdeBody.getcTutorialMode() != null) {
			c3Cmde.setcTutorialMode(c3JsonCmdeBody.getcTutorialMode());
		}

		// Sets the extended parameters
		if (c3Cmde instanceof JC3ApiC3CmdeExt) {

			final JC3ApiC3CmdeExt ext = (JC3ApiC3CmdeExt) c3Cmde;

			// Merchant number
			if (c3JsonCmdeBody.getExtMerchantNumber() != null) {
				// The merchant number is sent only on an extended command.
				ext.setFFUMerchantNumber(c3JsonCmdeBody.getExtMerchantNumber());
			}

			// VAS support identifier
			if (c3JsonCmdeBody.getExtVasBarcode() != null) {

				// Converts the given VAS support identifier to a valid TLV string
				final String vasSupportIdentifier = JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_VAS_SUPPORT_IDENTIFIER, 
						c3JsonCmdeBody.getExtVasBarcode());

				// Stores the identifier in the provided command
				ext.setFFUApplicationSpecificTag(vasSupportIdentifier);
			}
		}

		return c3Cmde;
	}

	/**
	 * Converts the JSON C3 command body resource to the XML C3 command body 
	 * in protocol version 0.4.
	 * @param c3JsonCmdeBody The JSON C3 command body.
	 * @param c3Cmde XML C3 command.
	 * @param log Logger. 
	 * @return The XML C3 command body.
	 */
	public static JC3ApiC3Cmde toC3CommandV0_4(final C3CommandBody c3JsonCmdeBody,
			JC3ApiC3Cmde c3Cmde,
			final Logger log) {

		// Can't convert null object
		if (c3JsonCmdeBody == null  
				|| c3Cmde == null) {
			// Returning null here lets a failed earlier stage propagate through the pipeline in
			// toC3Command.
			return null;
		}

		// Sets the ticket
		if (c3JsonCmdeBody.getExtTicketTxt() != null) {

			// Converts the ticket to bytes
			final byte[] ticketBytes;
			// The text ticket takes precedence over the binary one. The setters already prevent a
			// body from holding both.
			try {
				// ASCII string
				ticketBytes = JC3ApiUtils.string2Bytes(c3JsonCmdeBody.getExtTicketTxt());
			} catch (final UnsupportedEncodingException e) {

				// The logger may be null here, unlike in the V0.1 and V0.2 steps, which call it
				// unconditionally.
				if (log != null) {
					log.error("Failed to apply text ticket to C3 command");
				}

				return null;
			}

			// Stores the ticket
			c3Cmde.setTicket(ticketBytes);
			// The operation is looked up on the command as already built by V0.1 and V0.2. The
			// ticket itself is stored first.
			final C3Operations operation = JC3ApiConstants.C3Operations.findOperation(c3Cmde);

			// A default UserData1 is applied only when the field is empty, so a value supplied by
			// the caller always wins.
			if (operation == C3_OPERATION_TRANSPARENT_MODE_PRINT_TEXT) {
				if (JC3ApiUtils.c3FieldEmpty(c3Cmde.getcUserData1())) {
					c3Cmde.setcUserData1("POSTXT");
				}
			} else if (operation == C3_OPERATION_TRANSPARENT_MODE_PRINT_DOCUMENT) {
				if (JC3ApiUtils.c3FieldEmpty(c3Cmde.getcUserData1())) {
					c3Cmde.setcUserData1("POSDOC");
				}
			}
		} else if (c3JsonCmdeBody.getExtTicketBin() != null) {

			// The ticket is completed in Base64

			// Converts the ticket to bytes
			final byte[] ticketBytes;
			// A binary ticket gets a default UserData1 only for the bitmap print operation. Text
			// and document printing are handled only in the text branch above.
			ticketBytes = Base64.decodeBase64(c3JsonCmdeBody.getExtTicketBin());

			// Stores the ticket
			c3Cmde.setTicket(ticketBytes);
			final C3Operations operation = JC3ApiConstants.C3Operations.findOperation(c3Cmde);

			if (operation == C3_OPERATION_TRANSPARENT_MODE_PRINT_BITMAP) {
				if (JC3ApiUtils.c3FieldEmpty(c3Cmde.getcUserData1())) {
					c3Cmde.setcUserData1("POSBMP");
				}
			}
		}

		// Sets the extended transcoding
		if (c3JsonCmdeBody.getExtJson() != null) {
			c3Cmde.setJson(c3JsonCmdeBody.getExtJson());
		}

		// Sets the extended parameters
		if (c3Cmde instanceof JC3ApiC3CmdeExt) {

			// Extended tags are written after the ticket and JSON. They apply only to an extended
			// command and are dropped without error otherwise.
			Utils.extTagsToC3Frame(c3JsonCmdeBody.getExtTags(), c3Cmde, log);
		}

		return c3Cmde;
	}

	/**
	 * Converts the XML C3 command to the JSON C3 command body resource.
	 * @param c3XmlCmde The XML C3 command.
	 * @param maxVersion The maximum protocol version supported.
	 * @param log Logger. 
	 * @return The JSON C3 command body.
	 */
	public static C3CommandBody fromC3Command(final JC3ApiC3Cmde c3XmlCmde, 
			final ProtocolVersions maxVersion, 
			final Logger log) {

		// Conversion V0.1
		C3CommandBody tmpJsonCmdeBody = fromC3CommandV0_1(c3XmlCmde, log);

		// Failed to convert command body?
		if (tmpJsonCmdeBody == null)
			return tmpJsonCmdeBody;

		// Conversion V0.2
		if (maxVersion.supportsVersion(ProtocolVersions.V0_2)) {

			// This mirrors toC3Command. Each stage fills the same body, and a null result from any
			// stage ends the conversion.
			tmpJsonCmdeBody = fromC3CommandV0_2(c3XmlCmde, tmpJsonCmdeBody, log);
		}

		// Failed to convert command body?
		if (tmpJsonCmdeBody == null)
			return tmpJsonCmdeBody;

		// Conversion V0.3
		if (maxVersion.supportsVersion(ProtocolVersions.V0_3)) {

			// Nothing to do....
		}
		
		// Failed to convert command body?
		if (tmpJsonCmdeBody == null)
			return tmpJsonCmdeBody;

		// Conversion V0.4
		if (maxVersion.supportsVersion(ProtocolVersions.V0_4)) {

			// V0.4 runs after V0.1 and V0.2 on purpose: it clears dedicated fields those stages
			// filled when the same tags also show up in extTags.
			tmpJsonCmdeBody = fromC3CommandV0_4(c3XmlCmde, tmpJsonCmdeBody, log);
		}
		
		// Failed to convert command body?
		if (tmpJsonCmdeBody == null)
			return tmpJsonCmdeBody;

		// Conversion V1.0
		if (maxVersion.supportsVersion(ProtocolVersions.V1_0)) {

			// Nothing to do....
		}

		// The result is the body built up to the highest stage that maxVersion supports.
		return tmpJsonCmdeBody;
	}

	/**
	 * Converts the XML C3 command to the JSON C3 command body resource in the
	 * lowest supported protocol version of the C3 command JSON body resource, i.e. the version 0.1.
	 * @param c3XmlCmde The XML C3 command.
	 * @param log Logger. 
	 * @return The JSON C3 command body.
	 */
	private static C3CommandBody fromC3CommandV0_1(final JC3ApiC3Cmde c3XmlCmde, 
			final Logger log) {

		// Can't convert null object
		if (c3XmlCmde == null)
			return null;

		// A fresh body is created here. Fields whose C3 value is empty according to
		// c3FieldNotEmpty stay null, and copied values are trimmed.
		final C3CommandBody c3JsonCmde = new C3CommandBody();

		// Communication protocol
		if (JC3ApiUtils.c3FieldNotEmpty(c3XmlCmde.getcOperation())) {
			c3JsonCmde.setcOperation(c3XmlCmde.getcOperation().trim());
		}

		// Tender types
		if (JC3ApiUtils.c3FieldNotEmpty(c3XmlCmde.getcTenderType())) {
			c3JsonCmde.setcTenderType(c3XmlCmde.getcTenderType().trim());
		}

		// Terminal ID
		if (JC3ApiUtils.c3FieldNotEmpty(c3XmlCmde.getcTermNum())) {
			c3JsonCmde.setcTermNum(c3XmlCmde.getcTermNum().trim());
		}

		// Amount
		if (JC3ApiUtils.c3FieldNotEmpty(c3XmlCmde.getcAmount())) {
			c3JsonCmde.setcAmount(c3XmlCmde.getcAmount().trim());
		}

		// Currency
		if (JC3ApiUtils.c3FieldNotEmpty(c3XmlCmde.getcCurrency())) {
			c3JsonCmde.setcCurrency(c3XmlCmde.getcCurrency().trim());
		}

		// UserData 1
		if (JC3ApiUtils.c3FieldNotEmpty(c3XmlCmde.getcUserData1())) {
			c3JsonCmde.setcUsrData1(c3XmlCmde.getcUserData1().trim());
		}

		// UserData 2
		if (JC3ApiUtils.c3FieldNotEmpty(c3XmlCmde.getcUserData2())) {
			c3JsonCmde.setcUsrData2(c3XmlCmde.getcUserData2().trim());
		}

		// ISO 2
		if (JC3ApiUtils.c3FieldNotEmpty(c3XmlCmde.getcIso2())) {
			c3JsonCmde.setcIso2(c3XmlCmde.getcIso2().trim());
		}

		// Force authorization
		final C3Operations operation = JC3ApiConstants.C3Operations.findOperation(c3XmlCmde);

		// forceAuthorization is reported only for payment operations with cAutoType "1". Otherwise
		// it stays null rather than false.
		if (operation != null 
				&& operation.isPaymentOperation() 
				&& c3XmlCmde.getcAutoType().equals("1"))  {

			c3JsonCmde.setForceAuthorization(Boolean.TRUE);
		}

		// Card reader (empty field is converted to enum as null)
		// 1) Not applicable for refunds, cancellations and commands with no amount
		// 2) Applicable only for generic operation

		if (c3XmlCmde.getcOperation().equals("I") // Generic operation
				&& JC3ApiUtils.c3FieldNotEmpty(c3XmlCmde.getcReaderType())) { // A reader type is given

			// The card reader is read from the reader type field. The same non-empty cReaderType
			// also feeds dataCaptureEntry in fromC3CommandV0_2.
			final C3CardReaders c3CardReaderEnum = c3XmlCmde.getcCardReaderEnum();

			// Defines the card reader enum
			if (c3CardReaderEnum == null) {

				// Failed to find card reader enum
				log.warn("Failed to find C3 card reader enum for " + c3XmlCmde.getcReaderType());
				// An unknown reader value rejects the whole body instead of leaving cardReader
				// null.
				return null;

			} else {

				// Defines the card reader
				final CardReaders jsonCmdeReaderEnum = CardReaders.fromC3CardReader(c3CardReaderEnum);

				if (jsonCmdeReaderEnum == null) {

					// Failed to convert C3 card reader
					log.warn("Failed to convert C3 card reader " + c3CardReaderEnum.getLabel());
					return null;

				} else {

					c3JsonCmde.setCardReader(jsonCmdeReaderEnum);
				}			
			}		    		
		}

		// Sets the extended parameters
		if (c3XmlCmde instanceof JC3ApiC3CmdeExt) {

			// Parse the cross-channel data from the UserData3 values
			final JC3ApiXChannelInfo info = JC3ApiXChannelInfo.fromTlvTags((JC3ApiC3CmdeExt) c3XmlCmde);

			// Does some cross-channel data have been found?
			if (info != null) {

				// The identifier from customer system
				if (info.getSaleReferenceID() != null) {
					// This value may be set back to null by fromC3CommandV0_4 when the same tag
					// appears among the extended tags.
					c3JsonCmde.setExtSaleReferenceID(info.getSaleReferenceID());
				}

				// The payment identifier from customer system
				if (info.getPaymentID() != null) {
					c3JsonCmde.setExtPaymentID(info.getPaymentID());
				}
			}
		}  

		return c3JsonCmde;
	}
	/**
	 * Converts the XML C3 command to the JSON C3 command body resource in
	 * protocol version 0.2.
	 * @param c3XmlCmde The XML C3 command.
	 * @param c3JsonCmdeBody The JSON C3 command body.
	 * @param log Logger. 
	 * @return The JSON C3 command body.
	 */
	private static C3CommandBody fromC3CommandV0_2(final JC3ApiC3Cmde c3XmlCmde,
			C3CommandBody c3JsonCmdeBody,
			final Logger log) {

		// Can't convert null object
		if (c3XmlCmde == null || c3JsonCmdeBody == null)
			return null;

		// Sale cancel
		if (JC3ApiUtils.c3FieldNotEmpty(c3XmlCmde.getcCustomerPresent())) {
			c3JsonCmdeBody.setcCustomerPresent(c3XmlCmde.getcCustomerPresent().trim());
		}

		// Cash
		if (JC3ApiUtils.c3FieldNotEmpty(c3XmlCmde.getcCashNum())) {
			c3JsonCmdeBody.setcCashNum(c3XmlCmde.getcCashNum().trim());
		}

		// Raw MICR data
		if (JC3ApiUtils.c3FieldNotEmpty(c3XmlCmde.getcCmc7())) {
			c3JsonCmdeBody.setcCmc7(c3XmlCmde.getcCmc7().trim());
		}

		// Reader type (empty field is converted to enum as null)
		if (JC3ApiUtils.c3FieldNotEmpty(c3XmlCmde.getcReaderType())) {

			// Any reader type the enums cannot map rejects the whole body.
			final C3ReaderTypes c3ReaderTypeEnum = c3XmlCmde.getcReaderTypeEnum();

			// Defines the reader type enum
			if (c3ReaderTypeEnum == null) {

				// Failed to find reader type enum
				log.warn("Failed to find C3 reader type enum for " + c3XmlCmde.getcReaderType());
				return null;

			} else {

				// Defines the reader type
				final DataCaptureEntries jsonCmdeReaderTypeEnum = DataCaptureEntries.fromC3ReaderType(c3ReaderTypeEnum);

				if (jsonCmdeReaderTypeEnum == null) {

					// Failed to convert C3 reader type
					log.warn("Failed to convert C3 reader type " + c3ReaderTypeEnum.getLabel());
					return null;

				} else {

					c3JsonCmdeBody.setDataCaptureEntry(jsonCmdeReaderTypeEnum);
				}			
			}		    		
		}

		// VAS service
		if (JC3ApiUtils.c3FieldNotEmpty(c3XmlCmde.getcOperation())
				&& c3XmlCmde.getcOperation().equals(C3_OPERATION_GENERIC_OPERATION.getOperation())
				&& JC3ApiUtils.c3FieldNotEmpty(c3XmlCmde.getcTenderType())
				&& c3XmlCmde.getcTenderTypeEnum() == C3_TENDERTYPE_VAS
				&& JC3ApiUtils.c3FieldNotEmpty(c3XmlCmde.getcOption())) {

			// Finds the VAS service
			final VasServices vasTypeEnum = VasServices.findService(c3XmlCmde.getcOption());

			// The VAS service is recognised only for the generic operation with the VAS tender
			// type and a non-empty option. An option the VAS table does not know rejects the whole
			// body instead of falling back to cOption.
			if (vasTypeEnum == null) {

				// Failed to find VAS service enum
				log.warn("Failed to find C3 VAS service enum for " + c3XmlCmde.getcOption());
				return null;

			} else {

				// Converts the VAS service
				final VasServicesJson vasTypeJsonEnum = VasServicesJson.fromC3VasService(vasTypeEnum);

				if (vasTypeJsonEnum == null) {

					// Failed to convert VAS service
					log.warn("Failed to convert C3 VAS service " + vasTypeEnum.getLabel());
					return null;

				} else {

					c3JsonCmdeBody.setVasService(vasTypeJsonEnum);
				}			
			}
		}

		// VAS option
		if (c3JsonCmdeBody.getVasService() == null 
				&& JC3ApiUtils.c3FieldNotEmpty(c3XmlCmde.getcOption())) {

			// cOption is filled only when no VAS service was recognised, so a body carries either
			// vasService or cOption, never both from this conversion.
			c3JsonCmdeBody.setcOption(c3XmlCmde.getcOption().trim());
		}

		// Folder type
		if (JC3ApiUtils.c3FieldNotEmpty(c3XmlCmde.getcTypeFacture())) {

			// An unmapped folder type rejects the whole body.
			final C3FolderTypes c3FolderTypeEnum = c3XmlCmde.getcTypeFactureEnum();

			// Defines the folder type enum
			if (c3FolderTypeEnum == null) {

				// Failed to find folder type enum
				log.warn("Failed to find C3 folder type enum for " + c3XmlCmde.getcTypeFacture());
				return null;

			} else {

				// Defines the folder type
				final FolderTypes jsonCmdeFolderTypeEnum = FolderTypes.fromC3FolderType(c3FolderTypeEnum);

				if (jsonCmdeFolderTypeEnum == null) {

					// Failed to convert C3 folder type
					log.warn("Failed to convert C3 folder type " + c3FolderTypeEnum.getLabel());
					return null;

				} else  {

					c3JsonCmdeBody.setFolderType(jsonCmdeFolderTypeEnum);
				}			
			}		    		
		}

		// Folder number
		if (JC3ApiUtils.c3FieldNotEmpty(c3XmlCmde.getcNumDossier())) {
			c3JsonCmdeBody.setcFolderNumber(c3XmlCmde.getcNumDossier().trim());
		}

		// Ticket number
		if (JC3ApiUtils.c3FieldNotEmpty(c3XmlCmde.getcNumTicket())) {
			c3JsonCmdeBody.setcTicketNumber(c3XmlCmde.getcNumTicket().trim());
		}

		// Tutorial mode
		if (JC3ApiUtils.c3FieldNotEmpty(c3XmlCmde.getcTutorialMode())) {
			c3JsonCmdeBody.setcTutorialMode(c3XmlCmde.getcTutorialMode().trim());
		}

		// Sets the extended parameters
		if (c3XmlCmde instanceof JC3ApiC3CmdeExt) {

			final JC3ApiC3CmdeExt ext = (JC3ApiC3CmdeExt) c3XmlCmde;

			// Merchant number
			if (ext.getFFUMerchantNumber() != null) {
				// Unlike the base fields, the merchant number is copied without trimming and
				// without the emptiness check.
				c3JsonCmdeBody.setExtMerchantNumber(ext.getFFUMerchantNumber());
			}

			// Explicit tag
			final String c3CmdeApplicationSpecificTagValue = ext.getFFUApplicationSpecificTag();

			if (c3CmdeApplicationSpecificTagValue != null) {

				// VAS support identifier?
				final String[] tagValues = JC3ApiC3Tags.getTag(JC3ApiC3Tags.C3TAG_VAS_SUPPORT_IDENTIFIER, 
						c3CmdeApplicationSpecificTagValue);

				// Only the first value of the VAS support identifier is kept. Any further values
				// are discarded.
				if (tagValues != null) {

					// There must be only one value
					c3JsonCmdeBody.setExtVasBarcode(tagValues[0]);
				}
			}
		} 

		return c3JsonCmdeBody;
	}

	// A ticket is binary if it holds control characters other than LF and CR
	private static boolean isBinary(byte[] ticketBytes) {
		// A ticket counts as binary as soon as one byte is a control character other than LF
		// (0x0A) or CR (0x0D), that is 0x00-0x1F, 0x7F or 0x80-0x9F. An empty array counts as
		// text.
		boolean isBinary = false;
		for( int i = 0; i < ticketBytes.length; i++) {
			// Masking with 0xFF turns Java's signed byte into 0..255. For example, byte -23
			// becomes 233 (0xE9), which is outside both ranges and so is text, while 0x09 (tab)
			// and 0x7F are binary.
			final int b = ticketBytes[i] & 0xFF;
			if (b != 0x0A && b!= 0x0D && (b < 0x20 || (b > 0x7E && b < 0xA0))) {
				// The first binary byte decides the result, so the rest of the array is not
				// scanned.
				isBinary = true;
				break;
			}
		}
		return isBinary;
	}
	
	/**
	 * Converts the XML C3 command to the JSON C3 command body resource in protocol
	 * version 0.4.
	 * @param c3XmlCmde The XML C3 command.
	 * @param c3JsonCmdeBody The JSON C3 command body.
	 * @param log Logger. 
	 * @return The JSON C3 command body.
	 */
	private static C3CommandBody fromC3CommandV0_4(final JC3ApiC3Cmde c3XmlCmde,
			C3CommandBody c3JsonCmdeBody,
			final Logger log) {

		// Can't convert null object
		if (c3XmlCmde == null || c3JsonCmdeBody == null)
			return null;

		// Ticket.
		if (c3XmlCmde.getTicket() != null) {

			// The ticket is completed in text or in Base64?
			if (isBinary(c3XmlCmde.getTicket())) {

				// The ticket is completed in Base64

				// Encodes the binary ticket (the bitmap) to text in Base64
				final String ticketStringB64 = Base64.encodeBase64String(c3XmlCmde.getTicket());

				// Stores the ticket
				c3JsonCmdeBody.setExtTicketBin(ticketStringB64);

			} else {

				// The ticket is completed in text

				// Encodes the ticket bytes to text (ASCII?)
				String ticketString;

				// Only tickets that isBinary judged as text reach this point. On a fresh body
				// exactly one ticket setter runs, so the mutual exclusion check cannot trip.
				try {
					// ASCII string
					ticketString = JC3ApiUtils.bytes2String(c3XmlCmde.getTicket());
				} catch (final UnsupportedEncodingException e) {

					if (log != null) {
						log.error("Failed to apply text ticket to C3 command body");
					}

					// A decoding failure drops the whole body, not just the ticket.
					return null;
				}

				// Stores the ticket
				c3JsonCmdeBody.setExtTicketTxt(ticketString);
			}  
		}

		// Extended transcoding
		if (c3XmlCmde.getJson() != null) {
			// The extended JSON is copied unchanged, without the emptiness check or trimming.
			c3JsonCmdeBody.setExtJson(c3XmlCmde.getJson());
		}

		// Sets the extended parameters
		if (c3XmlCmde instanceof JC3ApiC3CmdeExt) {

			// Extracts all the TLV extended tags, converted into an array of extended tag pairs
			final ExtTag[] extTags = Utils.extTagsFromC3Frame(c3XmlCmde, log);

			// Do some extended tags have been found?
			if (extTags != null) {

				// Stores them
				c3JsonCmdeBody.setExtTags(extTags);

				// Also stores the ones used by the JSON API with a value to null
				for (final ExtTag tag: extTags) {

					// Sale ref ID?
					if (tag.getTag().equals(JC3ApiC3Tags.C3TAG_XCH_SALE_REFERENCE_ID.getTag())) {

						// Place holder
						c3JsonCmdeBody.setExtSaleReferenceID(null);

					} else if (tag.getTag().equals(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID.getTag())) {

						// Place holder
						c3JsonCmdeBody.setExtPaymentID(null);

					}  else if (tag.getTag().equals(JC3ApiC3Tags.C3TAG_MERCHANT_NUMBER.getTag())) {

						// Place holder
						c3JsonCmdeBody.setExtMerchantNumber(null);

					} else if (tag.getTag().equals(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG.getTag())) {

						// This application specific tag clears extVasBarcode only when it holds a
						// VAS support identifier. Other content in the tag leaves the barcode from
						// V0.2 in place.
						final String[] tokens = JC3ApiC3Tags.getTag(JC3ApiC3Tags.C3TAG_VAS_SUPPORT_IDENTIFIER, tag.getValue());
						if (tokens != null) {
							// Place holder
							c3JsonCmdeBody.setExtVasBarcode(null);
						}
					}
				}
			}
		}

		return c3JsonCmdeBody;
	}

}
