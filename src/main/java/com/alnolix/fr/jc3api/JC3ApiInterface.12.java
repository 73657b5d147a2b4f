package com.alnolix.fr.jc3api;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * Java interface of the POS C3 protocol.
 * 
 */
public abstract class JC3ApiInterface implements JC3ApiConstants, JC3ApiInterfaceLite
{
  /**
   * Currency code sent with ACP deactivation and balance requests, which always carry a zero
   * amount. It is the numeric code of the euro entry in C3Currencies.
   */
  protected final static String
      ACP_NO_CURRENCY = JC3ApiConstants.C3Currencies.C3_CURRENCY_EUR.getCurrencyCodeNum();

  /**
   * Used without a null check by processC3IpsOperation and encodeC3IpsTopUpOriginalInfo, so it
   * must be set before either runs.
   */
  protected Logger logger_;
  /**
   * Sent in every IPS command as "1" when true and "0" when false.
   */
  protected boolean customerPresent_;
  /**
   * Each public entry point overwrites this before building its request.
   * processC3StepAccountOperation reads it instead of taking the operation as a parameter.
   * Overlapping calls on one instance would therefore share one operation.
   */
  protected C3Operations c3Operation_;

  
  /**
   * Build and process a C3 STEP for the specific operation: <code>DebitCashback</code>.
   * 
   * @param messageStep <i>Message step.</i> @see {@link JC3ApiConstants.C3MessageSteps}.
   * @param originId <i>Tender type.</i>
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param amount <i>Amount.</i>
   * @param cardNumber <i>Currency.</i>
   * @param date <i>Date.</i>
   * @param zData <i>Private ZData.</i>
   * @param receipt <i>Information for receipts.</i>
   * @param replyId <i>Payment id, sent with the abort and recording steps.</i>
   * @param operationTag <i>Specific operation tag.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3StepDebitCashback(C3MessageSteps messageStep,
    String originId, String customerId, String originTicket, long amount,
    String cardNumber, String date, String zData, String receipt, String replyId,
    String operationTag)
  {
    // Set first, because processC3OperationExt receives the operation code read back from this
    // field.
    c3Operation_ = C3Operations.C3_OPERATION_DEBIT_CASHBACK;

    List<JC3ApiC3TagValue> txParams = new ArrayList<JC3ApiC3TagValue>();
    // The message step tag is always the first entry in the list.
    txParams.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_MESSAGE_STEP, messageStep.getMessageStep()));
    // Only abort and recording refer to an earlier payment, so only they add the payment id. Other
    // steps ignore replyId.
    if((messageStep == C3MessageSteps.C3_MESSAGESTEP_ABORT)
       || (messageStep == C3MessageSteps.C3_MESSAGESTEP_RECORDING))
    {
      txParams.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID, replyId));
    }

    return processC3OperationExt(c3Operation_.getOperation(),
                                 originId, null, customerId, originTicket,
                                 amount, cardNumber, null, operationTag,
                                 date, null, null, null, null, null, null, null, null,
                                 zData, receipt, txParams);
  }

  /**
   * Shared by AccountPayment and AccountRefund. It relies on the caller having set c3Operation_.
   * When the step's parameter rules fail it returns an invalid-parameter error and nothing is
   * processed.
   */
  protected JC3ApiC3Rspn processC3StepAccountOperation(C3MessageSteps messageStep,
    String originId, String customerId, String originTicket, long amount,
    long cashback, String cardNumber, String date, String zData, String receipt,
    String replyId, String operationTag, boolean operationMode)
  {
    // Starts false, so a step not listed in the switch is always rejected.
    boolean valid = false;

    List<JC3ApiC3TagValue> txParams = new ArrayList<JC3ApiC3TagValue>();

    // Parameter check for each message step
    switch(messageStep)
    {
      // The session step opens with no money involved. Any non-zero amount or cashback makes the
      // call invalid.
      case C3_MESSAGESTEP_SESSION:
        if((amount == 0) && (cashback == 0)) { valid = true; }
        // The checks in each case run in order, so a later rule can clear a valid flag set by an
        // earlier one. Session, processing and transaction steps all reject a non-null
        // operationTag.
        if(operationTag != null) { valid = false; }
        break;
      case C3_MESSAGESTEP_PROCESSING:
        // The processing step needs zData of exactly 12 characters that pass JC3ApiUtils.isN, e.g.
        // "000000001234". It also needs amount or cashback to be non-zero.
        if((zData != null) && (zData.length() == 12) && JC3ApiUtils.isN(zData)
           && ((amount != 0) || (cashback != 0))) { valid = true; }
        if(operationTag != null) { valid = false; }
        break;
      case C3_MESSAGESTEP_TRANSACTION:
        if((amount != 0) || (cashback != 0)) { valid = true; }
        // The transaction step needs an amount or a cashback, but it must carry neither zData nor
        // a tag.
        if((zData != null) || (operationTag != null)) { valid = false; }
        break;
      case C3_MESSAGESTEP_RECORDING:
      // Recording and abort only need operationTag, which carries the payment id. Amounts and
      // zData are not checked for these steps.
      case C3_MESSAGESTEP_ABORT:
        if(operationTag != null) { valid = true; }
        break;
      default:
        break;
    }
    if(!valid)
    {
      return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
    }

    // The tag list is only built after validation, so a rejected call leaves nothing behind.
    txParams.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_MESSAGE_STEP, messageStep.getMessageStep()));
    if((messageStep == C3MessageSteps.C3_MESSAGESTEP_PROCESSING)
       || (messageStep == C3MessageSteps.C3_MESSAGESTEP_RECORDING))
    {
      // A cashback tag is added only for processing and recording steps, and only when cashback is
      // non-zero. A zero cashback is never sent.
      if(cashback != 0)
      {
        txParams.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_CASHBACK_AMOUNT, JC3ApiUtils.formatN12l(cashback)));
      }
    }
    if((messageStep == C3MessageSteps.C3_MESSAGESTEP_ABORT)
       || (messageStep == C3MessageSteps.C3_MESSAGESTEP_RECORDING))
    {
      // The payment id comes from operationTag here. processC3StepDebitCashback takes it from
      // replyId instead.
      txParams.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID, operationTag));
    }

    String readerType;
    // The manual reader type is used only when operationMode is true on a session or transaction
    // step. Every other step always sends NONE, whatever operationMode holds.
    if(((messageStep == C3MessageSteps.C3_MESSAGESTEP_SESSION)
        || (messageStep == C3MessageSteps.C3_MESSAGESTEP_TRANSACTION))
       && operationMode)
    {
      readerType = C3ReaderTypes.C3_READERTYPE_MANUAL.getReaderType();
    }
    else
    {
      readerType = C3ReaderTypes.C3_READERTYPE_NONE.getReaderType();
    }

    return processC3OperationExt(c3Operation_.getOperation(),
                                 originId, readerType, customerId, originTicket,
                                 amount, cardNumber, null, null,
                                 date, zData, null, null, null, null, null, null, null,
                                 receipt, replyId, txParams);
  }

  /**
   * Build and process a C3 STEP for the specific operation: <code>AccountPayment</code>.
   * 
   * @param messageStep <i>Message step.</i> @see {@link JC3ApiConstants.C3MessageSteps}.
   * @param originId <i>Tender type.</i>
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param amount <i>Amount.</i>
   * @param cashback <i>Cashback amount.</i>
   * @param cardNumber <i>Currency.</i>
   * @param date <i>Date.</i>
   * @param zData <i>Private ZData, 12 digits, required by the processing step.</i>
   * @param receipt <i>Information for receipts.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @param operationTag <i>Payment id, required by the abort and recording steps.</i>
   * @param operationMode <i>Manual reader type for the session and transaction steps.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3StepAccountPayment(C3MessageSteps messageStep,
    String originId, String customerId, String originTicket, long amount,
    long cashback, String cardNumber, String date, String zData, String receipt,
    String replyId, String operationTag, boolean operationMode)
  {
    // Must be set before delegating, because the shared method reads the operation from this
    // field.
    c3Operation_ = C3Operations.C3_OPERATION_ACCOUNT_PAYMENT;

    return processC3StepAccountOperation(messageStep, originId, customerId,
                                         originTicket, amount, cashback, cardNumber,
                                         date, zData, receipt, replyId,
                                         operationTag, operationMode);
  }

  /**
   * Build and process a C3 STEP for the specific operation: <code>AccountRefund</code>.
   * 
   * @param messageStep <i>Message step.</i> @see {@link JC3ApiConstants.C3MessageSteps}.
   * @param originId <i>Tender type.</i>
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param amount <i>Amount.</i>
   * @param cashback <i>Cashback amount.</i>
   * @param cardNumber <i>Currency.</i>
   * @param date <i>Date.</i>
   * @param zData <i>Private ZData, 12 digits, required by the processing step.</i>
   * @param receipt <i>Information for receipts.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @param operationTag <i>Payment id, required by the abort and recording steps.</i>
   * @param operationMode <i>Manual reader type for the session and transaction steps.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3StepAccountRefund(C3MessageSteps messageStep,
    String originId, String customerId, String originTicket, long amount,
    long cashback, String cardNumber, String date, String zData, String receipt,
    String replyId, String operationTag, boolean operationMode)
  {
    // Must be set before delegating, because the shared method reads the operation from this
    // field.
    c3Operation_ = C3Operations.C3_OPERATION_ACCOUNT_REFUND;

    return processC3StepAccountOperation(messageStep, originId, customerId,
                                         originTicket, amount, cashback, cardNumber,
                                         date, zData, receipt, replyId,
                                         operationTag, operationMode);
  }

  /**
   * Build and process a C3 STEP for the specific operation: <code>TicketReprint</code>.
   * 
   * @param tenderType <i>Tender type.</i>
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3TicketReprint(String tenderType, String customerId,
    String originTicket, String zData, String replyId)
  {
    c3Operation_ = C3Operations.C3_OPERATION_TICKET_REPRINT;

    // A reprint carries no amount. -1 is passed here, the same value processC3IpsOperation treats
    // as "leave the amount unset".
    return processC3Operation(c3Operation_.getOperation(), tenderType, null, customerId, originTicket,
                              -1, null, null, null, null, null, null, null, null, null, null, null, null,
                              zData, replyId);
  }

  /**
   * The shorter overloads pass null for each argument they omit, starting with the tender type.
   */
  public JC3ApiC3Rspn processC3TicketReprint(String customerId, String originTicket,
    String zData, String replyId)
  {
    return processC3TicketReprint(null, customerId, originTicket, zData, replyId);
  }

  /**
   * The argument order here is (customerId, zData, replyId). The two-string overload below takes
   * (customerId, originTicket), so the two are easy to confuse.
   */
  public JC3ApiC3Rspn processC3TicketReprint(String customerId, String zData, String replyId)
  {
    return processC3TicketReprint(customerId, null, zData, replyId);
  }

  public JC3ApiC3Rspn processC3TicketReprint(String customerId, String originTicket)
  {
    return processC3TicketReprint(customerId, originTicket, null, null);
  }

  public JC3ApiC3Rspn processC3TicketReprint(String customerId)
  {
    return processC3TicketReprint(customerId, null, null, null);
  }

  /**
   * Build and process a C3 STEP for the specific operation: <code>TicketReprintByCard</code>.
   * 
   * @param tenderType <i>Tender type.</i>
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3TicketReprintByCard(String tenderType, String customerId,
    String originTicket, String zData, String replyId)
  {
    c3Operation_ = C3Operations.C3_OPERATION_TICKET_REPRINT_BYCARD;

    // This differs from the plain reprint only by also passing the operation's auto type.
    return processC3Operation(c3Operation_.getOperation(), tenderType, null, customerId, originTicket,
                              -1, null, c3Operation_.getAutoType(), null, null, null, null, null, null, null, null, null, null,
                              zData, replyId);
  }

  public JC3ApiC3Rspn processC3TicketReprintByCard(String customerId, String originTicket,
    String zData, String replyId)
  {
    return processC3TicketReprintByCard(null, customerId, originTicket, zData, replyId);
  }

  public JC3ApiC3Rspn processC3TicketReprintByCard(String customerId, String zData, String replyId)
  {
    return processC3TicketReprintByCard(customerId, null, zData, replyId);
  }

  public JC3ApiC3Rspn processC3TicketReprintByCard(String customerId, String originTicket)
  {
    return processC3TicketReprintByCard(customerId, originTicket, null, null);
  }

  public JC3ApiC3Rspn processC3TicketReprintByCard(String customerId)
  {
    return processC3TicketReprintByCard(customerId, null, null, null);
  }

  /**
   * Build and process a C3 STEP for the specific operation: <code>getLastTransaction</code>.
   * 
   * @param tenderType <i>Tender type.</i>
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param amount <i>Amount.</i>
   * @param currency <i>Currency.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3GetLastTransaction(String tenderType, String customerId,
    String originTicket, long amount, String currency, String zData, String replyId)
  {
    c3Operation_ = C3Operations.C3_OPERATION_GET_LAST_TRANSACTION;

    // The caller's amount and currency are passed through, along with the operation's auto type.
    return processC3Operation(c3Operation_.getOperation(), tenderType, null, customerId, originTicket,
                              amount, currency, c3Operation_.getAutoType(), null, null, null, null, null, null,
                              null, null, null, null, zData, replyId);
  }

  public JC3ApiC3Rspn processC3GetLastTransaction(String customerId, String originTicket,
    long amount, String currency, String zData, String replyId)
  {
    return processC3GetLastTransaction(null, customerId, originTicket, amount, currency, zData, replyId);
  }

  /**
   * The argument order here is (customerId, amount, currency, zData, replyId). The four-argument
   * overload below takes originTicket second instead.
   */
  public JC3ApiC3Rspn processC3GetLastTransaction(String customerId, long amount,
    String currency, String zData, String replyId)
  {
    return processC3GetLastTransaction(customerId, null, amount, currency, zData, replyId);
  }

  public JC3ApiC3Rspn processC3GetLastTransaction(String customerId, String originTicket,
    long amount, String currency)
  {
    return processC3GetLastTransaction(customerId, originTicket, amount, currency, null, null);
  }

  public JC3ApiC3Rspn processC3GetLastTransaction(String customerId, long amount, String currency)
  {
    return processC3GetLastTransaction(customerId, null, amount, currency);
  }

  ///////////////////
  // ACP
  ///////////////////

  /**
   * Build and process a C3 STEP for the ACP operation: <code>activation</code>.
   * 
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param amount <i>Amount.</i>
   * @param currency <i>Currency.</i>
   * @param date <i>Date.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3AcpGiftCardActivation(String customerId, String originTicket,
    long amount, String currency, String date, String zData, String replyId)
  {
    // Every ACP request is sent as a plain debit with the ACP tender type. The ACP sub-operation
    // code, passed just before zData, selects activation, deactivation or balance. This plain form
    // leaves every card-data argument null.
    c3Operation_ = C3Operations.C3_OPERATION_DEBIT;
    return processC3Operation(c3Operation_.getOperation(), C3TenderTypes.C3_TENDERTYPE_ACP.getTenderType(), null,
                              customerId, originTicket, amount, currency, null, null,
                              date, null, null, null, null, null, null, null,
                              AcpOperations.ACP_OPERATION_ACTIVATION.getOp(), zData, replyId);
  }

  /**
   * Build and process a C3 STEP for the ACP operation: <code>activation</code>.
   * 
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param amount <i>Amount.</i>
   * @param currency <i>Currency.</i>
   * @param date <i>Date.</i>
   * @param pan <i>PAN.</i>
   * @param dateExp <i>Expiration date.</i>
   * @param cardSeq <i>PAN sequence number.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3AcpGiftCardActivationPan(String customerId, String originTicket,
    long amount, String currency, String date, String pan, String dateExp,
    String cardSeq, String zData, String replyId)
  {
    // The PAN variant fills the pan, expiry and sequence arguments. The ISO2 variants fill the
    // track argument instead.
    c3Operation_ = C3Operations.C3_OPERATION_DEBIT;
    return processC3Operation(c3Operation_.getOperation(), C3TenderTypes.C3_TENDERTYPE_ACP.getTenderType(), null,
                              customerId, originTicket, amount, currency, null, null,
                              date, null, null, pan, dateExp, cardSeq, null, null,
                              AcpOperations.ACP_OPERATION_ACTIVATION.getOp(), zData, replyId);
  }

  /**
   * Build and process a C3 STEP for the ACP operation: <code>activation</code>.
   * 
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param amount <i>Amount.</i>
   * @param currency <i>Currency.</i>
   * @param date <i>Date.</i>
   * @param iso2 <i>ISO2 track.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3AcpGiftCardActivationIso2(String customerId, String originTicket,
    long amount, String currency, String date, String iso2, String zData, String replyId)
  {
    c3Operation_ = C3Operations.C3_OPERATION_DEBIT;
    return processC3Operation(c3Operation_.getOperation(), C3TenderTypes.C3_TENDERTYPE_ACP.getTenderType(), null,
                              customerId, originTicket, amount, currency, null, null,
                              date, null, null, null, null, null, iso2, null,
                              AcpOperations.ACP_OPERATION_ACTIVATION.getOp(), zData, replyId);
  }

  /**
   * Build and process a C3 STEP for the ACP operation: <code>deactivation</code>.
   * 
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param date <i>Date.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3AcpGiftCardDeactivation(String customerId,
    String originTicket, String date, String zData, String replyId)
  {
    c3Operation_ = C3Operations.C3_OPERATION_DEBIT;
    // Deactivation ignores any amount and always sends 0 with ACP_NO_CURRENCY.
    return processC3Operation(c3Operation_.getOperation(), C3TenderTypes.C3_TENDERTYPE_ACP.getTenderType(), null,
                              customerId, originTicket, 0, ACP_NO_CURRENCY, null, null,
                              date, null, null, null, null, null, null, null,
                              AcpOperations.ACP_OPERATION_DEACTIVATION.getOp(), zData, replyId);
  }

  /**
   * Build and process a C3 STEP for the ACP operation: <code>deactivation</code>.
   * 
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param date <i>Date.</i>
   * @param pan <i>PAN.</i>
   * @param dateExp <i>Expiration date.</i>
   * @param cardSeq <i>PAN sequence number.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3AcpGiftCardDeactivationPan(String customerId,
    String originTicket, String date, String pan, String dateExp, String cardSeq,
    String zData, String replyId)
  {
    c3Operation_ = C3Operations.C3_OPERATION_DEBIT;
    return processC3Operation(c3Operation_.getOperation(), C3TenderTypes.C3_TENDERTYPE_ACP.getTenderType(), null,
                              customerId, originTicket, 0, ACP_NO_CURRENCY, null, null,
                              date, null, null, pan, dateExp, cardSeq, null, null,
                              AcpOperations.ACP_OPERATION_DEACTIVATION.getOp(), zData, replyId);
  }

  /**
   * Build and process a C3 STEP for the ACP operation: <code>deactivation</code>.
   * 
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param date <i>Date.</i>
   * @param iso2 <i>ISO2 track.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3AcpGiftCardDeactivationIso2(String customerId,
    String originTicket, String date, String iso2, String zData, String replyId)
  {
    c3Operation_ = C3Operations.C3_OPERATION_DEBIT;
    return processC3Operation(c3Operation_.getOperation(), C3TenderTypes.C3_TENDERTYPE_ACP.getTenderType(), null,
                              customerId, originTicket, 0, ACP_NO_CURRENCY, null, null,
                              date, null, null, null, null, null, iso2, null,
                              AcpOperations.ACP_OPERATION_DEACTIVATION.getOp(), zData, replyId);
  }

  /**
   * Build and process a C3 STEP for the ACP operation: <code>balance</code>.
   * 
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param date <i>Date.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3AcpGiftCardBalance(String customerId,
    String originTicket, String date, String zData, String replyId)
  {
    c3Operation_ = C3Operations.C3_OPERATION_DEBIT;
    // Balance, like deactivation, always sends amount 0 with ACP_NO_CURRENCY.
    return processC3Operation(c3Operation_.getOperation(), C3TenderTypes.C3_TENDERTYPE_ACP.getTenderType(), null,
                              customerId, originTicket, 0, ACP_NO_CURRENCY, null, null,
                              date, null, null, null, null, null, null, null,
                              AcpOperations.ACP_OPERATION_BALANCE.getOp(), zData, replyId);
  }

  /**
   * Build and process a C3 STEP for the ACP operation: <code>balance</code>.
   * 
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param date <i>Date.</i>
   * @param pan <i>PAN.</i>
   * @param dateExp <i>Expiration date.</i>
   * @param cardSeq <i>PAN sequence number.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3AcpGiftCardBalancePan(String customerId,
    String originTicket, String date, String pan, String dateExp, String cardSeq,
    String zData, String replyId)
  {
    c3Operation_ = C3Operations.C3_OPERATION_DEBIT;
    return processC3Operation(c3Operation_.getOperation(), C3TenderTypes.C3_TENDERTYPE_ACP.getTenderType(), null,
                              customerId, originTicket, 0, ACP_NO_CURRENCY, null, null,
                              date, null, null, pan, dateExp, cardSeq, null, null,
                              AcpOperations.ACP_OPERATION_BALANCE.getOp(), zData, replyId);
  }

  /**
   * Build and process a C3 STEP for the ACP operation: <code>balance</code>.
   * 
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param date <i>Date.</i>
   * @param iso2 <i>ISO2 track.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3AcpGiftCardBalanceIso2(String customerId,
    String originTicket, String date, String iso2, String zData, String replyId)
  {
    c3Operation_ = C3Operations.C3_OPERATION_DEBIT;
    return processC3Operation(c3Operation_.getOperation(), C3TenderTypes.C3_TENDERTYPE_ACP.getTenderType(), null,
                              customerId, originTicket, 0, ACP_NO_CURRENCY, null, null,
                              date, null, null, null, null, null, iso2, null,
                              AcpOperations.ACP_OPERATION_BALANCE.getOp(), zData, replyId);
  }

  ///////////////////
  // ACE
  ///////////////////

  /**
   * Build and process a C3 STEP for the ACE operation: <code>DebitPnf</code>.
   * 
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param amount <i>Amount.</i>
   * @param currency <i>Currency.</i>
   * @param date <i>Date.</i>
   * @param operationCode <i>Specific operation code.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3AceDebitPnf(String customerId, String originTicket,
    long amount, String currency, String date, String operationCode, String zData,
    String replyId)
  {
    c3Operation_ = C3Operations.C3_OPERATION_DEBIT_PNF;

    // operationCode is passed in the same argument position that ACP uses for its sub-operation
    // code. The overload below passes null there.
    return processC3Operation(c3Operation_.getOperation(), C3TenderTypes.C3_TENDERTYPE_ACE.getTenderType(), null,
                              customerId, originTicket, amount, currency, null, null,
                              date, null, null, null, null, null, null, null, operationCode,
                              zData, replyId);
  }

  public JC3ApiC3Rspn processC3AceDebitPnf(String customerId, String originTicket,
    long amount, String currency, String date, String zData, String replyId)
  {
    return processC3AceDebitPnf(customerId, originTicket, amount, currency, date, null, zData, replyId);
  }

  ///////////////////
  // IPS
  ///////////////////

  protected JC3ApiC3Rspn processC3IpsOperation(IpsServices service,
    IpsOperations operation, IpsEntryModes entryMode, String gcmNumber, String operationTag,
    long amount, String customerId, String originTicket, String dossier,
    String pan, String dateExp, String cardSeq, String iso2,
    String ean, String productCode, String zData, String replyId, String specificData)
  {
    // Logs before any validation. It dereferences service, operation and entryMode, so none of
    // them may be null.
    logger_.info("IPS " + service.getLabel()
                 + " / " + operation.getLabel()
                 + " / " + entryMode.getLabel());

    JC3ApiC3Cmde c3Cmde;
    // IPS requests always use the generic operation. The IPS operation itself is carried by the
    // tender type a few lines below.
    c3Operation_ = C3Operations.C3_OPERATION_GENERIC_OPERATION;
    c3Cmde = getC3Cmde(gcmNumber, operationTag, c3Operation_);

    // specificData holds the original-sale tags needed by voids. The debit wrappers pass null, so
    // FFU is left unset.
    if(specificData != null) { c3Cmde.setFFU(specificData); }

    c3Cmde.setcOption(service.getId());
    // The tender type is the IPS tender type with the IPS operation code appended to it.
    c3Cmde.setcTenderType(C3TenderTypes.C3_TENDERTYPE_IPS.getTenderType()
                          + operation.getOp());
    // Only -1 leaves the amount unset. A zero amount, as sent by the EAN-13 wrappers, is still
    // formatted and sent.
    if(amount != -1) { c3Cmde.setcAmount(JC3ApiUtils.formatN12l(amount)); }
    // The currency field is filled from the customerId parameter. The public wrappers pass their
    // currency in this position, "000" for EAN-13 requests.
    if(customerId != null) { c3Cmde.setcCurrency(customerId); }
    if(originTicket != null) { c3Cmde.setcNumTicket(originTicket); }
    if(dossier != null) { c3Cmde.setcNumDossier(dossier); }
    c3Cmde.setcCustomerPresent((customerPresent_ ? "1" : "0"));

    // The reader type comes from the entry mode and is set before the checks below. A check that
    // fails returns an error, and the command built so far is not processed.
    c3Cmde.setcReaderType(entryMode.getEntryMode());
    switch(entryMode)
    {
      case IPS_ENTRYMODE_MANUAL:
      case IPS_ENTRYMODE_MAGSTRIPE:
        logger_.error("Entry Mode `" + entryMode.getLabel() + "' not supported !");
        break;
      case IPS_ENTRYMODE_EAN13:
        // An EAN must be present and exactly 13 characters long. Only its length is checked, not
        // its content.
        if(ean == null)
        {
          logger_.error("EAN is missing !");
          return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
        }
        if(ean.length() != 13)
        {
          logger_.error("Bad EAN `" + ean + "'");
          return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
        }
        // The leading "0" marks an EAN in the PAN field, e.g. "4006381333931" becomes
        // "04006381333931".
        c3Cmde.setcPanPadR("0" + ean);
        break;
      case IPS_ENTRYMODE_PRODUCTCODE:
        if(productCode == null)
        {
          logger_.error("Product Code is missing !");
          return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
        }
        // A product code must be 1 to 4 characters long. An empty string is rejected as invalid,
        // while null is reported as missing.
        if((productCode.length() < 1) || (productCode.length() > 4))
        {
          logger_.error("Bad product code `" + productCode + "'");
          return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
        }
        // The leading "1" marks a product code, e.g. "42" becomes "142". This keeps it apart from
        // an EAN in the same field.
        c3Cmde.setcPanPadR("1" + productCode);
        break;
    }

    // zData goes to user data 1 and replyId to user data 2, each only when non-null.
    if(zData != null) { c3Cmde.setcUserData1(zData); }
    if(replyId != null) { c3Cmde.setcUserData2(replyId); }

    return processC3Cmde(c3Cmde);
  }

  /**
   * Build and process a C3 STEP for the IPS operation: <code>topupDebitEan13</code>.
   * 
   * @param gcmNumber <i>Gift card number.</i>
   * @param operationTag <i>Operation Tag.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param ean <i>EAN.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3IpsTopUpDebitEan13(String gcmNumber,
    String operationTag, String originTicket,
    String ean, String zData, String replyId)
  {
    // A debit by EAN sends amount 0 and currency "000". The caller gives no amount.
    return processC3IpsOperation(IpsServices.IPS_SERVICE_TOPUP,
                                 IpsOperations.IPS_OPERATION_DEBIT,
                                 IpsEntryModes.IPS_ENTRYMODE_EAN13,
                                 gcmNumber, operationTag, 0, "000",
                                 originTicket, null,
                                 null, null, null, null, ean,
                                 null, zData, replyId, null);
  }

  /**
   * Build and process a C3 STEP for the IPS operation: <code>topupDebitProductCode</code>.
   * 
   * @param gcmNumber <i>Gift card number.</i>
   * @param operationTag <i>Operation Tag.</i>
   * @param amount <i>Amount.</i>
   * @param currency <i>Currency.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param productCode <i>Product Code.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3IpsTopUpDebitProductCode(String gcmNumber,
    String operationTag, long amount, String currency, String originTicket,
    String productCode, String zData, String replyId)
  {
    return processC3IpsOperation(IpsServices.IPS_SERVICE_TOPUP,
                                 IpsOperations.IPS_OPERATION_DEBIT,
                                 IpsEntryModes.IPS_ENTRYMODE_PRODUCTCODE,
                                 gcmNumber, operationTag, amount, currency,
                                 originTicket, null,
                                 null, null, null, null, null, productCode, zData, replyId, null);
  }

  /**
   * Returns null and logs an error when any of the three values is null. The callers turn null
   * into a missing-parameter error before building a command. When all are present, the three tags
   * are concatenated in a fixed order: serial number, sale time, download time.
   */
  private String encodeC3IpsTopUpOriginalInfo(String originTicket,
                                              String dateTimeSale, String dateTimeDownload)
  {
    String specificData = null;

    if((originTicket != null) && (dateTimeSale != null) && (dateTimeDownload != null))
    {
      // Starts from "" rather than null, so the first += does not prepend the text "null".
      specificData = "";
      specificData += JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_IPS_SERIAL_NUMBER, originTicket);
      specificData += JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_IPS_DATE_TIME_SALE, dateTimeSale);
      specificData += JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_IPS_DATE_TIME_DOWNLOAD, dateTimeDownload);
    }
    else
    {
      logger_.error("Missing original sale information to process operation !");
    }

    return specificData;
  }

  /**
   * Build and process a C3 STEP for the IPS operation: <code>topupRefundEan13</code>.
   * 
   * @param gcmNumber <i>Gift card number.</i>
   * @param operationTag <i>Operation Tag.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param ean <i>EAN.</i>
   * @param ticket <i>Serial number of the original sale.</i>
   * @param dateTimeSale <i>Date and time of the original sale.</i>
   * @param dateTimeDownload <i>Date and time of the original download.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3IpsTopUpRefundEan13(String gcmNumber,
    String operationTag, String originTicket,
    String ean, String ticket, String dateTimeSale, String dateTimeDownload,
    String zData, String replyId)
  {
    // ticket is the serial number of the original sale, not originTicket. The check runs first, so
    // a missing value returns an error before any command is built.
    String specificData = encodeC3IpsTopUpOriginalInfo(ticket, dateTimeSale, dateTimeDownload);
    if(specificData == null)
    {
      return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
    }

    // A void by EAN sends amount 0 and currency "000", like the EAN debit.
    return processC3IpsOperation(IpsServices.IPS_SERVICE_TOPUP,
                                 IpsOperations.IPS_OPERATION_VOID,
                                 IpsEntryModes.IPS_ENTRYMODE_EAN13,
                                 gcmNumber, operationTag, 0, "000",
                                 originTicket, null,
                                 null, null, null, null, ean,
                                 null, zData, replyId, specificData);
  }

  /**
   * Build and process a C3 STEP for the IPS operation: <code>topupRefundProductCode</code>.
   * 
   * @param gcmNumber <i>Gift card number.</i>
   * @param operationTag <i>Operation Tag.</i>
   * @param amount <i>Amount.</i>
   * @param currency <i>Currency.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param productCode <i>Product Code.</i>
   * @param ticket <i>Serial number of the original sale.</i>
   * @param dateTimeSale <i>Date and time of the original sale.</i>
   * @param dateTimeDownload <i>Date and time of the original download.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3IpsTopUpRefundProductCode(String gcmNumber,
    String operationTag, long amount, String currency, String originTicket,
    String productCode, String ticket, String dateTimeSale, String dateTimeDownload,
    String zData, String replyId)
  {
    String specificData = encodeC3IpsTopUpOriginalInfo(ticket, dateTimeSale, dateTimeDownload);
    if(specificData == null)
    {
      return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
    }

    // A void by product code sends the caller's amount and currency, like the product-code debit.
    return processC3IpsOperation(IpsServices.IPS_SERVICE_TOPUP,
                                 IpsOperations.IPS_OPERATION_VOID,
                                 IpsEntryModes.IPS_ENTRYMODE_PRODUCTCODE,
                                 gcmNumber, operationTag, amount, currency,
                                 originTicket, null,
                                 null, null, null, null, null,
                                 productCode, zData, replyId, specificData);
  }
}
