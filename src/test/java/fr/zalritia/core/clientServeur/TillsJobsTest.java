/*
 * Runs a server till and a client till in one process over loopback and checks that waiting
 * tickets cross from client to server. PadMasterService listens on one free port, knows the
 * client's id and has connections enabled before PadSlaveService.connect pairs; the client reads
 * answers on a second free port set in CLIENT_SERVEUR_PORT. A CSE_Event.Doc then carries a waiting
 * sale, and the test sees it arrive by polling the database for its uuid. After removePad the next
 * document fails with PAD_UNREGISTERED until connections are enabled and the client pairs again,
 * and unpair shuts both ends down after the test.
 */
package fr.zalritia.core.clientServeur;

import android.app.Application;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;

import fr.zalritia.core.BridgeListener;
import fr.zalritia.core.DemoShop;
import fr.zalritia.core.clientServeur.devices.PadInfos;
import fr.zalritia.core.clientServeur.devices.TabletDevice;
import fr.zalritia.core.clientServeur.services.ConnexionError;
import fr.zalritia.core.clientServeur.services.PadCommunicationDaemon;
import fr.zalritia.core.clientServeur.services.PadMasterService;
import fr.zalritia.core.clientServeur.services.PadSlaveService;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.document.LMBVente;

import static org.junit.Assert.*;

/** Two tills on loopback: the server till listens, the client till pairs with it and hands it a waiting ticket. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TillsJobsTest {

    @Test
    public void waitingTicketGoesFromClientTillToServerTill() throws Exception {
        DemoShop.open(RuntimeEnvironment.getApplication());
        // Two distinct ephemeral ports, one for the server's listening socket and one for the
        // client's answers.
        int serverPort = freePort();
        RoverCashVariableInstance.CLIENT_SERVEUR_PORT.set(freePort()); // where the client till reads the answers
        PadMasterService.getInstance().startListening(serverPort);
        // The same id as the uuid_lm the client sends below, and the one isRegistered checks once
        // paired.
        PadMasterService.getInstance().getPadsDispo().add(new PadInfos("caisse-2", "Caisse 2")); // declared on the back office
        // Opens the server to pairing; the listeners are mocks since only the registration outcome
        // is checked.
        PadMasterService.getInstance().enableConnexion(null, Mockito.mock(PadMasterService.ConnectionListener.class), TabletDevice.DeviceType.CAISSE);
        PadCommunicationDaemon.getInstance().setOnPadListener(Mockito.mock(PadCommunicationDaemon.PadDaemonListener.class));

        Object[] paired = new Object[1];
        PadSlaveService.getInstance().connect(new JSONObject().put("ip", "127.0.0.1").put("port", serverPort).put("lib", "Caisse 2").put("uuid_lm", "caisse-2"),
                new BridgeListener() {
                    public void result(Object result) { paired[0] = result; }
                    public void onError(ConnexionError error, Object param) { paired[0] = error; }
                });
        // Up to 400 × 25 ms, idling the main looper so the pairing callback can run.
        for (int i = 0; i < 400 && paired[0] == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // Pairing succeeded only if result delivered Boolean.TRUE; onError would have stored a
        // ConnexionError instead.
        assertEquals(Boolean.TRUE, paired[0]);
        assertTrue(PadMasterService.getInstance().isRegistered("caisse-2"));

        LMBVente vente = new LMBVente(); // the client till's basket, not in the server till's database
        vente.setWaiting();
        String where = vente.getUuidCol() + " = '" + vente.getLmUuid() + "'";
        // The sale is never saved here, so a row with its uuid can only come from the server till
        // handling the event.
        assertEquals(0, QueryExecutor.getCountOf(vente.getSQLTable(), where));
        new CSE_Event.Doc(vente).execute();
        for (int i = 0; i < 400 && QueryExecutor.getCountOf(vente.getSQLTable(), where) == 0; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // The received ticket must keep the waiting status, not only exist.
        assertEquals(1, QueryExecutor.getCountOf(vente.getSQLTable(), where + " AND " + LMBVente.VENTE_STATUS + " = '" + LMBVente.VenteStatus.enattente + "'"));

        // The server till unpairs the client till: its next ticket is refused; paired again, its tickets go through.
        PadMasterService.getInstance().removePad("caisse-2");
        Object[] refused = new Object[1];
        // A fresh unsaved sale whose outcome goes to refused through the bridge listener.
        CSE_Event.Doc refusedDoc = new CSE_Event.Doc(new LMBVente());
        refusedDoc.setBridgeListener(outcomeTo(refused));
        refusedDoc.execute();
        await(() -> refused[0] != null);
        assertEquals(ConnexionError.PAD_UNREGISTERED, refused[0]);
        // Connections are enabled again before the client reconnects, as for the first pairing.
        PadMasterService.getInstance().enableConnexion(null, Mockito.mock(PadMasterService.ConnectionListener.class), TabletDevice.DeviceType.CAISSE);
        Object[] repaired = new Object[1];
        PadSlaveService.getInstance().connect(new JSONObject().put("ip", "127.0.0.1").put("port", serverPort).put("lib", "Caisse 2").put("uuid_lm", "caisse-2"), outcomeTo(repaired));
        await(() -> repaired[0] != null);
        assertEquals(Boolean.TRUE, repaired[0]);
        LMBVente next = new LMBVente();
        next.setWaiting();
        String whereNext = next.getUuidCol() + " = '" + next.getLmUuid() + "'";
        new CSE_Event.Doc(next).execute();
        await(() -> QueryExecutor.getCountOf(next.getSQLTable(), whereNext) > 0);
        assertEquals(1, QueryExecutor.getCountOf(next.getSQLTable(), whereNext));
    }

    /**
     * Routes both the success value and a ConnexionError into outcome[0], so one await covers
     * either.
     */
    private static BridgeListener outcomeTo(Object[] outcome) {
        return new BridgeListener() {
            public void result(Object result) { outcome[0] = result; }
            public void onError(ConnexionError error, Object param) { outcome[0] = error; }
        };
    }

    /**
     * Same bounds as the first polling loop: up to 400 tries 25 ms apart, returning silently on
     * timeout so the next assertion reports it.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    @After
    public void unpair() {
        // Runs after each test, pass or fail, so the singletons' listening socket, active master
        // and daemon do not carry into the next test.
        PadMasterService.getInstance().stopListening();
        PadSlaveService.getInstance().setActifMaster(null);
        PadCommunicationDaemon.getInstance().stop();
    }

    /**
     * Binding port 0 makes the system pick a free port, whose number is read before
     * try-with-resources closes the socket.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
