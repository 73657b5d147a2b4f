/*
 * Shows the current sale's cart, or an end-of-sale confirmation, either on an external customer
 * display device or in a Presentation drawn on a secondary screen of the device. Callers use
 * AfficherPanier or AfficherFinVente, which switch to the UI thread and call sendMessage.
 * sendMessage first runs start, which picks the target and records it in static fields shared by
 * every AfficheurV2 instance. On the external path the screen becomes a DisplayAction, built from
 * the current document, that is handed to the current CustomerDisplay. On the inner path one
 * Presentation is kept per activity class, rebuilt when a different activity instance asks, and it
 * shows a lazily built cart view or a three-second end-of-sale view.
 */
package fr.zalritia.commons.afficheur;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ActionMode;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.activities.panier.SimplePanierRecyclerAdapter;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.commons.ui.utils.AutoScrollLinearLayoutManager;
import fr.zalritia.commons.utils.RCPicasso;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.internal.MSHandler;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.afficheurClient.CustomerDisplayModel;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.peripherique.PeripheriquesDeviceInitialisor;
import fr.zalritia.core.printer.displayer.DisplayAction;
import fr.zalritia.core.printer.displayer.LineDisplayerCallback;
import fr.zalritia.core.printer.displayer.customerDisplay.CustomerDisplay;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.Utils;
import fr.zalritia.core.utils.activity.ActivityListener;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Every instance shares the static fields below, so two AfficheurV2 objects drive the same target
 * and see the same detection result.
 */
public class AfficheurV2 {

    /**
     * Which content to put on the customer screen: the running cart or the end-of-sale
     * confirmation.
     */
    public enum AfficheurScreen {
        PANIER, FIN_VENTE
    }

    /**
     * How start resolved the target: inner means a Presentation on a secondary screen of this
     * device, external means the device returned by CustomerDisplayModel.getCurrent().
     */
    enum AfficheurType {
        inner, external
    }

    /**
     * Set only together with hasInstance = true in start, so sendMessage reads it only after a
     * successful detection.
     */
    protected static @Nullable
    AfficheurType afficheurType;
    /**
     * Null before the first start call, true once a target is found, and false when none is found,
     * when the licence forbids the inner screen, or after disconnect. A false value makes the next
     * start repeat detection.
     */
    protected static Boolean hasInstance;
    /**
     * Recreated on each successful external detection; it keeps no state of its own and also
     * serves as the callback that receives the display result.
     */
    protected static RCDisplayer rcDisplayer;
    /**
     * Created once and kept across detections, so its cache of presentations survives disconnect
     * and re-detection.
     */
    protected static AfficheurPresentation afficheurPresentation;

    /**
     * Pairs the screen to show with the activity that should own the presentation;
     * AfficheurHandler reads it from a message's obj.
     */
    protected static class MessageAfficheurObject {
        public @NonNull
        AfficheurScreen screen;
        public Activity activity;

        private MessageAfficheurObject(Activity activity, @NonNull AfficheurScreen screen) {
            this.screen = screen;
            this.activity = activity;
        }

        /**
         * Produces text such as "[PANIER in MainActivity]"; it reads the activity's class, so it
         * needs a non-null activity.
         */
        @Override
        public String toString() {
            return "[" + screen.name() + " in " + this.activity.getClass().getSimpleName() + "]";
        }
    }

    public void onResume() {
    }


    //* Methodes publiques *//

    public void AfficherPanier(final Activity activity) {
        // Runs on the activity's UI thread because the inner path creates, shows and updates a
        // Presentation and its views; when already on that thread, runOnUiThread runs the task at
        // once.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendMessage(activity, AfficheurScreen.PANIER);
            }
        });
    }

    public void AfficherFinVente(final Activity activity) {
        // Same switch to the UI thread as for the cart; the end-of-sale view also posts its hide
        // timer to the main looper.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendMessage(activity, AfficheurScreen.FIN_VENTE);
            }
        });
    }

    /**
     * An external customer display takes priority; otherwise a secondary screen is used, but only
     * with the customer-display licence feature or a demo profile. When an external target is
     * already recorded the method does nothing, so that display stays chosen until disconnect or
     * until CustomerDisplayModel.getCurrent() returns null.
     */
    public void start(final Activity activity) {

        Log_Dev.afficheur.d(AfficheurV2.class, "start", "hasInstance = " + hasInstance);

        // Read here only to reset the state; the branch below calls getCurrent() again rather than
        // reusing this value.
        CustomerDisplay customerDisplay = CustomerDisplayModel.getCurrent();
        if (customerDisplay == null) {
            hasInstance = false;
        }

        // hasInstance stays null until the first call. With no current customer display it is
        // reset just above, so this branch is re-entered on every call and the existing inner
        // presentation holder is reused. After this method returns, hasInstance is never null.
        if ((hasInstance == null || !hasInstance)) {

            if (CustomerDisplayModel.getCurrent() != null) {
                Log_Dev.afficheur.d(AfficheurV2.class, "start", "CustomerDisplayModel.getCurrent() is not null");
                hasInstance = true;
                afficheurType = AfficheurType.external;
                rcDisplayer = new RCDisplayer();
            } else {
                hasInstance = false;
                RoverCashProfile profileHolder = ProfileHolder.getActive();
                // Licence gate: without the afficheurClient feature the inner screen is refused
                // unless an active profile exists and is a demo, leaving hasInstance false so
                // sendMessage does nothing.
                if (!Fonctionnalites.materiel.afficheurClient.get() && (profileHolder == null || !profileHolder.isDemo())) {
                    Log_Dev.afficheur_screen.d(AfficheurV2.class, "init", "Afficheur client impossible dans cette licence");
                    return;
                }
                // The presentation holder is built only once, but setActivity looks the display up
                // again whenever it creates a presentation.
                if (getDisplay(activity) != null) {
                    if (afficheurPresentation == null) {
                        afficheurPresentation = new AfficheurPresentation();
                    }
                    hasInstance = true;
                    afficheurType = AfficheurType.inner;
                } else {
                    Log_Dev.afficheur_screen.d(AfficheurV2.class, "init", "No display was found");
                }
            }
        }
    }

    /**
     * Every call re-runs detection first, so the first message is also what initialises the
     * display. With no target, whether from a refused licence, no usable screen or a disconnect,
     * it returns silently.
     */
    public void sendMessage(Activity activity, AfficheurScreen screen) {

        start(activity);

        Log_Dev.afficheur.d(AfficheurV2.class, "start", "hasInstance = " + hasInstance);

        if (!hasInstance) {
            return;
        }

        switch (afficheurType) {
            case inner:
                // setActivity either keeps the existing presentation or creates one, so
                // presentation is non-null afterwards and the show calls below need no null check.
                afficheurPresentation.setActivity(activity);
                switch (screen) {
                    case PANIER:
                        afficheurPresentation.presentation.showPanier();
                        break;
                    case FIN_VENTE:
                        afficheurPresentation.presentation.showFinVente();
                        break;
                }
                break;
            case external:
                Log_Dev.afficheur_client.d(AfficheurV2.class, "sendMessage", "external display");
                // The external device does its own rendering; this only chooses a DisplayAction
                // and sends it.
                rcDisplayer.refresh(activity, screen);
                break;
        }
    }

    /**
     * Forces full re-detection on the next message; the inner presentation cache and the external
     * CustomerDisplay are left untouched.
     */
    public void disconnect() {
        hasInstance = false;
    }

    // Returns the first secondary display that is not a known virtual/capture display
    protected static Display getDisplay(Activity activity) {
        DisplayManager displayManager = (DisplayManager) activity.getApplicationContext().getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = displayManager.getDisplays();
        Log_Dev.afficheur_screen.d(AfficheurV2.class, "init", "Number of displays : " + displays.length);
        // Starts at index 1, so the first display in the array is never returned, and it skips any
        // whose name is listed in IncompatibleDisplay. With only one display, or only listed ones,
        // the result is null.
        for (int i = 1; i < displays.length; i++) {
            Display display = displays[i];
            if (!IncompatibleDisplay.contains(display.getName())) {
                Log_Dev.afficheur_screen.d(AfficheurV2.class, "init", "Found display at " + i);
                return displays[i];
            } else {
                Log_Dev.afficheur_screen.d(AfficheurV2.class, "init", "\u00c9cran incompatible avec l'afficheur client trouv\u00e9");
            }
        }
        return null;
    }

    /**
     * Display names that must not host the customer screen; matching uses the exact,
     * case-sensitive name string passed to each constant, not the constant's own name.
     */
    protected enum IncompatibleDisplay {
        GOOGLE_MEET("HangoutsScreenCapture"),
        TEAMVIEWER_QUICKSUPPORT("com.teamviewer.quicksupport.virtual_display"),
        ANY_DESK("screencap");

        private final String name;

        IncompatibleDisplay(String s) {
            name = s;
        }

        /**
         * Linear scan over all constants; a null name matches nothing and yields false.
         */
        public static boolean contains(String test) {
            for (IncompatibleDisplay c : IncompatibleDisplay.values()) {
                if (c.name.equals(test)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Holds the inner-screen state: the presentation currently in use and a weakly held cache of
     * earlier ones keyed by activity class name. Its inner classes read the presentation field
     * directly, so they act on whichever presentation setActivity last selected.
     */
    protected static class AfficheurPresentation {
        public MyPresentation getPresentation(){
            return presentation;
        }
        protected AfficheurHandler createAfficheurHandler() {
            return new AfficheurHandler();
        }

        /**
         * Message-driven route to the inner screen. It repeats the licence-or-demo check when the
         * message is handled and ignores messages whose what or obj do not match.
         */
        protected class AfficheurHandler extends MSHandler {
            public AfficheurHandler() {
                super(AfficheurHandler.class, MSMasks.AFFICHEUR);
            }

            @Override
            public void handle(Message msg) {
                if (Fonctionnalites.materiel.afficheurClient.get() || ProfileHolder.isActiveProfileDemo()) {
                    if (msg.what == MSMasks.AFFICHEUR && msg.obj instanceof MessageAfficheurObject) {
                        MessageAfficheurObject messageAfficheurObject = (MessageAfficheurObject) msg.obj;
                        setActivity(messageAfficheurObject.activity);

                        switch (messageAfficheurObject.screen) {
                            case PANIER:
                                presentation.showPanier();
                                break;
                            case FIN_VENTE:
                                presentation.showFinVente();
                                break;
                        }
                    }
                }
            }
        }

        /**
         * Keyed by getSimpleName(), so two activity classes with the same simple name in different
         * packages share a slot. Weak references let a presentation be collected; a cleared
         * reference is treated like a missing entry.
         */
        private Map<String, WeakReference<MyPresentation>> presentationMap = new HashMap<>();

        void setActivity(Activity askingActivity) {

            // When a presentation exists, isSunmi() is false, the device lacks
            // FEATURE_ACTIVITIES_ON_SECONDARY_DISPLAYS and it runs below Android O, the current
            // presentation is kept for every asking activity and is never rebuilt.
            if (presentation != null && !PeripheriquesDeviceInitialisor.isSunmi() && !askingActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_ACTIVITIES_ON_SECONDARY_DISPLAYS) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Utils.logRamUsed(askingActivity, Log_Dev.afficheur_screen);
                return;
            }

            // Presentations are cached per activity class name
            String key = askingActivity.getClass().getSimpleName();
            // Cleared first so the lookup below alone decides; a missing entry or a cleared
            // reference leaves it null, which triggers creation.
            presentation = null;
            if (presentationMap.containsKey(key)) {
                Log_Dev.afficheur_screen.d(getClass(), "setContext", "Context connu : " + key);
                presentation = presentationMap.get(key).get();
                if (presentation != null) {
                    Activity interiorActivity = presentation.getOwnerActivity();
                    // The class name matches but the instance differs, for example a new instance
                    // of the same activity class. The old presentation is dismissed, with any
                    // exception swallowed so the replacement still goes ahead, and then replaced.
                    if (!interiorActivity.equals(askingActivity)) {
                        Log_Dev.afficheur_screen.d(getClass(), "setContext", "Pas la m\u00eame instance : " + interiorActivity.hashCode() + " - " + askingActivity.hashCode());
                        try {
                            presentation.dismiss();
                        } catch (Exception e) {
                        }
                        presentation = null;
                    }
                }
            } else {
                Log_Dev.afficheur_screen.d(getClass(), "setContext", "Context inconnu : " + key);
            }

            if (presentation == null) {
                Log_Dev.afficheur_screen.d(getClass(), "setContext", "Create presentation with a new context : " + askingActivity.hashCode());
                // getDisplay runs again here, so it can return a different screen than the one
                // found in start.
                presentation = new MyPresentation(askingActivity, AfficheurV2.getDisplay(askingActivity), key);
                // Not cancelable and not cancelled by outside touches, so back presses or taps
                // around the dialog do not close it.
                presentation.setCancelable(false);
                presentation.setCanceledOnTouchOutside(false);
                presentation.setOwnerActivity(askingActivity);

                // For RCFragmentActivity owners the presentation is dismissed when the activity
                // reports destruction; the listener removes itself first, so it fires only once.
                // Presentations owned by other activities stay open.
                if (askingActivity instanceof RCFragmentActivity) {
                    final MyPresentation finalPresentation = presentation;
                    final RCFragmentActivity rcActivity = (RCFragmentActivity) askingActivity;
                    final ActivityListener activityListener = new ActivityListener();
                    activityListener.setOnDestroyListener(new ActivityListener.OnDestroyListener() {
                        @Override
                        public void onFragmentDestroy() {
                            activityListener.removeOnDestroyListener(this);
                            finalPresentation.dismiss();
                        }
                    });
                    rcActivity.addActivityListener(activityListener);
                }

                // Only devices where isSunmi() is false and
                // FEATURE_ACTIVITIES_ON_SECONDARY_DISPLAYS is missing get a changed window type:
                // TYPE_APPLICATION_OVERLAY from Android O, TYPE_TOAST on PAX devices below O, and
                // TYPE_SYSTEM_ALERT otherwise. This is done before show(), while the window is not
                // yet added.
                if (!PeripheriquesDeviceInitialisor.isSunmi() && !askingActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_ACTIVITIES_ON_SECONDARY_DISPLAYS)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Oreo, utilisation des flags standard
                        presentation.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    } else {
                        if (PeripheriquesDeviceInitialisor.isPAX()) {
                            presentation.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
                        } else {
                            presentation.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        }
                    }
                }

                // A failing show is only logged; the presentation is still cached and kept as
                // current, so later calls from the same activity instance reuse it.
                try {
                    presentation.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log_Dev.afficheur_screen.e(AfficheurV2.class, "show", e.getMessage());
                }
            }

            // Runs on every path, including reuse, and replaces the entry for this key with a
            // fresh weak reference to the current presentation.
            presentationMap.put(key, new WeakReference<MyPresentation>(presentation));

            Utils.logRamUsed(askingActivity, Log_Dev.afficheur_screen);
        }

        /**
         * The presentation last selected by setActivity; null until the first call.
         */
        protected MyPresentation presentation;

        /**
         * Secondary-screen dialog using the default theme. Its content is the afficheur_client
         * layout: a background image plus a container that receives the cart and end-of-sale
         * views, each added at most once per presentation.
         */
        class MyPresentation extends Presentation {


            private final String name;
            private final ImageView imageViewBackground;

            private final ViewGroup container;

            public MyPresentation(Context context, Display display, String _name) {
                super(context, display, RCCommons.getThemeDefault());
                name = _name;
                setContentView(R.layout.afficheur_client);
                container = (ViewGroup) findViewById(R.id.containerView);
                imageViewBackground = findViewById(R.id.presentationBackground);
                updateBackground();

            }

            private AffichagePanier affichagePanier;
            private AffichageFinVente affichageFinVente;

            private String pathImage;
            /**
             * Loads the large logo file through RCPicasso only when the configured path is
             * non-blank and differs from the last path loaded: the same path on two calls loads
             * once. A blank setting leaves the current image in place.
             */
            public void updateBackground(){
                String pathImage = RoverCashVariableInstance.AFFICHEUR_CLIENT_LOGO_LARGE.get();
                if(!StringUtils.isBlank(pathImage) && !pathImage.equals(this.pathImage)){
                    this.pathImage = pathImage;
                    RCPicasso.get().load("file://" + pathImage).fit().into(imageViewBackground);
                }
            }

            /**
             * The cart view is created, started and added to the container on the first call only;
             * every call makes it visible and refreshes it from the current document.
             */
            public void showPanier() {
                Log_Dev.afficheur_screen.d(getClass(), name, "showPanier");
                updateBackground();
                if (affichagePanier == null) {
                    affichagePanier = new AffichagePanier();
                    affichagePanier.start();
                    container.addView(affichagePanier.getView());
                }
                affichagePanier.show();
                affichagePanier.update();
            }

            /**
             * The end-of-sale view is built and attached once per presentation. Every call shows
             * it for three seconds.
             */
            public void showFinVente() {
                Log_Dev.afficheur_screen.d(getClass(), name, "showFinVente");
                updateBackground();
                if (affichageFinVente == null) {
                    affichageFinVente = new AffichageFinVente();
                    container.addView(affichageFinVente.getView());
                }
                affichageFinVente.start();
            }

            /**
             * Only swaps the background to the default colour drawable; the cart and end-of-sale
             * views keep their visibility.
             */
            public void showNothing() {
                Log_Dev.afficheur_screen.d(getClass(), name, "showNothing");
                updateEmptyBackground();
            }

            private void updateEmptyBackground(){
                imageViewBackground.setImageDrawable(getContext().getDrawable(R.drawable.default_color));
            }

            /**
             * This and the overrides that follow only log the callback with the presentation's
             * cache key before delegating to Presentation.
             */
            @Override
            protected void onStart() {
                Log_Dev.afficheur_screen.d(getClass(), name, "onStart");
                super.onStart();
            }

            @Override
            protected void onStop() {
                Log_Dev.afficheur_screen.d(getClass(), name, "onStop");
                super.onStop();
            }

            @Override
            public void onDisplayChanged() {
                Log_Dev.afficheur_screen.d(getClass(), name, "onDisplayChanged");
                super.onDisplayChanged();
            }

            @Override
            public void onDisplayRemoved() {
                Log_Dev.afficheur_screen.d(getClass(), name, "onDisplayRemoved");
                super.onDisplayRemoved();
            }

            @Override
            public void dismiss() {
                Log_Dev.afficheur_screen.d(getClass(), name, "dismiss");
                super.dismiss();
            }

            @Override
            public Bundle onSaveInstanceState() {
                Log_Dev.afficheur_screen.d(getClass(), name, "onSaveInstanceState");
                return super.onSaveInstanceState();
            }

            @Override
            public void onRestoreInstanceState(Bundle savedInstanceState) {
                Log_Dev.afficheur_screen.d(getClass(), name, "onRestoreInstanceState");
                super.onRestoreInstanceState(savedInstanceState);
            }

            @Override
            public void onContentChanged() {
                Log_Dev.afficheur_screen.d(getClass(), name, "onContentChanged");
                super.onContentChanged();
            }

            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                Log_Dev.afficheur_screen.d(getClass(), name, "onWindowFocusChanged > hasFocus : " + hasFocus);
                super.onWindowFocusChanged(hasFocus);
            }

            @Override
            public void onAttachedToWindow() {
                Log_Dev.afficheur_screen.d(getClass(), name, "onAttachedToWindow");
                super.onAttachedToWindow();
            }

            @Override
            public void onDetachedFromWindow() {
                Log_Dev.afficheur_screen.d(getClass(), name, "onDetachedFromWindow");
                super.onDetachedFromWindow();
            }

            @Override
            public View onCreatePanelView(int featureId) {
                Log_Dev.afficheur_screen.d(getClass(), name, "onCreatePanelView");
                return super.onCreatePanelView(featureId);
            }

            @Override
            public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
                Log_Dev.afficheur_screen.d(getClass(), name, "onWindowStartingActionMode");
                return super.onWindowStartingActionMode(callback);
            }

            @Override
            public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
                Log_Dev.afficheur_screen.d(getClass(), name, "onWindowStartingActionMode > type : " + type);
                return super.onWindowStartingActionMode(callback, type);
            }

            @Override
            public void onActionModeStarted(ActionMode mode) {
                Log_Dev.afficheur_screen.d(getClass(), name, "onActionModeStarted > mode : " + mode);
                super.onActionModeStarted(mode);
            }

            @Override
            public void onActionModeFinished(ActionMode mode) {
                Log_Dev.afficheur_screen.d(getClass(), name, "onActionModeFinished > mode : " + mode);
                super.onActionModeFinished(mode);
            }

            @Override
            public void cancel() {
                Log_Dev.afficheur_screen.d(getClass(), name, "cancel");
                super.cancel();
            }
        }

        /**
         * Base for the views placed in a presentation's container. The view is inflated lazily on
         * the first getView call with no parent, so the caller must add it to the container
         * itself.
         */
        public abstract class Affichage {

            protected View view;

            protected final View getView() {
                if (view == null) {
                    // Uses the inflater of the current presentation field, which is the calling
                    // presentation when reached through showPanier or showFinVente.
                    view = presentation.getLayoutInflater().inflate(getLayoutID(), null, false);
                }
                return view;
            }

            protected void start() {
            }

            protected abstract int getLayoutID();

            /**
             * Does nothing before the view has been inflated, unlike getView, which would inflate
             * it.
             */
            protected void show() {
                if (view != null)
                    view.setVisibility(View.VISIBLE);
            }
        }

        public class AffichageFinVente extends Affichage {

            // Shown for 3 seconds, then hidden
            @Override
            public void start() {
                getView().setVisibility(View.VISIBLE);
                // Each call posts its own hide after 3000 ms on the main looper, and earlier posts
                // are not cancelled. With calls at 0 s and 2 s, both run and the view is hidden at
                // 3 s, one second after the second call.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getView().setVisibility(View.GONE);
                    }
                }, 3000);
            }

            @Override
            protected int getLayoutID() {
                return R.layout.afficheur_client_fin_vente;
            }
        }


        /**
         * Cart screen in the afficheur_client_default layout. It switches between a cart panel
         * (ViewPanier) and an idle panel (ViewEmpty) depending on the current document.
         */
        public class AffichagePanier extends Affichage {

            private ViewPanier viewPanier;
            private ViewEmpty viewEmpty;

            @Override
            protected int getLayoutID() {
                return R.layout.afficheur_client_default;
            }

            /**
             * Looks up ids inside this screen's own view rather than the presentation window,
             * inflating the view first if needed.
             */
            private <T extends View> T findViewById(int id) {
                return getView().findViewById(id);
            }

            private Context getContext() {
                return getView().getContext();
            }

            /**
             * Shows the cart only when a DocHolder exists and its current document is non-null,
             * not an LMBDevis and not empty. In every other case the cart panel is hidden and the
             * idle panel refreshed.
             */
            public void update() {

                if (DocHolder.getInstance() != null) {
                    LMDocument currentDoc = DocHolder.getInstance().getCurrentDoc();

                    if (currentDoc == null || currentDoc instanceof LMBDevis || currentDoc.isEmpty()) {
                        hidePanier();
                    } else {


                        if (viewPanier == null) {
                            viewPanier = new ViewPanier();
                        }
                        // Visibility is restored on every update because hidePanier may have
                        // hidden the panel on an earlier call.
                        viewPanier.mainLayout.setVisibility(View.VISIBLE);
                        viewPanier.update();
                    }
                } else {
                    hidePanier();
                }
            }

            /**
             * The idle panel is built lazily on first use, even if the cart panel was never built.
             */
            private void hidePanier() {
                if (viewPanier != null) {
                    viewPanier.mainLayout.setVisibility(View.GONE);
                }
                if (viewEmpty == null) {
                    viewEmpty = new ViewEmpty();
                }
                viewEmpty.update();
            }


            /**
             * Idle panel showing today's date and the large logo.
             */
            private class ViewEmpty {

                private ImageView imageBackground;
                private TextView txtDate;

                public ViewEmpty() {
                    imageBackground = findViewById(R.id.presentation_image_background);
                    txtDate = findViewById(R.id.presentation_video_txt_date);
                }

                private String pathImage;

                /**
                 * The date is reset on every call. The logo is reloaded only when the configured
                 * path is non-blank and differs from the last one this panel loaded; this cache is
                 * separate from the presentation background's.
                 */
                private void update() {
                    txtDate.setText(LMBDateDisplay.getDateAsStr(new Date(), false));
                    String pathImage = RoverCashVariableInstance.AFFICHEUR_CLIENT_LOGO_LARGE.get();
                    if(!StringUtils.isBlank(pathImage) && !pathImage.equals(this.pathImage)){
                        this.pathImage = pathImage;
                        RCPicasso.get().load("file://" + pathImage).fit().into(imageBackground);
                    }
                }
            }

            /**
             * Cart panel with the date, a scrolling item list, the payment state label, the
             * document total, the amount still to pay and the small logo.
             */
            private class ViewPanier {

                private String pathImage;
                private final View mainLayout;
                private final TextView txtDate;
                private final TextView txtTotal;
                private final TextView txtLabelEtat;
                private final TextView txtAPayer;
                private final ImageView imgPanierEncours;
                private final RecyclerView recyclerViewPanier;
                private final SimplePanierRecyclerAdapter simplePanierRecyclerAdapter;

                /**
                 * Every view comes from the viewPanier sub-layout. The list gets a vertical
                 * divider and an AutoScrollLinearLayoutManager, and its adapter is created once
                 * here and refreshed by update.
                 */
                private ViewPanier() {
                    mainLayout = findViewById(R.id.viewPanier);
                    imgPanierEncours = mainLayout.findViewById(R.id.presentation_video_panier_frame);
                    txtDate = mainLayout.findViewById(R.id.presentation_video_txt_date);
                    txtTotal = mainLayout.findViewById(R.id.vente_txt_montant_total);
                    txtLabelEtat = mainLayout.findViewById(R.id.txt_etat_paiement);
                    txtAPayer = mainLayout.findViewById(R.id.vente_txt_montant_a_regler);

                    recyclerViewPanier = mainLayout.findViewById(R.id.presentation_video_panier_recyclerview);
                    recyclerViewPanier.setLayoutManager(new AutoScrollLinearLayoutManager(getContext()));
                    recyclerViewPanier.setHasFixedSize(true);
                    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
                    Drawable divider = getContext().getResources().getDrawable(R.drawable.divider);
                    dividerItemDecoration.setDrawable(divider);
                    recyclerViewPanier.addItemDecoration(dividerItemDecoration);

                    simplePanierRecyclerAdapter = new SimplePanierRecyclerAdapter(getContext());
                    recyclerViewPanier.setAdapter(simplePanierRecyclerAdapter);
                }

                /**
                 * Reloads the adapter data, scrolls to the last row and then refreshes the payment
                 * labels.
                 */
                private void update() {
                    txtDate.setText(LMBDateDisplay.getDateAsStr(new Date(), false));
                    simplePanierRecyclerAdapter.updateDatas();
                    // getItemCount() - 1 is the index of the last row: with 5 rows it scrolls to
                    // index 4.
                    recyclerViewPanier.scrollToPosition(simplePanierRecyclerAdapter.getItemCount() - 1);
                    refreshLabelEtat();

                    String pathImage = RoverCashVariableInstance.AFFICHEUR_CLIENT_LOGO_SMALL.get();
                    if(!StringUtils.isBlank(pathImage) && !pathImage.equals(this.pathImage)){
                        this.pathImage = pathImage;
                        RCPicasso.get().load("file://" + pathImage).fit().into(imgPanierEncours);
                    }
                }

                /**
                 * Worked cases for the two flags: a to-pay value of 12.50 gives zero=false and
                 * positive=true, 0 gives both true, and -3 gives both false. The to-pay amount is
                 * then shown as its absolute value, so -3 displays as 3 with the currency.
                 */
                private void refreshLabelEtat() {
                    LMDocument currentDoc = DocHolder.getInstance().getCurrentDoc();
                    if (currentDoc != null) {
                        BigDecimal toPayValue = getToPayValue();
                        // Payment counts as pending when the document has no payment lines at all,
                        // whatever the amounts.
                        boolean paiementEnAttente = currentDoc.getReglements().getList().isEmpty();
                        // compareTo returns an int that is widened to float for the comparison
                        // with 0f, so the test works the same as a comparison with 0.
                        boolean isResteAPayerZero = toPayValue.compareTo(BigDecimal.ZERO) == 0f;
                        boolean isResteAPayerPositif = toPayValue.compareTo(BigDecimal.ZERO) >= 0f;
                        String encaissementLabel = DocumentUtils.getEncaissementLabel(getContext(), paiementEnAttente, isResteAPayerZero, isResteAPayerPositif, currentDoc.isRetour(), true);
                        txtLabelEtat.setText(encaissementLabel);
                        txtTotal.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(currentDoc.getMontant()));

                        txtAPayer.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(currentDoc.getReglements().getToPayValue().abs()));
                    }
                }

                /**
                 * Falls back to zero without a current document; refreshLabelEtat calls it only
                 * after its own null check on the document.
                 */
                private BigDecimal getToPayValue() {
                    LMDocument currentDoc = DocHolder.getInstance().getCurrentDoc();
                    return currentDoc != null ? currentDoc.getReglements().getToPayValue() : BigDecimal.ZERO;
                }
            }
        }
    }

    /**
     * External-screen path: it builds a DisplayAction for the requested screen, sends it to the
     * current CustomerDisplay and receives the outcome as a LineDisplayerCallback.
     */
    protected static class RCDisplayer implements LineDisplayerCallback {

        private void refresh(Context context, AfficheurScreen screen) {
            // Passes itself as the callback, so onFailed or onSuccess reports the result of this
            // send.
            CustomerDisplayModel.getCurrent().display(this, getAction(context, screen));
        }

        /**
         * Both current screens produce a non-null action; null would come back only for a screen
         * value with no case here.
         */
        @Nullable
        private DisplayAction getAction(Context context, AfficheurScreen screen) {
            DisplayAction action = null;
            LMDocument currentDoc = null;
            switch (screen) {
                case PANIER:
                    Log_Dev.afficheur_client.d(AfficheurV2.class, "sendMessage", "case PANIER");
                    currentDoc = DocHolder.getInstance().getCurrentDoc();
                    // A missing document, or one whose status is enattente, shows the background
                    // instead of the document.
                    if (currentDoc == null || currentDoc.getStatut() == LMBVente.VenteStatus.enattente) {
                        Log_Dev.afficheur_client.w(AfficheurV2.class, "sendMessage", "currentDoc is null");
                        action = new DisplayAction.DisplayBackground();
                    } else {
                        Log_Dev.afficheur_client.d(AfficheurV2.class, "sendMessage", "currentDoc envoy\u00e9");
                        action = new DisplayAction.DisplayActionDocument(currentDoc);
                    }
                    break;
                case FIN_VENTE:
                    Log_Dev.afficheur_client.d(AfficheurV2.class, "sendMessage", "case FIN_VENTE");
                    // The end-of-sale action carries only the localized client_has_paid message,
                    // resolved with the given context.
                    action = new DisplayAction.DisplayActionFinVente(CommonsCore.getResourceString(context, R.string.client_has_paid));
                    break;
            }
            return action;
        }

        /**
         * Any send failure disconnects the current customer display; hasInstance is not changed
         * here.
         */
        @Override
        public void onFailed() {
            Log_Dev.afficheur_client.e(this.getClass(), "sendMessage", "onFailed");
            CustomerDisplay customerDisplay = CustomerDisplayModel.getCurrent();
            customerDisplay.disconnect();
        }

        @Override
        public void onSuccess() {
            Log_Dev.afficheur_client.d(getClass(), "sendMessage", "onSuccess");
        }
    }
}
