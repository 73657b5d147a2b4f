/*
 * Drives the till app end to end under Robolectric, acting only through taps and typing on visible
 * text or view ids. Each test starts from the demo shop that demoShop reaches, then checks
 * screens, toasts, the printed ticket and stored documents. The helpers keep a stack of activity
 * controllers, each paired with the intent that started it. tap, type and follow push the
 * activities the app starts, and they pop those that finish, handing their results back. settle
 * runs the main looper and gives background threads time between steps, and root makes a showing
 * dialog take precedence over the front activity.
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import fr.zalritia.commons.activities.login.LoginActivity;
import fr.zalritia.commons.popup.PopUpPrintEmulator;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internet.httpRequest.RCHttpRequestNew;
import fr.zalritia.core.printer.printers.LMBEmulatorTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.rovercash.tablet.ui.activity.accueil.AccueilActivity;
import standin.backoffice.BackOfficeStandIn;

import static org.junit.Assert.*;

/** The till's jobs on the demo shop, driven through the app's own screens as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1024dp-h768dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // draws the ticket; a sandbox apart from the core tests, which the app's statics would disturb
public class TillJobsTest {

    /**
     * Local servers started for each test; their URLs go into the system properties set below, and
     * close stops them.
     */
    private BackOfficeStandIn servers;
    /**
     * Stack of activities the test has brought up, with the front one last. It and started always
     * change together, so the same index gives an activity and the intent that started it; follow
     * needs that intent to hand back a result.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void demoShop() throws Exception {
        servers = new BackOfficeStandIn("DEMO-TEST").start();
        // Points the demo list and licence requests at the local servers.
        System.setProperty("rovercash.demos.url", servers.getDemoListUrl());
        System.setProperty(RCHttpRequestNew.URL_PROPERTY, servers.getLicenceCentreUrl());
        // Runs the androidx lifecycle initializer provider, so code that observes the process
        // lifecycle finds it set up.
        Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class);
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so permission checks pass without a
        // prompt.
        Shadows.shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // the app's init tasks run once per process (sandbox) while each test has fresh settings: the screen mode they set
        CommonsCore.updateOrientationMode(app);
        // The launcher activity becomes the bottom entry of the stack, and follow never pops that
        // entry.
        open(new Intent(Intent.ACTION_MAIN).setClassName(app, RoverCashFirstActivity.class.getName()));
        // the first-start slides come only on the first launch that this test JVM sees
        for (int i = 0; i < 40 && find(root(), "Démo") == null; i++) {
            if (find(root(), "Suivant") != null) {
                tap("Suivant");
            }
            settle();
            follow();
        }
        tap("Démo");
        tap("Démarrer la démo");
        assertTrue(top() instanceof AccueilActivity);
    }

    @After
    public void close() {
        // Controllers are destroyed from the front one down, in the reverse of the order they were
        // stacked in.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        servers.stop();
        // Cleared because later tests run in the same process and would otherwise reach servers
        // that are already stopped.
        System.clearProperty("rovercash.demos.url");
        System.clearProperty(RCHttpRequestNew.URL_PROPERTY);
    }

    @Test
    public void sellerLogsInWithHisPinAndAWrongPinIsRefused() throws Exception {
        // the demo logs its first seller in by itself; the login screen is the one the app opens for a seller
        assertEquals("Claire", VendeurHolder.getInstance().getCurrent().getPseudo());
        // Opens the login screen through the app's own start call, and follow pushes the activity
        // it started.
        LoginActivity.open(top(), false);
        follow();
        Activity login = top();
        android.widget.Spinner sellers = login.findViewById(R.id.portable_vendeur_login);
        // Index 1 picks the second seller in the list; settle lets the selection listener run
        // before the code is typed.
        sellers.setSelection(1);
        settle();
        // type presses Done, so the wrong code is checked at once: the login screen stays in
        // front, a toast appears, and the first seller stays current.
        type(R.id.portable_vendeur_password, "1234");
        assertSame(login, top());
        assertEquals("Code incorrect", ShadowToast.getTextOfLatestToast());
        assertEquals("Claire", VendeurHolder.getInstance().getCurrent().getPseudo());
        ((TextView) login.findViewById(R.id.portable_vendeur_password)).setText("5678");
        tap("Connexion");
        assertTrue(login.isFinishing());
        assertEquals("Paul", VendeurHolder.getInstance().getCurrent().getPseudo());
    }

    @Test
    public void firstSaleWithADiscountPaidCashGivesChangePrintsAndIsInTheTill() throws Exception {
        // Two T-shirts at 15,00 each. The discount is opened from the line showing 15,00, and the
        // ticket lists it under the white one, so the total is 15,00 − 1,50 + 15,00 = 28,50.
        tap("T-shirt blanc");
        tap("T-shirt noir");
        tap("Prix total : 15,00 €");
        tap("Remise");
        tap("R10 - Remise 10 %");
        tap(R.id.phone_remise_apply);
        tap("Encaisser");
        tap("Espèces");
        tap(R.id.edt_montant_recu);
        // 50 received against 28,50 due gives 21,50 of change, which is shown before the sale is
        // validated.
        type(R.id.edt_montant_recu, "50");
        assertEquals("21,50", ((TextView) top().findViewById(R.id.txt_trop_percu)).getText().toString());
        tap("Valider");
        // Printing runs through background work, so up to 40 settle rounds wait for the emulator's
        // print pop-up.
        for (int i = 0; i < 40 && !(top() instanceof PopUpPrintEmulator); i++) {
            settle();
            follow();
        }
        assertTrue(top() instanceof PopUpPrintEmulator);
        // The emulator printer keeps the ticket's lines in a private builder field; reflection
        // reads them from the favourite printer. Each expected line must appear with its exact
        // column spacing.
        Field builder = LMBEmulatorTicketPrinter.class.getDeclaredField("builder");
        builder.setAccessible(true);
        String ticket = String.join("\n", ((LMBEmulatorTicketPrinter.Builder) builder.get(LMBPrinterUtils.getFavoriPrinter())).lines);
        for (String line : new String[]{"T-SHIRT BLANC", "Remise 10 % 10%                  -1,50€", "T-SHIRT NOIR", "TOTAL TTC                        28,50 €", "Espèces                           50,00€", "Rendu monnaie                    -21,50€"}) {
            assertTrue(line + " not in\n" + ticket, ticket.contains(line));
        }
        tap("OK");
        tap(R.id.button_menu);
        tap("Historique des ventes");
        assertNotNull("the sale in the history", find(root(), "28,50 €"));
        // Each screen opened from the menu is closed with finish and follow, which pops it and
        // resumes the home screen before the next menu entry is used.
        top().finish();
        follow();
        tap(R.id.button_menu);
        tap("Opérations de caisse");
        assertNotNull("the till's cash total", find(root(), "Espèces : 28,50 €"));
        top().finish();
        follow();
        tap(R.id.button_menu);
        tap("Historique des impressions");
        // The first row of the print history is this sale's ticket, with a date in dd/MM/yyyy
        // HH:mm form.
        assertTrue(((TextView) top().findViewById(R.id.histo_operation_type)).getText().toString().startsWith("Ticket TIC-"));
        assertTrue(((TextView) top().findViewById(R.id.histo_operation_date)).getText().toString().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // the preview is drawn after 200 ms
        settle();
        // The search is limited to the preview container, so the match comes from the redrawn
        // ticket and not from the list row.
        assertNotNull("the ticket shown again", find(top().findViewById(R.id.operation_preview_container), "T-SHIRT NOIR"));
    }

    @Test
    public void ticketPutAsideWhileAnotherSaleIsPaidThenRecalledAndPaid() throws Exception {
        tap("T-shirt blanc");
        tap("T-shirt noir");
        tap("Options");
        // Putting the two T-shirts on hold empties the basket and counts one waiting ticket.
        tap("Mettre le ticket en attente");
        tap("Valider");
        assertEquals("one ticket waiting", "1", ((TextView) top().findViewById(R.id.dejaEnAttenteNb)).getText().toString());
        assertEquals("Articles : 0", ((TextView) top().findViewById(R.id.txt_nb_articles)).getText().toString());
        // A second sale, the cap at 19,00, is paid while the ticket waits. Recalling the ticket
        // restores its two articles, which are then paid at 30,00 (2 × 15,00).
        tap("Casquette");
        payCash();
        tap("Rappeler un ticket");
        tap("Rappeler");
        assertEquals("Articles : 2", ((TextView) top().findViewById(R.id.txt_nb_articles)).getText().toString());
        payCash();
        tap(R.id.button_menu);
        tap("Historique des ventes");
        assertNotNull("the cap's sale", find(root(), "19,00 €"));
        assertNotNull("the recalled ticket's sale", find(root(), "30,00 €"));
    }

    @Test
    public void acceptedQuoteBecomesAHomeDeliveryOrderWithItsAddressAndShippingCost() throws Exception {
        // Builds a quote for the white T-shirt and the cap, 15,00 + 19,00 = 34,00, for a customer
        // picked from the directory by name.
        tap(R.id.button_menu);
        tap("Gestion des devis");
        tap("Générer le devis");
        tap("T-shirt blanc");
        tap("Casquette");
        tap(R.id.panier_txt_search_client);
        // Waits for the directory's delayed setup before typing into its search field.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        type(R.id.inputNom, "Dupont");
        tap("DUPONT Marie");
        tap("Choisir un client");
        tap("Devis prêt");
        tap("Accepter le devis");
        tap("Options");
        tap("Générer une commande client");
        tap("Suivant");
        // The label sits inside the transport-mode control, so the walk climbs from it to the
        // first enclosing Spinner.
        View mode = find(root(), "Mode de transport");
        while (!(mode instanceof android.widget.Spinner)) {
            mode = (View) mode.getParent();
        }
        ((android.widget.Spinner) mode).setSelection(1); // Livraison standard
        settle();
        assertNotNull("its shipping cost", find(root(), "5,90 €"));
        ((TextView) find(root(), "12 rue des Lilas")).setText("5 avenue des Roses");
        ((TextView) find(root(), "75011")).setText("75012");
        tap("Suivant");
        tap("OUI"); // the customer's card takes the new address
        // With shipping added, the order comes to 34,00 + 5,90 = 39,90.
        assertNotNull("the shipping cost on the order", find(root(), "Montant de la commande : 39,90 €"));
        tap("Encaisser l’acompte");
        tap("Espèces");
        tap("Valider");
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS); // the deposit's validation message, then the cycle goes on
        tap("Terminer");
        tap("À livrer :");
        assertTrue(top() instanceof fr.zalritia.rovercash.tablet.ui.activity.clickAndCollect.gestion_commandes.GestionCommandeClickNCollectActivity);
        assertNotNull("the order among those to deliver", find(root(), "39,90 €"));
        // Reads back the first delivery order through
        // GestionCommandeClickNCollectActivity.getCommandes, to check the address saved with it.
        fr.zalritia.core.model.document.LMBCommande order = fr.zalritia.rovercash.tablet.ui.activity.clickAndCollect.gestion_commandes.GestionCommandeClickNCollectActivity
                .getCommandes(fr.zalritia.core.model.document.LMBModeLivraison.ModeLivraisonType.livraison, 0, "").get(0);
        assertEquals("5 avenue des Roses 75012", order.getLivraisonAdresse() + " " + order.getLivraisonCp());
    }

    @Test
    public void quoteForACustomerAcceptedBecomesASaleThatIsPaid() throws Exception {
        tap(R.id.button_menu);
        tap("Gestion des devis");
        tap("Générer le devis");
        tap("T-shirt blanc");
        tap("Casquette");
        tap(R.id.panier_txt_search_client);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // the directory builds its panes after 300 ms
        type(R.id.inputNom, "Dupont");
        tap("DUPONT Marie");
        tap("Choisir un client");
        tap("Devis prêt");
        tap("Accepter le devis");
        tap("Options");
        // Generating a sale puts the quote's lines in the basket, with the pay button ready.
        tap("Générer une vente");
        assertEquals("Encaisser", ((TextView) top().findViewById(R.id.txt_encaisser_label)).getText().toString());
        assertNull("the sale's lines keep the quote's quantity decimals (x 1)", find(root(), "1,000"));
        // Pays 34,00 (15,00 + 19,00) with 50 in cash; the history row then names the quote's
        // customer.
        payCash();
        tap(R.id.button_menu);
        tap("Historique des ventes");
        assertNotNull("the quote's sale for its customer", find(root(), "Marie Dupont"));
        assertNotNull(find(root(), "34,00 €"));
    }

    @Test
    public void customerOrderForPickupInStoreWithItsDepositIsInTheOrdersHistoryThenHandedOverWithItsDeliveryNote() throws Exception {
        tap("T-shirt blanc");
        tap("T-shirt noir");
        tap(R.id.panier_txt_search_client);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        type(R.id.inputNom, "Dupont");
        tap("DUPONT Marie");
        tap("Choisir un client");
        tap("Options");
        tap("Transformer en commande");
        tap("Suivant");
        tap("Retrait en magasin");
        tap(R.id.btn_suivant);
        // Going on with no shop chosen is refused with a toast. The shop spinner is found as the
        // parent of its label, and index 1 picks a shop.
        assertEquals("Vous devez renseigner un magasin.", ShadowToast.getTextOfLatestToast());
        ((android.widget.Spinner) find(root(), "Magasin").getParent()).setSelection(1);
        tap(R.id.btn_suivant);
        type(R.id.edt_montant_commande, "5");
        // The order totals 30,00, and a deposit of 5 is below 30 % of that, so the field is reset
        // to 30 % × 30,00 = 9,00.
        assertEquals("a deposit below the shop's 30 % is put back to it", "9,00 €", ((TextView) top().findViewById(R.id.edt_montant_commande)).getText().toString());
        tap(R.id.btn_encaisser_acompte);
        tap("Espèces");
        tap("Valider");
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS); // the order's "validated" message, then the cycle goes on
        tap("Terminer");
        tap(R.id.button_menu);
        tap("Historique des commandes");
        assertNotNull("the order for its customer", find(root(), "Marie Dupont"));
        assertNotNull("its total", find(root(), "30,00 €"));
        assertNotNull("its deposit paid", find(root(), "9,00 €"));
        tap(R.id.go_back_show);
        follow();
        // Back on the home screen, the counter of orders to prepare shows this single order.
        assertEquals("one order to prepare", "1", ((TextView) top().findViewById(R.id.txt_qte_commandes_en_cours)).getText().toString());
        tap(R.id.layout_commandes_en_cours);
        assertNotNull("the order's row counts its two articles", find(root(), "2 article(s)"));
        tap("Livrer");
        // Handing the order over asks for what is left to pay: 30,00 − 9,00 = 21,00.
        assertNotNull("the balance to pay", find(root(), "21,00 €"));
        tap("Espèces");
        tap("Valider");
        tap("Terminer");
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS); // "Commande livrée" ends, the screen closes
        follow();
        assertTrue(top() instanceof AccueilActivity);
        assertEquals("no order left to prepare", View.GONE, top().findViewById(R.id.layout_commandes_en_cours).getVisibility());
        tap(R.id.button_menu);
        tap("Historique des bons de livraison");
        assertNotNull("the order's delivery note", find(root(), "BLC-1"));
        // The delivery note with id 1 is read from the database, and it must link back to its
        // order.
        assertNotNull("its order", ((fr.zalritia.core.model.document.LMBBlc) fr.zalritia.core.database.UIFront.getById(fr.zalritia.core.model.document.LMBBlc.class, 1L)).getRelatedCDC());
    }

    /** Encaisser, 50 € cash, the ticket printed on the emulator, back to the basket. */
    private void payCash() throws Exception {
        tap("Encaisser");
        tap("Espèces");
        tap(R.id.edt_montant_recu);
        type(R.id.edt_montant_recu, "50");
        tap("Valider");
        // The same bounded wait for the print pop-up as in the first sale; its OK returns to the
        // home screen.
        for (int i = 0; i < 40 && !(top() instanceof PopUpPrintEmulator); i++) {
            settle();
            follow();
        }
        tap("OK");
        assertTrue(top() instanceof AccueilActivity);
    }

    private Activity top() {
        // Precondition: at least one activity is open; an empty stack throws here.
        return opened.get(opened.size() - 1).get();
    }

    private void open(Intent intent) throws Exception {
        // The intent must name its class explicitly. The class is loaded by name, and setup takes
        // it through create, start and resume to a visible window.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        opened.add(Robolectric.buildActivity(cls, intent).setup());
        // The intent is kept at the same index, so a later result can be delivered against it.
        started.add(intent);
        settle();
    }

    /** The activity that the app started comes to the front; one that closed hands its result back. */
    private void follow() throws Exception {
        // Starts made through the application context are checked before those made by the front
        // activity. Each start found is opened and follow recurses, so a chain of starts ends with
        // its last screen in front.
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            next = Shadows.shadowOf(top()).getNextStartedActivity();
        }
        if (next != null) {
            open(next);
            follow();
        } else if (top().isFinishing() && opened.size() > 1) {
            Activity closed = top();
            Activity under = opened.get(opened.size() - 2).get();
            try {
                // The result is delivered for the intent that started the closed activity;
                // receiveResult throws when that intent was not started for a result.
                Shadows.shadowOf(under).receiveResult(started.get(started.size() - 1), Shadows.shadowOf(closed).getResultCode(), Shadows.shadowOf(closed).getResultIntent());
            } catch (RuntimeException notStartedForResult) {
                // a plain start: nothing to hand back
            }
            opened.remove(opened.size() - 1).pause().stop().destroy();
            started.remove(started.size() - 1);
            // Pausing and resuming the uncovered activity runs its onResume, as when it comes back
            // to the front. follow then recurses in case that activity now finishes or starts
            // another.
            opened.get(opened.size() - 1).pause().resume();
            settle();
            follow();
        }
    }

    private void tap(String text) throws Exception {
        View view = find(root(), text);
        // A missing text gets up to 20 settle-and-follow rounds to show up, about 30 s of sleeps
        // (20 × 1.5 s), before the assertion fails.
        for (int i = 0; i < 20 && view == null; i++) {
            settle();
            follow();
            view = find(root(), text);
        }
        assertNotNull(text + " not on screen", view);
        // Text usually sits in a TextView inside a clickable row or button, so the click goes to
        // the nearest clickable ancestor. The climb stops at the decor view, whose parent is not a
        // View.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
        follow();
    }

    private void tap(int id) throws Exception {
        // No wait and no climb here: the id must already be on the current root, or findViewById
        // returns null and the click throws.
        root().findViewById(id).performClick();
        settle();
        follow();
    }

    /** Types into the field and presses Done. */
    private void type(int id, String text) throws Exception {
        TextView field = root().findViewById(id);
        // setText alone does not run the field's editor-action listener; the Done action does.
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        follow();
    }

    private View root() {
        // Only the latest dialog is looked at, so when it is dismissed the activity is searched
        // even if an older dialog is still showing.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private static View find(View view, String text) {
        // A view that is invisible or gone hides its whole subtree, so nothing inside it can
        // match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matching uses the whole trimmed text and ignores case, so "OUI" also finds a button
        // showing "Oui"; the first match in depth-first child order is returned.
        if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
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
        // Thirty rounds of idling with 50 ms sleeps, about 1.5 s, give background threads time to
        // post to the main looper, which the next round then runs.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        if (!opened.isEmpty()) {
            // Drawing into a 1×1 bitmap relies on the native graphics mode set on the class;
            // callbacks posted while drawing run in the idle that follows.
            top().getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            ShadowLooper.idleMainLooper();
        }
    }
}
