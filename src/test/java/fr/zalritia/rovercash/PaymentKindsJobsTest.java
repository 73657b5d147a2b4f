/*
 * Drives the tablet till app under Robolectric through its real screens, as a user would, after a
 * setup that walks the first-run screens into the demo shop. Most tests tap texts or view ids,
 * type into fields, then check the printed ticket, the database or what is shown. The helpers keep
 * two parallel stacks: the opened activity controllers and the intents that started them. top() is
 * the last opened activity, and follow() pushes what the app started or pops what finished,
 * handing back its result. Each action ends with settle() then follow(), so posted work, delayed
 * closes and new screens are in place before the next lookup. root() prefers a showing dialog over
 * the activity, so lookups and taps reach whatever is in front.
 */
package fr.zalritia.rovercash;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import fr.zalritia.commons.popup.PopUpPrintEmulator;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.payment.reglements.ReglementAvoir;
import fr.zalritia.core.internet.httpRequest.RCHttpRequestNew;
import fr.zalritia.core.printer.printers.LMBEmulatorTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.rovercash.tablet.ui.activity.accueil.AccueilActivity;
import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.virtual.VirtualDevice;
import standin.backoffice.BackOfficeStandIn;

import static org.junit.Assert.*;

/** The payment kinds on the demo shop's payment screen, driven as a user would: each sale closes and its ticket prints. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1024dp-h768dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentKindsJobsTest {

    /**
     * Started per test in demoShop and stopped in close; its demo list and licence centre URLs are
     * published as system properties before the first activity opens.
     */
    private BackOfficeStandIn servers;
    /**
     * Activity controllers in the order they were opened. The last one is the front screen that
     * top() returns, and close() tears them down from the last back to the first.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    /**
     * Kept in step with opened, index for index. The last intent is the one that started the front
     * activity, and follow() passes it to receiveResult when that activity finishes.
     */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void demoShop() throws Exception {
        // Started first, because both system properties below take their URLs and must be set
        // before RoverCashFirstActivity opens.
        servers = new BackOfficeStandIn("DEMO-TEST").start();
        System.setProperty("rovercash.demos.url", servers.getDemoListUrl());
        System.setProperty(RCHttpRequestNew.URL_PROPERTY, servers.getLicenceCentreUrl());
        // Set up explicitly so the process lifecycle initializer has run before the first activity
        // is created.
        Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class);
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so permission checks pass without any
        // grant step on screen.
        Shadows.shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        CommonsCore.updateOrientationMode(app);
        // Opens the launch activity; the loop below then taps Suivant until the Démo choice
        // appears.
        open(new Intent(Intent.ACTION_MAIN).setClassName(app, RoverCashFirstActivity.class.getName()));
        // Up to 40 rounds. Each round taps Suivant if it is shown, runs pending work and follows
        // any started screen. If Démo never appears, the tap below fails with its not-on-screen
        // message.
        for (int i = 0; i < 40 && find(root(), "Démo") == null; i++) {
            if (find(root(), "Suivant") != null) {
                tap("Suivant");
            }
            settle();
            follow();
        }
        tap("Démo");
        tap("Démarrer la démo");
        // The demo start must end on the home screen, which the UI tests start from.
        assertTrue(top() instanceof AccueilActivity);
    }

    @After
    public void close() {
        // Backwards, so each screen is torn down before the one it was opened over.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        servers.stop();
    }

    /** A delivery note with no order behind it, paid in part in cash: what is left to pay is its total less that payment. */
    @Test
    public void deliveryNotePaidInPartOwesTheRest() throws Exception {
        // The first article row in the database becomes the line; this test uses no screen, only
        // the document model.
        fr.zalritia.core.model.articles.LMBArticle article = new fr.zalritia.core.model.articles.LMBArticle(fr.zalritia.core.database.QueryExecutor.rawSelectOne("SELECT * FROM articles LIMIT 1"));
        fr.zalritia.core.model.document.LMBBlc blc = new fr.zalritia.core.model.document.LMBBlc();
        blc.addDocLineStdImpl(article, new BigDecimal(2), null);
        // The cash payment mode, looked up by its abbreviation.
        fr.zalritia.core.model.payment.ReglementMode mode = fr.zalritia.core.database.UIFront.get(fr.zalritia.core.model.payment.ReglementMode.class, "abrev = 'ESP'");
        blc.getReglements().addReglement(new fr.zalritia.core.model.payment.reglements.ReglementEspeces(mode, new BigDecimal("10.00")));
        // compareTo rather than equals, so amounts of different scale still match. For example, a
        // total of 30.00 less 10 must compare equal to a remaining 20.00 even if one is 20 and the
        // other 20.00.
        assertEquals(0, blc.getMontantTTC().subtract(new BigDecimal("10")).compareTo(blc.getReglements().getToPayValue()));
    }

    /** Paid by cheque; the till's control then counts the cheque, ticked on its tab, in its synthesis. */
    @Test
    public void paidByChequeThenCountedAtTheTillControl() throws Exception {
        tap("T-shirt blanc");
        tap("Encaisser");
        tap("Chèque");
        tap("Valider");
        // The spaces reproduce the ticket's column padding, so the label and amount must match
        // exactly as printed.
        assertTicket("Chèque                            15,00€");
        // Opens the till state screen directly over the home screen, not through the menu.
        open(new Intent(top(), fr.zalritia.rovercash.tablet.ui.activity.caisse.RCEtatCaisseActivity.class));
        tap(top().getString(R.string.controle_caisse));
        tap("Valider le contrôle");
        tap("Tout sélectionner");
        tap("SYNTHÈSE");
        // The dump of every text on screen goes into the message, so a failure shows what was
        // there instead.
        assertNotNull("the cheque counted: " + texts(root()), find(root(), "Contrôlé"));
    }

    @Test
    public void paidByCardThroughTheVirtualTerminal() throws Exception {
        // Adds a virtual terminal so the card button has a device to pay through.
        terminal();
        tap("T-shirt blanc");
        tap("Encaisser");
        tap("Carte Bancaire");
        tap("Valider");
        assertTicket("Carte Bancaire                    15,00€");
    }

    /** The terminal's first init of the day started with no listener: its answer is recorded and nothing else is told. */
    @Test
    public void firstInitOfTheDayWithoutListener() throws Exception {
        // Overridden so the device always reports that it needs an initialisation, whatever its
        // stored state.
        VirtualDevice device = new VirtualDevice() {
            @Override
            public boolean needInitialisation() {
                return true;
            }
        };
        // last initialised two days ago
        device.constructJSONObject(new org.json.JSONObject().put("config_setup_rc", new org.json.JSONObject()
                .put(fr.zalritia.tpe.PaymentDevice.LAST_INIT_DATE, fr.zalritia.tpe.PaymentDevice.formatter.format(new java.util.Date(System.currentTimeMillis() - 2 * 86400000L)))));
        // A fresh UUID from the payment manager, given before the device is registered and made
        // favourite.
        device.setUUID(RCTpe.getManager().getApplication().createPaymentDeviceUUID());
        // The current favourite is kept so the finally block can put it back.
        String favourite = RCTpe.getUuidFavori();
        RCTpe.addPaymentDevice(device);
        RCTpe.setFavori(device);
        // The cleanup below runs even if the answer never arrives, so the device does not stay
        // registered for the next test.
        try {
            // Sets the stored last-init day to -1 before the start, so no value left by an earlier
            // run is read.
            fr.zalritia.tpe.utils.SharedPrefs.savePref(top(), "last_day_init", -1);
            // A null listener: the test checks only the database row that the initialisation
            // writes.
            fr.zalritia.core.device.RCPaymentDevice.FirstInitOfDay.start(top(), null);
            String sql = "SELECT result FROM payment_device_operations WHERE name = 'INITIALISATION' ORDER BY id_operation DESC LIMIT 1";
            String answer = "";
            // Up to 10 settles. The result column holds a JSON object once the terminal has
            // answered. Anything else, including a null read as the string "null", keeps the loop
            // going.
            for (int i = 0; i < 10 && !answer.startsWith("{"); i++) {
                settle();
                answer = String.valueOf(fr.zalritia.core.database.QueryExecutor.rawSelectValue(sql));
            }
            assertTrue("the terminal's answer is recorded: " + answer, answer.startsWith("{"));
        } finally {
            RCTpe.delete(device, false); // RCTpe keeps its devices statically, from one test to the next
            RCTpe.setFavori(favourite);
        }
    }

    /** The terminal initialisation that the back office asks for, asked twice: it runs each time. */
    @Test
    public void backOfficeTerminalInitRunsEachTime() throws Exception {
        terminal();
        List<fr.zalritia.tpe.operationResult.OperationResult> results = new ArrayList<>();
        // Two runs on the same device. Each run waits until results.size() reaches its own number,
        // so the second call starts only after the first has answered.
        for (int run = 1; run <= 2; run++) {
            // results::add is the listener, so each call to it appends one result.
            fr.zalritia.core.device.RCPaymentDevice.InitialisationMonetiqueFromLMB.start(top(), results::add, fr.zalritia.core.device.RCPaymentDevice.Utils.getFirst());
            for (int i = 0; i < 10 && results.size() < run; i++) {
                settle();
            }
        }
        // Exactly two: one result per run, none lost and none doubled.
        assertEquals(2, results.size());
    }

    @Test
    public void partByCardTheRestInCash() throws Exception {
        terminal();
        tap("T-shirt blanc");
        tap("T-shirt noir");
        tap("Encaisser");
        tap("Carte Bancaire");
        // The card pays 10 of the sale, leaving the rest for the cash step that follows.
        type(R.id.popup_pay_cb_input, "10");
        tap("Valider");
        tap("Espèces");
        type(R.id.edt_montant_recu, "20");
        tap("Valider");
        assertTicket("Carte Bancaire                    10,00€", "Espèces                           20,00€");
    }

    @Test
    public void creditNoteThenCash() throws Exception {
        tap("T-shirt blanc");
        // a 10 € credit note in the shop's books, built as a return's is (AvoirGenerate)
        String code = new ReglementAvoir.AvoirGenerate(new LMBVente(), null, new BigDecimal("10")).getAvoir().getCodeAvoir();
        tap("Encaisser");
        tap("Avoir");
        // The code is typed into the credit note popup's field. Espèces then pays what the credit
        // note leaves.
        type(R.id.input, code);
        tap("Espèces");
        type(R.id.edt_montant_recu, "5");
        tap("Valider");
        assertTicket("Avoir                             10,00€", "Espèces                            5,00€");
    }

    /** The credit note popup over the sale screen (a refund article's), closed by its cross: a later scan on the screen no longer reaches it. */
    @Test
    public void creditNotePopupClosedHearsNoMoreScans() throws Exception {
        // A one-slot array, so the lambda can count the calls to the listener.
        int[] ends = new int[1];
        new fr.zalritia.commons.process.articleEffet.avoir.PopupAvoir(top(), (found, avoir) -> ends[0]++).show();
        settle();
        // Closing by the cross must call the listener exactly once.
        tap(R.id.cross);
        assertEquals(1, ends[0]);
        // An Enter key sent to a home-screen view stands for the end of a scan. The count staying
        // at 1 shows that the closed popup no longer receives it.
        find(root(), "T-shirt blanc").dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        settle();
        assertEquals(1, ends[0]);
    }

    /** One article of a two-article sale comes back through the menu's return screen, found by the sale's barcode, and is refunded in cash. */
    @Test
    public void oneArticleReturnedByTheSaleBarcodeRefundedInCash() throws Exception {
        tap("Casquette");
        tap("Sac en toile");
        tap("Encaisser");
        tap("Espèces");
        tap("Valider");
        assertTicket("Espèces                           31,50€");
        // Read without a filter, so the first row returned is taken as this sale's barcode.
        String code = fr.zalritia.core.database.QueryExecutor.rawSelectValue("SELECT code_barre FROM ventes");
        tap(R.id.button_menu);
        tap("Retour d'articles");
        type(R.id.edt_barcode, code);
        tap("Valider le retour");
        // One tap of + selects a single unit to return, matching the -1 x 19,00 line checked
        // below.
        tap("+");
        tap("Retourner");
        tap(R.id.btn_encaisser);
        tap("Rendu monnaie");
        tap("Valider");
        // The returned cap comes back as a negative line, and its 19,00 is refunded as negative
        // change.
        assertTicket("CASQUETTE", "-1 x 19,00", "Rendu monnaie                    -19,00€");
    }

    /** A paid sale found again by its ticket number: its line and actions show, without the payment one. */
    @Test
    public void paidSaleFoundByTheTicketSearch() throws Exception {
        tap("T-shirt blanc");
        tap("Encaisser");
        tap("Espèces");
        tap("Valider");
        assertTicket("Espèces                           15,00€");
        // Read without a filter, as in the return test: the first row's barcode is taken as this
        // sale's.
        String code = fr.zalritia.core.database.QueryExecutor.rawSelectValue("SELECT code_barre FROM ventes");
        open(new Intent(top(), fr.zalritia.commons.activities.panier.RechercheTicketActivity.class));
        type(R.id.edt_numero_ticket, code);
        // Typing and Done alone run the search; no button is tapped.
        assertEquals("found: " + texts(root()), View.VISIBLE, root().findViewById(R.id.ticket_result).getVisibility());
        assertEquals(View.VISIBLE, root().findViewById(R.id.do_retour).getVisibility());
        assertEquals("a paid sale is not paid again", View.GONE, root().findViewById(R.id.pay_ticket).getVisibility());
    }

    /** The cash machine answers only once its address is set: retried then, the cash payment goes on on the machine's screen. */
    @Test
    public void cashMachineRetriedAfterAFailedConnection() throws Exception {
        // The key of the current currency, since the machine row below must name the currency in
        // use.
        long devise = fr.zalritia.core.holder.DeviseHolder.getInstance().getCurrentDevise().getKeyValue();
        // An active cash machine with an empty address, so connecting to it fails when cash is
        // chosen.
        fr.zalritia.core.database.QueryExecutor.rawQuery("INSERT INTO peripheriques_monnayeur (id_monnayeur, lib_monnayeur, marque_monnayeur, adresse, id_devise, actif) VALUES (1, 'Monnayeur', 'glory', '', " + devise + ", 1)");
        tap("T-shirt blanc");
        tap("Encaisser");
        tap("Espèces");
        assertNotNull("the connection failure asked: " + texts(root()), find(root(), top().getString(R.string.retry)));
        // The machine now has an address, so the retry can connect.
        fr.zalritia.core.database.QueryExecutor.rawQuery("UPDATE peripheriques_monnayeur SET adresse = '127.0.0.1'");
        tap(top().getString(R.string.retry));
        assertTrue(top() instanceof fr.zalritia.commons.activities.encaissement.especes.PopupPayMonnayeurActivity);
        assertFalse(top().isFinishing());
        // The latest dialog is the failure popup; it must be dismissed once the retry has gone
        // through.
        assertFalse("the failure popup is closed: " + texts(root()), ShadowDialog.getLatestDialog().isShowing());
    }

    /** The cash machine is busy with another cash-in when the payment starts on it: that failure is asked about, not left loading. */
    @Test
    public void cashMachineThatCannotStartThePaymentIsReported() throws Exception {
        long devise = fr.zalritia.core.holder.DeviseHolder.getInstance().getCurrentDevise().getKeyValue();
        fr.zalritia.core.database.QueryExecutor.rawQuery("INSERT INTO peripheriques_monnayeur (id_monnayeur, lib_monnayeur, marque_monnayeur, adresse, id_devise, actif) VALUES (1, 'Monnayeur', 'glory', '127.0.0.2', " + devise + ", 1)");
        // The machine is put in the middle of a cash-in before the sale, so starting the payment
        // on it fails.
        com.glory.fcc.connector.CashMachine.connect("127.0.0.2").startCashIn(BigDecimal.ONE);
        tap("T-shirt blanc");
        tap("Encaisser");
        tap("Espèces");
        assertNotNull("the failure asked: " + texts(root()), find(root(), top().getString(R.string.retry)));
    }

    /** The print tests' payment receipt, checked after a cash sale and printed: a receipt of the sale's payment is queued. */
    @Test
    public void printTestsQueueThePaymentReceipt() throws Exception {
        tap("T-shirt blanc");
        tap("Encaisser");
        tap("Espèces");
        tap("Valider");
        assertTicket("Espèces                           15,00€");
        open(new Intent(top(), RCTestImpressionPopupActivity.class));
        tap(top().getString(R.string.recu_de_paiement));
        tap(top().getString(R.string.imprimer));
        // The queue is read, not any printed output: the receipt only has to be queued as an
        // RCRecuPaiementWrapper.
        assertTrue(LMBPrinterUtils.getFavoriPrinter().getManager().getWrapperQueue().getQueue().stream().anyMatch(w -> w instanceof fr.zalritia.core.printer.wrappers.RCRecuPaiementWrapper));
    }

    /** A delivered order's delivery note, printed with the sale's ticket without prices on: that ticket is queued price-free, not as one more priced ticket. */
    @Test
    public void deliveryNoteTicketWithoutPricesIsNotThePricedOne() throws Exception {
        fr.zalritia.core.model.articles.LMBArticle article = new fr.zalritia.core.model.articles.LMBArticle(fr.zalritia.core.database.QueryExecutor.rawSelectOne("SELECT * FROM articles LIMIT 1"));
        fr.zalritia.core.model.document.LMBCommande commande = new fr.zalritia.core.model.document.LMBCommande();
        commande.addDocLineStdImpl(article, BigDecimal.ONE, null);
        ((fr.zalritia.core.model.document.LMBDocLineCdc) commande.getContentList().get(0)).setQtyLivree(BigDecimal.ONE);
        // Saved so the links and the delivery note below have the order's key.
        commande.doSaveOrUpdate();
        LMBVente vente = new LMBVente();
        vente.addDocLineStdImpl(article, BigDecimal.ONE, null);
        vente.doSaveOrUpdate();
        // Links the saved order and the saved sale, whose ticket goes with the delivery note's
        // print.
        fr.zalritia.core.model.document.DocLiaisons.CommandeVente.createCommandeVenteLiaisonBetween(commande, vente);
        // The delivery note is built from the order with its delivered quantity.
        fr.zalritia.core.model.document.LMBBlc blc = fr.zalritia.core.model.document.LMBBlc.tranformIntoBlc(commande);
        // Writes the order-to-note link row directly, with link type 2 and the keys of both
        // documents.
        fr.zalritia.core.database.QueryExecutor.rawQuery("INSERT INTO liaisons_commandes_blcs (id_blc, id_liaison_type, id_commande) VALUES (" + blc.getKeyValue() + ", 2, " + commande.getKeyValue() + ")");
        boolean[] validated = new boolean[1];
        // The callback sets the flag, so the assertion below proves that validation went through.
        fr.zalritia.commons.popup.PopUpPrintBLC.open((fr.zalritia.core.utils.activity.ActivityListenable) top(), blc, () -> validated[0] = true);
        settle();
        follow();
        // Chooses the ticket without prices before validating.
        tap(R.id.popup_print_blc_txt_ticket_no_price);
        tap(R.id.popup_print_blc_valider);
        assertTrue(validated[0]);
        // the priced ticket, forced on for a delivery note, keeps its own copies
        assertEquals(fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.IMPRESSION_TICKET_PARAMS.get().getPrintNbCopies(), fr.zalritia.core.printer.utils.DocQueueBuilder.getInstance().getQteWithPriceFor(vente));
        // The price-free ticket is found queued as a TicketCadeauLMBWrapper.
        assertTrue(LMBPrinterUtils.getFavoriPrinter().getManager().getWrapperQueue().getQueue().stream().anyMatch(w -> w instanceof fr.zalritia.core.printer.wrappers.modele_lmb.TicketCadeauLMBWrapper));
    }

    /** The shop's terminal: a virtual one, added as the terminal configuration adds one. */
    private static void terminal() {
        // Registered only. Unlike the first-init test, the device is neither made favourite nor
        // removed afterwards.
        VirtualDevice device = new VirtualDevice();
        device.setUUID(RCTpe.getManager().getApplication().createPaymentDeviceUUID());
        RCTpe.addPaymentDevice(device);
    }

    /** The sale closes: the ticket is on the emulator printer and holds the lines given. */
    private void assertTicket(String... lines) throws Exception {
        // Up to 40 rounds for the print popup to come to the front, following the screens in
        // between.
        for (int i = 0; i < 40 && !(top() instanceof PopUpPrintEmulator); i++) {
            settle();
            follow();
        }
        assertTrue("on " + top() + ": " + texts(root()), top() instanceof PopUpPrintEmulator);
        // builder is private, so it is read by reflection from the favourite printer. That printer
        // must be the emulator printer for the cast below to hold.
        Field builder = LMBEmulatorTicketPrinter.class.getDeclaredField("builder");
        builder.setAccessible(true);
        // The lines are joined with newlines, so each expected line is matched as a substring,
        // padding included.
        String ticket = String.join("\n", ((LMBEmulatorTicketPrinter.Builder) builder.get(LMBPrinterUtils.getFavoriPrinter())).lines);
        for (String line : lines) {
            assertTrue(line + " not in\n" + ticket, ticket.contains(line));
        }
        // OK closes the popup, and the app must then be back on the home screen, ready for a next
        // sale.
        tap("OK");
        assertTrue(top() instanceof AccueilActivity);
    }

    /**
     * Depth-first dump of every TextView's text, each followed by " | ", for failure messages.
     * Hidden views are included, unlike in find.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " | ";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private Activity top() {
        // Throws if nothing is open; setup opens the first activity before any call.
        return opened.get(opened.size() - 1).get();
    }

    private void open(Intent intent) throws Exception {
        // The intent must name its component. An implicit intent has a null getComponent and fails
        // here.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible, so the activity is on
        // screen when it is pushed.
        opened.add(Robolectric.buildActivity(cls, intent).setup());
        started.add(intent);
        settle();
    }

    /** The activity that the app started comes to the front; one that closed hands its result back. */
    private void follow() throws Exception {
        // Starts made from the application are checked before those made by the front activity.
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            next = Shadows.shadowOf(top()).getNextStartedActivity();
        }
        if (next != null) {
            // Recursive, because the new screen may itself start another at once.
            open(next);
            follow();
        } else if (top().isFinishing() && opened.size() > 1) {
            Activity closed = top();
            Activity under = opened.get(opened.size() - 2).get();
            try {
                // The last intent is the one that opened the closing screen. receiveResult throws
                // when the screen underneath never started it for a result, and the catch ignores
                // that.
                Shadows.shadowOf(under).receiveResult(started.get(started.size() - 1), Shadows.shadowOf(closed).getResultCode(), Shadows.shadowOf(closed).getResultIntent());
            } catch (RuntimeException notStartedForResult) {
                // a plain start: nothing to hand back
            }
            // Popped in step with started, so the two stacks stay the same length.
            opened.remove(opened.size() - 1).pause().stop().destroy();
            started.remove(started.size() - 1);
            // Pause then resume, as the uncovered screen gets the front again.
            opened.get(opened.size() - 1).pause().resume();
            settle();
            // Follows again, in case handling the result started or closed another screen.
            follow();
        }
    }

    private void tap(String text) throws Exception {
        View view = find(root(), text);
        // Up to 20 more rounds of settling for the text to appear.
        for (int i = 0; i < 20 && view == null; i++) {
            settle();
            follow();
            view = find(root(), text);
        }
        assertNotNull(text + " not on screen", view);
        // Climbs from the matched text to its first clickable ancestor, such as a label inside a
        // clickable row.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
        follow();
    }

    private void tap(int id) throws Exception {
        // No retry here: the id must already be in the front window.
        root().findViewById(id).performClick();
        settle();
        follow();
    }

    /** Types into the field and presses Done. */
    private void type(int id, String text) throws Exception {
        // findViewById's generic return is taken as a TextView, so the id must name one.
        TextView field = root().findViewById(id);
        field.setText(text);
        // Done is sent straight to the field, as the keyboard's action that the field's listener
        // handles.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        follow();
    }

    private View root() {
        // A showing dialog wins over the activity's window, so text searches and id lookups reach
        // what is on top.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private static View find(View view, String text) {
        // Hidden or gone subtrees are skipped whole.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match ignores case and the view's surrounding spaces. For example, "synthèse"
        // matches a tab whose text is " SYNTHÈSE ".
        if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Children are searched in order, and the first match depth-first is returned.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the app's threads and main looper run; the screen is drawn, as drawing moves its animations on (the drawer). */
    private void settle() throws InterruptedException {
        // 30 rounds, each moving the main looper's clock by 100 ms and sleeping 50 ms of real time
        // for background threads. That is 3 s of app time in about 1.5 s.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); // the clock runs: delayed closes happen
            Thread.sleep(50);
        }
        // A final idle runs what the threads posted during the last sleep.
        ShadowLooper.idleMainLooper();
        // Skipped before the first activity is opened.
        if (!opened.isEmpty()) {
            // A 1x1 bitmap is enough to make the view tree draw.
            top().getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            ShadowLooper.idleMainLooper();
        }
    }
}
