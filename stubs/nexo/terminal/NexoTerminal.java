/*
 * Stand-in for a nexo (EPAS SaleToPOI 3.0) payment terminal, which can't be had here. It listens on
 * loopback only and takes the usual framing: a 4-byte big-endian length, then the XML message.
 * It answers Login, Logout, Payment (Normal and Refund) and Reversal requests from the request
 * and its own state: a payment needs a login first, is refused above its ceiling or at zero,
 * and a reversal finds the payment by its POI transaction id and reverses it once. Before each
 * payment it shows the amount with a Display request, as a terminal does on the cashier display.
 */
package nexo.terminal;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NexoTerminal implements Closeable {

    /** Above this amount the acquirer refuses the payment. */
    public static final BigDecimal PLAFOND = new BigDecimal("1500.00");

    private static class Transaction {
        final BigDecimal amount;
        boolean reversed;

        Transaction(BigDecimal amount) {
            this.amount = amount;
        }
    }

    private final ServerSocket serverSocket;
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    private final AtomicInteger nextTransactionId = new AtomicInteger(1);
    private volatile boolean loggedIn;

    /** Listens on the loopback address; port 0 takes a free one (see getPort). */
    public NexoTerminal(int port) throws IOException {
        serverSocket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket client = serverSocket.accept();
                    Thread session = new Thread(() -> serve(client), "nexo-terminal-session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "nexo-terminal");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] request = new byte[in.readInt()];
                in.readFully(request);
                for (String reply : answer(request)) {
                    byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                    // Header and body in one write, so a reader never sees the length alone.
                    out.write(ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array());
                    out.flush();
                }
            }
        } catch (IOException e) {
            // The till closed the connection.
        }
    }

    /** The messages sent back for one request, in order; none for a request it doesn't serve. */
    List<String> answer(byte[] request) {
        List<String> replies = new ArrayList<>();
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(request));
        } catch (Exception e) {
            return replies;
        }
        Element header = first(doc.getDocumentElement(), "MessageHeader");
        if (header == null || !"Request".equals(header.getAttribute("MessageType"))) {
            return replies;
        }
        String category = header.getAttribute("MessageCategory");
        switch (category) {
            case "Login":
                loggedIn = true;
                // The POISystemData in this reply is fixed, because no device is behind it: the
                // software names and the OK GlobalStatus are constants, and only the DateTime
                // comes from the local clock.
                replies.add(message(header, category, "<LoginResponse><Response Result=\"Success\"/>"
                        + "<POISystemData><DateTime>" + now() + "</DateTime>"
                        + "<POISoftware ManufacturerID=\"StandIn\" ApplicationName=\"NexoTerminal\" SoftwareVersion=\"1.0\"/>"
                        + "<POIStatus GlobalStatus=\"OK\"/></POISystemData></LoginResponse>"));
                break;
            case "Logout":
                loggedIn = false;
                replies.add(message(header, category, "<LogoutResponse><Response Result=\"Success\"/></LogoutResponse>"));
                break;
            case "Payment":
                replies.add(display(header, doc));
                replies.add(message(header, category, payment(doc)));
                break;
            case "Reversal":
                replies.add(message(header, category, reversal(doc)));
                break;
            default:
                break;
        }
        return replies;
    }

    private String payment(Document doc) {
        Element saleTransaction = first(doc.getDocumentElement(), "SaleTransactionID");
        Element amounts = first(doc.getDocumentElement(), "AmountsReq");
        Element paymentData = first(doc.getDocumentElement(), "PaymentData");
        String paymentType = paymentData == null || paymentData.getAttribute("PaymentType").isEmpty()
                ? "Normal" : paymentData.getAttribute("PaymentType");
        BigDecimal amount = amount(amounts);
        String currency = amounts == null ? "EUR" : amounts.getAttribute("Currency");

        String id = String.valueOf(nextTransactionId.getAndIncrement());
        String refusal = null;
        if (!loggedIn) {
            refusal = "<Response Result=\"Failure\" ErrorCondition=\"LoggedOut\"><AdditionalResponse>Terminal non connecte</AdditionalResponse></Response>";
        } else if (amount.signum() <= 0) {
            refusal = "<Response Result=\"Failure\" ErrorCondition=\"NotAllowed\"><AdditionalResponse>Montant invalide</AdditionalResponse></Response>";
        } else if (amount.compareTo(PLAFOND) > 0) {
            refusal = "<Response Result=\"Failure\" ErrorCondition=\"Refusal\"><AdditionalResponse>Plafond depasse</AdditionalResponse></Response>";
        }
        StringBuilder body = new StringBuilder("<PaymentResponse>");
        body.append(refusal != null ? refusal : "<Response Result=\"Success\"/>");
        if (saleTransaction != null) {
            body.append("<SaleData><SaleTransactionID TransactionID=\"").append(saleTransaction.getAttribute("TransactionID"))
                    .append("\" TimeStamp=\"").append(saleTransaction.getAttribute("TimeStamp")).append("\"/></SaleData>");
        }
        body.append("<POIData><POITransactionID TransactionID=\"").append(id).append("\" TimeStamp=\"").append(now()).append("\"/></POIData>");
        if (refusal == null) {
            transactions.put(id, new Transaction(amount));
            // An approval code on a real terminal comes from the acquirer. This one is derived
            // from the POI transaction id: id 3 gives 3 × 7919 = 23757, formatted as 023757.
            String approvalCode = String.format(Locale.ROOT, "%06d", (Integer.parseInt(id) * 7919) % 1000000);
            body.append("<PaymentResult PaymentType=\"").append(paymentType).append("\">")
                    .append("<PaymentInstrumentData PaymentInstrumentType=\"Card\"><CardData PaymentBrand=\"CB\" MaskedPAN=\"497010XXXXXX0014\" EntryMode=\"ICC\"/></PaymentInstrumentData>")
                    .append("<AmountsResp Currency=\"").append(currency).append("\" AuthorizedAmount=\"").append(amount.toPlainString()).append("\"/>")
                    .append("<PaymentAcquirerData AcquirerPOIID=\"STANDIN\"><ApprovalCode>").append(approvalCode).append("</ApprovalCode></PaymentAcquirerData>")
                    .append("</PaymentResult>");
            for (String qualifier : new String[]{"CashierReceipt", "CustomerReceipt"}) {
                body.append("<PaymentReceipt DocumentQualifier=\"").append(qualifier).append("\"><OutputContent OutputFormat=\"Text\">")
                        .append("<OutputText>").append("Refund".equals(paymentType) ? "REMBOURSEMENT" : "DEBIT").append("</OutputText>")
                        .append("<OutputText>").append(amount.toPlainString()).append(' ').append(currency).append("</OutputText>")
                        .append("<OutputText>AUTORISATION ").append(approvalCode).append("</OutputText>")
                        .append("</OutputContent></PaymentReceipt>");
            }
        }
        return body.append("</PaymentResponse>").toString();
    }

    private String reversal(Document doc) {
        Element original = first(doc.getDocumentElement(), "POITransactionID");
        Transaction transaction = original == null ? null : transactions.get(original.getAttribute("TransactionID"));
        StringBuilder body = new StringBuilder("<ReversalResponse>");
        if (transaction == null || transaction.reversed || !loggedIn) {
            body.append("<Response Result=\"Failure\" ErrorCondition=\"").append(!loggedIn ? "LoggedOut" : "NotFound")
                    .append("\"><AdditionalResponse>Transaction introuvable ou deja annulee</AdditionalResponse></Response>");
        } else {
            transaction.reversed = true;
            body.append("<Response Result=\"Success\"/>")
                    .append("<POIData><POITransactionID TransactionID=\"").append(nextTransactionId.getAndIncrement())
                    .append("\" TimeStamp=\"").append(now()).append("\"/></POIData>");
        }
        return body.append("</ReversalResponse>").toString();
    }

    /** The amount asked, shown on the cashier display while the card is read. */
    private String display(Element requestHeader, Document doc) {
        Element amounts = first(doc.getDocumentElement(), "AmountsReq");
        String text = "Montant " + amount(amounts).toPlainString() + " " + (amounts == null ? "EUR" : amounts.getAttribute("Currency"));
        return "<SaleToPOIRequest><MessageHeader MessageClass=\"Device\" MessageCategory=\"Display\" MessageType=\"Request\""
                + ids(requestHeader) + "/><DisplayRequest><DisplayOutput Device=\"CashierDisplay\" InfoQualify=\"Status\" ResponseRequiredFlag=\"false\">"
                + "<OutputContent OutputFormat=\"Text\"><OutputText>" + text + "</OutputText></OutputContent>"
                + "</DisplayOutput></DisplayRequest></SaleToPOIRequest>";
    }

    private static BigDecimal amount(Element amounts) {
        String requested = amounts == null ? "" : amounts.getAttribute("RequestedAmount");
        return (requested.isEmpty() ? BigDecimal.ZERO : new BigDecimal(requested)).setScale(2, RoundingMode.HALF_UP);
    }

    private static String message(Element requestHeader, String category, String body) {
        return "<SaleToPOIResponse><MessageHeader MessageClass=\"Service\" MessageCategory=\"" + category
                + "\" MessageType=\"Response\"" + ids(requestHeader) + "/>" + body + "</SaleToPOIResponse>";
    }

    private static String ids(Element header) {
        StringBuilder ids = new StringBuilder();
        for (String name : new String[]{"ServiceID", "SaleID", "POIID"}) {
            ids.append(' ').append(name).append("=\"").append(header.getAttribute(name)).append('"');
        }
        return ids.toString();
    }

    private static Element first(Element root, String tag) {
        return (Element) root.getElementsByTagName(tag).item(0);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).format(new Date());
    }
}
