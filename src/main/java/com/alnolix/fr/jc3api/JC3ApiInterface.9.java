package com.alnolix.fr.jc3api;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Java implementation of C3 API
 * @see JC3ApiInterfaceLite
 */
public abstract class JC3ApiInterface implements JC3ApiConstants, JC3ApiInterfaceLite
{
	// Logger
	protected Logger logger_;

	// "local" cancellation options
	protected boolean cancellationLast_;
	/**
	 * This flag is consulted only when both cancellationRefund_ and cancellationLast_ are false.
	 */
	protected boolean cancellationLastAuto_;
	/**
	 * This flag takes precedence over both "last" flags when a cancellation operation is chosen.
	 */
	protected boolean cancellationRefund_;

	// "local" cancellation operation
	protected JC3ApiConstants.C3Operations c3Operation_;

	// ================== C3 cheque debit operations ==================

	/**
	 * Cheque debit C3 operation
	 * @param c3AID Explicit application ID.
	 * @param callID Call ID
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3ChequeDebit(String c3AID, String callID, long c3Amnt, String contractNbr, String currency)
	{
		// The last two arguments of the longer overload are always null from this entry point.
		return processC3ChequeDebit(c3AID, callID, c3Amnt, contractNbr, currency, null, null);
	}

	/**
	 * Cheque debit C3 operation without call ID
	 * @param c3AID Explicit application ID.
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3ChequeDebit(String c3AID, long c3Amnt, String contractNbr, String currency)
	{
		// callID is sent as null, with the same trailing nulls as the overload above.
		return processC3ChequeDebit(c3AID, null, c3Amnt, contractNbr, currency, null, null);
	}

	// ================== C3 REFUND operations ==================

	/**
	 * C3 refund operation
	 * This method is used to process explicit card refund operations.
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Refund(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String option1, String option2, String option3)
	{
		// Every refund variant sets this same operation. Only the reader type and the card data
		// differ between them.
		c3Operation_ = C3Operations.C3_OPERATION_REFUND;
		// The field is assigned before the call so that the operation code sent and c3Operation_
		// always match. After the call the field still holds the last operation requested on this
		// instance.
		return processC3Operation(c3Operation_.getOperation(),
								  c3AID,
								  null,
								  callID,
								  customerNumber,
								  c3Amnt,
								  currency,
								  null,
								  null,
								  contractNumber,
								  null,
								  null,
								  null,
								  null,
								  null,
								  null,
								  null,
								  option1,
								  option2,
								  option3);
	}

	/**
	 * C3 refund operation (no first option)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Refund(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String option2, String option3)
	{
		// option1 is null, and option2 and option3 move into the second and third option slots.
		return processC3Refund(c3AID, callID, customerNumber, c3Amnt, currency, contractNumber, null, option2, option3);
	}

	/**
	 * C3 refund operation (no explicit application ID)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Refund(String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String option2, String option3)
	{
		// These overloads are told apart by argument count and by where the long amount sits. This
		// 7-argument form has no c3AID and forwards null for it.
		return processC3Refund(null, callID, customerNumber, c3Amnt, currency, contractNumber, option2, option3);
	}

	/**
	 * C3 refund operation (no contract number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Refund(String callID, String customerNumber, long c3Amnt, String currency, String option2, String option3)
	{
		// This resolves to the 7-argument overload above with contractNumber null.
		return processC3Refund(callID, customerNumber, c3Amnt, currency, null, option2, option3);
	}

	/**
	 * C3 refund operation (no customer number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Refund(String callID, long c3Amnt, String currency, String option2, String option3)
	{
		// customerNumber becomes null, and the call lands on the no-contract-number overload.
		return processC3Refund(callID, null, c3Amnt, currency, option2, option3);
	}

	/**
	 * C3 refund operation (no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Refund(String callID, String customerNumber, long c3Amnt, String currency)
	{
		// Both options become null, and customerNumber is kept.
		return processC3Refund(callID, customerNumber, c3Amnt, currency, null, null);
	}

	/**
	 * C3 refund operation (no customer number, no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Refund(String callID, long c3Amnt, String currency)
	{
		// Only callID, amount and currency are supplied, and every other field is null.
		return processC3Refund(callID, null, c3Amnt, currency, null, null);
	}

	/**
	 * C3 PAN refund operation
	 * This method is used to process explicit card refund operations (with manually entered PAN).
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanRefund(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String c3Pan, String c3PanSeqNbr, String expiration, String option1, String option3, String option4)
	{
		c3Operation_ = C3Operations.C3_OPERATION_REFUND;
		// The reader type is manual. c3Pan, c3PanSeqNbr and expiration fill the three slots left
		// null in the plain refund, and option1, option3, option4 fill the three option slots in
		// that order.
		return processC3Operation(c3Operation_.getOperation(),
								  c3AID,
								  C3ReaderTypes.C3_READERTYPE_MANUAL.getReaderType(),
								  callID,
								  customerNumber,
								  c3Amnt,
								  currency,
								  null,
								  null,
								  contractNumber,
								  null,
								  null,
								  c3Pan,
								  c3PanSeqNbr,
								  expiration,
								  null,
								  null,
								  option1,
								  option3,
								  option4);
	}

	/**
	 * C3 PAN refund operation (no first option)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanRefund(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String c3Pan, String c3PanSeqNbr, String expiration, String option3, String option4)
	{
		// option1 is null, and option3 and option4 shift into the second and third option slots.
		return processC3PanRefund(c3AID, callID, customerNumber, c3Amnt, currency, contractNumber, c3Pan, c3PanSeqNbr, expiration, null, option3, option4);
	}

	/**
	 * C3 PAN refund operation (no explicit application ID)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanRefund(String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String c3Pan, String c3PanSeqNbr, String expiration, String option3, String option4)
	{
		// c3AID is null, so no explicit application is requested.
		return processC3PanRefund(null, callID, customerNumber, c3Amnt, currency, contractNumber, c3Pan, c3PanSeqNbr, expiration, option3, option4);
	}

	/**
	 * C3 PAN refund operation (no contract number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanRefund(String callID, String customerNumber, long c3Amnt, String currency, String c3Pan, String c3PanSeqNbr, String expiration, String option3, String option4)
	{
		// contractNumber is null. The card data and options keep their order.
		return processC3PanRefund(callID, customerNumber, c3Amnt, currency, null, c3Pan, c3PanSeqNbr, expiration, option3, option4);
	}

	/**
	 * C3 PAN refund operation (no customer number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanRefund(String callID, long c3Amnt, String currency, String c3Pan, String c3PanSeqNbr, String expiration, String option3, String option4)
	{
		return processC3PanRefund(callID, null, c3Amnt, currency, c3Pan, c3PanSeqNbr, expiration, option3, option4);
	}

	/**
	 * C3 PAN refund operation (no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanRefund(String callID, String customerNumber, long c3Amnt, String currency, String c3Pan, String c3PanSeqNbr, String expiration)
	{
		// The options are null, while the manual card data is still required.
		return processC3PanRefund(callID, customerNumber, c3Amnt, currency, c3Pan, c3PanSeqNbr, expiration, null, null);
	}

	/**
	 * C3 PAN refund operation (no customer number, no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanRefund(String callID, long c3Amnt, String currency, String c3Pan, String c3PanSeqNbr, String expiration)
	{
		return processC3PanRefund(callID, null, c3Amnt, currency, c3Pan, c3PanSeqNbr, expiration, null, null);
	}

	/**
	 * C3 ISO2 refund operation
	 * This method is used to process explicit card refund operations (with ISO2 credit card reader).
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Refund(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String ISO1Track2Code, String option1, String option3, String option4)
	{
		c3Operation_ = C3Operations.C3_OPERATION_REFUND;
		// The reader type is external. ISO1Track2Code is the only card data sent, placed in the
		// slot after the PAN fields, which stay null.
		return processC3Operation(c3Operation_.getOperation(),
								  c3AID,
								  C3ReaderTypes.C3_READERTYPE_EXTERNAL.getReaderType(),
								  callID,
								  customerNumber,
								  c3Amnt,
								  currency,
								  null,
								  null,
								  contractNumber,
								  null,
								  null,
								  null,
								  null,
								  null,
								  ISO1Track2Code,
								  null,
								  option1,
								  option3,
								  option4);
	}

	/**
	 * C3 ISO2 refund operation (no first option)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Refund(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String ISO1Track2Code, String option3, String option4)
	{
		// option1 is null, and option3 and option4 shift into the second and third option slots.
		return processC3Iso2Refund(c3AID, callID, customerNumber, c3Amnt, currency, contractNumber, ISO1Track2Code, null, option3, option4);
	}

	/**
	 * C3 ISO2 refund operation (no explicit application ID)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Refund(String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String ISO1Track2Code, String option3, String option4)
	{
		// c3AID is null, so no explicit application is requested.
		return processC3Iso2Refund(null, callID, customerNumber, c3Amnt, currency, contractNumber, ISO1Track2Code, option3, option4);
	}

	/**
	 * C3 ISO2 refund operation (no contract number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Refund(String callID, String customerNumber, long c3Amnt, String currency, String ISO1Track2Code, String option3, String option4)
	{
		// contractNumber is null, and the track data is still forwarded.
		return processC3Iso2Refund(callID, customerNumber, c3Amnt, currency, null, ISO1Track2Code, option3, option4);
	}

	/**
	 * C3 ISO2 refund operation (no customer number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Refund(String callID, long c3Amnt, String currency, String ISO1Track2Code, String option3, String option4)
	{
		return processC3Iso2Refund(callID, null, c3Amnt, currency, ISO1Track2Code, option3, option4);
	}

	/**
	 * C3 ISO2 refund operation (no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Refund(String callID, String customerNumber, long c3Amnt, String currency, String ISO1Track2Code)
	{
		return processC3Iso2Refund(callID, customerNumber, c3Amnt, currency, ISO1Track2Code, null, null);
	}

	/**
	 * C3 ISO2 refund operation (no customer number, no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Refund(String callID, long c3Amnt, String currency, String ISO1Track2Code)
	{
		return processC3Iso2Refund(callID, null, c3Amnt, currency, ISO1Track2Code, null, null);
	}

	// ================== C3 CANCELLATION operations ==================

	/**
	 * Select the cancellation operation according to the "local" cancellation options
	 * @return C3 cancellation operation
	 */
	protected JC3ApiConstants.C3Operations getCancellationOperation()
	{
		// The order of the tests fixes the priority. cancellationRefund_ wins over both "last"
		// flags, and cancellationLast_ wins over cancellationLastAuto_. For example, refund false
		// with last and lastAuto both true gives VOID_LAST, and all three false gives VOID_ANY.
		return cancellationRefund_ ? C3Operations.C3_OPERATION_VOID_REFUND : (cancellationLast_ ? C3Operations.C3_OPERATION_VOID_LAST : (cancellationLastAuto_ ? C3Operations.C3_OPERATION_VOID_LAST_AUTO : C3Operations.C3_OPERATION_VOID_ANY));
	}

	/**
	 * C3 cancellation operation
	 * This method is used to process any card/cheque cancellation operations.
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Cancellation(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String cOption, String option2, String option3)
	{
		// The caller's value is kept in cOption so the warning below can still report it after
		// option has been replaced.
		String option = cOption;
		// The operation depends on the three "local" cancellation flags at the moment of the call,
		// so changing them between calls changes what the next cancellation sends.
		c3Operation_ = getCancellationOperation();
		// check for automatic reversal operation
		if (c3Operation_ == C3Operations.C3_OPERATION_VOID_LAST_AUTO)
		{
			// The warning is logged only when a non-empty value is replaced. A null or empty
			// cOption is overwritten silently.
			if (cOption != null && cOption.length() > 0) logger_.warn("Overwriting cOption field for automatic reversal operation (was " + cOption + ")");
			// Automatic reversal always sends the option held by the operation constant, so
			// whatever the caller passed as cOption is dropped for this operation.
			option = c3Operation_.getOption();
		}
		return processC3Operation(c3Operation_.getOperation(),
								  c3AID,
								  null,
								  callID,
								  customerNumber,
								  c3Amnt,
								  currency,
								  null,
								  null,
								  contractNumber,
								  null,
								  null,
								  null,
								  null,
								  null,
								  null,
								  null,
								  option,
								  option2,
								  option3);
	}

	/**
	 * C3 cancellation operation (no cOption)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Cancellation(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String option2, String option3)
	{
		// cOption is null, so only automatic reversal puts a value in the first option slot.
		return processC3Cancellation(c3AID, callID, customerNumber, c3Amnt, currency, contractNumber, null, option2, option3);
	}

	/**
	 * C3 cancellation operation (no explicit application ID)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Cancellation(String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String option2, String option3)
	{
		// c3AID is null, so no explicit application is requested.
		return processC3Cancellation(null, callID, customerNumber, c3Amnt, currency, contractNumber, option2, option3);
	}

	/**
	 * C3 cancellation operation (no contract number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Cancellation(String callID, String customerNumber, long c3Amnt, String currency, String option2, String option3)
	{
		return processC3Cancellation(callID, customerNumber, c3Amnt, currency, null, option2, option3);
	}

	/**
	 * C3 cancellation operation (no customer number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Cancellation(String callID, long c3Amnt, String currency, String option2, String option3)
	{
		return processC3Cancellation(callID, null, c3Amnt, currency, option2, option3);
	}

	/**
	 * C3 cancellation operation (no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Cancellation(String callID, String customerNumber, long c3Amnt, String currency)
	{
		return processC3Cancellation(callID, customerNumber, c3Amnt, currency, null, null);
	}

	/**
	 * C3 cancellation operation (no customer number, no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Cancellation(String callID, long c3Amnt, String currency)
	{
		return processC3Cancellation(callID, null, c3Amnt, currency, null, null);
	}

	// ================== C3 CANCELLATION with reference operations ==================

	/**
	 * C3 cancellation with original reference operation
	 * This method is used to process any card/cheque cancellation operations (referenced reversal).
	 * @param c3AID Original application ID
	 * @param callID call ID
	 * @param refReference Original reference sale
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3CancellationWithRef(String c3AID, String callID, String customerNumber, String contractNumber, String refReference, String option1, String option2, String option3)
	{
		// check application data
		if (c3AID != null && refReference != null)
		{
			// verify data
			if (JC3ApiUtils.c3FieldEmpty(refReference))
			{
				// A reference that is non-null but empty by c3FieldEmpty is rejected before
				// anything else is logged and before c3Operation_ is changed.
				logger_.error("Cannot process cancel operation - original reference data is empty !");
				return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
			}
			// An unrecognised application ID only skips the label log line. The cancellation still
			// goes ahead with c3AID as given.
			C3TenderTypes type = C3TenderTypes.findType(c3AID);
			if (type != null) logger_.info("Original application `" + type.getLabel() + "'");
			logger_.info("Original reference data `" + refReference + "'");
			c3Operation_ = C3Operations.C3_OPERATION_VOID_REF;
			// A referenced reversal sends amount -1 and a null currency. The original sale is
			// identified by c3AID plus refReference, which fills the reference slot right after
			// contractNumber.
			return processC3Operation(c3Operation_.getOperation(),
									  c3AID,
									  null,
									  callID,
									  customerNumber,
									  -1,
									  null,
									  null,
									  null,
									  contractNumber,
									  refReference,
									  null,
									  null,
									  null,
									  null,
									  null,
									  null,
									  option1,
									  option2,
									  option3);
		}
		// This is reached when c3AID or refReference is null. It returns the same
		// missing-parameter error as the empty-reference case, and c3Operation_ keeps its previous
		// value.
		logger_.error("Missing original sale information to process cancel operation !");
		return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
	}

	/**
	 * C3 cancellation with original reference operation (no first option)
	 * @param refReference Original reference sale
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3CancellationWithRef(String c3AID, String callID, String customerNumber, String contractNumber, String refReference, String option2, String option3)
	{
		// Every parameter here is a String, so the meaning of each argument is fixed only by how
		// many are passed: 8 includes option1, 7 omits it, and 6 also omits contractNumber.
		return processC3CancellationWithRef(c3AID, callID, customerNumber, contractNumber, refReference, null, option2, option3);
	}

	/**
	 * C3 cancellation with original reference operation (no contract number)
	 * @param refReference Original reference sale
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3CancellationWithRef(String c3AID, String callID, String customerNumber, String refReference, String option2, String option3)
	{
		return processC3CancellationWithRef(c3AID, callID, customerNumber, null, refReference, option2, option3);
	}

	/**
	 * C3 cancellation with original reference operation (no customer number)
	 * @param refReference Original reference sale
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3CancellationWithRef(String c3AID, String callID, String refReference, String option2, String option3)
	{
		// With 5 Strings the arguments are c3AID, callID, refReference and two options.
		// customerNumber and contractNumber become null.
		return processC3CancellationWithRef(c3AID, callID, null, refReference, option2, option3);
	}

	/**
	 * C3 cancellation with original reference operation (no options)
	 * @param refReference Original reference sale
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3CancellationWithRef(String c3AID, String callID, String customerNumber, String refReference)
	{
		// With 4 Strings the third one is customerNumber and the fourth is refReference. Both
		// options become null.
		return processC3CancellationWithRef(c3AID, callID, customerNumber, refReference, null, null);
	}

	/**
	 * C3 cancellation with original reference operation (no customer number, no options)
	 * @param refReference Original reference sale
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3CancellationWithRef(String c3AID, String callID, String refReference)
	{
		// With 3 Strings the arguments are c3AID, callID and refReference, and the rest is null.
		return processC3CancellationWithRef(c3AID, callID, null, refReference);
	}

	/**
	 * C3 cancellation with original Payment ID operation
	 * This method is used to process any card/cheque cancellation operations (referenced reversal).
	 * @param c3AID Original application ID
	 * @param callID call ID
	 * @param refPaymentID Original Payment ID
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3CancellationWithPaymentID(String c3AID, String callID, String customerNumber, String contractNumber, String refPaymentID, String option1, String option2, String option3)
	{
		// check application data
		if (c3AID != null && refPaymentID != null)
		{
			// verify data
			if (JC3ApiUtils.c3FieldEmpty(refPaymentID))
			{
				// As in the reference variant, an empty payment ID is refused before c3Operation_
				// is touched.
				logger_.error("Cannot process cancel operation - original paymentID is empty !");
				return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
			}
			C3TenderTypes type = C3TenderTypes.findType(c3AID);
			if (type != null) logger_.info("Original application `" + type.getLabel() + "'");
			logger_.info("Original payment ID `" + refPaymentID + "'");
			//C3 request
			c3Operation_ = C3Operations.C3_OPERATION_VOID_PAYMENTID;
			// The payment ID travels as an extra tag in its own list instead of as a positional
			// argument. That is why processC3OperationExt is called and every positional reference
			// slot stays null.
			List<JC3ApiC3TagValue> requestTags = new ArrayList<JC3ApiC3TagValue>();
			requestTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID,refPaymentID));
			// Amount is -1 and currency is null here too, because the original transaction is
			// designated by the payment ID tag.
			return processC3OperationExt(c3Operation_.getOperation(),
									  c3AID,
									  null,
									  callID,
									  customerNumber,
									  -1,
									  null,
									  null,
									  null,
									  contractNumber,
									  null,
									  null,
									  null,
									  null,
									  null,
									  null,
									  null,
									  option1,
									  option2,
									  option3,
									  requestTags);
		}
		// This is reached when c3AID or refPaymentID is null. Both checks report the same
		// missing-parameter error.
		logger_.error("Missing original sale information to process cancel operation !");
		return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
	}

	/**
	 * C3 cancellation with original Payment ID operation (no first option)
	 * @param refPaymentID Original Payment ID
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3CancellationWithPaymentID(String c3AID, String callID, String customerNumber, String contractNumber, String refPaymentID, String option2, String option3)
	{
		// As with the reference overloads, only the number of String arguments decides which field
		// each one lands in.
		return processC3CancellationWithPaymentID(c3AID, callID, customerNumber, contractNumber, refPaymentID, null, option2, option3);
	}

	/**
	 * C3 cancellation with original Payment ID operation (no contract number)
	 * @param refPaymentID Original Payment ID
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3CancellationWithPaymentID(String c3AID, String callID, String customerNumber, String refPaymentID, String option2, String option3)
	{
		return processC3CancellationWithPaymentID(c3AID, callID, customerNumber, null, refPaymentID, option2, option3);
	}

	/**
	 * C3 cancellation with original Payment ID operation (no customer number)
	 * @param refPaymentID Original Payment ID
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3CancellationWithPaymentID(String c3AID, String callID, String refPaymentID, String option2, String option3)
	{
		// With 5 Strings the arguments are c3AID, callID, refPaymentID and two options.
		return processC3CancellationWithPaymentID(c3AID, callID, null, refPaymentID, option2, option3);
	}

	/**
	 * C3 cancellation with original Payment ID operation (no options)
	 * @param refPaymentID Original Payment ID
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3CancellationWithPaymentID(String c3AID, String callID, String customerNumber, String refPaymentID)
	{
		return processC3CancellationWithPaymentID(c3AID, callID, customerNumber, refPaymentID, null, null);
	}

	/**
	 * C3 cancellation with original Payment ID operation (no customer number, no options)
	 * @param refPaymentID Original Payment ID
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3CancellationWithPaymentID(String c3AID, String callID, String refPaymentID)
	{
		// With 3 Strings the arguments are c3AID, callID and refPaymentID, and the rest is null.
		return processC3CancellationWithPaymentID(c3AID, callID, null, refPaymentID);
	}

	// ================== C3 PAN CANCELLATION operations ==================

	/**
	 * C3 PAN cancellation operation
	 * This method is used to process any card cancellation operations with manual card entry support.
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanCancellation(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String c3Pan, String c3PanSeqNbr, String expiration, String option1, String option3, String option4)
	{
		// This uses the same flag-driven selection as processC3Cancellation, but option1 is passed
		// unchanged even when automatic reversal is selected.
		c3Operation_ = getCancellationOperation();
		return processC3Operation(c3Operation_.getOperation(),
								  c3AID,
								  C3ReaderTypes.C3_READERTYPE_MANUAL.getReaderType(),
								  callID,
								  customerNumber,
								  c3Amnt,
								  currency,
								  null,
								  null,
								  contractNumber,
								  null,
								  null,
								  c3Pan,
								  c3PanSeqNbr,
								  expiration,
								  null,
								  null,
								  option1,
								  option3,
								  option4);
	}

	/**
	 * C3 PAN cancellation operation (no first option)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanCancellation(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String c3Pan, String c3PanSeqNbr, String expiration, String option3, String option4)
	{
		// option1 is null, and option3 and option4 shift into the second and third option slots.
		return processC3PanCancellation(c3AID, callID, customerNumber, c3Amnt, currency, contractNumber, c3Pan, c3PanSeqNbr, expiration, null, option3, option4);
	}

	/**
	 * C3 PAN cancellation operation (no explicit application ID)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanCancellation(String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String c3Pan, String c3PanSeqNbr, String expiration, String option3, String option4)
	{
		// c3AID is null, so no explicit application is requested.
		return processC3PanCancellation(null, callID, customerNumber, c3Amnt, currency, contractNumber, c3Pan, c3PanSeqNbr, expiration, option3, option4);
	}

	/**
	 * C3 PAN cancellation operation (no contract number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanCancellation(String callID, String customerNumber, long c3Amnt, String currency, String c3Pan, String c3PanSeqNbr, String expiration, String option3, String option4)
	{
		return processC3PanCancellation(callID, customerNumber, c3Amnt, currency, null, c3Pan, c3PanSeqNbr, expiration, option3, option4);
	}

	/**
	 * C3 PAN cancellation operation (no customer number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanCancellation(String callID, long c3Amnt, String currency, String c3Pan, String c3PanSeqNbr, String expiration, String option3, String option4)
	{
		return processC3PanCancellation(callID, null, c3Amnt, currency, c3Pan, c3PanSeqNbr, expiration, option3, option4);
	}

	/**
	 * C3 PAN cancellation operation (no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanCancellation(String callID, String customerNumber, long c3Amnt, String currency, String c3Pan, String c3PanSeqNbr, String expiration)
	{
		return processC3PanCancellation(callID, customerNumber, c3Amnt, currency, c3Pan, c3PanSeqNbr, expiration, null, null);
	}

	/**
	 * C3 PAN cancellation operation (no customer number, no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanCancellation(String callID, long c3Amnt, String currency, String c3Pan, String c3PanSeqNbr, String expiration)
	{
		return processC3PanCancellation(callID, null, c3Amnt, currency, c3Pan, c3PanSeqNbr, expiration, null, null);
	}

	// ================== C3 ISO2 CANCELLATION operations ==================

	/**
	 * C3 ISO2 cancellation operation
	 * This method is used to process any card cancellation operations (with ISO2 credit card reader).
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Cancellation(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String ISO1Track2Code, String option1, String option3, String option4)
	{
		// Selection works as in the PAN variant, and option1 is not replaced for automatic
		// reversal here either.
		c3Operation_ = getCancellationOperation();
		return processC3Operation(c3Operation_.getOperation(),
								  c3AID,
								  C3ReaderTypes.C3_READERTYPE_EXTERNAL.getReaderType(),
								  callID,
								  customerNumber,
								  c3Amnt,
								  currency,
								  null,
								  null,
								  contractNumber,
								  null,
								  null,
								  null,
								  null,
								  null,
								  ISO1Track2Code,
								  null,
								  option1,
								  option3,
								  option4);
	}

	/**
	 * C3 ISO2 cancellation operation (no first option)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Cancellation(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String ISO1Track2Code, String option3, String option4)
	{
		// option1 is null, and option3 and option4 shift into the second and third option slots.
		return processC3Iso2Cancellation(c3AID, callID, customerNumber, c3Amnt, currency, contractNumber, ISO1Track2Code, null, option3, option4);
	}

	/**
	 * C3 ISO2 cancellation operation (no explicit application ID)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Cancellation(String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String ISO1Track2Code, String option3, String option4)
	{
		// c3AID is null, so no explicit application is requested.
		return processC3Iso2Cancellation(null, callID, customerNumber, c3Amnt, currency, contractNumber, ISO1Track2Code, option3, option4);
	}

	/**
	 * C3 ISO2 cancellation operation (no contract number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Cancellation(String callID, String customerNumber, long c3Amnt, String currency, String ISO1Track2Code, String option3, String option4)
	{
		return processC3Iso2Cancellation(callID, customerNumber, c3Amnt, currency, null, ISO1Track2Code, option3, option4);
	}

	/**
	 * C3 ISO2 cancellation operation (no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Cancellation(String callID, String customerNumber, long c3Amnt, String currency, String ISO1Track2Code)
	{
		return processC3Iso2Cancellation(callID, customerNumber, c3Amnt, currency, ISO1Track2Code, null, null);
	}

	/**
	 * C3 ISO2 cancellation operation (no customer number, no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Cancellation(String callID, long c3Amnt, String currency, String ISO1Track2Code)
	{
		return processC3Iso2Cancellation(callID, null, c3Amnt, currency, ISO1Track2Code, null, null);
	}

	/**
	 * C3 cheque cancellation operation
	 * This method is used to process cheque cancellation operations.
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3ChequeCancellation(String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String chequeNumber, String option2, String option3)
	{
		// The operation is fixed, so cheque cancellation ignores the cancellation flags read by
		// getCancellationOperation.
		c3Operation_ = C3Operations.C3_OPERATION_VOID_CHEQUE;
		// No application ID and no reader type are sent. chequeNumber goes in the slot just before
		// the options, and the first option slot is always null, so option2 and option3 keep the
		// same positions as in the other operations.
		return processC3Operation(c3Operation_.getOperation(),
								  null,
								  null,
								  callID,
								  customerNumber,
								  c3Amnt,
								  currency,
								  null,
								  null,
								  contractNumber,
								  null,
								  null,
								  null,
								  null,
								  null,
								  null,
								  chequeNumber,
								  null,
								  option2,
								  option3);
	}

	/**
	 * C3 cheque cancellation operation (no contract number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3ChequeCancellation(String callID, String customerNumber, long c3Amnt, String currency, String chequeNumber, String option2, String option3)
	{
		// contractNumber is null, and chequeNumber keeps its position.
		return processC3ChequeCancellation(callID, customerNumber, c3Amnt, currency, null, chequeNumber, option2, option3);
	}

	/**
	 * C3 cheque cancellation operation (no customer number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3ChequeCancellation(String callID, long c3Amnt, String currency, String chequeNumber, String option2, String option3)
	{
		return processC3ChequeCancellation(callID, null, c3Amnt, currency, chequeNumber, option2, option3);
	}

	/**
	 * C3 cheque cancellation operation (no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3ChequeCancellation(String callID, String customerNumber, long c3Amnt, String currency, String chequeNumber)
	{
		// The options are null, while chequeNumber is still forwarded.
		return processC3ChequeCancellation(callID, customerNumber, c3Amnt, currency, chequeNumber, null, null);
	}

	/**
	 * C3 cheque cancellation operation (no customer number, no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3ChequeCancellation(String callID, long c3Amnt, String currency, String chequeNumber)
	{
		return processC3ChequeCancellation(callID, null, c3Amnt, currency, chequeNumber, null, null);
	}

	// ================== C3 PRE-AUTHORISATION operations ==================

	/**
	 * C3 pre-authorisation open operation
	 * This method is used to open a pre-authorisation.
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PreAuthorisationOpen(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String option1, String option2, String option3)
	{
		c3Operation_ = C3Operations.C3_OPERATION_PRE_AUTHORISATION_OPEN;
		// Only pre-authorisation open fills the typeFacture slot, and the value comes from the
		// operation constant, not from the caller.
		String typeFacture = c3Operation_.getTypeFacture();
		return processC3Operation(c3Operation_.getOperation(),
								  c3AID,
								  null,
								  callID,
								  customerNumber,
								  c3Amnt,
								  currency,
								  null,
								  null,
								  contractNumber,
								  null,
								  typeFacture,
								  null,
								  null,
								  null,
								  null,
								  null,
								  option1,
								  option2,
								  option3);
	}

	/**
	 * C3 pre-authorisation open operation (no first option)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PreAuthorisationOpen(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String option2, String option3)
	{
		// option1 is null, and option2 and option3 are forwarded unchanged.
		return processC3PreAuthorisationOpen(c3AID, callID, customerNumber, c3Amnt, currency, contractNumber, null, option2, option3);
	}

	/**
	 * C3 pre-authorisation open operation (no explicit application ID)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PreAuthorisationOpen(String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String option2, String option3)
	{
		return processC3PreAuthorisationOpen(null, callID, customerNumber, c3Amnt, currency, contractNumber, option2, option3);
	}

	/**
	 * C3 pre-authorisation open operation (no contract number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PreAuthorisationOpen(String callID, String customerNumber, long c3Amnt, String currency, String option2, String option3)
	{
		return processC3PreAuthorisationOpen(callID, customerNumber, c3Amnt, currency, null, option2, option3);
	}

	/**
	 * C3 pre-authorisation open operation (no customer number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PreAuthorisationOpen(String callID, long c3Amnt, String currency, String option2, String option3)
	{
		return processC3PreAuthorisationOpen(callID, null, c3Amnt, currency, option2, option3);
	}

	/**
	 * C3 pre-authorisation open operation (no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PreAuthorisationOpen(String callID, String customerNumber, long c3Amnt, String currency)
	{
		return processC3PreAuthorisationOpen(callID, customerNumber, c3Amnt, currency, null, null);
	}

	/**
	 * C3 pre-authorisation open operation (no customer number, no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PreAuthorisationOpen(String callID, long c3Amnt, String currency)
	{
		// This goes through the 4-argument no-options overload, which in turn sets both options to
		// null.
		return processC3PreAuthorisationOpen(callID, null, c3Amnt, currency);
	}

	/**
	 * C3 pre-authorisation PAN open operation
	 * This method is used to open a pre-authorisation (manual card entry).
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanPreAuthorisationOpen(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String c3Pan, String c3PanSeqNbr, String expiration, String option1, String option3, String option4)
	{
		c3Operation_ = C3Operations.C3_OPERATION_PRE_AUTHORISATION_OPEN;
		// The typeFacture value is taken from the operation just as in the card-reader variant, so
		// both open operations send the same one.
		String typeFacture = c3Operation_.getTypeFacture();
		return processC3Operation(c3Operation_.getOperation(),
								  c3AID,
								  C3ReaderTypes.C3_READERTYPE_MANUAL.getReaderType(),
								  callID,
								  customerNumber,
								  c3Amnt,
								  currency,
								  null,
								  null,
								  contractNumber,
								  null,
								  typeFacture,
								  c3Pan,
								  c3PanSeqNbr,
								  expiration,
								  null,
								  null,
								  option1,
								  option3,
								  option4);
	}

	/**
	 * C3 pre-authorisation PAN open operation (no first option)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanPreAuthorisationOpen(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String c3Pan, String c3PanSeqNbr, String expiration, String option3, String option4)
	{
		// option1 is null, and option3 and option4 shift into the second and third option slots.
		return processC3PanPreAuthorisationOpen(c3AID, callID, customerNumber, c3Amnt, currency, contractNumber, c3Pan, c3PanSeqNbr, expiration, null, option3, option4);
	}

	/**
	 * C3 pre-authorisation PAN open operation (no explicit application ID)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanPreAuthorisationOpen(String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String c3Pan, String c3PanSeqNbr, String expiration, String option3, String option4)
	{
		return processC3PanPreAuthorisationOpen(null, callID, customerNumber, c3Amnt, currency, contractNumber, c3Pan, c3PanSeqNbr, expiration, option3, option4);
	}

	/**
	 * C3 pre-authorisation PAN open operation (no contract number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanPreAuthorisationOpen(String callID, String customerNumber, long c3Amnt, String currency, String c3Pan, String c3PanSeqNbr, String expiration, String option3, String option4)
	{
		return processC3PanPreAuthorisationOpen(callID, customerNumber, c3Amnt, currency, null, c3Pan, c3PanSeqNbr, expiration, option3, option4);
	}

	/**
	 * C3 pre-authorisation PAN open operation (no customer number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanPreAuthorisationOpen(String callID, long c3Amnt, String currency, String c3Pan, String c3PanSeqNbr, String expiration, String option3, String option4)
	{
		return processC3PanPreAuthorisationOpen(callID, null, c3Amnt, currency, c3Pan, c3PanSeqNbr, expiration, option3, option4);
	}

	/**
	 * C3 pre-authorisation PAN open operation (no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanPreAuthorisationOpen(String callID, String customerNumber, long c3Amnt, String currency, String c3Pan, String c3PanSeqNbr, String expiration)
	{
		// The options are null, while the manual card data is still forwarded.
		return processC3PanPreAuthorisationOpen(callID, customerNumber, c3Amnt, currency, c3Pan, c3PanSeqNbr, expiration, null, null);
	}
}
