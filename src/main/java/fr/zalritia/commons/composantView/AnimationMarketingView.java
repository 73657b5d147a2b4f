/*
 * Builds a screen that lists marketing animations for the document held by DocHolder and applies
 * the ones the user picks. getContentLayout inflates the layout and wires the optional coupon
 * buttons and the apply button. It also wires a left/right selector that switches activationMode
 * between manu and auto and calls refreshList on each switch. In manu mode refreshList asks
 * CheckActiveAMProcess in the background for applicable animations, rebuilds selectAM and fills a
 * list through AMAdapter, whose rows toggle ids in selectAM. In auto mode it queries linked
 * animations directly and shows them without selection. applyAm runs ApplyAMProcess on selectAM,
 * then shows result popups and notifies the OnAmAppliedListener.
 */
package fr.zalritia.commons.composantView;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.typeface.HorizontalSelectorCompoundView;
import fr.zalritia.commons.graphics.typeface.RelativeLayoutColored;
import fr.zalritia.commons.graphics.view.ScanTicketView;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.process.amProcess.AMInterraction.AMPopupsManager;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.animationMarketing.AMDocLine;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.process.animationMarketing.AMApplicationListener;
import fr.zalritia.core.process.animationMarketing.AMApplicationResult;
import fr.zalritia.core.process.animationMarketing.AMApplicationResume;
import fr.zalritia.core.process.animationMarketing.ApplyAMProcess;
import fr.zalritia.core.process.animationMarketing.CheckActiveAMProcess;
import fr.zalritia.core.utils.SQLUtils;

import java.util.List;

public class AnimationMarketingView {
    /**
     * Called when the screen is finished: after applying and closing the popups, when apply runs
     * with a null selection, or when the scan ticket view's runnable fires.
     */
    public interface OnAmAppliedListener {
        void onAmApplied();
    }

    private final OnAmAppliedListener onAmAppliedListener;


    private final Activity activity;
    /**
     * Result of the last manu check: accepted ids, refused ids and their groups. It starts empty
     * so that auto mode can read its refused list before any check has returned.
     */
    private AMApplicationResume activableAms;
    /**
     * Animations chosen by the user, keyed by id with their groups; rebuilt by initSelectedAmIds
     * after each manu check and edited by row clicks.
     */
    private AMApplicationResume selectAM;
    private ViewGroup mainLayout;
    protected Thread thread;

    private BaseAdapter amAdapterManu;
    private BaseAdapter amAdapterAuto;
    private ListView amListviewManu;
    private ListView amListviewAuto;
    /**
     * Starts as manu and is overwritten by the selector's listener; the async manu callback
     * compares against it to drop results that arrive after a switch.
     */
    private AnimationMarketing.ActivationMode activationMode = AnimationMarketing.ActivationMode.manu;
    /**
     * Set only when DocHolder holds a document; while it is null the selector does not call
     * refreshList.
     */
    private LMDocument doc;
    private View apply;
    private View selectCoupon;


    private final View.OnClickListener onClickAddCoupon;
    private final View.OnClickListener onClickShowCoupon;

    /**
     * Either coupon listener may be null, in which case getContentLayout hides its icon.
     */
    public AnimationMarketingView(Activity activity, View.OnClickListener onClickAddCoupon, View.OnClickListener onClickShowCoupon, OnAmAppliedListener onAmAppliedListener){
        this.activity = activity;
        this.onClickAddCoupon = onClickAddCoupon;
        this.onClickShowCoupon = onClickShowCoupon;
        this.onAmAppliedListener = onAmAppliedListener;

        activableAms = new AMApplicationResume();
        selectAM = new AMApplicationResume();
    }

    public AnimationMarketingView(Activity activity, OnAmAppliedListener onAmAppliedListener){
        this(activity, null, null, onAmAppliedListener);
    }

    /**
     * The apply button runs applyAm for the current selection; if selectAM is null it goes
     * straight to the listener instead.
     */
    private final View.OnClickListener onClickApplyAm = new PerformedClickListener(Log_User.Element.ANIMATION_MARKETING_CLICK_APPLIQUER_ANIMATIONS) {

        @Override
        public void performClick(View v) {
           if(selectAM != null) {
                applyAm();
            } else {
                onAmAppliedListener.onAmApplied();
            }
        }
    };


    /**
     * Must run before refreshList or applyAm, because it assigns mainLayout, apply, selectCoupon
     * and the list views those methods use. The list views and doc are only looked up when
     * DocHolder holds a document.
     */
    public View getContentLayout(LayoutInflater inflater, ViewGroup container){

        mainLayout = (ViewGroup) inflater.inflate(R.layout.layout_animation_marketing, container, false);

        if (onClickAddCoupon != null){
            mainLayout.findViewById(R.id.img_add_coupon).setVisibility(View.VISIBLE);
            mainLayout.findViewById(R.id.img_add_coupon).setOnClickListener(onClickAddCoupon);
        } else {
            mainLayout.findViewById(R.id.img_add_coupon).setVisibility(View.GONE);
        }

        if (onClickShowCoupon != null){
            mainLayout.findViewById(R.id.img_show_coupon).setVisibility(View.VISIBLE);
            mainLayout.findViewById(R.id.img_show_coupon).setOnClickListener(onClickShowCoupon);
        } else {
            mainLayout.findViewById(R.id.img_show_coupon).setVisibility(View.GONE);
        }

        apply = mainLayout.findViewById(R.id.phone_animation_marketing_apply);
        apply.setOnClickListener(onClickApplyAm);
        selectCoupon = mainLayout.findViewById(R.id.am_select_coupon_layout);
        // Without a current document the lists are never bound and doc stays null.
        if(!DocHolder.getInstance().isNull()) {
            doc = DocHolder.getInstance().getCurrentDoc();
            amListviewManu = (ListView) mainLayout.findViewById(R.id.phone_am_list_manu);
            amListviewAuto = (ListView) mainLayout.findViewById(R.id.phone_am_list_auto);
            refreshList();
        }

        HorizontalSelectorCompoundView selector = (HorizontalSelectorCompoundView) mainLayout.findViewById(R.id.select_am_type);
        selector.setOnSelectorChangedListener(new HorizontalSelectorCompoundView.OnSelectorChangedListener() {
            @Override
            public void onChanged(boolean isSelected, boolean isSecondSelected) {
                // The left selector maps to manu and the right one to auto.
                activationMode = isSelected ? AnimationMarketing.ActivationMode.manu : AnimationMarketing.ActivationMode.auto;
                if(doc != null) {
                    refreshList();
                }
            }
        });
        // Starts on the left side, which the listener above maps to manu mode.
        selector.selectLeftSelector();
        return mainLayout;
    }

    /**
     * The apply button, the coupon picker and its separator only serve manual selection, so they
     * are shown in manu mode and hidden in auto.
     */
    private void refreshList(){

        apply.setVisibility(activationMode == AnimationMarketing.ActivationMode.manu ? View.VISIBLE : View.GONE);
        selectCoupon.setVisibility(activationMode == AnimationMarketing.ActivationMode.manu ? View.VISIBLE : View.GONE);
        mainLayout.findViewById(R.id.separator_select_coupon).setVisibility(activationMode == AnimationMarketing.ActivationMode.manu ? View.VISIBLE : View.GONE);

        if(activationMode == AnimationMarketing.ActivationMode.manu){
            amListviewManu.setVisibility(View.VISIBLE);
            amListviewAuto.setVisibility(View.GONE);
            // Runs when the background check completes. If the user switched to auto meanwhile,
            // the result is discarded so that a late manu answer cannot overwrite the auto list.
            CheckActiveAMProcess.GetAnimationsListener listener = activableAms -> {
                if(activationMode != AnimationMarketing.ActivationMode.manu){
                    return;
                }

                AnimationMarketingView.this.activableAms = activableAms;
                // Must run after activableAms is stored, because it reads the groups from the new
                // result.
                initSelectedAmIds();
                if(AnimationMarketingView.this.activableAms.isEmpty()){
                    mainLayout.findViewById(R.id.phone_am_no_result).setVisibility(View.VISIBLE);
                    mainLayout.findViewById(R.id.phone_am_content_container).setVisibility(View.GONE);
                } else {
                    mainLayout.findViewById(R.id.phone_am_no_result).setVisibility(View.GONE);
                    mainLayout.findViewById(R.id.phone_am_content_container).setVisibility(View.VISIBLE);
                    // The adapter gets both accepted and refused ids, so refused animations still
                    // appear as rows, dimmed unless selected.
                    amAdapterManu = new AMAdapter(AnimationMarketingView.this.activableAms.getIdAmsOk(), AnimationMarketingView.this.activableAms.getIdAmsKo());
                    amListviewManu.setAdapter(amAdapterManu);
                }
            };
            new CheckActiveAMProcess(doc, activationMode, null, listener).executeOnExecutor(ThreadPoolsManager.SAFE_THREAD_POOL_EXECUTOR);
        } else {
            amListviewManu.setVisibility(View.GONE);
            amListviewAuto.setVisibility(View.VISIBLE);
            // Auto mode runs on the calling thread. It selects ids of auto animations that have a
            // line in the document's animation table for this document's key. For example, with
            // key id_doc and value 42 it joins on amLine.id_doc = 42 and filters on
            // activation_mode = 'auto'.
            String req = "SELECT am.id_am FROM animations_marketing am " +
                    "JOIN "+doc.getAMTableName()+" amLine ON am.id_am = amLine.id_am";
            req += " AND amLine."+doc.getKeyName()+ " = " +doc.getKeyValue();
            req += " WHERE am.activation_mode = " + DatabaseUtils.sqlEscapeString(activationMode.name());
            List<Long> idAms = QueryExecutor.rawSelectLongs(req);

            if(idAms.isEmpty()){
                mainLayout.findViewById(R.id.phone_am_no_result).setVisibility(View.VISIBLE);
                mainLayout.findViewById(R.id.phone_am_content_container).setVisibility(View.GONE);
            } else {
                mainLayout.findViewById(R.id.phone_am_no_result).setVisibility(View.GONE);
                mainLayout.findViewById(R.id.phone_am_content_container).setVisibility(View.VISIBLE);
                // The refused ids come from the last manu check held in activableAms, or from an
                // empty result if no check has completed.
                amAdapterAuto = new AMAdapter(idAms, activableAms.getIdAmsKo());
                amListviewAuto.setAdapter(amAdapterAuto);
            }
        }

    }

    /**
     * Pre-selects each animation that is both among the active ids for this mode and marked active
     * on a document line, taking its groups from activableAms.
     */
    private void initSelectedAmIds(){
        selectAM = new AMApplicationResume();
        List<AMDocLine> lines = doc.getAMLines();

        List<Long> activeAMIds = CheckActiveAMProcess.getActiveAMIds(activationMode, null);

        for(AMDocLine line : lines){
            if(activeAMIds.contains(line.getIdAM()) && line.isActif()){
                selectAM.put(line.getIdAM(), activableAms.getGroupes(line.getIdAM()));
            }
        }
    }

    /**
     * Shows a progress overlay and runs ApplyAMProcess in the background with the current
     * selection. When that finishes, AMPopupsManager shows its popups, and only after they finish
     * is the overlay dismissed and the listener called.
     */
    private void applyAm(){

        final LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(activity);
        progressHUD.showInView();

        new ApplyAMProcess(doc, activationMode, null, selectAM, new AMApplicationListener(15L) {
            @Override
            public void onDone(AMApplicationResult result) {

                new AMPopupsManager(new Runnable() {
                    @Override
                    public void run() {
                        progressHUD.dismiss();
                        onAmAppliedListener.onAmApplied();
                    }
                }).start(activity);

            }
        }).executeOnExecutor(ThreadPoolsManager.SAFE_THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a standalone coupon-scan view with localized texts; its completion runnable calls the
     * same listener used after applying animations.
     */
    public View getScanTicketView(){
        return new ScanTicketView(activity, CommonsCore.getResourceString(activity, R.string.scan_code_barre_coupon), CommonsCore.getResourceString(activity, R.string.title_use_coupon), CommonsCore.getResourceString(activity, R.string.use_it), new Runnable() {
            @Override
            public void run() {
                onAmAppliedListener.onAmApplied();
            }
        }).getView(new LinearLayout(activity));
    }

    /**
     * Rows are loaded once in the constructor from two sources: the requested ids, and those
     * refused ids that are linked to the current document.
     */
    private class AMAdapter extends BaseAdapter {

        List<AMDocLine> amLines;
        List<AnimationMarketing> ams;


        AMAdapter(List<Long> activAmIds, List<Long> desactivAmIds) {


            // Turns a list such as [3, 7] into (3, 7) for an SQL IN clause, relying on the
            // bracketed comma format of List.toString.
            String ids = activAmIds.toString();
            ids = ids.replace("[", "(");
            ids = ids.replace("]", ")");

            String whereClause = "id_am IN " + ids;

            ams = UIFront.getListOf(new LMBSimpleSelect(AnimationMarketing.class, whereClause));


            String amTableName = doc.getAMTableName();
            String desactivIds =  SQLUtils.format(desactivAmIds);
            String docIdProp = doc.getKeyName();
            // docId is taken from DocHolder rather than from doc.getKeyValue(), so both must refer
            // to the same document.
            long docId = DocHolder.getInstance().getCurrentId();
            // GROUP BY am.id_am keeps one row per animation even when several document lines link
            // to it.
            String amDesactivLinkReq = "SELECT * FROM animations_marketing am  JOIN " + amTableName + " amv ON amv.id_am = am.id_am WHERE am.id_am IN " + desactivIds + " AND amv." + docIdProp + " = " + docId + " GROUP BY am.id_am";
            List<AnimationMarketing> disabledByKnownRestriction = UIFront.getListOf(AnimationMarketing.class, amDesactivLinkReq);

            // Refused animations are appended after the requested ones, so they show at the end of
            // the list.
            ams.addAll(disabledByKnownRestriction);

            // Kept for the auto-mode lookup in getView of each animation's document line.
            this.amLines = doc.getAMLines();
        }

        @Override
        public int getCount() {
            return ams.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused, so the alpha, texts and click state below are set again
            // for each position.
            if(convertView == null){
                convertView = activity.getLayoutInflater().inflate(R.layout.phone_am_line, null, false);
            }

            final AnimationMarketing am = ams.get(position);

            TextView ref = (TextView) convertView.findViewById(R.id.phone_am_line_ref_interne);
            TextView lib = (TextView) convertView.findViewById(R.id.phone_am_line_lib);
            TextView finValidite = (TextView) convertView.findViewById(R.id.phone_am_line_date_fin);
            final RelativeLayoutColored zone = (RelativeLayoutColored) convertView.findViewById(R.id.phone_am_line_click);

            // Full opacity marks a selected animation and 0.45 an unselected one.
            final boolean get = selectAM.contains((Long) am.getKeyValue());
            zone.setAlpha(get ? 1.0f : 0.45f);

            ref.setText(am.getDataAsString("ref_interne"));
            lib.setText(am.getDataAsString("lib"));
            String dateFin = LMBDateDisplay.getDisplayableDate(am.getDataAsString("date_fin"));
            finValidite.setText(CommonsCore.getResourceString(activity, R.string.am_jusqu, new Object[]{dateFin}));
            if(activationMode == AnimationMarketing.ActivationMode.manu) {

                // Toggles the id in selectAM, reading its groups again from activableAms when it
                // is re-added. The alpha is then recomputed from selectAM, so the row always
                // reflects the actual selection.
                convertView.setOnClickListener(new PerformedClickListener(Log_User.Element.ANIMATION_MARKETING_CLICK_ANIMATION, am.getKeyValue()) {
                    @Override
                    public void performClick(View v) {
                        boolean contains = selectAM.contains((Long) am.getKeyValue());
                        if (contains) {
                            selectAM.removeAm((Long)am.getKeyValue());
                        } else {
                            selectAM.put((Long) am.getKeyValue(), activableAms.getGroupes((Long) am.getKeyValue()));
                        }
                        boolean get = selectAM.contains((Long) am.getKeyValue());

                        zone.setAlpha(get ? 1.0f : 0.45f);
                    }
                });
            } else {
                // No click listener is attached in auto mode. A row is dimmed and shows the
                // disabled label when its document line exists and is inactive. It stays at full
                // opacity with the label invisible when there is no line or the line is active.
                LinearLayout labelDisabled = (LinearLayout) convertView.findViewById(R.id.label_am_disabled);
                //On cherche l'am pour savoir si elle est actif pour le doc en question.
                AMDocLine foundAMLine = null;
                for(AMDocLine l : amLines){
                    if(l.getIdAM() == am.getKeyValue()){
                        foundAMLine = l;
                        break;
                    }
                }
                // The inner zone stays at full opacity; in this mode the dimming is applied to the
                // whole row instead.
                zone.setAlpha(1.0f);

                convertView.setAlpha(foundAMLine == null || foundAMLine.isActif() ? 1.0f : 0.45f);
                labelDisabled.setVisibility(foundAMLine == null || foundAMLine.isActif() ? View.INVISIBLE : View.VISIBLE);

            }
            return convertView;
        }
    }
}
