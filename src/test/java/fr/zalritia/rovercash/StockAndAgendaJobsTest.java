package fr.zalritia.rovercash;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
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
import java.util.ArrayList;
import java.util.List;


import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.connecteurs.ConnecteurManager;
import fr.zalritia.core.internet.httpRequest.RCHttpRequestNew;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.demoManager.DemoApkLoader;
import fr.zalritia.core.demoManager.DemoSystem;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.rovercash.tablet.ui.activity.StockStateActivity;
import fr.zalritia.rovercash.tablet.ui.activity.accueil.AccueilActivity;
import fr.zalritia.rovercash.tablet.ui.activity.agenda.RCAgendaActivity;
import fr.zalritia.rovercash.tablet.ui.activity.inventaire.RCInventaireDetailActivity;

import printer.standin.LoopbackPrinter;
import standin.backoffice.BackOfficeStandIn;

import static org.junit.Assert.*;

/** Stock state and an inventory count on the demo shop, an event in a back-office shop's agenda and an article's attached file, through the app's own menu and screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1024dp-h768dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the back-office shop of the agenda job comes last: the app keeps its shop's features in statics, once per process
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StockAndAgendaJobsTest {

    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void app() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        Shadows.shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    private void demoShop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DemoSystem demo = new DemoSystem("pret_a_porter", "Prêt-à-porter", "", null);
        boolean[] done = new boolean[1];
        new DemoApkLoader(app, demo, DemoApkLoader.LOADING_MODE.PRESENTATION_LOADING, new DemoApkLoader.OnApkDatasLoadedListener() {
            public void onSuccess(DemoSystem demoSystem) { done[0] = true; }
            public void onFailed() { }
            public void onProgress(int i, int total) { }
        }).load(true);
        for (int i = 0; i < 400 && !done[0]; i++) settle(1);
        done[0] = false;
        RoverCashProfile.launchDemoProfile(app, demo, new ProfileHolder.ProfileLoaderListener() {
            public void onPreExecute() { }
            public void message(String msg) { }
            public void onSucced() {
                MappingManager.getInstance().clearMap();
                MappingManager.setValues(demo.getRCVariables());
                done[0] = true;
            }
            public void onFatalOpeningFail() { }
        });
        for (int i = 0; i < 400 && !done[0]; i++) settle(1);
        assertTrue("demo shop launched", done[0]);
        fr.zalritia.core.CommonsCore.updateOrientationMode(app);
        open(new Intent(app, AccueilActivity.class));
    }

    @After
    public void close() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
    }

    /** The stock screen from the home menu: negative stock first, then the positive ones with their quantities. */
    @Test
    public void job1StockStateFromTheMenu() throws Exception {
        demoShop();
        menu(R.string.menu_etat_stocks);
        assertTrue(top() instanceof StockStateActivity);
        assertEquals("-2", stockOf("Casquette"));
        assertNull("positive stock hidden at first", find(root(), "T-shirt blanc"));
        tap(top().getString(R.string.stock_state_pos));
        shot("stock");
        assertEquals("12", stockOf("T-shirt blanc"));
        assertEquals("-2", stockOf("Casquette"));
    }

    /** An inventory started from the menu counts 5 white T-shirts by their barcode; validated, their stock is 5. */
    @Test
    public void job2InventoryCountSetsTheStock() throws Exception {
        demoShop();
        menu(R.string.inventaires);
        tap("Inventaire n°1");
        assertTrue(top() instanceof RCInventaireDetailActivity);
        ((TextView) top().findViewById(R.id.qte_text_view)).setText("5");
        TextView barcode = top().findViewById(R.id.code_barre);
        barcode.setText("3760000000017");
        barcode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(20);
        shot("inventaire");
        assertTrue(((TextView) root().findViewById(R.id.message)).getText().toString().contains("T-shirt blanc"));
        tap(R.id.yes_button);
        tap(R.id.validate_inventaire);
        assertFalse("the inventory screen closed", top() instanceof RCInventaireDetailActivity);
        assertEquals(5, Double.parseDouble(QueryExecutor.rawSelectValue("SELECT qte FROM stocks_articles WHERE id_article = 1 AND id_stock = 1")), 0);
        assertEquals("valide", QueryExecutor.rawSelectValue("SELECT statut FROM inventaires WHERE id_inventaire = 1"));

        menu(R.string.menu_etat_stocks);
        tap(top().getString(R.string.stock_state_pos));
        assertEquals("5", stockOf("T-shirt blanc"));
    }

    /** A line's count typed with a decimal comma, as the line shows its numbers, is kept. */
    @Test
    public void job2bInventoryCountTypedWithADecimalComma() throws Exception {
        // as in a new process: the last test's shop's inventory is not the current one
        fr.zalritia.core.holder.CurrentInventaireHolder.getInstance().requestNewInventaire();
        demoShop();
        menu(R.string.inventaires);
        long inventory = fr.zalritia.core.holder.CurrentInventaireHolder.getInstance().getCurrentInventaire().getKeyValue();
        tap("Inventaire n°" + inventory);
        typeDone(R.id.code_barre, "3760000000017");
        tap(R.id.yes_button);
        TextView count = ((View) find(root(), "T-shirt blanc").getParent()).findViewById(R.id.inv_qte_inventaire);
        count.setText("2,5");
        count.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(2.5, Double.parseDouble(QueryExecutor.rawSelectValue("SELECT qte_inventaire FROM inv_lines WHERE id_article = 1 AND id_inventaire = " + inventory)), 0);
    }

    /**
     * The shop that its owner set up on the back office (boutique.json), connected from the launch screen: a wrong PIN
     * is refused, the seller logs in and sells two grocery articles, 10 % off by the shop's animation, paid cash; the
     * back office receives the sale and the till's printer its ticket. Then an event added today to the shop's agenda
     * is listed on today, the shop's credit notes are listed within the amounts asked, and Hugo hands the till to Léa
     * through his vignette. One test for all: a second connection in the same process does not start its daemons
     * (known fault).
     */
    @Test
    public void job3ConnectedShopFirstSaleThenAgendaEvent() throws Exception {
        BackOfficeStandIn backOffice = new BackOfficeStandIn("AGENDA-1").load(new File("stubs/standin/backoffice/boutique.json")).start();
        LoopbackPrinter device = new LoopbackPrinter(0);
        if (java.security.Security.getProvider("AndroidKeyStore") == null) { // the device's key store, which signs the ticket (NF525)
            java.security.Security.addProvider(new java.security.Provider("AndroidKeyStore", 1.0, "the device's key store") {{ put("KeyStore.AndroidKeyStore", fr.zalritia.core.SalesRulesJobsTest.DeviceKeyStore.class.getName()); }});
        }
        System.setProperty(RCHttpRequestNew.URL_PROPERTY, backOffice.getLicenceCentreUrl());
        try {
            open(new Intent(RuntimeEnvironment.getApplication(), RCLaunchActivity.class));
            tap(R.id.btn_connecter);
            ((TextView) top().findViewById(R.id.edt_identifiant_url)).setText(backOffice.getBackOfficeUrl());
            ((TextView) top().findViewById(R.id.edt_code_acces)).setText(backOffice.getActivationCode());
            tap(R.id.btn_valider_identifiants);
            // the app starts afresh on the shop: its first-start slides, then the seller's login (Hugo, PIN 1357)
            for (long end = System.currentTimeMillis() + 300_000; System.currentTimeMillis() < end && root().findViewById(R.id.portable_vendeur_password) == null; ) {
                settle(1);
                // the daemons' delays (the next pull of messages comes 30 s on) pass on the main looper's clock
                ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
                follow();
                if (find(root(), top().getString(R.string.next)) != null) tap(top().getString(R.string.next));
            }
            TextView pin = root().findViewById(R.id.portable_vendeur_password);
            pin.setText("0000");
            pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
            settle(5);
            assertEquals("Code incorrect", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            pin.setText("1357");
            pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
            settle(20);
            for (int i = 0; i < 100 && !(top() instanceof AccueilActivity); i++) {
                settle(1);
                follow();
                // the till opens: its count and control are skipped
                if (root().findViewById(R.id.btn_ignorer) != null && root().findViewById(R.id.btn_ignorer).isShown()) tap(R.id.btn_ignorer);
            }
            // the till's own ticket printer, as the cashier adds it in Configuration and makes it the default (ConfigurationJobsTest)
            fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter counter = new fr.zalritia.core.printer.printers.LMBNetworkTicketPrinter("Comptoir", "127.0.0.1", device.getPort());
            counter.saveDevice();
            fr.zalritia.core.printer.utils.LMBPrinterUtils.refreshFavori(counter);
            tap("Café moulu 250 g");
            tap("Confiture de fraises");
            tap("Encaisser");
            tap("Espèces");
            root().findViewById(R.id.edt_montant_recu).performClick();
            ((TextView) root().findViewById(R.id.edt_montant_recu)).setText("20");
            ((TextView) root().findViewById(R.id.edt_montant_recu)).onEditorAction(EditorInfo.IME_ACTION_DONE);
            tap("Valider");
            for (int i = 0; i < 100 && backOffice.getReceived("caisse_vente").isEmpty(); i++) {
                settle(10);
                follow();
            }
            assertTrue("the sale, 11,10 € less 10 %, on the back office", backOffice.getReceived("caisse_vente").get(0).toString().contains("\"montant_reglements\":\"9.99\""));
            for (int i = 0; i < 60 && device.getJobs().isEmpty(); i++) settle(10);
            assertTrue("its ticket printed", !device.getJobs().isEmpty() && LoopbackPrinter.text(device.getJobs().get(0)).contains("9,99"));
            for (int i = 0; i < 20 && !(top() instanceof AccueilActivity); i++) {
                settle(5);
                follow();
            }
            // a jam for Julien Petit paid by a 10 € cheque: the 5,80 € over becomes his credit note, its voucher printed
            tap("Confiture de fraises");
            julienPetit();
            tap("Encaisser");
            tap("Chèque");
            typeDone(R.id.edt_montant_cheque, "10");
            tap("Valider");
            tap("Avoir client");
            tap("Oui");
            String code = QueryExecutor.rawSelectValue("SELECT code_avoir FROM clients_avoirs");
            for (int i = 0; i < 60 && !printed(device).contains(code); i++) settle(10);
            assertTrue(printed(device), printed(device).contains("AVOIR") && printed(device).contains("5,80 €") && printed(device).contains(code));
            assertTrue("the shop's address on its voucher", printed(device).matches("(?s).*" + code + "\\s+Épicerie du Marché\\s+12 place du Marché\\s+69002 Lyon.*"));
            assertTrue("the back office holds it", backOffice.getHeld("avoir_client").toString().contains(code));
            // his next sale, a 6,90 € coffee: the credit note's code scanned pays 5,80 €, the rest in cash
            tap("Café moulu 250 g");
            julienPetit();
            tap("Encaisser");
            tap("Avoir");
            typeDone(R.id.input, "00200002005600000009");
            assertNotNull("a code that the shop doesn't hold refused", find(root(), "Avoir non reconnu"));
            tap(R.id.yes_button);
            tap("Avoir");
            typeDone(R.id.input, code);
            tap("Espèces");
            typeDone(R.id.edt_montant_recu, "2");
            tap("Valider");
            for (int i = 0; i < 60 && !printed(device).contains("6,90"); i++) settle(10);
            String ticket = LoopbackPrinter.text(device.getJobs().get(device.getJobs().size() - 1));
            assertTrue(ticket, ticket.contains("6,90") && ticket.matches("(?s).*Avoir +5,80€.*") && ticket.contains(code));
            for (int i = 0; i < 20 && !(top() instanceof AccueilActivity); i++) {
                settle(5);
                follow();
            }
            assertTrue("the back office holds it used", backOffice.getHeld("avoir_client").stream().anyMatch(a -> code.equals(a.optString("code_avoir")) && !a.optString("date_burn").isEmpty()));
            // an article's attached files on its sheet: none for the coffee; the honey's, which the first sync brought, listed by label, a tap opens its address
            menu(R.string.catalog);
            tap("Café moulu 250 g");
            tap(top().getString(R.string.pieces_jointes));
            assertEquals(top().getString(R.string.piece_jointe_erreur), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            tap(R.id.go_back_show);
            tap("Miel de fleurs");
            tap(top().getString(R.string.pieces_jointes));
            slide();
            find(root(), "Fiche produit").performClick();
            assertEquals("https://epicerie-du-marche.example/fiches/fiche-miel.pdf", Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
            tap(R.id.go_back_show);
            menu(R.string.agenda_activity);
            assertTrue(top() instanceof RCAgendaActivity);
            tap(R.id.agenda_txt_add_event);
            ((TextView) root().findViewById(R.id.agenda_create_event_popup_titre)).setText("Livraison fournisseur");
            tap(R.id.agenda_create_event_validate);
            View day = top().findViewById(R.id.recycler_view_agenda);
            for (int i = 0; i < 100 && !texts(day).contains("Livraison fournisseur"); i++) settle(2);
            shot("agenda");
            assertTrue("the event listed on its day", texts(day).contains("Livraison fournisseur"));
            // the shop's credit notes, asked of the back office: Julien Petit's (boutique.json), hidden under a higher minimum amount
            menu(R.string.menu_avoirs_disponibles);
            View avoirs = top().findViewById(R.id.creance_client_list);
            for (int i = 0; i < 100 && !texts(avoirs).contains("AV0001"); i++) settle(2);
            assertTrue("Julien Petit's credit note listed", texts(avoirs).contains("AV0001\n") && texts(avoirs).contains("Julien Petit") && texts(avoirs).contains("15,00"));
            TextView min = top().findViewById(R.id.edt_price_min);
            min.setText("20");
            min.onEditorAction(EditorInfo.IME_ACTION_DONE);
            for (int i = 0; i < 100 && texts(avoirs).contains("AV0001"); i++) settle(2);
            assertFalse("not at 20 € or more", texts(avoirs).contains("AV0001"));
            tap("Retour");
            tap("Hugo"); // his vignette: the seller switch, Léa picked in its list, a wrong PIN refused, then hers
            View popup = root();
            ((android.widget.Spinner) popup.findViewById(R.id.switch_vendeur_login)).setSelection(1);
            settle(5);
            ((TextView) popup.findViewById(R.id.switch_vendeur_password)).setText("0000");
            popup.findViewById(R.id.switch_vendeur_connect).performClick();
            settle(20);
            assertEquals("Code incorrect", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            assertEquals("Hugo", fr.zalritia.core.holder.VendeurHolder.getInstance().getCurrent().getPseudo());
            ((TextView) popup.findViewById(R.id.switch_vendeur_password)).setText("2468");
            popup.findViewById(R.id.switch_vendeur_connect).performClick();
            settle(20);
            assertEquals("Léa", fr.zalritia.core.holder.VendeurHolder.getInstance().getCurrent().getPseudo());
            assertNotNull("her name in the header", find(root(), "Léa"));
            // the used credit note can't pay again
            tap("Café moulu 250 g");
            tap("Encaisser");
            tap("Avoir");
            typeDone(R.id.input, code);
            assertNotNull("a used credit note refused", find(root(), "Avoir indisponible"));
        } finally {
            ConnecteurManager.getInstance().stop();
            backOffice.stop();
            device.close();
        }
    }

    // ---- driving helpers

    private String stockOf(String lib) {
        View line = (View) find(root(), lib).getParent();
        return ((TextView) line.findViewById(R.id.article_stock_qte)).getText().toString();
    }

    /** Opens the home menu (the drawer slides in as the screen is drawn) and taps one of its items. */
    private void menu(int item) throws Exception {
        tap(R.id.button_menu);
        slide();
        tap(top().getString(item));
    }

    /** Draws the screen a few frames, so that a drawer slides open. */
    private void slide() throws Exception {
        for (int i = 0; i < 10; i++) {
            top().getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888)));
            settle(2);
        }
    }

    private Activity top() {
        return opened.get(opened.size() - 1).get();
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        opened.add(Robolectric.buildActivity(cls, intent).setup());
        settle(20);
    }

    private void follow() throws Exception {
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) next = Shadows.shadowOf(top()).getNextStartedActivity();
        if (next != null) {
            open(next);
            follow();
        } else if (top().isFinishing() && opened.size() > 1) {
            Activity done = opened.remove(opened.size() - 1).pause().stop().destroy().get();
            try { // a screen that closes hands its result to the one under it
                Shadows.shadowOf(top()).receiveResult(done.getIntent(), Shadows.shadowOf(done).getResultCode(), Shadows.shadowOf(done).getResultIntent());
            } catch (RuntimeException notStartedForResult) {
            }
            opened.get(opened.size() - 1).pause().resume();
            settle(5);
            follow();
        }
    }

    /** Taps the view showing the text (its clickable parent, or its row in a list). */
    private void tap(String text) throws Exception {
        View view = find(root(), text);
        for (int i = 0; i < 20 && view == null; i++) {
            settle(5);
            follow();
            view = find(root(), text);
        }
        assertNotNull(text + " not on screen", view);
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView) && view.getParent() instanceof View) view = (View) view.getParent();
        if (!view.isClickable() && view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        } else {
            view.performClick();
        }
        settle(20);
        follow();
    }

    private void julienPetit() throws Exception {
        tap("Client");
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // the directory builds its panes after 300 ms
        typeDone(R.id.inputNom, "Petit");
        tap("PETIT Julien");
        tap("Choisir un client");
    }

    private void typeDone(int id, String text) throws Exception {
        TextView field = root().findViewById(id);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(20);
        follow();
    }

    private static String printed(LoopbackPrinter device) {
        StringBuilder all = new StringBuilder();
        for (byte[] job : device.getJobs()) all.append(LoopbackPrinter.text(job));
        return all.toString();
    }

    private void tap(int id) throws Exception {
        View view = root().findViewById(id);
        assertNotNull(root().getResources().getResourceEntryName(id) + " not on screen", view);
        view.performClick();
        settle(20);
        follow();
    }

    private static String texts(View view) {
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private View root() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private static View find(View view, String text) {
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
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/stock_" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void settle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            // the main looper's clock goes on, so that the menu drawer slides open
            ShadowLooper.idleMainLooper(25, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }
}
