/*
 * Keeps named on/off debug switches and a debug notifier that collects error and warning messages
 * and shows them in a full-screen overlay dialog on the current activity. Every switch constructed
 * registers itself in the shared holders list, and each switch except DEBUG reports its own flag
 * only when DEBUG.get() is true. Messages reach the overlay through DebugNotifier.addError, then
 * notifyNewError, then DebugWindow.show, which posts to the main thread. The activity used for the
 * dialog must be registered first with setCurrentContext. The nested DJ, GT and AF classes
 * recognise specific devices by build fingerprint or serial and cache the answer.
 */
package fr.zalritia.core.holder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LinearLayoutAdapter;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class DebugHolder {

    /**
     * Must stay declared before the static switches below, because their constructors add to this
     * list during class initialisation and would find it null otherwise.
     */
    static public List<DebugHolder> holders = new ArrayList<>();

    public static DebugHolder USE_EMULATOR_PRINTER = new DebugHolder("EmulatorPrinter", false);
    public static DebugHolder USE_IN_APP_BT_BINDING = new DebugHolder("InAppBtBinding", true);

    /**
     * Choosing a value also writes 1 (on) or 2 (off) to the BUILD_CONFIG mapping variable, so the
     * choice is stored outside this object, then keeps the flag in memory through super.set.
     */
    public static DebugHolder DEBUG = new DebugHolder("BuildConfig.Debug", false){
        @Override
        public void set(boolean value){
            int valueInsert;
            if(value){
                valueInsert = 1;
            }
            else {
                valueInsert = 2;
            }
            MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.BUILD_CONFIG, valueInsert);
            super.set(value);
        }
    };

    public String libelle;
    private boolean value;

    /**
     * With no explicit default, the switch starts on only when AndroidUtils.isEmulator() reports
     * an emulator.
     */
    public DebugHolder(String libelle) {
        this(libelle, AndroidUtils.isEmulator());
    }

    public DebugHolder(String libelle, boolean value) {
        this.libelle = libelle;
        this.value = value;
        holders.add(this);
    }

    public boolean get() {
        // DEBUG itself answers false here regardless of its stored flag, and any other switch
        // answers true only if DEBUG.get() is true and its own flag is set.
        if(this == DEBUG){
            return false;
        }
        return DEBUG.get() && value;
    }

    public void set(boolean value){
        this.value = value;
    }

    /**
     * Each button stores the choice through DEBUG.set before restarting the app, so the new mode
     * is recorded before the restart.
     */
    public static void chooseVersion(Activity activity){
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle("Version Debug");
        b.setMessage("Tester en quelle version ?");
        b.setPositiveButton("DEBUG", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DebugHolder.DEBUG.set(true);
                dialog.dismiss();
                CommonsCore.restartApp(activity);
            }
        });
        b.setNegativeButton("RELEASE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DebugHolder.DEBUG.set(false);
                dialog.dismiss();
                CommonsCore.restartApp(activity);
            }
        });
        b.create().show();
    }

    public static class DebugNotifier {

        /**
         * Each preference read falls back to the given default when the stored value is absent;
         * the keys are the same strings as the KEY_ constants below, written literally because
         * these fields are initialised first.
         */
        public static boolean actif = GetterUtil.getBoolean(CommonsCore.getPref("DebugNotifier_actif"), AF.isMyTablette());
        private static boolean displayErrors = GetterUtil.getBoolean(CommonsCore.getPref("DebugNotifier_errors"), true);
        private static boolean displayWarnings = GetterUtil.getBoolean(CommonsCore.getPref("DebugNotifier_warnings"), false);

        public static final String KEY_ACTIF = "DebugNotifier_actif";
        public static final String KEY_ERRORS = "DebugNotifier_errors";
        public static final String KEY_WARNINGS = "DebugNotifier_warnings";

        /**
         * Weak reference, so holding the current activity does not keep a finished activity alive;
         * null means no activity can host the window.
         */
        private static WeakReference<Activity> currentContext;
        private static DebugWindow window;
        /**
         * Shared list of collected messages; the dialog's dismiss listener clears it unless the
         * window was closed with destroy(false).
         */
        private static List<RCError> errors = new ArrayList<>();

        public static List<RCError> getErrors(){
            return errors;
        }

        public static boolean isActif(){
            return actif && DebugWindow.active;
        }

        /**
         * Closes any open window with destroy(false) so pending messages survive the switch and
         * are shown again on the new activity when the list is not empty.
         */
        public static void setCurrentContext(Activity activity){
            if(!isActif()){
                currentContext = null;
                return;
            }
            DebugWindow.destroy(false);
            // A finishing or destroyed activity cannot host a dialog, so no context is kept for
            // it.
            if(activity == null || activity.isDestroyed() || activity.isFinishing()){
                currentContext = null;
                return;
            }
            currentContext = new WeakReference<>(activity);
            if(errors.size() > 0){
                notifyNewError();
            }
        }

        public static void addError(boolean error, String texte){
            // Messages are recorded only when isDebugOrStaging() is true; otherwise the call does
            // nothing.
            if(!DebugHolder.isDebugOrStaging()){
                return;
            }

            //On limite le nombre d'erreurs à 100
            if(errors.size() > 100){
                // The test runs before the add, so the list reaches 101 entries; the next call
                // sees 101 > 100, empties it and stores the new message as the only entry.
                errors.clear();
            }

            RCError e = new RCError(error, texte);
            try {
                errors.add(e);
            }
            catch (OutOfMemoryError e2){
                errors.clear();
                errors.add(e);
            }
            addErrorInFile(e);
            notifyNewError();
        }

        /**
         * Shows nothing unless the notifier is enabled, there is a message and the stored activity
         * is still alive; a dead activity reference is dropped here.
         */
        public static void notifyNewError(){
            if(!isActif()){
                return;
            }
            if(errors.isEmpty()){
                return;
            }
            if(currentContext == null
            || currentContext.get() == null
            || currentContext.get().isFinishing()
            || currentContext.get().isDestroyed()){
                currentContext = null;
                return;
            }
            // Passes a copy, so reversing and iterating in the window never touch the shared list
            // that addError keeps appending to.
            DebugWindow.show(new ArrayList<>(errors));
        }

        private static void addErrorInFile(final RCError rcError){
            AddErrorInFile.add(rcError);
        }

        /**
         * The add method has an empty body, so messages are kept only in memory.
         */
        private static class AddErrorInFile {

            private static Thread thread;
            private static File file = null;
            private static long next;
            private static List<RCError> errors = new ArrayList<>();

            // L'écriture des erreurs dans un fichier est désactivée
            private static void add(final RCError rcError){
            }
        }

        /**
         * One message: error true marks an error, false a warning.
         */
        public static class RCError {
            public final boolean error;
            public final String texte;

            public RCError(boolean error, String texte) {
                this.error = error;
                this.texte = texte;
            }

            /**
             * Rebuilds a message from a JSON object that uses the same "error" and "texte" keys
             * toJSON writes.
             */
            public RCError(JSONObject o) {
                this.error = GetterUtil.getBoolean(o, "error");
                this.texte = GetterUtil.getString(o, "texte");
            }

            private JSONObject toJSON() {
                JSONObject o = new JSONObject();
                Utils.JSONUtils.put(o, "error", error);
                Utils.JSONUtils.put(o, "texte", texte);
                return o;
            }
        }

        /**
         * At most one instance exists at a time, held in the static window field; the static
         * active flag is a per-process off switch that resets on restart.
         */
        private static class DebugWindow {

            private ErrorAdapter adapter;

            private Dialog dialog;
            private View view;
            private boolean clearOnDismiss = true;
            private static boolean active = true;

            /**
             * Builds a borderless, undimmed, full-screen dialog on the current activity; the view
             * is attached later, on the first update.
             */
            private DebugWindow() {
                if (currentContext == null) {
                    return;
                }
                dialog = new Dialog(currentContext.get());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.getWindow().setDimAmount(0);
                dialog.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // A dismissal by the user (back or touch outside) clears the collected
                        // messages; destroy(false) suppresses that once, and the flag is reset so
                        // later dismissals clear again.
                        if (clearOnDismiss) {
                            errors.clear();
                        }
                        clearOnDismiss = true;
                        // Dropping the static reference makes the next show build a fresh window.
                        window = null;
                    }
                });
                Window window = dialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.gravity = Gravity.BOTTOM | Gravity.LEFT;
                wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                wlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                window.setAttributes(wlp);
            }

            /**
             * Returns early when there is no live activity, and the check is repeated inside the
             * posted task because the activity may finish before the main thread runs it.
             */
            public static void show(final List<RCError> errors) {
                if (currentContext == null
                        || currentContext.get() == null
                        || currentContext.get().isFinishing()
                        || currentContext.get().isDestroyed()) {
                    return;
                }
                // Dialogs must be touched on the main thread, and addError may be called from any
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The lock is on the copied list passed in, which shadows the outer errors
                        // field.
                        synchronized (errors) {
                            try {
                                if (currentContext == null
                                        || currentContext.get() == null
                                        || currentContext.get().isFinishing()
                                        || currentContext.get().isDestroyed()) {
                                    return;
                                }
                                if (window == null) {
                                    window = new DebugWindow();
                                }
                                window.update(errors);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

            /**
             * Inflates and wires the layout only on the first call, then refreshes the counters
             * and list on every call.
             */
            private void update(List<RCError> errors) {
                LayoutInflater inflater = LayoutInflater.from(currentContext.get());
                if (view == null) {
                    view = inflater.inflate(R.layout.debug_window, null);
                    View bouton = view.findViewById(R.id.btnDesactiverTemp);
                    bouton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Temporary disable: only the static active flag changes, so isActif()
                            // is false until the process restarts.
                            active = false;
                            destroy(true);
                        }
                    });
                    DisplayUtils.addRippleEffect(bouton);
                    bouton = view.findViewById(R.id.btnDesactiver);
                    bouton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Permanent disable: stores false under KEY_ACTIF so the notifier also
                            // stays off after a restart.
                            DebugNotifier.actif = false;
                            CommonsCore.savePref(DebugNotifier.KEY_ACTIF, String.valueOf(false));
                            destroy(true);
                        }
                    });
                    DisplayUtils.addRippleEffect(bouton);

                    final View layoutError = view.findViewById(R.id.layoutError);
                    // The stop marker is visible when the category is hidden; the same rule is
                    // reapplied after each toggle.
                    layoutError.findViewById(R.id.stopError).setVisibility(displayErrors ? View.GONE : View.VISIBLE);
                    layoutError.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Toggling saves the new value as a preference and re-runs update() so
                            // items of that category are shown or hidden.
                            displayErrors = !displayErrors;
                            CommonsCore.savePref(DebugNotifier.KEY_ERRORS, String.valueOf(displayErrors));
                            layoutError.findViewById(R.id.stopError).setVisibility(displayErrors ? View.GONE : View.VISIBLE);
                            DebugWindow.this.update();
                        }
                    });
                    DisplayUtils.addRippleEffect(layoutError);

                    final View layoutWarning = view.findViewById(R.id.layoutWarning);
                    layoutWarning.findViewById(R.id.stopWarning).setVisibility(displayWarnings ? View.GONE : View.VISIBLE);
                    layoutWarning.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            displayWarnings = !displayWarnings;
                            CommonsCore.savePref(DebugNotifier.KEY_WARNINGS, String.valueOf(displayWarnings));
                            layoutWarning.findViewById(R.id.stopWarning).setVisibility(displayWarnings ? View.GONE : View.VISIBLE);
                            DebugWindow.this.update();
                        }
                    });
                    DisplayUtils.addRippleEffect(layoutWarning);


                    adapter = new ErrorAdapter((LinearLayout) view.findViewById(R.id.containerErrors));

                    dialog.setContentView(view);
                }
                // Counters cover every message in the list, whatever the display filters are; for
                // example two errors and one warning show 2 and 1.
                int nbErrors = 0;
                int nbWarnings = 0;
                for (RCError e : errors) {
                    if (e.error) {
                        nbErrors++;
                    } else {
                        nbWarnings++;
                    }
                }
                ((TextView) view.findViewById(R.id.txtErrorMini)).setText(String.valueOf(nbErrors));
                ((TextView) view.findViewById(R.id.txtWarningMini)).setText(String.valueOf(nbWarnings));
                // Reverses the copy so the newest message is listed first.
                Collections.reverse(errors);
                adapter.setItems(errors);
                update();
                // The activity is checked again just before showing, since inflation and binding
                // happen after the earlier check.
                if (currentContext == null
                        || currentContext.get() == null
                        || currentContext.get().isFinishing()
                        || currentContext.get().isDestroyed()) {
                    return;
                }
                dialog.show();
            }

            private void update() {
                // With both categories off the whole list container is hidden; otherwise the
                // adapter is refreshed and the container shown again.
                if (!displayErrors && !displayWarnings) {
                    adapter.getViewGroup().setVisibility(View.GONE);
                } else {
                    adapter.notifyDataSetChanged();
                    adapter.getViewGroup().setVisibility(View.VISIBLE);
                }
            }

            /**
             * Sets the window's clearOnDismiss before dismissing so its dismiss listener knows
             * whether to keep the messages; the window reference is cleared even when no dialog
             * exists.
             */
            private static void destroy(boolean clearOnDismiss) {
                if (window != null && window.dialog != null) {
                    window.clearOnDismiss = clearOnDismiss;
                    window.dialog.dismiss();
                }
                window = null;
            }

            private static class ErrorAdapter extends LinearLayoutAdapter {

                public ErrorAdapter(LinearLayout layout) {
                    super(layout);
                }

                @Override
                public View createView(Object item, int position) {
                    return getLayoutInflater().inflate(R.layout.debug_window_item_error, linearLayout, false);
                }

                @Override
                public void populateView(Object o, View view, int position) {
                    RCError item = (RCError) o;
                    ((ImageView) view.findViewById(R.id.imgError)).setImageResource(item.error ? R.drawable.security_echec_full : R.drawable.security_transfert_full);
                    ((TextView) view.findViewById(R.id.txtError)).setText(item.texte);
                    // An item is hidden when its category is filtered out: an error with
                    // displayErrors false, or a warning with displayWarnings false; every other
                    // item is visible.
                    view.setVisibility((item.error && !displayErrors) || (!item.error && !displayWarnings) ? View.GONE : View.VISIBLE);
                }
            }
        }

    }

    /**
     * Detects a device whose build fingerprint starts with one of the listed prefixes.
     */
    public static class DJ {
        static final String[] paths = {
                "samsung/gts210vewifixx/gts210vewifi:7.0/NRD90M/T813XXS2BSG1:user/",
                "samsung/gtaxlwifixx/gtaxlwifi:8.1.0/M1AJQ/T580XXS5CTK1:user/",
                "samsung/xcover4seea/xcover4s:9/PPR1.180610.011/G398FNXXS4ATC5:user/",
                "samsung/gta4lwifieea/gta4lwifi:12/SP1A.210812.016/T500XXS8CXG1:user/"
        };
        /**
         * Cached result: null until the first call, then fixed for the process.
         */
        private static Boolean isMyTablette = null;
        public static boolean isMyTablette(){
            if(isMyTablette != null){
                return isMyTablette;
            }
            // Stored as false before the checks, so an exception or a non-debug build leaves false
            // cached.
            isMyTablette = false;
            try{
                if(!isDebugOrStaging()){
                    isMyTablette = false;
                    return isMyTablette;
                }
            }
            catch (Exception e){
                isMyTablette = false;
                return isMyTablette;
            }
            String fingerprint = Build.FINGERPRINT;
            if(fingerprint != null){
                for(String path : paths){
                    // Prefix match, so any fingerprint that begins with one of the prefixes
                    // matches.
                    if(fingerprint.startsWith(path)){
                        isMyTablette = true;
                        break;
                    }
                }
            }
            return isMyTablette;
        }
    }
    /** DJ's fingerprint check, under the name that PledgPaymentRequest calls. */
    public static class ReleaseTabletFingerprintCheck extends DJ {}
    public static class GT {
        /**
         * Detects a device whose serial from CommonsCore.getSerial() is in this list, and only
         * when isDebugOrStaging() is true; the result is cached after the first call.
         */
        private static List<String> snTabGT = new ArrayList<>(Arrays.asList("501072a12ecd22f2", "bae27cabede1b917", "30a628784a49a5b3", "552c33c53ae05db1", "3102adec94211ac1", "d57d3a0db275258f", "203CAC231042"));
        private static Boolean isGTTablette = null;

        public static boolean isMyTablette() {
            if (isGTTablette == null) {
                isGTTablette = isDebugOrStaging() && snTabGT.contains(CommonsCore.getSerial());
            }
            return isGTTablette;
        }
    }

    /**
     * Detects a device whose build fingerprint equals one of two exact strings, again only when
     * isDebugOrStaging() is true, and caches the answer.
     */
    public static class AF {
        private static Boolean isMyTablette = null;
        public static boolean isMyTablette(){
            if(isMyTablette != null){
                return isMyTablette;
            }
            isMyTablette = false;
            try{
                if(!isDebugOrStaging()){
                    isMyTablette = false;
                    return isMyTablette;
                }
            }
            catch (Exception e){
                isMyTablette = false;
                return isMyTablette;
            }
            String fingerprint = Build.FINGERPRINT;
            if(fingerprint != null){
                isMyTablette = fingerprint.equals("samsung/gt510wifixx/gt510wifi:7.1.1/NMF26X/T550XXU1CRG1:user/release-keys")
                            || fingerprint.equals("Allwinner/uranus_e700/uranus-e700:7.1.2/N2G48B/20200226:user/release-keys");
            }
            return isMyTablette;
        }

        /**
         * Writes a timestamped line to standard error only on a matching device; a null argument
         * is printed as the text "null".
         */
        public static void log(Object o){
            if(!isMyTablette()){
                return;
            }
            if(o == null){
                o = "null";
            }
            System.err.println(new Date()+" : "+o);
        }

        /**
         * Returns false for every log type.
         */
        public static boolean allowLogType(Log_Dev.LogType type){
            return false;
        }
    }

    /**
     * Tests whether the lower-cased literal "releaseStore" contains "staging".
     */
    public static boolean isStaging(){
        return "releaseStore".toLowerCase().contains("staging");
    }

    /**
     * isDebug() returns false, so this result comes from isStaging() alone.
     */
    public static boolean isDebugOrStaging(){
        return isDebug() || isStaging();
    }

    /**
     * Same substring test as isStaging, but for "stagingtest".
     */
    public static boolean isStagingTest(){
        return "releaseStore".toLowerCase().contains("stagingtest");
    }

    public static boolean isDebugOrStagingTest(){
        return isDebug() || isStagingTest();
    }

    public static boolean isDebugOrStagingOrStagingTest(){
        return isDebug() || isStaging() || isStagingTest();
    }

    public static boolean isDebug(){
        return false;
    }
}
