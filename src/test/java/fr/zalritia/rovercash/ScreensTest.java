/*
 * Runs the app's tablet screens under Robolectric after a setup that loads the demo shop's data,
 * then launches its profile, waiting on each callback through settle. One test opens every
 * activity that the manifest declares, except those matched by ELSEWHERE, and takes each through
 * its whole lifecycle. It collects every throwable into one report, so one crash does not hide the
 * others. The other test drives the home screen: it adds two articles, edits the second line
 * through its popup's keypad, then puts the ticket aside and calls it back. Both tests read their
 * results from the document that DocHolder's single instance holds, through lines and labels.
 */
package fr.zalritia.rovercash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.EditText;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import fr.zalritia.commons.activities.article.FicheArticle;
import fr.zalritia.commons.popup.lineEdition.PopUpEncaissementLine;
import fr.zalritia.commons.popup.lineEdition.PopUpModifLine;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.clients.ClientUtils;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.document.LMBDocLine;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.demoManager.DemoApkLoader;
import fr.zalritia.core.demoManager.DemoSystem;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.rovercash.tablet.ui.activity.ClientsActivity;
import fr.zalritia.rovercash.tablet.ui.activity.accueil.AccueilActivity;
import fr.zalritia.rovercash.tablet.ui.activity.articleEdition.RCArticleEditionActivity;
import fr.zalritia.rovercash.tablet.ui.activity.client.FicheClientActivity;
import fr.zalritia.rovercash.tablet.ui.activity.ficheArticle.RCFicheArticleActivity;

/** The app's screens on a tablet, with the demo shop launched as the demo screen launches it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1024dp-h768dp-land")
public class ScreensTest {

    /**
     * Set in the setup and read by everyScreenOpens to list the manifest's activities.
     */
    private Application app;

    @Before
    public void demoShop() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        DemoSystem demo = new DemoSystem("pret_a_porter", "Prêt-à-porter", "", null);
        // A one-element array lets the anonymous listeners set a flag that settle's lambda reads;
        // a plain boolean local could not be assigned from inside them.
        boolean[] done = new boolean[1];
        // Only onSuccess sets the flag, so a failed load makes settle give up after its roughly 10
        // s of polling, and the profile launch still runs.
        new DemoApkLoader(app, demo, DemoApkLoader.LOADING_MODE.PRESENTATION_LOADING, new DemoApkLoader.OnApkDatasLoadedListener() {
            public void onSuccess(DemoSystem demoSystem) { done[0] = true; }
            public void onFailed() { }
            public void onProgress(int i, int total) { }
        }).load(true);
        settle(() -> done[0]);
        // Reset so that the second wait does not end at once on the first step's flag.
        done[0] = false;
        RoverCashProfile.launchDemoProfile(app, demo, new ProfileHolder.ProfileLoaderListener() {
            public void onPreExecute() { }
            public void message(String msg) { }
            public void onSucced() {
                // The map is cleared before the demo's variables are set, so values from an
                // earlier load do not stay mixed in.
                MappingManager.getInstance().clearMap();
                MappingManager.setValues(demo.getRCVariables());
                done[0] = true;
            }
            public void onFatalOpeningFail() { }
        });
        settle(() -> done[0]);
        // If the profile never reports success within settle's limit, the flag stays false and the
        // setup fails here for every test.
        assertTrue("demo shop launched", done[0]);
    }

    /** Screens left out here: other parts' (payment, terminals, start, login, phone) and those the app never opens in tablet mode or that restart it. */
    private static final java.util.regex.Pattern ELSEWHERE = java.util.regex.Pattern.compile(
            ".*(\\.encaissement\\.|\\.phone\\.|\\.smartphone\\.|\\.tpe\\.|\\.login\\.|\\.launch\\.|RoverCashFirstActivity|RCLaunchActivity|RCLoginActivity|DemoStartActivity"
            + "|NF525DisplayActivity|VenteOptionEditionActivity|CataloguePurgeWindow|ActivityRequestPermissions|PhoneZoneVente|PhoneAttributionVente"
            + "|PopUpPrintBLC|PrintTicketPopup|PopUpModifLine|PopUpEncaissementLibre|CycleDeCommande).*");

    @Test
    public void everyScreenOpens() throws Exception {
        // Screens that their callers open with data: the intent is taken from the caller's own call.
        Activity host = Robolectric.buildActivity(AccueilActivity.class).setup().get();
        // Maps a class name to a call that makes the host start that screen as its caller would;
        // the intent this records replaces the bare one.
        java.util.Map<String, Runnable> callers = new java.util.HashMap<>();
        // Takes the first article that the query returns; an empty list throws inside the try
        // below and is reported as this screen's crash.
        callers.put(RCFicheArticleActivity.class.getName(), () -> FicheArticle.open(host, UIFront.<LMBArticle>getListOf(new LMBSimpleSelect(LMBArticle.class)).get(0)));
        callers.put(FicheClientActivity.class.getName(), () -> {
            // The client goes through ClientUtils.storeClient, not the intent, which carries only
            // the request code.
            ClientUtils.storeClient(UIFront.<LMBClient>getListOf(new LMBSimpleSelect(LMBClient.class)).get(0));
            host.startActivity(new Intent(host, FicheClientActivity.class).putExtra("requestCode", ClientsActivity.REQUEST_DETAIL_CLIENT));
        });
        callers.put(RCArticleEditionActivity.class.getName(), () -> host.startActivity(new Intent(host, RCArticleEditionActivity.class).putExtra("article", UIFront.<LMBArticle>getListOf(new LMBSimpleSelect(LMBArticle.class)).get(0))));
        StringBuilder crashed = new StringBuilder();
        // GET_ACTIVITIES fills activities with each declared activity under its full class name,
        // which ELSEWHERE must match as a whole.
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (ELSEWHERE.matcher(info.name).matches()) {
                continue;
            }
            try {
                // asSubclass throws for a declared class that is not an Activity, and that lands
                // in the report too.
                Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
                Intent intent = new Intent(app, cls);
                if (callers.containsKey(info.name)) {
                    callers.get(info.name).run();
                    // Takes the start that the caller just recorded on the host and removes it
                    // from the host's queue.
                    intent = Shadows.shadowOf(host).getNextStartedActivity();
                }
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, intent).setup();
                // One second of main-looper time lets posts that were delayed during create and
                // resume run while the screen is up.
                ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
                screen.pause().stop().destroy();
                // Runs what the closing callbacks posted, before the next screen is built.
                ShadowLooper.idleMainLooper();
            } catch (Throwable t) {
                crashed.append(info.name).append(": ").append(t).append('\n');
                // Boolean.getBoolean reads the system property, so stack traces print only when
                // the run is given -Dscreens.trace=true.
                if (Boolean.getBoolean("screens.trace")) { System.out.println("#### " + info.name); t.printStackTrace(System.out); }
            }
        }
        // The message lists one "class: throwable" line for each screen that failed.
        assertEquals("", crashed.toString());
    }

    /** Catalogue job on the home screen: an article found by name, one by barcode, a line edited, the ticket put aside and resumed. */
    @Test
    public void catalogueToBasketAsideAndBack() throws Exception {
        AccueilActivity home = Robolectric.buildActivity(AccueilActivity.class).setup().get();
        EditText search = home.findViewById(R.id.filter_search);
        search.setText("Chemise lin");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(() -> lines().size() == 1);
        // Adds the second line through the same entry point that a scan uses.
        home.onBarCodeScanned("3760000000048");
        settle(() -> lines().size() == 2);
        assertEquals("[Chemise lin, Jean droit]", labels());
        // quantity 2 and unit price 25 on the keypad of the line edition that the line's edit button opens
        PopUpEncaissementLine.open(home, lines().get(1).getKeyValue());
        Activity edit = Robolectric.buildActivity(PopUpModifLine.class, Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        // editQt then deux selects the quantity and types 2; editPu then deux and cinq types 25;
        // buttonEncaisser applies both.
        for (int id : new int[]{R.id.editQt, R.id.deux, R.id.editPu, R.id.deux, R.id.cinq, R.id.buttonEncaisser}) {
            edit.findViewById(id).performClick();
        }
        settle(() -> lines().get(1).getQuantity().intValue() == 2);
        assertEquals(2, lines().get(1).getQuantity().intValue());
        // compareTo is used because BigDecimal.equals also compares scale, so 25 would not equal
        // 25.00.
        assertEquals(0, new BigDecimal("25").compareTo(((LMBDocLineStandard) lines().get(1)).getPuTtc()));
        // put aside from the basket's options, then called back from the waiting tickets
        home.findViewById(R.id.panier_options).performClick();
        ShadowLooper.idleMainLooper();
        // The entry is found by its displayed text anywhere in the window, not by id.
        click(home.getWindow().getDecorView(), home.getString(R.string.set_ticket_waiting));
        // lines() returns an empty list when no current document is left.
        settle(() -> lines().isEmpty());
        assertTrue(lines().isEmpty());
        home.findViewById(R.id.buttonRappelTicket).performClick();
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.wait_ticket_btn_rappeler).performClick();
        settle(() -> lines().size() == 2);
        assertEquals("[Chemise lin, Jean droit]", labels());
        assertEquals(2, lines().get(1).getQuantity().intValue());
    }

    /**
     * A depth-first search for the first TextView whose text matches exactly, case included.
     */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // performClick returns false when a view has no click listener, so the parent is
            // tried; if neither reacts, the search goes on to later siblings.
            return view.performClick() || ((View) view.getParent()).performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static List<LMBDocLine> lines() {
        LMDocument doc = DocHolder.getInstance().getCurrentDoc();
        // Never null, so callers can use size or isEmpty directly.
        return doc == null ? new ArrayList<>() : doc.getDocLines();
    }

    private static String labels() {
        List<String> labels = new ArrayList<>();
        for (LMBDocLine line : lines()) labels.add(line.getArticle().getLibelle());
        // For example "[Chemise lin, Jean droit]", in the document's line order.
        return labels.toString();
    }

    private static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each step, so a condition that already holds returns at
        // once without idling. Otherwise it waits up to 400 steps of 25 ms, about 10 s, and then
        // returns silently, leaving the caller's assertion to fail.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            // Runs the callbacks that background work posted to the main thread, which is where
            // the conditions become true.
            ShadowLooper.idleMainLooper();
        }
    }
}
