/*
 * Drives a loaded demo shop through its real activities under Robolectric: each test taps views as
 * a user would, then checks the till's cash totals, database rows or shown texts. Setup loads the
 * demo data, launches its profile and opens the home screen. Every activity opened after that is
 * pushed onto a list whose last entry is the screen under test. The helpers find views by shown
 * text or id, open whatever activity the last tap started, drop finished ones and run the main
 * looper between steps. Screens are saved as PNG files under target/screens.
 */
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
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.terminalCaisse.LMBTiroirCaisse;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMoveType;
import fr.zalritia.core.utils.GetterUtil;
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

import static org.junit.Assert.*;

/** The day's jobs on the demo shop through the app's own screens: till, history, statistics, configuration, stock, agenda, maintenance. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1024dp-h768dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DayJobsTest {

    /**
     * Controllers of the activities opened, in order. The last one is the current screen returned
     * by top(), and close() tears them down from last to first.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /**
     * Both loaders report through callbacks, so each one is waited on by polling the looper until
     * the shared flag is set. A wait lasts at most 400 rounds of settle(1), about 10 s of 25 ms
     * sleeps.
     */
    @Before
    public void demoShop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Content providers are not built by the test runner here, so these two are set up by hand
        // before any activity needs the lifecycle or image-loading libraries.
        Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // Grants every permission the manifest requests, so permission checks pass on every
        // screen.
        Shadows.shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        DemoSystem demo = new DemoSystem("pret_a_porter", "Prêt-à-porter", "", null);
        boolean[] done = new boolean[1];
        new DemoApkLoader(app, demo, DemoApkLoader.LOADING_MODE.PRESENTATION_LOADING, new DemoApkLoader.OnApkDatasLoadedListener() {
            public void onSuccess(DemoSystem demoSystem) { done[0] = true; }
            public void onFailed() { }
            public void onProgress(int i, int total) { }
        }).load(true);
        // A failed load leaves the flag false; this loop then just runs out its rounds, and only
        // the profile launch below is asserted.
        for (int i = 0; i < 400 && !done[0]; i++) settle(1);
        // Reset so the next wait does not end at once on the loader's flag.
        done[0] = false;
        RoverCashProfile.launchDemoProfile(app, demo, new ProfileHolder.ProfileLoaderListener() {
            public void onPreExecute() { }
            public void message(String msg) { }
            public void onSucced() {
                // The mapping is cleared and refilled with the demo's variables before the flag
                // marks the profile ready.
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
        // Reverse order: the screen on top is paused, stopped and destroyed before the ones
        // beneath it.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
    }

    /** The demo's open till closed, opened again with a float of 5 × 20 € counted on the till screen, then controlled from the till's operations. */
    @Test
    public void tillOpenedControlledAndClosedThroughItsScreens() throws Exception {
        // The demo shop starts with its till open, which the first assertion checks.
        TerminalCaisseHolder caisse = TerminalCaisseHolder.getInstance();
        assertTrue(caisse.isTerminalOpen());
        Caisse.open(top());
        follow();
        shot("caisse_fermeture");
        // Closing may pass through several pages that each offer an ignore button, so up to four
        // are tapped, stopping as soon as the till reports closed.
        for (int i = 0; i < 4 && caisse.isTerminalOpen(); i++) {
            tapShown(R.id.btn_ignorer);
        }
        assertFalse("closed", caisse.isTerminalOpen());
        assertTrue(top() instanceof AccueilActivity);

        Caisse.open(top());
        follow();
        tapShown(R.id.btn_valider);
        // Five 20 € notes make the 100 € float asserted as the theoretical cash once the till is
        // open.
        count("20 EUR", "5");
        shot("caisse_ouverture");
        tapShown(R.id.fond_de_caisse_validate);
        // Each opening step may ask for cheques, a skip or a control validation; whichever of
        // these buttons is shown is tapped, up to four times.
        for (int i = 0; i < 4 && !caisse.isTerminalOpen(); i++) {
            tapShown(R.id.btnIgnorerCheques, R.id.btn_ignorer, R.id.btnValidateControle);
        }
        assertTrue("opened", caisse.isTerminalOpen());
        // The cash payment type and the current currency select the theoretical cash total read
        // from ControleDeCaisse.
        long especes = ReglementType.getEspeceEntrantID();
        long euro = DeviseHolder.getCurrentId();
        assertEquals(0, new BigDecimal("100").compareTo(new ControleDeCaisse().getTheoriqueReglementType(especes).getTotalByDevise(euro)));

        open(new Intent(top(), RCEtatCaisseActivity.class));
        shot("caisse_operations");
        tap(top().getString(R.string.controle_caisse));
        // Four 20 € notes, 80 € in all, are counted for the control.
        count("20 EUR", "4");
        shot("caisse_controle");
        tapShown(R.id.fond_de_caisse_validate);
        // Steps are passed until the confirmation dialog's yes button appears, at most four taps.
        for (int i = 0; i < 4 && root().findViewById(R.id.yes_button) == null; i++) {
            tapShown(R.id.btnIgnorerCheques, R.id.btnValidateControle);
        }
        shot("caisse_controle_valide");
        assertEquals("Contrôle validé", ((TextView) root().findViewById(R.id.message)).getText().toString());
        tapShown(R.id.yes_button);
        // the control is the till's last count: 80 € of cash
        assertEquals(0, new BigDecimal("80").compareTo(new ControleDeCaisse().getTheoriqueReglementType(especes).getTotalByDevise(euro)));
    }

    /** From the till's operations, 10 € brought in, then 5 € taken out for a purchase (its kind chosen in the popup): the till's cash goes 10 € up, then 5 € down. */
    @Test
    public void tillDepositAndWithdrawalThroughTheirScreens() throws Exception {
        long especes = ReglementType.getEspeceEntrantID();
        long euro = DeviseHolder.getCurrentId();
        // Cash held before the moves; both later checks are relative to it, so the test does not
        // depend on the demo's starting amount.
        BigDecimal before = new ControleDeCaisse().getTheoriqueReglementType(especes).getTotalByDevise(euro);
        open(new Intent(top(), RCEtatCaisseActivity.class));
        tap(top().getString(R.string.add_fond));
        // One 10 € note is the deposit.
        count("10 EUR", "1");
        shot("caisse_apport");
        tapShown(R.id.fond_de_caisse_validate);
        settle(20);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // the confirmation's time on screen
        settle(20);
        // After the deposit the theoretical cash is before + 10.
        assertEquals(0, before.add(new BigDecimal("10")).compareTo(new ControleDeCaisse().getTheoriqueReglementType(especes).getTotalByDevise(euro)));

        shot("caisse_apport_rapport");
        tap("OK"); // the report on the emulator printer; the operation's end closes the till's screen
        open(new Intent(top(), RCEtatCaisseActivity.class));
        tap(top().getString(R.string.take_fond));
        tapShown(R.id.btn_valider);
        // A first validation without a supplier is refused and shows this error, so the field is
        // filled before validating again.
        assertEquals("a purchase names its supplier", top().getString(R.string.operation_missing_fournisseur), ((TextView) root().findViewById(R.id.txtErreur)).getText().toString());
        ((TextView) root().findViewById(R.id.txtInputApportPrelevement)).setText("Boulangerie");
        // Second validation, now with a supplier typed, goes on to the count.
        tapShown(R.id.btn_valider);
        // One 5 € note is the withdrawal.
        count("5 EUR", "1");
        shot("caisse_prelevement");
        tapShown(R.id.fond_de_caisse_validate);
        settle(20);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // the confirmation's time on screen
        settle(20);
        shot("caisse_prelevement_rapport");
        // Deposit then withdrawal: before + 10 − 5 = before + 5.
        assertEquals(0, before.add(new BigDecimal("5")).compareTo(new ControleDeCaisse().getTheoriqueReglementType(especes).getTotalByDevise(euro)));
    }

    /** At closing, the cash row chosen for withdrawal, the choice brought back by the back key and the row chosen again: the cash is withdrawn once. */
    @Test
    public void closingWithdrawalTakenOnceAfterGoingBack() throws Exception {
        TerminalCaisseHolder caisse = TerminalCaisseHolder.getInstance();
        long especes = ReglementType.getEspeceEntrantID();
        // A 10 € deposit first, so the till holds cash to withdraw at closing.
        open(new Intent(top(), RCEtatCaisseActivity.class));
        tap(top().getString(R.string.add_fond));
        count("10 EUR", "1");
        tapShown(R.id.fond_de_caisse_validate);
        settle(20);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        settle(20);
        tap("OK");
        BigDecimal cash = new ControleDeCaisse().getTheoriqueReglementType(especes).getTotalByDevise(DeviseHolder.getCurrentId());
        assertTrue("cash in the till", cash.signum() > 0);
        // the closing's withdrawal goes to a till: this one
        LMBTiroirCaisse tiroir = caisse.getTiroirCaisse();
        tiroir.setData(LMBTiroirCaisse.PARAMS, GetterUtil.getJson(tiroir.getData(LMBTiroirCaisse.PARAMS))
                .put("id_tiroir_caisse_transfert_fermeture", tiroir.getKeyValue()));
        // Sums the amounts of all withdrawal-type moves. SQLite's TOTAL gives 0.0 rather than NULL
        // when no row matches, so the result always parses as a BigDecimal.
        String withdrawn = "SELECT TOTAL(montant) FROM tiroir_caisses_moves WHERE id_tiroir_caisse_move_type = " + TiroirCaisseMoveType.MOUVEMENT_TYPE.prelevement.getId();
        BigDecimal before = new BigDecimal(QueryExecutor.rawSelectValue(withdrawn));
        Caisse.open(top());
        follow();
        // Skips the first closing page and opens the control, where payment rows can be chosen for
        // withdrawal.
        tapShown(R.id.btn_ignorer);
        tapShown(R.id.btnControler);
        ((View) find(root(), ReglementType.get(especes).getLibelle()).getParent()).findViewById(R.id.toggleSelected).performClick();
        settle(5);
        // The back key brings the choice back; the row is then chosen again, which must not add a
        // second withdrawal.
        top().onBackPressed();
        settle(5);
        tapShown(R.id.btnControler);
        ((View) find(root(), ReglementType.get(especes).getLibelle()).getParent()).findViewById(R.id.toggleSelected).performClick();
        settle(5);
        tapShown(R.id.btnValidate);
        // Closing ends over several timed steps, so each round moves the looper clock by one
        // second. It loops up to 10 times, until the till is closed and the home screen is on top.
        for (int i = 0; i < 10 && (caisse.isTerminalOpen() || !(top() instanceof AccueilActivity)); i++) {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            settle(20);
            follow();
        }
        assertFalse("closed", caisse.isTerminalOpen());
        BigDecimal after = new BigDecimal(QueryExecutor.rawSelectValue(withdrawn));
        // The withdrawn total grows by exactly the cash held; taking it twice would give twice
        // that. abs() lets the check hold whichever sign the moves are stored with.
        assertEquals(0, cash.compareTo(after.subtract(before).abs()));

        // opened again, as the other jobs find the till
        Caisse.open(top());
        // Reopened with a 100 € float, the same steps as in the first test.
        follow();
        tapShown(R.id.btn_valider);
        count("20 EUR", "5");
        tapShown(R.id.fond_de_caisse_validate);
        for (int i = 0; i < 4 && !caisse.isTerminalOpen(); i++) {
            tapShown(R.id.btnIgnorerCheques, R.id.btn_ignorer, R.id.btnValidateControle);
        }
        assertTrue("opened", caisse.isTerminalOpen());
    }

    /** A sale of two T-shirts closed at the till is listed in the sales history and counted in the day's statistics. */
    @Test
    public void savedSaleInHistoryAndInTheDaysStatistics() throws Exception {
        // Registers a provider named AndroidKeyStore backed by the DeviceKeyStore class, so saving
        // a sale can find that key store. The null check adds it only once per JVM.
        if (java.security.Security.getProvider("AndroidKeyStore") == null) {
            java.security.Security.addProvider(new java.security.Provider("AndroidKeyStore", 1.0, "the device's key store") {{
                put("KeyStore.AndroidKeyStore", SalesRulesJobsTest.DeviceKeyStore.class.getName());
            }});
        }
        DocHolder.getInstance().clearCurrentDoc();
        // Article 1, quantity 2, added to a fresh current document, which becomes the sale.
        DocHolder.getInstance().addDocLineStdImpl(UIFront.getById(LMBArticle.class, 1L), new BigDecimal("2"), null);
        LMBVente vente = (LMBVente) DocHolder.getInstance().getCurrentDoc();
        vente.validate();
        vente.doSaveOrUpdate(true); // as the till's validation process finalises a new sale
        settle(20);

        open(new Intent(top(), HistoriqueActivity.class));
        shot("historique");
        // The two T-shirts come to 30,00 € in the history list.
        assertNotNull("the sale listed at its amount", find(top().findViewById(R.id.doc_list), "30,00 €"));
        open(new Intent(top(), StatistiqueActivity.class));
        shot("statistiques");
        ViewGroup caTtc = (ViewGroup) find(root(), top().getString(R.string.stat_activity_ca_ttc)).getParent();
        // The row labelled with the current hour, such as "14h", sits under the revenue block. Its
        // second child holds that hour's amount.
        ViewGroup hourRow = (ViewGroup) find(caTtc, new java.text.SimpleDateFormat("HH'h'").format(new java.util.Date())).getParent();
        assertEquals("30,00 €", ((TextView) hourRow.getChildAt(1)).getText().toString());
    }

    /** Two T-shirts sold to a client of the shop's client category: the client-category pie adds up to the day's revenue, the sale not counted again as undefined. */
    @Test
    public void clientCategoryPieCountsASaleOnce() throws Exception {
        // Same key store provider registration as in the sales history test.
        if (java.security.Security.getProvider("AndroidKeyStore") == null) {
            java.security.Security.addProvider(new java.security.Provider("AndroidKeyStore", 1.0, "the device's key store") {{
                put("KeyStore.AndroidKeyStore", SalesRulesJobsTest.DeviceKeyStore.class.getName());
            }});
        }
        android.database.sqlite.SQLiteDatabase db = fr.zalritia.core.database.DatabaseMaster.getInstance().getDatabase();
        // Category 7 and client 70 in it are written straight into the database, so the sale has a
        // client with a category.
        db.execSQL("INSERT INTO clients_categories (id_client_categorie, lib, actif) VALUES (?, ?, 1)", new Object[]{7, "Pro"});
        db.execSQL("INSERT INTO clients (id_client, nom_complet, id_client_categorie, actif) VALUES (?, ?, ?, 1)", new Object[]{70, "Martin", 7});
        DocHolder.getInstance().clearCurrentDoc();
        DocHolder.getInstance().addDocLineStdImpl(UIFront.getById(LMBArticle.class, 1L), new BigDecimal("2"), null);
        LMBVente vente = (LMBVente) DocHolder.getInstance().getCurrentDoc();
        vente.setClient(UIFront.getById(fr.zalritia.core.model.clients.LMBClient.class, 70L), false);
        vente.validate();
        vente.doSaveOrUpdate(true);
        settle(20);
        // The window runs from 24 hours before to one minute after now, so the sale just saved
        // falls inside it.
        java.util.Date end = new java.util.Date(System.currentTimeMillis() + 60_000), begin = new java.util.Date(end.getTime() - 86_400_000L);
        float pie = 0;
        // Adds up every slice of the client-category pie; a sale counted both in its category and
        // as undefined would make this sum exceed the revenue.
        for (fr.zalritia.commons.activities.statistiques.StatistiqueDataDb.StatResultDb slice : new fr.zalritia.commons.activities.statistiques.StatistiqueDataDb.StatCAClients().executeForDates(java.util.Arrays.asList(begin, end))) pie += slice.getResult();
        // Revenue over the same window, from the statistic's own SQL request.
        float revenue = GetterUtil.getFloat(QueryExecutor.rawSelectValue(new fr.zalritia.commons.activities.statistiques.StatistiqueDataDb.StatCA_HT().generateRequest(begin, end)));
        assertTrue("a sale made", revenue > 0);
        // Float sums, compared within 0.01.
        assertEquals(revenue, pie, 0.01f);
    }

    /** A sale's print popup, turned while it shows its options and again on the ticket's page: the options of that sale come back each time. */
    @Test
    public void printPopupTurnedShowsTheSalesOptionsAgain() throws Exception {
        if (java.security.Security.getProvider("AndroidKeyStore") == null) {
            java.security.Security.addProvider(new java.security.Provider("AndroidKeyStore", 1.0, "the device's key store") {{
                put("KeyStore.AndroidKeyStore", SalesRulesJobsTest.DeviceKeyStore.class.getName());
            }});
        }
        DocHolder.getInstance().clearCurrentDoc();
        DocHolder.getInstance().addDocLineStdImpl(UIFront.getById(LMBArticle.class, 1L), new BigDecimal("2"), null);
        LMBVente vente = (LMBVente) DocHolder.getInstance().getCurrentDoc();
        vente.validate();
        vente.doSaveOrUpdate(true);
        settle(20);
        // Opens the print popup for the saved sale, then follows it onto the screen stack.
        fr.zalritia.commons.popup.print.PrintTicketPopupActivity.open(top(), vente);
        follow();
        // Picks the ticket option, which leads to the ticket's page with its print button.
        tap(top().getString(R.string.ticket_de_caisse));
        assertNotNull("the ticket's page", root().findViewById(R.id.btn_print));
        for (int turn = 0; turn < 2; turn++) {
            // Recreating the top activity stands for a rotation. It is done twice, and each time
            // the gift-ticket option must come back.
            opened.get(opened.size() - 1).recreate();
            // Waits up to 100 rounds for the option to be drawn again after recreation.
            for (int i = 0; i < 100 && find(root(), top().getString(R.string.ticket_cadeau)) == null; i++) settle(1);
            shot("impression_tournee");
            assertNotNull("the options again", find(root(), top().getString(R.string.ticket_cadeau)));
        }
        // The title still carries the sale's barcode, so the options shown belong to the same
        // sale.
        assertTrue(((TextView) root().findViewById(R.id.txt_title)).getText().toString().contains(vente.getCodeBarre()));
    }

    /** The maintenance tests menu opens its database viewer on the shop's first table. */
    @Test
    public void maintenanceMenuOpensItsEntries() throws Exception {
        // Opens the maintenance tests menu directly by its class.
        open(new Intent(top(), fr.zalritia.rovercash.maintenance.RCTestsMenu.class));
        shot("maintenance");
        tap("Voir la base de données");
        shot("maintenance_bdd");
        // the first table of the shop chosen, with its row count
        assertNotNull(find(root(), "am_blcs"));
        // The row count shown for that first table is zero.
        assertNotNull(find(root(), "0 ligne"));
    }

    /** The maintenance menu's backups: a picked file that is no till database, put in place of the shop's, fails; the till goes on with an open database. */
    @Test
    public void maintenanceReplaceWithAForeignFileLeavesAnOpenDatabase() throws Exception {
        // A real SQLite file whose only table is unrelated, so it is readable but holds no till
        // schema.
        File foreign = new File(top().getCacheDir(), "autre.db");
        android.database.sqlite.SQLiteDatabase other = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(foreign, null);
        other.execSQL("CREATE TABLE notes (texte TEXT)");
        other.close();
        open(new Intent(top(), fr.zalritia.rovercash.maintenance.RCTestsMenu.class));
        find(root(), "Sauvegardes").performClick();
        // Clicking the backups entry starts a document picker; its intent is answered below with a
        // picked file.
        Intent chooser = Shadows.shadowOf(top()).getNextStartedActivity();
        Shadows.shadowOf(top()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fautre.db")));
        settle(5);
        tap("REMPLACER");
        // not found where the chooser said: its path typed in the prompt
        ((TextView) root().findViewById(R.id.input)).setText(foreign.getPath());
        tap("Valider");
        // The restore runs in the background; this waits up to 200 rounds for its failure toast.
        // String.valueOf turns a missing toast into "null", which fails startsWith instead of
        // throwing.
        for (int i = 0; i < 200 && !String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith("Exception restore"); i++) settle(1);
        assertTrue("failure shown", String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith("Exception restore"));
        // After the failed replacement the shop's database must still be open.
        assertTrue(fr.zalritia.core.database.DatabaseMaster.getInstance().isOpen());
    }

    /** The demo base built for the demo packages: its file goes without the update level of the base it was made from. */
    @Test
    public void demoBaseFileGoesWithoutItsUpdateLevel() throws Exception {
        boolean[] done = new boolean[1];
        // Generation runs asynchronously; the callback sets the flag, which is polled for up to
        // 200 rounds.
        new fr.zalritia.commons.process.BaseDemoGenerationProcess().start(top(), () -> done[0] = true);
        for (int i = 0; i < 200 && !done[0]; i++) settle(1);
        assertTrue("base made", done[0]);
        // The generated file is opened read-only, apart from the app's own database, and closed in
        // the finally block whatever the assertion's result.
        android.database.sqlite.SQLiteDatabase base = android.database.sqlite.SQLiteDatabase.openDatabase(
                fr.zalritia.commons.process.DemoGenerationProcess.DEMO_PATH + "/base.db", null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        try {
            // No row may carry the update-level key in the generated base.
            assertEquals(0, android.database.DatabaseUtils.queryNumEntries(base, "entreprise_configurations", "configuration_key = 'entreprise_update_level'"));
        } finally {
            base.close();
        }
    }

    /** The maintenance tool choosing the demo databases' tables and config keys, its view asked for a second time: both lists are shown again. */
    @Test
    public void demoGenerationWindowShownAgainListsTablesAndConfigs() throws Exception {
        // Built by reflection: getDeclaredConstructor with setAccessible reaches the constructor
        // whatever its access.
        java.lang.reflect.Constructor<?> make = Class.forName("fr.zalritia.commons.maintenance.DemoBddGenerationWindow").getDeclaredConstructor(Activity.class);
        make.setAccessible(true);
        fr.zalritia.commons.maintenance.TestWindow window = (fr.zalritia.commons.maintenance.TestWindow) make.newInstance(top());
        // The first call builds the view; the second must still give grids with adapters set.
        window.getView();
        View again = window.getView();
        assertNotNull("tables", ((android.widget.GridView) again.findViewById(R.id.generate_demo_list_tables)).getAdapter());
        assertNotNull("config keys", ((android.widget.GridView) again.findViewById(R.id.generate_demo_list_configs)).getAdapter());
    }

    // ---- driving helpers

    private Activity top() {
        // The activity of the last controller opened, which is the screen under test.
        return opened.get(opened.size() - 1).get();
    }

    /**
     * The intent must name its component, since the activity class is loaded from its class name.
     * setup() takes the activity through create, start and resume and makes it visible.
     */
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        opened.add(Robolectric.buildActivity(cls, intent).setup());
        settle(20);
    }

    /**
     * Starts recorded by the application are checked first, then those of the top activity. Each
     * one found is opened and the method recurses until none is left. If nothing was started and
     * the top activity is finishing, it is removed and destroyed, always keeping the first screen,
     * so the screen beneath becomes top.
     */
    private void follow() throws Exception {
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) next = Shadows.shadowOf(top()).getNextStartedActivity();
        if (next != null) {
            open(next);
            follow();
        } else if (top().isFinishing() && opened.size() > 1) {
            opened.remove(opened.size() - 1).pause().stop().destroy();
            settle(5);
            follow();
        }
    }

    /**
     * A view may appear only after pending work, so the search is retried up to 20 times, each
     * time settling and following new activities. Then the nearest clickable ancestor is clicked,
     * since the text often sits in a child that takes no clicks.
     */
    private void tap(String text) throws Exception {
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
        // The label's parent row holds the input, and every EditText in that row gets the count.
        ViewGroup line = (ViewGroup) find(root(), label).getParent();
        for (int i = 0; i < line.getChildCount(); i++) {
            if (line.getChildAt(i) instanceof android.widget.EditText) ((TextView) line.getChildAt(i)).setText(n);
        }
        settle(5);
    }

    /**
     * Clicks the first touchable view whose id is among ids and that is shown, so one call can
     * pass whichever step button a screen offers. If none matches, the test fails naming the first
     * id.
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
     * A showing dialog is searched instead of the activity beneath it, so helpers reach popups
     * first.
     */
    private View root() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /**
     * Depth-first search in child order, skipping views that are not VISIBLE together with all
     * their children. It matches TextView text trimmed and ignoring case and returns the first
     * hit, or null.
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
        // Bitmap.createBitmap rejects zero sizes, so an unlaid-out view still gives a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/day_" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Each round runs the main looper's pending tasks, then sleeps 25 ms so background threads can
     * post results. The final idle runs whatever they posted during the last sleep.
     */
    private static void settle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }
}
