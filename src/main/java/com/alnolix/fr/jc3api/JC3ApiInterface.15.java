package com.alnolix.fr.jc3api;
import com.alnolix.fr.jc3api.c3net.C3NetInterface;
import com.alnolix.fr.jc3api.pclapi.PclApiBcrListener;
import com.alnolix.fr.jc3api.pclapi.PclApiBcrSettings;
import com.alnolix.fr.jc3api.pclapi.PclApiInterface;
import com.alnolix.fr.jc3api.pclutils.PclUtilsInterface;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * JC3ApiInterface is the main Java interface of JC3API.
 *
 */
public abstract class JC3ApiInterface implements JC3ApiConstants, JC3ApiInterfaceLite {

    /**
     * Parameters
     */
    protected JC3ApiParams params_;
    /**
     * Logger
     */
    protected Logger logger_;

    /**
     * Holds the operation requested by the most recent call of these methods. Each method
     * overwrites it before building its command; the AGC path reads the operation code and tender
     * type back from it.
     */
    protected C3Operations c3Operation_;


    /**
     * Voids a QR code wallet payment. The original payment ID is mandatory and travels as the
     * payment ID tag. The QR code goes in the same argument position that the BNPL calls use for
     * the phone number.
     */
    public JC3ApiC3Rspn processC3VasQRCodeWalletCancellationWithPaymentID(String clientReference, String currencyCode, long amount, String operatorAccess, String prefix, String originalPaymentID, String qrCode, String context) {

        if (originalPaymentID == null) {
            logger_.error("Missing original payment ID to cancel !");
            return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
        }

        List<JC3ApiC3TagValue> applicationSpecificTags = new ArrayList<JC3ApiC3TagValue>();
        applicationSpecificTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID, originalPaymentID));

        return processC3VasOperation(VasServices.VAS_SERVICE_QRCODE_WALLET, VasOperations.VAS_OPERATION_VOID, VasEntryModes.VAS_ENTRYMODE_NONE, clientReference, currencyCode, amount, operatorAccess, prefix, null, null, null, null, null, null, null, qrCode, context, applicationSpecificTags);

    }

    /**
     * The support identifier is wrapped with setTag inside an application-specific tag. With no
     * support identifier, the tag list stays null rather than empty.
     */
    public JC3ApiC3Rspn processC3VasBnplDebit(String clientReference, String currencyCode, long amount, String operatorAccess, String prefix, String supportID, String phoneNumber, String context) {
        List<JC3ApiC3TagValue> applicationSpecificTags = null;

        if (supportID != null) {
            String tagValue = JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_VAS_SUPPORT_IDENTIFIER, supportID);
            applicationSpecificTags = new ArrayList<JC3ApiC3TagValue>();
            applicationSpecificTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG, tagValue));
        }

        return processC3VasOperation(VasServices.VAS_SERVICE_BNPL, VasOperations.VAS_OPERATION_DEBIT, VasEntryModes.VAS_ENTRYMODE_NONE, clientReference, currencyCode, amount, operatorAccess, prefix, null, null, null, null, null, null, null, phoneNumber, context, applicationSpecificTags);
    }

    public JC3ApiC3Rspn processC3VasBnplCancellation(String clientReference, String currencyCode, long amount, String operatorAccess, String asciiFiller, String phoneNumber, String context, String bnplFolderID, String originalPaymentID) {

        List<JC3ApiC3TagValue> applicationSpecificTags = new ArrayList<JC3ApiC3TagValue>();

        // Exactly one reference to the original operation is needed. Having neither is a missing
        // parameter; having both is an invalid parameter.
        if (bnplFolderID == null && originalPaymentID == null) {
            logger_.error("Missing original BNPL Folder ID or original payment ID !");
            return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
        }

        if (bnplFolderID != null && originalPaymentID != null) {
            logger_.error("Please provide either original BNPL Folder ID or original Payment ID, not both !");
            return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
        }

        // A folder ID is sent as the issuer reference tag; a payment ID is sent as the payment ID
        // tag.
        if (bnplFolderID != null)
            applicationSpecificTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_ISSUER_REFERENCE, bnplFolderID));
        else
            applicationSpecificTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID, originalPaymentID));

        return processC3VasOperation(VasServices.VAS_SERVICE_BNPL, VasOperations.VAS_OPERATION_VOID, VasEntryModes.VAS_ENTRYMODE_NONE, clientReference, currencyCode, amount, operatorAccess, asciiFiller, null, null, null, null, null, null, null, phoneNumber, context, applicationSpecificTags);
    }

	/**
	 * The operation is recorded in c3Operation_ before the command is built, so it names the
	 * operation in progress.
	 */
	public JC3ApiC3Rspn processC3CpaUnlockMaintenanceMode(String clientReference, String operatorAccess) {
		c3Operation_ = C3Operations.C3_OPERATION_GENERIC_CPA_UNLOCK_MAINTENANCE_MODE;
		return processC3Cmde(getC3Cmde(clientReference, operatorAccess, C3Operations.C3_OPERATION_GENERIC_CPA_UNLOCK_MAINTENANCE_MODE));
	}

	public JC3ApiC3Rspn processC3GaxStaffDiscountCard(String clientReference, String operatorAccess) {
		c3Operation_ = C3Operations.C3_OPERATION_GENERIC_GAX_STAFF_DISCOUNT_CARD;
		return processC3Cmde(getC3Cmde(clientReference, operatorAccess, C3Operations.C3_OPERATION_GENERIC_GAX_STAFF_DISCOUNT_CARD));
	}

	public JC3ApiC3Rspn processC3GaxUnsolicitedCardRead(String clientReference, String operatorAccess) {
		c3Operation_ = C3Operations.C3_OPERATION_GENERIC_GAX_UNSOLICITED_CARD_READ;
		return processC3Cmde(getC3Cmde(clientReference, operatorAccess, C3Operations.C3_OPERATION_GENERIC_GAX_UNSOLICITED_CARD_READ));
	}

	/**
	 * The PAN is required and the expiry date is optional. Both are sent as a manual-entry read.
	 */
	public JC3ApiC3Rspn processC3GaxGetUnsolicitedCardData(String clientReferenceId, String operatorAccess, String pan, String expiryDate) {
		JC3ApiC3Cmde c3Cmde;

		if (pan == null)
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);

		if (!params_.isC3ApiExtended())
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);

		c3Operation_ = C3Operations.C3_OPERATION_GENERIC_GAX_GET_UNSOLICITED_CARD_DATA;
		c3Cmde = getC3Cmde(clientReferenceId, operatorAccess, C3Operations.C3_OPERATION_GENERIC_GAX_GET_UNSOLICITED_CARD_DATA);
		c3Cmde.setcPan(pan);

		if (expiryDate != null)
			c3Cmde.setcDateFinValidite(expiryDate);

		c3Cmde.setcReaderTypeEnum(C3ReaderTypes.C3_READERTYPE_MANUAL);

		return processC3Cmde(c3Cmde);
	}

	public JC3ApiC3Rspn processC3CsuPinInitialization(String clientReference, String currencyCode, int pinTries) {
		JC3ApiC3Cmde c3Cmde;
		List<JC3ApiC3TagValue> userData3;

		// pinTries is limited to 0 to 99 so it fits the two-digit formatting below. Here it
		// travels in the text-to-display tag, not in the PIN tries tag.
		if (clientReference == null ||
			(pinTries < 0 || pinTries > 99))
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);

		if (!params_.isC3ApiExtended())
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);

		c3Operation_ = C3Operations.C3_OPERATION_GENERIC_CSU_PIN_INITIALIZATION;
		c3Cmde = getC3Cmde(clientReference, currencyCode, C3Operations.C3_OPERATION_GENERIC_CSU_PIN_INITIALIZATION);
		userData3 = new ArrayList<JC3ApiC3TagValue>();

		userData3.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_TEXT_TO_DISPLAY, JC3ApiUtils.formatN2(pinTries)));

		// The cast requires getC3Cmde to return a JC3ApiC3CmdeExt; the extended-mode check above
		// runs before it.
		JC3ApiC3CmdeExt.setUserData3MultipleTags((JC3ApiC3CmdeExt)c3Cmde, userData3, logger_);

		return processC3Cmde(c3Cmde);
	}

	public JC3ApiC3Rspn processC3CsuCardholderAuthentication(String clientReference, String currencyCode, long amount, String panDigest, int pinTries, String pinBlock, int pinTextIndex) {
		JC3ApiC3Cmde c3Cmde;
		List<JC3ApiC3TagValue> userData3;

		// pinTries must be a single digit (0 to 9) because it is sent with Integer.toString and no
		// padding. The PIN block must be exactly 64 characters. pinTextIndex is limited to 0 to 99
		// for two-digit formatting.
		if (clientReference == null ||
			(pinTries < 0 || pinTries > 9) ||
			pinBlock == null ||
			pinBlock.length() != 64 ||
			(pinTextIndex < 0 || pinTextIndex > 99))
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);

		if (!params_.isC3ApiExtended())
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);

		c3Operation_ = C3Operations.C3_OPERATION_GENERIC_CSU_CARDHOLDER_AUTHENTICATION;
		c3Cmde = getC3Cmde(clientReference, currencyCode, C3Operations.C3_OPERATION_GENERIC_CSU_CARDHOLDER_AUTHENTICATION);

		// amount is optional: -1 means not provided
		if (amount != -1)
			c3Cmde.setcAmount(JC3ApiUtils.formatN12l(amount));

		// The currency is optional; the field is left as built when it is null.
		if (currencyCode != null)
			c3Cmde.setcCurrency(currencyCode);

		userData3 = new ArrayList<JC3ApiC3TagValue>();

		userData3.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_PIN_TRIES, Integer.toString(pinTries)));
		userData3.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_PIN_BLOCK, pinBlock));

		userData3.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_TEXT_TO_DISPLAY, JC3ApiUtils.formatN2(pinTextIndex)));

		JC3ApiC3CmdeExt.setUserData3MultipleTags((JC3ApiC3CmdeExt)c3Cmde, userData3, logger_);

		return processC3Cmde(c3Cmde);
	}

	/**
	 * Both sale and void use this path; any other operation value is rejected before any tag is
	 * built. A void additionally needs the original payment ID, sent as the payment ID tag. The
	 * operation code and tender type passed on come from c3Operation_, so it is set first.
	 */
	public JC3ApiC3Rspn processC3AgcEPayOperation(AgcEpayOperations agcEpayOp, String clientReferenceId, String currencyCode, long amount, String operatorAccess, String prefix, String ean13, String phoneNumber, String pan, String cardDesignator, String cardDesignatorLength, String tracks, String context, String originalPaymentID) {
		List<JC3ApiC3TagValue> applicationSpecificTags;

		if (!params_.isC3ApiExtended())
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);

		if (agcEpayOp == AgcEpayOperations.AGC_EPAY_OPERATION_SALE)
			c3Operation_ = C3Operations.C3_OPERATION_GENERIC_AGC_EPAY_SALE;
		else if (agcEpayOp == AgcEpayOperations.AGC_EPAY_OPERATION_VOID)
			c3Operation_ = C3Operations.C3_OPERATION_GENERIC_AGC_EPAY_VOID;
		else
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);

		applicationSpecificTags = new ArrayList<JC3ApiC3TagValue>();

		// The EAN13 is mandatory and may have at most 13 characters; a shorter value is sent as
		// given.
		if (ean13 == null) {
			logger_.error("Missing EAN13 to process AGC ePay operation !");
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
		} else if (ean13.length() > 13) {
			logger_.error("Invalid EAN13 provided `" + ean13 + "'");
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
		}

		applicationSpecificTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_EAN13, ean13));

		if (pan != null) {
			// A PAN of up to 19 characters goes in the command's PAN field. From 20 to 48
			// characters it is sent as an EAN128 tag and the PAN field is left empty; for example,
			// a 30-character barcode becomes an EAN128 tag with a null PAN. Anything over 48
			// characters is rejected.
			if (pan.length() <= 19)
				; // pan to be sent as C3CMDE PAN (and keep original parameter).
			else if (pan.length() <= 48) {
				applicationSpecificTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_EAN128, pan));

				pan = null; // nullify C3CMDE PAN provided as parameter
			} else {
				logger_.error("Invalid PAN provided (" + pan.length() + " characters)");
				return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
			}
		}

		if (phoneNumber != null)
			applicationSpecificTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_PHONE_NUMBER, phoneNumber));

		if (agcEpayOp == AgcEpayOperations.AGC_EPAY_OPERATION_VOID) {
			if (originalPaymentID == null) {
				logger_.error("Missing original payment ID to process AGC ePay reversal operation !");
				return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
			}

			applicationSpecificTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID, originalPaymentID));
		}

		// This reads the operation code and tender type from c3Operation_, which the branch above
		// set to the sale or void operation.
		return processC3OperationExt(c3Operation_.getOperation(), c3Operation_.getTenderType(), null, clientReferenceId, currencyCode, amount, operatorAccess, null, null, prefix, null, null, pan, cardDesignator, null, cardDesignatorLength, null, null, tracks, context, applicationSpecificTags);
	}

	/**** Lite Interface methods ****/

	public JC3ApiC3RspnLite initialize(String operatingParameters) {
		if (operatingParameters == null)
			return buildC3RspnLiteInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);

		if (!params_.isC3ApiExtended())
			return buildC3RspnLiteInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);

		// The cast requires processC3Init to return a JC3ApiC3RspnExt; otherwise it throws
		// ClassCastException.
		return (JC3ApiC3RspnExt)processC3Init(operatingParameters);
	}

	public JC3ApiC3RspnLite getVersion(String operatingParameters) {
		if (operatingParameters == null)
			return buildC3RspnLiteInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);

		if (!params_.isC3ApiExtended())
			return buildC3RspnLiteInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);

		// The cast requires processC3Version to return a JC3ApiC3RspnExt; otherwise it throws
		// ClassCastException.
		return (JC3ApiC3RspnExt)processC3Version(operatingParameters);
	}

	public JC3ApiC3RspnLite purchase(String operatingParameters, long amount, Currency currency, String transactionParameters, String saleReferenceID) {
		JC3ApiC3RspnExt c3Rspn;

		// An amount of -1 counts as not provided, the same as a null argument.
		if (operatingParameters == null ||
			amount == -1 ||
			currency == null)
			return buildC3RspnLiteInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);

		if (!params_.isC3ApiExtended())
			return buildC3RspnLiteInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);

		// The sale reference applies to this call only: an empty string counts as absent, and the
		// channel info is reset to null after the debit so the next operation does not carry it.
		if (saleReferenceID != null && saleReferenceID.length() > 0)
			setXChannelInfo(JC3ApiXChannelInfo.getSaleReferenceIDInstance(saleReferenceID));

		// The cast requires processC3Debit to return a JC3ApiC3RspnExt; any other response type
		// throws ClassCastException here.
		c3Rspn = (JC3ApiC3RspnExt)processC3Debit(operatingParameters, amount, JC3ApiUtils.toCurrencyCode(currency), transactionParameters, null);

		// Reset unconditionally, including when no sale reference was set for this call.
		setXChannelInfo(null);

		return c3Rspn;
	}

	public JC3ApiC3RspnLite refund(String operatingParameters, long amount, Currency currency, String transactionParameters, String saleReferenceID) {
		JC3ApiC3RspnExt c3Rspn;

		if (operatingParameters == null ||
			amount == -1 ||
			currency == null)
			return buildC3RspnLiteInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);

		if (!params_.isC3ApiExtended())
			return buildC3RspnLiteInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);

		// As in purchase: the sale reference covers only this refund and is reset to null
		// afterwards.
		if (saleReferenceID != null && saleReferenceID.length() > 0)
			setXChannelInfo(JC3ApiXChannelInfo.getSaleReferenceIDInstance(saleReferenceID));

		c3Rspn = (JC3ApiC3RspnExt)processC3Refund(operatingParameters, amount, JC3ApiUtils.toCurrencyCode(currency), transactionParameters, null);

		setXChannelInfo(null);

		return c3Rspn;
	}

	public JC3ApiC3RspnLite cancel(String operatingParameters, long amount, Currency currency, String transactionParameters, String saleReferenceID) {
		JC3ApiC3RspnExt c3Rspn;

		if (operatingParameters == null ||
			amount == -1 ||
			currency == null)
			return buildC3RspnLiteInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);

		if (!params_.isC3ApiExtended())
			return buildC3RspnLiteInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);

		// As in purchase: the sale reference covers only this cancellation and is reset to null
		// afterwards.
		if (saleReferenceID != null && saleReferenceID.length() > 0)
			setXChannelInfo(JC3ApiXChannelInfo.getSaleReferenceIDInstance(saleReferenceID));

		c3Rspn = (JC3ApiC3RspnExt)processC3Cancellation(operatingParameters, amount, JC3ApiUtils.toCurrencyCode(currency), transactionParameters, null);

		setXChannelInfo(null);

		return c3Rspn;
	}

	/**** Lite Interface methods - end ****/

	/*********************************************************************************************
	 * METHODS TO IMPLEMENT
	 *********************************************************************************************
	 */

	public abstract JC3ApiC3Rspn processC3Cmde(JC3ApiC3Cmde c3Cmde);

	public abstract boolean processC3GetTerminalComponents(String clientReference, String currencyCode);

	public abstract boolean processC3Noop();

	public abstract int processC3GetBatteryLevel(String currencyCode);

	public abstract boolean processC3IsPclConnected();

	public abstract boolean processC3BcrOpen(String bcrName, int timeout, PclApiBcrSettings bcrSettings, PclApiBcrListener bcrListener);

	public abstract boolean processC3BcrConfigure(String bcrName, PclApiBcrSettings bcrSettings);

	public abstract boolean processC3BcrStartScan(String bcrName);

	public abstract boolean processC3BcrStopScan(String bcrName);

	public abstract boolean processC3BcrClose(String bcrName);

	public abstract PclUtilsInterface getPclUtilsInterface();

	public abstract PclApiInterface getPclApiInterface();

	public abstract C3NetInterface getC3NetInterface();

	public abstract String getInterfaceName();

	/**
	 * By default the full interface is this object itself.
	 */
	public JC3ApiInterface getFullInterface() {
		return this;
	}

	/**
	 * By default halting needs no work and reports success.
	 */
	public boolean halt() {
		return true;
	}

	/**
	 * JC3ApiCallbacks is the Java callbacks interface
	 */
	public interface JC3ApiCallbacks {

		/********************************************************************************************/
		/* C3Agent callback : DISPLAY */
		/********************************************************************************************/

		/**
		 * @param text
		 * @param line
		 */
		public void display(String text, int line);

		/********************************************************************************************/
		/* C3Agent callback : GETSTRING */
		/********************************************************************************************/
		public int getString(StringBuffer entredString, int characteristics, String msg);

		/********************************************************************************************/
		/* C3Agent callback : KEYAVAILABLE */
		/********************************************************************************************/
		/**
		 * @return true of false
		 */
		public boolean keyAvailable();

		/********************************************************************************************/
		/* C3Agent callback : GETKEY
		/********************************************************************************************/

		/**
		 * @return the code of the key read
		 */
		public int getKey();

		/********************************************************************************************/
		/* C3Agent callback : GETSECURITY
		/********************************************************************************************/
		public int getSecurity();

		/********************************************************************************************/
		/* C3Agent callback : GETSALESCONFIRMATION */
		/********************************************************************************************/
		/**
		 * @return the sales confirmation
		 */
		public int getSalesConfirmation();

		/********************************************************************************************/
		/* C3Agent callback : PRINTTICKET */
		/********************************************************************************************/
		/**
		 * Implement this callback with the following code:
		 *
		 * <pre>
		 * ...
		 * public void printTicket(String ticket) {
		 * 	// Print ticket
		 * }
		 * ...
		 *
		 * </pre>
		 *
		 * @param ticket
		 */
		public void printTicket(String ticket);

	}

	/**
	 * Reflective handles on the JC3ApiCallbacks methods. The parameter types must match the
	 * interface signatures exactly; a mismatch yields null, not an exception.
	 */
	public static class JC3ApiCallbacksMethods {

		/**
		 * Any lookup failure is swallowed, so callers must handle a null Method.
		 */
		private static Method getMethod(String methodName, Class<?>... parameterTypes) {
			Method method = null;

			try {
				method = JC3ApiCallbacks.class.getMethod(methodName, parameterTypes);
			} catch (Exception e) {
			}

			return method;
		}

		public static Method display() {
			return getMethod("display", String.class, int.class);
		}

		public static Method getString() {
			return getMethod("getString", StringBuffer.class, int.class, String.class);
		}

		public static Method keyAvailable() {
			return getMethod("keyAvailable");
		}

		public static Method getKey() {
			return getMethod("getKey");
		}

		public static Method getSecurity() {
			return getMethod("getSecurity");
		}

		public static Method getSalesConfirmation() {
			return getMethod("getSalesConfirmation");
		}

		public static Method printTicket() {
			return getMethod("printTicket", String.class);
		}

	}

	/**
	 * JC3ApiCallbacksExt stubs Java C3 API Extended callbacks
	 */

	public static abstract class JC3ApiCallbacksExt implements JC3ApiCallbacks {

		/********************************************************************************************/
		/* C3 API Extended callback : menu request */
		/********************************************************************************************/
		public int getMenu(IntBuffer press_quite, String title, String description, int[] keys, String[] menuentries) {
			// Each extended callback throws until a subclass overrides it, so only the overridden
			// callbacks are usable.
			throw new UnsupportedOperationException();
		}

		/********************************************************************************************/
		/* C3 API Extended callback : cashback request */
		/********************************************************************************************/
		public int getCashback(LongBuffer cashbackamount,
				long overcashback) {
			throw new UnsupportedOperationException();
		}

		/********************************************************************************************/
		/* C3 API Extended callback : discount request */
		/********************************************************************************************/
		public int getDiscount(LongBuffer amount, Map<String, String> discountinfo) {
			throw new UnsupportedOperationException();
		}

		/********************************************************************************************/
		/* C3 API Extended callback : get final amount request */
		/********************************************************************************************/
		public int getFinalAmount(LongBuffer newamount, String printfinal,
				String vtf1) {
			throw new UnsupportedOperationException();
		}

		/********************************************************************************************/
		/* C3 API Extended callback : get product list request */
		/********************************************************************************************/
		public int getProductList(List<JC3ApiProductInfo> productlist, String vtf1, String vtf2) {
			throw new UnsupportedOperationException();
		}

		/********************************************************************************************/
		/* C3 API Extended callback : get mileage request */
		/********************************************************************************************/
		public int getMileage(IntBuffer mileage, String vtf1,
				String vtf2) {
			throw new UnsupportedOperationException();
		}

		/********************************************************************************************/
		/* C3 API Extended callback : get vehicle registration number request */
		/********************************************************************************************/
		public int getVehiculeRegistrationNumber(StringBuffer num, String vtf1,
				String vtf2) {
			throw new UnsupportedOperationException();
		}

		/********************************************************************************************/
		/* C3 API Extended callback : show image request */
		/********************************************************************************************/
		public void displayImage(byte[] imagearray, String vtf) {
			throw new UnsupportedOperationException();
		}

		/********************************************************************************************/
		/* C3 API Extended callback : clear screen request */
		/********************************************************************************************/
		public void clearScreen() {
			throw new UnsupportedOperationException();
		}

		/********************************************************************************************/
		/* C3 API Extended callback : barcode event */
		/********************************************************************************************/
		public void barcodeEvent(String barcode, C3BarcodeSymbologies type) {
			throw new UnsupportedOperationException();
		}

		/********************************************************************************************/
		/* C3 API Extended callback : card event */
		/********************************************************************************************/
		public void cardEvent(String pan, C3CardEventTypes readertype) {
			throw new UnsupportedOperationException();
		}

		/********************************************************************************************/
		/* C3 API Extended callback : file received */
		/********************************************************************************************/
		public void fileReceived(byte[] filedata, String filehandle,
				C3CompressionModes compressionmode) {
			throw new UnsupportedOperationException();
		}

		/********************************************************************************************/
		/* C3 API Extended callback : file read block */
		/********************************************************************************************/
		public int fileReadBlock(byte[] filedata, boolean[] endoffile,
				String filehandle) {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Reflective handles on the JC3ApiCallbacksExt methods. Generic parameters are looked up by
	 * their erased types, for example List.class and Map.class.
	 */
	public static class JC3ApiCallbacksExtMethods {

		/**
		 * Any lookup failure is swallowed, so callers must handle a null Method.
		 */
		private static Method getMethod(String methodName, Class<?>... parameterTypes) {
			Method method = null;

			try {
				method = JC3ApiCallbacksExt.class.getMethod(methodName, parameterTypes);
			} catch (Exception e) {
			}

			return method;
		}

		public static Method getMenu() {
			return getMethod("getMenu", IntBuffer.class, String.class, String.class, int[].class, String[].class);
		}

		public static Method getCashback() {
			return getMethod("getCashback", LongBuffer.class, long.class);
		}

		public static Method getDiscount() {
			return getMethod("getDiscount", LongBuffer.class, Map.class);
		}

		public static Method getFinalAmount() {
			return getMethod("getFinalAmount", LongBuffer.class, String.class, String.class);
		}

		public static Method getProductList() {
			return getMethod("getProductList", List.class, String.class, String.class);
		}

		public static Method getMileage() {
			return getMethod("getMileage", IntBuffer.class, String.class, String.class);
		}

		public static Method getVehiculeRegistrationNumber() {
			return getMethod("getVehiculeRegistrationNumber", StringBuffer.class, String.class, String.class);
		}

		public static Method displayImage() {
			return getMethod("displayImage", byte[].class, String.class);
		}

		public static Method clearScreen() {
			return getMethod("clearScreen");
		}

		public static Method barcodeEvent() {
			return getMethod("barcodeEvent", String.class, C3BarcodeSymbologies.class);
		}

		public static Method cardEvent() {
			return getMethod("cardEvent", String.class, C3CardEventTypes.class);
		}

		public static Method fileReceived() {
			return getMethod("fileReceived", byte[].class, String.class, C3CompressionModes.class);
		}

		public static Method fileReadBlock() {
			return getMethod("fileReadBlock", byte[].class, boolean[].class, String.class);
		}

	}

}
