/*
 * Stand-in for a payment terminal speaking Concert version 3 over the network (a device, not
 * rebuilt). It listens on loopback only. Each request comes framed STX message ETX LRC, its fields
 * tagged (2 letters, 3-digit length, value: CB amount, CD action 0 debit / 1 credit / I init, CE
 * currency); the terminal acknowledges (ACK) and answers with AE (10 accepted, 01 refused), CC and AI (the
 * card's code and AID) and CB. It decides from the request and its own state: a debit is accepted up to its
 * ceiling and adds to the refundable total; a credit is accepted up to that total.
 */
package concert.terminal;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ConcertTerminal implements Closeable {

    private static final int STX = 0x02, ETX = 0x03, ACK = 0x06;

    private final ServerSocket server;
    private final long ceiling;
    private long refundable;

    /** Listens on the loopback address; port 0 takes a free one. Debits above ceiling (cents) are refused. */
    public ConcertTerminal(int port, long ceiling) throws IOException {
        this.ceiling = ceiling;
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (IOException ignored) {
                }
            }
        }, "ConcertTerminal");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void serve(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b != STX) continue;
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            while ((b = in.read()) != -1 && b != ETX) message.write(b);
            int lrc = in.read();
            byte[] data = message.toByteArray();
            if (lrc != lrc(data)) {
                out.write(0x15); // NAK
                continue;
            }
            out.write(ACK);
            out.flush();
            String answer = answer(new String(data, StandardCharsets.US_ASCII));
            byte[] reply = answer.getBytes(StandardCharsets.US_ASCII);
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(STX);
            frame.write(reply);
            frame.write(ETX);
            frame.write(lrc(reply));
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    private synchronized String answer(String request) {
        String action = field(request, "CD");
        String amountField = field(request, "CB");
        long amount = amountField == null ? 0 : Long.parseLong(amountField);
        boolean accepted;
        if ("I".equals(action)) accepted = true;
        else if ("0".equals(action)) accepted = amount > 0 && amount <= ceiling;
        else if ("1".equals(action)) accepted = amount > 0 && amount <= refundable;
        else accepted = false;
        if (accepted && "0".equals(action)) refundable += amount;
        if (accepted && "1".equals(action)) refundable -= amount;
        String value = String.valueOf(amount);
        return "AE002" + (accepted ? "10" : "01") + "CC003001AI014A0000000421010" + "CB" + String.format("%03d", value.length()) + value;
    }

    private static String field(String message, String tag) {
        int i = 0;
        while (i + 5 <= message.length()) {
            int len = Integer.parseInt(message.substring(i + 2, i + 5));
            if (message.startsWith(tag, i)) return message.substring(i + 5, i + 5 + len);
            i += 5 + len;
        }
        return null;
    }

    /** XOR of the message bytes and ETX, as the till computes it. */
    private static int lrc(byte[] data) {
        int lrc = 0;
        for (byte d : data) lrc ^= d;
        return (lrc ^ ETX) & 0xFF;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
