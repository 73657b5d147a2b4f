/*
 * Drives the inventory-detail screen inside a host FragmentActivity, and getContentLayout must run
 * first because every handler uses the views and data it sets up. It loads the current inventory
 * from CurrentInventaireHolder, marks it in progress, wires the zone tabs, the
 * brand/category/text-search drawer, the quantity field, the cancel and validate buttons and the
 * barcode field, then builds the line list. The shared fields inventaire, param and zoneManager
 * feed refreshInvLines, which re-sorts the lines, filters them by the selected zone and installs a
 * new InventaireLineAdapter each time. A barcode lookup adds the typed quantity to the matching
 * line. Validation runs in the background, and lines left without a count go through a
 * confirmation popup before the stock is updated.
 */
package fr.zalritia.commons.activities.inventaire;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.graphics.componants.DecimalEditText;
import fr.zalritia.commons.popup.TrackingPopupLine;
import fr.zalritia.commons.popup.TrackingPopupLink;
import fr.zalritia.commons.popup.TrackingPopupWhite;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.ui.LMLogSaisie;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.holder.CurrentInventaireHolder;
import fr.zalritia.core.interfaces.SimpleBaseAdapter;
import fr.zalritia.core.interfaces.SimpleTextWatcher;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.core.model.inventaire.InventaireLineQueryExecutor;
import fr.zalritia.core.model.inventaire.LMBInventaire;
import fr.zalritia.core.model.inventaire.LMBInventaireLine;
import fr.zalritia.core.model.inventaire.LMBZone;
import fr.zalritia.core.model.utils.InventaireLinesQueryUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A plain object, not an Activity subclass: it keeps the host Activity for resources, popups and
 * finish(). As the adapter's InventaireChangedListener it gets onDeleteInvLine whenever a line is
 * removed from the list.
 */
public class InventaireDetailActivity implements InventaireLineAdapter.InventaireChangedListener {

    /**
     * Both lists are loaded once in getContentLayout. Their selected flags are then changed in
     * place by the drawer handlers and by the brand recount.
     */
    private List<LMBCategArticle> categs;
    private List<LMBConstructeur> brands;

    private ImageView btnSearch;
    private TextView searchCategs;
    private TextView searchBrands;
    private ListView searchList;
    /**
     * Whichever adapter the drawer list currently shows, category or brand. onDeleteInvLine checks
     * its type to decide which one to rebuild.
     */
    private BaseAdapter currentAdapter;

    /**
     * The quantity that each barcode hit adds to its line. It is reset to "1" after every
     * successful lookup.
     */
    private DecimalEditText qteEditText;
    private ListView inventaireLines;
    private EditText barCodeSearch;

    /**
     * Replaced on every refreshInvLines. Scan results only call notifyDataSetChanged on it.
     */
    private InventaireLineAdapter currentInventaireAdapter;
    private LinearLayout mainLayout;
    private LayoutInflater inflater;
    private DrawerLayout drawerLayout;
    private View lessButton;

    /**
     * The sort order read by refreshInventaire and passed to each new adapter. It starts at
     * insertion order and is changed only by the three sort popup links.
     */
    private InventaireLinesQueryUtils.SortedInvLineParam param = InventaireLinesQueryUtils.SortedInvLineParam.date;
    private LMBInventaire inventaire;
    private View waitingView;

    /**
     * Stays null unless the inventory is multi-zone. Every use below is guarded by isMultiZone.
     */
    private OngletZoneManager zoneManager;

    private final View.OnTouchListener onListSortChoice = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // The popup opens only when the action is ACTION_UP. Returning true
            // consumes every touch on the sort button, so its normal click handling never runs.
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                // The popup entries are, in order, sort by brand, sort by category and sort by
                // insertion. Each entry is tied to the TrackingPopupLink with the matching param
                // value.
                String str_btn_1 = activity.getResources().getString(R.string.sort_by_brand);
                String str_btn_2 = activity.getResources().getString(R.string.sort_by_categ);
                String str_btn_3 = activity.getResources().getString(R.string.sort_by_ordre);
                Log_User.logClick(Log_User.Element.INVENTAIRE_DISPLAY_FOR_VALIDATION_SORT_MENU);
                TrackingPopupLine line_1 = new TrackingPopupLine(str_btn_1, null, orderByBrand);
                TrackingPopupLine line_2 = new TrackingPopupLine(str_btn_2, null, orderByCateg);
                TrackingPopupLine line_3 = new TrackingPopupLine(str_btn_3, null, sortByOrder);
                List<TrackingPopupLine> lines = new ArrayList<>();
                lines.add(line_1);
                lines.add(line_2);
                lines.add(line_3);

                // The popup gets the touch event so it can be placed where the finger was lifted.
                new TrackingPopupWhite(activity, motionEvent, lines).show();
            }
            return true;
        }
    };

    /**
     * Each sort link sets param and then calls refreshInvLines. refreshInvLines re-queries the
     * sorted lines, so the new order takes effect at once while the scroll offset is kept.
     */
    private final TrackingPopupLink orderByBrand = new TrackingPopupLink() {

        @Override
        public void onClick() {
            Log_User.logClick(Log_User.Element.INVENTAIRE_DISPLAY_FOR_VALIDATION_SORT_BY_BRAND);
            param = InventaireLinesQueryUtils.SortedInvLineParam.brand;
            refreshInvLines();
        }

    };

    private final TrackingPopupLink orderByCateg = new TrackingPopupLink() {
        @Override
        public void onClick() {
            Log_User.logClick(Log_User.Element.INVENTAIRE_DISPLAY_FOR_VALIDATION_SORT_BY_CATEGORY);
            param = InventaireLinesQueryUtils.SortedInvLineParam.categ;
            refreshInvLines();
        }
    };

    private final TrackingPopupLink sortByOrder = new TrackingPopupLink() {
        @Override
        public void onClick() {
            Log_User.logClick(Log_User.Element.INVENTAIRE_DISPLAY_FOR_VALIDATION_SORT_BY_INSERTION);
            param = InventaireLinesQueryUtils.SortedInvLineParam.date;
            refreshInvLines();
        }
    };

    /**
     * Fires on any editor action from the barcode field. Blank input is ignored, but true is
     * returned in every case so the keyboard action is always consumed.
     */
    private final TextView.OnEditorActionListener onBarCodeEdited = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            String reference = barCodeSearch.getText().toString();
            if (StringUtils.isNotBlank(reference)) {
                // The text is already captured in reference, so the field is cleared before the
                // asynchronous lookup starts and is ready for the next scan.
                barCodeSearch.setText("");
                InventaireBarCodeQueryExecutor.OnBarCodeResearsh listener = onBarCodeResearsh;
                InventaireBarCodeQueryExecutor executor = new InventaireBarCodeQueryExecutor(reference, listener);
                executor.execute();
            }
            return true;
        }
    };

    /**
     * Shared by the typed-barcode path and the camera path. A null line means no article matched,
     * and only a message is posted.
     */
    private final InventaireBarCodeQueryExecutor.OnBarCodeResearsh onBarCodeResearsh = new InventaireBarCodeQueryExecutor.OnBarCodeResearsh() {

        @Override
        public void onSearchEnded(LMBInventaire inventaire, LMBInventaireLine inventaireLine, boolean isBarCode) {

            if (inventaireLine != null) {
                // The current field value is added to the line's stock and saved straight away.
                // For example, a field of 3 adds 3.
                BigDecimal qteInc = qteEditText.getValue();
                inventaireLine.addStockInventaire(qteInc);
                inventaireLine.updateRowInDatabase();
                barCodeSearch.setText("");

                // The sign shown is "+" when the match came from a barcode and "=" otherwise. The
                // quantity shown uses intValue, so 2.5 appears as 2.
                String msg = activity.getResources().getString(R.string.msg_update_stock, inventaireLine.getLibelle(), isBarCode ? "+" : "=", qteInc.intValue());
                RoverCashMessageService.getInstance().postInfo(msg);

                // The adapter is only notified, not rebuilt, so the list keeps its current sort
                // and filtering.
                currentInventaireAdapter.notifyDataSetChanged();

                qteEditText.setText("1");

                // Scrolling happens after the quantity reset. It looks the line up by article key
                // in the lines currently displayed.
                smoothScrollToItem(inventaireLine);

            } else {
                RoverCashMessageService.getInstance().postInfo("Article inexistant");
            }

            // Runs in both branches so the next scan goes straight into the barcode field.
            barCodeSearch.requestFocus();
        }

        @Override
        public void onPreExecute() {

        }
    };

    /**
     * Cancelling asks for confirmation first. Only a yes answer cancels the holder's current
     * inventory and closes the host activity.
     */
    private final View.OnClickListener onInventaireCancelled = new LMOnClickListener(Log_User.Element.INVENTAIRE_DISPLAY_FOR_VALIDATION_CANCEL) {
        @Override
        public void onClickDone(View v) {
            String message = activity.getResources().getString(R.string.inv_validate_cancel);

            YesNoPopupNice popup = new YesNoPopupNice(message,
                    activity.getResources().getString(R.string.inv_popup_cancel));
            popup.setYesButtonText(activity.getResources().getString(R.string.inv_cancel));
            popup.setNoButtonText(activity.getResources().getString(R.string.inv_back));
            popup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean validate) {
                    if (validate == true) {
                        CurrentInventaireHolder.getInstance().cancelCurrentInventaire();
                        activity.finish();
                    }
                }
            });
            popup.show(activity);
        }
    };

    private final View.OnClickListener onClickValidateInventaire = new LMOnClickListener(Log_User.Element.INVENTAIRE_DISPLAY_FOR_VALIDATION_VALIDATE) {
        @Override
        public void onClickDone(View v) {
            // onPreExecute hides the list behind the waiting view and closes the keyboard before
            // tryValidate runs off the UI thread. It is handed onUpdateEndedListener, the same
            // listener the popup path uses later.
            AsyncTask<Void, Void, LMBInventaire.InventaireValidationResult> validatePrepare = new AsyncTask<Void, Void, LMBInventaire.InventaireValidationResult>() {
                @Override
                protected void onPreExecute() {
                    waitingView.setVisibility(View.VISIBLE);
                    inventaireLines.setVisibility(View.GONE);
                    barCodeSearch.requestFocus();
                    KeyboardUtils.hideKeyboard(activity, barCodeSearch);
                }

                @Override
                protected LMBInventaire.InventaireValidationResult doInBackground(Void... params) {
                    return inventaire.tryValidate(onUpdateEndedListener);
                }

                @Override
                protected void onPostExecute(LMBInventaire.InventaireValidationResult result) {
                    // With no error nothing happens here and the waiting view stays shown. The
                    // only error handled is the missing-line case: the cast assumes every reported
                    // error is a MissingInvLineError.
                    if (result.error != null) {
                        onErrorMissingInv((LMBInventaire.InventaireValidationResult.MissingInvLineError) result.error);
                    }
                }
            };
            validatePrepare.execute();
        }
    };

    /**
     * Reached once validation finishes, through tryValidate or validateAndUpdateStock. It asks the
     * holder for a fresh inventory and then closes the host activity.
     */
    private final LMBInventaire.OnUpdateEndedListener onUpdateEndedListener = new LMBInventaire.OnUpdateEndedListener() {
        @Override
        public void onUpdateEnded() {
            CurrentInventaireHolder.getInstance().requestNewInventaire();
            activity.finish();
        }
    };

    /**
     * The list's scroll position is captured before any change so that switchBrandSelected can
     * restore it after rebuilding the adapter. Deselecting a brand needs a yes in a popup, while
     * selecting one happens at once.
     */
    private final AdapterView.OnItemClickListener onBrandSelected = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            final int index = searchList.getFirstVisiblePosition();
            // getChildAt(0) is null when no row is laid out. The offset then falls back to 0.
            final int top = (searchList.getChildAt(0) == null) ? 0 : searchList.getChildAt(0).getTop();
            final LMBConstructeur brand = brands.get(position);

            if (brand.isSelected()) {
                YesNoPopupNice popup = new YesNoPopupNice(activity.getResources().getString(R.string.inv_unselect_brand),
                        activity.getResources().getString(R.string.inv_popup_error_title));
                popup.setNoButtonText(activity.getResources().getString(R.string.no));
                popup.setYesButtonText(activity.getResources().getString(R.string.yes));
                popup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                    @Override
                    public void onPopupValidated(boolean validate) {
                        if (validate == true) {
                            switchBrandSelected(brand, index, top);
                        }
                    }
                });
                popup.show(activity);
                return;
            }

            switchBrandSelected(brand, index, top);

        }
    };

    /**
     * Works like the brand handler. It also logs the category label for both selecting and
     * deselecting.
     */
    private final AdapterView.OnItemClickListener onCategSelected = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            final int index = searchList.getFirstVisiblePosition();
            final int top = (searchList.getChildAt(0) == null) ? 0 : searchList.getChildAt(0).getTop();
            final LMBCategArticle categ = categs.get(position);

            if (categ.isSelected()) {
                Log_User.logClick(Log_User.Element.INVENTAIRE_DISPLAY_FOR_VALIDATION_DESELECT_BRANDCAT, categ.getLibelle());
                YesNoPopupNice popup = new YesNoPopupNice(activity.getResources().getString(R.string.inv_unselect_categ),
                        activity.getResources().getString(R.string.inv_popup_error_title));
                popup.setNoButtonText(activity.getResources().getString(R.string.no));
                popup.setYesButtonText(activity.getResources().getString(R.string.yes));
                popup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                    @Override
                    public void onPopupValidated(boolean validate) {
                        if (validate == true) {
                            switchCategSelected(categ, index, top);
                        }
                    }
                });
                popup.show(activity);
                return;
            }
            Log_User.logClick(Log_User.Element.INVENTAIRE_DISPLAY_FOR_VALIDATION_SELECT_BRANDCAT, categ.getLibelle());
            switchCategSelected(categ, index, top);
        }
    };

    private final Activity activity;
    private final View.OnClickListener cameraListener;

    /**
     * Only stores the host and the camera click listener. No view exists until getContentLayout
     * runs.
     */
    public InventaireDetailActivity(final FragmentActivity activity, View.OnClickListener cameraListener) {
        this.activity = activity;
        this.cameraListener = cameraListener;
    }

    /**
     * Inflates the screen and must run before any other public method, since they all use the
     * views and the inventory set here.
     */
    public View getContentLayout(LayoutInflater inflater, ViewGroup container){
        mainLayout = (LinearLayout) inflater.inflate(R.layout.inventaire_detail_fragment, container, false);
        this.inflater = inflater;

        /** On override le touch sur le bouton de tri **/
        View lv = mainLayout.findViewById(R.id.inv_sort_list);
        lv.setOnTouchListener(onListSortChoice);

        drawerLayout = (DrawerLayout) mainLayout.findViewById(R.id.catalogue_drawer_layout);
        searchList = (ListView) mainLayout.findViewById(R.id.search_list);

        inventaireLines = (ListView) mainLayout.findViewById(R.id.inv_line_list);
        waitingView = mainLayout.findViewById(R.id.loadingPanel);

        // Only active categories are listed, in their general order. Brands are all listed, sorted
        // by label.
        LMBSimpleSelect select_categ = new LMBSimpleSelect(LMBCategArticle.class, "actif != 'false' AND actif != 0");
        select_categ.setOrderByClause("ordre_general ASC");
        categs = UIFront.getListOf(select_categ);

        LMBSimpleSelect select_brand = new LMBSimpleSelect(LMBConstructeur.class);
        select_brand.setOrderByClause("lib_marque ASC");
        brands = UIFront.getListOf(select_brand);

        // Each call to getContentLayout marks the holder's current inventory as in progress and
        // saves it.
        inventaire = CurrentInventaireHolder.getInstance().getCurrentInventaire();
        inventaire.setInProgress();
        inventaire.save();

        // initMultiZone must come before refreshInvLines, because the refresh reads zoneManager
        // for multi-zone inventories.
        initMultiZone();
        initSearchSelectors();
        initMoreAndLess();
        initBottomButtons();
        initBarCodeSearch();

        refreshInvLines();

        return mainLayout;
    }

    private void initMultiZone() {
        // The first tab added has a null zone and stands for the synthesis of all zones. One tab
        // per zone follows, and the tabs go into the second child of the tab layout.
        if (inventaire.isMultiZone()) {
            RelativeLayout layoutOnglets = (RelativeLayout) mainLayout.findViewById(R.id.inventaire_detail_onglets_zones);
            layoutOnglets.setVisibility(View.VISIBLE);
            LinearLayout layContainerOnglets = (LinearLayout) layoutOnglets.getChildAt(1);
            zoneManager = new OngletZoneManager(layContainerOnglets);
            zoneManager.addZone(null);
            List<LMBZone> zones = inventaire.getZones();
            for (final LMBZone zone : zones) {
                zoneManager.addZone(zone);
            }
        }
    }

    /**
     * Holds one OngletZoneView per tab and knows which one is selected. The first tab added, the
     * synthesis, starts selected.
     */
    private class OngletZoneManager{

        private OngletZoneView ongletSelected;
        private final List<OngletZoneView> onglets = new ArrayList<>();
        private final LinearLayout container; //Onglets

        OngletZoneManager(LinearLayout container){
            this.container = container;
            container.removeAllViews();
        }

        void addZone(LMBZone zone){
            // The tab is inflated without a parent and then added to the container by hand.
            LinearLayout vg = (LinearLayout) inflater.inflate(R.layout.inventaire_onglet_zone, null);
            OngletZoneView ongletZoneView = new OngletZoneView(this, vg, zone);

            container.addView(vg);
            onglets.add(ongletZoneView);

            // Only the first tab becomes selected at creation; later tabs start unselected.
            if(onglets.size() == 1){
                // Il s'agit de la synthese.
                ongletSelected = ongletZoneView;
                ongletZoneView.setSelected(true);
            }
        }

        /**
         * Every tab is cleared and the list is rebuilt for the new zone. The clicked view then
         * marks itself selected in its own onClick, after this call returns.
         */
        void onOngletSelected(OngletZoneView selectedOnglet){
            this.ongletSelected = selectedOnglet;

            for (OngletZoneView onglet : onglets) {
                onglet.setSelected(false);
            }

            refreshInvLines();
        }

        boolean isSyntheseSelected(){
            // The synthesis tab is the only one built with a null zone.
            return ongletSelected.zone == null;
        }

        /**
         * Throws on the synthesis tab because its zone is null. The only caller checks
         * isSyntheseSelected first.
         */
        long getSelectedZoneID(){
            return ongletSelected.zone.getKeyValue();
        }

        /**
         * The result follows the order of inventaire.getInvLines, which is the current sort.
         * Synthesis keeps only the first line per article: lines for article 5 in zones A and B,
         * then article 7, give the article 5 line from zone A plus article 7. A zone tab keeps
         * every line whose zone id matches.
         */
        List<LMBInventaireLine> getInvLinesBySelectedZone(){
            List<LMBInventaireLine> lines = new ArrayList<>();
            List<Long> idsArticlesInList = new ArrayList<>();
            for (LMBInventaireLine line : inventaire.getInvLines()) {
                if(isSyntheseSelected()){
                    long idArticle = line.getArticle().getKeyValue();
                    if(!idsArticlesInList.contains(idArticle)){
                        idsArticlesInList.add(idArticle);
                        lines.add(line);
                    }
                }else{
                    long idZone = ongletSelected.zone.getKeyValue();
                    if(line.getIdZone() == idZone){
                        lines.add(line);
                    }
                }
            }
            return lines;
        }

        /**
         * One tab view with its zone, which is null for the synthesis. It forwards clicks to its
         * manager.
         */
        private class OngletZoneView implements View.OnClickListener{

            private final View view;
            private final OngletZoneManager manager;
            private final LMBZone zone;

            OngletZoneView(OngletZoneManager manager, View vg, LMBZone zone){
                this.manager = manager;
                this.view = vg;
                this.zone = zone;
                TextView txtName = (TextView) vg.findViewById(R.id.onglet_zone_txt_name);
                if(zone != null){
                    txtName.setText(zone.getLib());
                }else{
                    txtName.setText(activity.getResources().getString(R.string.synthese));
                }
                vg.setOnClickListener(this);
            }

            public void setSelected(boolean b) {
                // Selecting a tab hides its "unselected" overlay, and deselecting shows it again.
                view.findViewById(R.id.inventaire_onglet_zone_box_unselected).setVisibility(b ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onClick(View v) {
                manager.onOngletSelected(this);
                setSelected(true);
            }
        }

    }

    /**
     * Camera-scan entry point. The result is shown in the barcode field and looked up like typed
     * input. The field is cleared only when a line is found.
     */
    public void onScanSucces(String result) {
        barCodeSearch.setText(result);
        InventaireBarCodeQueryExecutor.OnBarCodeResearsh listener = onBarCodeResearsh;
        InventaireBarCodeQueryExecutor executor = new InventaireBarCodeQueryExecutor(result, listener);
        executor.execute();
    }
    public void onBackPressed() {
        // The inventory is saved before the holder is asked for a new one and the host is
        // finished.
        QueryExecutor.update(inventaire, true);
        barCodeSearch.requestFocus();
        KeyboardUtils.hideKeyboard(activity, barCodeSearch);
        CurrentInventaireHolder.getInstance().requestNewInventaire();
        activity.finish();
    }

    /**
     * The camera button gets the listener passed to the constructor. The barcode field takes
     * initial focus and handles editor actions.
     */
    private void initBarCodeSearch() {
        View v = mainLayout.findViewById(R.id.camera);
        v.setOnClickListener(cameraListener);

        barCodeSearch = (EditText) mainLayout.findViewById(R.id.code_barre);
        barCodeSearch.requestFocus();
        barCodeSearch.setOnEditorActionListener(onBarCodeEdited);
    }

    /*
    * Scrolling depuis la recherche de barre de code
    */
    private void smoothScrollToItem(LMBInventaireLine line) {
        // The position is the index in the displayed lines (the selected tab's lines in
        // multi-zone), matched by article key. It stays 0 when no line matches.
        List<LMBInventaireLine> invLines = inventaire.getInvLines();
        if (inventaire.isMultiZone()) {
            invLines = zoneManager.getInvLinesBySelectedZone();
        }
        // In this method pos stays 0 when no displayed line has the same article key.
        int pos = 0;
        for (int i = 0; i < invLines.size(); i++) {
            if (invLines.get(i).getArticle().getKeyValue() == line.getArticle().getKeyValue()) {
                pos = i;
                break;
            }
        }
        inventaireLines.smoothScrollToPosition(pos);
    }


    /**
     * The cancel and validate buttons each get a listener that logs the click before handling it.
     */
    private void initBottomButtons() {
        //Bouton pour annuler l'inventaire
        View cancelLayout = mainLayout.findViewById(R.id.cancel);
        cancelLayout.setOnClickListener(onInventaireCancelled);

        View validateLayout = mainLayout.findViewById(R.id.validate_inventaire);
        validateLayout.setOnClickListener(onClickValidateInventaire);
    }

    /**
     * The popup message counts the lines that were never filled in. A yes answer drops those lines
     * from the inventory. A no answer sets each one to zero, clears any serials and adds it back
     * to error.lines: with 3 empty lines and a no, all 3 go into the validation at quantity 0.
     */
    private void onErrorMissingInv(LMBInventaire.InventaireValidationResult.MissingInvLineError error){
        int nombreErreurs = error.emptyLines.size();
        String message = activity.getResources().getQuantityString(R.plurals.inv_popup_msg, nombreErreurs, nombreErreurs);

        YesNoPopupNice popup = new YesNoPopupNice(message, activity.getResources().getString(R.string.inv_popup_title));
        popup.setYesButtonText(activity.getResources().getString(R.string.inv_popup_dont_modif));
        popup.setNoButtonText(activity.getResources().getString(R.string.inv_popup_stock_zero));

        popup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean validate) {
                if (validate == true) {
                    inventaire.removeLines(error.emptyLines);
                } else {
                    for (LMBInventaireLine line : error.emptyLines) {
                        // BigInteger.ZERO gives a zero quantity with scale 0.
                        line.setQteInventaire(new BigDecimal(BigInteger.ZERO));
                        if (!line.getSerials().isEmpty()) {
                            line.deleteSerials();
                        }
                    }
                    error.lines.addAll(error.emptyLines);
                }
                // In both branches error.lines becomes the inventory's line list before the stock
                // update runs.
                inventaire.setInvLines(error.lines);
                inventaire.validateAndUpdateStock(onUpdateEndedListener);
            }
        });

        // Closing the popup undoes the hiding done in the validation task's onPreExecute.
        popup.setOnCloseListener(new Runnable() {
            @Override
            public void run() {
                waitingView.setVisibility(View.GONE);
                inventaireLines.setVisibility(View.VISIBLE);
            }
        });

        popup.show(activity);
    }

    /**
     * Reloads the lines sorted by param and replaces the inventory's in-memory list with them.
     */
    private void refreshInventaire() {
        List<LMBInventaireLine> lines = InventaireLinesQueryUtils.getSortedInvLines(inventaire, param);
        inventaire.setInvLines(lines);
    }

    /**
     * The scroll position is saved first and restored on the new adapter. Every refresh re-sorts,
     * applies the zone tab filter and builds a new adapter.
     */
    private void refreshInvLines(){
        int index = inventaireLines.getFirstVisiblePosition();
        int top = (inventaireLines.getChildAt(0) == null) ? 0 : inventaireLines.getChildAt(0).getTop();

        refreshInventaire();
        List<LMBInventaireLine> lines = inventaire.getInvLines();
        boolean isSynthese = false;

        if(inventaire.isMultiZone()){
            lines = zoneManager.getInvLinesBySelectedZone();
            isSynthese = zoneManager.isSyntheseSelected();
        }

        // isSynthese is false for single-zone inventories. The adapter gets the full inventory
        // plus the already-filtered lines.
        currentInventaireAdapter = new InventaireLineAdapter(inventaireLines, activity, inflater, inventaire, lines, param, isSynthese);
        inventaireLines.setAdapter(currentInventaireAdapter);
        inventaireLines.setSelectionFromTop(index, top);
        currentInventaireAdapter.getNextPage();
        // The listener is attached after the first page is loaded. Deletions then come back to
        // onDeleteInvLine.
        currentInventaireAdapter.setInventaireChangedListener(this);
    }

    /**
     * Sets up the drawer toggle and the brand and category switches. The drawer opens on the
     * category list, and initSearchView must run before initCategListView because the latter uses
     * searchView and btnSearch.
     */
    private void initSearchSelectors() {
        ImageView imgSearch = (ImageView) mainLayout.findViewById(R.id.inventaire_img_menu_search);
        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log_User.logClick(Log_User.Element.INVENTAIRE_DISPLAY_FOR_VALIDATION);
                // The keyboard is hidden through the quantity field, which initMoreAndLess sets up
                // before any click can happen.
                KeyboardUtils.hideKeyboard(activity, qteEditText);
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
            }
        });

        searchBrands = (TextView) mainLayout.findViewById(R.id.search_brands);
        searchBrands.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log_User.logClick(Log_User.Element.INVENTAIRE_DISPLAY_FOR_VALIDATION_BRAND);
                initBrandListView();
            }
        });

        searchCategs = (TextView) mainLayout.findViewById(R.id.search_categs);
        searchCategs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log_User.logClick(Log_User.Element.INVENTAIRE_DISPLAY_FOR_VALIDATION_CATEGORY);
                initCategListView();
            }
        });

        initSearchView();
        initCategListView();
    }

    /**
     * The free-text search pane. It is shown by btnSearch and hidden whenever a brand or category
     * list is shown.
     */
    private View searchView;
    /**
     * The text watcher runs a new article query on each change and shows the results in a separate
     * list. Tapping a result adds it to the inventory for the selected zone.
     */
    private void initSearchView() {
        final ListView resultList = (ListView) mainLayout.findViewById(R.id.search_lib_list);
        searchView = mainLayout.findViewById(R.id.search_view);

        final View clearSearch = mainLayout.findViewById(R.id.inventaire_clear_search);
        final EditText edtSearch = (EditText) mainLayout.findViewById(R.id.search_lib_input);
        edtSearch.addTextChangedListener(new SimpleTextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
                // Blank text hides both the clear button and the result list, and no query is run.
                if(StringUtils.isBlank(s.toString())){

                    clearSearch.setVisibility(View.GONE);
                    resultList.setVisibility(View.GONE);

                } else {

                    clearSearch.setVisibility(View.VISIBLE);
                    resultList.setVisibility(View.VISIBLE);

                    // Only stock-managed, available, non-system articles match. The label is
                    // matched against lib_ascii with accents stripped, while the references use
                    // the raw text, so "café" searches "%cafe%" in lib_ascii and "%café%" in the
                    // references. sqlEscapeString quotes each pattern.
                    String req = " WHERE " +
                            "gestion_stock = 1 AND " +
                            "statut_dispo = 1 AND " +
                            "systeme != 1 AND " +
                            "(" +
                            "lib_ascii LIKE " + DatabaseUtils.sqlEscapeString("%" + StringUtils.stripAccents(s.toString()) + "%") + " OR " +
                            "reference1 LIKE " + DatabaseUtils.sqlEscapeString("%" + s.toString() + "%") + " OR " +
                            "reference2 LIKE " + DatabaseUtils.sqlEscapeString("%" + s.toString() + "%") + " OR " +
                            "ref_erp LIKE " + DatabaseUtils.sqlEscapeString("%" + s.toString() + "%") +
                            " )";
                    String rawQuery = "SELECT id_article, lib FROM articles" + req;
                    // On charge les donnees
                    final List<HashMap<String, Object>> datas = QueryExecutor.rawSelect(rawQuery);

                    resultList.setAdapter(new SimpleBaseAdapter(datas) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // Rows are recycled. The chevron and selection icons are hidden on
                            // every bind because this row layout is shared with the filter lists.
                            if (convertView == null) {
                                convertView = inflater.inflate(R.layout.inventaire_filter_line, null);
                            }

                            convertView.findViewById(R.id.chevron).setVisibility(View.GONE);
                            convertView.findViewById(R.id.img_selected_item).setVisibility(View.GONE);

                            // On initialise la vue suivant l'index
                            final TextView lib = (TextView) convertView.findViewById(R.id.lib);
                            lib.setText(GetterUtil.getString(datas.get(position).get("lib")));
                            lib.setEllipsize(TextUtils.TruncateAt.MIDDLE);

                            // A tap on the synthesis tab does nothing. Otherwise the article is
                            // added only if it has no line yet for that zone, and the list is
                            // rebuilt.
                            convertView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // -1 is the zone id used for single-zone inventories.
                                    long idZone = -1;
                                    if (inventaire.isMultiZone()) {
                                        if(zoneManager.isSyntheseSelected()){
                                            return;
                                        }
                                        idZone = zoneManager.getSelectedZoneID();
                                    }

                                    long idArticle = GetterUtil.getLong(datas.get(position).get("id_article"));
                                    if (!inventaire.contains(idArticle, idZone)) {
                                        inventaire.addInventaireLine(idArticle, idZone);
                                        refreshInvLines();
                                    }
                                }
                            });
                            return convertView;
                        }
                    });
                }
            }
        });

        btnSearch = (ImageView) mainLayout.findViewById(R.id.inventaire_detail_btn_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both list labels go grey and the search button is highlighted, so the three
                // drawer modes read as mutually exclusive tabs.
                searchCategs.setTextColor(ContextCompat.getColor(activity ,R.color.gris_anthracite));
                searchBrands.setTextColor(ContextCompat.getColor(activity, R.color.gris_anthracite));
                btnSearch.setBackgroundResource(RCCommons.getArrondiRounded(activity));
                btnSearch.setColorFilter(activity.getResources().getColor(R.color.blanc), PorterDuff.Mode.SRC_IN);
                searchList.setVisibility(View.GONE);
                searchView.setVisibility(View.VISIBLE);
            }
        });

        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text also triggers the watcher, which hides the result list.
                edtSearch.setText("");
                clearSearch.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the category list and highlights its label. Category selection flags are not
     * recomputed here, unlike the brand path.
     */
    private void initCategListView() {
        searchList.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.GONE);
        searchCategs.setTextColor(ContextCompat.getColor(activity, RCCommons.getColor()));
        btnSearch.setBackgroundResource(R.drawable.dr_transparent_contour_rounded_light_grey);
        btnSearch.setColorFilter(activity.getResources().getColor(R.color.gris_anthracite), PorterDuff.Mode.SRC_IN);
        searchBrands.setTextColor(ContextCompat.getColor(activity, R.color.gris_anthracite));
        initCategAdapter();
    }

    /**
     * Recomputes every brand's selection from the inventory's articles before showing the list.
     */
    private void initBrandListView() {
        searchList.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.GONE);
        searchCategs.setTextColor(ContextCompat.getColor(activity, R.color.gris_anthracite));
        btnSearch.setBackgroundResource(R.drawable.dr_transparent_contour_rounded_light_grey);
        btnSearch.setColorFilter(activity.getResources().getColor(R.color.gris_anthracite), PorterDuff.Mode.SRC_IN);
        searchBrands.setTextColor(ContextCompat.getColor(activity, RCCommons.getColor()));
        initBrandAdapter(true);
    }

    /**
     * A new adapter is built on each call, so the flag changes made by the toggle handlers show
     * up.
     */
    private void initCategAdapter() {
        currentAdapter = new InventaireCategAdapter(activity, inflater, categs);
        searchList.setAdapter(currentAdapter);
        searchList.setOnItemClickListener(onCategSelected);
    }

    /**
     * Retourne les ID d'articles qui ne correspondent pas à la catégorie.
     */
    private List<Long> updateSelectedCateg(final LMBCategArticle categ, List<Long> remainingIDs) {
        List<String> ids = categ.getArticlesID();
        if (ids.size() == 0) {
            categ.setSelected(false);
            return remainingIDs;
        }
        boolean selected;

        List<Long> nextList = new ArrayList<>();
        long nCountID = 0;
        // On parcourt les ID d'articles de chaque article, si on les trouve dans la liste des ID d'articles
        for (Long idIdArt : remainingIDs) {
            boolean find = false;
            for (String id : ids) {
                if (String.valueOf(idIdArt).equals(id)) {
                    nCountID++;
                    find = true;
                }
            }
            if (!find) {
                nextList.add(idIdArt);
            }
        }
        // On compare le nombre d'ID trouve à celui de la catégorie en question
        selected = nCountID == ids.size();
        categ.setSelected(selected);
        return nextList;
    }

    /**
     * Retourne la liste des ID d'articles restants, qui ne correspondent pas à la marque.
     */
    private List<Long> updateSelectedBrand(LMBConstructeur brand, List<Long> remainingIDs) {
        // An empty brand is deselected and the input list is returned unchanged. Otherwise each
        // remaining id is compared as a string with the brand's ids. The brand is selected when
        // the match count equals its id count, and the unmatched ids are returned. With brand ids
        // "4","9" and remaining [4,7,9], the count is 2, the brand is selected and [7] is
        // returned. With remaining [4,7], the count is 1, the brand is not selected and [7] is
        // returned.
        List<String> ids = brand.getArticlesID();
        if (ids.size() == 0) {
            brand.setSelected(false);
            return remainingIDs;
        }
        boolean selected;
        List<Long> nextList = new ArrayList<>();
        long nCountID = 0;
        // On parcourt les ID d'articles de chaque article, si on les trouve dans la liste des ID d'articles
        for (Long idIdArt : remainingIDs) {
            boolean find = false;
            for (String id : ids) {
                if (String.valueOf(idIdArt).equals(id)) {
                    nCountID++;
                    find = true;
                }
            }
            if (!find) {
                nextList.add(idIdArt);
            }
        }
        // On compare le nombre d'ID trouve à celui de la marque en question
        selected = nCountID == ids.size();
        brand.setSelected(selected);
        return nextList;
    }

    private void initBrandAdapter(boolean firstTime) {
        // Only firstTime recounts. Brands are checked in list order and each one removes the ids
        // it matched, so a later brand sees only the ids left over.
        if (firstTime) {
            List<Long> articlesID = inventaire.getArticlesID();
            List<Long> remainingIDs = new ArrayList<>();
            remainingIDs.addAll(articlesID);
            for (LMBConstructeur brand : brands) {
                remainingIDs = updateSelectedBrand(brand, remainingIDs);
            }

        }
        currentAdapter = new InventaireBrandAdapter(activity, inflater, brands);
        searchList.setAdapter(currentAdapter);
        searchList.setOnItemClickListener(onBrandSelected);
    }

    /**
     * Flips the flag without recounting, rebuilds the adapter and restores the scroll captured
     * before the popup. It then loads the inventory lines for that brand asynchronously.
     */
    private void switchBrandSelected(LMBConstructeur brand, int index, int top) {
        brand.setSelected(!brand.isSelected());
        initBrandAdapter(false);
        searchList.setSelectionFromTop(index, top);
        InventaireLineQueryExecutor executor = new InventaireLineQueryExecutor(inventaire, brand, onInventaireLoading);
        executor.execute();
    }

    /**
     * Same flow as the brand toggle, using the category adapter.
     */
    private void switchCategSelected(LMBCategArticle categ, int index, int top) {
        categ.setSelected(!categ.isSelected());
        initCategAdapter();
        searchList.setSelectionFromTop(index, top);
        InventaireLineQueryExecutor executor = new InventaireLineQueryExecutor(inventaire, categ, onInventaireLoading);
        executor.execute();
    }

    /**
     * Callbacks for the brand and category loaders. The waiting view is shown while loading and
     * hidden when the list arrives.
     */
    private final InventaireLineQueryExecutor.OnInventaireLoading onInventaireLoading = new InventaireLineQueryExecutor.OnInventaireLoading() {

        @Override
        public void onPreExecute() {
            waitingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onListLoaded(LMBInventaire inventaire) {
            waitingView.setVisibility(View.GONE);
            // Saves the inventory passed in by the loader. refreshInvLines then works on the
            // field, not on this parameter.
            QueryExecutor.update(inventaire, false);
            refreshInvLines();
        }
    };

    private void initMoreAndLess() {
        lessButton = mainLayout.findViewById(R.id.qte_less);

        View moreButton = mainLayout.findViewById(R.id.qte_more);
        qteEditText = (DecimalEditText) mainLayout.findViewById(R.id.qte_text_view);
        LMLogSaisie logSaisie = new LMLogSaisie(qteEditText, Log_User.Element.INVENTAIRE_DISPLAY_FOR_VALIDATION_QUANTITY);

        // The quantity starts at 1, the value also restored after each scan.
        qteEditText.setText("1");

        lessButton.setOnClickListener(lessOrMoreListener);
        moreButton.setOnClickListener(lessOrMoreListener);
    }

    /**
     * Both buttons share this listener, and the step is chosen by comparing the view id with
     * lessButton. The value goes through float and String.valueOf, so 1 plus one gives "2.0" and 1
     * minus one gives "0.0".
     */
    private final View.OnClickListener lessOrMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int inc = 1;
            if (v.getId() == lessButton.getId()) {
                Log_User.logLongClick(Log_User.Element.INVENTAIRE_DISPLAY_FOR_VALIDATION_QNT_LESS, "-1");
                inc = -1;
            } else {
                Log_User.logLongClick(Log_User.Element.INVENTAIRE_DISPLAY_FOR_VALIDATION_QNT_LESS, "+1");
            }

            float qte = qteEditText.getValue().floatValue();
            qteEditText.setText(String.valueOf(qte + inc));
        }
    };

    /**
     * After a line is deleted the main list is rebuilt. The drawer adapter on display is rebuilt
     * too, and only the brand path recounts its selection flags from the remaining articles.
     */
    @Override
    public void onDeleteInvLine() {
        refreshInvLines();
        if (currentAdapter instanceof InventaireCategAdapter) {
            initCategAdapter();
        }
        if (currentAdapter instanceof InventaireBrandAdapter) {
            initBrandAdapter(true);
        }
    }

}
