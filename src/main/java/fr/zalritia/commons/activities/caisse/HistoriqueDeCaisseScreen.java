/*
 * Lists the cash-drawer controls, deposits and withdrawals recorded over a chosen date period,
 * previews the printed ticket of the selected one, and lets it be reprinted or corrected.
 * updateResults queries the three operation tables, merges the rows into one list sorted newest
 * first, and refreshes the adapter. Rendering a selected row calls initPreviewFor, which builds
 * the ticket preview and enables or dims the correction button. OperationCaisse wraps one result
 * row and lazily loads and caches its ticket, lines, amount and drawer moves. The operations list
 * and selectedOperation are shared by the adapter and both click listeners, and initContent must
 * run before onResume because updateResults uses the adapter and the no-result view.
 */
package fr.zalritia.commons.activities.caisse;

import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.activities.MultiScreenActivity;
import fr.zalritia.commons.activities.ScreenActivity;
import fr.zalritia.commons.graphics.componants.DatePeriodeSelecteur;
import fr.zalritia.commons.graphics.typeface.ImageViewColored;
import fr.zalritia.commons.graphics.view.RCPrintedWrapperPreviewBuilder;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.caisseControle.CaisseDetails;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMove;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.wrappers.LMBWrapper;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class HistoriqueDeCaisseScreen extends ScreenActivity {

    /**
     * Reads the operations field on every call, so replacing that list and then calling
     * notifyDataSetChanged is enough to refresh the rows.
     */
    private BaseAdapter adapter;
    private LinearLayout operationContainer;
    /**
     * Null means nothing is selected yet; getView then treats the first row it draws as the
     * selection.
     */
    private OperationCaisse selectedOperation = null;
    /**
     * Replaced by a new list on each refresh rather than cleared, and kept sorted newest first.
     */
    private List<OperationCaisse> operations = new ArrayList<>();
    private View noResult;
    private View btnPrint;
    private View btnCorrect;
    private DatePeriodeSelecteur periodeSelecteur;

    public HistoriqueDeCaisseScreen(MultiScreenActivity multiScreenActivity) {
        super(multiScreenActivity);
    }

    @Override
    public String getTitle() {
        return getString(R.string.histo_operation);
    }

    @Override
    protected int getResLayoutId() {
        // Tablet and phone modes use different layouts, which must both define the view ids looked
        // up in initContent.
        return CommonsCore.isTabMode() ? R.layout.historique_operation_de_caisse_layout : R.layout.p_historique_operation_de_caisse_layout;
    }

    @Override
    protected void initContent(View mainView) {
        adapter = new OperationListAdapter();
        ListView listView = (ListView) mainView.findViewById(R.id.historique_operation_list_view);
        listView.setAdapter(adapter);

        operationContainer = (LinearLayout) mainView.findViewById(R.id.operation_preview_container);
        noResult = mainView.findViewById(R.id.operation_no_result);

        btnPrint = mainView.findViewById(R.id.histo_operation_print);
        btnPrint.setOnClickListener(onClickPrint);

        btnCorrect = mainView.findViewById(R.id.histo_operation_correct);
        periodeSelecteur = (DatePeriodeSelecteur) mainView.findViewById(R.id.histo_operation_listener);
    }

    @Override
    protected void onResume() {

        // Loads results for the current debut and fin before the listener is attached, so the
        // first display covers the period set at construction.
        updateResults();
        // Each later period choice stores the new bounds and reloads, replacing the listener set
        // on any earlier resume.
        periodeSelecteur.setOnPeriodeSelectedListener(new DatePeriodeSelecteur.OnPeriodeSelected() {
            @Override
            public void newPeriode(Date debut, Date fin) {
                HistoriqueDeCaisseScreen.this.debut = debut;
                HistoriqueDeCaisseScreen.this.fin = fin;
                updateResults();
            }
        });
    }

    /**
     * debut and fin both start at construction time, so the first query covers one whole day, from
     * its first hour to its last.
     */
    private Date debut = Calendar.getInstance().getTime();
    private Date fin = Calendar.getInstance().getTime();

    private void updateResults() {
        operations = new ArrayList<>();
        // Clearing the selection lets getView pick the first drawn row of the new results and
        // rebuild the preview for it.
        selectedOperation = null;

        // Both bounds are widened to whole days and formatted with the request formatter so
        // SQLite's Datetime can compare them; one selected day gives the range from its first hour
        // to its last hour.
        String clausePeriode = "BETWEEN Datetime('" + LMBDateFormatters.getFormatterForRequest().format(DateUtils.getDateAtFirstHourOfDay(debut)) + "')"
                + " AND Datetime('" + LMBDateFormatters.getFormatterForRequest().format(DateUtils.getDateAtLastHourOfDay(fin)) + "')";

        // Without the history permission, only the current seller's operations are listed
        StringBuilder controles = new StringBuilder("SELECT *, 'controle' AS type, date_controle AS date FROM tiroir_caisses_controles WHERE Datetime(date_controle)").append(clausePeriode);
        controles.append(!VendeurHolder.getCurrentVendeur().canConsulterOperationCaisseHistorique() ? " AND id_user = " + VendeurHolder.getCurrentId() : "");
        List<HashMap<String, Object>> resControles = QueryExecutor.rawSelect(controles.toString());
        for(HashMap<String, Object> op : resControles){
            OperationCaisse operationCaisse = new OperationCaisse(op);
            operations.add(operationCaisse);
        }

        StringBuilder apports = new StringBuilder("SELECT *, 'apport' AS type FROM tiroir_caisses_apports WHERE Datetime(date)").append(clausePeriode);
        apports.append(!VendeurHolder.getCurrentVendeur().canConsulterOperationCaisseHistorique() ? " AND id_user = " + VendeurHolder.getCurrentId() : "");
        List<HashMap<String, Object>> resApports = QueryExecutor.rawSelect(apports.toString());
        for(HashMap<String, Object> op : resApports){
            OperationCaisse operationCaisse = new OperationCaisse(op);
            operations.add(operationCaisse);
        }

        StringBuilder prelevements = new StringBuilder("SELECT *, 'prelevement' AS type FROM tiroir_caisses_prelevements WHERE Datetime(date)").append(clausePeriode);
        prelevements.append(!VendeurHolder.getCurrentVendeur().canConsulterOperationCaisseHistorique() ? " AND id_user = " + VendeurHolder.getCurrentId() : "");
        List<HashMap<String, Object>> resPrelevements = QueryExecutor.rawSelect(prelevements.toString());
        for(HashMap<String, Object> op : resPrelevements){
            OperationCaisse operationCaisse = new OperationCaisse(op);
            operations.add(operationCaisse);
        }

        // Sorts newest first and puts rows whose date could not be parsed at the end; for dates of
        // 10:00, null and 12:00 the order becomes 12:00, 10:00, null.
        Collections.sort(operations, new Comparator<OperationCaisse>() {
            @Override
            public int compare(OperationCaisse o1, OperationCaisse o2) {
                Date d1 = o1.getDate();
                Date d2 = o2.getDate();
                if(d1 == null){
                    return d2 == null ? 0 : 1;
                }
                if(d2 == null){
                    return -1;
                }
                return d2.compareTo(d1);
            }
        });

        adapter.notifyDataSetChanged();
        // The no-result view is shown only when all three queries together returned nothing.
        noResult.setVisibility(operations.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private class OperationListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return operations.size();
        }

        @Override
        public Object getItem(int position) {
            return operations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final OperationCaisse operation = (OperationCaisse) getItem(position);
            OperationHolder holder;
            // A recycled view without a holder tag is inflated again rather than cast.
            if(view == null || view.getTag() == null){
                view = getLayoutInflater().inflate(R.layout.histo_operation_caisse_line, null, false);
                holder = new OperationHolder(view);
                view.setTag(holder);
            }else{
                holder = (OperationHolder) view.getTag();
            }

            holder.txtDate.setText(LMBDateDisplay.getDisplayableDateAndTime(operation.getDate(), false));
            holder.txtMontant.setText(operation.getMontant());
            holder.txtType.setText(operation.getType());
            // With no selection every drawn row qualifies, but initPreviewFor sets
            // selectedOperation, so only the first row the list draws gets highlighted and later
            // rows are compared against it.
            if(selectedOperation == null || selectedOperation == operation){
                holder.setSelected(true);
                // Runs on every redraw of the selected row, which regenerates the preview and
                // resets the correction button each time.
                initPreviewFor(operation);
            }else{
                holder.setSelected(false);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the already selected row does nothing; any other row becomes
                    // selected and the redraw builds its preview.
                    if(selectedOperation != operation){
                        selectedOperation = operation;
                        notifyDataSetChanged();
                    }
                }
            });

            return view;
        }

        private class OperationHolder{
            private View view;
            private TextView txtDate;
            private TextView txtType;
            private TextView txtMontant;
            private ImageViewColored imgLoupe;

            /**
             * Taken from the inflated date text so the unselected state restores the layout's own
             * color.
             */
            private int defaultTextColor;
            private int defaultBackgroundColor = getActivity().getResources().getColor(android.R.color.white);
            private int selectedBackgroundColor = getActivity().getResources().getColor(RCCommons.getPaleColor());
            private int selectedTextColor = getActivity().getResources().getColor(RCCommons.getColor());

            /**
             * These two hold color resource ids passed to setColorId, unlike the colors above,
             * which are already resolved values.
             */
            private int defaultImageColor = android.R.color.white;
            private int selectedImageColor = RCCommons.getColor();

            private OperationHolder(View view){
                this.view = view;
                txtDate = (TextView) view.findViewById(R.id.histo_operation_date);
                txtType = (TextView) view.findViewById(R.id.histo_operation_type);
                txtMontant = (TextView) view.findViewById(R.id.histo_operation_amt);
                imgLoupe = (ImageViewColored) view.findViewById(R.id.histo_operation_loop);
                defaultTextColor = txtDate.getCurrentTextColor();
            }

            private void setSelected(boolean selected){
                if(selected){
                    view.setBackgroundColor(selectedBackgroundColor);
                    txtDate.setTextColor(selectedTextColor);
                    txtMontant.setTextColor(selectedTextColor);
                    txtType.setTextColor(selectedTextColor);
                    imgLoupe.setColorId(selectedImageColor);
                }else{
                    view.setBackgroundColor(defaultBackgroundColor);
                    txtDate.setTextColor(defaultTextColor);
                    txtMontant.setTextColor(defaultTextColor);
                    txtType.setTextColor(defaultTextColor);
                    imgLoupe.setColorId(defaultImageColor);
                }
            }

        }
    }

    private void initPreviewFor(OperationCaisse operationCaisse){
        // Also sets the selection when called from getView while it was still null.
        this.selectedOperation = operationCaisse;
        // The builder asks for the container width to size the preview and hands back the finished
        // view, which replaces any earlier preview.
        RCPrintedWrapperPreviewBuilder builder = new RCPrintedWrapperPreviewBuilder(getActivity(), new RCPrintedWrapperPreviewBuilder.PreviewListener() {
            @Override
            public int getContainerWidth() {
                return operationContainer.getWidth();
            }

            @Override
            public void onPreviewGenerated(View preview) {
                operationContainer.removeAllViews();
                operationContainer.addView(preview);
            }
        }, selectedOperation.getTicket());
        builder.generateView();

        initActionCorrection();
    }

    /**
     * The button is always made visible; it works only when the operation can be corrected and the
     * current seller holds the correction permission, and otherwise it is dimmed to 0.35 with no
     * listener.
     */
    private void initActionCorrection(){
        if(selectedOperation.canBeCorrected()){
            if(VendeurHolder.getCurrentVendeur().canCorrectOperation()){
                btnCorrect.setAlpha(1f);
                btnCorrect.setOnClickListener(onClickCorriger);
            }else{
                btnCorrect.setOnClickListener(null);
                btnCorrect.setAlpha(0.35f);
            }
        }else{
            btnCorrect.setOnClickListener(null);
            btnCorrect.setAlpha(0.35f);
        }
        btnCorrect.setVisibility(View.VISIBLE);
    }

    private class OperationCaisse{
        /**
         * One row of the union query; the key columns differ by type, so each getter picks its
         * column by the type value.
         */
        private final HashMap<String, Object> object;
        private JSONArray ticket;
        private Date date;
        private List<HashMap<String, Object>> contenu;
        private List<TiroirCaisseMove> tiroirCaisseMoves;
        private String montant;

        private OperationCaisse(HashMap<String, Object> object){
            this.object = object;
        }

        /**
         * Each type keeps its ticket key in a different column: apports and prelevements use their
         * own uuid, controls use uuid_lm; any failure yields an empty string.
         */
        private String getLmUuid(){
            try {
                if(isApport()){
                    return GetterUtil.getString(object.get("uuid_tiroir_caisse_apport"));
                }
                if(isPrelevement()){
                    return GetterUtil.getString(object.get("uuid_tiroir_caisse_prelevement"));
                }
                return GetterUtil.getString(object.get("uuid_lm"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        private JSONArray getTicket(){
            // Cached after the first call, so historique_impressions is queried at most once; the
            // result stays an empty array when the uuid is blank or no printed json is stored.
            if(ticket == null){
                ticket = new JSONArray();
                String uuid_lm = getLmUuid();
                if(StringUtils.isNotBlank(uuid_lm)){

                    StringBuilder builder = new StringBuilder("SELECT json FROM historique_impressions ");
                    // The uuid is quoted and escaped as an SQL string literal before being
                    // appended.
                    builder.append("WHERE uuid_lm_objet = ").append(DatabaseUtils.sqlEscapeString(uuid_lm));
                    String json_ticket = QueryExecutor.rawSelectValue(builder.toString());
                    if(StringUtils.isNotBlank(json_ticket)){
                        ticket = GetterUtil.getJsonArray(json_ticket);
                    }
                }
            }
            return ticket;
        }

        private Date getDate(){
            // A failed parse leaves date null, so the next call parses again and still returns
            // null; the comparator then sorts that row last.
            if(date == null){
                try {
                    date = LMBDateFormatters.getFormatterForRequest().parse(GetterUtil.getString(object.get("date")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return date;
        }

        private boolean isControle(){
            // The type value is the literal added by each SELECT in updateResults, so it is
            // present on every row.
            return object.get("type").equals("controle");
        }

        private boolean isApport(){
            return object.get("type").equals("apport");
        }

        private boolean isPrelevement(){
            return object.get("type").equals("prelevement");
        }

        private List<HashMap<String, Object>> getContenu(){
            if(contenu == null){
                contenu = new ArrayList<>();
                // Controls have no line table and keep an empty list; apports and prelevements
                // read the lines whose parent id matches this row.
                if(!isControle()){
                    StringBuilder lignesSelect = new StringBuilder("SELECT * FROM ");
                    lignesSelect.append( isApport() ? "tiroir_caisses_apports_contenu" : "tiroir_caisses_prelevements_contenu");
                    lignesSelect.append(" WHERE ");
                    lignesSelect.append(isApport() ? "id_tiroir_caisse_apport" : "id_tiroir_caisse_prelevement");
                    lignesSelect.append(" = ");
                    lignesSelect.append(GetterUtil.getString(object.get(isApport() ? "id_tiroir_caisse_apport" : "id_tiroir_caisse_prelevement")));
                    contenu = QueryExecutor.rawSelect(lignesSelect.toString());
                }
            }
            return contenu;
        }

        private String getMontant(){
            if(montant == null){
                LMBDevise devisePrincipale = LMBDevise.getCurrentDevise();
                BigDecimal montantTotal;
                // A control's total comes from its stored detail_controle JSON; other operations
                // sum their lines in the current currency.
                if(isControle()){
                    CaisseDetails caisseDetails = new CaisseDetails(GetterUtil.getJson(object.get("detail_controle")));
                    montantTotal = caisseDetails.getMontantTotal(devisePrincipale);
                }else{
                    montantTotal = BigDecimal.ZERO;
                    for(HashMap<String, Object> ligne : getContenu()){
                        long idDevise = GetterUtil.getLong(ligne.get("id_devise"));
                        BigDecimal montant = GetterUtil.getBigDecimal(ligne.get("montant"));
                        // Lines already in the main currency are added as they are, others are
                        // converted first; with main currency id 1 and lines (1, 10) and (2, 5),
                        // the total is 10 plus 5 converted from currency 2.
                        if(idDevise == devisePrincipale.getKeyValue()){
                            montantTotal = montantTotal.add(montant);
                        }else{
                            LMBDevise deviseLigne = LMBDevise.getByID(idDevise);
                            montantTotal = montantTotal.add(deviseLigne.convertir(montant, devisePrincipale));
                        }
                    }

                }
                // The formatted string is cached, so later currency changes don't affect a row
                // already drawn.
                this.montant = LMBPriceDisplay.getDisplayablePriceWithDevise(montantTotal, devisePrincipale);
            }
            return montant;
        }

        private String getType(){
            // Any type other than apport or prelevement is labelled as a control.
            if(isApport()){
                return getActivity().getString(R.string.move_type_apport_fond);
            }else if(isPrelevement()){
                return getActivity().getString(R.string.move_type_prelevement_fond);
            }
            return getActivity().getString(R.string.move_type_controle_fond);
        }

        private boolean canBeCorrected() {
            // Only the first move decides; a control, which has no lines and so no moves, can
            // never be corrected.
            if(getTiroirCaisseMoves() != null && tiroirCaisseMoves.size() > 0){
                return tiroirCaisseMoves.get(0).canBeCorrected();
            }
            return false;
        }

        private List<TiroirCaisseMove> getTiroirCaisseMoves() {
            // The list is created only when a move is found, so when none is found it stays null
            // and the lookup runs again on the next call.
            if(tiroirCaisseMoves == null){
                try{
                    // Only lines carrying id_tiroir_caisse_move are looked up; an exception keeps
                    // the moves found before it.
                    for(HashMap<String, Object> ligne : getContenu()){
                        if(ligne.containsKey("id_tiroir_caisse_move")){
                            TiroirCaisseMove move = (TiroirCaisseMove) UIFront.getById(TiroirCaisseMove.class, GetterUtil.getLong(ligne.get("id_tiroir_caisse_move")).longValue());
                            if(move != null){
                                if(tiroirCaisseMoves == null){
                                    tiroirCaisseMoves = new ArrayList<>();
                                }
                                tiroirCaisseMoves.add(move);
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return tiroirCaisseMoves;
        }
    }

    private final View.OnClickListener onClickCorriger = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing when there is no selection or the selection has no moves; otherwise the
            // correction screen gets all of them, not only the first one checked by
            // canBeCorrected.
            List<TiroirCaisseMove> movesToCorrect = selectedOperation != null ? selectedOperation.getTiroirCaisseMoves() : null;
            if(movesToCorrect != null){
                setCurrentScreen(new CorrectionDeCaisseScreen(multiScreenActivity, movesToCorrect));
            }
        }
    };

    private final View.OnClickListener onClickPrint = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Printing happens only when the selected operation has a non-empty stored ticket;
            // that JSON is wrapped, queued and printed again as it was.
            if(selectedOperation != null && selectedOperation.getTicket() != null && selectedOperation.getTicket().length() >0) {
                LMBWrapper wrapper = new LMBWrapper.DummyWrapper(selectedOperation.getTicket());
                RCSinglePrinterManager.Queue(wrapper);
                RCSinglePrinterManager.Print();
            }
        }
    };
}
