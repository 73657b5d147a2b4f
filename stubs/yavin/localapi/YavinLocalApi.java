/*
 * Stand-in for a Yavin payment terminal's local web API (a device, not rebuilt), the web payment
 * service the till reaches over HTTP. It listens on loopback only and answers the two calls the
 * till makes: GET /localapi/v4/ping and POST /localapi/v4/payment. It decides from the request
 * and its own state: a debit is accepted up to its ceiling and adds to the refundable total; a
 * reversal is accepted up to that total. An accepted payment carries its amount, a transaction id
 * and both card tickets. When silent, it takes each call and answers nothing.
 */
package yavin.localapi;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class YavinLocalApi implements Closeable {

    private final ServerSocket server;
    private final long ceiling;
    private long refundable;
    private int transactions;
    /** Takes each call and never answers. */
    public volatile boolean silent;

    /** Listens on 127.0.0.1:port; debits above ceiling (cents) are refused. */
    public YavinLocalApi(int port, long ceiling) throws IOException {
        this.ceiling = ceiling;
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (Exception ignored) {
                }
            }
        }, "YavinLocalApi");
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(Socket socket) throws Exception {
        if (silent) {
            while (socket.getInputStream().read() >= 0) { } // until the client gives up and closes
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String[] requestLine = in.readLine().split(" ");
        int length = 0;
        String line;
        while ((line = in.readLine()) != null && !line.isEmpty()) {
            if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
        }
        char[] body = new char[length];
        for (int read = 0; read < length; ) read += in.read(body, read, length - read);

        int status = 200;
        String answer;
        if (requestLine[1].endsWith("/localapi/v4/ping")) answer = "{\"status\":\"ok\"}";
        else if (requestLine[0].equals("POST") && requestLine[1].endsWith("/localapi/v4/payment")) answer = pay(new JSONObject(new String(body))).toString();
        else {
            status = 404;
            answer = "{}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: application/json\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private synchronized JSONObject pay(JSONObject request) throws Exception {
        String type = request.optString("transactionType");
        long amount = request.optLong("amount");
        boolean accepted = "debit".equals(type) ? amount > 0 && amount <= ceiling
                : "reversal".equals(type) || "refund".equals(type) ? amount > 0 && amount <= refundable : false;
        JSONObject response = new JSONObject()
                .put("status", accepted ? "ok" : "ko")
                .put("transactionType", type)
                .put("amount", amount)
                .put("currencyCode", request.opt("currencyCode"))
                .put("cartId", request.optString("cartId"));
        if (accepted) {
            refundable += "debit".equals(type) ? amount : -amount;
            String id = String.valueOf(++transactions);
            String value = new BigDecimal(amount).movePointLeft(2).toPlainString();
            response.put("transactionId", id).put("scheme", "CB")
                    .put("clientCardTicket", "CARTE BANCAIRE\n" + type.toUpperCase() + " " + value + " EUR\nTRANSACTION " + id)
                    .put("merchantCardTicket", "COMMERCANT\n" + type.toUpperCase() + " " + value + " EUR\nTRANSACTION " + id);
        }
        return response;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
