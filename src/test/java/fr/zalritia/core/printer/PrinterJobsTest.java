package fr.zalritia.core.printer;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.math.BigDecimal;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.CoreInjector;
import fr.zalritia.core.database.CoreDataJobsTest;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.demoManager.DemoApkLoader;
import fr.zalritia.core.demoManager.DemoSystem;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.printers.LMBNetworkTicketPrinter;
import fr.zalritia.core.printer.ticket_modele.RCTicketModelManager;
import fr.zalritia.core.printer.ticket_modele.TicketModelManager;
import fr.zalritia.core.printer.wrappers.document.DocumentWrapper;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.storage.AppFileStorage;
import printer.standin.LoopbackPrinter;

import static org.junit.Assert.*;

/** Printing jobs on a demo shop, to the network printer stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrinterJobsTest {

    private LoopbackPrinter device;
    private LMBNetworkTicketPrinter printer;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CommonsCore.setSharedPreferences(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE));
        CommonsCore.setSharedPreferencesProfile(app.getSharedPreferences("GlobalPref", Context.MODE_PRIVATE));
        CommonsCore.setContext(app);
        AppFileStorage.initFolderPath(app);
        Field injector = CoreInjector.class.getDeclaredField("INJECTOR");
        injector.setAccessible(true);
        injector.set(null, new CoreDataJobsTest.JobsInjector() {
            public TicketModelManager getTicketModelManager() { return new RCTicketModelManager(); }
            public fr.zalritia.core.config.variable.VariableValueManager getVariableValueManager() { return new fr.zalritia.core.config.variable.VariableValueManager(); }
        });
        fr.zalritia.core.LMBUUID.lmbUuid = new fr.zalritia.core.LMBUUID.RCUUID();
        LMBDatabase.getInstance().setBaseDbPath("database/base_rcv5.db");
        DemoSystem demo = new DemoSystem("pret_a_porter", "Prêt-à-porter", "", null);
        new DemoApkLoader(app, demo, DemoApkLoader.LOADING_MODE.PRESENTATION_LOADING, new DemoApkLoader.OnApkDatasLoadedListener() {
            public void onSuccess(DemoSystem demoSystem) { }
            public void onFailed() { }
            public void onProgress(int i, int total) { }
        }).load(true);
        for (int i = 0; i < 200 && !demo.isReady(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        SQLiteDatabase[] created = new SQLiteDatabase[1];
        RoverCashProfile profile = new RoverCashProfile(demo, true);
        LMBDatabase.createNewEntreprise(app, profile, db -> created[0] = db);
        ShadowLooper.idleMainLooper();
        DatabaseMaster.getInstance().setActiveDatabase(created[0]);
        Field active = fr.zalritia.core.profile.ProfileHolder.class.getDeclaredField("activeProfile");
        active.setAccessible(true);
        active.set(fr.zalritia.core.profile.ProfileHolder.getInstance(), profile);
        fr.zalritia.core.holder.DocHolder.setCurrentHolder(new fr.zalritia.core.holder.DocHolder() {
            protected void instanciateNewDoc(long idTarif) { }
            public void setCurrentDocTypeBlc() { }
            public void setCurrentDocTypeVente() { }
            public void setCurrentDocTypeCommande() { }
        });
        device = new LoopbackPrinter(0);
        printer = new LMBNetworkTicketPrinter("Caisse", "127.0.0.1", device.getPort());
    }

    @After
    public void tearDown() throws Exception {
        device.close();
    }

    private String printed(fr.zalritia.core.printer.wrappers.LMBWrapper wrapper) throws Exception {
        String[] failed = new String[1];
        int before = device.getJobs().size();
        RCSinglePrinterManager.Print(printer, wrapper, new LMBPrintingCallback() {
            public void onFailed(String messageError) { failed[0] = messageError; }
            public void onDone() { }
        });
        for (int i = 0; i < 200 && device.getJobs().size() == before && failed[0] == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertNull(failed[0]);
        assertEquals(before + 1, device.getJobs().size());
        return LoopbackPrinter.text(device.getJobs().get(before));
    }

    /** A sale's ticket through the default ticket model, sent to the network printer: line, discount, total, payment, VAT. */
    @Test
    public void saleTicketIsPrintedOnNetworkPrinter() throws Exception {
        LMBArticle article = new LMBArticle(QueryExecutor.rawSelectOne("SELECT * FROM articles LIMIT 1"));
        LMBVente vente = new LMBVente();
        vente.addDocLineStdImpl(article, new BigDecimal(2), null);
        vente.updatePromOf((fr.zalritia.core.model.document.LMBDocLineStandard) vente.getContentList().get(0), new fr.zalritia.core.remises.Remise.RemiseManuelle(
                fr.zalritia.core.remises.Remise.Type.TAUX, new BigDecimal("10"), fr.zalritia.core.remises.Remise.RegleApplication.CUMUL, new BigDecimal("100"), 0, "P"));
        fr.zalritia.core.model.payment.ReglementMode mode = fr.zalritia.core.database.UIFront.get(fr.zalritia.core.model.payment.ReglementMode.class, "abrev = 'ESP'");
        vente.getReglements().addReglement(new fr.zalritia.core.model.payment.reglements.ReglementEspeces(mode, new BigDecimal("27.00")));
        String text = printed(DocumentWrapper.createDocumentWrapper(vente, LMBImpression.TypeImpressions.impression, null));
        assertTrue(text, text.contains(article.getLibelle().toUpperCase()) && !article.getLibelle().isEmpty());
        assertTrue(text, text.matches("(?s).*\\n \\S.* 10%\\s+-3,00 ?€\\n.*") && text.matches("(?s).*\\n" + mode.getDataAsString("lib") + "\\s+27,00 ?€\\n.*"));
        assertTrue(text, text.matches("(?s).*TOTAL TTC :\\s+27,00 €.*") && text.matches("(?s).*\\n\\w+\\s+20%\\s+22,50\\s+4,50\\n.*"));
    }

    /** The cash drawer opens through the favourite printer: its job holds ESC p. */
    @Test
    public void drawerOpensThroughFavouritePrinter() throws Exception {
        printer.setTiroirCaisse(true);
        printer.save(false);
        fr.zalritia.core.printer.utils.LMBPrinterUtils.setFavori(printer.getUuid());
        boolean[] opened = new boolean[1];
        DrawerManager.openDrawer((fr.zalritia.core.model.ouvertureTiroir.MotifOuvertureTiroir) null, null, new DrawerCallback() {
            public void onOpenSuccessed() { opened[0] = true; }
            public void onNoPrinter() { }
        });
        for (int i = 0; i < 200 && !opened[0]; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("jobs " + device.getJobs().size(), opened[0]);
        assertTrue(new String(device.getJobs().get(0), "ISO-8859-1").contains("\u001Bp\u0000"));
    }

    /** A till closing report: the counted amount of each payment type and the total. */
    @Test
    public void tillClosingReportIsPrinted() throws Exception {
        fr.zalritia.core.model.terminalCaisse.TiroirCaisseControle controle = new fr.zalritia.core.model.terminalCaisse.TiroirCaisseControle();
        controle.setControleType(fr.zalritia.core.model.terminalCaisse.TiroirCaisseControle.CaisseControleType.fermeture);
        controle.setData("date_controle", "2026-12-16 19:00:00");
        long idType = QueryExecutor.rawSelectLong("SELECT id_reglement_type FROM reglements_types LIMIT 1");
        fr.zalritia.core.model.caisseControle.CaisseDetails counted = new fr.zalritia.core.model.caisseControle.CaisseDetails();
        counted.addMouv(1L, new fr.zalritia.core.model.caisseControle.MouvementDetail(1L, idType, 1, new BigDecimal("42.50")));
        controle.setDetailControle(counted);
        controle.setKeyValue(QueryExecutor.insert(controle));
        String text = printed(new fr.zalritia.core.printer.wrappers.RCCaisseControleWrapper(controle));
        assertTrue(text, text.matches("(?s).*\\n\\S[^\\n]*\\s42,50 €\\n-+\\n[^\\n]+\\s42,50 €\\n.*"));
    }

    /** An article and its quantity shown on the favourite printer's customer display. */
    @Test
    public void articleIsShownOnCustomerDisplay() throws Exception {
        fr.zalritia.core.printer.printers.LMBEpsonTicketPrinter epson = new fr.zalritia.core.printer.printers.LMBEpsonTicketPrinter(
                fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter.CONNEXION_TYPE.NETWORK, "TM-m30", "127.0.0.1", "TCP:127.0.0.1");
        epson.addDisplayer();
        fr.zalritia.core.printer.utils.LMBPrinterUtils.setFavori(epson.getUuid());
        LMBDisplayerManager.getInstance().forceReload();
        LMBArticle article = new LMBArticle(QueryExecutor.rawSelectOne("SELECT * FROM articles LIMIT 1"));
        LMBDisplayerManager.getInstance().post(article, 2f);
        String shown = shownAfter(epson, "");
        assertTrue(shown, shown.matches("2x " + article.getLibelle() + " +30,00 €"));
        LMBVente vente = new LMBVente();
        vente.addDocLineStdImpl(article, new BigDecimal(3), null);
        LMBDisplayerManager.getInstance().post(vente);
        String total = shownAfter(epson, shown);
        assertTrue(total, total.matches("\\S.* +45,00 €"));
    }

    /** The shop's waiting message on the customer display: each of its two lines fills one row. */
    @Test
    public void defaultMessageFillsOneRowPerLine() throws Exception {
        fr.zalritia.core.printer.printers.LMBEpsonTicketPrinter epson = new fr.zalritia.core.printer.printers.LMBEpsonTicketPrinter(
                fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter.CONNEXION_TYPE.NETWORK, "TM-m30", "127.0.0.1", "TCP:127.0.0.1");
        epson.addDisplayer();
        fr.zalritia.core.printer.utils.LMBPrinterUtils.setFavori(epson.getUuid());
        LMBDisplayerManager.getInstance().forceReload();
        fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.AFFICHEUR_CLIENT.set(new org.json.JSONObject("{text_line_1:'Bonjour',text_line_2:'A bientot'}"));
        LMBDisplayerManager.getInstance().postDefaultMessage();
        assertEquals(String.format("%-20s%-20s", "Bonjour", "A bientot"), shownAfter(epson, ""));
    }

    /** The printer service started with no favourite printer still ends, so the home screen posts its display message. */
    @Test
    public void printerServiceEndsWithoutFavouritePrinter() throws Exception {
        fr.zalritia.core.printer.utils.LMBPrinterUtils.setFavori("");
        boolean[] ended = new boolean[1];
        RCSinglePrinterManager.StartService(() -> ended[0] = true);
        assertTrue(ended[0]);
    }

    /** The text the display shows once it is no longer the previous one. */
    private static String shownAfter(fr.zalritia.core.printer.printers.LMBEpsonTicketPrinter epson, String previous) throws Exception {
        Field field = fr.zalritia.core.printer.displayer.LMBEpsonDisplayer.class.getDeclaredField("mLineDisplay");
        field.setAccessible(true);
        String shown = previous;
        for (int i = 0; i < 200 && (shown == null || shown.equals(previous)); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
            Object display = field.get(epson.getDisplayer());
            shown = display == null ? previous : ((com.epson.epos2.linedisplay.LineDisplay) display).getShownText();
        }
        return shown;
    }

    /** A Bluetooth customer display, once connected: each message posted to it is acknowledged to its sender when the display answers. */
    @Test
    public void customerDisplayAcknowledgesEachMessage() throws Exception {
        org.robolectric.shadows.ShadowBluetoothSocket socket = connectedCustomerDisplay(new fr.zalritia.core.printer.displayer.customerDisplay.CustomerDisplay(null, customerDisplayDevice()));
        for (int n = 0; n < 5; n++) {
            boolean[] acked = new boolean[1];
            fr.zalritia.core.printer.displayer.customerDisplay.RCAfficheur.getInstance().post(
                    fr.zalritia.core.printer.displayer.customerDisplay.CustomerDisplayMessageController.getJSONSendText("Article " + n, "", ""),
                    new fr.zalritia.core.printer.displayer.LineDisplayerCallback() {
                        public void onFailed() { }
                        public void onSuccess() { acked[0] = true; }
                    });
            assertTrue(sentToDisplay(socket).contains("Article " + n));
            socket.getInputStreamFeeder().write("{\"action\":\"TEXTE\"}".getBytes());
            for (int i = 0; i < 80 && !acked[0]; i++) {
                Thread.sleep(25);
            }
            assertTrue("message " + n, acked[0]);
        }
    }

    /** The first message to a customer display, which opens its connection: once shown, it stays, the background is not sent over it. */
    @Test
    public void firstCustomerDisplayMessageStaysShown() throws Exception {
        fr.zalritia.core.printer.displayer.customerDisplay.CustomerDisplay display = new fr.zalritia.core.printer.displayer.customerDisplay.CustomerDisplay(null, customerDisplayDevice());
        java.lang.reflect.Method send = display.getClass().getDeclaredMethod("sendMessage", org.json.JSONObject.class, fr.zalritia.core.printer.displayer.LineDisplayerCallback.class);
        send.setAccessible(true);
        boolean[] shown = new boolean[1];
        send.invoke(display, fr.zalritia.core.printer.displayer.customerDisplay.CustomerDisplayMessageController.getJSONSendText("Merci", "", ""), new fr.zalritia.core.printer.displayer.LineDisplayerCallback() {
            public void onFailed() { }
            public void onSuccess() { shown[0] = true; }
        });
        for (int i = 0; i < 200 && !display.isConnected(); i++) {
            Thread.sleep(25);
        }
        org.robolectric.shadows.ShadowBluetoothSocket socket = org.robolectric.Shadows.shadowOf(display.getDevice().createRfcommSocketToServiceRecord(java.util.UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")));
        assertTrue(sentToDisplay(socket).contains("Merci"));
        socket.getInputStreamFeeder().write("{\"action\":\"TEXTE\"}".getBytes());
        for (int i = 0; i < 80 && !shown[0]; i++) {
            Thread.sleep(25);
        }
        assertTrue(shown[0]);
        Thread.sleep(500);
        assertEquals(0, socket.getOutputStreamSink().available());
    }

    private static android.bluetooth.BluetoothDevice customerDisplayDevice() {
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        org.robolectric.Shadows.shadowOf(adapter).setState(android.bluetooth.BluetoothAdapter.STATE_ON);
        fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.RC_AFFICHEUR.set("00001101-0000-1000-8000-00805f9b34fb");
        return adapter.getRemoteDevice("00:11:22:33:44:55");
    }

    /** Connects the display's Bluetooth link and gives the display's side of the socket. */
    private static org.robolectric.shadows.ShadowBluetoothSocket connectedCustomerDisplay(fr.zalritia.core.printer.displayer.customerDisplay.CustomerDisplay display) throws Exception {
        fr.zalritia.core.printer.displayer.customerDisplay.RCAfficheur.getInstance().init(display);
        boolean[] connected = new boolean[1];
        fr.zalritia.core.printer.displayer.customerDisplay.RCAfficheur.getInstance().sendConnectionRequest(new fr.zalritia.core.printer.displayer.customerDisplay.RCAfficheur.ConnectionListener() {
            public void onSuccess() { connected[0] = true; }
            public void onFailed(String message) { }
        });
        for (int i = 0; i < 200 && !connected[0]; i++) {
            Thread.sleep(25);
        }
        assertTrue(connected[0]);
        return org.robolectric.Shadows.shadowOf(display.getDevice().createRfcommSocketToServiceRecord(java.util.UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")));
    }

    /** What the display has been sent since the last call, once something has come. */
    private static String sentToDisplay(org.robolectric.shadows.ShadowBluetoothSocket socket) throws Exception {
        java.io.PipedInputStream sink = socket.getOutputStreamSink();
        for (int i = 0; i < 200 && sink.available() == 0; i++) {
            Thread.sleep(25);
        }
        Thread.sleep(100);
        byte[] sent = new byte[sink.available()];
        sink.read(sent);
        return new String(sent, "UTF-8");
    }

    /** An Aures network printer that refuses the connection: the failure is reported and the service is not connected. */
    @Test
    public void auresPrinterRefusingConnectionIsNotConnected() throws Exception {
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        fr.zalritia.core.printer.printers.LMBAuresTicketPrinter aures = new fr.zalritia.core.printer.printers.LMBAuresTicketPrinter(
                fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter.CONNEXION_TYPE.NETWORK, "ODP333", "127.0.0.1:" + closed.getLocalPort(), "Aures");
        fr.zalritia.core.printer.printerServices.LMBAuresPrinterService service = new fr.zalritia.core.printer.printerServices.LMBAuresPrinterService(aures);
        boolean[] failed = new boolean[1];
        service.connectService(aures, new fr.zalritia.core.printer.printerServices.LMBConnectionCallback() {
            public void onConnected() { }
            public void onAlreadyConnected() { }
            public void onDisconnected(Exception e) { failed[0] = true; }
        });
        assertTrue(failed[0]);
        assertFalse(service.isServiceConnected());
    }

    /** An Aures Bluetooth printer disconnected: its caller is told the disconnection is done. */
    @Test
    public void auresPrinterDisconnectionIsReported() throws Exception {
        fr.zalritia.core.printer.printers.LMBAuresTicketPrinter aures = new fr.zalritia.core.printer.printers.LMBAuresTicketPrinter(
                fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter.CONNEXION_TYPE.BT, "ODP333", "00:11:22:33:44:66", "Aures");
        fr.zalritia.core.printer.printerServices.LMBAuresPrinterService service = new fr.zalritia.core.printer.printerServices.LMBAuresPrinterService(aures);
        service.connectService(aures, null);
        boolean[] disconnected = new boolean[1];
        service.disconnectService(aures, new fr.zalritia.core.printer.printerServices.LMBDisconnectionCallback() {
            public void onDisconnected(Exception e) { disconnected[0] = e == null; }
            public void onDiconnectionFailed() { }
        });
        assertTrue(disconnected[0]);
        assertFalse(service.isServiceConnected());
    }

    /** A line with accents and the euro sign on the network printer: it is sent in the code page the printer is set to. */
    @Test
    public void accentedLinePrintsInPrinterCodePage() throws Exception {
        printed(new fr.zalritia.core.printer.wrappers.LMBStringWrapper("Café 2,50 €"));
        byte[] job = device.getJobs().get(0);
        assertTrue(new String(job, "ISO-8859-1").contains("\u001Bt\u0013"));
        assertTrue(new String(job, "IBM00858").contains("Café 2,50 €"));
    }

    /** A printer that is off: the print manager reports the failure to its caller, nothing is printed. */
    @Test
    public void printerOffEndsInFailure() throws Exception {
        device.setOnline(false);
        String[] failed = new String[1];
        RCSinglePrinterManager.Print(printer, new fr.zalritia.core.printer.wrappers.LMBStringWrapper("Essai"), new LMBPrintingCallback() {
            public void onFailed(String messageError) { failed[0] = messageError; }
            public void onDone() { failed[0] = "done"; }
        });
        for (int i = 0; i < 200 && failed[0] == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(failed[0]);
        assertNotEquals("done", failed[0]);
        assertTrue(device.getJobs().isEmpty());
    }

    /** A print that outlasts the printer's time-out is reported failed once: its late end is not reported as well. */
    @Test
    public void timedOutPrintIsReportedOnce() throws Exception {
        printer.setTimeOut(0);
        java.util.List<String> reported = new java.util.ArrayList<>();
        RCSinglePrinterManager.Print(printer, new fr.zalritia.core.printer.wrappers.LMBStringWrapper("Essai"), new LMBPrintingCallback() {
            public void onFailed(String messageError) { reported.add(messageError); }
            public void onDone() { reported.add("done"); }
        });
        for (int i = 0; i < 200 && device.getJobs().isEmpty(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, device.getJobs().size());
        assertEquals(java.util.Collections.singletonList("TIME_OUT"), reported);
    }

    /** A Bluetooth label printer whose device is not found: a label sent to it ends in failure, and the next one is tried. */
    @Test
    public void labelPrinterWithoutDeviceEndsInFailure() throws Exception {
        fr.zalritia.core.etiquettePrinter.EtiquettePrinterModel model = new fr.zalritia.core.etiquettePrinter.EtiquettePrinterModel();
        model.setData(fr.zalritia.core.etiquettePrinter.EtiquettePrinterModel.TYPE_CONNEXION, "BLUETOOTH");
        model.setData(fr.zalritia.core.etiquettePrinter.EtiquettePrinterModel.MARQUE_IMPRIMANTE, "BROTHER");
        model.setData(fr.zalritia.core.etiquettePrinter.EtiquettePrinterModel.MODELE_IMPRIMANTE, "QL_820NWB");
        fr.zalritia.core.etiquettePrinter.LMBAbstractEtiquettePrinter label = model.instanciate();
        java.util.List<String> failed = new java.util.ArrayList<>();
        for (int n = 0; n < 2; n++) {
            RCSinglePrinterManager.Queue(label, new fr.zalritia.core.printer.wrappers.LMBStringWrapper("Etiquette"));
            RCSinglePrinterManager.Print(label, new LMBPrintingCallback() {
                public void onFailed(String messageError) { failed.add(messageError); }
                public void onDone() { failed.add("done"); }
            });
        }
        for (int i = 0; i < 200 && failed.size() < 2; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, failed.size());
        assertFalse(failed.contains("done"));
    }

    /** A sale's ticket on the emulator printer: the lines it keeps hold the article and the total. */
    @Test
    public void saleTicketIsPrintedOnEmulator() throws Exception {
        fr.zalritia.core.printer.printers.LMBEmulatorTicketPrinter emulator = new fr.zalritia.core.printer.printers.LMBEmulatorTicketPrinter();
        LMBArticle article = new LMBArticle(QueryExecutor.rawSelectOne("SELECT * FROM articles LIMIT 1"));
        LMBVente vente = new LMBVente();
        vente.addDocLineStdImpl(article, new BigDecimal(2), null);
        boolean[] done = new boolean[1];
        emulator.print(DocumentWrapper.createDocumentWrapper(vente, LMBImpression.TypeImpressions.impression, null), new LMBPrintingCallback() {
            public void onFailed(String messageError) { }
            public void onDone() { done[0] = true; }
        });
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done[0]);
        Field field = emulator.getClass().getDeclaredField("builder");
        field.setAccessible(true);
        String text = String.join("\n", ((fr.zalritia.core.printer.printers.LMBEmulatorTicketPrinter.Builder) field.get(emulator)).lines);
        assertTrue(text, text.contains(article.getLibelle().toUpperCase()) && text.matches("(?s).*TOTAL TTC :?\\s+30,00 €.*"));
    }

    /** A gift ticket: the chosen quantity of the chosen article, no price. */
    @Test
    public void giftTicketShowsNoPrice() throws Exception {
        LMBArticle article = new LMBArticle(QueryExecutor.rawSelectOne("SELECT * FROM articles LIMIT 1"));
        LMBVente vente = new LMBVente();
        vente.addDocLineStdImpl(article, new BigDecimal(2), null);
        java.util.List<fr.zalritia.core.objectTools.LineAndQtes> lines = fr.zalritia.core.objectTools.LineAndQtes.getLinesByQtePositive(vente);
        lines.get(0).selectedQte = BigDecimal.ONE;
        String text = printed(fr.zalritia.core.printer.wrappers.modele_lmb.TicketCadeauLMBWrapper.getWrapper(vente, lines));
        assertTrue(text, text.contains(article.getLibelle().toUpperCase()) && text.contains(" x 1") && !text.matches("(?s).*\\d,\\d\\d.*"));
    }

    /** A customer order's ticket: the order model with its article and its total. */
    @Test
    public void customerOrderTicketIsPrinted() throws Exception {
        LMBArticle article = new LMBArticle(QueryExecutor.rawSelectOne("SELECT * FROM articles LIMIT 1"));
        fr.zalritia.core.model.document.LMBCommande commande = new fr.zalritia.core.model.document.LMBCommande();
        commande.addDocLineStdImpl(article, new BigDecimal(2), null);
        commande.doSaveOrUpdate();
        String text = printed(DocumentWrapper.createDocumentWrapper(commande, LMBImpression.TypeImpressions.impression, null));
        assertTrue(text, text.contains("Référence : " + commande.getReferenceWithoutPrefix()) && !commande.getReferenceWithoutPrefix().isEmpty());
        assertTrue(text, text.contains(article.getLibelle().toUpperCase()) && text.matches("(?s).*TOTAL TTC :?\\s+30,00 €.*"));
    }

    /** With the NF525 legislation on, a customer order's ticket printed once is traced once. */
    @Test
    public void customerOrderPrintTracedOnce() throws Exception {
        fr.zalritia.core.nf525.Legislation.refreshInstance();
        assertTrue(fr.zalritia.core.nf525.Legislation.isActive());
        fr.zalritia.core.model.document.LMBCommande commande = new fr.zalritia.core.model.document.LMBCommande();
        commande.addDocLineStdImpl(new LMBArticle(QueryExecutor.rawSelectOne("SELECT * FROM articles LIMIT 1")), BigDecimal.ONE, null);
        commande.doSaveOrUpdate();
        printed(DocumentWrapper.createDocumentWrapper(commande, LMBImpression.TypeImpressions.impression, null));
        // the print's own handling once it is done
        for (int i = 0; i < 40 && QueryExecutor.getCountOf("spe_nf_commande_entete") < 2; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, QueryExecutor.getCountOf("spe_nf_commande_entete"));
    }

    /** A saved sale printed, then printed again: the first ticket is the original (signed), the reprint a duplicate. */
    @Test
    public void reprintIsDuplicate() throws Exception {
        if (java.security.Security.getProvider("AndroidKeyStore") == null) {
            java.security.Security.addProvider(new java.security.Provider("AndroidKeyStore", 1.0, "the device's key store") {{
                put("KeyStore.AndroidKeyStore", fr.zalritia.core.SalesRulesJobsTest.DeviceKeyStore.class.getName());
            }});
        }
        LMBArticle article = new LMBArticle(QueryExecutor.rawSelectOne("SELECT * FROM articles LIMIT 1"));
        LMBVente vente = new LMBVente();
        vente.addDocLineStdImpl(article, new BigDecimal(2), null);
        vente.doSaveOrUpdate();
        String first = printed(DocumentWrapper.createDocumentWrapper(vente, LMBImpression.TypeImpressions.impression, null));
        String second = printed(DocumentWrapper.createDocumentWrapper(vente, LMBImpression.TypeImpressions.impression, null));
        assertTrue(first, !first.contains("Duplicata") && first.contains(article.getLibelle().toUpperCase()));
        // the original carries the sale's barcode, printed as a bit image (ESC *)
        assertTrue(new String(device.getJobs().get(0), "ISO-8859-1").contains("\u001B*"));
        assertTrue(second, second.startsWith("\nDuplicata\n"));
    }

    /** An Epson printer added as a TM-T83III keeps that model, not the older TM-T83 whose name it contains. */
    @Test
    public void epsonModelWithLongerNameIsKept() throws Exception {
        fr.zalritia.core.printer.printers.LMBEpsonTicketPrinter epson = new fr.zalritia.core.printer.printers.LMBEpsonTicketPrinter(
                fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter.CONNEXION_TYPE.NETWORK, "TM-T83III", "127.0.0.1", "TCP:127.0.0.1");
        assertEquals("TM-T83III", epson.getModelName());
    }

    /** The GL ticket header of a sale whose fidelity card number has 7 characters prints that number. */
    @Test
    public void glHeaderPrintsShortFidelityCard() throws Exception {
        LMBVente vente = new LMBVente();
        vente.setVendeur(fr.zalritia.core.holder.VendeurHolder.VENDEUR_SYSTEM);
        vente.setNumCarteFidelite("1234567");
        fr.zalritia.core.printer.ticket_modele.LMBImpressionTicketModele modele = fr.zalritia.core.printer.ticket_modele.LMBImpressionTicketModele.instanceDefaultModel("GL", "GL",
                fr.zalritia.core.printer.ticket_modele.LMBImpressionTicketModele.ImpressionTicketModelType.ticket_RC,
                java.util.Collections.singletonList(new fr.zalritia.core.printer.ticket_modele.GLEnteteTicketWrapperBloc()));
        fr.zalritia.core.printer.wrappers.JsonWrapper json = new fr.zalritia.core.printer.wrappers.JsonWrapper(1, -1, "GL");
        modele.generateWrapper(RuntimeEnvironment.getApplication(), json, vente, null);
        assertTrue(json.getArray().toString(), json.getArray().toString().contains(": 1234567"));
    }
}
