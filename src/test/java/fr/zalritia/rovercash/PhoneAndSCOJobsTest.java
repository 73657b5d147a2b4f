/*
 * Drives the app under Robolectric on a portrait phone and on a tablet switched to self-checkout,
 * from the first-run screens into the demo shop. It taps and types as a user would, then checks
 * the basket, the ticket, the database and the screens. The same two parallel stacks are kept:
 * opened activity controllers and the intents that started them. follow() pushes started screens
 * and pops finished ones. Here settle() does not move the main looper's clock, so waits for
 * delayed work go through later() and waitFor(), which do advance it. Screenshots are written as
 * PNG files under target/screens.
 */
package fr.zalritia.rovercash;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import java.util.ArrayList;
import java.util.List;

import fr.zalritia.commons.activities.phone.PhoneAccueilActivity;
import fr.zalritia.commons.popup.PopUpPrintEmulator;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.internet.httpRequest.RCHttpRequestNew;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.printer.printers.LMBEmulatorTicketPrinter;
import fr.zalritia.rovercash.smartphone.ui.activity.accueil.RCPhoneAccueilActivity;
import standin.backoffice.BackOfficeStandIn;

import static org.junit.Assert.*;

/** The phone's and the self-checkout's jobs on the demo shop, from the app's start, as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneAndSCOJobsTest {

    /**
     * Started per test in demoShop and stopped in close; its URLs are set as system properties
     * before the first activity opens.
     */
    private BackOfficeStandIn servers;
    /**
     * Controllers in the order they were opened. The last one is what top() returns, and close()
     * tears them down from the end.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    /**
     * Kept index for index with opened. The last intent is the one that started the front screen,
     * and follow() passes it to receiveResult.
     */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void demoShop() throws Exception {
        servers = new BackOfficeStandIn("DEMO-PHONE").start();
        System.setProperty("rovercash.demos.url", servers.getDemoListUrl());
        System.setProperty(RCHttpRequestNew.URL_PROPERTY, servers.getLicenceCentreUrl());
        Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class);
        // Picasso's provider is also set up before the first activity opens.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Each test's qualifiers apply from here, so the same demo start lands on the phone home
        // or the tablet home.
        open(new Intent(Intent.ACTION_MAIN).setClassName(app, RoverCashFirstActivity.class.getName()));
        for (int i = 0; i < 40 && find(root(), "Démo") == null; i++) {
            if (find(root(), "Suivant") != null) {
                tap("Suivant");
            }
            settle();
            follow();
        }
        tap("Démo");
        tap("Démarrer la démo");
    }

    @After
    public void close() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        servers.stop();
    }

    /** A phone basket put on hold comes back from the waiting tickets: its tile, the recall icon, Rappeler. */
    @Test
    @Config(qualifiers = "fr-rFR-w360dp-h640dp-port")
    public void phoneTicketOnHoldRecalled() throws Exception {
        // Catalogue, then the category tab by a touch pair, then the Hauts category. The
        // shopping-bag button on the Chemise lin row adds that article.
        tap(top().getString(R.string.catalog));
        touch("Catégories");
        tap("Hauts");
        tapInRow("Chemise lin", R.id.ticket_shopping_bag);
        tap(top().getString(R.string.retour_panier));
        tap(R.id.phone_fragment_panier_options);
        // Puts the basket on hold, after which the basket count must read zero.
        tap(top().getString(R.string.set_ticket_waiting));
        tap("Valider");
        assertEquals(top().getString(R.string.nb_articles_value, "0"), ((TextView) root().findViewById(R.id.txt_nb_articles)).getText().toString());
        // imgRight is private in LMBPhoneActivity; it is read by reflection and clicked to open
        // the waiting tickets.
        java.lang.reflect.Field header = fr.zalritia.commons.activities.phone.LMBPhoneActivity.class.getDeclaredField("imgRight");
        header.setAccessible(true);
        ((View) header.get(top())).performClick();
        settle();
        follow();
        // The waiting tickets open after delayed steps, so waitFor moves the clock until they are
        // in front.
        waitFor(fr.zalritia.rovercash.smartphone.ui.activity.RCPhoneWaitingTickets.class);
        tap(R.id.to_recall);
        tap("Rappeler");
        waitFor(RCPhoneAccueilActivity.class);
        // Back on the home with the one recalled article.
        assertEquals(top().getString(R.string.nb_articles_value, "1"), ((TextView) root().findViewById(R.id.txt_nb_articles)).getText().toString());
    }

    @Test
    @Config(qualifiers = "fr-rFR-w360dp-h640dp-port")
    public void phoneHomeCatalogueBasketPayment() throws Exception {
        // On a portrait phone, the demo start must end on the phone home.
        assertTrue(top().getClass().getName(), top() instanceof RCPhoneAccueilActivity);
        shot("phone-home");
        tap(top().getString(R.string.catalog));
        touch("Catégories");
        tap("Hauts");
        tapInRow("Chemise lin", R.id.ticket_shopping_bag);
        tap(top().getString(R.string.retour_panier));
        // the search hands the article back: the home shows its basket, refreshed
        assertEquals(PhoneAccueilActivity.INDEX_PANIER, PhoneAccueilActivity.getCurrentIndex());
        assertEquals(top().getString(R.string.nb_articles_value, "1"), ((TextView) root().findViewById(R.id.txt_nb_articles)).getText().toString());
        tap(R.id.phone_fragment_panier_encaisser);
        assertTrue(top() instanceof fr.zalritia.rovercash.smartphone.ui.activity.accueil.RCPPaiementActivity);
        // The text must match exactly: the amount label plus " 45,00 €", the price of the one
        // Chemise lin.
        assertNotNull("the basket's amount to pay", find(root(), top().getString(R.string.p_to_pay_amt) + " 45,00 €"));
        tap("Espèces");
        // 50 received for 45 due, so the ticket must show 5,00 of change.
        type(R.id.edt_montant_recu, "50");
        shot("phone-cash");
        tap(R.id.popup_pay_valider);
        waitFor(PopUpPrintEmulator.class);
        java.lang.reflect.Field builder = LMBEmulatorTicketPrinter.class.getDeclaredField("builder");
        builder.setAccessible(true);
        // Runs of spaces collapse to one, so the expected lines carry no column padding.
        String ticket = String.join("\n", ((LMBEmulatorTicketPrinter.Builder) builder.get(LMBPrinterUtils.getFavoriPrinter())).lines).replaceAll(" +", " ");
        for (String line : new String[]{"CHEMISE LIN", "TOTAL TTC 45,00 €", "Espèces 50,00€", "Rendu monnaie -5,00€"}) {
            assertTrue(line + " not in\n" + ticket, ticket.contains(line));
        }
        tap(R.id.emulator_print);
        // the sale is closed and the phone is back on an empty basket
        waitFor(RCPhoneAccueilActivity.class);
        opened.get(opened.size() - 1).pause().resume(); // as Android resumes the screen under the one that closed
        settle();
        assertEquals(top().getString(R.string.nb_articles_value, "0"), ((TextView) root().findViewById(R.id.txt_nb_articles)).getText().toString());
        // The last sale by id must be stored as validated.
        assertEquals(fr.zalritia.core.model.document.LMBVente.VenteStatus.validee.toString(), QueryExecutor.rawSelect("SELECT vente_statut FROM ventes ORDER BY id_vente DESC LIMIT 1").get(0).get("vente_statut"));
        // the directory and the till, from the phone's own navigation
        tap(top().getString(R.string.clients));
        assertEquals(PhoneAccueilActivity.INDEX_CLIENTS, PhoneAccueilActivity.getCurrentIndex());
        assertNotNull("the directory's customer", find(root(), "Marie Dupont"));
        shot("phone-directory");
        // the sales history from the menu: the sale's row opens its actions, and Voir shows its ticket
        tap("\u2261");
        shot("phone-menu"); // drawn: the drawer slides open
        // performClick must return true, meaning a listener handled the click; tap() ignores that
        // return.
        assertTrue(find(root(), top().getString(R.string.historique)).performClick());
        waitFor(fr.zalritia.rovercash.smartphone.ui.activity.RCPHistorique.class);
        tap("45,00 €");
        tap("Voir");
        Dialog preview = null;
        // Up to 20 tries of 500 ms on the clock. Any showing dialog that holds CHEMISE LIN is kept
        // as the preview, later ones replacing earlier ones.
        for (int i = 0; i < 20 && preview == null; i++) {
            later(500);
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                preview = shown.isShowing() && find(shown.getWindow().getDecorView(), "CHEMISE LIN") != null ? shown : preview;
            }
        }
        assertNotNull("the sale's ticket shown", preview);
        // Dismissed so that root() falls back to the history screen.
        preview.dismiss();
        // the payments tab: the cash payment's row names the sale's ticket by its barcode
        tap(R.id.histo_mouv);
        String code = QueryExecutor.rawSelectValue("SELECT code_barre FROM ventes ORDER BY id_vente DESC LIMIT 1");
        // The expected reference is derived from the till's internal reference setting and the
        // sale's barcode, as the payment row shows it.
        String ref = fr.zalritia.core.model.codeBarre.CodeBarreManager.getCodeBarreNumber(fr.zalritia.core.config.MappingManager.getInstance().getVariableValue(fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.CAISSE_REF_INTERNE), code);
        assertEquals(ref, ((TextView) root().findViewById(R.id.p_histo_ticket)).getText().toString());
        String seller = QueryExecutor.rawSelectValue("SELECT pseudo FROM vendeurs WHERE id_vendeur = (SELECT id_vendeur FROM ventes ORDER BY id_vente DESC LIMIT 1)");
        // The seller's pseudo is wrapped by the escape_string format, as the row shows it.
        assertEquals(top().getString(R.string.escape_string, seller), ((TextView) root().findViewById(R.id.p_histo_vendeur)).getText().toString());
        // Finishes the history screen directly; follow then pops it back to the home.
        top().finish();
        follow();
        tap("\u2261");
        shot("phone-menu");
        assertTrue("the menu row's own listener", find(root(), top().getString(R.string.operations_de_caisse)).performClick());
        waitFor(fr.zalritia.rovercash.smartphone.ui.activity.caisse.RCPhoneEtatCaisseActivity.class);
        assertNotNull("the sale's cash in the till", find(root(), "Espèces : 45,00 €"));
        shot("phone-till");
    }

    @Test
    @Config(qualifiers = "fr-rFR-w1024dp-h768dp-land")
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // a sandbox of its own: the app's mode and init tasks are set once per sandbox
    public void selfCheckoutTwoScansToPayment() throws Exception {
        // the shop allows the self-checkout mode (its setting)
        fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.MODE_SCO.set(true);
        // and searches a scanned EAN-13 among its articles' barcodes (its scan setting)
        fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.PANIER_SCAN_RAPIDE.set(
                new org.json.JSONArray("[{\"fonction\":\"ARTICLE_CODE_BARRE\",\"criteres\":{\"format\":\"ean13\"}}]"));
        // Opens the tablet menu only after both settings are set.
        tap(R.id.button_menu);
        // the entry is at the menu's end, below the screen's height
        android.widget.ListView menu = root().findViewById(R.id.tablet_menu);
        // Rows are built from the adapter rather than found on screen, since the entry is
        // off-screen. The matching row is clicked, and if it has no click listener (performClick
        // returns false), the list's item click is used.
        for (int i = 0; i < menu.getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            if (row instanceof TextView && "Mode caisse libre-service".contentEquals(((TextView) row).getText())) {
                if (!row.performClick()) {
                    menu.performItemClick(row, i, menu.getItemIdAtPosition(i));
                }
            }
        }
        settle();
        follow();
        // The type name in the message shows which screen came up instead.
        assertTrue(top().getClass().getName(), top() instanceof fr.zalritia.rovercash.selfCheckout.SCOActivity);
        fr.zalritia.rovercash.selfCheckout.SCOActivity sco = (fr.zalritia.rovercash.selfCheckout.SCOActivity) top();
        tap(R.id.btn_sco_begin);
        // the scanner hands each code to the screen's barcode listener; a second scan comes after the screen's 500 ms pause
        sco.onBarCodeScanned("3760000000017");
        settle();
        // 600 ms, past the screen's 500 ms pause, so the second scan is taken.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        sco.onBarCodeScanned("3760000000031");
        settle();
        // Two scans give two lines.
        assertEquals(2, fr.zalritia.core.holder.DocHolder.getInstance().getCurrentDoc().getDocLines().size());
        // Both lines together must total 60,00 €.
        assertNotNull(find(root(), "60,00 €"));
        tap(R.id.btn_sco_valider_payer);
        assertEquals("the loyalty card step before the payment", View.VISIBLE, root().findViewById(R.id.layout_sco_panier_fid).getVisibility());
        // Kept here so the checks below read this sale, whatever the holder holds afterwards.
        fr.zalritia.core.model.document.LMDocument sale = fr.zalritia.core.holder.DocHolder.getInstance().getCurrentDoc();
        tap(R.id.btn_sco_panier_pas_de_carte);
        // the card popup pays by itself through the virtual terminal and closes a second later
        assertTrue(top() instanceof fr.zalritia.commons.activities.encaissement.paymentPopup.PopupPayCardActivityOld);
        // One second on the clock lets the card popup pay and close.
        later(1000);
        assertTrue("the sale closed", sale.isValidated());
        assertEquals(0, sale.getToPayValue().compareTo(java.math.BigDecimal.ZERO));
        assertTrue("the ticket on the emulator printer", top() instanceof fr.zalritia.commons.popup.PopUpPrintEmulator);
        tap(R.id.emulator_print);
        // the end screen, then the welcome screen two seconds later
        later(2000);
        // The same SCOActivity instance, back on its welcome screen with the begin button shown.
        assertSame(sco, top());
        assertEquals(View.VISIBLE, root().findViewById(R.id.btn_sco_begin).getVisibility());
    }

    private Activity top() {
        return opened.get(opened.size() - 1).get();
    }

    private void open(Intent intent) throws Exception {
        // The intent must name its component; an implicit intent has a null getComponent and fails
        // here.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() brings the activity through create to visible before it is pushed.
        opened.add(Robolectric.buildActivity(cls, intent).setup());
        started.add(intent);
        settle();
    }

    /** The activity that the app started comes to the front; one that closed hands its result back. */
    private void follow() throws Exception {
        // Starts from the application are checked before those from the front activity.
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            next = Shadows.shadowOf(top()).getNextStartedActivity();
        }
        if (next != null) {
            open(next);
            follow();
        } else if (top().isFinishing() && opened.size() > 1) {
            Activity closed = top();
            try {
                // receiveResult throws when the screen underneath never started this one for a
                // result, and the catch ignores that.
                Shadows.shadowOf(opened.get(opened.size() - 2).get()).receiveResult(started.get(started.size() - 1), Shadows.shadowOf(closed).getResultCode(), Shadows.shadowOf(closed).getResultIntent());
            } catch (RuntimeException notStartedForResult) {
                // a plain start: nothing to hand back
            }
            // The screen underneath is not paused and resumed here; the basket test does that
            // itself.
            opened.remove(opened.size() - 1).pause().stop().destroy();
            started.remove(started.size() - 1);
            settle();
            follow();
        }
    }

    private void tap(String text) throws Exception {
        View view = find(root(), text);
        for (int i = 0; i < 20 && view == null; i++) {
            settle();
            follow();
            view = find(root(), text);
        }
        assertNotNull(text + " not on screen", view);
        // Climbs to a clickable ancestor but stops at a list's direct child, which is the row.
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof android.widget.AdapterView)) {
            view = (View) view.getParent();
        }
        // A list row goes through performItemClick with its position and id 0, so the list's item
        // listener fires rather than the row's own click.
        if (view.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        } else {
            view.performClick();
        }
        settle();
        follow();
    }

    /** Taps the view of the given id in the list row that shows the text. */
    private void tapInRow(String text, int id) throws Exception {
        // No retry: the text must already be shown.
        View row = find(root(), text);
        assertNotNull(text + " not on screen", row);
        // Climbs to the RecyclerView's direct child, which is the row holding the target view.
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        row.findViewById(id).performClick();
        settle();
        follow();
    }

    /** A finger put on the text's view and lifted. */
    private void touch(String text) throws Exception {
        View view = find(root(), text);
        assertNotNull(text + " not on screen", view);
        // Down then up at (1, 1) with zero times: a touch pair instead of performClick, for views
        // driven by touches.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
        follow();
    }

    private void tap(int id) throws Exception {
        root().findViewById(id).performClick();
        settle();
        follow();
    }

    private View root() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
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

    private void shot(String name) throws Exception {
        View root = root();
        // At least 1x1, since a view not yet laid out has zero size, and createBitmap rejects a
        // zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; mkdirs does nothing once the folder exists.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void settle() throws InterruptedException {
        // 30 rounds of running what is due now and sleeping 50 ms. The clock does not move, so
        // delayed posts wait for later() or waitFor().
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets the given time pass on the main looper's clock (delayed posts), then settles. */
    private void later(long ms) throws Exception {
        // Advances the clock by ms, running each post that falls due in that span.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        settle();
        follow();
    }

    private void type(int id, String text) throws Exception {
        TextView field = root().findViewById(id);
        field.setText(text);
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        settle();
        follow();
    }

    /** Lets the app's delayed steps run (the clock goes on) until the screen comes to the front. */
    private void waitFor(Class<? extends Activity> screen) throws Exception {
        // Up to 40 rounds of 500 ms, that is 20 s of app time, before the assertion below fails.
        for (int i = 0; i < 40 && !screen.isInstance(top()); i++) {
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            settle();
            follow();
        }
        assertTrue(top().getClass().getName(), screen.isInstance(top()));
    }
}
