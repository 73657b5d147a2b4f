package fr.zalritia.rovercash;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import fr.zalritia.core.internet.httpRequest.RCHttpRequestNew;
import standin.backoffice.BackOfficeStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app as Android would, under Robolectric (the Android host here). The
 * manifest's Application comes first, then the launcher activity; each activity that the app
 * itself starts is followed, the main looper and the app's background tasks are let run, and each
 * screen is written to target/screens/NN-Name.png with its visible texts on the console.
 * When the app waits for the user, the texts given in -Dstart.clicks (comma separated) are
 * clicked in turn, as a user would; an entry "field=value" types value into the field of that id.
 * Only a view inside the window is reached, as by a finger: one in a scroll view or a list is
 * scrolled into the window first.
 * Run it with: mvn -B test -Dtest=Start [-Dstart.clicks=Suivant,Suivant]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-rFR-w1024dp-h768dp-land")
public class Start {

    private static final int MAX_SCREENS = Integer.getInteger("start.screens", 8);
    private static final long SETTLE_MS = Long.getLong("start.settleMs", 3000);
    private static final String[] CLICKS = System.getProperty("start.clicks", "").isEmpty()
            ? new String[0] : System.getProperty("start.clicks").split("(?<!\\d),|,(?!\\d)"); // "50,00 €" stays one text

    @Test
    public void run() throws Exception {
        // The servers that can't be had here: back office, licence centre and demo server, on loopback.
        // The back office holds the shop that its owner set up there (stubs/standin/backoffice/boutique.json).
        BackOfficeStandIn servers = new BackOfficeStandIn("DEMO-START").load(new File("stubs/standin/backoffice/boutique.json")).start();
        System.setProperty("rovercash.demos.url", servers.getDemoListUrl());
        System.setProperty(RCHttpRequestNew.URL_PROPERTY, servers.getLicenceCentreUrl());
        System.out.println("-- back office stand-in: " + servers.getBackOfficeUrl() + " (activation code " + servers.getActivationCode() + ")");
        // Network payment terminals on loopback, each refusing a debit above 50 €: Concert on a free port, C3 behind
        // C3NET on the port where the app looks for its local C3NET (127.0.0.1:9518).
        concert.terminal.ConcertTerminal concertTerminal = new concert.terminal.ConcertTerminal(0, 5000);
        System.out.println("-- Concert terminal stand-in: 127.0.0.1 port " + concertTerminal.getPort() + " ({concert.port}), refuses above 50,00 €");
        // A network ticket printer on loopback, which keeps each ticket that it is sent.
        printer.standin.LoopbackPrinter ticketPrinter = new printer.standin.LoopbackPrinter(0);
        System.out.println("-- ticket printer stand-in: 127.0.0.1 port " + ticketPrinter.getPort() + " ({printer.port})");
        // A network label printer on loopback, which keeps each label that it is sent (a PNG image, from the Brother SDK stand-in).
        printer.standin.LoopbackPrinter labelPrinter = new printer.standin.LoopbackPrinter(0);
        System.out.println("-- label printer stand-in: 127.0.0.1 port " + labelPrinter.getPort() + " (address 127.0.0.1:{label.port})");
        for (int i = 0; i < CLICKS.length; i++) CLICKS[i] = CLICKS[i].replace("{label.port}", String.valueOf(labelPrinter.getPort()));
        // A network printer with its customer display plugged in (a Bixolon's, reached at 127.0.0.1:port), which keeps each text the display shows.
        printer.standin.LoopbackPrinter displayPrinter = new printer.standin.LoopbackPrinter(0);
        System.out.println("-- printer with customer display stand-in: 127.0.0.1 port " + displayPrinter.getPort() + " ({display.port})");
        com.alnolix.c3standin.C3TerminalStandIn c3Terminal = null;
        try {
            c3Terminal = new com.alnolix.c3standin.C3TerminalStandIn(9518, 5000);
            System.out.println("-- C3 terminal stand-in (C3NET): " + c3Terminal.getAddress() + ", refuses above 50,00 €");
        } catch (java.net.BindException inUse) { // another run (or test) holds the C3NET port: no C3 terminal in this one
            System.out.println("-- C3 terminal stand-in not started: 127.0.0.1:9518 is in use");
        }
        Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // The device's key store (NF525 signatures), which the JVM lacks.
        if (java.security.Security.getProvider("AndroidKeyStore") == null) {
            java.security.Security.addProvider(new java.security.Provider("AndroidKeyStore", 1.0, "the device's key store") {{
                put("KeyStore.AndroidKeyStore", fr.zalritia.core.SalesRulesJobsTest.DeviceKeyStore.class.getName());
            }});
        }
        if (System.getProperty("start.qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers")); // another screen, such as "+h1280dp-port"
        }
        // The user accepts the permissions that the app asks for.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        Shadows.shadowOf(app).grantPermissions(info.requestedPermissions);
        File dir = new File("target/screens");
        dir.mkdirs();
        List<ActivityController<? extends Activity>> opened = new ArrayList<>();
        List<Intent> started = new ArrayList<>();
        Intent next = new Intent(Intent.ACTION_MAIN).setClassName("fr.zalritia.rovercash", "fr.zalritia.rovercash.RoverCashFirstActivity");
        Activity activity = null;
        int click = 0;
        android.widget.Toast toast = null;
        for (int n = 1; n <= MAX_SCREENS; n++) {
            if (next != null && next.getComponent() == null) {
                System.out.println("-- the app asks Android for " + next.getAction() + " " + next.getData());
                next = null;
                n--;
                continue;
            }
            if (next != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).setup();
                opened.add(controller);
                started.add(next);
                activity = controller.get();
                shown = activity;
            } else if (activity.isFinishing() && opened.size() > 1) {
                // A screen that closes hands its result to the one under it, which comes back.
                Activity under = opened.get(opened.size() - 2).get();
                System.out.println("-- back to " + under.getClass().getSimpleName());
                try {
                    Shadows.shadowOf(under).receiveResult(started.get(started.size() - 1), Shadows.shadowOf(activity).getResultCode(), Shadows.shadowOf(activity).getResultIntent());
                } catch (RuntimeException notStartedForResult) {
                    // started without a result asked
                }
                opened.remove(opened.size() - 1).pause().stop().destroy();
                started.remove(started.size() - 1);
                opened.get(opened.size() - 1).pause().resume();
                activity = under;
                shown = activity;
            } else if (click < CLICKS.length) {
                String text = CLICKS[click++].trim().replace("{concert.port}", String.valueOf(concertTerminal.getPort())).replace("{printer.port}", String.valueOf(ticketPrinter.getPort()))
                        .replace("{display.port}", String.valueOf(displayPrinter.getPort()));
                if (text.equals("{sco}")) {
                    // The shop's self-checkout settings (the back office's), as PhoneAndSCOJobsTest sets them.
                    fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.MODE_SCO.set(true);
                    fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.PANIER_SCAN_RAPIDE.set(new org.json.JSONArray("[{\"fonction\":\"ARTICLE_CODE_BARRE\",\"criteres\":{\"format\":\"ean13\"}}]"));
                }
                if (text.startsWith("~")) {
                    // "~code": a barcode scanner in keyboard mode types the code's keys, then Enter.
                    for (android.view.KeyEvent key : android.view.KeyCharacterMap.load(android.view.KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.substring(1).toCharArray())) {
                        activity.dispatchKeyEvent(key);
                    }
                    activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
                }
                if (text.equals("{sco}") || text.startsWith("~")) {
                    settle();
                    n--;
                    continue;
                }
                // A popup in front takes the clicks; "@name" taps the view of that id, "@name=text" types into it and presses Done.
                View root = top(activity);
                String[] typed = text.startsWith("@") ? text.substring(1).split("=", 2) : null;
                View view = typed == null ? null : root.findViewById(activity.getResources().getIdentifier(typed[0], "id", activity.getPackageName()));
                for (int i = 0; view == null && typed != null && i < 40 && Shadows.shadowOf(activity.getApplication()).peekNextStartedActivity() == null; i++) {
                    long before = System.currentTimeMillis();
                    settle(); // the field's screen is still on its way (a first sync of more than one page of messages waits for the next pull, 30 s on)
                    // the main looper's clock catches up with the real time that the settle took, so that the daemons' delayed pulls come on time
                    ShadowLooper.idleMainLooper(System.currentTimeMillis() - before, java.util.concurrent.TimeUnit.MILLISECONDS);
                    view = top(activity).findViewById(activity.getResources().getIdentifier(typed[0], "id", activity.getPackageName()));
                }
                if (view != null && typed != null && typed.length == 2) {
                    if (!reach(view, typed[0])) {
                        break;
                    }
                    ((TextView) view).setText(typed[1]);
                    ((TextView) view).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
                    ShadowLooper.idleMainLooper(); // a frame passes before the next tap, as on a device
                    frame();
                    n--;
                    continue;
                }
                if (typed == null && text.contains("=")) {
                    // "field=value" types value into the view whose id is field, or beside the label field ({backoffice}: the stand-in's address).
                    String field = text.substring(0, text.indexOf('='));
                    View edit = root.findViewById(activity.getResources().getIdentifier(field, "id", activity.getPackageName()));
                    View label = edit == null ? findByText(root, field) : null; // "Label=value": the field on that label's line
                    for (int i = 0; label != null && label.getParent() instanceof ViewGroup && i < ((ViewGroup) label.getParent()).getChildCount(); i++) {
                        edit = ((ViewGroup) label.getParent()).getChildAt(i) instanceof android.widget.EditText ? ((ViewGroup) label.getParent()).getChildAt(i) : edit;
                    }
                    for (View t : label != null && edit == null && label.getParent() instanceof ViewGroup ? ((ViewGroup) label.getParent()).getTouchables() : new ArrayList<View>()) {
                        edit = edit == null && t instanceof android.widget.EditText ? t : edit; // a field further in the label's line
                    }
                    System.out.println("-- type into " + field + (edit instanceof TextView ? "" : ": not on screen"));
                    if (!(edit instanceof TextView) || !reach(edit, field)) {
                        break;
                    }
                    ((TextView) edit).setText(text.substring(field.length() + 1).replace("{backoffice}", servers.getBackOfficeUrl()));
                    n--;
                    continue;
                }
                // "#name" taps the view of that id (a button without text, such as the menu's).
                if (typed == null) {
                    view = text.startsWith("#") ? root.findViewById(activity.getResources().getIdentifier(text.substring(1), "id", activity.getPackageName()))
                            : findByText(root, text);
                }
                for (int i = 0; view == null && typed == null && i < 4; i++) { // a line further down a list: the user scrolls to it
                    scrollLists(root);
                    settle();
                    view = findByText(root, text);
                    if (view == null && Shadows.shadowOf(activity.getApplication()).peekNextStartedActivity() != null) {
                        break; // the app went on to another screen (a sync that ends restarts it): the click waits for it
                    }
                }
                if (view == null && Shadows.shadowOf(activity.getApplication()).peekNextStartedActivity() != null) {
                    next = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
                    click--;
                    n--;
                    continue;
                }
                System.out.println("-- click \"" + text + "\"" + (view == null ? ": not on screen" : ""));
                if (view == null || !reach(view, text)) {
                    break;
                }
                // A tap on a text that isn't clickable itself goes to its clickable parent (a drop-down list opens), or to its row in a list.
                View touched = view;
                while (!view.isClickable() && !(view.getParent() instanceof android.widget.AbsListView) && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                if (!view.isClickable() && view.getParent() instanceof android.widget.AbsListView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                    list.performItemClick(view, list.getPositionForView(view), list.getItemIdAtPosition(list.getPositionForView(view)));
                } else if (!view.performClick() && !(view instanceof android.widget.CompoundButton)) { // a view that reacts to a finger only (a check box has toggled): a tap at its place
                    int[] at = new int[2];
                    touched.getLocationInWindow(at); // where the finger lands
                    root.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, at[0] + touched.getWidth() / 2f, at[1] + touched.getHeight() / 2f, 0));
                    root.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, at[0] + touched.getWidth() / 2f, at[1] + touched.getHeight() / 2f, 0));
                }
            } else {
                break;
            }
            settle();
            String name = String.format("%02d-%s", n, activity.getClass().getSimpleName());
            System.out.println("== Screen " + name + (activity.isFinishing() ? " (finishing)" : ""));
            printTexts(activity.getWindow().getDecorView(), "  ");
            screenshot(activity.getWindow().getDecorView(), new File(dir, name + ".png"));
            if (org.robolectric.shadows.ShadowToast.getLatestToast() != null && org.robolectric.shadows.ShadowToast.getLatestToast() != toast && org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null) {
                toast = org.robolectric.shadows.ShadowToast.getLatestToast(); // a message the app shows for a moment
                System.out.println("== Toast over " + name + ": " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
            if (top(activity) != activity.getWindow().getDecorView()) {
                System.out.println("== Popup over " + name);
                printTexts(top(activity), "  ");
                screenshot(top(activity), new File(dir, name + "-popup.png"));
            }
            next = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
            if (next == null) {
                next = Shadows.shadowOf(activity).getNextStartedActivity();
            }
        }
        // the app sends what it has queued every 30 s on its clock: that time passes before the back office says what it received
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
        settle();
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        System.out.println("-- the back office " + servers.summary());
        servers.stop();
        for (byte[] job : ticketPrinter.getJobs()) {
            System.out.println("-- the ticket printer received:\n" + printer.standin.LoopbackPrinter.text(job));
        }
        ticketPrinter.close();
        for (byte[] job : labelPrinter.getJobs()) { // the label as printed, and its barcode read back from the image
            File png = new File(dir, "label-" + labelPrinter.getJobs().indexOf(job) + ".png");
            java.nio.file.Files.write(png.toPath(), job);
            Bitmap label = android.graphics.BitmapFactory.decodeByteArray(job, 0, job.length);
            int[] pixels = new int[label.getWidth() * label.getHeight()];
            label.getPixels(pixels, 0, label.getWidth(), 0, 0, label.getWidth(), label.getHeight());
            System.out.println("-- the label printer received a " + label.getWidth() + "x" + label.getHeight() + " label (" + png + "), barcode " + new com.google.zxing.MultiFormatReader().decode(new com.google.zxing.BinaryBitmap(
                    new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(label.getWidth(), label.getHeight(), pixels)))).getText());
        }
        labelPrinter.close();
        for (String text : displayPrinter.getDisplayed()) {
            System.out.println("-- the customer display showed: [" + text + "]");
        }
        displayPrinter.close();
        concertTerminal.close();
        if (c3Terminal != null) {
            c3Terminal.close();
        }
    }

    /** The screen shown, which settle() draws frame by frame. */
    private static Activity shown;

    /** Lets the main looper and the app's background threads run for a while. */
    private static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + SETTLE_MS;
        while (System.currentTimeMillis() < end) {
            // The main looper's clock goes on with real time, so that delayed posts run.
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            frame();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        frame();
    }

    /** Draws the screen as Android does each frame: animations, a drawer's slide and smooth scrolls move on while drawn. */
    private static void frame() {
        View root = shown == null ? null : top(shown);
        if (root != null && root.getWidth() > 0 && root.getHeight() > 0) {
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * A finger reaches only what the window shows: a view inside a scroll view or a list is first
     * scrolled into the window, as a user would; one outside the window otherwise can't be reached.
     */
    private static boolean reach(View view, String text) throws InterruptedException {
        android.graphics.Rect shownPart = new android.graphics.Rect();
        if (view.isShown() && !view.getGlobalVisibleRect(shownPart)) {
            view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
            settle();
        }
        boolean reached = view.isShown() && view.getGlobalVisibleRect(shownPart) && !shownPart.isEmpty();
        if (!reached) {
            System.out.println("-- \"" + text + "\": not reachable (outside the window)");
        }
        return reached;
    }

    private static View findByText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void scrollLists(View view) {
        if (view instanceof android.widget.AbsListView) {
            ((android.widget.AbsListView) view).scrollListBy(view.getHeight() / 2);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scrollLists(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + text.toString().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    /** The popup showing over the screen (a drop-down list's entries, else a dialog), else the screen. */
    private static View top(Activity activity) {
        android.widget.PopupWindow list = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        if (list != null && list.isShowing() && list.isFocusable()) { // a drop-down list opened by a click takes the next one
            return list.getContentView().getRootView();
        }
        List<android.app.Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) { // the last shown that still shows (a progress that closed uncovers the one under it)
            android.content.Context owner = dialogs.get(i).getContext();
            while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) {
                owner = ((android.content.ContextWrapper) owner).getBaseContext();
            }
            if (dialogs.get(i).isShowing() && (owner == activity || !(owner instanceof Activity))) { // on this screen
                return dialogs.get(i).getWindow().getDecorView();
            }
        }
        return activity.getWindow().getDecorView();
    }

    private static void screenshot(View root, File file) throws Exception {
        int w = Math.max(root.getWidth(), 1);
        int h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  [" + file + "]");
    }
}
