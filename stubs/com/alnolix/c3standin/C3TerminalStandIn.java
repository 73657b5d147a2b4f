/*
 * Stand-in for a C3 payment terminal behind C3NET (a device, not rebuilt). It listens on loopback
 * and answers the C3NET frames that JC3ApiC3Net sends: BEGIN with a C3 command, then it shows the
 * amount (display callback), prints the cardholder receipt (print callback) and ends with the C3
 * response and both receipts. Its card is a CB (EMV). A card acquisition (X) reads the card and prints nothing; the
 * following process (Y) runs the operation its tender type names. An initialisation (A) reports the
 * card applications it holds, all initialised. It decides from the request
 * and its own state: a debit is approved
 * up to its ceiling and adds to the refundable total; a refund is approved up to that total; any
 * other operation, or an amount out of bounds, is declined. The library reaches it through the
 * "jc3api.c3net.address" parameter (getAddress()). In PCL mode over IP (announce) it also tells
 * the network its name and MAC, as such a terminal does, and the PCL service stand-in runs its
 * transactions in the same frames. When silent, it takes each session and answers nothing, as a
 * terminal that has hung does.
 */
package com.alnolix.c3standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class C3TerminalStandIn implements Closeable {
    private static final int DLE = 0x10, ETX = 0x03;
    // C3 command fields (offset, length)
    private static final int CMDE_AMOUNT = 0, CMDE_CURRENCY = 12, CMDE_OPERATION = 30, CMDE_TERMNUM = 36;
    // C3 response fields (offset, length)
    private static final int RSPN_LEN = 512, RSPN_AREA = 1024, RSPN_CARDTYPE = 150, RSPN_USERDATA1 = 355, RSPN_USERDATA2 = 387;
    private static final String APPLICATIONS = "TJ";

    private final ServerSocket server_;
    private final Thread thread_;
    private final long ceiling_;
    private long refundable_;
    private int transactions_;
    /** Takes the session, reads it and never answers. */
    public volatile boolean silent;

    /** Listens on 127.0.0.1:port (0: any free port); debits above ceiling (minor units) are declined. */
    public C3TerminalStandIn(int port, long ceiling) throws IOException {
        ceiling_ = ceiling;
        server_ = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        thread_ = new Thread(this::serve, "C3TerminalStandIn");
        thread_.setDaemon(true);
        thread_.start();
    }

    /** host:port for the C3NET address parameter. */
    public String getAddress() {
        return "127.0.0.1:" + server_.getLocalPort();
    }

    /** PCL mode over IP: announces "PCL|name|mac" to this machine's discovery port every 300 ms until closed. */
    public C3TerminalStandIn announce(String name, String mac, int discoveryPort) {
        Thread t = new Thread(() -> {
            byte[] packet = ascii("PCL|" + name + "|" + mac);
            try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                while (!server_.isClosed()) {
                    socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), discoveryPort));
                    Thread.sleep(300);
                }
            } catch (IOException | InterruptedException e) {
                // closed
            }
        }, "C3TerminalStandIn.announce");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public synchronized long getRefundable() {
        return refundable_;
    }

    @Override
    public void close() throws IOException {
        server_.close();
    }

    private void serve() {
        while (!server_.isClosed()) {
            try (Socket s = server_.accept()) {
                s.setSoTimeout(30000);
                session(s.getInputStream(), s.getOutputStream());
            } catch (IOException e) {
                // next session (or closed)
            }
        }
    }

    private void session(InputStream in, OutputStream out) throws IOException {
        byte[] request = readFrame(in);
        if (silent) {
            while (in.read() >= 0) { } // until the library gives up and closes
            return;
        }
        if (request.length == 0 || request[0] == 'H') {
            out.write(0x06);
            return;
        }
        if (request[0] != 'B' || request.length < 1 + 384)
            return;
        String cmde = new String(request, 1, 384, StandardCharsets.ISO_8859_1);
        String amountStr = cmde.substring(CMDE_AMOUNT, CMDE_AMOUNT + 12).trim();
        String currency = cmde.substring(CMDE_CURRENCY, CMDE_CURRENCY + 3);
        char operation = cmde.charAt(CMDE_OPERATION);
        if (operation == 'Y') // proceeds with the card read before (X); the tender type (0C, 0D) names the operation
            operation = cmde.charAt(CMDE_OPERATION + 2);
        String termNum = cmde.substring(CMDE_TERMNUM, CMDE_TERMNUM + 8);
        long amount = amountStr.matches("\\d+") ? Long.parseLong(amountStr) : -1;

        writeFrame(out, new byte[] { 'B' });
        String amountText = amount < 0 ? "?" : String.format("%d,%02d %s", amount / 100, amount % 100, currency.equals("978") ? "EUR" : currency);
        writeFrame(out, concat(new byte[] { 'D', 0 }, ascii(amountText)));
        readFrame(in); // display acknowledged

        boolean approved;
        String label;
        synchronized (this) {
            if (operation == 'C') {
                label = "DEBIT";
                approved = amount > 0 && amount <= ceiling_;
                if (approved)
                    refundable_ += amount;
            } else if (operation == 'D') {
                label = "REMBOURSEMENT";
                approved = amount > 0 && amount <= refundable_;
                if (approved)
                    refundable_ -= amount;
            } else if (operation == 'A') { // initialisation: the terminal reports the card applications it holds
                label = "INITIALISATION";
                approved = true;
            } else if (operation == 'X') {
                label = "LECTURE CARTE";
                approved = amount > 0;
            } else {
                label = "OPERATION " + operation;
                approved = false;
            }
            transactions_++;
        }
        String date = new SimpleDateFormat("ddMMyy").format(new Date());
        String time = new SimpleDateFormat("HHmmss").format(new Date());
        String auth = approved ? String.format("%06d", transactions_) : "";
        String ticket = "TICKET CLIENT\n" + label + "\n" + "MONTANT " + amountText + "\n"
                + (approved ? "AUTORISATION " + auth + "\nACCEPTE\n" : "REFUSE\n");
        if (operation != 'C' && operation != 'D') // only a debit or a refund prints a receipt
            ticket = "";
        byte[] ticketBytes = ascii(ticket);
        if (ticketBytes.length > 0) {
            writeFrame(out, concat(concat(new byte[] { 'P', 0x31, 0x31 }, ascii(String.format("%04d", ticketBytes.length))), ticketBytes));
            readFrame(in); // print acknowledged
        }

        byte[] rspn = new byte[RSPN_AREA];
        Arrays.fill(rspn, (byte) ' ');
        put(rspn, 0, String.format("%012d", Math.max(amount, 0)));
        put(rspn, 12, currency);
        put(rspn, 30, approved ? "0000" : "0031");
        put(rspn, 34, approved ? "0000" : "0311");
        put(rspn, 38, ticketBytes.length > 0 ? "1" : "0");
        put(rspn, 58, auth);
        put(rspn, 68, termNum);
        put(rspn, 181, date);
        put(rspn, 187, time);
        if (operation == 'X' || operation == 'C' || operation == 'D') // the card in its reader: a CB (EMV)
            put(rspn, RSPN_CARDTYPE, "T");
        if (operation == 'A') { // cUserData1: its applications (CB EMV, CB contactless); cUserData2: those that initialised
            put(rspn, RSPN_USERDATA1, APPLICATIONS);
            put(rspn, RSPN_USERDATA2, APPLICATIONS);
        }
        byte[] merchant = ascii(ticket.replace("TICKET CLIENT", "TICKET COMMERCANT"));
        byte[] frame = concat(concat(new byte[] { 'E' }, rspn), ascii(String.format("%04d", ticketBytes.length)));
        frame = concat(concat(concat(frame, ticketBytes), ascii(String.format("%04d", merchant.length))), merchant);
        writeFrame(out, frame);
    }

    private static void put(byte[] buf, int offset, String value) {
        byte[] b = ascii(value);
        System.arraycopy(b, 0, buf, offset, b.length);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Reads one frame: DLE DLE is a data DLE, DLE ETX ends it. Empty at end of stream. */
    private static byte[] readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == DLE) {
                int n = in.read();
                if (n == ETX)
                    break;
                data.write(n);
            } else {
                data.write(c);
            }
        }
        return data.toByteArray();
    }

    private static void writeFrame(OutputStream out, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (byte b : payload) {
            frame.write(b);
            if (b == DLE)
                frame.write(DLE);
        }
        frame.write(DLE);
        frame.write(ETX);
        out.write(frame.toByteArray());
        out.flush();
    }
}
