/*
 * Builds a coupon entry view with three inputs: a camera scan, the keyboard action and the
 * validate button, and all three lead to onBarcodeScanned. That method hides the keyboard and runs
 * CheckCouponProcess.launchCheck. launchCheck looks the code up in the local marketing tables and
 * reports one of four outcomes through CheckCouponListener. Each outcome shows a message popup.
 * Dismissing an error runs onDone, while dismissing the success popup goes through fin, which
 * checks marketing animations triggered by coupon entry and starts their popups or pack editing
 * before onDone runs.
 */
package fr.zalritia.commons.graphics.view;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.venteEdition.PackEditionActivity;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.process.amProcess.AMInterraction.AMPopupsManager;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.LMLogSaisie;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.process.animationMarketing.AMApplicationListener;
import fr.zalritia.core.process.animationMarketing.AMApplicationResult;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ScanTicketView {

    private EditText editText;
    private Activity activity;
    private String libTop, libBot, libButton;
    /**
     * Run at the end of every outcome, once the message popup has been dismissed.
     */
    private Runnable onDone;

    public static int CODE_SCAN_TICKET = 373;

    public ScanTicketView(Activity activity, String libTop, String libBot, String libButton, Runnable onDone){
        this.activity = activity;
        this.libBot = libBot;
        this.libTop = libTop;
        this.libButton = libButton;
        this.onDone = onDone;
    }

    /**
     * Inflates the view and adds it to container, then returns container itself, not the inflated
     * view.
     */
    public View getView(LinearLayout container){
        View view = activity.getLayoutInflater().inflate(R.layout.scan_ticket_view, null, false);

        Button btnValidate = view.findViewById(R.id.btn_validate);
        btnValidate.setText(libButton);
        TextView txtScanTop = view.findViewById(R.id.txt_scan_top);
        txtScanTop.setText(libTop);

        ((TextView)view.findViewById(R.id.txt_saisir)).setText(libBot);
        view.findViewById(R.id.barcode_layout).setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_COUPON_SCAN) {
            @Override
            public void performClick(View v) {
                // A camera scan goes through the same check as typed input.
                ScannerUtils.startCamera(activity, barcode -> onBarcodeScanned(barcode));
            }
        });

        editText = view.findViewById(R.id.edt_barcode);
        new LMLogSaisie(editText, Log_User.Element.POPUP_COUPON_COUPON);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The validate button shows only while the field holds non-blank text.
                if (StringUtils.isNotBlank(charSequence)) {
                    btnValidate.setVisibility(View.VISIBLE);
                } else {
                    btnValidate.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        btnValidate.setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_COUPON_VALIDATE) {
            @Override
            public void performClick(View v) {
                onBarcodeScanned(GetterUtil.getString(editText.getText()));
            }
        });

        // Fires for the IME done action when there is no event, or for a key event only on
        // ACTION_DOWN. One Enter press sends a down and an up event, so it checks the code once.
        // Returning false keeps the default editor handling.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if ((actionId == EditorInfo.IME_ACTION_DONE || event != null)
                    && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                Log_User.logSaisie(Log_User.Element.POPUP_COUPON_SAISIE, GetterUtil.getString(v.getText()));
                onBarcodeScanned(GetterUtil.getString(v.getText()));
            }
            return false;
        });

        // Set after the listener above, so this is the one a click runs; it logs the typed text
        // before checking it.
        btnValidate.setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_COUPON_VALIDATE) {
            @Override
            public void performClick(View v) {
                Log_User.logSaisie(Log_User.Element.POPUP_COUPON_SAISIE, GetterUtil.getString(editText.getText()));
                onBarcodeScanned(GetterUtil.getString(editText.getText()));
            }
        });

        // Focus goes to the field so typing can start without a tap.
        editText.requestFocus();
        container.addView(view);
        return container;
    }

    private void onBarcodeScanned(String content){
        // Empty input is ignored: no popup is shown and onDone is not run.
        if(content.length() > 0){
            KeyboardUtils.hideKeyboard(activity);
            Log_Dev.am.i(ScanTicketView.class, "onBarcodeScanned", "Code barre scanné "+content);
            // launchCheck answers on this same thread and calls exactly one listener method per
            // check.
            CheckCouponProcess.launchCheck(content, new CheckCouponProcess.CheckCouponListener() {
                @Override
                public void onCouponAlreadyApplied() {
                    MessagePopupNice messagePopupNice = new MessagePopupNice(activity.getResources().getString(R.string.coupon_already_applied), activity.getResources().getString(R.string.error));
                    messagePopupNice.setOnDismissListener(dialog -> onDone.run());
                    messagePopupNice.show(activity);
                }

                @Override
                public void onCouponAlreadyUsed() {
                    MessagePopupNice messagePopupNice = new MessagePopupNice(activity.getResources().getString(R.string.coupon_deja_utilise), activity.getString(R.string.error));
                    messagePopupNice.setOnDismissListener(dialog -> onDone.run());
                    messagePopupNice.show(activity);
                }

                @Override
                public void onCouponNotFound() {
                    MessagePopupNice messagePopupNice = new MessagePopupNice(activity.getString(R.string.coupon_invalide), activity.getString(R.string.error));
                    messagePopupNice.setOnDismissListener(dialog -> onDone.run());
                    messagePopupNice.show(activity);
                }

                @Override
                public void onCouponAdded() {
                    MessagePopupNice messagePopupNice = new MessagePopupNice(activity.getResources().getString(R.string.coupon_valide), activity.getResources().getString(R.string.success));
                    // Success continues through fin instead of ending here, so animations
                    // triggered by the coupon can apply.
                    messagePopupNice.setOnDismissListener(dialog -> fin());
                    messagePopupNice.show(activity);
                }
            });
        }
    }

    private void fin(){
        // The result may open popups or an activity, so its handling is moved onto the UI thread.
        CheckAnimationMarketingAuto.getInstance().checkAMs(AnimationMarketing.Declencheur.saisie_coupon, "ScanTicketView onBarcodeScanned", new AMApplicationListener(16L) {
            @Override
            public void onDone(AMApplicationResult result) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Popups take priority, and onDone runs only when the popup manager
                        // finishes. With an extra line, pack editing is started and onDone runs at
                        // once.
                        if(result.somethingToPop){
                            AMPopupsManager manager = new AMPopupsManager(new Runnable() {
                                @Override
                                public void run() {
                                    onDone.run();
                                }
                            });
                            manager.start(activity);
                        } else if(result.getExtra() != null){
                            PackEditionActivity.start(activity, result.getExtra().line);
                            onDone.run();
                        } else {
                            onDone.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * Matches a code against the coupons and promo codes of marketing animations and records the
     * available ones on the current document.
     */
    public static class CheckCouponProcess {

        public static void launchCheck(String content, CheckCouponListener listener){
            // A code already on the document is reported before any database lookup.
            if(DocHolder.getInstance().containCoupon(content)){
                listener.onCouponAlreadyApplied();
            } else {
                // Coupon rows: a row matched by LIKE has a non-null code, so every coupon row
                // found counts as available.
                String query = "SELECT  amctc.code as code, amctc.code IS NOT NULL as dispo FROM am_conditions_types_coupons amctc  " +
                        "JOIN am_conditions amc ON amc.id_am_condition = amctc.id_am_condition " +
                        "JOIN am_conditions_groupes amcg ON amcg.id_am_condition_groupe = amc.id_am_condition_groupe " +
                        "JOIN animations_marketing am ON amcg.id_am = am.id_am AND am.actif = 1";
                // Both lookups keep only animations with actif = 1 whose start and end dates
                // enclose the local current time. The code is escaped so wildcards typed by the
                // user match literally, then quoted by sqlEscapeString.
                String queryCoupon = query + " WHERE amctc.code like "+ DatabaseUtils.sqlEscapeString(escapeLikePattern(content))+" ESCAPE '\\' AND Datetime('now','localtime') BETWEEN Datetime(am.date_debut) AND Datetime(am.date_fin) ";


                // A promo code is available while its use count is below its limit, or whenever
                // the limit is 0 or empty.
                query = "SELECT amctc.code_promo as code, (amctc.nb_utilisations < amctc.limite OR amctc.limite = 0 OR amctc.limite = '' )  as dispo FROM am_conditions_types_codes amctc " +
                        "JOIN am_conditions amc ON amc.id_am_condition = amctc.id_am_condition " +
                        "JOIN am_conditions_groupes amcg ON amcg.id_am_condition_groupe = amc.id_am_condition_groupe " +
                        "JOIN animations_marketing am ON amcg.id_am = am.id_am AND am.actif = 1";
                String queryPromo = query + " WHERE amctc.code_promo like "+ DatabaseUtils.sqlEscapeString(escapeLikePattern(content))+" ESCAPE '\\' AND Datetime('now','localtime') BETWEEN Datetime(am.date_debut) AND Datetime(am.date_fin) ";


                List<HashMap<String, Object>> rCoupons = QueryExecutor.rawSelect(queryCoupon);
                List<HashMap<String, Object>> rCodesPromo = QueryExecutor.rawSelect(queryPromo);

                // No row in either table means the code has no matching active, in-date animation.
                if(rCoupons.isEmpty() && rCodesPromo.isEmpty()){
                    listener.onCouponNotFound();
                } else {
                    // Only codes whose dispo is true are collected and stored, one list per table.
                    List<String> finalCoupons = new ArrayList<>();
                    List<String> finalCodesPromo = new ArrayList<>();

                    boolean ok = false;
                    for(HashMap<String, Object> row: rCoupons){
                        if(GetterUtil.getBoolean(row, "dispo")){
                            ok = true;
                            finalCoupons.add(GetterUtil.getString(row, "code"));
                        }
                    }

                    boolean ok2 = false;
                    for(HashMap<String, Object> row: rCodesPromo){
                        if(GetterUtil.getBoolean(row, "dispo")){
                            ok2 = true;
                            finalCodesPromo.add(GetterUtil.getString(row, "code"));
                        }
                    }

                    // If rows exist but none is available, the code is reported as already used.
                    // Otherwise each kind that has available codes is stored on the document, and
                    // one code can set both.
                    if(!ok && !ok2){
                        listener.onCouponAlreadyUsed();
                    } else {
                        if(ok){
                            Log_Dev.am.i(ScanTicketView.class, "onBarcodeScanned", "Coupon "+finalCoupons.toString()+" ajouté au document");
                            DocHolder.getInstance().setCoupon(finalCoupons);
                        }
                        if(ok2){
                            Log_Dev.am.i(ScanTicketView.class, "onBarcodeScanned", "Code promo "+finalCodesPromo.toString()+" ajouté au document");
                            DocHolder.getInstance().setCodePromo(finalCodesPromo);
                        }

                        listener.onCouponAdded();
                    }
                }
            }
        }

        /**
         * The backslash is doubled first, so the escapes added for % and _ are not doubled again.
         * Example: 50%_off becomes 50\%\_off, and with ESCAPE '\' it matches only that literal
         * text.
         */
        private static String escapeLikePattern(String value) {
            return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        }

        public interface CheckCouponListener {
            void onCouponAlreadyApplied();
            void onCouponAlreadyUsed();
            void onCouponNotFound();
            void onCouponAdded();
        }
    }
}
