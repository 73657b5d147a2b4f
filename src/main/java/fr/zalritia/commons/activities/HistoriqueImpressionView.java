/*
 * Lists print history records from historique_impressions for a date period and a set of document
 * types, shows the details and a rendered preview of the selected record, and lets the user print
 * it again. A period change, applying the filters and the end of a reprint all call
 * refreshDisplayedTickets. That method installs a fresh adapter, whose query is built from the
 * current debut, fin and selected types, and loads its first page. While rows are drawn, a row is
 * highlighted and previewed when no record is selected yet or when it matches the selected one.
 * The selected flags in wrapperTypes are shared by the filter drawer, which edits them, and by
 * generateRequest, which reads them.
 */
package fr.zalritia.commons.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import fr.zalritia.commons.CommonsHolder;
import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.graphics.componants.DatePeriodeSelecteur;
import fr.zalritia.commons.graphics.typeface.ImageViewColored;
import fr.zalritia.commons.graphics.view.RCPrintedWrapperPreviewBuilder;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.ui.LMBPagingListAdapter;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.SelectableObject;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.printer.wrappers.WrapperType;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class HistoriqueImpressionView extends CommonsHolder {

    private TextView user, printer, date, ref, statut;
    private ListView operationList, filterLstView;
    private LinearLayout operationContainer;
    private View btnPrint;
    private DatePeriodeSelecteur periodeSelecteur;
    /**
     * Period bounds. Both start at the current time, and generateRequest widens them to whole
     * days, so the first list covers today.
     */
    private Date debut, fin;
    private View noResult;
    /**
     * Record whose details and preview are shown, and whose reprint the print button triggers.
     * Cleared when filters are applied.
     */
    private LMBImpression selectedWrapper;
    private DrawerLayout impressionDrawer;
    private FilterAdapter filterAdapter;
    /**
     * One entry per type from getAvailableTypes, sorted by label. Its selected flags are the
     * filter state.
     */
    private List<WrapperTypes> wrapperTypes;

    /**
     * Reprint handler, also reinstalled by refreshPrintBtn for records that may be reprinted. It
     * shows a progress HUD until printAgain answers, then dismisses it and rebuilds the list
     * whatever the Boolean result.
     */
    private final View.OnClickListener onClickPrint = new LMOnClickListener(Log_User.Element.IMPRESSION_BTN_REIMPRIMER){
        @Override
        public void onClickDone(View v) {
            if(selectedWrapper != null) {
                final LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(activity);
                progressHUD.showInView();
                selectedWrapper.printAgain(new GetResponse<Boolean>() {
                    @Override
                    public void onResponse(Boolean object) {
                        progressHUD.dismiss();
                        refreshDisplayedTickets();
                    }
                });
            }
        }
    };

    /**
     * The adapter is created on first use, after initContent has filled wrapperTypes. Each tap
     * toggles the right-hand drawer.
     */
    private final View.OnClickListener onClickSelectType = new LMOnClickListener(Log_User.Element.IMPRESSION_DES_TICKETS_FILTER_SEARCH) {
        @Override
        public void onClickDone(View v) {
            if(filterAdapter == null){
                filterAdapter = new FilterAdapter();
                filterLstView.setAdapter(filterAdapter);
            }
            if(impressionDrawer.isDrawerOpen(Gravity.RIGHT)){
                impressionDrawer.closeDrawer(Gravity.RIGHT);
            }else{
                impressionDrawer.openDrawer(Gravity.RIGHT);
            }
        }
    };

    public HistoriqueImpressionView(Activity activity, ViewGroup container) {
        super(activity, container);
        debut = Calendar.getInstance().getTime();
        fin = Calendar.getInstance().getTime();
    }

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.historique_impression_activity, container, false);
    }

    @Override
    protected void initView() {
        operationList = itemView.findViewById(R.id.historique_operation_list_view);
        operationContainer = itemView.findViewById(R.id.operation_preview_container);
        noResult = itemView.findViewById(R.id.operation_no_result);
        impressionDrawer = itemView.findViewById(R.id.impression_drawer);
        filterLstView = itemView.findViewById(R.id.impression_filters_list);
        btnPrint = itemView.findViewById(R.id.histo_operation_print);
        periodeSelecteur = itemView.findViewById(R.id.histo_operation_listener);
        statut = itemView.findViewById(R.id.histo_impression_statut);
        date = itemView.findViewById(R.id.histo_impression_date);
        ref = itemView.findViewById(R.id.histo_impression_ref_doc);
        user = itemView.findViewById(R.id.histo_impression_vendeur);
        printer = itemView.findViewById(R.id.histo_impression_printer);
        View btnValiderFilters = itemView.findViewById(R.id.impression_validate_filters);
        // Applying filters drops the current selection before reloading, so the preview is taken
        // from the new list and not from a record the filters may now exclude.
        btnValiderFilters.setOnClickListener(new LMOnClickListener(Log_User.Element.IMPRESSION_DES_TICKETS_APPLIQUER_LES_FILTRES) {
            @Override
            public void onClickDone(View v) {
                impressionDrawer.closeDrawer(Gravity.RIGHT);
                selectedWrapper = null;
                refreshDisplayedTickets();
            }
        });

        DisplayUtils.addRippleEffect(new View[]{btnValiderFilters});

        // Must follow the view lookups: initContent uses periodeSelecteur and btnPrint, and
        // through the adapter also operationList and noResult.
        initContent();
    }

    private void initContent() {
        // Built before the first refresh because generateRequest reads the selected types.
        initWrapperTypeList();

        refreshDisplayedTickets();

        periodeSelecteur.setOnPeriodeSelectedListener(new DatePeriodeSelecteur.OnPeriodeSelected() {
            @Override
            public void newPeriode(Date dateDebut, Date dateFin) {
                // Logs debut and fin before they are overwritten, so the log records the previous
                // period.
                Log_User.logClick(Log_User.Element.IMPRESSION_DES_TICKETS_PERIODE, debut, fin);
                debut = dateDebut;
                fin = dateFin;
                refreshDisplayedTickets();
            }
        });

        btnPrint.setOnClickListener(onClickPrint);
        itemView.findViewById(R.id.histo_impression_choose).setOnClickListener(onClickSelectType);
    }

    private void refreshDisplayedTickets() {
        // Posted to the UI thread so the method can be called from callbacks such as printAgain's.
        // A new adapter restarts paging from the first page with a query rebuilt from the current
        // state.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                operationList.setAdapter(new ImpressionWrapperAdapter());
            }
        });
    }

    /**
     * Returns early when the record is already selected, so redrawing the selected row does not
     * rebuild its preview. Otherwise it fills status, date, reference, the seller pseudo looked up
     * by id_vendeur, and printer name / address, then renders the stored JSON through
     * RCPrintedWrapperPreviewBuilder.
     */
    private void initPreviewFor(final LMBImpression wrapper){
        if(isSameWrapper(wrapper)){
            return;
        }

        selectedWrapper = wrapper;
        statut.setText(CommonsCore.getResourceString(activity, selectedWrapper.isSuccess() ? R.string.print_success : R.string.print_failure));
        date.setText(LMBDateDisplay.getDisplayableDateAndTime(selectedWrapper.getDataAsString("date")));
        ref.setText(selectedWrapper.getDataAsString("ref_doc"));


        String vendSQL = "SELECT pseudo FROM vendeurs WHERE id_vendeur = "+selectedWrapper.getDataAsLong("id_vendeur");
        user.setText(QueryExecutor.rawSelectValue(vendSQL));
        printer.setText(selectedWrapper.getDataAsString("lib_imprimante") + " / " + selectedWrapper.getDataAsString("adresse"));
        // Clears the old preview first, since the builder only adds views through
        // onPreviewGenerated.
        operationContainer.removeAllViews();
        JSONArray wrappersData = GetterUtil.getJsonArray(selectedWrapper.getData("json"));
        RCPrintedWrapperPreviewBuilder rcPrintedWrapperPreviewBuilder = new RCPrintedWrapperPreviewBuilder(activity, new RCPrintedWrapperPreviewBuilder.PreviewListener() {
            @Override
            public void onPreviewGenerated(View preview) {
                operationContainer.addView(preview);
            }

            @Override
            public int getContainerWidth() {
                return operationContainer.getWidth();
            }
        }, wrappersData);
        rcPrintedWrapperPreviewBuilder.generateView();
    }

    /**
     * Reads selectedWrapper, so it must run after initPreviewFor. A validated sale addition gets a
     * dimmed button (alpha 0.3) whose tap only shows a toast; any other record gets full opacity
     * and onClickPrint.
     */
    private void refreshPrintBtn(){
        if(selectedWrapper.isAdditionVenteValidee()){
            btnPrint.setAlpha(0.3f);
            btnPrint.setOnClickListener(new LMOnClickListener(Log_User.Element.IMPRESSION_BTN_REIMPRIMER) {
                @Override
                public void onClickDone(View v) {
                    RCToast.makeText(activity, activity.getString(R.string.impossible_imprimer_addition_vente_validee));
                }
            });
        }else{
            btnPrint.setAlpha(1);
            btnPrint.setOnClickListener(onClickPrint);
        }
    }

    private boolean isSameWrapper(LMBImpression wrapper){
        // Selection identity is the id_impression value compared with Long.equals, not object
        // identity.
        return GetterUtil.getLong(selectedWrapper, "id_impression").equals(GetterUtil.getLong(wrapper, "id_impression"));
    }

    private String getSelectClause() {
        return "SELECT i.* , lib_imprimante, adresse " +
                "FROM historique_impressions i " +
                "LEFT JOIN peripheriques_imprimantes p ON i.uuid_printer = p.uuid_lm";
    }

    /**
     * Builds the WHERE part for the adapter. Example: debut and fin on the same day give a BETWEEN
     * from that day's first hour to its last. With tic and fac selected, the list prints as
     * ['tic', 'fac'], and swapping the brackets yields IN ('tic', 'fac'). Only rows whose
     * type_destination is impression are kept, newest id first.
     */
    private String generateRequest() {
        Date startDate = DateUtils.getDateAtFirstHourOfDay(debut);
        Date endDate =  DateUtils.getDateAtLastHourOfDay(fin);
        String request = " Datetime(date)";
        request += " BETWEEN Datetime('"+LMBDateFormatters.getFormatterForRequest().format(startDate)+"')";
        request += " AND Datetime('"+LMBDateFormatters.getFormatterForRequest().format(endDate)+"')";
        request += " AND type_objet IN " + getWrapperTypes().toString().replace("[", "(").replace("]", ")");;
        request += " AND type_destination = '" + LMBImpression.TypeImpressions.impression.name() + "'";
        request += " ORDER BY id_impression DESC";
        return request;
    }

    /**
     * Each selected type is wrapped in single quotes, e.g. 'tic', so the list's toString can be
     * turned into an SQL IN list.
     */
    public List<String> getWrapperTypes(){
        List<String> result = new ArrayList<>();

        for(WrapperTypes model : wrapperTypes){
            if(model.isSelected() ){
                result.add("'" + model.type.name() + "'");
            }
        }

        return result;
    }

    private void initWrapperTypeList() {
        wrapperTypes = new ArrayList<>();

        for (WrapperType type : getAvailableTypes()) {
            wrapperTypes.add(new WrapperTypes(type));
        }

        // Sorted by localized label. Types without a label resource get "" and sort first.
        Collections.sort(wrapperTypes, new Comparator<WrapperTypes>() {
            @Override
            public int compare(WrapperTypes o1, WrapperTypes o2) {
                return o1.getLib(activity).compareTo(o2.getLib(activity));
            }
        });
    }


    /**
     * Overridable list of the types offered as filters. Each entry becomes one row in the filter
     * drawer.
     */
    protected List<WrapperType> getAvailableTypes() {
        return new ArrayList<>(
                Arrays.asList(
                        WrapperType.CLIENT_AVOIR,
                        WrapperType.tic,
                        WrapperType.cdc,
                        WrapperType.blc,
                        WrapperType.dev,
                        WrapperType.fac,
                        WrapperType.TICKET_CADEAU,
                        WrapperType.CaisseControl,
                        WrapperType.recu_paiement,
                        WrapperType.synthese,
                        WrapperType.OPERATION,
                        WrapperType.note_de_frais
                ));
    }

    /**
     * Starts selected, so every available type is included until the user unchecks it. getLib
     * falls back to "" when the type's string resource is missing.
     */
    private static class WrapperTypes extends SelectableObject {

        WrapperType type;

        private WrapperTypes(WrapperType type) {
            this.type = type;
            setSelected(true);
        }

        @Override
        public String getLib(Context context) {
            try {
                return context.getString(type.resString);
            }catch (Resources.NotFoundException e){
                return "";
            }
        }
    }

    private class ImpressionWrapperAdapter extends LMBPagingListAdapter<LMBImpression> {

        public ImpressionWrapperAdapter() {
            // The select clause and WHERE part are built here, so each adapter keeps the period
            // and types current at its creation. The first page is requested at once.
            super(operationList, LMBImpression.class, getSelectClause(), generateRequest(), "", noResult);
            getNextPage();
        }

        @Override
        public View generateLine(final LMBImpression wrapper, int position, View convertView, ViewGroup parent) {
            // Inflates a new view on every call; convertView is not reused.
            final View view = getLayoutInflater().inflate(R.layout.histo_impression_wrapper_line, parent, false);
            TextView date = view.findViewById(R.id.histo_operation_date);
            TextView dest = view.findViewById(R.id.histo_operation_type);
            TextView statut = view.findViewById(R.id.histo_impression_statut);

            // Any failure here, such as a missing string resource, leaves the type label as
            // inflated.
            try {
                String destination = activity.getString(wrapper.getTypeObjet().resString);
                String refDoc = wrapper.getDataAsString("ref_doc");
                dest.setText(destination + " " + refDoc);
            }catch (Exception e){}


            date.setText(LMBDateDisplay.getDisplayableDateAndTime(GetterUtil.getString(wrapper, "date")));
            statut.setText(CommonsCore.getResourceString(activity, wrapper.isSuccess() ? R.string.print_success : R.string.print_failure));
            // Failed prints show in dark red. The highlight branch below overrides this colour for
            // the selected row.
            statut.setTextColor(ContextCompat.getColor(activity, wrapper.isSuccess() ? R.color.noir : R.color.red_dark));

            // Highlights and previews the row. initPreviewFor skips work when this record is
            // already selected, but refreshPrintBtn still runs.
            if(selectedWrapper == null || isSameWrapper(wrapper)){
                view.setBackgroundColor(activity.getResources().getColor(RCCommons.getPaleColor()));
                date.setTextColor(activity.getResources().getColor(RCCommons.getColor()));
                dest.setTextColor(activity.getResources().getColor(RCCommons.getColor()));
                statut.setTextColor(activity.getResources().getColor(RCCommons.getColor()));
                ((ImageViewColored)view.findViewById(R.id.histo_operation_loop)).setColorId(RCCommons.getColor());
                initPreviewFor(wrapper);
                refreshPrintBtn();
            }


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping another record selects it, updates the button, and redraws the list
                    // so the highlight moves to it.
                    if(!isSameWrapper(wrapper)) {
                        initPreviewFor(wrapper);
                        refreshPrintBtn();
                        notifyDataSetChanged();
                    }
                }
            });

            return view;
        }

    }

    /**
     * Drawer list over wrapperTypes. Checkbox changes update the selected flags immediately, but
     * the ticket list is reloaded only when the validate button is pressed.
     */
    public class FilterAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return wrapperTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return wrapperTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // No stable IDs are provided; rows are addressed by position.
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = activity.getLayoutInflater().inflate(R.layout.impression_choose_type_line, parent, false);
            final CheckBox checkBox = view.findViewById(R.id.checkbox);
            final SelectableObject model = wrapperTypes.get(position);
            TextView tv = view.findViewById(R.id.impression_type_lib);
            tv.setText(model.getLib(activity));
            checkBox.setChecked(model.isSelected());
            // The listener is attached after setChecked, so filling in the initial state is
            // neither logged nor written back.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                Log_User.logClick(Log_User.Element.IMPRESSION_DES_TICKETS_FILTRE_CHECKED, model.getLib(activity), isChecked);
                model.setSelected(isChecked);
            });

            DisplayUtils.addRippleEffect(new View[]{tv});
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the label toggles the checkbox, which runs the checked-change
                    // listener above.
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
            tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long press keeps only this type. Example: long-pressing fac unchecks every
                    // other type, and notifyDataSetChanged redraws the checkboxes to match.
                    for(SelectableObject object : wrapperTypes){
                        object.setSelected(false);
                    }
                    model.setSelected(true);
                    notifyDataSetChanged();
                    return true;
                }
            });

            return view;
        }
    }
}
