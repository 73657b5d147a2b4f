/*
 * Runs the home screen's start-up work and the health checks tied to it. onStart acts only for the
 * home activity class: it starts the customer display and printer service and warns when storage
 * is low. It then moves to a worker thread to refresh currencies, report a reset channel and run
 * VerificationSysteme. VerificationSysteme compares the age of the last synchronisation and the
 * last backup with configured alert and block delays, and opens popups that poll every two seconds
 * until the check passes. EtatSystemeActivity builds a status screen from queue counts and dates
 * on a worker thread and attaches it on the UI thread. DeconnectionTimeOutManager keeps a single
 * idle timer that logs the user out automatically.
 */
package fr.zalritia.commons.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationMenuLine;
import fr.zalritia.commons.activities.configurationsNew.Configurations;
import fr.zalritia.commons.activities.informations.InformationsEntrepriseActivity;
import fr.zalritia.commons.afficheur.AfficheurManager;
import fr.zalritia.commons.graphics.animation.TextColorLoopThread;
import fr.zalritia.commons.graphics.typeface.ValidInvalid;
import fr.zalritia.commons.popup.PopUpDeportedSave;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.commons.utils.AddTPEProcess;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.appHealth.archives.ArchivesTables;
import fr.zalritia.core.appHealth.archives.backup.Sauvegardes;
import fr.zalritia.core.appHealth.archives.backup.SaveManager;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.bulk.BulkFastParams;
import fr.zalritia.core.connecteurs.esb2.bulk.BulkManager;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User.Element;
import fr.zalritia.core.printer.LMBDisplayerManager;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.DateUtils.Unit;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.InfosDeviceUtils;
import fr.zalritia.core.utils.Utils.CachedValue;
import fr.zalritia.tpe.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import static fr.zalritia.core.CommonsCore.getResourceString;

/**
 * Holds only static entry points and nested classes; the host activities call onStart, onResume
 * and the DeconnectionTimeOutManager hooks themselves.
 */
public class Accueil
{
    /**
     * Checks synchronisation first and backup second; each check that fails opens its own popup,
     * so both popups can be on screen at once.
     */
    public static class VerificationSysteme
    {
        public static void start(Activity activity){
            // RCFirstActivity is excluded, so no check or popup ever runs from that screen.
            if (activity instanceof RCFirstActivity) return;

            new VerificationSysteme().execute(activity);
        }

        /**
         * Called from the worker thread that onStart starts; each static IsValid goes through a
         * cache, so repeated calls do not rerun the database queries every time.
         */
        protected void execute(final Activity activity){
            if(!AlertOrBlockSychro.IsValid()){
                new AlertOrBlockSychro().openPopup(activity);
            }

            if(!AlertOrBlockSauvegarde.IsValid()){
                new AlertOrBlockSauvegarde().openPopup(activity);
            }

        }

        /**
         * Measures the age of the last usable backup against the DELAI_SAUVEGARDE_ECHEC_*
         * thresholds, and can block the application with a popup that cannot be closed.
         */
        public static class AlertOrBlockSauvegarde extends AlertOrBlockProcess
        {
            /**
             * inject builds a fresh instance each time, so every recomputation starts with a null
             * dateToCompare and reads the backup date again instead of reusing one read earlier.
             */
            private static CachedValue<Boolean> isValid = new CachedValue<Boolean>(30000L) {
                @Override
                public Boolean inject() {
                    return new AlertOrBlockSauvegarde().isValid();
                }
            };

            /**
             * Shared flag for every instance: isValid writes it through setBlockApplication, and
             * the popup and the message builders read it.
             */
            private static CachedValue<Boolean> blockApplication = new CachedValue<Boolean>(30000L) {
                @Override
                public Boolean inject() {
                    return new AlertOrBlockSauvegarde().blockApplication();
                }
            };

            /**
             * When SaveManager reports that no check is needed, the backup state counts as valid
             * without any query or cache access.
             */
            public static boolean IsValid() {
                if(!SaveManager.getInstance().needToBeCheck()) {
                    return true;
                }
                return isValid.get();
            }

            /**
             * The activity that shows the blocking popup; the polling loop stops once it is
             * finishing or destroyed.
             */
            private Activity popupActivity;

            /**
             * Private so that instances come only from the caches and from VerificationSysteme;
             * both variables hold a JSON object with "value" and "unit" keys.
             */
            private AlertOrBlockSauvegarde(){
                variableAlert = RoverCashVariableInstance.DELAI_SAUVEGARDE_ECHEC_ALERTER;
                variableBlock = RoverCashVariableInstance.DELAI_SAUVEGARDE_ECHEC_BLOQUER;
            }

            @Override
            protected int getValue(boolean block) {
                if(block){
                    return GetterUtil.getInt(variableBlock.get(), "value", 0);
                } else {
                    return GetterUtil.getInt(variableAlert.get(), "value", 0);
                }
            }

            @Override
            protected DateUtils.Unit getUnit(boolean block) {
                if(block){
                    return DateUtils.Unit.get(GetterUtil.getString(variableBlock.get(), "unit"));
                } else {
                    return DateUtils.Unit.get(GetterUtil.getString(variableAlert.get(), "unit"));
                }
            }

            @Override
            protected Date getDate() {
                if (dateToCompare == null) {
                    dateToCompare = getDate(getQueryDate());
                }
                if(dateToCompare == null){
                    try {
                        // Reached only when the sauvegardes query returned no parsable date.
                        long dateFirstSave = RoverCashVariableInstance.DATE_FIRST_SAVE.get();
                        if (dateFirstSave > 0) {
                            dateToCompare = new Date(dateFirstSave);
                        }else {
                            // Persisting now keeps the starting point stable across launches
                            // instead of moving forward each time.
                            dateToCompare = new Date();
                            RoverCashVariableInstance.DATE_FIRST_SAVE.set(dateToCompare.getTime());
                        }
                    } catch (Exception e) {
                        dateToCompare = null;
                    }
                }
                return dateToCompare;
            }

            @Override
            protected String getQueryDate() {
                String query = "SELECT date FROM sauvegardes WHERE statut = '" + ArchivesTables.ArchiveStatut.ok + "'";
                query += " OR statut = '" + ArchivesTables.ArchiveStatut.transfert + "'";
                query += " ORDER BY id_sauvegarde DESC";
                query += " LIMIT 1";
                return query;
            }

            @Override
            protected String getAlertMessage3(Context context, long delay, String uniteStr) {
                return getResourceString(context, R.string.etat_system_alert_save, delay, uniteStr);
            }

            public void openPopup(final Activity activity){
                // getMessage1 must run first: it sets dateToCompare, which getMessage3 uses to
                // compute the time remaining.
                String message1 = getMessage1(activity);
                String message2 = getMessage2(activity);
                String message3 = getMessage3(activity);



                // Blocking mode: the popup has no validation button and cannot be cancelled; only
                // the polling loop closes it.
                if(blockApplication()){
                    MessagePopupNice popup = new MessagePopupNice(Html.fromHtml(message1 + message2 + message3)
                            , getResourceString(activity, R.string.warning));
                    popup.setCancellable(false);
                    popup.showValidationButton(false);
                    popup.show(activity);

                    popupActivity = activity;
                    loopTest(popup);
                } else {
                    // Alert mode: the user can start a backup at once through PopUpDeportedSave or
                    // cancel; nothing polls this popup.
                    YesNoPopupNice popup = new YesNoPopupNice(message1 + message2 + message3, getResourceString(activity, R.string.alert_save));
                    popup.setNoButtonText(CommonsCore.getResourceString(activity, R.string.cancel));
                    popup.setYesButtonText(CommonsCore.getResourceString(activity, R.string.start_save));
                    popup.setCancellable(false);
                    popup.setTitleColor(R.color.red);

                    popup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean choiceYes) {
                            if(choiceYes) {
                                PopUpDeportedSave.open(activity);
                            }
                        }
                    });
                    popup.show(activity);
                }


            }

            /**
             * Polls the static IsValid on the main looper every 2000 ms. The popup closes once the
             * cached result becomes true or SaveManager stops requiring the check. Unlike the sync
             * loop, it keeps polling while the popup is hidden, until the activity ends.
             */
            private void loopTest(final MessagePopupNice popup){
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The loop reposts itself until the state is valid or its screen has gone.
                        if (popupActivity.isFinishing() || popupActivity.isDestroyed()) {
                            return;
                        }
                        if (AlertOrBlockSauvegarde.IsValid()) {
                            popup.dismiss();
                        } else {
                            loopTest(popup);
                        }
                    }
                }, 2000);
            }

            private String getMessage1(Context context){
                // Because getDate falls back to DATE_FIRST_SAVE, the date shown here can be the
                // first-check date; the no-save text appears only when no date could be obtained
                // at all.
                dateToCompare = getDate();
                String message = "";
                if(dateToCompare != null){
                    String after = LMBDateFormatters.getDateAndTimeFormatter().format(dateToCompare);
                    message = getResourceString(context, R.string.etat_system_last_save, after);
                    message += "<br/><br/>";
                } else {
                    message = getResourceString(context, R.string.etat_system_no_save);
                    message += "<br/><br/>";
                }
                return message;
            }

            @Override
            protected boolean blockApplication() {
                return blockApplication.get();
            }

            @Override
            protected void setBlockApplication(boolean block) {
                blockApplication.set(block);
            }

            protected boolean compareDateNull(){
                return true;
            }
        }

        /**
         * Measures the age of the last connector traffic against the DELAI_SYNCHRO_ECHEC_*
         * thresholds. The popup is polled in both alert and block modes.
         */
        public static class AlertOrBlockSychro extends AlertOrBlockProcess
        {
            /**
             * Date of the highest-id row in the reception queue, whatever its status; isValid
             * compares against this.
             */
            public static final String QUERY_LAST_MESSAGE_RECEIVED = "SELECT date_creation FROM esb_reception_queue WHERE id = (SELECT MAX(id) FROM esb_reception_queue)";

            /**
             * Same caching as the backup check: each recomputation uses a fresh instance whose
             * date starts null.
             */
            private static CachedValue<Boolean> isValid = new CachedValue<Boolean>(30000L) {
                @Override
                public Boolean inject() {
                    return new AlertOrBlockSychro().isValid();
                }
            };

            private static CachedValue<Boolean> blockApplication = new CachedValue<Boolean>(30000L) {
                @Override
                public Boolean inject() {
                    return new AlertOrBlockSychro().blockApplication();
                }
            };

            /**
             * Replaces the cache with a new, empty one and reads it at once, forcing a new
             * computation; the polling loop uses this so the popup closes soon after traffic
             * resumes.
             */
            public static boolean refreshIsValid() {
                return (isValid = new CachedValue<Boolean>(30000L) {
                    @Override
                    public Boolean inject() {
                        return new AlertOrBlockSychro().isValid();
                    }
                }).get();
            }

            /**
             * Unlike the backup check, there is no gate before the cached value is read.
             */
            public static boolean IsValid() {
                return isValid.get();
            }

            private Activity popupActivity;

            /**
             * Private so that instances come only from the caches and from VerificationSysteme.
             */
            private AlertOrBlockSychro(){
                variableAlert = RoverCashVariableInstance.DELAI_SYNCHRO_ECHEC_ALERTER;
                variableBlock = RoverCashVariableInstance.DELAI_SYNCHRO_ECHEC_BLOQUER;
            }

            @Override
            protected String getQueryDate() {
                return QUERY_LAST_MESSAGE_RECEIVED;
            }

            @Override
            protected int getValue(boolean block) {
                if(block){
                    return GetterUtil.getInt(variableBlock.get(), "value", 0);
                } else {
                    return GetterUtil.getInt(variableAlert.get(), "value", 0);
                }
            }

            @Override
            protected DateUtils.Unit getUnit(boolean block) {
                if(block){
                    return DateUtils.Unit.get(GetterUtil.getString(variableBlock.get(), "unit"));
                } else {
                    return DateUtils.Unit.get(GetterUtil.getString(variableAlert.get(), "unit"));
                }
            }

            @Override
            protected String getAlertMessage3(Context context, long delay, String uniteStr) {
                return getResourceString(context, R.string.etat_system_alert_synchro, delay, uniteStr);
            }

            public void openPopup(final Activity activity){
                // getMessage1 overwrites dateToCompare with the later of the last sent and last
                // received dates, and getMessage3 then counts the remaining time from that date.
                String message1 = getMessage1(activity);
                String message2 = getMessage2(activity);
                String message3 = getMessage3(activity);

                MessagePopupNice popup = new MessagePopupNice(Html.fromHtml(message1 + message2 + message3)
                        , getResourceString(activity, R.string.warning));
                popup.setCancellable(false);
                // The validation button appears only in alert mode, so a blocking popup is closed
                // only by the polling loop.
                popup.showValidationButton(!blockApplication.get());
                popup.show(activity);

                popupActivity = activity;
                loopTest(popup);
            }

            /**
             * Each tick calls refreshIsValid, so the database is queried every 2000 ms while the
             * popup is showing. Closing the popup in alert mode also ends the loop.
             */
            private void loopTest(final MessagePopupNice popup){
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The loop ends once the popup was closed or its screen has gone.
                        if (!popup.isShowing() || popupActivity.isFinishing() || popupActivity.isDestroyed()) {
                            return;
                        }
                        if (refreshIsValid()) {
                            popup.dismiss();
                        } else {
                            loopTest(popup);
                        }
                    }
                }, 2000);
            }

            /**
             * Returns an empty string when neither queue has a dated message, so the popup then
             * starts with the second message.
             */
            private String getMessage1(Context context){
                String message = "";
                dateToCompare = getLastMessageOk();

                if(dateToCompare != null){
                    String after = LMBDateFormatters.getDateAndTimeFormatter().format(dateToCompare);
                    message = getResourceString(context, R.string.etat_system_last_synchro, after);
                    message += ".<br/><br/>";
                }
                return message;
            }

            /**
             * Newest reception row with statut 1, ordered by id; null or empty results are handled
             * by the callers through getDate.
             */
            public static HashMap<String, Object> getLastMessageReceived() {
                return QueryExecutor.rawSelectOne("SELECT * FROM esb_reception_queue WHERE statut = 1 ORDER BY id DESC LIMIT 1");
            }

            /**
             * Newest emission row that has a non-empty date_envoi, meaning a message that was
             * actually sent.
             */
            public static HashMap<String, Object> getLastMessageSent() {
                return QueryExecutor.rawSelectOne("SELECT * FROM esb_emission_queue WHERE date_envoi IS NOT NULL AND date_envoi != \"\" ORDER BY id DESC LIMIT 1");
            }

            /**
             * Returns null when the key is missing or the text does not parse with the request
             * formatter; parse exceptions are dropped silently.
             */
            public static Date getDate(HashMap<String, Object> message, String key) {
                Date date = null;
                String dateStr = GetterUtil.getString(message, key);
                try {
                    date = LMBDateFormatters.getFormatterForRequest().parse(dateStr);
                } catch (Exception e) {}
                return date;
            }

            /**
             * Picks the later of the two dates. Sent 10:00 and received 11:00 gives 11:00; equal
             * dates give the sent one, because before is false; a single date is returned as is;
             * none gives null.
             */
            public static Date getLastMessageOk() {
                Date messageSent = getDate(getLastMessageSent(), "date_envoi");

                Date messageReceived = getDate(getLastMessageReceived(), "date_creation");

                Date dateToCompare = null;
                if (messageSent != null) {
                    if (messageReceived != null && messageSent.before(messageReceived)) {
                        dateToCompare = messageReceived;
                    } else {
                        dateToCompare = messageSent;
                    }
                } else if (messageReceived != null) {
                    dateToCompare = messageReceived;
                }
                return dateToCompare;
            }

            @Override
            protected boolean blockApplication() {
                return blockApplication.get();
            }

            @Override
            protected void setBlockApplication(boolean block) {
                blockApplication.set(block);
            }
        }

        /**
         * Template shared by both checks. Subclasses supply the date query, the thresholds and
         * units, the alert text and access to their shared block flag; the final methods build the
         * three popup messages from them.
         */
        private static abstract class AlertOrBlockProcess {

            /**
             * Filled lazily and kept for the life of the instance; the message builders read it
             * after isValid or getMessage1 has set it.
             */
            protected Date dateToCompare;
            protected RoverCashVariable<JSONObject> variableAlert;
            protected RoverCashVariable<JSONObject> variableBlock;

            /**
             * Starts with the block threshold; that call falls back to the alert threshold if the
             * block threshold does not fail.
             */
            public final boolean isValid(){
                return isValid(true);
            }

            /**
             * true tests the block threshold, false the alert threshold. The event fails a
             * threshold when the date returned by DateUtils.getDateAgo for its value and unit lies
             * after it, meaning the event is older than allowed. The first failure sets the block
             * flag, true only for the block threshold, and returns false. If both pass, the method
             * returns true and leaves the flag unchanged.
             */
            protected boolean isValid(boolean isTestSuperior20Days){
                int value = getValue(isTestSuperior20Days);

                // A value of zero or less disables this threshold entirely, including the date
                // lookup.
                if(value > 0) {
                    if(dateToCompare == null) {
                        dateToCompare = getDate();
                    }

                    if (dateToCompare != null) {
                        Date dateToCompareDaysAgo = null;

                        if(dateToCompare != null){
                            Unit unit = getUnit(isTestSuperior20Days);
                            dateToCompareDaysAgo = DateUtils.getDateAgo(value, unit);
                        }


                        if (dateToCompareDaysAgo != null) {
                            // Logs which threshold is being tested and both dates, so a wrong
                            // block can be traced from the sauvegarde log.
                            Log_Dev.sauvegarde.i(AlertOrBlockProcess.class, "isValid", "Variable : "+(isTestSuperior20Days ? "block" : "alert")+"\nDate Event : " + dateToCompare + "\nDate Ago : " + dateToCompareDaysAgo);
                            if(dateToCompareDaysAgo.after(dateToCompare)){
                                // Block is set only when the failing threshold is the block one;
                                // an alert failure clears the flag.
                                setBlockApplication(isTestSuperior20Days && dateToCompare != null);
                                return false;
                            }
                        }
                    }
                }

                // Recurses exactly once, from the block threshold to the alert threshold.
                if(isTestSuperior20Days) {
                    return isValid(false);
                } else {
                    return true;
                }
            }

            /**
             * A blank result, such as an empty table, gives null without an error; a value that
             * does not parse is logged, reported to Crashlytics and also gives null.
             */
            public static Date getDate(String query){
                Date date = null;

                String dateStr = QueryExecutor.rawSelectValue(query);

                Log_Dev.sauvegarde.d(AlertOrBlockProcess.class, "getDate", "Query : " + query + "\nResult : " +  dateStr);
                if(StringUtils.isNotBlank(dateStr)){
                    try {
                        date = LMBDateFormatters.getFormatterForRequest().parse(dateStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CrashlyticsUtils.recordException(e);
                        Log_Dev.sauvegarde.w(AlertOrBlockProcess.class, "getDate", e);
                        date = null;
                    }
                }
                return  date;
            }

            /**
             * Queries only while no date is held, so repeated calls on one instance cost a single
             * query.
             */
            protected Date getDate() {
                if (dateToCompare == null) {
                    dateToCompare = getDate(getQueryDate());
                }
                return dateToCompare;
            }

            protected abstract boolean blockApplication();

            protected abstract void setBlockApplication(boolean block);

            protected abstract String getQueryDate();

            /**
             * Implementations treat true as the block threshold and false as the alert threshold.
             */
            protected abstract int getValue(boolean highValue);
            protected abstract Unit getUnit(boolean highValue);

            protected abstract String getAlertMessage3(Context context, long delay, String uniteStr);

            protected boolean compareDateNull(){
                return false;
            }

            /**
             * Blocking: states the block delay with its unit label, or nothing if that delay is
             * disabled. Otherwise: a general data-alert line. The fragments are HTML joined with
             * <br/>.
             */
            protected final String getMessage2(Context context){
                String message = "";

                if(blockApplication()) {
                    int value = getValue(true);
                    if(value > 0) {
                        Unit unit = getUnit(true);
                        message += getResourceString(context, R.string.etat_system_message_delay, value, unit.getString(context, value));
                        message += "<br/>";
                    }
                } else {
                    message = getResourceString(context, R.string.etat_system_alert_data);
                    message += "<br/>";
                }
                return message;
            }

            /**
             * Blocking: asks the user to reconnect. Otherwise it shows the time left before the
             * block threshold is reached. The deadline is dateToCompare plus the block delay in
             * milliseconds, minus now, divided by unit.millis and rounded down. Example: a 3-day
             * block, an event 2.5 days old and a unit whose millis is 86,400,000 leave 43,200,000
             * ms, which divides to 0 and is raised to 1.
             */
            protected final String getMessage3(Context context){
                String message = "";

                if(blockApplication()){
                    message += "<br/>";
                    message += getResourceString(context, R.string.etat_system_alert_connect);
                } else if(dateToCompare != null){
                    int value = getValue(true);

                    if(value > 0) {
                        Unit unit = getUnit(true);

                        long delay = 0;
                        long dateLong = dateToCompare.getTime() + unit.convertToMs(value);
                        Date nextDate = new Date(dateLong);

                        long dateMax = nextDate.getTime();
                        long nowDate = new Date().getTime();
                        long milliSeconds = dateMax - nowDate;

                        // The floor of 1 also covers deadlines already past, so the check below
                        // always passes and the alert text is always added.
                        delay = Math.max(1, (milliSeconds / unit.millis));

                        if (delay > 0) {
                            message += "<br/><br/>";
                            message += getAlertMessage3(context, delay, unit.getString(context, value));
                        }
                    }
                }
                return message;
            }
        }

        /**
         * Status screen with a top frame showing connectivity, backup and connector state, then
         * frames for incoming and outgoing connector messages.
         */
        public static class EtatSystemeActivity extends AdvancedActivityPopup {

            /**
             * Starts the screen from any activity without extras.
             */
            public static void open(Activity launcher){
                Intent i = new Intent(launcher, EtatSystemeActivity.class);
                launcher.startActivity(i);
            }

            private ViewGroup containerCadres;
            private View container;
            private View loading;

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                // The layout's own btn_fermer, wired in getView, closes this screen.
                showCloseButton = false;
                super.onCreate(savedInstanceState);
            }

            @Override
            protected void onPause() {
                super.onPause();
                BulkManager.getInstance().removeListener();
            }

            @Override
            protected String getTitre()
            {
                return getResourceString(this, R.string.etat_system);
            }

            /**
             * Shows the loading view while a worker thread runs the queries and inflates the
             * frames. Views are attached only on the UI thread, in this order: the InfosCaisse
             * frame, the incoming frame, then the outgoing frame.
             */
            @Override
            protected View getView(ViewGroup container_global)
            {
                final LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.etat_systeme_activity, container_global, false);
                container = view.findViewById(R.id.container);
                container.setVisibility(View.GONE);
                loading = view.findViewById(R.id.loading);
                loading.setVisibility(View.VISIBLE);
                containerCadres = view.findViewById(R.id.container_cadres);

                containerCadres.removeAllViews();

                final Activity activity = getActivity();
                Utils.ThreadUtils.createAndStart(EtatSystemeActivity.class, "getView", new Runnable() {
                    @Override
                    public void run() {
                        // Passed to the clickable rows; they run it before navigating, so this
                        // screen resets to loading and finishes on the UI thread.
                        Runnable runDismiss = new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        container.setVisibility(View.GONE);
                                        loading.setVisibility(View.VISIBLE);
                                        activity.finish();
                                    }
                                });

                            }
                        };
                        // These builders run database queries and inflate views off the UI thread;
                        // none of their views is attached to a window until the runOnUiThread
                        // block below.
                        final EtatConnecteursEntrants cEntrants = EtatConnecteursEntrants.build(activity, inflater, runDismiss);
                        final EtatConnecteursSortants cSortants = EtatConnecteursSortants.build(activity, inflater, runDismiss);
                        final InfosCaisse infosCaisse = InfosCaisse.build(activity, inflater, runDismiss);

                        // view is captured from the enclosing method, so the header text and the
                        // frames land in the inflated layout.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                loading.setVisibility(View.GONE);
                                displayInfosCaisse(view.findViewById(R.id.infos_caisse), infosCaisse);
                                containerCadres.addView(cEntrants.viewCadreConnecteurEntrants);
                                containerCadres.addView(cSortants.viewCadreConnecteurSortants);
                                container.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                });
                // Closing goes through PerformedClickListener with the same Element that
                // getActionForClose returns.
                View btn_fermer = view.findViewById(R.id.btn_fermer);
                btn_fermer.setOnClickListener(new PerformedClickListener(getActionForClose()) {
                    @Override
                    public void performClick(View v)
                    {
                        finish();
                    }
                });

                return view;
            }

            @Override
            protected Element getActionForClose()
            {
                return Element.ETAT_SYSTEME_CROSS;
            }

            @Override
            protected AdvancedActivityPopup.Hauteur getHauteur()
            {
                return AdvancedActivityPopup.Hauteur.TALL;
            }

            /**
             * Sets the header text and adds the caisse frame first, so it sits above the connector
             * frames added next.
             */
            private void displayInfosCaisse(View view, InfosCaisse infosCaisse) {
                ((TextView)view.findViewById(R.id.infos_caisse_version)).setText(infosCaisse.txtInfosCaisse);
                containerCadres.addView(infosCaisse.viewCadreCaisse);
            }

            /**
             * Carries the HTML header text (version, terminal, till, profit centre) and the frame
             * of connectivity, backup and connector rows.
             */
            private static class InfosCaisse {
                private Spanned txtInfosCaisse;
                private View viewCadreCaisse;

                /**
                 * The version line is bold HTML with "GL" appended for GL templates and the last
                 * install date when known. A second line joins the non-blank terminal, till and
                 * profit-centre parts with " - ", and is omitted when all are blank.
                 */
                private static InfosCaisse build(final Activity activity, final LayoutInflater inflater, Runnable runDismiss){
                    InfosCaisse retour = new InfosCaisse();
                    String versionStr = getResourceString(activity, R.string.etat_system_version);
                    versionStr += " : " + "<b>" + getResourceString(activity, R.string.appname) + (ApplicationTemplate.isGL() ? "GL" : "") + " " + CommonsCore.getRoverCashVersion() + "</b>";

                    Date lastUpdateDate = CommonsCore.getDateLastInstall();
                    if(lastUpdateDate != null){
                        versionStr += " - " + getResourceString(activity, R.string.etat_system_last_update, LMBDateFormatters.getDateAndTimeFormatter().format(lastUpdateDate));
                    }

                    List<String> listAppend = new ArrayList<>();

                    String idTerminal = GetterUtil.getString(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ID_TERMINAL));
                    if(StringUtils.isNotBlank(idTerminal)){
                        listAppend.add(getResourceString(activity, R.string.etat_system_terminal) + " : " + idTerminal);
                    }

                    //caisse
                    String libelleCaisse = RoverCashProfile.getLibelleCaisse();
                    if(StringUtils.isNotBlank(libelleCaisse)){
                        String refCaisse = RoverCashProfile.getRefCaisse();
                        // The reference in brackets is added only when the till has a non-blank
                        // ref.
                        listAppend.add(getResourceString(activity, R.string.etat_system_caisse)
                                + " : " + libelleCaisse + (StringUtils.isBlank(refCaisse) ? "" : " (" + activity.getString(R.string.ref_number, refCaisse) + ")"));
                    }

                    //centre de profit
                    String centre_profit = RoverCashProfile.getLibelleCentreProfit();
                    if(StringUtils.isNotBlank(centre_profit)){
                        listAppend.add(getResourceString(activity, R.string.config_entreprise_centre_profit)
                                + " : " + centre_profit);
                    }

                    if(!listAppend.isEmpty()){
                        versionStr += "<br/>" + StringUtils.join(listAppend, " - ");
                    }
                    retour.txtInfosCaisse = Html.fromHtml(versionStr);

                    // Inflated without a parent; displayInfosCaisse attaches it to containerCadres
                    // later on the UI thread.
                    retour.viewCadreCaisse = inflater.inflate(R.layout.etat_systeme_activity_cadre, null);
                    // The caisse frame has no title; the connector frames set theirs instead.
                    retour.viewCadreCaisse.findViewById(R.id.cadre_titre).setVisibility(View.GONE);
                    ViewGroup cadre = retour.viewCadreCaisse.findViewById(R.id.cadre);
                    cadre.removeAllViews();

                    Line connexionInternet = createLigneConnexionInternet(activity, inflater);
                    Line sauvegardes = createLigneSauvegardes(activity, inflater, runDismiss);
                    Line connecteurs = createLigneConnecteur(activity, inflater, runDismiss);

                    cadre.addView(connexionInternet.view);
                    cadre.addView(sauvegardes.view);
                    cadre.addView(connecteurs.view);

                    return retour;
                }

                /**
                 * The network state comes from a single read during build and is not refreshed
                 * while the screen stays open.
                 */
                private static Line createLigneConnexionInternet(final Activity activity, final LayoutInflater inflater){
                    boolean isNetworkAvailable = CommonsCore.isNetworkAvailable(activity);
                    String txtRight = getResourceString(activity, isNetworkAvailable ? (CommonsCore.isTabMode() ? R.string.connection_ok : R.string.ok) : R.string.config_entreprise_non_connecte);
                    Line retour = Line.create(activity, inflater, getResourceString(activity, R.string.connection_status)
                            , -1
                            , txtRight
                            , -1);
                    retour.setValid(isNetworkAvailable);

                    return retour;
                }

                /**
                 * When backups are invalid, the text gives the last valid archive date from
                 * SaveManager, or the no-save text. The click dismisses this screen and opens the
                 * backup configuration page.
                 */
                private static Line createLigneSauvegardes(final Activity activity, final LayoutInflater inflater, final Runnable runDismiss){

                    boolean isValid = AlertOrBlockSauvegarde.IsValid();
                    String txtRight = getResourceString(activity, CommonsCore.isTabMode() ? R.string.sauvegarde_ok : R.string.ok);
                    if(!isValid) {
                        txtRight = getResourceString(activity, R.string.etat_system_no_save);
                        Sauvegardes lastSS = SaveManager.getInstance().getLastArchiveOk();
                        if(lastSS != null){
                            Date date = lastSS.getDate();
                            if(date != null) {
                                String after = LMBDateFormatters.getDateAndTimeFormatter().format(date);
                                txtRight = getResourceString(activity, R.string.derniere_sauvegarde_value, after);
                            }
                        }
                    }

                    Line retour = Line.create(activity, inflater, getResourceString(activity, R.string.saves_status)
                            , R.drawable.magnifying_glass_grey_32
                            , txtRight
                            , -1);
                    retour.setValid(isValid);
                    retour.setOnClickListener(new PerformedClickListener(Element.ETAT_SYSTEME_SAVE_STATE) {
                        @Override
                        public void performClick(View v) {
                            runDismiss.run();
                            Configurations.open(activity, ConfigurationMenuLine.TAG.SAUVEGARDES);
                        }
                    });
                    return retour;
                }

                /**
                 * When sync is invalid, the text gives the latest sent or received date. The row
                 * also becomes the target of BulkManager progress, which swaps its right part for
                 * a progress bar until end is called.
                 */
                private static Line createLigneConnecteur(final Activity activity, final LayoutInflater inflater, final Runnable runDismiss){
                    boolean isValid = AlertOrBlockSychro.IsValid();
                    String txtRight = getResourceString(activity, CommonsCore.isTabMode() ? R.string.connection_ok : R.string.ok);
                    if(!isValid){
                        txtRight = getResourceString(activity, R.string.no_sync);
                        Date dateLastOk = AlertOrBlockSychro.getLastMessageOk();
                        if(dateLastOk != null){
                            String after = LMBDateFormatters.getDateAndTimeFormatter().format(dateLastOk);
                            txtRight = getResourceString(activity, R.string.last_sync) + "<br/>" + after;
                        }
                    }

                    final Line line = Line.create(activity, inflater, getResourceString(activity, R.string.etat_connecteur)
                            , R.drawable.magnifying_glass_grey_32
                            , txtRight
                            , -1);
                    line.setValid(isValid);
                    line.setOnClickListener(new PerformedClickListener(Element.ETAT_SYSTEME_CONNECTEUR_STATE) {
                        @Override
                        public void performClick(View v) {
                            runDismiss.run();
                            // finish runs a second time here, in addition to the one posted by
                            // runDismiss, before the connector configuration page opens.
                            activity.finish();
                            Configurations.open(activity, ConfigurationMenuLine.TAG.ETAT_CONNECTEURS);
                        }
                    });
                    // Both callbacks post to the activity's UI thread before touching the row's
                    // views.
                    BulkManager.getInstance().setOnListener(new BulkManager.BulkListener()
                    {
                        @Override
                        public void onProgressUpdated(int current, int total)
                        {
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    line.showProgress(current, total);
                                }
                            });
                        }

                        @Override
                        public void end()
                        {
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    line.showRightPart();
                                }
                            });
                        }

                        // New bulk arrivals need no change on this row.
                        @Override
                        public void onNewBulkReceive()
                        {
                        }
                    });

                    return line;
                }
            }

            /**
             * Frame for outgoing traffic: the last message sent and the count still waiting to be
             * sent.
             */
            private static class EtatConnecteursSortants {
                private View viewCadreConnecteurSortants;

                private static EtatConnecteursSortants build(final Activity activity, final LayoutInflater inflater, Runnable runDismiss){
                    EtatConnecteursSortants retour = new EtatConnecteursSortants();

                    retour.viewCadreConnecteurSortants = inflater.inflate(R.layout.etat_systeme_activity_cadre, null);
                    TextView txtTitre = retour.viewCadreConnecteurSortants.findViewById(R.id.cadre_titre);
                    txtTitre.setText(getResourceString(activity, R.string.etat_system_titre_sent));
                    ViewGroup cadre = retour.viewCadreConnecteurSortants.findViewById(R.id.cadre);
                    cadre.removeAllViews();

                    Line dernierMessageSent = createLigneDernierMessageSent(activity, inflater);
                    Line notThreated = createLigneNotSend(activity, inflater, runDismiss);

                    cadre.addView(dernierMessageSent.view);
                    cadre.addView(notThreated.view);
                    return retour;
                }

                private static Line createLigneDernierMessageSent(final Activity activity, final LayoutInflater inflater){
                    // Shows the no-one text unless the last sent row has a parsable date_envoi;
                    // the arrow icon and the details panel exist only when a row was found.
                    String txtRight = getResourceString(activity, R.string.no_one_masculin);
                    HashMap<String, Object> msg = AlertOrBlockSychro.getLastMessageSent();
                    if(msg != null){
                        Date date = AlertOrBlockSychro.getDate(msg, "date_envoi");
                        if(date != null) {
                            txtRight = LMBDateFormatters.getDateAndTimeFormatter().format(date);
                        }
                    }

                    Line retour = Line.create(activity, inflater, getResourceString(activity, R.string.etat_system_last_message_sent)
                            , -1
                            , txtRight
                            , msg != null ? R.drawable.arrow_bot_large_64 : -1);

                    if(msg != null){
                        // Outgoing details pass a null refKey, so no reference appears.
                        retour.setTextToExpand(Line.builMessageStr(activity, msg, "id", "ref_msg_type", "message", null));
                    }


                    return retour;
                }

                private static Line createLigneNotSend(final Activity activity, final LayoutInflater inflater, Runnable runDismiss){

                    // Counts emission rows with no send date, whether null or empty, the
                    // complement of the filter used in getLastMessageSent.
                    int number = QueryExecutor.rawSelectInt("SELECT COUNT(id) FROM esb_emission_queue WHERE date_envoi IS NULL OR date_envoi = ''");

                    Line retour = Line.create(activity, inflater, getResourceString(activity, R.string.etat_system_message_not_sent)
                            , -1
                            , activity.getString(CommonsCore.isTabMode() ? R.string.x_messages : R.string.x_msgs, number)
                            , R.drawable.magnifying_glass_grey_32);

                    retour.setOnClickListener(new PerformedClickListener(Element.ETAT_SYSTEME_LINE_NOT_SEND) {
                        @Override
                        public void performClick(View v) {
                            runDismiss.run();
                            // open_messages_in false asks the connector state activity for its
                            // outgoing view; the incoming rows pass true.
                            Intent intent = new Intent(activity.getApplicationContext(), ActivityBridge.getInstance().getConnecteurStateActivity());
                            intent.putExtra("open_messages_in", false);
                            activity.startActivity(intent);

                        }
                    });

                    return retour;
                }
            }

            /**
             * Frame for incoming traffic: the last processed message, messages still in progress
             * and messages neither in progress nor processed.
             */
            private static class EtatConnecteursEntrants {
                private View viewCadreConnecteurEntrants;

                private static EtatConnecteursEntrants build(final Activity activity, final LayoutInflater inflater, Runnable runDismiss){
                    EtatConnecteursEntrants retour = new EtatConnecteursEntrants();

                    retour.viewCadreConnecteurEntrants = inflater.inflate(R.layout.etat_systeme_activity_cadre, null);
                    TextView txtTitre = retour.viewCadreConnecteurEntrants.findViewById(R.id.cadre_titre);
                    txtTitre.setText(getResourceString(activity, R.string.etat_system_titre_received));
                    ViewGroup cadre = retour.viewCadreConnecteurEntrants.findViewById(R.id.cadre);
                    cadre.removeAllViews();

                    Line dernierMessageRecu = createLigneDernierMessageRecu(activity, inflater);
                    Line enCours = createLigneEnCours(activity, inflater, runDismiss);
                    Line notThreated = createLigneNotAcquitted(activity, inflater, runDismiss);

                    cadre.addView(dernierMessageRecu.view);
                    cadre.addView(enCours.view);
                    cadre.addView(notThreated.view);

                    return retour;
                }

                private static Line createLigneDernierMessageRecu(final Activity activity, final LayoutInflater inflater){
                    // Same pattern as the outgoing row, but the date comes from date_creation and
                    // the details add the id_objet_lmb reference.
                    String txtRight = getResourceString(activity, R.string.no_one_masuclin);
                    HashMap<String, Object> msg = AlertOrBlockSychro.getLastMessageReceived();
                    if(msg != null){
                        Date date = AlertOrBlockSychro.getDate(msg, "date_creation");
                        if(date != null) {
                            txtRight = LMBDateFormatters.getDateAndTimeFormatter().format(date);
                        }
                    }

                    Line retour = Line.create(activity, inflater, getResourceString(activity, R.string.etat_system_last_message_received)
                            , -1
                            , txtRight
                            , msg != null ? R.drawable.arrow_bot_large_64 : -1);

                    if(msg != null){
                        retour.setTextToExpand(Line.builMessageStr(activity, msg, "id", "ref_msg_type", "message", "id_objet_lmb"));
                    }

                    return retour;
                }

                private static Line createLigneEnCours(final Activity activity, final LayoutInflater inflater, Runnable runDismiss){

                    // Counts reception rows with statut 0, the in-progress state.
                    int number = QueryExecutor.rawSelectInt("SELECT COUNT(id) FROM esb_reception_queue WHERE statut = 0 AND statut = 0");

                    Line retour = Line.create(activity, inflater, getResourceString(activity, R.string.etat_system_en_cours)
                            , -1
                            , activity.getString(CommonsCore.isTabMode() ? R.string.x_messages : R.string.x_msgs, number)
                            , R.drawable.magnifying_glass_grey_32);

                    retour.setOnClickListener(new PerformedClickListener(Element.ETAT_SYSTEME_LINE_EN_COURS) {
                        @Override
                        public void performClick(View v) {
                            runDismiss.run();
                            Intent intent = new Intent(activity.getApplicationContext(), ActivityBridge.getInstance().getConnecteurStateActivity());
                            intent.putExtra("open_messages_in", true);
                            activity.startActivity(intent);
                        }
                    });

                    return retour;
                }

                private static Line createLigneNotAcquitted(final Activity activity, final LayoutInflater inflater, Runnable runDismiss){

                    // Counts reception rows whose statut is neither 0 nor 1, so rows in progress
                    // and rows already processed are excluded.
                    int number = QueryExecutor.rawSelectInt("SELECT COUNT(id) FROM esb_reception_queue WHERE statut != 1 AND statut != 0");

                    Line retour = Line.create(activity, inflater, getResourceString(activity, R.string.etat_system_not_treated)
                            , -1
                            , activity.getString(CommonsCore.isTabMode() ? R.string.x_messages : R.string.x_msgs, number)
                            , R.drawable.magnifying_glass_grey_32);

                    retour.setOnClickListener(new PerformedClickListener(Element.ETAT_SYSTEME_NOT_ACQUITED) {
                        @Override
                        public void performClick(View v) {
                            runDismiss.run();
                            Intent intent = new Intent(activity.getApplicationContext(), ActivityBridge.getInstance().getConnecteurStateActivity());
                            intent.putExtra("open_messages_in", true);
                            activity.startActivity(intent);
                        }
                    });

                    return retour;
                }
            }

            /**
             * One status row: left and right texts and icons, a valid or invalid mark, a progress
             * zone and an optional panel that expands.
             */
            private static class Line
            {
                private Activity activity;
                private ImageView imgLeft;
                private ImageView imgRight;
                private ValidInvalid valid;
                private View view;

                private static Line create(final Activity activity, final LayoutInflater inflater, String txtLeft, int leftDrawableRes, String txtRight, int rightDrawableRes) {
                    return new Line(activity, inflater, txtLeft, leftDrawableRes, txtRight, rightDrawableRes);
                }

                /**
                 * The layout depends on tab mode. The right text is parsed as HTML, so callers may
                 * pass <br/> and <b>. Each icon's resource id is stored as a tag for
                 * setOnClickListener to check later.
                 */
                private Line(final Activity activity, final LayoutInflater inflater, String txtLeft, int leftDrawableRes, String txtRight, int rightDrawableRes) {
                    this.activity = activity;

                    view = inflater.inflate(CommonsCore.isTabMode() ? R.layout.etat_systeme_activity_cadre_item : R.layout.p_etat_systeme_activity_cadre_item, null);

                    /*Left part*/
                    TextView txtview = view.findViewById(R.id.txt_left);
                    txtview.setText(txtLeft);

                    imgLeft = view.findViewById(R.id.img_left);
                    setImgDrawable(activity, imgLeft, leftDrawableRes);

                    /*Right part*/
                    txtview = view.findViewById(R.id.txt_right);
                    txtview.setText(Html.fromHtml(txtRight));

                    imgRight = view.findViewById(R.id.img_right);
                    setImgDrawable(activity, imgRight, rightDrawableRes);

                    /*img Valid/Invalid*/
                    valid = view.findViewById(R.id.imgValidInvalid);
                }

                /**
                 * The first call hides the right part, shows the progress zone, starts the text
                 * colour animation and wires the go_fast button. Later calls only update the bar;
                 * for example, current 30 and total 120 give max 120 and progress 30.
                 */
                private void showProgress(int current, int total) {
                    if (view.findViewById(R.id.progress_zone).getVisibility() != View.VISIBLE) {
                        view.findViewById(R.id.right_part).setVisibility(View.GONE);
                        view.findViewById(R.id.progress_zone).setVisibility(View.VISIBLE);

                        TextView txtProgress = view.findViewById(R.id.progress_txt);
                        new TextColorLoopThread(activity, txtProgress, Color.BLACK, 0).start();
                        view.findViewById(R.id.go_fast).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // If the user confirms, fast bulk processing is forced and this
                                // screen closes.
                                YesNoPopupNice popup = new YesNoPopupNice(getResourceString(activity, R.string.warning_traitement_messages), "");
                                popup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener()
                                {
                                    @Override
                                    public void onPopupValidated(boolean choiceYes)
                                    {
                                        if (choiceYes)
                                        {
                                            BulkFastParams.getInstance().forceFast();
                                            activity.finish();
                                        }
                                    }
                                });
                                popup.show(view.getContext());
                            }
                        });
                    }

                    ProgressBar bar = view.findViewById(R.id.progressBar);
                    bar.setVisibility(View.VISIBLE);
                    bar.setMax(total);
                    bar.setProgress(current);
                }

                /**
                 * Restores the right part when the bulk ends.
                 */
                private void showRightPart() {
                    view.findViewById(R.id.right_part).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.progress_zone).setVisibility(View.GONE);
                }

                /**
                 * The tag keeps the requested id even when no image is shown. Ids of zero or less
                 * mean no icon, and the magnifier is hidden from sellers who cannot administer the
                 * configuration.
                 */
                private void setImgDrawable(Context context, ImageView img, int drawableRes) {
                    img.setTag(drawableRes);
                    if (drawableRes <= 0 || (!canGoConfig() && drawableRes == R.drawable.magnifying_glass_grey_32)) {
                        img.setImageDrawable(null);
                    } else {
                        img.setImageDrawable(ContextCompat.getDrawable(context, drawableRes));
                    }
                }

                protected boolean canGoConfig() {
                    // Reads the current seller's admin-configuration right each time it is called,
                    // not once per row.
                    return VendeurHolder.getCurrentVendeur().canAdminConfig();
                }

                private void setValid(boolean valid) {
                    // The mark stays hidden until a row receives a state, so rows without one show
                    // none.
                    this.valid.setValid(valid);
                    this.valid.setVisibility(View.VISIBLE);
                }

                /**
                 * The whole row toggles the to_expand panel; the panel is looked up once, when the
                 * listener is created.
                 */
                private void setTextToExpand(String textToExpand) {
                    ((TextView) view.findViewById(R.id.txtExpanded)).setText(Html.fromHtml(textToExpand));
                    view.setOnClickListener(new PerformedClickListener(Element.ETAT_SYSTEME_EXPAND) {

                        View toExpand = view.findViewById(R.id.to_expand);

                        @Override
                        public void performClick(View v) {
                            toExpand.setVisibility(toExpand.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        }
                    });
                }


                /**
                 * The listener is attached only for users who can administer the configuration, or
                 * when neither icon is the magnifier. A non-admin therefore cannot open the pages
                 * behind the magnifier rows, whose icons are also hidden for them.
                 */
                private void setOnClickListener(PerformedClickListener listener) {
                    if (canGoConfig() || (GetterUtil.getInt(imgLeft.getTag()) != R.drawable.magnifying_glass_grey_32
                            && GetterUtil.getInt(imgRight.getTag()) != R.drawable.magnifying_glass_grey_32)) {
                        view.setOnClickListener(listener);
                    }
                }

                /**
                 * Builds HTML of the form "ID : x  type : y ref", then the content label and the
                 * raw content on separate lines; a blank refKey omits the reference part.
                 */
                private static String builMessageStr(Activity activity, HashMap<String, Object> msg, String idKey, String keyType, String keyContent, String refKey) {
                    String message = "";

                    message += "ID : " + GetterUtil.getString(msg, idKey);
                    message += "  " + getResourceString(activity, R.string.message_type) + " : " + GetterUtil.getString(msg, keyType);

                    if (StringUtils.isNotBlank(refKey)) {
                        message += " " + activity.getString(R.string.ref_number, GetterUtil.getString(msg, refKey));
                    }

                    message += "<br/>" + getResourceString(activity, R.string.message_content) + " :";
                    message += "<br/>" + GetterUtil.getString(msg, keyContent);
                    return message;
                }
            }

        }

    }

    /**
     * Acts only when the activity is exactly the class that ActivityBridge names as the home
     * screen; subclasses do not match.
     */
    public static void onStart(Activity activity){
        if(activity.getClass() != ActivityBridge.getInstance().getAccueilActivityClass())
            return;

        AfficheurManager.getINSTANCE().AfficherPanier(activity);
        // The default display message is posted from the runnable handed to the printer service
        // start.
        RCSinglePrinterManager.StartService(new Runnable() {
            @Override
            public void run() {
                LMBDisplayerManager.getInstance().postDefaultMessage();
            }
        });

        warnMemoryUsed(activity);

        // Runs off the UI thread, in order: refresh currencies, show the channel-reset notice if
        // needed, then run the system checks.
        Utils.ThreadUtils.createAndStart(Accueil.class, "onStart", new Runnable() {
            @Override
            public void run() {
                DeviseHolder.getInstance().refresh();
                checkCanalState(activity);
                VerificationSysteme.start(activity);
            }
        });
    }

    /**
     * Opens the company information screen with afterCheck, then starts the first payment-device
     * initialisation of the day.
     */
    public static void onResume(final Activity activity, boolean afterCheck){
        InformationsEntrepriseActivity.open(activity, afterCheck);
        RCPaymentDevice.FirstInitOfDay.start(activity, new AddTPEProcess.TPEAllInit(activity));
    }

    /**
     * The callback receives free and total storage in bytes and shows them in human-readable form
     * in an alert popup.
     */
    private static void warnMemoryUsed(final Activity activity){
        fr.zalritia.core.utils.Utils.warnLowMemory(new fr.zalritia.core.utils.Utils.IWarnMemory() {
            @Override
            public void showWarning(long memoryGo, long memoryGoTotal) {
                Log_Dev.general.i(activity.getClass(), "warnLowMemory", "popup warn showed");
                MessagePopupNice.show(activity, activity.getString(R.string.warn_stockage_faible, InfosDeviceUtils.bytesToHuman(memoryGo) + " / " + InfosDeviceUtils.bytesToHuman(memoryGoTotal)), activity.getString(R.string.alert));
            }
        });
    }

    private static void checkCanalState(Activity activity){
        // The notice text depends on whether the active profile is an LMB profile.
        if(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CANAL_HAS_BEEN_RESETED)){
            MessagePopupNice.show(activity
                    , activity.getResources().getString(ProfileHolder.isActiveProfileLMB() ? R.string.canal_has_been_reseted : R.string.presta_has_been_reseted)
                    , activity.getResources().getString(R.string.warning));
        }
    }

    /**
     * Logs the user out after the configured DECONNECT_TIMEOUT of inactivity. Resuming always
     * restarts the countdown; user interaction restarts it at most once every AVOID_SPAM
     * milliseconds.
     */
    public static class DeconnectionTimeOutManager {

        /**
         * Ten seconds. With a 5-minute delay and touches at 0 s and 4 s, the timer still counts
         * from 0 s and fires at 300 s, 296 s after the last touch.
         */
        private static final int AVOID_SPAM = 10 * 1000;

        /**
         * Created on first use by getInstance and shared by every activity.
         */
        private static DeconnectionTimeOutManager INSTANCE;
        private DeconnectionTimer timer;
        /**
         * Starting at -1 lets the first interaction pass the throttle.
         */
        private long lastClick = -1l;


        public static void onResume(final RCFragmentActivity activity){
            getInstance().reset(activity, true);
        }

        public static void onUserInteraction(final RCFragmentActivity activity){
            getInstance().reset(activity, false);
        }

        private static DeconnectionTimeOutManager getInstance() {
            if(INSTANCE == null){
                INSTANCE = new DeconnectionTimeOutManager();
            }
            return INSTANCE;
        }


        /**
         * Returns 0 if the variable cannot be read or converted, and reset then schedules no
         * timer.
         */
        private long getDelayMillis(){
            try {
                JSONObject var = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.DECONNECT_TIMEOUT);
                Unit unit = Unit.get(GetterUtil.getString(var, "unit"));
                int value = GetterUtil.getInt(var, "value", 0);

                return unit.convertToMs(value);
            } catch (Exception e)
            {
                return 0;
            }
        }

        /**
         * The old timer is always stopped before a new one starts, so at most one logout is
         * pending. A delay of 0 or less leaves no timer at all.
         */
        private void reset(RCFragmentActivity activity, boolean force){

            long currentTimeMillis = System.currentTimeMillis();
            if(force || currentTimeMillis - lastClick >= AVOID_SPAM)
            {
                if (timer != null)
                {
                    timer.stop();
                    timer = null;
                }
                lastClick = currentTimeMillis;
                long delay = getDelayMillis();
                if (delay > 0)
                {
                    timer = new DeconnectionTimer(delay);
                    timer.start(activity);
                }
            }
        }

        /**
         * Inner rather than static, so its action can call getDelayMillis for the log line.
         */
        private class DeconnectionTimer {
            private Handler handler;
            private Runnable action;
            private long delay;

            private DeconnectionTimer(long delay){
                this.delay = delay;
            }

            /**
             * Posts the action once, after delay, on the main looper.
             */
            private void start(final Activity activity){

                action = new Runnable()
                {
                    public void run()
                    {
                        //On recommence si les timers sont désactivés
                        if(CommonsCore.isDeconnectionTimerDisabled()){
                            // Re-arming builds a new handler and action, so stop removes the most
                            // recent one.
                            DeconnectionTimer.this.start(activity);
                            return;
                        }

                        // A stopped timer has delay -1, so an action that still runs does nothing;
                        // a finished or destroyed activity is also skipped.
                        if (delay > 0 && activity != null && !activity.isDestroyed() && !activity.isFinishing()){
                            try {
                                ((RCFragmentActivity)activity).deconnection();
                                // Any exception from the logout or the log line is dropped, so the
                                // timer simply ends.
                                Log_Dev.general.i(Accueil.class, "deconnectionTimer.start", "Déconnection automatique après "+ getDelayMillis() / 1000 + "s");
                            } catch (Exception e) {
                            }
                        }
                    }
                };
                handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(action, delay);
            }

            /**
             * Setting delay to -1 before removing callbacks disables an action that could still
             * run.
             */
            private void stop(){
                delay = -1;
                if(handler != null) {
                    if(action != null) {
                        handler.removeCallbacks(action);
                        action = null;
                    }
                    handler = null;
                }
            }
        }

    }
}
