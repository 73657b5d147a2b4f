/*
 * Stand-in for the Viva Wallet web API (a payment provider's service, not rebuilt): the accounts
 * token call and the ECR calls the till makes to have a terminal take a card. It listens on
 * loopback only (the device's url_api setting points at it) and answers from the request and its
 * own state: a token only for its client id and secret, ECR calls only with that token; a sale is
 * accepted up to its ceiling, a refund up to what is left of its parent sale; a session is pending
 * on its first status read, then done with its outcome. The card its terminal reads is one test
 * card (its masked number in the outcome).
 */
package vivawallet.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class VivaWalletApi implements Closeable {

    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final long ceiling;
    private final String token = UUID.randomUUID().toString();
    /** Sessions by id: the outcome sent once the terminal is done, and what is left to refund. */
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final Map<String, Long> refundable = new ConcurrentHashMap<>();
    private int transactions;

    /** Listens on a free loopback port; sales above ceiling (cents) are declined. */
    public VivaWalletApi(String clientId, String clientSecret, long ceiling) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.ceiling = ceiling;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        JSONObject answer = new JSONObject();
        try {
            if (path.equals("/connect/token")) {
                String basic = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
                status = basic.equals(auth) && body.contains("grant_type=client_credentials") ? 200 : 401;
                if (status == 200) answer.put("access_token", token).put("expires_in", 3600).put("token_type", "Bearer");
            } else if (!("Bearer " + token).equals(auth)) {
                status = 401;
            } else if (path.equals("/ecr/v1/transactions:sale")) {
                status = start(new JSONObject(body), false);
            } else if (path.equals("/ecr/v1/transactions:refund")) {
                status = start(new JSONObject(body), true);
            } else if (path.startsWith("/ecr/v1/sessions/") && exchange.getRequestMethod().equals("GET")) {
                JSONObject session = sessions.get(path.substring("/ecr/v1/sessions/".length()));
                status = session == null ? 404 : session.optBoolean("read") ? 200 : 202;
                if (session != null && status == 200) answer = new JSONObject(session.toString());
                if (session != null) session.put("read", true);
            } else {
                status = 404;
            }
        } catch (Exception e) {
            status = 400;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A sale or refund the terminal takes at once; its outcome waits for the status reads. */
    private synchronized int start(JSONObject request, boolean refund) throws Exception {
        String sessionId = request.getString("sessionId");
        long amount = request.getLong("amount");
        if (sessions.containsKey(sessionId)) return 409;
        String parent = request.optString("parentSessionId", null);
        if (refund && (parent == null || !refundable.containsKey(parent))) return 404;
        boolean success = amount > 0 && (refund ? amount <= refundable.get(parent) : amount <= ceiling);
        JSONObject session = new JSONObject().put("sessionId", sessionId).put("success", success)
                .put("terminalId", request.optString("terminalId"))
                .put("merchantReference", request.optString("merchantReference"))
                .put("amount", amount);
        if (success) {
            String id = String.valueOf(++transactions);
            session.put("transactionId", "VW" + id).put("primaryAccountNumberMasked", "479275******9999")
                    .put("transactionDateTime", java.time.Instant.now().toString()).put("orderCode", "91" + id);
            if (refund) refundable.put(parent, refundable.get(parent) - amount);
            else refundable.put(sessionId, amount);
        } else {
            session.put("message", refund ? "Refund above the sale" : "Declined by issuer");
        }
        sessions.put(sessionId, session);
        return 200;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
