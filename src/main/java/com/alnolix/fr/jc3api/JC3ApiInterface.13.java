package com.alnolix.fr.jc3api;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>
 * Jc3Api interface<br>
 * Cette classe abstraite doit etre derivee
 * </p>
 */
public abstract class JC3ApiInterface implements JC3ApiConstants, JC3ApiInterfaceLite
{

	/**
	 * Must be non-null before any VAS call, since it is used without a check.
	 */
	protected Logger logger_;
	/**
	 * Sent as "1" or "0" on every VAS command built by this class.
	 */
	protected boolean customerPresent_;
	/**
	 * Overwritten by every VAS call just before the extended mode check, so it holds the operation
	 * of the last call.
	 */
	protected JC3ApiConstants.C3Operations c3Operation_;

	// //////////////////////////////////////////////////////////
	// IPS topup API operations
	// //////////////////////////////////////////////////////////

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param ticketNumber
	 * @param eanCode
	 * @param serialNumber
	 * @param saleDateTime
	 * @param downloadDateTime
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3IpsTopUpDuplicataEan13(String terminalId, String operatorId, String ticketNumber, String eanCode, String serialNumber, String saleDateTime, String downloadDateTime, String userData1,
			String userData2)
	{
		// Build original info
		String c3CmdeOriginalInfo = encodeC3IpsTopUpOriginalInfo(serialNumber, saleDateTime, downloadDateTime);
		// A null original info means the sale values were missing. The error is returned and no
		// IPS command is sent.
		if (c3CmdeOriginalInfo == null)
		{
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
		}

		// Send C3 command
		return processC3IpsOperation(IpsServices.IPS_SERVICE_TOPUP, IpsOperations.IPS_OPERATION_DUPLICATA, IpsEntryModes.IPS_ENTRYMODE_EAN13, terminalId, operatorId, 0L, "000", ticketNumber,
				null, null, null, null, null, eanCode, null, userData1, userData2, c3CmdeOriginalInfo);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param amount
	 * @param currency
	 *            (ISO 4217 3 digits)
	 * @param ticketNumber
	 * @param productCode
	 * @param serialNumber
	 * @param saleDateTime
	 * @param downloadDateTime
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3IpsTopUpDuplicataProductCode(String terminalId, String operatorId, long amount, String currency, String ticketNumber, String productCode, String serialNumber,
			String saleDateTime, String downloadDateTime, String userData1, String userData2)
	{
		// Build original info
		String c3CmdeOriginalInfo = encodeC3IpsTopUpOriginalInfo(serialNumber, saleDateTime, downloadDateTime);
		// Same rule as the EAN13 duplicata: no IPS command is sent without the original sale
		// values.
		if (c3CmdeOriginalInfo == null)
		{
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
		}

		// Send C3 command
		return processC3IpsOperation(IpsServices.IPS_SERVICE_TOPUP, IpsOperations.IPS_OPERATION_DUPLICATA, IpsEntryModes.IPS_ENTRYMODE_PRODUCTCODE, terminalId, operatorId, amount, currency, ticketNumber, null,
				null, null, null, null, null, productCode, userData1, userData2, c3CmdeOriginalInfo);
	}

	// //////////////////////////////////////////////////////////
	// C3 VAS common API operations
	// C3 generic VAS callback method : processC3VasOperation(...)
	// //////////////////////////////////////////////////////////

	/**
	 * 
	 * @param vasService
	 * @param vasOperation
	 * @param vasEntryMode
	 * @param terminalId
	 * @param operatorId
	 * @param amount
	 * @param currency
	 *            (ISO 4217 3 digits)
	 * @param ticketNumber
	 * @param dossierNumber
	 * @param pan
	 * @param expiryDate
	 * @param cryptoVad
	 * @param iso2
	 * @param eanCode
	 * @param productCode
	 * @param userData1
	 * @param userData2
	 * @param c3CmdeTags
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	protected JC3ApiC3Rspn processC3VasOperation(VasServices vasService, VasOperations vasOperation, VasEntryModes vasEntryMode, String terminalId, String operatorId, long amount, String currency,
			String ticketNumber, String dossierNumber, String pan, String expiryDate, String cryptoVad, String iso2, String eanCode, String productCode, String userData1, String userData2,
			List<JC3ApiC3TagValue> c3CmdeTags)
	{
		JC3ApiC3Cmde c3Cmde;
		JC3ApiC3Rspn c3Rspn;
		C3TenderTypes c3TenderType;
		JC3ApiConstants.VasQRCodeWallets vasQRCodeWallet;

		// vasService, vasOperation and vasEntryMode must be non-null, because their labels are
		// read before any validation.
		logger_.info("VAS " + vasService.getLabel() + " / " + vasOperation.getLabel() + " / " + vasEntryMode.getLabel());

		// Build C3 command
		c3Operation_ = C3Operations.C3_OPERATION_GENERIC_OPERATION;
		// Caller tags can only travel in extended mode, so the request fails here before any
		// command is built. Every refund and duplicata wrapper passes a tag list, so in
		// non-extended mode they all end with the BAD_C3API_EXTENDED_MODE error.
		if (c3CmdeTags != null && c3ApiNotExtended(c3Operation_, null))
		{
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);
		}
		c3Cmde = getC3Cmde(terminalId, operatorId, c3Operation_);
		// Tags are attached only when getC3Cmde returned the extended command type; on a plain
		// command the list is not added here.
		if (c3CmdeTags != null && c3Cmde instanceof JC3ApiC3CmdeExt)
		{
			JC3ApiC3CmdeExt.splitMultipleTags((JC3ApiC3CmdeExt) c3Cmde, c3CmdeTags, logger_);
		}
		// A false result from the X channel step is reported with the same extended mode error
		// code as the tag check above.
		if (!addXChannelInfo(c3Cmde)) // X channel
		{
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);
		}
		// C3 Option
		c3Cmde.setcOption(vasService.getId());
		// C3 Tender type
		switch (vasService)
		{
		case VAS_SERVICE_BNPL: // Specific case : BNPL service
			c3TenderType = C3TenderTypes.C3_TENDERTYPE_BPL;
			break;
		default: // Default case
			c3TenderType = C3TenderTypes.C3_TENDERTYPE_VAS;
			break;
		}
		// The tender type sent is the service's tender type followed by the operation code. BNPL
		// is the only service mapped to a tender type other than VAS.
		c3Cmde.setcTenderType(c3TenderType.getTenderType() + vasOperation.getOp());
		// Amount
		if (amount != -1L) // Amount
		{
			// -1 is the sentinel that leaves the amount unset. The wrappers for operations without
			// an amount pass 0 with currency "000", so a zero amount is still sent.
			c3Cmde.setcAmount(JC3ApiUtils.formatN12l(amount));
		}
		// Currency ISO 4217
		if (currency != null)
		{
			c3Cmde.setcCurrency(currency);
		}
		// Ticket number
		if (ticketNumber != null)
		{
			c3Cmde.setcNumTicket(ticketNumber);
		}
		// Dossier number
		if (dossierNumber != null)
		{
			c3Cmde.setcNumDossier(dossierNumber);
		}
		// Customer present
		c3Cmde.setcCustomerPresent(customerPresent_ ? "1" : "0");
		// Entry mode
		c3Cmde.setcReaderType(vasEntryMode.getEntryMode());

		// Specific C3 PAN/ISO2/EAN/ProductCode for MANUAL, MAGSTRIPE, EAN8, EAN13, EAN128, PRODUCT CODE
		switch (vasEntryMode)
		{
		case VAS_ENTRYMODE_MANUAL:
			// Manual entry requires a PAN. The expiry date and crypto value are set only when
			// given.
			if (pan == null)
			{
				logger_.error("PAN is missing !");
				return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
			}
			else
			{
				c3Cmde.setcPan(pan);
			}
			if (expiryDate != null)
			{
				c3Cmde.setcDateFinValidite(expiryDate);
			}
			if (cryptoVad != null)
			{
				c3Cmde.setcCryptoVAD(cryptoVad);
			}
			break;
		case VAS_ENTRYMODE_MAGSTRIPE:
			if (iso2 == null)
			{
				logger_.error("ISO2 is missing !");
				return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
			}
			else
			{
				// The magstripe track is framed to begin with "1" and end with "?", so raw data
				// "ABC" is sent as "1ABC?" and an already framed "1ABC?" goes through unchanged.
				// Only the first and last characters are tested, so data whose first character is
				// already "1" gets no prefix.
				if (!iso2.startsWith("1"))
				{
					iso2 = "1" + iso2;
				}
				if (!iso2.endsWith("?"))
				{
					iso2 = iso2 + "?";
				}
				c3Cmde.setcIso2(iso2);
			}
			break;
		case VAS_ENTRYMODE_EAN8:
		case VAS_ENTRYMODE_EAN13:
			if (eanCode == null)
			{
				logger_.error("EAN is missing !");
				return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
			}
			// Only the length is checked against the entry mode, 8 for EAN8 and 13 for EAN13. The
			// characters themselves are passed through as given.
			if ((vasEntryMode == VasEntryModes.VAS_ENTRYMODE_EAN8 && eanCode.length() != 8) || (vasEntryMode == VasEntryModes.VAS_ENTRYMODE_EAN13 && eanCode.length() != 13))
			{
				logger_.error("Bad EAN `" + eanCode + "'");
				return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
			}
			// A leading "0" marks the value as an EAN. A 13-digit EAN becomes a 14-character
			// value, and an 8-digit EAN becomes 9 characters.
			c3Cmde.setcPanPadR("0" + eanCode);
			break;
		case VAS_ENTRYMODE_EAN128:
			// In EAN128 mode the code can only arrive through c3CmdeTags; the eanCode argument is
			// not read. The check just requires a tag list to be present.
			if (c3CmdeTags == null)
			{
				logger_.error("EAN128 is missing !");
				return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
			}
			break;
		case VAS_ENTRYMODE_PRODUCTCODE:
			if (productCode == null)
			{
				logger_.error("Product Code is missing !");
				return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
			}
			// The product code must be 1 to 4 characters. An empty string is rejected as invalid
			// rather than as missing.
			if (productCode.length() < 1 || productCode.length() > 4)
			{
				logger_.error("Bad product code `" + productCode + "'");
				return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
			}
			// A leading "1" marks the value as a product code, so "12" is sent as "112".
			c3Cmde.setcPanPadR("1" + productCode);
			break;
		// These entry modes exist in the enum but are refused before anything is sent.
		case VAS_ENTRYMODE_NFC:
		case VAS_ENTRYMODE_QRCODE:
		case VAS_ENTRYMODE_PHONENUMBER:
			logger_.error("Entry Mode `" + vasEntryMode.getLabel() + "' not supported !");
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
		// With no entry mode, or any mode not listed, no card or product data is put in the
		// command.
		case VAS_ENTRYMODE_NONE:
		default:
			break;
		}

		// Optional user data
		if (userData1 != null)
		{
			c3Cmde.setcUserData1(userData1);
		}
		if (userData2 != null)
		{
			c3Cmde.setcUserData2(userData2);
		}

		// Send C3 command
		c3Rspn = processC3Cmde(c3Cmde);
		// The wallet lookup is only logged, and the response is returned unchanged. A null
		// response or an empty chosen option skips the lookup.
		if (vasService == VasServices.VAS_SERVICE_QRCODE_WALLET && c3Rspn != null && JC3ApiUtils.c3FieldNotEmpty(c3Rspn.getcOptionChoisie()))
		{
			vasQRCodeWallet = VasQRCodeWallets.findQRCodeWalletFromService(c3Rspn.getcOptionChoisie());
			if (vasQRCodeWallet != null)
			{
				logger_.info("C3 selected VAS QR Code Wallet : " + vasQRCodeWallet.getLabel());
			}
		}

		// This can be null when processC3Cmde returns null, as the check above allows.
		return c3Rspn;
	}

	/**
	 * 
	 * @param vasService
	 * @param terminalId
	 * @param operatorId
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasServiceEnable(VasServices vasService, String terminalId, String operatorId, String userData1, String userData2)
	{
		// Enable and disable send no card data, amount 0 and currency "000".
		return processC3VasOperation(vasService, VasOperations.VAS_OPERATION_ENABLE_SERVICE, VasEntryModes.VAS_ENTRYMODE_NONE, terminalId, operatorId, 0L, "000", null, null, null, null, null,
				null, null, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param vasService
	 * @param terminalId
	 * @param operatorId
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasServiceDisable(VasServices vasService, String terminalId, String operatorId, String userData1, String userData2)
	{
		return processC3VasOperation(vasService, VasOperations.VAS_OPERATION_DISABLE_SERVICE, VasEntryModes.VAS_ENTRYMODE_NONE, terminalId, operatorId, 0L, "000", null, null, null, null,
				null, null, null, null, userData1, userData2, null);
	}

	// //////////////////////////////////////////////////////////
	// VAS top-up API operations
	// //////////////////////////////////////////////////////////

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param ticketNumber
	 * @param eanCode
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasTopUpDebitEan13(String terminalId, String operatorId, String ticketNumber, String eanCode, String userData1, String userData2)
	{
		// The EAN13 debit takes no amount from the caller, so it sends 0 with "000". The product
		// code variant below uses the caller's amount.
		return processC3VasOperation(VasServices.VAS_SERVICE_TOPUP, VasOperations.VAS_OPERATION_DEBIT, VasEntryModes.VAS_ENTRYMODE_EAN13, terminalId, operatorId, 0L, "000", ticketNumber,
				null, null, null, null, null, eanCode, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param amount
	 * @param currency
	 *            (ISO 4217 3 digits)
	 * @param ticketNumber
	 * @param productCode
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasTopUpDebitProductCode(String terminalId, String operatorId, long amount, String currency, String ticketNumber, String productCode, String userData1, String userData2)
	{
		// The product code must be 1 to 4 characters or the call fails without sending.
		return processC3VasOperation(VasServices.VAS_SERVICE_TOPUP, VasOperations.VAS_OPERATION_DEBIT, VasEntryModes.VAS_ENTRYMODE_PRODUCTCODE, terminalId, operatorId, amount, currency, ticketNumber, null,
				null, null, null, null, null, productCode, userData1, userData2, null);
	}

	/**
	 * Build original sale info for VAS top-up refund and VAS top-up duplicata operations.
	 * 
	 * @param serialNumber
	 * @param saleDateTime
	 * @param downloadDateTime
	 * @return original info for VAS refund and duplicata operations : null in case of error
	 */
	private String encodeC3VasTopUpOriginalInfo(String serialNumber, String saleDateTime, String downloadDateTime)
	{
		String originalInfo, serialNumberTag, saleDateTag, downloadDateTag;

		// All three original sale values are required. A null here makes the caller return
		// MISSING_METHOD_PARAMETER without sending anything.
		if (serialNumber == null || saleDateTime == null || downloadDateTime == null)
		{
			logger_.error("Missing original sale information to process operation !");
			return null;
		}

		// Tags are appended in a fixed order: serial number, then sale date/time, then download
		// date/time.
		originalInfo = "";

		serialNumberTag = JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_VAS_SERIAL_NUMBER, serialNumber);
		originalInfo += serialNumberTag;

		saleDateTag = JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_VAS_DATE_TIME_SALE, saleDateTime);
		originalInfo += saleDateTag;

		downloadDateTag = JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_VAS_DATE_TIME_DOWNLOAD, downloadDateTime);
		originalInfo += downloadDateTag;

		return originalInfo;
	}

	/**
	 * Process VAS top-up refund operation using EAN
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param ticketNumber
	 * @param eanCode
	 * @param serialNumber
	 * @param saleDateTime
	 * @param downloadDateTime
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasTopUpRefundEan13(String terminalId, String operatorId, String ticketNumber, String eanCode, String serialNumber, String saleDateTime, String downloadDateTime,
			String userData1, String userData2)
	{
		// Build original info
		String c3CmdeOriginalInfo = encodeC3VasTopUpOriginalInfo(serialNumber, saleDateTime, downloadDateTime);
		if (c3CmdeOriginalInfo == null)
		{
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
		}

		// C3 Tags
		List<JC3ApiC3TagValue> c3CmdeTags = new ArrayList<JC3ApiC3TagValue>();
		// The three original sale tags are packed into one application specific tag. A non-null
		// tag list makes processC3VasOperation require extended mode.
		c3CmdeTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG, c3CmdeOriginalInfo));

		return processC3VasOperation(VasServices.VAS_SERVICE_TOPUP, VasOperations.VAS_OPERATION_REFUND, VasEntryModes.VAS_ENTRYMODE_EAN13, terminalId, operatorId, 0L, "000", ticketNumber,
				null, null, null, null, null, eanCode, null, userData1, userData2, c3CmdeTags);
	}

	/**
	 * Process VAS top-up refund operation using product code
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param amount
	 * @param currency
	 *            (ISO 4217 3 digits)
	 * @param ticketNumber
	 * @param productCode
	 * @param serialNumber
	 * @param saleDateTime
	 * @param downloadDateTime
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasTopUpRefundProductCode(String terminalId, String operatorId, long amount, String currency, String ticketNumber, String productCode, String serialNumber,
			String saleDateTime, String downloadDateTime, String userData1, String userData2)
	{
		// Build original info
		String c3CmdeOriginalInfo = encodeC3VasTopUpOriginalInfo(serialNumber, saleDateTime, downloadDateTime);
		if (c3CmdeOriginalInfo == null)
		{
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
		}

		// C3 Tags
		List<JC3ApiC3TagValue> c3CmdeTags = new ArrayList<JC3ApiC3TagValue>();
		// Same packing as the EAN refund. Here the amount and currency come from the caller
		// instead of the fixed 0 and "000".
		c3CmdeTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG, c3CmdeOriginalInfo));

		return processC3VasOperation(VasServices.VAS_SERVICE_TOPUP, VasOperations.VAS_OPERATION_REFUND, VasEntryModes.VAS_ENTRYMODE_PRODUCTCODE, terminalId, operatorId, amount, currency, ticketNumber, null,
				null, null, null, null, null, productCode, userData1, userData2, c3CmdeTags);
	}

	/**
	 * Process VAS top-up duplicata operation using EAN
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param ticketNumber
	 * @param eanCode
	 * @param serialNumber
	 * @param saleDateTime
	 * @param downloadDateTime
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasTopUpDuplicataEan13(String terminalId, String operatorId, String ticketNumber, String eanCode, String serialNumber, String saleDateTime, String downloadDateTime,
			String userData1, String userData2)
	{
		// Build original info
		String c3CmdeOriginalInfo = encodeC3VasTopUpOriginalInfo(serialNumber, saleDateTime, downloadDateTime);
		if (c3CmdeOriginalInfo == null)
		{
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
		}

		// C3 Tags
		List<JC3ApiC3TagValue> c3CmdeTags = new ArrayList<JC3ApiC3TagValue>();
		// Duplicata carries the same original sale tag as the refund; only the operation code
		// differs.
		c3CmdeTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG, c3CmdeOriginalInfo));

		return processC3VasOperation(VasServices.VAS_SERVICE_TOPUP, VasOperations.VAS_OPERATION_DUPLICATA, VasEntryModes.VAS_ENTRYMODE_EAN13, terminalId, operatorId, 0L, "000", ticketNumber,
				null, null, null, null, null, eanCode, null, userData1, userData2, c3CmdeTags);
	}

	/**
	 * Process VAS top-up duplicata operation using product code
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param amount
	 * @param currency
	 *            (ISO 4217 3 digits)
	 * @param ticketNumber
	 * @param productCode
	 * @param serialNumber
	 * @param saleDateTime
	 * @param downloadDateTime
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasTopUpDuplicataProductCode(String terminalId, String operatorId, long amount, String currency, String ticketNumber, String productCode, String serialNumber,
			String saleDateTime, String downloadDateTime, String userData1, String userData2)
	{
		// Build original info
		String c3CmdeOriginalInfo = encodeC3VasTopUpOriginalInfo(serialNumber, saleDateTime, downloadDateTime);
		if (c3CmdeOriginalInfo == null)
		{
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
		}

		// C3 Tags
		List<JC3ApiC3TagValue> c3CmdeTags = new ArrayList<JC3ApiC3TagValue>();
		// Same original sale tag as the other top-up refund and duplicata operations.
		c3CmdeTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG, c3CmdeOriginalInfo));

		// The product code goes in the product code slot, so the 1 to 4 character rule applies.
		return processC3VasOperation(VasServices.VAS_SERVICE_TOPUP, VasOperations.VAS_OPERATION_DUPLICATA, VasEntryModes.VAS_ENTRYMODE_PRODUCTCODE, terminalId, operatorId, amount, currency, ticketNumber,
				null, null, null, null, null, null, productCode, userData1, userData2, c3CmdeTags);
	}

	// //////////////////////////////////////////////////////////
	// VAS gift-card API operations
	// //////////////////////////////////////////////////////////

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param amount
	 * @param currency
	 *            (ISO 4217 3 digits)
	 * @param ticketNumber
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasGiftCardActivation(String terminalId, String operatorId, long amount, String currency, String ticketNumber, String userData1, String userData2)
	{
		// Activation without card data: entry mode NONE puts no PAN or track in the command.
		return processC3VasOperation(VasServices.VAS_SERVICE_GIFTCARD, VasOperations.VAS_OPERATION_ACTIVATION, VasEntryModes.VAS_ENTRYMODE_NONE, terminalId, operatorId, amount, currency, ticketNumber, null,
				null, null, null, null, null, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param amount
	 * @param currency
	 *            (ISO 4217 3 digits)
	 * @param ticketNumber
	 * @param pan
	 * @param expiryDate
	 * @param cryptoVad
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasGiftCardActivationPan(String terminalId, String operatorId, long amount, String currency, String ticketNumber, String pan, String expiryDate, String cryptoVad,
			String userData1, String userData2)
	{
		// A null PAN fails with MISSING_METHOD_PARAMETER; the expiry date and crypto value may be
		// null.
		return processC3VasOperation(VasServices.VAS_SERVICE_GIFTCARD, VasOperations.VAS_OPERATION_ACTIVATION, VasEntryModes.VAS_ENTRYMODE_MANUAL, terminalId, operatorId, amount, currency, ticketNumber, null,
				pan, expiryDate, cryptoVad, null, null, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param amount
	 * @param currency
	 *            (ISO 4217 3 digits)
	 * @param ticketNumber
	 * @param iso2
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasGiftCardActivationIso2(String terminalId, String operatorId, long amount, String currency, String ticketNumber, String iso2, String userData1, String userData2)
	{
		// The track is framed with "1" and "?" if those are absent.
		return processC3VasOperation(VasServices.VAS_SERVICE_GIFTCARD, VasOperations.VAS_OPERATION_ACTIVATION, VasEntryModes.VAS_ENTRYMODE_MAGSTRIPE, terminalId, operatorId, amount, currency,
				ticketNumber, null, null, null, null, iso2, null, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param ticketNumber
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasGiftCardDeactivation(String terminalId, String operatorId, String ticketNumber, String userData1, String userData2)
	{
		// Deactivation carries no amount, so it sends 0 with "000".
		return processC3VasOperation(VasServices.VAS_SERVICE_GIFTCARD, VasOperations.VAS_OPERATION_DEACTIVATION, VasEntryModes.VAS_ENTRYMODE_NONE, terminalId, operatorId, 0L, "000",
				ticketNumber, null, null, null, null, null, null, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param ticketNumber
	 * @param pan
	 * @param expiryDate
	 * @param cryptoVad
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasGiftCardDeactivationPan(String terminalId, String operatorId, String ticketNumber, String pan, String expiryDate, String cryptoVad, String userData1, String userData2)
	{
		return processC3VasOperation(VasServices.VAS_SERVICE_GIFTCARD, VasOperations.VAS_OPERATION_DEACTIVATION, VasEntryModes.VAS_ENTRYMODE_MANUAL, terminalId, operatorId, 0L, "000",
				ticketNumber, null, pan, expiryDate, cryptoVad, null, null, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param ticketNumber
	 * @param iso2
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasGiftCardDeactivationIso2(String terminalId, String operatorId, String ticketNumber, String iso2, String userData1, String userData2)
	{
		return processC3VasOperation(VasServices.VAS_SERVICE_GIFTCARD, VasOperations.VAS_OPERATION_DEACTIVATION, VasEntryModes.VAS_ENTRYMODE_MAGSTRIPE, terminalId, operatorId, 0L, "000",
				ticketNumber, null, null, null, null, iso2, null, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param ticketNumber
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasGiftCardBalance(String terminalId, String operatorId, String ticketNumber, String userData1, String userData2)
	{
		// A balance request carries no amount, so it sends 0 with "000".
		return processC3VasOperation(VasServices.VAS_SERVICE_GIFTCARD, VasOperations.VAS_OPERATION_BALANCE, VasEntryModes.VAS_ENTRYMODE_NONE, terminalId, operatorId, 0L, "000", ticketNumber,
				null, null, null, null, null, null, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param ticketNumber
	 * @param pan
	 * @param expiryDate
	 * @param cryptoVad
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasGiftCardBalancePan(String terminalId, String operatorId, String ticketNumber, String pan, String expiryDate, String cryptoVad, String userData1, String userData2)
	{
		return processC3VasOperation(VasServices.VAS_SERVICE_GIFTCARD, VasOperations.VAS_OPERATION_BALANCE, VasEntryModes.VAS_ENTRYMODE_MANUAL, terminalId, operatorId, 0L, "000",
				ticketNumber, null, pan, expiryDate, cryptoVad, null, null, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param ticketNumber
	 * @param iso2
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasGiftCardBalanceIso2(String terminalId, String operatorId, String ticketNumber, String iso2, String userData1, String userData2)
	{
		return processC3VasOperation(VasServices.VAS_SERVICE_GIFTCARD, VasOperations.VAS_OPERATION_BALANCE, VasEntryModes.VAS_ENTRYMODE_MAGSTRIPE, terminalId, operatorId, 0L, "000",
				ticketNumber, null, null, null, null, iso2, null, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param amount
	 * @param currency
	 *            (ISO 4217 3 digits)
	 * @param ticketNumber
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasGiftCardDebit(String terminalId, String operatorId, long amount, String currency, String ticketNumber, String userData1, String userData2)
	{
		// Debit uses the caller's amount; -1 would leave the amount field unset.
		return processC3VasOperation(VasServices.VAS_SERVICE_GIFTCARD, VasOperations.VAS_OPERATION_DEBIT, VasEntryModes.VAS_ENTRYMODE_NONE, terminalId, operatorId, amount, currency, ticketNumber, null,
				null, null, null, null, null, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param amount
	 * @param currency
	 *            (ISO 4217 3 digits)
	 * @param ticketNumber
	 * @param pan
	 * @param expiryDate
	 * @param cryptoVad
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasGiftCardDebitPan(String terminalId, String operatorId, long amount, String currency, String ticketNumber, String pan, String expiryDate, String cryptoVad,
			String userData1, String userData2)
	{
		return processC3VasOperation(VasServices.VAS_SERVICE_GIFTCARD, VasOperations.VAS_OPERATION_DEBIT, VasEntryModes.VAS_ENTRYMODE_MANUAL, terminalId, operatorId, amount, currency, ticketNumber, null,
				pan, expiryDate, cryptoVad, null, null, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param amount
	 * @param currency
	 *            (ISO 4217 3 digits)
	 * @param ticketNumber
	 * @param iso2
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasGiftCardDebitIso2(String terminalId, String operatorId, long amount, String currency, String ticketNumber, String iso2, String userData1, String userData2)
	{
		return processC3VasOperation(VasServices.VAS_SERVICE_GIFTCARD, VasOperations.VAS_OPERATION_DEBIT, VasEntryModes.VAS_ENTRYMODE_MAGSTRIPE, terminalId, operatorId, amount, currency,
				ticketNumber, null, null, null, null, iso2, null, null, userData1, userData2, null);
	}

}
