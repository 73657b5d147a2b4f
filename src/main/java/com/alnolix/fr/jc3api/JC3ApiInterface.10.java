package com.alnolix.fr.jc3api;

/**
 * Base for the acceptor commands. Every full-argument method stores its operation in c3Operation_
 * and then hands a fixed list of twenty positional arguments to processC3Operation. Every shorter
 * overload only fills its missing arguments with null and delegates, so each command sets its
 * operation in one place. Most of the twenty slots are Strings, so moving a value by one slot
 * still compiles and sends it in a different field.
 */
public abstract class JC3ApiInterface implements JC3ApiConstants, JC3ApiInterfaceLite {

    /**
     * Only the pre-authorisation update and query methods touch this here. They save it, force it
     * to false for their own request, and then restore the saved value, so the next command runs
     * with the caller's setting.
     */
    protected boolean customerPresent_;
    /**
     * Holds the operation of the command last started. It is assigned before processC3Operation is
     * called, and the first and twelfth arguments are read from it, so the assignment must stay
     * ahead of the call. Nothing here clears it afterwards; it keeps the last operation until the
     * next command overwrites it.
     */
    protected JC3ApiConstants.C3Operations c3Operation_;

    /************************************************************************************
     *                        Acceptor interface for BASIC commands                      *
     ************************************************************************************ */

    public JC3ApiC3Rspn processC3PanPreAuthorisationOpen(String tenderType,
                                                         long   amount,
                                                         String localCurrencyCode,
                                                         String pan,
                                                         String expirationDate,
                                                         String cvv) {

        // Delegates with a null reference and with the last two arguments null. This overload does
        // not set c3Operation_ itself.
        return processC3PanPreAuthorisationOpen(tenderType, null, //reference
                amount, localCurrencyCode, pan, expirationDate, cvv, null, null);
    }

    /************************************************************************************
     *                   Acceptor interface for PRE AUTORISATION commands                *
     * ********************************************************************************** */

    public JC3ApiC3Rspn processC3PreAuthorisationTopUp(String tenderType,
                                                       String reference,
                                                       String terminal,
                                                       long amount,
                                                       String localCurrencyCode,
                                                       String invoice,
                                                       String financialApplicationIdentifier,
                                                       String transactionTypeIndicator,
                                                       String cardPresenceIndicator,
                                                       String posPinIndicator) {
        // Must come before the call, because the operation code and the type facture passed below
        // are both read from this field.
        c3Operation_ = C3Operations.C3_OPERATION_PRE_AUTHORISATION_TOPUP;

        // The non-PAN top-up passes no reader type and leaves the PAN, expiration date and CVV
        // slots (13 to 15) null. The PAN variant further down passes the manual reader type and
        // fills those slots instead.
        return processC3Operation
                (
                        c3Operation_.getOperation(),
                        tenderType,
                        null,
                        reference,
                        terminal,
                        amount,
                        localCurrencyCode,
                        null,
                        null,
                        invoice,
                        financialApplicationIdentifier,
                        c3Operation_.getTypeFacture(),
                        null,
                        null,
                        null,
                        null,
                        null,
                        transactionTypeIndicator,
                        cardPresenceIndicator,
                        posPinIndicator
                );
    }

    /**
     * Same request as the full top-up, with transactionTypeIndicator passed as null.
     */
    public JC3ApiC3Rspn processC3PreAuthorisationTopUp(String tenderType,
                                                       String reference,
                                                       String terminal,
                                                       long amount,
                                                       String localCurrencyCode,
                                                       String invoice,
                                                       String financialApplicationIdentifier,
                                                       String cardPresenceIndicator,
                                                       String posPinIndicator) {
        return processC3PreAuthorisationTopUp(tenderType, reference, terminal, amount, localCurrencyCode, invoice,
                financialApplicationIdentifier, null, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Without invoice. Invoice goes through as null, and the next overload adds the null
     * transactionTypeIndicator.
     */
    public JC3ApiC3Rspn processC3PreAuthorisationTopUp(String tenderType,
                                                       String reference,
                                                       String terminal,
                                                       long amount,
                                                       String localCurrencyCode,
                                                       String financialApplicationIdentifier,
                                                       String cardPresenceIndicator,
                                                       String posPinIndicator) {
        return processC3PreAuthorisationTopUp(tenderType, reference, terminal, amount, localCurrencyCode, null,
                financialApplicationIdentifier, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Without terminal or invoice. Terminal goes through as null.
     */
    public JC3ApiC3Rspn processC3PreAuthorisationTopUp(String tenderType,
                                                       String reference,
                                                       long amount,
                                                       String localCurrencyCode,
                                                       String financialApplicationIdentifier,
                                                       String cardPresenceIndicator,
                                                       String posPinIndicator) {
        // The null is the terminal. It sits before amount, which selects the eight-argument
        // overload that takes a terminal.
        return processC3PreAuthorisationTopUp(tenderType, reference, null, amount, localCurrencyCode,
                financialApplicationIdentifier, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Without the card presence and PIN indicators, which are passed as null. Terminal is kept.
     */
    public JC3ApiC3Rspn processC3PreAuthorisationTopUp(String tenderType,
                                                       String reference,
                                                       String terminal,
                                                       long amount,
                                                       String localCurrencyCode,
                                                       String financialApplicationIdentifier) {
        return processC3PreAuthorisationTopUp(tenderType, reference, terminal, amount, localCurrencyCode,
                financialApplicationIdentifier, null, null);
    }

    /**
     * Smallest top-up form: tender type, reference, amount, currency and financial application
     * identifier. Every other field ends up null.
     */
    public JC3ApiC3Rspn processC3PreAuthorisationTopUp(String tenderType,
                                                       String reference,
                                                       long amount,
                                                       String localCurrencyCode,
                                                       String financialApplicationIdentifier) {
        return processC3PreAuthorisationTopUp(tenderType, reference, null, amount, localCurrencyCode,
                financialApplicationIdentifier);
    }

    /************************************************************************************
     *                Acceptor interface for PRE AUTORISATION EXTENDED commands          *
     * ********************************************************************************** */

    public JC3ApiC3Rspn processC3PanPreAuthorisationTopUp(String tenderType,
                                                          String reference,
                                                          String terminal,
                                                          long amount,
                                                          String localCurrencyCode,
                                                          String invoice,
                                                          String financialApplicationIdentifier,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv,
                                                          String transactionTypeIndicator,
                                                          String cardPresenceIndicator,
                                                          String posPinIndicator) {
        // Same operation as the non-PAN top-up. Only the manual reader type and the card fields
        // below differ.
        c3Operation_ = C3Operations.C3_OPERATION_PRE_AUTHORISATION_TOPUP;

        // The manual reader type goes with PAN, expiration date and CVV in slots 13 to 15. The
        // remaining optional slots stay null, exactly as in the non-PAN top-up.
        return processC3Operation
                (
                        c3Operation_.getOperation(),
                        tenderType,
                        C3ReaderTypes.C3_READERTYPE_MANUAL.getReaderType(), // manual entry
                        reference,
                        terminal,
                        amount,
                        localCurrencyCode,
                        null,
                        null,
                        invoice,
                        financialApplicationIdentifier,
                        c3Operation_.getTypeFacture(),
                        pan,
                        expirationDate,
                        cvv,
                        null,
                        null,
                        transactionTypeIndicator,
                        cardPresenceIndicator,
                        posPinIndicator
                );
    }

    /**
     * PAN top-up with transactionTypeIndicator passed as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationTopUp(String tenderType,
                                                          String reference,
                                                          String terminal,
                                                          long amount,
                                                          String localCurrencyCode,
                                                          String invoice,
                                                          String financialApplicationIdentifier,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv,
                                                          String cardPresenceIndicator,
                                                          String posPinIndicator) {
        return processC3PanPreAuthorisationTopUp(tenderType, reference, terminal, amount, localCurrencyCode, invoice,
                financialApplicationIdentifier, pan, expirationDate, cvv, null, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * PAN top-up without invoice; invoice goes through as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationTopUp(String tenderType,
                                                          String reference,
                                                          String terminal,
                                                          long amount,
                                                          String localCurrencyCode,
                                                          String financialApplicationIdentifier,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv,
                                                          String cardPresenceIndicator,
                                                          String posPinIndicator) {
        return processC3PanPreAuthorisationTopUp(tenderType, reference, terminal, amount, localCurrencyCode, null,
                financialApplicationIdentifier, pan, expirationDate, cvv, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * PAN top-up without terminal. Amount comes third here, not fourth as in the overload that
     * takes a terminal.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationTopUp(String tenderType,
                                                          String reference,
                                                          long amount,
                                                          String localCurrencyCode,
                                                          String financialApplicationIdentifier,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv,
                                                          String cardPresenceIndicator,
                                                          String posPinIndicator) {
        return processC3PanPreAuthorisationTopUp(tenderType, reference, null, amount, localCurrencyCode,
                financialApplicationIdentifier, pan, expirationDate, cvv, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * PAN top-up without the card presence and PIN indicators, which are passed as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationTopUp(String tenderType,
                                                          String reference,
                                                          String terminal,
                                                          long amount,
                                                          String localCurrencyCode,
                                                          String financialApplicationIdentifier,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv) {
        return processC3PanPreAuthorisationTopUp(tenderType, reference, terminal, amount, localCurrencyCode,
                financialApplicationIdentifier, pan, expirationDate, cvv, null, null);
    }

    /**
     * Smallest PAN top-up form. Terminal and both indicators end up null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationTopUp(String tenderType,
                                                          String reference,
                                                          long amount,
                                                          String localCurrencyCode,
                                                          String financialApplicationIdentifier,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv) {
        return processC3PanPreAuthorisationTopUp(tenderType, reference, null, amount, localCurrencyCode,
                financialApplicationIdentifier, pan, expirationDate, cvv, null, null);
    }

    /**
     * Same slot layout as the non-PAN top-up; only the operation differs. There is no reader type
     * or card data, and the request identifies its target through reference and terminal.
     */
    public JC3ApiC3Rspn processC3PreAuthorisationClose(String tenderType,
                                                       String reference,
                                                       String terminal,
                                                       long amount,
                                                       String localCurrencyCode,
                                                       String invoice,
                                                       String financialApplicationIdentifier,
                                                       String transactionTypeIndicator,
                                                       String cardPresenceIndicator,
                                                       String posPinIndicator) {
        // Must precede the call, because operation code and type facture are read from this field.
        c3Operation_ = C3Operations.C3_OPERATION_PRE_AUTHORISATION_CLOSE;

        // Slots 13 to 17 are all null. Card data is only sent by the PAN close variant.
        return processC3Operation(
                c3Operation_.getOperation(),
                tenderType,
                null,
                reference,
                terminal,
                amount,
                localCurrencyCode,
                null,
                null,
                invoice,
                financialApplicationIdentifier,
                c3Operation_.getTypeFacture(),
                null, null, null, null, null,
                transactionTypeIndicator,
                cardPresenceIndicator,
                posPinIndicator
        );
    }

    /**
     * Close with transactionTypeIndicator passed as null.
     */
    public JC3ApiC3Rspn processC3PreAuthorisationClose(String tenderType,
                                                       String reference,
                                                       String terminal,
                                                       long amount,
                                                       String localCurrencyCode,
                                                       String invoice,
                                                       String financialApplicationIdentifier,
                                                       String cardPresenceIndicator,
                                                       String posPinIndicator) {
        return processC3PreAuthorisationClose(tenderType, reference, terminal, amount, localCurrencyCode, invoice,
                financialApplicationIdentifier, null, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Close without invoice; invoice goes through as null.
     */
    public JC3ApiC3Rspn processC3PreAuthorisationClose(String tenderType,
                                                       String reference,
                                                       String terminal,
                                                       long amount,
                                                       String localCurrencyCode,
                                                       String financialApplicationIdentifier,
                                                       String cardPresenceIndicator,
                                                       String posPinIndicator) {
        return processC3PreAuthorisationClose(tenderType, reference, terminal, amount, localCurrencyCode, null,
                financialApplicationIdentifier, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Close without terminal. Amount moves to third position, and that position selects this
     * overload over the one that takes a terminal.
     */
    public JC3ApiC3Rspn processC3PreAuthorisationClose(String tenderType,
                                                       String reference,
                                                       long amount,
                                                       String localCurrencyCode,
                                                       String financialApplicationIdentifier,
                                                       String cardPresenceIndicator,
                                                       String posPinIndicator) {
        return processC3PreAuthorisationClose(tenderType, reference, null, amount, localCurrencyCode,
                financialApplicationIdentifier, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Close without the card presence and PIN indicators, which are passed as null.
     */
    public JC3ApiC3Rspn processC3PreAuthorisationClose(String tenderType,
                                                       String reference,
                                                       String terminal,
                                                       long amount,
                                                       String localCurrencyCode,
                                                       String financialApplicationIdentifier) {
        return processC3PreAuthorisationClose(tenderType, reference, terminal, amount, localCurrencyCode,
                financialApplicationIdentifier, null, null);
    }

    /**
     * Smallest close form. Terminal and both indicators end up null.
     */
    public JC3ApiC3Rspn processC3PreAuthorisationClose(String tenderType,
                                                       String reference,
                                                       long amount,
                                                       String localCurrencyCode,
                                                       String financialApplicationIdentifier) {
        return processC3PreAuthorisationClose(tenderType, reference, null, amount, localCurrencyCode,
                financialApplicationIdentifier);
    }

    /**
     * PAN close. It is the close request with the manual reader type and the card fields filled
     * in.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationClose(String tenderType,
                                                          String reference,
                                                          String terminal,
                                                          long amount,
                                                          String localCurrencyCode,
                                                          String invoice,
                                                          String financialApplicationIdentifier,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv,
                                                          String transactionTypeIndicator,
                                                          String cardPresenceIndicator,
                                                          String posPinIndicator
    ) {

        // Must precede the call, because operation code and type facture are read from this field.
        c3Operation_ = C3Operations.C3_OPERATION_PRE_AUTHORISATION_CLOSE;

        // The manual reader type with PAN, expiration date and CVV in slots 13 to 15. Everything
        // else matches the non-PAN close.
        return processC3Operation(
                c3Operation_.getOperation(),
                tenderType,
                C3ReaderTypes.C3_READERTYPE_MANUAL.getReaderType(), // manual entry
                reference,
                terminal,
                amount,
                localCurrencyCode,
                null,
                null,
                invoice,
                financialApplicationIdentifier,
                c3Operation_.getTypeFacture(),
                pan,
                expirationDate,
                cvv,
                null,
                null,
                transactionTypeIndicator,
                cardPresenceIndicator,
                posPinIndicator
        );
    }

    /**
     * PAN close with transactionTypeIndicator passed as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationClose(String tenderType,
                                                          String reference,
                                                          String terminal,
                                                          long amount,
                                                          String localCurrencyCode,
                                                          String invoice,
                                                          String financialApplicationIdentifier,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv,
                                                          String cardPresenceIndicator,
                                                          String posPinIndicator) {
        return processC3PanPreAuthorisationClose(tenderType, reference, terminal, amount, localCurrencyCode, invoice,
                financialApplicationIdentifier, pan, expirationDate, cvv, null, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * PAN close without invoice; invoice goes through as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationClose(String tenderType,
                                                          String reference,
                                                          String terminal,
                                                          long amount,
                                                          String localCurrencyCode,
                                                          String financialApplicationIdentifier,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv,
                                                          String cardPresenceIndicator,
                                                          String posPinIndicator) {
        return processC3PanPreAuthorisationClose(tenderType, reference, terminal, amount, localCurrencyCode, null,
                financialApplicationIdentifier, pan, expirationDate, cvv, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * PAN close without terminal; terminal goes through as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationClose(String tenderType,
                                                          String reference,
                                                          long amount,
                                                          String localCurrencyCode,
                                                          String financialApplicationIdentifier,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv,
                                                          String cardPresenceIndicator,
                                                          String posPinIndicator) {
        return processC3PanPreAuthorisationClose(tenderType, reference, null, amount, localCurrencyCode,
                financialApplicationIdentifier, pan, expirationDate, cvv, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * PAN close without the card presence and PIN indicators, which are passed as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationClose(String tenderType,
                                                          String reference,
                                                          String terminal,
                                                          long amount,
                                                          String localCurrencyCode,
                                                          String financialApplicationIdentifier,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv) {
        return processC3PanPreAuthorisationClose(tenderType, reference, terminal, amount, localCurrencyCode,
                financialApplicationIdentifier, pan, expirationDate, cvv, null, null);
    }

    /**
     * Smallest PAN close form. Terminal and both indicators end up null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationClose(String tenderType,
                                                          String reference,
                                                          long amount,
                                                          String localCurrencyCode,
                                                          String financialApplicationIdentifier,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv) {
        return processC3PanPreAuthorisationClose(tenderType, reference, null, amount, localCurrencyCode,
                financialApplicationIdentifier, pan, expirationDate, cvv, null, null);
    }

    /**
     * Pre-authorisation update. It always runs with customerPresent_ forced to false and puts the
     * caller's value back once the request returns.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationUpdate(String tenderType,
                                                           String reference,
                                                           String terminal,
                                                           long amount,
                                                           String localCurrencyCode,
                                                           String invoice,
                                                           String financialApplicationIdentifier,
                                                           String pan,
                                                           String expirationDate,
                                                           String cvv,
                                                           String transactionTypeIndicator,
                                                           String cardPresenceIndicator,
                                                           String posPinIndicator
    ) {

        // Saved before the override so that it can be restored after the request.
        boolean savedCustomerPresent = this.customerPresent_;
        // The override applies whatever the caller set before. The cardPresenceIndicator argument
        // is still passed through unchanged in slot 19; only the instance flag is forced.
        setCustomerPresent(false);  //customer (cardholder is not present)

        // Set after the flag override but before the call. The call reads the operation code and
        // type facture from this field.
        c3Operation_ = C3Operations.C3_OPERATION_PRE_AUTHORISATION_UPDATE;

        // Uses the same slot layout as the PAN top-up and the PAN close.
        JC3ApiC3Rspn response = processC3Operation(
                c3Operation_.getOperation(),
                tenderType,
                C3ReaderTypes.C3_READERTYPE_MANUAL.getReaderType(), // manual entry
                reference,
                terminal,
                amount,
                localCurrencyCode,
                null,
                null,
                invoice,
                financialApplicationIdentifier,
                c3Operation_.getTypeFacture(),
                pan,
                expirationDate,
                cvv,
                null,
                null,
                transactionTypeIndicator,
                cardPresenceIndicator,
                posPinIndicator
        );

        // Without this line, every later command on this instance would keep running with
        // customerPresent_ false.
        setCustomerPresent(savedCustomerPresent);  //customer, back to the value it had before the call

        return response;
    }

    /**
     * Update with transactionTypeIndicator passed as null. It still goes through the save,
     * override and restore in the full method.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationUpdate(String tenderType,
                                                           String reference,
                                                           String terminal,
                                                           long amount,
                                                           String localCurrencyCode,
                                                           String invoice,
                                                           String financialApplicationIdentifier,
                                                           String pan,
                                                           String expirationDate,
                                                           String cvv,
                                                           String cardPresenceIndicator,
                                                           String posPinIndicator
    ) {
        return processC3PanPreAuthorisationUpdate(tenderType, reference, terminal, amount, localCurrencyCode, invoice,
                financialApplicationIdentifier, pan, expirationDate, cvv, null, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Update without invoice; invoice goes through as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationUpdate(String tenderType,
                                                           String reference,
                                                           String terminal,
                                                           long amount,
                                                           String localCurrencyCode,
                                                           String financialApplicationIdentifier,
                                                           String pan,
                                                           String expirationDate,
                                                           String cvv,
                                                           String cardPresenceIndicator,
                                                           String posPinIndicator) {
        return processC3PanPreAuthorisationUpdate(tenderType, reference, terminal, amount, localCurrencyCode, null,
                financialApplicationIdentifier, pan, expirationDate, cvv, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Update without terminal; terminal goes through as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationUpdate(String tenderType,
                                                           String reference,
                                                           long amount,
                                                           String localCurrencyCode,
                                                           String financialApplicationIdentifier,
                                                           String pan,
                                                           String expirationDate,
                                                           String cvv,
                                                           String cardPresenceIndicator,
                                                           String posPinIndicator) {
        return processC3PanPreAuthorisationUpdate(tenderType, reference, null, amount, localCurrencyCode,
                financialApplicationIdentifier, pan, expirationDate, cvv, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Update without the card presence and PIN indicators, which are passed as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationUpdate(String tenderType,
                                                           String reference,
                                                           String terminal,
                                                           long amount,
                                                           String localCurrencyCode,
                                                           String financialApplicationIdentifier,
                                                           String pan,
                                                           String expirationDate,
                                                           String cvv) {
        return processC3PanPreAuthorisationUpdate(tenderType, reference, terminal, amount, localCurrencyCode,
                financialApplicationIdentifier, pan, expirationDate, cvv, null, null);
    }

    /**
     * Smallest update form. Terminal and both indicators end up null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationUpdate(String tenderType,
                                                           String reference,
                                                           long amount,
                                                           String localCurrencyCode,
                                                           String financialApplicationIdentifier,
                                                           String pan,
                                                           String expirationDate,
                                                           String cvv) {
        return processC3PanPreAuthorisationUpdate(tenderType, reference, null, amount, localCurrencyCode,
                financialApplicationIdentifier, pan, expirationDate, cvv, null, null);
    }

    /**
     * Pre-authorisation query. It has no amount, currency or financial application identifier
     * parameters, and like update it forces customerPresent_ to false for the request only.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationQuery(String tenderType,
                                                          String reference,
                                                          String terminal,
                                                          String invoice,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv,
                                                          String transactionTypeIndicator,
                                                          String cardPresenceIndicator,
                                                          String posPinIndicator) {

        // Saved so it can be restored once the query returns.
        boolean savedCustomerPresent = this.customerPresent_;
        // The cardPresenceIndicator argument still reaches slot 19 unchanged. Only the instance
        // flag is forced.
        setCustomerPresent(false);  //customer (cardholder is not present)

        // Set after the flag override and before the call, which reads its code and type facture.
        c3Operation_ = C3Operations.C3_OPERATION_PRE_AUTHORISATION_QUERY;

        // Amount is sent as -1L. Currency (slot 7) and financial application identifier (slot 11)
        // are also null, because the query carries no amount.
        JC3ApiC3Rspn response = processC3Operation(

                c3Operation_.getOperation(),
                tenderType,
                C3ReaderTypes.C3_READERTYPE_MANUAL.getReaderType(), // manual entry
                reference,
                terminal,
                -1L, // no amount for a query
                null,
                null,
                null,
                invoice,
                null,
                c3Operation_.getTypeFacture(),
                pan,
                expirationDate,
                cvv,
                null,
                null,
                transactionTypeIndicator,
                cardPresenceIndicator,
                posPinIndicator
        );

        // Without this restore, later commands on this instance would run with customerPresent_
        // false.
        setCustomerPresent(savedCustomerPresent);  //customer, back to the value it had before the call

        return response;
    }

    /**
     * Query with transactionTypeIndicator passed as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationQuery(String tenderType,
                                                          String reference,
                                                          String terminal,
                                                          String invoice,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv,
                                                          String cardPresenceIndicator,
                                                          String posPinIndicator) {
        return processC3PanPreAuthorisationQuery(tenderType, reference, terminal, invoice, pan, expirationDate, cvv,
                null, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Query without invoice; invoice goes through as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationQuery(String tenderType,
                                                          String reference,
                                                          String terminal,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv,
                                                          String cardPresenceIndicator,
                                                          String posPinIndicator) {
        return processC3PanPreAuthorisationQuery(tenderType, reference, terminal, null, pan, expirationDate, cvv,
                cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Query without terminal. The parameter list is all Strings, so the count alone (seven here,
     * eight with terminal) picks the overload. Terminal goes through as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationQuery(String tenderType,
                                                          String reference,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv,
                                                          String cardPresenceIndicator,
                                                          String posPinIndicator) {

        return processC3PanPreAuthorisationQuery(tenderType, reference, null, pan, expirationDate, cvv,
                cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Query without the card presence and PIN indicators, which are passed as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationQuery(String tenderType,
                                                          String reference,
                                                          String terminal,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv) {

        return processC3PanPreAuthorisationQuery(tenderType, reference, terminal, pan, expirationDate, cvv,
                null, null);
    }

    /**
     * Smallest query form: tender type, reference and card data. Terminal and both indicators end
     * up null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationQuery(String tenderType,
                                                          String reference,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv) {

        return processC3PanPreAuthorisationQuery(tenderType, reference, null, pan, expirationDate, cvv,
                null, null);
    }

    /************************************************************************************
     *              Acceptor interface for DEBIT UNATTENDED AUTHORISATION commands       *
     ************************************************************************************ */

    public JC3ApiC3Rspn processC3DebitUnattendedAuthorisation(String tenderType,
                                                              String reference,
                                                              String terminal,
                                                              long amount,
                                                              String localCurrencyCode,
                                                              String invoice,
                                                              String transactionTypeIndicator,
                                                              String cardPresenceIndicator,
                                                              String posPinIndicator) {
        // There is no financial application identifier parameter, so slot 11 is null. Card data
        // slots 13 to 17 stay null as well.
        c3Operation_ = C3Operations.C3_OPERATION_DEBIT_UNATTENDED_AUTHORISATION;

        // Reader type is null here, unlike the PAN commands, which pass the manual reader type.
        return  processC3Operation(
                c3Operation_.getOperation(),
                tenderType,
                null, // No Card Data yet
                reference,
                terminal,
                amount,
                localCurrencyCode,
                null,
                null,
                invoice,
                null,
                c3Operation_.getTypeFacture(),
                null,
                null,
                null,
                null,
                null,
                transactionTypeIndicator,
                cardPresenceIndicator,
                posPinIndicator
        );
    }

    /**
     * Unattended authorisation with transactionTypeIndicator passed as null.
     */
    public JC3ApiC3Rspn processC3DebitUnattendedAuthorisation(String tenderType,
                                                              String reference,
                                                              String terminal,
                                                              long amount,
                                                              String localCurrencyCode,
                                                              String invoice,
                                                              String cardPresenceIndicator,
                                                              String posPinIndicator) {
        return processC3DebitUnattendedAuthorisation(tenderType, reference, terminal, amount, localCurrencyCode, invoice,
                null, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Without tender type, which goes through as null. It has seven parameters against eight in
     * the overload that takes a tender type.
     */
    public JC3ApiC3Rspn processC3DebitUnattendedAuthorisation(String reference,
                                                              String terminal,
                                                              long amount,
                                                              String localCurrencyCode,
                                                              String invoice,
                                                              String cardPresenceIndicator,
                                                              String posPinIndicator) {
        // The leading null is the tender type.
        return processC3DebitUnattendedAuthorisation(null, reference, terminal, amount, localCurrencyCode, invoice,
                cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Without invoice; invoice goes through as null.
     */
    public JC3ApiC3Rspn processC3DebitUnattendedAuthorisation(String reference,
                                                              String terminal,
                                                              long amount,
                                                              String localCurrencyCode,
                                                              String cardPresenceIndicator,
                                                              String posPinIndicator) {
        return processC3DebitUnattendedAuthorisation(reference, terminal, amount, localCurrencyCode, null,
                cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Without terminal. Amount is second here, which keeps this overload apart from the
     * six-argument one that takes a terminal.
     */
    public JC3ApiC3Rspn processC3DebitUnattendedAuthorisation(String reference,
                                                              long amount,
                                                              String localCurrencyCode,
                                                              String cardPresenceIndicator,
                                                              String posPinIndicator) {
        return processC3DebitUnattendedAuthorisation(reference, null, amount, localCurrencyCode, cardPresenceIndicator,
                posPinIndicator);
    }

    /**
     * Without the card presence and PIN indicators, which are passed as null.
     */
    public JC3ApiC3Rspn processC3DebitUnattendedAuthorisation(String reference,
                                                              String terminal,
                                                              long amount,
                                                              String localCurrencyCode) {
        return processC3DebitUnattendedAuthorisation(reference, terminal, amount, localCurrencyCode, null, null);
    }

    /**
     * Smallest form: reference, amount and currency. Tender type, terminal, invoice and both
     * indicators all end up null.
     */
    public JC3ApiC3Rspn processC3DebitUnattendedAuthorisation(String reference,
                                                              long amount,
                                                              String localCurrencyCode) {
        return processC3DebitUnattendedAuthorisation(reference, null, amount, localCurrencyCode);
    }

    /**
     * Unattended completion. Same layout as the unattended authorisation, but it also carries the
     * financial application identifier in slot 11.
     */
    public JC3ApiC3Rspn processC3DebitUnattendedCompletion(String tenderType,
                                                           String reference,
                                                           String terminal,
                                                           long amount,
                                                           String localCurrencyCode,
                                                           String invoice,
                                                           String financialApplicationIdentifier,
                                                           String transactionTypeIndicator,
                                                           String cardPresenceIndicator,
                                                           String posPinIndicator) {
        // Must precede the call, because operation code and type facture are read from this field.
        c3Operation_ = C3Operations.C3_OPERATION_DEBIT_UNATTENDED_COMPLETION;

        // Reader type and card data slots stay null for completion, as they do for the
        // authorisation.
        return  processC3Operation(
                c3Operation_.getOperation(),
                tenderType,
                null, // No Card Data yet
                reference,
                terminal,
                amount,
                localCurrencyCode,
                null,
                null,
                invoice,
                financialApplicationIdentifier,
                c3Operation_.getTypeFacture(),
                null,
                null,
                null,
                null,
                null,
                transactionTypeIndicator,
                cardPresenceIndicator,
                posPinIndicator
        );
    }

    /**
     * Completion with transactionTypeIndicator passed as null.
     */
    public JC3ApiC3Rspn processC3DebitUnattendedCompletion(String tenderType,
                                                           String reference,
                                                           String terminal,
                                                           long amount,
                                                           String localCurrencyCode,
                                                           String invoice,
                                                           String financialApplicationIdentifier,
                                                           String cardPresenceIndicator,
                                                           String posPinIndicator) {
        return processC3DebitUnattendedCompletion(tenderType, reference, terminal, amount, localCurrencyCode, invoice,
                financialApplicationIdentifier, null, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Completion without invoice; invoice goes through as null.
     */
    public JC3ApiC3Rspn processC3DebitUnattendedCompletion(String tenderType,
                                                           String reference,
                                                           String terminal,
                                                           long amount,
                                                           String localCurrencyCode,
                                                           String financialApplicationIdentifier,
                                                           String cardPresenceIndicator,
                                                           String posPinIndicator) {
        return processC3DebitUnattendedCompletion(tenderType, reference, terminal, amount, localCurrencyCode, null,
                financialApplicationIdentifier, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Completion without terminal; terminal goes through as null.
     */
    public JC3ApiC3Rspn processC3DebitUnattendedCompletion(String tenderType,
                                                           String reference,
                                                           long amount,
                                                           String localCurrencyCode,
                                                           String financialApplicationIdentifier,
                                                           String cardPresenceIndicator,
                                                           String posPinIndicator) {
        return processC3DebitUnattendedCompletion(tenderType, reference, null, amount, localCurrencyCode,
                financialApplicationIdentifier, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Completion without the card presence and PIN indicators, which are passed as null.
     */
    public JC3ApiC3Rspn processC3DebitUnattendedCompletion(String tenderType,
                                                           String reference,
                                                           String terminal,
                                                           long amount,
                                                           String localCurrencyCode,
                                                           String financialApplicationIdentifier) {
        return processC3DebitUnattendedCompletion(tenderType, reference, terminal, amount, localCurrencyCode,
                financialApplicationIdentifier, null, null);
    }

    /**
     * Smallest completion form. Terminal, invoice and both indicators end up null.
     */
    public JC3ApiC3Rspn processC3DebitUnattendedCompletion(String tenderType,
                                                           String reference,
                                                           long amount,
                                                           String localCurrencyCode,
                                                           String financialApplicationIdentifier) {
        return processC3DebitUnattendedCompletion(tenderType, reference, null, amount, localCurrencyCode,
                financialApplicationIdentifier);
    }


    /************************************************************************************
     *              Acceptor interface for CARD ACQUISITION  commands                    *
     ************************************************************************************ */

    public JC3ApiC3Rspn processC3CardAcquisition(
            String tenderType,
            String reference,
            String terminal,
            long amount,
            String localCurrencyCode,
            String invoice,
            String transactionTypeIndicator,
            String cardPresenceIndicator,
            String posPinIndicator) {

        // The operation code comes from the plain debit operation, not from c3Operation_. The
        // prefixed value names the payment that follows, while c3Operation_ names the acquisition
        // step. For example, tender type "T" gives "T" followed by the debit code, while null, ""
        // and "TT" all fall back to the undefined tender type.
        String operationCode = C3Operations.C3_OPERATION_DEBIT.getOperation();
        // a one-character tender type prefixes the operation code, otherwise the undefined tender type is used
        String tenderTypeOperation = (tenderType != null && tenderType.length() == 1) ? tenderType + operationCode
                : C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType() + operationCode;

        // This field holds the acquisition step, not the debit whose code was built above.
        c3Operation_ = C3Operations.C3_OPERATION_CARD_ACQUISITION_BEFORE_DEBIT;

        // The combined tender type and operation travel in the tender type slot. No reader type,
        // card data, financial application identifier or type facture is sent.
        return processC3Operation(
                c3Operation_.getOperation(),
                tenderTypeOperation,
                null, // No Card Data yet
                reference,
                terminal,
                amount,
                localCurrencyCode,
                null,
                null,
                invoice,
                null,
                null, // no type facture
                null,
                null,
                null,
                null,
                null,
                transactionTypeIndicator,
                cardPresenceIndicator,
                posPinIndicator
        );
    }

    /**
     * Card acquisition with transactionTypeIndicator passed as null.
     */
    public JC3ApiC3Rspn processC3CardAcquisition(String tenderType,
                                                 String reference,
                                                 String terminal,
                                                 long amount,
                                                 String localCurrencyCode,
                                                 String invoice,
                                                 String cardPresenceIndicator,
                                                 String posPinIndicator) {
        return processC3CardAcquisition(tenderType, reference, terminal, amount, localCurrencyCode, invoice,
                null, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Without tender type. The null passed on always resolves to the undefined tender type prefix.
     */
    public JC3ApiC3Rspn processC3CardAcquisition(String reference,
                                                 String terminal,
                                                 long amount,
                                                 String localCurrencyCode,
                                                 String invoice,
                                                 String cardPresenceIndicator,
                                                 String posPinIndicator) {
        return processC3CardAcquisition(null, reference, terminal, amount, localCurrencyCode, invoice,
                cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Without invoice; invoice goes through as null.
     */
    public JC3ApiC3Rspn processC3CardAcquisition(String reference,
                                                 String terminal,
                                                 long amount,
                                                 String localCurrencyCode,
                                                 String cardPresenceIndicator,
                                                 String posPinIndicator) {
        return processC3CardAcquisition(reference, terminal, amount, localCurrencyCode, null, cardPresenceIndicator,
                posPinIndicator);
    }

    /**
     * Without terminal. Amount is second, which separates this overload from the one with a
     * terminal.
     */
    public JC3ApiC3Rspn processC3CardAcquisition(String reference,
                                                 long amount,
                                                 String localCurrencyCode,
                                                 String cardPresenceIndicator,
                                                 String posPinIndicator) {
        return processC3CardAcquisition(reference, null, amount, localCurrencyCode, cardPresenceIndicator,
                posPinIndicator);
    }

    /**
     * Without the card presence and PIN indicators, which are passed as null.
     */
    public JC3ApiC3Rspn processC3CardAcquisition(String reference,
                                                 String terminal,
                                                 long amount,
                                                 String localCurrencyCode) {
        return processC3CardAcquisition(reference, terminal, amount, localCurrencyCode, null, null);
    }

    /**
     * Smallest card acquisition form. Tender type, terminal, invoice and both indicators all end
     * up null.
     */
    public JC3ApiC3Rspn processC3CardAcquisition(String reference,
                                                 long amount,
                                                 String localCurrencyCode) {
        return processC3CardAcquisition(reference, null, amount, localCurrencyCode);
    }


    /************************************************************************************
     *        Acceptor interface for CARD ACQUISITION BEFORE DEFERRED DEBIT commands     *
     ************************************************************************************ */

    public JC3ApiC3Rspn processC3CardAcquisitionBeforeDeferredDebitAuthorisation(
            String tenderType,
            String reference,
            String terminal,
            long amount,
            String localCurrencyCode,
            String invoice,
            String transactionTypeIndicator,
            String cardPresenceIndicator,
            String posPinIndicator) {

        // The code comes from the deferred debit authorisation operation. The prefix rule is the
        // same as for card acquisition before debit: tender type "T" gives "T" followed by this
        // code, and any tender type that is null or not exactly one character uses the undefined
        // tender type.
        String operationCode = C3Operations.C3_OPERATION_DEBIT_DEFERRED_AUTHORISATION.getOperation();
        String tenderTypeOperation = (tenderType != null && tenderType.length() == 1) ? tenderType + operationCode
                : C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType() + operationCode;

        // Set after the code is built. The code above does not depend on this field.
        c3Operation_ = C3Operations.C3_OPERATION_CARD_ACQUISITION_BEFORE_DEBIT_DEFERRED_AUTHORISATION;

        // Unlike acquisition before debit and before refund, this variant also sends the type
        // facture of c3Operation_.
        return processC3Operation(
                c3Operation_.getOperation(),
                tenderTypeOperation,
                null, // No Card Data yet
                reference,
                terminal,
                amount,
                localCurrencyCode,
                null,
                null,
                invoice,
                null,
                c3Operation_.getTypeFacture(),
                null,
                null,
                null,
                null,
                null,
                transactionTypeIndicator,
                cardPresenceIndicator,
                posPinIndicator
        );
    }

    /**
     * With transactionTypeIndicator passed as null.
     */
    public JC3ApiC3Rspn processC3CardAcquisitionBeforeDeferredDebitAuthorisation(String tenderType,
                                                                                 String reference,
                                                                                 String terminal,
                                                                                 long amount,
                                                                                 String localCurrencyCode,
                                                                                 String invoice,
                                                                                 String cardPresenceIndicator,
                                                                                 String posPinIndicator) {
        return processC3CardAcquisitionBeforeDeferredDebitAuthorisation(tenderType, reference, terminal, amount,
                localCurrencyCode, invoice, null, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Without tender type. The null always resolves to the undefined tender type prefix.
     */
    public JC3ApiC3Rspn processC3CardAcquisitionBeforeDeferredDebitAuthorisation(String reference,
                                                                                 String terminal,
                                                                                 long amount,
                                                                                 String localCurrencyCode,
                                                                                 String invoice,
                                                                                 String cardPresenceIndicator,
                                                                                 String posPinIndicator) {
        return processC3CardAcquisitionBeforeDeferredDebitAuthorisation(null, reference, terminal, amount,
                localCurrencyCode, invoice, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Without invoice; invoice goes through as null.
     */
    public JC3ApiC3Rspn processC3CardAcquisitionBeforeDeferredDebitAuthorisation(String reference,
                                                                                 String terminal,
                                                                                 long amount,
                                                                                 String localCurrencyCode,
                                                                                 String cardPresenceIndicator,
                                                                                 String posPinIndicator) {
        return processC3CardAcquisitionBeforeDeferredDebitAuthorisation(reference, terminal, amount, localCurrencyCode,
                null, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Without terminal. Amount is second, which separates this overload from the one with a
     * terminal.
     */
    public JC3ApiC3Rspn processC3CardAcquisitionBeforeDeferredDebitAuthorisation(String reference,
                                                                                 long amount,
                                                                                 String localCurrencyCode,
                                                                                 String cardPresenceIndicator,
                                                                                 String posPinIndicator) {
        return processC3CardAcquisitionBeforeDeferredDebitAuthorisation(reference, null, amount, localCurrencyCode,
                cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Without the card presence and PIN indicators, which are passed as null.
     */
    public JC3ApiC3Rspn processC3CardAcquisitionBeforeDeferredDebitAuthorisation(String reference,
                                                                                 String terminal,
                                                                                 long amount,
                                                                                 String localCurrencyCode) {
        return processC3CardAcquisitionBeforeDeferredDebitAuthorisation(reference, terminal, amount, localCurrencyCode,
                null, null);
    }

    /**
     * Smallest form. Tender type, terminal, invoice and both indicators all end up null.
     */
    public JC3ApiC3Rspn processC3CardAcquisitionBeforeDeferredDebitAuthorisation(String reference,
                                                                                 long amount,
                                                                                 String localCurrencyCode) {
        return processC3CardAcquisitionBeforeDeferredDebitAuthorisation(reference, null, amount, localCurrencyCode);
    }


    /************************************************************************************
     *              Acceptor interface for CARD ACQUISITION BEFORE REFUND commands       *
     ************************************************************************************ */

    public JC3ApiC3Rspn processC3CardAcquisitionBeforeRefund(
            String tenderType,
            String reference,
            String terminal,
            long amount,
            String localCurrencyCode,
            String invoice,
            String transactionTypeIndicator,
            String cardPresenceIndicator,
            String posPinIndicator) {

        // The code comes from the refund operation, so the combined value names the refund that
        // follows the acquisition.
        String operationCode = C3Operations.C3_OPERATION_REFUND.getOperation();
        // Only a tender type of exactly one character is used as the prefix. Null, empty or longer
        // values take the undefined tender type. For example, "T" gives "T" followed by the refund
        // code.
        String tenderTypeOperation = (tenderType != null && tenderType.length() == 1) ? tenderType + operationCode
                : C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType() + operationCode;

        // This field holds the acquisition step, not the refund whose code was built above.
        c3Operation_ = C3Operations.C3_OPERATION_CARD_ACQUISITION_BEFORE_REFUND;

        // The same layout as acquisition before debit. There is no reader type, card data,
        // financial application identifier or type facture.
        return processC3Operation(
                c3Operation_.getOperation(),
                tenderTypeOperation,
                null, // No Card Data yet
                reference,
                terminal,
                amount,
                localCurrencyCode,
                null,
                null,
                invoice,
                null,
                null, // no type facture
                null,
                null,
                null,
                null,
                null,
                transactionTypeIndicator,
                cardPresenceIndicator,
                posPinIndicator
        );
    }

}
