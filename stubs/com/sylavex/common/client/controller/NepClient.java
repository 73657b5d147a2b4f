// Stand-in for the Sylavex client SDK (outside code). There is no Sylavex terminal or server
// here: the client plays the terminal itself. It answers on its own thread, from the request and
// its own state: a login needs credentials (or a merchant id) and a server; a debit above
// MAX_AMOUNT is refused, a refund above what was paid and not yet refunded is not allowed; above
// SIGNATURE_AMOUNT the cashier is asked to check the signature and silence ends as Sys_Timeout.
package com.sylavex.common.client.controller;

import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.ExtendedResult;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.SylavexResponse;
import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.client.model.TransactionType;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

public abstract class NepClient {

    /** Ceiling of one debit, in the currency's smallest unit. */
    public static long MAX_AMOUNT = 150000;
    /** From this amount the terminal asks for a signature check. */
    public static long SIGNATURE_AMOUNT = 50000;
    /** How long the terminal waits for the cashier's answer. */
    public static long UI_TIMEOUT_MS = 30000;

    /** Paid and not yet refunded, kept by the terminal across clients. */
    private static long refundable = 0;
    private static int sequence = 0;

    protected final UICallback callback;
    protected final Logger logger;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private boolean loggedIn = false;

    protected NepClient(UICallback callback, Logger logger) {
        this.callback = callback;
        this.logger = logger;
    }

    public void start() {
        log("start");
    }

    public void login(final LoginRequest request) {
        worker.execute(() -> {
            ExtendedResult error = null;
            if (request.getServers() == null || request.getServers().length == 0 || isBlank(request.getServers()[0]))
                error = ExtendedResult.Sys_NepsaConnectionError;
            else if (isBlank(request.getMerchantId()) && (isBlank(request.getLogin()) || isBlank(request.getPassword())))
                error = ExtendedResult.INCORRECT_PASSWORD;
            loggedIn = error == null;
            log("login " + (loggedIn ? "OK" : error));
            callback.loginEnded(new LoginResponse(loggedIn ? SylavexResponse.SUCCESS : SylavexResponse.FAILURE, codes(error)));
        });
    }

    public void logoff() {
        worker.execute(() -> loggedIn = false);
    }

    public void getTerminalInformation() {
        // This serial comes from the object's identity hash, where a real client reports the
        // connected terminal's own details.
        worker.execute(() -> callback.getTerminalInformationEnded(
                new TerminalInformation("Sylavex", "SIM" + String.format(Locale.ROOT, "%06d", System.identityHashCode(this) % 1000000),
                        getClass().getSimpleName(), "1.0", "1.0")));
    }

    public void startTransaction(final TransactionRequest request) {
        worker.execute(() -> callback.transactionEnded(process(request)));
    }

    private TransactionResponse process(TransactionRequest request) {
        long amount = request.getAmount();
        boolean debit = request.getTransactionType() == TransactionType.DEBIT;
        ExtendedResult error = null;
        if (!loggedIn) error = ExtendedResult.SYS_UPDATE_NEEDED;
        else if (amount <= 0) error = ExtendedResult.AMOUNT_TOO_LOW;
        else if (debit && amount > MAX_AMOUNT) error = ExtendedResult.AMOUNT_TOO_HIGH;
        else if (!debit && amount > refundable) error = ExtendedResult.TransactionNotAllowed;
        else if (amount >= SIGNATURE_AMOUNT) {
            String answer = callback.postUIRequest(new UIRequest(ActionType.QUESTION,
                    "Signature du porteur conforme ?", new String[]{"Oui", "Non"}, UI_TIMEOUT_MS));
            if (answer == null) error = ExtendedResult.Sys_Timeout;
            else if (answer.isEmpty()) error = ExtendedResult.UserAbort;
            else if (!"Oui".equals(answer)) error = ExtendedResult.SignError;
        }
        log("transaction " + request.getTransactionType() + " " + amount + " : " + (error == null ? "OK" : error));
        if (error != null) {
            return new TransactionResponse(SylavexResponse.FAILURE, codes(error), null, null, null, null, null, null, null,
                    null, null, null, null, false, 0, null, now(), request.getMerchantTransactionId(), null,
                    null, null, false, false, null, null, null);
        }
        refundable += debit ? amount : -amount;
        String auth = String.format(Locale.ROOT, "%06d", ++sequence);
        String value = format(amount, request.getCurrency() == null ? 2 : request.getCurrency().getFraction())
                + " " + (request.getCurrency() == null ? "" : request.getCurrency().getAlpha());
        String ticket = (debit ? "DEBIT" : "CREDIT") + "\nMONTANT " + value + "\nAUTORISATION " + auth + "\n";
        // The card number, expiry, scheme and AID are fixed values in this stub, where a real
        // terminal reports the card's own data.
        TransactionResponse response = new TransactionResponse(SylavexResponse.SUCCESS, codes(ExtendedResult.AcceptedOnline),
                auth, auth, "TICKET CLIENT\n" + ticket, null, null, null, "CB", "4970XXXXXXXX" + String.format(Locale.ROOT, "%04d", sequence),
                "12/30", null, "Stand-in", false, 0, null, now(), request.getMerchantTransactionId(), "TICKET COMMERCANT\n" + ticket,
                "CB", "A0000000421010", false, false, "CB", null, null);
        response.setAmount(amount);
        response.setCurrency(request.getCurrency());
        return response;
    }

    private static String format(long amount, int fraction) {
        return new java.math.BigDecimal(amount).movePointLeft(fraction).toPlainString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE).format(new Date());
    }

    private static List<Integer> codes(ExtendedResult result) {
        return result == null ? Collections.emptyList() : Collections.singletonList(result.getCode());
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private void log(String message) {
        if (logger != null) logger.info(message);
    }

    protected void shutdownWorker() {
        worker.shutdown();
    }
}
