/*
 * Renders views on a 1280 by 800 dp landscape screen with native graphics, with the demo shop
 * loaded and tablet mode set. Covered are a ticket preview of a sale, price texts with a promotion
 * and a multiplier, and a signature pad whose bitmap is checked for ink. Also covered are a
 * two-month calendar that picks a period, review stars on a reused view holder, and a period
 * selector built in code. The camera scanner is tested with the permission granted, granted after
 * the asking screen is recreated, and interrupted. settle alternates advancing the main looper and
 * sleeping, so posted and background work can finish; tests call it after each step that starts
 * such work.
 */
package fr.zalritia.commons;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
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
import org.robolectric.shadows.ShadowLooper;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;
import java.util.Calendar;
import java.util.Date;

import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.commons.activities.article.AvisArticleAdapter;
import fr.zalritia.commons.activities.historique.BimestrialCalendar;
import fr.zalritia.commons.graphics.componants.PriceTextView;
import fr.zalritia.commons.graphics.materialcalendarview.CalendarDay;
import fr.zalritia.commons.graphics.view.RCDocPreview;
import fr.zalritia.commons.graphics.view.SignatureView;
import fr.zalritia.commons.popup.communication.SignaturePopup;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.DemoShop;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBAvisArticle;
import fr.zalritia.core.model.articles.LMBPromo;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.utils.activity.ActivityRequestPermissions;
import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import static org.junit.Assert.*;

/** The ticket preview, the signature pad, the period calendar and the camera scan, on a tablet screen of the demo shop. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsJobsTest {

    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The shop is opened before the activity, so its database can answer the article queries
        // the tests run.
        DemoShop.open(RuntimeEnvironment.getApplication());
        CommonsCore.setTabletMode();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Runs 20 rounds, each advancing the main looper by 100 ms and then sleeping 20 ms for other
     * threads: about 2 s of looper time in all.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /**
     * Depth-first concatenation of every TextView's text, one per line, so a test can search the
     * whole rendering with contains.
     */
    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    @Test
    public void ticketPreviewShowsTheSaleLines() throws Exception {
        LMBArticle article = new LMBArticle(QueryExecutor.rawSelectOne("SELECT * FROM articles LIMIT 1"));
        LMBVente vente = new LMBVente();
        // Adds a line of quantity 2 of the first article. The preview must show the article's
        // label and the text 30,00.
        vente.addDocLineStdImpl(article, new BigDecimal(2), null);
        FrameLayout container = new FrameLayout(activity);
        // The container is attached to the activity, and the looper settled, before the preview is
        // generated into it.
        activity.setContentView(container);
        settle();
        new RCDocPreview(activity, vente, container).generatePreview(null);
        settle();
        // Upper-casing both sides makes the label check ignore case. The isEmpty guard stops an
        // empty label from matching trivially.
        String shown = texts(container).toUpperCase();
        assertTrue(shown, shown.contains(article.getLibelle().toUpperCase()) && !article.getLibelle().isEmpty());
        assertTrue(shown, shown.contains("30,00"));
    }

    /** An article's price shows the given promotion, and the multiplied price. */
    @Test
    public void articlePriceShowsItsPromotionAndMultiplier() throws Exception {
        LMBArticle article = new LMBArticle(QueryExecutor.rawSelectOne("SELECT * FROM articles LIMIT 1"));
        PriceTextView price = new PriceTextView(activity);
        // A promotion with unit price 4.5 must appear in the text as 4,50, with a decimal comma.
        price.setText(article, LMBPromo.fromJson(new JSONObject("{pu_ttc:4.5}")));
        assertTrue(price.getText().toString(), price.getText().toString().contains("4,50"));
        price.setText(article, true, false, 2f);
        // With multiplier 2f, the text must contain the current price times 2, formatted the way
        // LMBPriceDisplay formats prices.
        assertTrue(price.getText().toString(), price.getText().toString().contains(LMBPriceDisplay.getDisplayablePrice(article.getCurrentPrice().multiply(new BigDecimal(2)))));
    }

    @Test
    public void signatureViewKeepsTheDrawnSignature() throws Exception {
        Bitmap[] signed = new Bitmap[1];
        new SignaturePopup(true, "Signature du client", signature -> signed[0] = signature).show(activity);
        settle();
        Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        SignatureView pad = (SignatureView) dialog.findViewById(R.id.signature_view);
        // One stroke: down at (40,40), a move to (200,120), then up there, 10 ms apart, with every
        // event sharing the same downTime.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 120, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 120, 0));
        PopupsJobsTest.findText(dialog.getWindow().getDecorView(), activity.getString(R.string.validate)).performClick();
        settle();
        assertNotNull(signed[0]);
        // Counts pixels whose red channel is under 100; more than 50 such pixels are taken as
        // proof the stroke was kept in the bitmap.
        int dark = 0;
        for (int x = 0; x < signed[0].getWidth(); x++) {
            for (int y = 0; y < signed[0].getHeight(); y++) {
                dark += Color.red(signed[0].getPixel(x, y)) < 100 ? 1 : 0;
            }
        }
        assertTrue(dark > 50);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void calendarSelectsAPeriod() throws Exception {
        TextView from = new TextView(activity), to = new TextView(activity);
        CalendarDay[] period = new CalendarDay[2];
        // The callback receives the start and end days, while the from and to TextViews are filled
        // by the calendar.
        PopupWindow window = BimestrialCalendar.initPopupWindowView(activity, from, to, (start, end) -> {
            period[0] = start;
            period[1] = end;
        });
        window.showAtLocation(activity.getWindow().getDecorView(), 0, 0, 0);
        settle();
        View nextMonth = window.getContentView().findViewById(R.id.next_month);
        // Day 10 is looked up only inside the next-month panel, because the current month also has
        // a 10.
        PopupsJobsTest.findText(nextMonth, "10").performClick();
        // The expected end is today moved forward one month, then set to day 10. The start must
        // stay today.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        next.set(Calendar.DAY_OF_MONTH, 10);
        assertEquals(CalendarDay.from(new Date()), period[0]);
        assertEquals(CalendarDay.from(next), period[1]);
        // The to field must show that end date in the app's date format.
        assertEquals(LMBDateFormatters.getDateFormatter().format(next.getTime()), to.getText().toString());
        window.dismiss();
    }

    @Test
    public void reviewLineBoundAgainShowsOnlyItsOwnStars() throws Exception {
        java.util.List<LMBAvisArticle> avis = new java.util.ArrayList<>();
        for (int note : new int[]{5, 2}) {
            LMBAvisArticle one = new LMBAvisArticle();
            one.setData("note", note);
            one.setData("id_client", -1L);
            avis.add(one);
        }
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(activity));
        AvisArticleAdapter adapter = new AvisArticleAdapter(activity, avis);
        // One holder is bound to the five-star review and then rebound to the two-star one, as a
        // scrolling list reuses rows. After that, only two stars may show as full.
        AvisArticleAdapter.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // Drawables loaded from the same resource share one ConstantState, so an identity
        // comparison tells which stars display star_full.
        android.graphics.drawable.Drawable.ConstantState full = activity.getDrawable(R.drawable.star_full).getConstantState();
        int filled = 0;
        for (int id : new int[]{R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5}) {
            android.graphics.drawable.Drawable star = ((android.widget.ImageView) holder.itemView.findViewById(id)).getDrawable();
            filled += star != null && star.getConstantState() == full ? 1 : 0;
        }
        assertEquals(2, filled);
    }

    @Test
    public void periodSelectorBuiltInCodeShowsItsPickers() throws Exception {
        // Built from a context alone, without XML inflation; its pickers must still be present.
        fr.zalritia.commons.ui.PeriodSelectorComponent selector = new fr.zalritia.commons.ui.PeriodSelectorComponent(activity);
        assertNotNull(selector.findViewById(R.id.date_picker_from));
        assertNotNull(selector.findViewById(R.id.spinner_creneaux_to));
    }

    @Test
    public void cameraScanReachesTheScreensListener() throws Exception {
        // The camera permission is granted up front, so startCamera does not need the permission
        // screen that the next two tests go through.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String[] scanned = new String[1];
        ScannerUtils.startCamera(activity, code -> scanned[0] = code);
        settle();
        // The code is presented as an EAN13 scan and must be taken. The second settle lets the
        // result reach the listener.
        assertTrue(ZBarScannerView.present("3760123450019", BarcodeFormat.EAN13));
        settle();
        assertEquals("3760123450019", scanned[0]);
    }

    /** The first scan asks for the camera; the tablet turns while it is asked, and the granted answer still starts the scan. */
    @Test
    public void cameraScanStartsWhenGrantedAfterRotation() throws Exception {
        String[] scanned = new String[1];
        ScannerUtils.startCamera(activity, code -> scanned[0] = code);
        // Without the permission, startCamera starts an ActivityRequestPermissions screen. That
        // screen is built from the started intent, and recreate plays the part of the rotation.
        ActivityController<ActivityRequestPermissions> asking = Robolectric.buildActivity(ActivityRequestPermissions.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().recreate();
        // The permission is granted to the app before the result is delivered, so it already holds
        // when the recreated screen receives it.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is delivered to the recreated instance, which must still start the scan.
        asking.get().onRequestPermissionsResult(ActivityRequestPermissions.REQUEST_CODE_REQUEST_PERMISSIONS, new String[]{Manifest.permission.CAMERA}, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        settle();
        assertTrue(ZBarScannerView.present("3760123450019", BarcodeFormat.EAN13));
        settle();
        assertEquals("3760123450019", scanned[0]);
    }

    /** The camera request is interrupted (empty answer): the asking screen closes and the user is told the permission is needed. */
    @Test
    public void cameraScanRefusedWhenTheRequestIsInterrupted() throws Exception {
        // The listener fails the test if any code arrives.
        ScannerUtils.startCamera(activity, code -> fail("no scan without the camera"));
        ActivityRequestPermissions asking = Robolectric.buildActivity(ActivityRequestPermissions.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        // Empty permission and result arrays are what an interrupted request delivers. The screen
        // must then finish and show the permission_required toast.
        asking.onRequestPermissionsResult(ActivityRequestPermissions.REQUEST_CODE_REQUEST_PERMISSIONS, new String[0], new int[0]);
        settle();
        assertTrue(asking.isFinishing());
        assertEquals(activity.getString(R.string.permission_required), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
