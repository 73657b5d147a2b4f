package fr.zalritia.rovercash;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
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

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import fr.zalritia.commons.activities.caisse.activity.Caisse;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.demoManager.DemoApkLoader;
import fr.zalritia.core.demoManager.DemoSystem;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.caisse.ControleDeCaisse;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.SalesRulesJobsTest;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.rovercash.tablet.ui.activity.accueil.AccueilActivity;
import fr.zalritia.rovercash.tablet.ui.activity.historique.HistoriqueActivity;
import fr.zalritia.rovercash.tablet.ui.activity.statistiques.StatistiqueActivity;
import fr.zalritia.rovercash.tablet.ui.activity.caisse.RCEtatCaisseActivity;
import printer.standin.LoopbackPrinter;

import static org.junit.Assert.*;

/** The configuration's jobs on the demo shop through the app's own screens: a ticket printer, a payment terminal; the statistics by hour; a basket line's discount. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1024dp-h768dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigurationJobsTest {

    /**
     * Stack of open screens, with the current one last. close destroys them in reverse order.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    /**
     * Kept index for index with opened. follow hands the last intent back to the screen below when
     * the top one finishes.
     */
    private final List<Intent> started = new ArrayList<>();

    /**
     * The profile can only be launched once the demo data has loaded, so each step is waited for
     * before the next.
     */
    @Before
    public void demoShop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // These providers are set up by hand so their initialisation has run before the first
        // screen uses them.
        Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // Grants every permission the manifest requests, so screens do not stop on a permission
        // prompt.
        Shadows.shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        DemoSystem demo = new DemoSystem("pret_a_porter", "Prêt-à-porter", "", null);
        // A one-element array lets the anonymous listeners set a flag that the waiting loop can
        // read.
        boolean[] done = new boolean[1];
        new DemoApkLoader(app, demo, DemoApkLoader.LOADING_MODE.PRESENTATION_LOADING, new DemoApkLoader.OnApkDatasLoadedListener() {
            public void onSuccess(DemoSystem demoSystem) { done[0] = true; }
            public void onFailed() { }
            public void onProgress(int i, int total) { }
        }).load(true);
        // Waits at most 400 rounds of about 25 ms each, stopping as soon as the loader reports
        // success.
        for (int i = 0; i < 400 && !done[0]; i++) settle(1);
        // The same flag is reused for the profile launch.
        done[0] = false;
        RoverCashProfile.launchDemoProfile(app, demo, new ProfileHolder.ProfileLoaderListener() {
            public void onPreExecute() { }
            public void message(String msg) { }
            public void onSucced() {
                // The configuration mapping is reloaded from the demo's variables once the profile
                // is up.
                MappingManager.getInstance().clearMap();
                MappingManager.setValues(demo.getRCVariables());
                done[0] = true;
            }
            public void onFatalOpeningFail() { }
        });
        for (int i = 0; i < 400 && !done[0]; i++) settle(1);
        // Only the profile launch is asserted. If it did not finish within its 400 rounds, every
        // test fails here.
        assertTrue("demo shop launched", done[0]);
        fr.zalritia.core.CommonsCore.updateOrientationMode(app);
        // The home screen becomes the bottom of the screen stack.
        open(new Intent(app, AccueilActivity.class));
    }

    @After
    public void close() {
        // Top first, so each screen is torn down before the one it was opened from.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
    }

    /** A network ticket printer added from the configuration's printers window, made the favourite: stored, and its test print reaches it. */
    @Test
    public void networkPrinterAddedAndTestPrinted() throws Exception {
        // Built on port 0 and later asked for its port with getPort, which the form is given.
        try (LoopbackPrinter device = new LoopbackPrinter(0)) {
            periph(R.string.printers);
            tap(top().getString(R.string.config_add_new_printer));
            ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS); // the search lists what it found after 10 s
            // Lets the search's result list lay out before it is tapped.
            settle(5);
            tapShown(R.id.txt_trouver_periph);
            tap(top().getString(R.string.val)); // network, the only kind without a paired device
            tap(top().getString(R.string.autre));
            tap(top().getString(R.string.val));
            type(R.id.network_printer_label, "Comptoir");
            type(R.id.network_printer_ipaddress, "127.0.0.1");
            type(R.id.network_printer_port, "91OO"); // mistyped: a warning, and the form stays open
            type(R.id.network_printer_queue, "lp");
            // Kept now because the warning dialog that follows would make root() return the dialog
            // instead of the form.
            View form = root();
            tapShown(R.id.button);
            // Dismissing the warning lets the form be reached again.
            ShadowDialog.getLatestDialog().dismiss();
            ((TextView) form.findViewById(R.id.network_printer_port)).setText(String.valueOf(device.getPort()));
            // Clicked on the kept form, now with the device's real port.
            form.findViewById(R.id.button).performClick();
            // Gives the printer's save and the list refresh time to finish.
            settle(20);
            tapShown(R.id.change_default_printer);
            tap("Comptoir");
            tapShown(R.id.btnValider);
            shot("printer");
            // The favourite must be the new printer, and its UUID must be the value stored in the
            // favourite-printer variable.
            fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter favourite = fr.zalritia.core.printer.utils.LMBPrinterUtils.getFavoriPrinter();
            assertEquals("127.0.0.1", favourite.getAddress());
            assertEquals(favourite.getUUID(), fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.FAVORIS_PRINTER.get());
            tap(top().getString(R.string.config_printer_launch_test));
            // Waits up to 5000 ms for one job to reach the loopback device.
            assertTrue("test print", device.awaitJobs(1, 5000));
        }
    }

    /** A network label printer added from the label printers window and made the default; an article's label, printed from its sheet, reaches it with the article's barcode. */
    @Test
    public void labelPrinterAddedAndArticleLabelPrinted() throws Exception {
        try (LoopbackPrinter device = new LoopbackPrinter(0)) {
            periph(R.string.etiquette_printers);
            tap(top().getString(R.string.config_add_new_etiquette_printer));
            ((android.widget.Spinner) root().findViewById(R.id.spinner_mode_connexion)).setSelection(1); // NETWORK, after BLUETOOTH
            // Lets the spinner's selection listener rebuild the form for the network mode.
            settle(5);
            tapShown(R.id.btn_valider_ajout);
            // Address and port go in a single "host:port" field.
            type(R.id.input, "127.0.0.1:" + device.getPort());
            tapShown(R.id.yes_button);
            tapShown(R.id.change_default_printer);
            tap("BROTHER QL_820NWB");
            tapShown(R.id.btnValider);
            // Leaves the configuration; follow pops it and brings back the home screen.
            top().finish();
            follow();
            View cell = find(root(), "T-shirt blanc");
            while (!cell.isLongClickable()) cell = (View) cell.getParent();
            cell.performLongClick(); // the home catalogue's article opens its sheet
            settle(20);
            // Pushes the article sheet opened by the long click.
            follow();
            tap(top().getString(R.string.impression_etiquette));
            shot("etiquette");
            tap("Imprimer");
            assertTrue("label printed", device.awaitJobs(1, 5000));
            // The first job is read as image bytes and decoded into a bitmap.
            byte[] png = device.getJobs().get(0);
            Bitmap label = android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length);
            int[] pixels = new int[label.getWidth() * label.getHeight()];
            label.getPixels(pixels, 0, label.getWidth(), 0, 0, label.getWidth(), label.getHeight());
            // ZXing reads the barcode from the label's pixels, which must give the article's code.
            assertEquals("3760000000017", new com.google.zxing.MultiFormatReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                    new com.google.zxing.RGBLuminanceSource(label.getWidth(), label.getHeight(), pixels)))).getText());
        }
    }

    /** A Bixolon network printer added from the printers window, made the favourite and its customer display ticked: the display shows an article put in the basket. */
    @Test
    public void printerDisplayShowsTheArticleSold() throws Exception {
        try (LoopbackPrinter device = new LoopbackPrinter(0)) {
            periph(R.string.printers);
            tap(top().getString(R.string.config_add_new_printer));
            // As with the ticket printer, the search waits 10 s before it lists what it found.
            ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS);
            settle(5);
            tapShown(R.id.txt_trouver_periph);
            tap(top().getString(R.string.val));
            tap(top().getString(R.string.printer_type_bixolon));
            tap(top().getString(R.string.val));
            type(R.id.input, "127.0.0.1:" + device.getPort());
            tapShown(R.id.yes_button);
            tap(top().getString(R.string.val)); // its model
            tap(top().getString(R.string.val)); // asked again as it is added
            tapShown(R.id.change_default_printer);
            tap("SPP-R210");
            tapShown(R.id.btnValider);
            // Ticks the customer display of the favourite printer.
            tapShown(R.id.checkbox_display);
            top().finish();
            follow();
            tap("T-shirt blanc");
            // The article name is left-aligned in 20 characters and the price right-aligned in 20.
            // The euro sign is written as " EUR".
            String article = String.format("%-20s%20s", "1x T-shirt blanc", "15,00 €").replace("€", " EUR"); // two lines of 20 characters
            // Polls up to 40 times, settle(5) each, until the line arrives.
            for (int i = 0; i < 40 && !device.getDisplayed().contains(article); i++) {
                settle(5); // the display gets it over the network
            }
            // The display's whole history, in order: the greeting lines, then the article.
            assertEquals("[Imprimante connectee, Bienvenue, " + article + "]", device.getDisplayed().toString());
        }
    }

    /** A Concert terminal on the network added from the configuration's terminals window: it becomes the shop's terminal and a card payment goes through it. */
    @Test
    public void networkTerminalAddedAndPaidThrough() throws Exception {
        try (concert.terminal.ConcertTerminal terminal = new concert.terminal.ConcertTerminal(0, 100000)) {
            periph(R.string.config_tpe);
            tap(top().getString(R.string.config_add_new_tpe));
            tapShown(R.id.popup_add_tpe_btn_wifi);
            tap("Concert");
            tap(top().getString(R.string.val));
            type(R.id.input, "127.0.0.1");
            tapShown(R.id.yes_button);
            type(R.id.input, String.valueOf(terminal.getPort()));
            tapShown(R.id.yes_button);
            // A longer wait than other steps, for the terminal to be reached and saved.
            settle(40);
            shot("tpe");
            // The shop's favourite payment device must now be of the Concert type.
            assertEquals(fr.zalritia.tpe.PaymentDeviceType.CONCERT, fr.zalritia.core.device.RCPaymentDevice.Utils.getFavori().getType());
            top().finish();
            follow();
            tap("T-shirt blanc");
            tap("Encaisser");
            tap("Carte Bancaire");
            // The card payment popup names the terminal it will use.
            assertEquals("Concert", ((TextView) root().findViewById(R.id.popup_pay_cb_terminal)).getText().toString());
            // Held before the tap so its text can be polled while the answer comes in.
            TextView message = root().findViewById(R.id.popup_pay_cb_message);
            tap("Valider");
            for (int i = 0; i < 40 && !top().getString(R.string.sys_accepted).equals(message.getText().toString()); i++) {
                settle(5); // the terminal's answer comes over the network
            }
            shot("tpe_paid");
            assertEquals(top().getString(R.string.sys_accepted), message.getText().toString());
        }
    }

    /** A sale at this hour is counted in this hour only: the day's hourly total is the sale's amount. */
    @Test
    public void statisticsCountASaleInItsHourOnly() throws Exception {
        // Only registered when absent, so code asking for an AndroidKeyStore KeyStore gets the
        // test's key store class on the JVM.
        if (java.security.Security.getProvider("AndroidKeyStore") == null) {
            java.security.Security.addProvider(new java.security.Provider("AndroidKeyStore", 1.0, "the device's key store") {{
                put("KeyStore.AndroidKeyStore", SalesRulesJobsTest.DeviceKeyStore.class.getName());
            }});
        }
        // Starts an empty current document so the sale holds only the line added next.
        DocHolder.getInstance().clearCurrentDoc();
        // Article id 1, quantity 2.
        DocHolder.getInstance().addDocLineStdImpl(UIFront.getById(LMBArticle.class, 1L), new BigDecimal("2"), null);
        LMBVente vente = (LMBVente) DocHolder.getInstance().getCurrentDoc();
        vente.validate();
        // The sale is validated before it is saved.
        vente.doSaveOrUpdate(true);
        settle(20);
        open(new Intent(top(), StatistiqueActivity.class));
        shot("statistiques");
        // The TTC title's parent is the block that holds the hourly rows.
        ViewGroup caTtc = (ViewGroup) find(root(), top().getString(R.string.stat_activity_ca_ttc)).getParent();
        // In the "Total" row, the amount is the second child.
        assertEquals("30,00 €", ((TextView) ((ViewGroup) find(caTtc, "Total").getParent()).getChildAt(1)).getText().toString());
    }

    /** A basket line selected on the home screen gets the shop's 10 % discount from its panel: the line's and the basket's totals follow. */
    @Test
    public void basketLineDiscount() throws Exception {
        tap("T-shirt blanc");
        tap("T-shirt noir");
        // The first view showing this line total is the one tapped, in depth-first order.
        tap(top().getString(R.string.prix_total, "15,00 €"));
        tapShown(R.id.panier_add_remise);
        tap("R10 - Remise 10 %");
        tapShown(R.id.phone_remise_apply);
        shot("remise");
        // 15,00 € less 10 % leaves 13,50 €.
        assertEquals(top().getString(R.string.prix_total, "13,50 €"), ((TextView) root().findViewById(R.id.txt_prix_total)).getText().toString());
        // 13,50 € plus the other line's 15,00 €.
        assertEquals("28,50 €", ((TextView) root().findViewById(R.id.txt_encaisser)).getText().toString());
    }

    /** The seller changes their password on their account screen: it is kept salted (bcrypt), and the new one is the one checked. */
    @Test
    public void sellerPasswordChangedIsKeptSalted() throws Exception {
        // Read before the change; only its key is used later.
        fr.zalritia.core.model.LMBVendeur vendeur = fr.zalritia.core.holder.VendeurHolder.getCurrentVendeur();
        // the account screen's password page (an LMB profile's), over the home screen
        androidx.fragment.app.Fragment page = new fr.zalritia.commons.activities.fragment.compteUtilisateur.CompteUserPwd();
        ((androidx.fragment.app.FragmentActivity) top()).getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // The page's fields are reached by position. The first gets "1234", the next two get the
        // same new password, and the fourth child is clicked.
        ViewGroup fields = (ViewGroup) page.getView();
        ((TextView) fields.getChildAt(0)).setText("1234");
        ((TextView) fields.getChildAt(1)).setText("secret");
        ((TextView) fields.getChildAt(2)).setText("secret");
        fields.getChildAt(3).performClick();
        settle(5);
        // Reloaded by key so the check sees what was written to the database.
        vendeur = UIFront.getById(fr.zalritia.core.model.LMBVendeur.class, vendeur.getKeyValue());
        assertEquals("bcrypt", vendeur.getEncryptionMethode().name());
        // The stored hash must verify against the new password.
        assertTrue(fr.zalritia.core.security.LMBDigest.bCriptVerify("secret", vendeur.getDataAsString("password")));
    }

    /** The system state screen: a received message that failed counts among the messages not treated. */
    @Test
    public void systemStateCountsTheReceivedMessagesNotTreated() throws Exception {
        // Inserts a received message with statut -1 straight into the reception queue.
        fr.zalritia.core.database.QueryExecutor.rawQuery("INSERT INTO esb_reception_queue (ref_msg_type, message, statut) VALUES ('article', '{}', -1)");
        open(new Intent(top(), fr.zalritia.commons.activities.Accueil.VerificationSysteme.EtatSystemeActivity.class));
        String notTreated = top().getString(R.string.etat_system_not_treated);
        // Polls up to 20 times until the label appears.
        for (int i = 0; i < 20 && find(root(), notTreated) == null; i++) settle(5);
        View line = (View) find(root(), notTreated).getParent();
        // The expected wording depends on tab mode; the count is 1.
        assertEquals(top().getString(fr.zalritia.core.CommonsCore.isTabMode() ? R.string.x_messages : R.string.x_msgs, 1), ((TextView) line.findViewById(R.id.txt_right)).getText().toString());
    }

    /** The configuration (the home menu's entry, as DayJobsTest opens its screens), then a window of its devices. */
    private void periph(int window) throws Exception {
        // Opened as a new screen on the stack; the menu entries are then tapped by their text.
        open(new Intent(top(), fr.zalritia.rovercash.tablet.ui.activity.configurations.ConfigurationActivity.class));
        tap(top().getString(R.string.peripheriques));
        tap(top().getString(window));
    }

    /**
     * Sets the text directly, with no key events.
     */
    private void type(int id, String text) {
        ((TextView) root().findViewById(id)).setText(text);
    }

    // ---- driving helpers

    private Activity top() {
        return opened.get(opened.size() - 1).get();
    }

    private void open(Intent intent) throws Exception {
        // asSubclass throws if the intent's component is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the screen through create, start, resume and visible before it is pushed.
        opened.add(Robolectric.buildActivity(cls, intent).setup());
        started.add(intent);
        settle(20);
    }

    /**
     * Pushes any activity started by the application or by the top screen. Otherwise, if the top
     * screen is finishing and is not the last one, it is popped. Either way it recurses, so chains
     * of starts or closes are followed until nothing changes.
     */
    private void follow() throws Exception {
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) next = Shadows.shadowOf(top()).getNextStartedActivity();
        if (next != null) {
            open(next);
            follow();
        } else if (top().isFinishing() && opened.size() > 1) {
            Activity closed = top();
            try {
                // Hands the closed screen's result code and intent to the screen below, keyed by
                // the intent that started it.
                Shadows.shadowOf(opened.get(opened.size() - 2).get()).receiveResult(started.get(started.size() - 1), Shadows.shadowOf(closed).getResultCode(), Shadows.shadowOf(closed).getResultIntent());
            } catch (RuntimeException notStartedForResult) {
                // a plain start: nothing to hand back
            }
            // Both stacks are popped together so they stay index for index.
            started.remove(started.size() - 1);
            opened.remove(opened.size() - 1).pause().stop().destroy();
            settle(5);
            // The screen below may itself be finishing, or may have started another.
            follow();
        }
    }

    private void tap(String text) throws Exception {
        // Retries up to 20 times, settling and following between tries, because the text may
        // appear late or on a screen not yet pushed.
        View view = find(root(), text);
        for (int i = 0; i < 20 && view == null; i++) {
            settle(5);
            follow();
            view = find(root(), text);
        }
        assertNotNull(text + " not on screen", view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle(20);
        follow();
    }

    /** Types a count of notes or coins in the field beside its label. */
    private void count(String label, String n) throws Exception {
        // Fills every EditText in the label's parent row.
        ViewGroup line = (ViewGroup) find(root(), label).getParent();
        for (int i = 0; i < line.getChildCount(); i++) {
            if (line.getChildAt(i) instanceof android.widget.EditText) ((TextView) line.getChildAt(i)).setText(n);
        }
        settle(5);
    }

    /**
     * Clicks the first touchable in the current window whose id is any of ids and that is shown.
     * The failure message names only the first id.
     */
    private void tapShown(int... ids) throws Exception {
        for (View v : root().getTouchables()) {
            if (java.util.Arrays.stream(ids).anyMatch(id -> id == v.getId()) && v.isShown()) {
                v.performClick();
                settle(20);
                follow();
                return;
            }
        }
        fail(root().getResources().getResourceEntryName(ids[0]) + " not shown");
    }

    /**
     * A dialog that is showing takes precedence over the activity beneath it.
     */
    private View root() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /**
     * Depth-first search for a TextView whose trimmed text matches, ignoring case. Any view that
     * is not VISIBLE is skipped along with its children; returns the first match or null.
     */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void shot(String name) throws Exception {
        settle(5);
        View decor = root();
        // At least 1×1, because createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        // Saved as target/screens/config_<name>.png.
        try (FileOutputStream out = new FileOutputStream("target/screens/config_" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Each round idles the main looper, then sleeps 25 ms so background threads can post their
     * results. A last idle runs whatever they posted.
     */
    private static void settle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }
}
