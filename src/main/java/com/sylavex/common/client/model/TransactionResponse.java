package com.sylavex.common.client.model;

import java.util.List;

/**
 * Transaction response representation.
 */
public class TransactionResponse extends SylavexResponse {

    private static String successLabel = "Success";

    /**
     * Amount of the transaction.
     */
    private long amount;

    /**
     * Currency of the transaction.
     */
    private Currency currency;

    /**
     * Authorization code.
     */
    private String authorizationCode;

    /**
     * Authorization number.
     */
    private String authorizationNumber;

    /**
     * Customer ticket, if available.
     */
    private String customerTicket;

    /**
     * Hand-written ticket, if available.
     */
    private String handWrittenTicket;

    /**
     * SMS ticket.
     */
    private String smsTicket;

    /**
     * Card token used for the transaction.
     */
    private String cardToken;

    /**
     * Means of payment identifier.
     */
    private String mopId;

    /**
     * Masked PAN.
     */
    private String maskedPan;

    /**
     * Card end of validity.
     */
    private String cardEndOfValidity;

    /**
     * Private data.
     */
    private String privateData;

    /**
     * Merchant label.
     */
    private String merchantLabel;

    /**
     * Indicates if this transaction has been carried in a local mode.
     */
    private boolean localMode;

    /**
     * Number of local transactions acquired by the device.
     */
    private int localTransactionsCount;

    /**
     * Initial debit transaction id. Can be {@code null}.
     */
    private String initialDebitTransactionId;

    /**
     * Date and time of the transaction.
     */
    private String dateTime;

    /**
     * Identifier of the transaction sent by the merchant.
     */
    private String merchantTransactionId;

    /**
     * Merchant ticket.
     */
    private String merchantTicket;

    /**
     * Scheme of the transaction.
     */
    private final String scheme;

    /**
     * AID of the transaction.
     */
    private final String aid;

    /**
     * Indicates whether a test card is used or not.
     */
    private final Boolean testCard;

    /**
     * Indicates if signature is required (true)
     */
    private final Boolean signatureRequired;

    /**
     * Application name used on the terminal to execute SYLAVEX payment.
     */
    private final String applicationName;

    /**
     * Card-reservation transaction identifier of a card present transaction.
     */
    private final String reservationId;

    /**
     * Advice identifier.
     */
    private final String adviceId;

    /**
     * Indicate if the transaction is recorded by the bank.
     */
    private final Boolean trsRecorded;

    /**
     * Entry Mode
     */
    private int entryMode;

    /**
     * TipsAmount
     */
    private long tipsAmount;

    /**
     * Simple constructor.
     *
     * @param resultCode        The result code.
     * @param extendedResult    The extended result.
     * @param authorizationCode The authorizationCode.
     * @param authorizationNumber The authorization number.
     * @param customerTicket    The customer customerTicket.
     * @param handWrittenTicket The hand-written customerTicket.
     * @param smsTicket         The SMS customerTicket.
     * @param cardToken         The card token.
     * @param mopId             merchant cardToken ID
     * @param maskedPan         masked card number
     * @param cardEndOfValidity Card end validity
     * @param privateData       Private data
     * @param merchantLabel     Merchant label
     * @param localMode         True if the transaction was locally validated.
     * @param localTransactionsCount Number of local transactions acquired by the device.
     * @param dateTime          Date of transaction.
     * @param merchantTransactionId Merchant transaction id.
     * @param merchantTicket        Merchant ticket or {@code null} if not required
     * @param scheme                Scheme of the transaction
     * @param aid                   AID of the transaction
     * @param testCard              {@code true} is a test card have been used.
     * @param applicationName       Application name used on the terminal.
     * @param reservationId         Card-reservation transaction identifier of a card present transaction.
     * @param adviceId              Advice identifier.
     */
    public TransactionResponse(final String resultCode, final List<Integer> extendedResult,
                               final String authorizationCode, final String authorizationNumber, final String customerTicket,
                               final String handWrittenTicket, final String smsTicket, final String cardToken, final String mopId,
                               final String maskedPan, final String cardEndOfValidity, final String privateData, final String merchantLabel,
                               final boolean localMode, final int localTransactionsCount, final String initialDebitTransactionId,
                               final String dateTime, final String merchantTransactionId, final String merchantTicket,
                               final String scheme, final String aid, final Boolean testCard, final Boolean signatureRequired,
                               final String applicationName, final String reservationId, final String adviceId) {
        // Leaves amount, currency, entryMode and tipsAmount at 0 or null; only the setters fill
        // them in. trsRecorded is worked out once here and is not recomputed later.
        super(resultCode, extendedResult);
        this.authorizationCode = authorizationCode;
        this.authorizationNumber = authorizationNumber;
        this.customerTicket = customerTicket;
        this.handWrittenTicket = handWrittenTicket;
        this.smsTicket = smsTicket;
        this.cardToken = cardToken;
        this.mopId = mopId;
        this.maskedPan = maskedPan;
        this.cardEndOfValidity = cardEndOfValidity;
        this.privateData = privateData;
        this.merchantLabel = merchantLabel;
        this.localMode = localMode;
        this.localTransactionsCount = localTransactionsCount;
        this.initialDebitTransactionId = initialDebitTransactionId;
        this.dateTime = dateTime;
        this.merchantTransactionId = merchantTransactionId;
        this.merchantTicket = merchantTicket;
        this.scheme = scheme;
        this.aid = aid;
        this.testCard = testCard;
        this.signatureRequired = signatureRequired;
        this.applicationName = applicationName;
        this.reservationId = reservationId;
        this.adviceId = adviceId;

        // Recorded when a customer ticket is present or when the result reports a timeout completion.
        this.trsRecorded = (customerTicket != null && !customerTicket.isEmpty() ||
                             extendedResult != null && extendedResult.contains(ExtendedResult.Sys_NepsaTimeoutCompletion.getCode()));
    }

    /**
     * @return the adviceId
     */
    public String getAdviceId() {
        return adviceId;
    }

    /**
     * @return the aid
     */
    public String getAid() {
        return aid;
    }

    /**
     * @return the amount
     */
    public long getAmount() {
        return amount;
    }

    /**
     * @return the applicationName
     */
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * @return the authorizationCode
     */
    public String getAuthorizationCode() {
        return authorizationCode;
    }

    /**
     * @return the authorizationNumber
     */
    public String getAuthorizationNumber() {
        return authorizationNumber;
    }

    /**
     * @return the cardEndOfValidity
     */
    public String getCardEndOfValidity() {
        return cardEndOfValidity;
    }

    /**
     * @return the cardToken
     */
    public String getCardToken() {
        return cardToken;
    }

    /**
     * @return the currency
     */
    public Currency getCurrency() {
        return currency;
    }

    /**
     * @return the customerTicket
     */
    public String getCustomerTicket() {
        return customerTicket;
    }

    /**
     * @return the dateTime
     */
    public String getDateTime() {
        return dateTime;
    }

    /**
     * @return the entryMode
     */
    public int getEntryMode() {
        return entryMode;
    }

    /**
     * @return the handWrittenTicket
     */
    public String getHandWrittenTicket() {
        return handWrittenTicket;
    }

    /**
     * @return the initialDebitTransactionId
     */
    public String getInitialDebitTransactionId() {
        return initialDebitTransactionId;
    }

    /**
     * @return the localTransactionsCount
     */
    public int getLocalTransactionsCount() {
        return localTransactionsCount;
    }

    /**
     * @return the maskedPan
     */
    public String getMaskedPan() {
        return maskedPan;
    }

    /**
     * @return the merchantLabel
     */
    public String getMerchantLabel() {
        return merchantLabel;
    }

    /**
     * @return the merchantTicket
     */
    public String getMerchantTicket() {
        return merchantTicket;
    }

    /**
     * @return the merchantTransactionId
     */
    public String getMerchantTransactionId() {
        return merchantTransactionId;
    }

    /**
     * @return the mopId
     */
    public String getMopId() {
        return mopId;
    }

    /**
     * @return the privateData
     */
    public String getPrivateData() {
        return privateData;
    }

    /**
     * @return the reservationId
     */
    public String getReservationId() {
        return reservationId;
    }

    /**
     * @return the scheme
     */
    public String getScheme() {
        return scheme;
    }

    /**
     * @return the smsTicket
     */
    public String getSmsTicket() {
        return smsTicket;
    }

    /**
     * @return the tipsAmount
     */
    public long getTipsAmount() {
        return tipsAmount;
    }

    /**
     * @return the localMode
     */
    public boolean isLocalMode() {
        return localMode;
    }

    /**
     * @return the signatureRequired
     */
    public Boolean isSignatureRequired() {
        // Can return null when the constructor got null; unboxing it straight into a boolean
        // throws NullPointerException.
        return signatureRequired;
    }

    /**
     * @return the testCard
     */
    public Boolean isTestCard() {
        // Can return null when the constructor got null; callers that unbox it need a null check
        // first.
        return testCard;
    }

    /**
     * @return the trsRecorded
     */
    public Boolean isTrsRecorded() {
        return trsRecorded;
    }

    /**
     * @param amount the amount to set
     */
    public void setAmount(long amount) {
        // toString leaves out negative amounts, so a value below 0 set here will not appear in the
        // output.
        this.amount = amount;
    }

    /**
     * @param currency the currency to set
     */
    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    /**
     * @param customerTicket the customerTicket to set
     */
    public void setCustomerTicket(String customerTicket) {
        // Does not touch trsRecorded, which keeps the value computed from the ticket given to the
        // constructor.
        this.customerTicket = customerTicket;
    }

    /**
     * @param entryMode the entryMode to set
     */
    public void setEntryMode(int entryMode) {
        this.entryMode = entryMode;
    }

    /**
     * @param handWrittenTicket the handWrittenTicket to set
     */
    public void setHandWrittenTicket(String handWrittenTicket) {
        this.handWrittenTicket = handWrittenTicket;
    }

    /**
     * @param tipsAmount the tipsAmount to set
     */
    public void setTipsAmount(long tipsAmount) {
        this.tipsAmount = tipsAmount;
    }

    /**
     * Writes one "name:value" line per field, and skips null fields and some empty ones. The order
     * is: header, parent fields, then this class's fields in a fixed order.
     */
    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder("TransactionResponse:\n");
        stringBuilder.append(super.toString());

        if (authorizationCode != null) {
            stringBuilder.append("authorizationCode:").append(authorizationCode).append('\n');
        }
        if (authorizationNumber != null) {
            stringBuilder.append("authorizationNumber:").append(authorizationNumber).append('\n');
        }
        if (customerTicket != null) {
            stringBuilder.append("customerTicket:").append(customerTicket).append('\n');
        }
        if (handWrittenTicket != null) {
            stringBuilder.append("handWrittenTicket:").append(handWrittenTicket).append('\n');
        }
        if (smsTicket != null) {
            stringBuilder.append("smsTicket:").append(smsTicket).append('\n');
        }
        if (cardToken != null) {
            stringBuilder.append("cardToken:").append(cardToken).append('\n');
        }
        if (mopId != null) {
            stringBuilder.append("mopId:").append(mopId).append('\n');
        }
        if (maskedPan != null) {
            stringBuilder.append("maskedPan:").append(maskedPan).append('\n');
        }
        if (cardEndOfValidity != null) {
            stringBuilder.append("cardEndOfValidity:").append(cardEndOfValidity).append('\n');
        }
        if (privateData != null) {
            stringBuilder.append("privateData:").append(privateData).append('\n');
        }
        if (merchantLabel != null) {
            stringBuilder.append("merchantLabel:").append(merchantLabel).append('\n');
        }
        // A negative count is left out, while the default 0 is printed.
        if (localTransactionsCount >= 0) {
            stringBuilder.append("localTransactionsCount:").append(localTransactionsCount).append('\n');
        }
        // Printed always, because a primitive boolean has no absent state.
        stringBuilder.append("localMode:").append(localMode).append('\n');


        if (initialDebitTransactionId != null) {
            stringBuilder.append("initialDebitTransactionId:").append(initialDebitTransactionId).append('\n');
        }
        if (dateTime != null) {
            stringBuilder.append("dateTime:").append(dateTime).append('\n');
        }
        if (merchantTransactionId != null) {
            stringBuilder.append("merchantTransactionId:").append(merchantTransactionId).append('\n');
        }
        if (merchantTicket != null && !merchantTicket.isEmpty()) {
            // The ticket text is replaced by a fixed mask so its content never appears in this
            // string. A null or empty ticket is left out entirely.
            stringBuilder.append("merchantTicket:XXXXXXX\n");
        }
        // Also prints when no amount was set, since the field then holds 0. A negative amount is
        // left out.
        if (amount >= 0) {
            stringBuilder.append("amount:").append(amount).append('\n');
        }
        if (currency != null) {
            stringBuilder.append("currency:").append(currency.toString()).append('\n');
        }
        if (scheme != null && !scheme.isEmpty()) {
            stringBuilder.append("scheme:").append(scheme).append('\n');
        }
        if (aid != null && !aid.isEmpty()) {
            stringBuilder.append("aid:").append(aid).append('\n');
        }
        if (testCard != null) {
            stringBuilder.append("testCard:").append(testCard).append('\n');
        }
        if (signatureRequired != null) {
            stringBuilder.append("signatureRequired:").append(signatureRequired).append('\n');
        }
        // With no setEntryMode call the field is 0, so "entryMode:0" is still printed.
        if (entryMode >= 0) {
            stringBuilder.append("entryMode:").append(entryMode).append('\n');
        }
        if (applicationName != null) {
            stringBuilder.append("applicationName:").append(applicationName).append('\n');
        }
        if (reservationId != null) {
            stringBuilder.append("reservationId:").append(reservationId).append('\n');
        }
        if (adviceId != null) {
            stringBuilder.append("adviceId:").append(adviceId).append('\n');
        }
        // The constructor always assigns this from a boolean expression, so it is never null here
        // and the line always appears.
        if (trsRecorded != null) {
            stringBuilder.append("trsRecorded:").append(trsRecorded).append('\n');
        }
        // Unlike amount, a zero tip is left out; only strictly positive tips are printed.
        if (tipsAmount > 0) {
            stringBuilder.append("tipsAmount:").append(tipsAmount).append('\n');
        }
        return stringBuilder.toString();
    }
}
