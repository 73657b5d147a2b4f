/*
 * Runs nexo Sale-to-POI exchanges in two ways: over a raw loopback socket to a local NexoTerminal,
 * and through the Till activity when no terminal is connected. On the socket, each message is
 * framed as a four-byte length followed by UTF-8 XML. The socket test logs in, pays an amount that
 * is accepted, then pays one that is refused. It checks each reply both through the maps that
 * XmlUtils returns and by unmarshalling it with JAXB. The socket test assigns the in and out
 * fields before it calls exchange, so exchange works only inside that test.
 */
package com.e_i.apiretaillibrary.parserUtils;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.SaleToPOIRequest;
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.SaleToPOIResponse;
import com.e_i.apiretaillibrary.pclUtils.CommonActivity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import nexo.terminal.NexoTerminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A nexo payment built by SaleToPOIRequestFactory, marshalled, sent to the stand-in terminal and read back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class NexoPaymentTest {

    /**
     * The socket test assigns these once it has connected, and exchange reads and writes through
     * them, so exchange must not be called before that.
     */
    private DataInputStream in;
    private DataOutputStream out;

    /** Sends the request, framed, and returns the first reply that isn't a display. */
    private String exchange(SaleToPOIRequest request) throws Exception {
        // The frame is a big-endian int byte count followed by the UTF-8 XML body. Flushing pushes
        // the whole frame out before the method blocks waiting for the reply.
        byte[] body = XmlUtils.messageToXml(request).getBytes(StandardCharsets.UTF_8);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
        // Replies are read one frame at a time, and display messages sent during a payment are
        // skipped. The loop blocks until a non-display reply arrives; if the stream ends first,
        // readInt throws EOFException.
        while (true) {
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            String xml = new String(reply, StandardCharsets.UTF_8);
            if (!XmlUtils.getMessageCategoryAndType(stream(xml)).startsWith("Display")) {
                return xml;
            }
        }
    }

    /**
     * A reply is wrapped in a fresh stream for each parse, because a ByteArrayInputStream that has
     * been read once sits at its end.
     */
    private static ByteArrayInputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void paymentIsAcceptedWithItsAmountAndRefusedAboveTheCeiling() throws Exception {
        // Port 0 lets the terminal pick a free port, which getPort reads back. Try-with-resources
        // closes the socket first and then the terminal, even when an assertion fails.
        try (NexoTerminal terminal = new NexoTerminal(0);
             Socket socket = new Socket(InetAddress.getLoopbackAddress(), terminal.getPort())) {
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());

            // Login is sent first. The last header argument rises 1, 2, 3 across the three
            // requests.
            String login = exchange(SaleToPOIRequestFactory.newLoginRequest(
                    SaleToPOIRequestFactory.newRequestMessageHeader("Login", "POI1", "Caisse1", "1"),
                    "fr", "Zalritia", "Caisse", "1.0", "0000"));
            assertEquals("Success", XmlUtils.getLoginResponseResult(stream(login)));

            String accepted = exchange(SaleToPOIRequestFactory.newNormalPaymentRequest(
                    SaleToPOIRequestFactory.newRequestMessageHeader("Payment", "POI1", "Caisse1", "2"), "T2", 12.5, null, null, null, null, null, "fr", false, false));
            Map<String, String> result = XmlUtils.getPaymentResult(stream(accepted));
            assertEquals("Success", result.get("Result"));
            assertEquals("12.50", result.get("AuthorizedAmount"));
            SaleToPOIResponse response = (SaleToPOIResponse) JAXBContext.newInstance(SaleToPOIResponse.class)
                    .createUnmarshaller().unmarshal(stream(accepted));
            assertEquals(new BigDecimal("12.50"), response.getPaymentResponse().getPaymentResult().getAmountsResp().getAuthorizedAmount());
            assertEquals("T2", response.getPaymentResponse().getSaleData().getSaleTransactionID().getTransactionID());

            // The terminal must refuse 2000.0, answering Failure with ErrorCondition Refusal,
            // while it accepted 12.5 just before.
            String refused = exchange(SaleToPOIRequestFactory.newNormalPaymentRequest(
                    SaleToPOIRequestFactory.newRequestMessageHeader("Payment", "POI1", "Caisse1", "3"), "T3", 2000.0, null, null, null, null, null, "fr", false, false));
            result = XmlUtils.getPaymentResult(stream(refused));
            assertEquals("Failure", result.get("Result"));
            assertEquals("Refusal", result.get("ErrorCondition"));
        }
    }

    /** A request sent before the terminal has connected is reported as an error, not as sent. */
    @Test
    public void requestSentBeforeTheTerminalConnectsIsAnError() throws Exception {
        // setup() takes the Till through create, start and resume, so onCreate has already run
        // before the request is sent.
        Till till = Robolectric.buildActivity(Till.class).setup().get();
        till.sendRequestToPoiTask(XmlUtils.messageToXml(SaleToPOIRequestFactory.newNormalPaymentRequest(
                SaleToPOIRequestFactory.newRequestMessageHeader("Payment", "POI1", "Caisse1", "1"), "T1", 12.5, null, null, null, null, null, "fr", false, false)), "Payment");
        // The outcome arrives asynchronously through onSendRequest. Each round runs pending
        // main-looper tasks and sleeps 20 ms, for at most 100 rounds (about 2 s), and stops as
        // soon as sent is set.
        for (int i = 0; i < 100 && till.sent == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // No terminal ever connected, so the category reported is Error rather than Payment.
        assertEquals("Error", till.sent);
    }

    /** The till's screen that holds the link to the terminal. */
    public static class Till extends CommonActivity {
        /**
         * Holds the last category passed to onSendRequest; it stays null until the send attempt
         * reports.
         */
        String sent;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate, because Android applies a theme only to
            // views created after it is set.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onSendRequest(String messageCategory) {
            sent = messageCategory;
        }

        /**
         * These callbacks are left empty because the test only observes onSendRequest.
         */
        public void onPoiConnected() { }

        public void onPoiDisconnected() { }

        public void proceedMessage(String message) { }

        public void sendLoginRequest() { }
    }
}
