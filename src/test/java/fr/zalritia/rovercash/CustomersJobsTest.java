/*
 * Drives customer, quote, order, click-and-collect, characteristic, marketing-popup and
 * third-party loyalty flows on the demo shop under Robolectric, then checks screens, toasts and
 * database row counts. Each test starts from setUp, which opens the demo shop, wires the injector,
 * clears cached features, sets the orientation mode and makes seller 1 current. Tests open screens
 * through open, which records each controller so tearDown can destroy them all. Views are found by
 * their visible text with byText, tap climbs to the nearest clickable ancestor, and settle pumps
 * the main looper against wall-clock time so posted and delayed UI work runs. State is shared
 * through singletons such as DocHolder and VendeurHolder and through the demo database, which
 * tests also change directly.
 */
package fr.zalritia.rovercash;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigDecimal;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.commons.graphics.view.input.InputGenerator;
import fr.zalritia.commons.process.amProcess.AMInterraction;
import fr.zalritia.core.CoreInjector;
import fr.zalritia.core.connecteurs.esb2.factory.animation_marketing.AMEffetTypeFactory;
import fr.zalritia.core.connecteurs.esb2.factory.catalogue.LMBCaracteristiqueFactory;
import fr.zalritia.core.connecteurs.esb2.factory.configuration.LMBModeLivraisonFactory;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.document.LMBModeLivraison;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.DemoShop;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.clients.ClientTierce;
import fr.zalritia.core.model.clients.ClientTierceFideliteUtils;
import fr.zalritia.core.model.clients.CompteFideliteClientTierce;
import fr.zalritia.core.model.fidelity.fidelityDetails.DetailFidelite;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.model.clients.ClientUtils;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.rovercash.tablet.ui.activity.ClientsActivity;
import fr.zalritia.rovercash.tablet.ui.activity.RCDevisActivity;
import fr.zalritia.rovercash.tablet.ui.activity.clickAndCollect.ClickAndCollectActivity;
import fr.zalritia.rovercash.tablet.ui.activity.accueil.CycleDeCommandeActivity;
import fr.zalritia.rovercash.tablet.ui.activity.accueil.AccueilActivity;
import fr.zalritia.rovercash.tablet.ui.activity.client.FicheClientActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Customers, quotes, orders and click & collect, driven through the app's own screens on the demo shop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-rFR-w1024dp-h768dp-land")
public class CustomersJobsTest {

    /**
     * Controllers of every activity started by open, in opening order; tearDown walks it
     * backwards, so a screen is destroyed before the one opened ahead of it.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The shop is opened before CoreInjector.init, and both run again before every test.
        DemoShop.open(app);
        CoreInjector.init(app, new RCInjector());
        // features read afresh for this shop, as on the app's switch of shop
        fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites.clearAll();
        // as the app's init tasks do on this tablet screen
        fr.zalritia.core.CommonsCore.updateOrientationMode(app);
        // Seller 1 is loaded from the demo database and made current, so screens that need a
        // seller have one from the start.
        VendeurHolder.getInstance().setCurrentVendeur(UIFront.getById(LMBVendeur.class, 1L));
    }

    @After
    public void tearDown() {
        // Backwards loop; pause, stop, destroy follows the lifecycle order after setup's create,
        // start and resume.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
        // setClass changes the given intent itself, so an intent taken from getNextStartedActivity
        // is pointed at cls before launch; setup runs create, start, resume and makes the window
        // visible.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup();
        opened.add(controller);
        // Half a second of looper pumping lets work posted during creation, such as loads and
        // adapter fills, finish before the caller inspects the screen.
        settle(500);
        return controller.get();
    }

    private static void settle(long ms) throws InterruptedException {
        // Runs until wall-clock time passes end, sleeping 20 ms per round, so a 500 ms call makes
        // at most about 25 rounds; each round runs ready tasks, then moves the paused looper clock
        // 100 ms ahead, letting delayed messages of up to roughly 2.5 s of looper time fire.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Width and height are raised to at least 1 because createBitmap throws on a zero size,
        // which a view that was never laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs returns false when the folder already exists; the result is ignored, and a
        // missing folder then fails at the stream below.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The view whose text is the given one, visible, as a user sees it. */
    static View byText(View view, String text) {
        // A hidden or gone view cuts off its whole subtree, so text inside a hidden container is
        // never matched even if the child itself is visible.
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares characters with the view's CharSequence, so styled text matches;
        // the match is exact, case and spaces included.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first, children in index order, so the first match in layout order wins
                // when several views share the text.
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Null when nothing matches; type and tap dereference the result, so a missing label fails
        // there with a NullPointerException.
        return null;
    }

    /**
     * Depth-first pre-order search that, unlike byText, ignores visibility; the start view itself
     * counts when it has the class.
     */
    private static <T extends View> T first(View view, Class<T> cls) {
        if (cls.isInstance(view)) return cls.cast(view);
        // The instanceof check sits in the loop condition, so a leaf view skips the loop and
        // yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) return found;
        }
        return null;
    }

    /** Types into the input of the form line titled label. */
    private static void type(Activity activity, String label, String value) {
        // Relies on the label and its input sharing a parent: the label's parent is searched and
        // its first EditText gets the value, so a parent holding several inputs fills only the
        // first.
        first((View) byText(activity.getWindow().getDecorView(), label).getParent(), EditText.class).setText(value);
    }

    private static void tap(Activity activity, String text) throws InterruptedException {
        // The text view found is often not clickable itself; climbing up reaches the row or button
        // that handles the click, and fails at the root if none does.
        View view = byText(activity.getWindow().getDecorView(), text);
        while (!view.isClickable()) view = (View) view.getParent();
        // The click is followed by 500 ms of settling, so any screen change or toast it posts has
        // happened when tap returns.
        view.performClick();
        settle(500);
    }

    @Test
    public void customerCreatedAnEmptyRequiredFieldRefused() throws Exception {
        ClientUtils.storeClient(null);
        ClientsActivity activity = open(ClientsActivity.class, new Intent());
        String prenom = activity.getString(R.string.hint_prenom);
        type(activity, activity.getString(R.string.hint_nom), "Lefebvre");
        tap(activity, activity.getString(R.string.valider_la_creation));
        // Only the last name is filled, so validation stops on the first name: the toast is
        // required_input filled with the first-name hint, and no Lefebvre row is written.
        assertEquals(activity.getString(R.string.required_input, prenom), ShadowToast.getTextOfLatestToast());
        assertEquals(0, QueryExecutor.getCountOf("clients", "nom = 'Lefebvre'"));

        type(activity, prenom, "Léa");
        type(activity, activity.getString(R.string.phone), "0611223344");
        tap(activity, activity.getString(R.string.valider_la_creation));
        // With first name and phone added, exactly one row holds all three values, with actif
        // stored as the text 'true'.
        assertEquals(1, QueryExecutor.getCountOf("clients", "nom = 'Lefebvre' AND prenom = 'Léa' AND tel1 = '0611223344' AND actif = 'true'"));
    }

    @Test
    public void customerFoundAndCardShowsHistory() throws Exception {
        // A validated sale of one unit of article 1 for client 1 gives the customer card a history
        // line to show.
        LMBClient marie = UIFront.getById(LMBClient.class, 1L);
        DocHolder.getInstance().setCurrentClient(marie);
        LMBArticle article = UIFront.getById(LMBArticle.class, 1L);
        DocHolder.getInstance().addDocLineStdImpl(article, BigDecimal.ONE, null);
        LMBVente vente = (LMBVente) DocHolder.getInstance().getCurrentDoc();
        vente.validate();

        ClientUtils.storeClient(null);
        ClientsActivity clients = open(ClientsActivity.class, new Intent());
        EditText nom = clients.findViewById(R.id.inputNom);
        nom.setText("Dupont");
        // Sending IME_ACTION_DONE starts the search as the keyboard's done key would; setting the
        // text alone does not trigger it here.
        nom.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(500);
        ListView found = clients.findViewById(R.id.annuaire_recherche_liste_clients);
        // Exactly one directory result for "Dupont".
        assertEquals(1, found.getAdapter().getCount());
        screenshot(clients, "clients-found");
        // The result row shows the last name upper-cased before the first name.
        tap(clients, "DUPONT Marie");
        clients.findViewById(R.id.layout_fiche_complete).performClick();
        // Robolectric records the intent fired by the full-card button without starting it, so
        // open launches the card from that intent.
        Intent card = shadowOf(clients).getNextStartedActivity();
        FicheClientActivity fiche = open(FicheClientActivity.class, card);
        tap(fiche, fiche.getString(R.string.historique));
        screenshot(fiche, "fiche-client");
        // The history tab lists the label of the article sold above.
        assertNotNull(byText(fiche.getWindow().getDecorView(), article.getLibelle()));
    }

    /** The home screen on a basket of the demo's first article for Marie Dupont. */
    private AccueilActivity basketForMarie() throws Exception {
        // Client 1 with two units of article 1, which both land on a single basket line.
        DocHolder.getInstance().setCurrentClient(UIFront.getById(LMBClient.class, 1L));
        DocHolder.getInstance().addDocLineStdImpl(UIFront.getById(LMBArticle.class, 1L), new BigDecimal("2"), null);
        return open(AccueilActivity.class, new Intent());
    }

    @Test
    public void quoteFromBasket() throws Exception {
        AccueilActivity accueil = basketForMarie();
        // Opens the basket's options menu, where the transform entries are tapped by their text.
        accueil.findViewById(R.id.panier_options).performClick();
        settle(300);
        tap(accueil, accueil.getString(R.string.transform_into_devis));
        assertTrue(DocHolder.getInstance().isDevis());
        // One press of the action button makes the quote valid and turns the button into accept.
        accueil.findViewById(R.id.btn_action).performClick();
        settle(300);
        // ready: valid, for the customer to accept
        LMBDevis devis = (LMBDevis) DocHolder.getInstance().getCurrentDoc();
        assertEquals(LMBDevis.DevisStatut.valide, devis.getStatut());
        assertEquals(accueil.getString(R.string.devis_action_accepter), ((TextView) accueil.findViewById(R.id.btn_action)).getText().toString());
        // One quote row for client 1 and one content line, since the two units share a line.
        assertEquals(1, QueryExecutor.getCountOf("devis", "id_client = 1 AND id_devis = " + devis.getKeyValue()));
        assertEquals(1, QueryExecutor.getCountOf("devis_contenu", "id_devis = " + devis.getKeyValue()));
    }

    @Test
    public void quoteMadeInGestionDesDevisTakesEachArticleOnceAtItsPriceAndIsListedWithItsTotal() throws Exception {
        RCDevisActivity quotes = open(RCDevisActivity.class, new Intent());
        // Generating a quote launches the home screen on a new quote, which is opened from the
        // recorded intent.
        tap(quotes, "Générer le devis");
        AccueilActivity accueil = open(AccueilActivity.class, shadowOf(quotes).getNextStartedActivity());
        tap(accueil, "Jean droit");
        tap(accueil, "Short coton");
        LMBDevis devis = (LMBDevis) DocHolder.getInstance().getCurrentDoc();
        // Each article tapped once gives two content lines of quantity 1; CAST makes the
        // comparison numeric whatever form qte is stored in.
        assertEquals(2, QueryExecutor.getCountOf("devis_contenu", "id_devis = " + devis.getKeyValue() + " AND CAST(qte AS REAL) = 1"));
        // compareTo ignores scale, so 88.9 and 88.90 both pass; with one line at 59,90 € the other
        // line must come to 29,00 €.
        assertEquals(0, new BigDecimal("88.90").compareTo(devis.getMontantTTC()));
        assertNotNull("the basket's line", byText(accueil.getWindow().getDecorView(), "Prix total : 59,90 €"));
        // The customer is set before marking the quote ready, so the list can show the name.
        DocHolder.getInstance().setCurrentClient(UIFront.getById(LMBClient.class, 1L));
        tap(accueil, accueil.getString(R.string.devis_action_pret));
        quotes = open(RCDevisActivity.class, new Intent());
        // The list is filtered by tapping the valid status, then the row is checked for number,
        // customer, status and total in French format.
        tap(quotes, accueil.getString(R.string.status_devis_valide));
        for (String text : new String[]{"DEV-1", "Marie Dupont", accueil.getString(R.string.status_devis_valide), "88,90 €"}) {
            assertNotNull(text + " in the list", byText(quotes.findViewById(R.id.lst_view_devis), text));
        }
    }

    @Test
    public void orderFromBasket() throws Exception {
        // Enables recording new customer orders before the basket is turned into an order.
        RoverCashVariableInstance.ENREGISTRER_NOUVELLE_COMMANDES_CLIENTS.set(true);
        AccueilActivity accueil = basketForMarie();
        accueil.findViewById(R.id.panier_options).performClick();
        settle(300);
        // Transforming writes one order row for client 1 and one content line for the two units.
        tap(accueil, accueil.getString(R.string.transform_into_cmd));
        LMBCommande commande = (LMBCommande) DocHolder.getInstance().getCurrentDoc();
        assertEquals(1, QueryExecutor.getCountOf("commandes", "id_client = 1 AND id_commande = " + commande.getKeyValue()));
        assertEquals(1, QueryExecutor.getCountOf("commandes_contenu", "id_commande = " + commande.getKeyValue()));
        // "next" goes on to the order cycle, from its delivery mode
        accueil.findViewById(R.id.btn_action).performClick();
        settle(300);
        // The action button launches the order cycle; the recorded intent must name
        // CycleDeCommandeActivity.
        Intent cycle = shadowOf(accueil).getNextStartedActivity();
        assertEquals(CycleDeCommandeActivity.class.getName(), cycle.getComponent().getClassName());
        CycleDeCommandeActivity cycleActivity = open(CycleDeCommandeActivity.class, cycle);
        // The cycle counts units, not lines: one line of quantity 2 shows "2".
        assertEquals("2", ((TextView) cycleActivity.findViewById(R.id.txt_nb_articles)).getText().toString());
    }

    @Test
    public void orderCycleOpenedWithNoCurrentOrderClosesWithoutCrash() throws Exception {
        DocHolder.getInstance().clearCurrentDoc();
        // With no current document the cycle screen calls finish during setup instead of throwing.
        assertTrue(open(CycleDeCommandeActivity.class, new Intent()).isFinishing());
    }

    @Test
    public void orderDepositImposedAtThirtyPercentIsThirtyPercentInAThreeDecimalCurrency() throws Exception {
        // Deposit imposed at 30 percent of the order total.
        RoverCashVariableInstance.IMPOSER_PAIEMENT_ACOMPTE.set(true);
        RoverCashVariableInstance.IMPOSER_PAIEMENT_ACOMPTE_VALUE.set(new BigDecimal("30"));
        // Writes delivery mode 1, a pickup, which the order below uses.
        new LMBModeLivraisonFactory().update(new org.json.JSONObject("{id_livraison_mode:1,lib:'Retrait',type:'enlevement'}"));
        DocHolder.getInstance().setCurrentClient(UIFront.getById(LMBClient.class, 1L));
        DocHolder.getInstance().addDocLineStdImpl(UIFront.getById(LMBArticle.class, 1L), new BigDecimal("2"), null);
        // The basket is turned into an order, given delivery mode, store and stock 1, saved and
        // made current before the cycle screen reads it.
        LMBCommande commande = LMBCommande.tranformIntoCommande(DocHolder.getInstance().getCurrentDoc());
        commande.setModeLivraison(UIFront.getById(LMBModeLivraison.class, 1L));
        commande.setMagasinLivraisonID(1L);
        commande.setIdStockDepart(1L);
        commande.doSaveOrUpdate(true);
        DocHolder.getInstance().setCurrentDocument(commande);
        LMBDevise dinar = LMBDevise.getCurrentDevise();
        // The current currency is switched to three decimals; the finally block puts back two so
        // later tests format prices as before.
        dinar.setData(LMBDevise.NB_DECIMALS, 3);
        try {
            CycleDeCommandeActivity cycle = open(CycleDeCommandeActivity.class, new Intent());
            settle(500);
            // The expected text goes through the same display helper, so the field must hold 30
            // percent of the total at three decimals, e.g. a total of 10.00 gives 3.000 before
            // formatting.
            assertEquals(LMBPriceDisplay.getDisplayablePriceWithDevise(commande.getMontantTTC().multiply(new BigDecimal("0.30"))),
                    ((EditText) cycle.findViewById(R.id.edt_montant_commande)).getText().toString());
        } finally {
            dinar.setData(LMBDevise.NB_DECIMALS, 2);
        }
    }

    @Test
    public void clickAndCollectListShowsTheOrders() throws Exception {
        DocHolder.getInstance().setCurrentClient(UIFront.getById(LMBClient.class, 1L));
        DocHolder.getInstance().addDocLineStdImpl(UIFront.getById(LMBArticle.class, 1L), BigDecimal.ONE, null);
        // The returned order is not kept; the list is expected to find it through the database.
        LMBCommande.tranformIntoCommande(DocHolder.getInstance().getCurrentDoc());
        // The screen is started with an empty extras bundle rather than no extras.
        ClickAndCollectActivity list = open(ClickAndCollectActivity.class, new Intent().putExtras(new android.os.Bundle()));
        // The grid, found as the first GridView on screen, holds exactly the one order created
        // above.
        assertEquals(1, first(list.getWindow().getDecorView(), GridView.class).getAdapter().getCount());
        assertNotNull(byText(list.getWindow().getDecorView(), "Marie Dupont"));
    }

    @Test
    public void customerPeriodCharacteristicSavedThenReopened() throws Exception {
        // Writes characteristic 9, an active period-type characteristic for customers.
        new LMBCaracteristiqueFactory().update(new org.json.JSONObject("{id_carac:9,lib:'Abonnement',type:'period',usage:'client',actif:1}"));
        LMBCaracteristique carac = UIFront.getById(LMBCaracteristique.class, 9L);
        LMBClient marie = UIFront.getById(LMBClient.class, 1L);
        Application app = RuntimeEnvironment.getApplication();
        // Builds Marie's input for it and saves with a null argument; generating the field again
        // must then succeed on the stored value.
        InputGenerator.generateField(app, LINE_STYLE.CLIENT_DATA, carac, marie).save(null);
        // the form opened again on the saved period
        assertNotNull(InputGenerator.generateField(app, LINE_STYLE.CLIENT_DATA, carac, marie));
    }

    /** A marketing animation asking the client's address, on Marie Dupont's basket: the address typed in its popup is saved as hers. */
    @Test
    public void animationAskingTheAddressSavesTheClientsAddress() throws Exception {
        AccueilActivity accueil = basketForMarie();
        // Effect type 1 asks for the address; the animation line created by the current document
        // with arguments 1, 1, 1 is inserted so the popup manager finds it.
        new AMEffetTypeFactory().write(new org.json.JSONObject("{id_am_effet_type:1,ref_am_effet_type:'ASK_ADRESSE',lib:'Adresse',actif:1}"));
        QueryExecutor.insert(DocHolder.getInstance().getCurrentDoc().createAMLine(1, 1, 1, new org.json.JSONObject()));
        // Started with a null end callback, since this test only checks what is saved.
        new AMInterraction.AMPopupsManager(null).start(accueil);
        settle(300);
        Dialog popup = ShadowDialog.getLatestDialog();
        View address = byText(popup.getWindow().getDecorView(), accueil.getString(R.string.hint_adresse));
        assertNotNull("the address line", address);
        // The address is typed into the first input sharing a parent with the address hint.
        first((View) address.getParent(), EditText.class).setText("3 rue des Lilas");
        popup.findViewById(R.id.yes_button).performClick();
        settle(300);
        // Confirming writes the address onto client 1's row.
        assertEquals(1, QueryExecutor.getCountOf("clients", "id_client = 1 AND adresse = '3 rue des Lilas'"));
    }

    /** A marketing animation asking the client's mail, closed unanswered on Marie Dupont's basket: the popups end, for the sale to go on. */
    @Test
    public void animationPopupClosedUnansweredEndsThePopups() throws Exception {
        AccueilActivity accueil = basketForMarie();
        new AMEffetTypeFactory().write(new org.json.JSONObject("{id_am_effet_type:1,ref_am_effet_type:'ASK_EMAIL',lib:'Mail',actif:1}"));
        QueryExecutor.insert(DocHolder.getInstance().getCurrentDoc().createAMLine(1, 1, 1, new org.json.JSONObject()));
        // One-element array so the lambda, which needs an effectively final variable, can record
        // that the end callback ran.
        boolean[] ended = new boolean[1];
        new AMInterraction.AMPopupsManager(() -> ended[0] = true).start(accueil);
        settle(300);
        // Cancel closes the popup unanswered; the callback must still run.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        settle(300);
        assertTrue(ended[0]);
    }

    /** A sale for a third-party loyalty account that has earlier gains: the ticket's gain is the sale's points, not the account's lifetime gain. */
    @Test
    public void thirdPartyLoyaltyGainIsTheSalesPoints() throws Exception {
        // Port 0 lets the system pick a free loopback port; the handler answers every path with
        // one account: balance 130, lifetime gain 530, spending 400.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] answer = "{\"id\":3,\"id_client\":1,\"solde_points\":\"130\",\"cumul_gain_points\":\"530\",\"cumul_depenses_points\":\"400\"}".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            // Points the loyalty server config at the local server's chosen port.
            RoverCashVariableInstance.FID_FID_SERVEUR_CONFIG.set(new org.json.JSONObject("{url:'http://127.0.0.1:" + server.getAddress().getPort() + "',login:'caisse',password:'caisse'}"));
            ClientTierce client = new ClientTierce();
            client.setData("id_client", 1L);
            // The local account holds balance 120 and gain 520, ten below the server's answer on
            // both.
            client.setFideliteCompte(new CompteFideliteClientTierce(new org.json.JSONObject("{id:3,id_client:1,solde_points:'120',cumul_gain_points:'520',cumul_depenses_points:'400'}")));
            DocHolder.getInstance().setCurrentClient(UIFront.getById(LMBClient.class, 1L));
            DocHolder.getInstance().addDocLineStdImpl(UIFront.getById(LMBArticle.class, 1L), BigDecimal.ONE, null);
            LMBVente vente = (LMBVente) DocHolder.getInstance().getCurrentDoc();
            vente.validate();
            DetailFidelite.TierceDetailFidelite[] earned = new DetailFidelite.TierceDetailFidelite[1];
            ClientTierceFideliteUtils.earnClientFideliteTierce(RuntimeEnvironment.getApplication(), client, vente, new ClientTierceFideliteUtils.EarnCompteFideliteTierceListener() {
                public void onSuccess(DetailFidelite.TierceDetailFidelite detailFidelite) { earned[0] = detailFidelite; }
                public void onFailed(int codeErreur, String messageErreur) { }
            });
            // The call answers through its listener, so the looper is pumped in 50 ms rounds, at
            // most 100, until onSuccess fills the slot.
            for (int i = 0; i < 100 && earned[0] == null; i++) settle(50);
            assertNotNull(earned[0]);
            // Gain is 530 minus 520, 10 points, not the lifetime 530; new balance is 120 plus 10,
            // 130.
            assertEquals(0, BigDecimal.TEN.compareTo(earned[0].getEarnPoints()));
            assertEquals(0, new BigDecimal("130").compareTo(earned[0].getNewSolde()));
        } finally {
            // Stops at once, with no wait for exchanges, even when an assertion failed.
            server.stop(0);
        }
    }
}
