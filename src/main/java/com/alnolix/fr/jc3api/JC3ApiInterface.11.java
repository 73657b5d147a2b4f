package com.alnolix.fr.jc3api;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base for the card-acquisition and step-based calls. Each family of overloads funnels into one
 * full-argument method, which records the chosen operation in c3Operation_ and then calls
 * processC3Operation or processC3OperationExt.
 */
public abstract class JC3ApiInterface implements JC3ApiConstants, JC3ApiInterfaceLite {

	protected Logger logger_;

	/**
	 * The three cancellation flags pick which kind of void the cancellation methods build. They
	 * are read at call time with a fixed priority: refund first, then last, then automatic last,
	 * and otherwise any.
	 */
	protected boolean cancellationLast_ = false;

	protected boolean cancellationLastAuto_ = false;

	protected boolean cancellationRefund_ = false;

	/**
	 * Overwritten by every full-argument method before it delegates, so it holds the most recent
	 * operation. It is left unchanged when a cancellation call refuses the automatic reversal
	 * case.
	 */
	protected C3Operations c3Operation_;

	public JC3ApiC3Rspn processC3CardAcquisitionBeforeRefund(String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data2, String data3) {
		// Passes data1 as null.
		return processC3CardAcquisitionBeforeRefund(tenderCode, xchPaymentId, cardId, amount,
				currency, peek, null, data2, data3);
	}

	public JC3ApiC3Rspn processC3CardAcquisitionBeforeRefund(String xchPaymentId, String cardId,
			long amount, String currency, String peek, String data2, String data3) {
		// No tender code, so the undefined tender type is used.
		return processC3CardAcquisitionBeforeRefund(null, xchPaymentId, cardId, amount, currency,
				peek, data2, data3);
	}

	public JC3ApiC3Rspn processC3CardAcquisitionBeforeRefund(String xchPaymentId, String cardId,
			long amount, String currency, String data2, String data3) {
		return processC3CardAcquisitionBeforeRefund(xchPaymentId, cardId, amount, currency, null,
				data2, data3);
	}

	public JC3ApiC3Rspn processC3CardAcquisitionBeforeRefund(String xchPaymentId, long amount,
			String currency, String data2, String data3) {
		return processC3CardAcquisitionBeforeRefund(xchPaymentId, null, amount, currency, data2,
				data3);
	}

	public JC3ApiC3Rspn processC3CardAcquisitionBeforeRefund(String xchPaymentId, String cardId,
			long amount, String currency) {
		return processC3CardAcquisitionBeforeRefund(xchPaymentId, cardId, amount, currency, null,
				null);
	}

	public JC3ApiC3Rspn processC3CardAcquisitionBeforeRefund(String xchPaymentId, long amount,
			String currency) {
		return processC3CardAcquisitionBeforeRefund(xchPaymentId, null, amount, currency);
	}

	/**
	 * Builds two operation codes. The outer one, kept in c3Operation_, is the card-acquisition
	 * step. The inner one is the void that follows, prefixed by a one-character tender type.
	 * Returns null when only the automatic-reversal flag is set.
	 */
	public JC3ApiC3Rspn processC3CardAcquisitionBeforeCancellation(String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data1, String data2, String data3) {
		C3Operations c3VoidOperation;
		// The refund flag wins even if cancellationLast_ or cancellationLastAuto_ is also set.
		if (cancellationRefund_) {
			c3Operation_ = C3Operations.C3_OPERATION_CARD_ACQUISITION_BEFORE_VOID_REFUND;
			c3VoidOperation = C3Operations.C3_OPERATION_VOID_REFUND;
		} else {
			if (cancellationLast_) {
				c3Operation_ = C3Operations.C3_OPERATION_CARD_ACQUISITION_BEFORE_VOID_LAST;
				c3VoidOperation = C3Operations.C3_OPERATION_VOID_LAST;
			} else {
				// There is no card-acquisition variant for an automatic reversal, so this logs and
				// returns null without sending anything. Callers must handle the null.
				if (cancellationLastAuto_) {
					logger_.error("Cannot request card acquisition for automatic reversal transaction");
					return (null);
				} else {
					c3Operation_ = C3Operations.C3_OPERATION_CARD_ACQUISITION_BEFORE_VOID_ANY;
					c3VoidOperation = C3Operations.C3_OPERATION_VOID_ANY;
				}
			}
		}
		String operation = null;
		// Only a tender code of exactly one character is used as the prefix. A null, empty or
		// longer code such as "AB" falls back to the undefined tender type instead.
		if ((tenderCode != null) && (tenderCode.length() == 1)) {
			operation = tenderCode + c3VoidOperation.getOperation();
		} else {
			operation = C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType()
					+ c3VoidOperation.getOperation();
		}
		return (processC3Operation(c3Operation_.getOperation(), operation,
				null, xchPaymentId, cardId, amount, currency, null, null, peek, null, null, null,
				null, null, null, null, data1, data2, data3));
	}

	public JC3ApiC3Rspn processC3CardAcquisitionBeforeCancellation(String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data2, String data3) {
		return processC3CardAcquisitionBeforeCancellation(tenderCode, xchPaymentId, cardId, amount,
				currency, peek, null, data2, data3);
	}

	public JC3ApiC3Rspn processC3CardAcquisitionBeforeCancellation(String xchPaymentId,
			String cardId, long amount, String currency, String peek, String data2, String data3) {
		return processC3CardAcquisitionBeforeCancellation(null, xchPaymentId, cardId, amount,
				currency, peek, data2, data3);
	}

	public JC3ApiC3Rspn processC3CardAcquisitionBeforeCancellation(String xchPaymentId,
			String cardId, long amount, String currency, String peek, String data2) {
		return processC3CardAcquisitionBeforeCancellation(xchPaymentId, cardId, amount, currency,
				null, peek, data2);
	}

	public JC3ApiC3Rspn processC3CardAcquisitionBeforeCancellation(String xchPaymentId, long amount,
			String currency, String peek, String data2) {
		return processC3CardAcquisitionBeforeCancellation(xchPaymentId, null, amount, currency,
				peek, data2);
	}

	/**
	 * Leaves peek and the data fields null and the tender type undefined.
	 */
	public JC3ApiC3Rspn processC3CardAcquisitionBeforeCancellation(String xchPaymentId,
			String cardId, long amount, String currency) {
		return processC3CardAcquisitionBeforeCancellation(xchPaymentId, cardId, amount, currency,
				null, null);
	}

	public JC3ApiC3Rspn processC3CardAcquisitionBeforeCancellation(String xchPaymentId, long amount,
			String currency) {
		return processC3CardAcquisitionBeforeCancellation(xchPaymentId, null, amount, currency);
	}

	/**
	 * Sends no amount or currency; -1 goes in the amount position. The tender type comes from the
	 * operation itself rather than from a caller-supplied code.
	 */
	public JC3ApiC3Rspn processC3AbortAfterCardAcquisition(String xchPaymentId, String cardId) {
		c3Operation_ = C3Operations.C3_OPERATION_ABORT_AFTER_CARD_ACQUISITION;
		return (processC3Operation(c3Operation_.getOperation(), c3Operation_.getTenderType(), null,
				xchPaymentId, cardId, -1, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null));
	}

	/**
	 * Same two-level scheme as the cancellation case. The outer code is the
	 * debit-after-acquisition step and the inner one is the plain debit, prefixed by the tender
	 * type.
	 */
	public JC3ApiC3Rspn processC3DebitAfterCardAcquisition(String tenderCode, String xchPaymentId,
			String cardId, long amount, String currency, String peek, String data1, String data2,
			String data3) {
		// The inner code comes from the plain debit operation, not from c3Operation_.
		C3Operations debitOperation = C3Operations.C3_OPERATION_DEBIT;
		c3Operation_ = C3Operations.C3_OPERATION_DEBIT_AFTER_CARD_ACQUISITION;
		String operation = null;
		// One-character tender codes only; anything else, including null, uses the undefined
		// tender type.
		if ((tenderCode != null) && (tenderCode.length() == 1)) {
			operation = tenderCode + debitOperation.getOperation();
		} else {
			operation = C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType()
					+ debitOperation.getOperation();
		}
		return (processC3Operation(c3Operation_.getOperation(), operation, null, xchPaymentId,
				cardId, amount, currency, null, null, peek, null, null, null, null, null, null,
				null, data1, data2, data3));
	}

	public JC3ApiC3Rspn processC3DebitAfterCardAcquisition(String tenderCode, String xchPaymentId,
			String cardId, long amount, String currency, String peek, String data2, String data3) {
		return processC3DebitAfterCardAcquisition(tenderCode, xchPaymentId, cardId, amount,
				currency, peek, null, data2, data3);
	}

	public JC3ApiC3Rspn processC3DebitAfterCardAcquisition(String xchPaymentId, String cardId,
			long amount, String currency, String peek, String data2, String data3) {
		return processC3DebitAfterCardAcquisition(null, xchPaymentId, cardId, amount, currency,
				peek, data2, data3);
	}

	public JC3ApiC3Rspn processC3DebitAfterCardAcquisition(String xchPaymentId, String cardId,
			long amount, String currency, String peek, String data2) {
		return processC3DebitAfterCardAcquisition(xchPaymentId, cardId, amount, currency, null,
				peek, data2);
	}

	public JC3ApiC3Rspn processC3DebitAfterCardAcquisition(String xchPaymentId, long amount,
			String currency, String peek, String data2) {
		return processC3DebitAfterCardAcquisition(xchPaymentId, null, amount, currency, peek, data2);
	}

	public JC3ApiC3Rspn processC3DebitAfterCardAcquisition(String xchPaymentId, String cardId,
			long amount, String currency) {
		return processC3DebitAfterCardAcquisition(xchPaymentId, cardId, amount, currency, null,
				null);
	}

	public JC3ApiC3Rspn processC3DebitAfterCardAcquisition(String xchPaymentId, long amount,
			String currency) {
		return processC3DebitAfterCardAcquisition(xchPaymentId, null, amount, currency);
	}

	/**
	 * Unlike the plain debit, this also passes the invoice type held by the
	 * deposit-after-acquisition operation.
	 */
	public JC3ApiC3Rspn processC3DepositDebitAfterCardAcquisition(String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data1, String data2, String data3) {
		C3Operations debitDepositOperation = C3Operations.C3_OPERATION_DEBIT_DEPOSIT;
		c3Operation_ = C3Operations.C3_OPERATION_DEBIT_DEPOSIT_AFTER_CARD_ACQUISITION;
		String operation = null;
		if ((tenderCode != null) && (tenderCode.length() == 1)) {
			operation = tenderCode + debitDepositOperation.getOperation();
		} else {
			operation = C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType()
					+ debitDepositOperation.getOperation();
		}
		// The value from getTypeFacture() comes from the outer operation, not from
		// debitDepositOperation.
		return (processC3Operation(c3Operation_.getOperation(), operation, null,
				xchPaymentId, cardId, amount, currency, null, null, peek, null,
				c3Operation_.getTypeFacture(), null, null, null, null, null, data1, data2,
				data3));
	}

	public JC3ApiC3Rspn processC3DepositDebitAfterCardAcquisition(String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data2, String data3) {
		return processC3DepositDebitAfterCardAcquisition(tenderCode, xchPaymentId, cardId, amount,
				currency, peek, null, data2, data3);
	}

	public JC3ApiC3Rspn processC3DepositDebitAfterCardAcquisition(String xchPaymentId,
			String cardId, long amount, String currency, String peek, String data2, String data3) {
		return processC3DepositDebitAfterCardAcquisition(null, xchPaymentId, cardId, amount,
				currency, peek, data2, data3);
	}

	public JC3ApiC3Rspn processC3DepositDebitAfterCardAcquisition(String xchPaymentId,
			String cardId, long amount, String currency, String peek, String data2) {
		return processC3DepositDebitAfterCardAcquisition(xchPaymentId, cardId, amount, currency,
				null, peek, data2);
	}

	public JC3ApiC3Rspn processC3DepositDebitAfterCardAcquisition(String xchPaymentId, long amount,
			String currency, String peek, String data2) {
		return processC3DepositDebitAfterCardAcquisition(xchPaymentId, null, amount, currency, peek,
				data2);
	}

	public JC3ApiC3Rspn processC3DepositDebitAfterCardAcquisition(String xchPaymentId,
			String cardId, long amount, String currency) {
		return processC3DepositDebitAfterCardAcquisition(xchPaymentId, cardId, amount, currency,
				null, null);
	}

	public JC3ApiC3Rspn processC3DepositDebitAfterCardAcquisition(String xchPaymentId, long amount,
			String currency) {
		return processC3DepositDebitAfterCardAcquisition(xchPaymentId, null, amount, currency);
	}

	/**
	 * Passes the invoice type of the outer operation, as the deposit variant does.
	 */
	public JC3ApiC3Rspn processC3DeferredDebitGIECBAfterCardAcquisition(String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data1, String data2, String data3) {
		C3Operations debitDeferredGieCbOperation = C3Operations.C3_OPERATION_DEBIT_DEFERRED_GIE_CB;
		c3Operation_ = C3Operations.C3_OPERATION_DEBIT_DEFERRED_GIE_CB_AFTER_CARD_ACQUISITION;
		String operation = null;
		if ((tenderCode != null) && (tenderCode.length() == 1)) {
			operation = tenderCode + debitDeferredGieCbOperation.getOperation();
		} else {
			operation = C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType()
					+ debitDeferredGieCbOperation.getOperation();
		}
		return (processC3Operation(c3Operation_.getOperation(), operation, null,
				xchPaymentId, cardId, amount, currency, null, null, peek, null,
				c3Operation_.getTypeFacture(), null, null, null, null, null, data1,
				data2, data3));
	}

	public JC3ApiC3Rspn processC3DeferredDebitGIECBAfterCardAcquisition(String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data2, String data3) {
		return processC3DeferredDebitGIECBAfterCardAcquisition(tenderCode, xchPaymentId, cardId,
				amount, currency, peek, null, data2, data3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitGIECBAfterCardAcquisition(String xchPaymentId,
			String cardId, long amount, String currency, String peek, String data2, String data3) {
		return processC3DeferredDebitGIECBAfterCardAcquisition(null, xchPaymentId, cardId, amount,
				currency, peek, data2, data3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitGIECBAfterCardAcquisition(String xchPaymentId,
			String cardId, long amount, String currency, String peek, String data2) {
		return processC3DeferredDebitGIECBAfterCardAcquisition(xchPaymentId, cardId, amount,
				currency, null, peek, data2);
	}

	public JC3ApiC3Rspn processC3DeferredDebitGIECBAfterCardAcquisition(String xchPaymentId,
			long amount, String currency, String peek, String data2) {
		return processC3DeferredDebitGIECBAfterCardAcquisition(xchPaymentId, null, amount, currency,
				peek, data2);
	}

	public JC3ApiC3Rspn processC3DeferredDebitGIECBAfterCardAcquisition(String xchPaymentId,
			String cardId, long amount, String currency) {
		return processC3DeferredDebitGIECBAfterCardAcquisition(xchPaymentId, cardId, amount,
				currency, null, null);
	}

	public JC3ApiC3Rspn processC3DeferredDebitGIECBAfterCardAcquisition(String xchPaymentId,
			long amount, String currency) {
		return processC3DeferredDebitGIECBAfterCardAcquisition(xchPaymentId, null, amount, currency);
	}

	/**
	 * Passes the invoice type of the outer operation, as the deposit variant does.
	 */
	public JC3ApiC3Rspn processC3DeferredDebitAuthorisationAfterCardAcquisition(String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data1, String data2, String data3) {
		C3Operations debitDeferredAuthorisationOperation = C3Operations.C3_OPERATION_DEBIT_DEFERRED_AUTHORISATION;
		c3Operation_ = C3Operations.C3_OPERATION_DEBIT_DEFERRED_AUTHORISATION_AFTER_CARD_ACQUISITION;
		String operation = null;
		if ((tenderCode != null) && (tenderCode.length() == 1)) {
			operation = tenderCode + debitDeferredAuthorisationOperation.getOperation();
		} else {
			operation = C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType()
					+ debitDeferredAuthorisationOperation.getOperation();
		}
		return (processC3Operation(c3Operation_.getOperation(), operation,
				null, xchPaymentId, cardId, amount, currency, null, null, peek, null,
				c3Operation_.getTypeFacture(), null, null, null, null, null,
				data1, data2, data3));
	}

	public JC3ApiC3Rspn processC3DeferredDebitAuthorisationAfterCardAcquisition(String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data2, String data3) {
		return processC3DeferredDebitAuthorisationAfterCardAcquisition(tenderCode, xchPaymentId,
				cardId, amount, currency, peek, null, data2, data3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitAuthorisationAfterCardAcquisition(
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data2, String data3) {
		return processC3DeferredDebitAuthorisationAfterCardAcquisition(null, xchPaymentId, cardId,
				amount, currency, peek, data2, data3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitAuthorisationAfterCardAcquisition(
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data2) {
		return processC3DeferredDebitAuthorisationAfterCardAcquisition(xchPaymentId, cardId,
				amount, currency, null, peek, data2);
	}

	public JC3ApiC3Rspn processC3DeferredDebitAuthorisationAfterCardAcquisition(
			String xchPaymentId, long amount, String currency, String peek, String data2) {
		return processC3DeferredDebitAuthorisationAfterCardAcquisition(xchPaymentId, null, amount,
				currency, peek, data2);
	}

	public JC3ApiC3Rspn processC3DeferredDebitAuthorisationAfterCardAcquisition(
			String xchPaymentId, String cardId, long amount, String currency) {
		return processC3DeferredDebitAuthorisationAfterCardAcquisition(xchPaymentId, cardId, amount,
				currency, null, null);
	}

	public JC3ApiC3Rspn processC3DeferredDebitAuthorisationAfterCardAcquisition(
			String xchPaymentId, long amount, String currency) {
		return processC3DeferredDebitAuthorisationAfterCardAcquisition(xchPaymentId, null, amount,
				currency);
	}

	/**
	 * No invoice type is passed, as in the plain debit.
	 */
	public JC3ApiC3Rspn processC3RefundAfterCardAcquisition(String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data1, String data2, String data3) {
		C3Operations refundOperation = C3Operations.C3_OPERATION_REFUND;
		c3Operation_ = C3Operations.C3_OPERATION_REFUND_AFTER_CARD_ACQUISITION;
		String operation = null;
		if ((tenderCode != null) && (tenderCode.length() == 1)) {
			operation = tenderCode + refundOperation.getOperation();
		} else {
			operation = C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType()
					+ refundOperation.getOperation();
		}
		return (processC3Operation(c3Operation_.getOperation(), operation, null, xchPaymentId,
				cardId, amount, currency, null, null, peek, null, null, null, null, null, null,
				null, data1, data2, data3));
	}

	public JC3ApiC3Rspn processC3RefundAfterCardAcquisition(String tenderCode, String xchPaymentId,
			String cardId, long amount, String currency, String peek, String data2, String data3) {
		return processC3RefundAfterCardAcquisition(tenderCode, xchPaymentId, cardId, amount,
				currency, peek, null, data2, data3);
	}

	public JC3ApiC3Rspn processC3RefundAfterCardAcquisition(String xchPaymentId, String cardId,
			long amount, String currency, String peek, String data2, String data3) {
		return processC3RefundAfterCardAcquisition(null, xchPaymentId, cardId, amount, currency,
				peek, data2, data3);
	}

	public JC3ApiC3Rspn processC3RefundAfterCardAcquisition(String xchPaymentId, String cardId,
			long amount, String currency, String peek, String data2) {
		return processC3RefundAfterCardAcquisition(xchPaymentId, cardId, amount, currency, null,
				peek, data2);
	}

	public JC3ApiC3Rspn processC3RefundAfterCardAcquisition(String xchPaymentId, long amount,
			String currency, String peek, String data2) {
		return processC3RefundAfterCardAcquisition(xchPaymentId, null, amount, currency, peek, data2);
	}

	public JC3ApiC3Rspn processC3RefundAfterCardAcquisition(String xchPaymentId, String cardId,
			long amount, String currency) {
		return processC3RefundAfterCardAcquisition(xchPaymentId, cardId, amount, currency, null,
				null);
	}

	public JC3ApiC3Rspn processC3RefundAfterCardAcquisition(String xchPaymentId, long amount,
			String currency) {
		return processC3RefundAfterCardAcquisition(xchPaymentId, null, amount, currency);
	}

	/**
	 * Same flag priority as processC3CardAcquisitionBeforeCancellation, but it selects the
	 * after-acquisition outer codes.
	 */
	public JC3ApiC3Rspn processC3CancellationAfterCardAcquisition(String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data1, String data2, String data3) {
		C3Operations c3VoidOperation;
		if (cancellationRefund_) {
			c3Operation_ = C3Operations.C3_OPERATION_VOID_REFUND_AFTER_CARD_ACQUISITION;
			c3VoidOperation = C3Operations.C3_OPERATION_VOID_REFUND;
		} else {
			if (cancellationLast_) {
				c3Operation_ = C3Operations.C3_OPERATION_VOID_LAST_AFTER_CARD_ACQUISITION;
				c3VoidOperation = C3Operations.C3_OPERATION_VOID_LAST;
			} else {
				// Automatic reversal is refused here too. The call logs an error and returns null.
				if (cancellationLastAuto_) {
					logger_.error("Cannot process automatic reversal transaction after card acquisition");
					return (null);
				} else {
					c3Operation_ = C3Operations.C3_OPERATION_VOID_ANY_AFTER_CARD_ACQUISITION;
					c3VoidOperation = C3Operations.C3_OPERATION_VOID_ANY;
				}
			}
		}
		String operation = null;
		// One-character tender codes only, as in the other after-acquisition calls.
		if ((tenderCode != null) && (tenderCode.length() == 1)) {
			operation = tenderCode + c3VoidOperation.getOperation();
		} else {
			operation = C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType()
					+ c3VoidOperation.getOperation();
		}
		return (processC3Operation(c3Operation_.getOperation(), operation, null, xchPaymentId,
				cardId, amount, currency, null, null, peek, null, null, null, null, null, null,
				null, data1, data2, data3));
	}

	public JC3ApiC3Rspn processC3CancellationAfterCardAcquisition(String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data2, String data3) {
		return processC3CancellationAfterCardAcquisition(tenderCode, xchPaymentId, cardId, amount,
				currency, peek, null, data2, data3);
	}

	public JC3ApiC3Rspn processC3CancellationAfterCardAcquisition(String xchPaymentId,
			String cardId, long amount, String currency, String peek, String data2, String data3) {
		return processC3CancellationAfterCardAcquisition(null, xchPaymentId, cardId, amount,
				currency, peek, data2, data3);
	}

	public JC3ApiC3Rspn processC3CancellationAfterCardAcquisition(String xchPaymentId,
			String cardId, long amount, String currency, String peek, String data2) {
		return processC3CancellationAfterCardAcquisition(xchPaymentId, cardId, amount, currency,
				null, peek, data2);
	}

	public JC3ApiC3Rspn processC3CancellationAfterCardAcquisition(String xchPaymentId, long amount,
			String currency, String peek, String data2) {
		return processC3CancellationAfterCardAcquisition(xchPaymentId, null, amount, currency, peek,
				data2);
	}

	public JC3ApiC3Rspn processC3CancellationAfterCardAcquisition(String xchPaymentId,
			String cardId, long amount, String currency) {
		return processC3CancellationAfterCardAcquisition(xchPaymentId, cardId, amount, currency,
				null, null);
	}

	public JC3ApiC3Rspn processC3CancellationAfterCardAcquisition(String xchPaymentId, long amount,
			String currency) {
		return processC3CancellationAfterCardAcquisition(xchPaymentId, null, amount, currency);
	}

	/**
	 * Runs one step of a multi-step debit. The step goes to processC3OperationExt as extra
	 * tag/value pairs. The tender code is passed through unchanged, with no one-character check
	 * and no undefined-type fallback.
	 */
	public JC3ApiC3Rspn processC3StepDebit(C3MessageSteps steps, String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data1, String data2, String xchidReference, String authNumber,
			boolean enableFallback) {
		// The message step tag is always first; the payment-id reference, when present, follows
		// it.
		List<JC3ApiC3TagValue> listStep = new ArrayList<JC3ApiC3TagValue>();
		String typeLecteur = C3ReaderTypes.C3_READERTYPE_NONE.getReaderType();
		// steps must not be null, because getMessageStep() is called on it.
		listStep.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_MESSAGE_STEP, steps.getMessageStep()));
		// Only the abort and recording steps carry xchidReference. For any other step it is not
		// sent, even when it is non-null.
		if ((steps == C3MessageSteps.C3_MESSAGESTEP_ABORT)
				|| (steps == C3MessageSteps.C3_MESSAGESTEP_RECORDING)) {
			listStep.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID, xchidReference));
		}
		// With fallback enabled, the reader type becomes manual. Otherwise it stays at the "none"
		// reader type rather than null.
		if (enableFallback) {
			typeLecteur = C3ReaderTypes.C3_READERTYPE_MANUAL.getReaderType();
		}
		// The operation is set to the plain debit whatever the step, so the step tag is what tells
		// the steps apart.
		c3Operation_ = C3Operations.C3_OPERATION_DEBIT;
		return (processC3OperationExt(c3Operation_.getOperation(), tenderCode, typeLecteur,
				xchPaymentId, cardId, amount, currency, null, authNumber, peek, null, null, null,
				null, null, null, null, null, data1, data2, listStep));
	}

	/**
	 * Refund counterpart of processC3StepDebit. It has no fallback option, and it passes null as
	 * the reader type instead of the "none" reader type.
	 */
	public JC3ApiC3Rspn processC3StepRefund(C3MessageSteps steps, String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data1, String data2, String xchidReference, String authNumber) {
		List<JC3ApiC3TagValue> listStep = new ArrayList<JC3ApiC3TagValue>();
		listStep.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_MESSAGE_STEP, steps.getMessageStep()));
		// As with the debit, only the abort and recording steps add the payment-id reference.
		if ((steps == C3MessageSteps.C3_MESSAGESTEP_ABORT)
				|| (steps == C3MessageSteps.C3_MESSAGESTEP_RECORDING)) {
			listStep.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID, xchidReference));
		}
		// Always the plain refund operation; the step tag carries the step.
		c3Operation_ = C3Operations.C3_OPERATION_REFUND;
		return (processC3OperationExt(c3Operation_.getOperation(), tenderCode, null, xchPaymentId,
				cardId, amount, currency, null, authNumber, peek, null, null, null, null, null,
				null, null, null, data1, data2, listStep));
	}
}
