/*
 * Shows a cash drawer's operation history for a chosen date period as a paged list, with a
 * printable preview of the selected operation beside it. Each resume or period change builds a new
 * OperationListAdapter, whose SQL comes from generateSelect, generateClause and
 * generateCommonClause. Rendering rows and clicking them both go through initPreviewFor, which
 * stores the selection in selectedMove and the printable content in moveArray. The print, correct
 * and origin buttons then act on that shared state, so they depend on a preview having been built
 * first.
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
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.ui.LMBPagingListAdapter;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseControle;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMove;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMoveType;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.wrappers.LMBWrapper;
import fr.zalritia.core.printer.wrappers.RCCaisseControleWrapper;
import fr.zalritia.core.printer.wrappers.WrapperType;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class HistoriqueDeCaisseScreenOld extends ScreenActivity {

    private ListView operationList;
    private LinearLayout operationContainer;
    private View noResult;
    private View btnPrint;
    private View btnCorrect;
    private View btnOrigine;
    /**
     * Replaced on each refresh; the origin click handler uses it to redraw rows after moving the
     * selection.
     */
    BaseAdapter adapter;

    private DatePeriodeSelecteur periodeSelecteur;

    private TiroirCaisseMove selectedMove = null;
    private JSONArray moveArray;

    public HistoriqueDeCaisseScreenOld(MultiScreenActivity multiScreenActivity) {
        super(multiScreenActivity);
    }

    @Override
    public String getTitle() {
        return getString(R.string.histo_operation);
    }

    @Override
    protected int getResLayoutId() {
        return R.layout.historique_operation_de_caisse_layout;
    }

    @Override
    protected void initContent(View v) {
        operationList = (ListView) v.findViewById(R.id.historique_operation_list_view);
        operationContainer = (LinearLayout) v.findViewById(R.id.operation_preview_container);
        noResult = v.findViewById(R.id.operation_no_result);
        btnPrint = v.findViewById(R.id.histo_operation_print);
        btnCorrect = v.findViewById(R.id.histo_operation_correct);
        btnOrigine = v.findViewById(R.id.histo_operation_origine);
        periodeSelecteur = (DatePeriodeSelecteur) v.findViewById(R.id.histo_operation_listener);
    }

    @Override
    protected void onResume() {
        // The adapter is rebuilt on every resume, which clears the selection and reloads rows for
        // the current period. The correct button gets its listener later, in initActionCorrection,
        // because that depends on the selected move.
        refreshListOperations();
        btnPrint.setOnClickListener(onClickPrint);
        btnOrigine.setOnClickListener(onClickSeeOperationOrigine);
        periodeSelecteur.setOnPeriodeSelectedListener(new DatePeriodeSelecteur.OnPeriodeSelected() {
            @Override
            public void newPeriode(Date debut, Date fin) {
                // Writes the outer fields so the adapter built next by refreshListOperations reads
                // the new period.
                HistoriqueDeCaisseScreenOld.this.debut = debut;
                HistoriqueDeCaisseScreenOld.this.fin = fin;
                refreshListOperations();
            }
        });
    }

    /**
     * Both bounds start at construction time, so the first list covers only the current day once
     * generateCommonClause widens them to whole days.
     */
    private Date debut = Calendar.getInstance().getTime();
    private Date fin = Calendar.getInstance().getTime();

    private void refreshListOperations() {
        // Clearing the selection lets the first row rendered from the new list become selected
        // again (see generateLine).
        selectedMove = null;
        adapter = new OperationListAdapter();
        operationList.setAdapter(adapter);
    }

    private class OperationListAdapter extends LMBPagingListAdapter<TiroirCaisseMove> {

        public OperationListAdapter() {
            // The clause is built once, from debut and fin as they are now, so a period change
            // needs a new adapter rather than a refresh of this one. With the descending id order,
            // the first row is the most recent move.
            super(operationList, TiroirCaisseMove.class, generateSelect(true), generateClause(debut, fin), "id_tiroir_caisse_move DESC", noResult);
            getNextPage();
        }

        @Override
        public View generateLine(final TiroirCaisseMove model, int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call instead of reusing convertView, so a
            // recycled row never keeps an old highlight.
            View result = getLayoutInflater().inflate(R.layout.histo_operation_caisse_line, null, false);
            TextView date = (TextView) result.findViewById(R.id.histo_operation_date);
            TextView type = (TextView) result.findViewById(R.id.histo_operation_type);
            TextView montant = (TextView) result.findViewById(R.id.histo_operation_amt);

            date.setText(LMBDateDisplay.getDisplayableDateAndTime(model.getDate(), false));
            BigDecimal montantDevise = model.getMontantDevise(), _controlAmt = model.getControlledAmt();
            // For control moves the row shows the controlled amount in place of the currency
            // amount.
            if (model.getSourceRef() == TiroirCaisseMove.SourceRef.controle) {
                montantDevise = _controlAmt;
            }

            if (model.getDevise() == null) {
                Log_Dev.caisse.w(getClass(), "generateLine", "La devise est null");
            }
            montant.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(GetterUtil.getBigDecimal(montantDevise), model.getDevise()));
            type.setText(model.getDisplayableType(getActivity().getResources()));

            // With nothing selected, the first row drawn is highlighted and initPreviewFor makes
            // it the selection. Example: row 0 draws with selectedMove null and becomes selected;
            // row 1 then has a different key and stays plain.
            if (selectedMove == null || selectedMove.getKeyValue() == model.getKeyValue()) {
                result.setBackgroundColor(getActivity().getResources().getColor(RCCommons.getPaleColor()));
                date.setTextColor(getActivity().getResources().getColor(RCCommons.getColor()));
                type.setTextColor(getActivity().getResources().getColor(RCCommons.getColor()));
                montant.setTextColor(getActivity().getResources().getColor(RCCommons.getColor()));
                ((ImageViewColored) result.findViewById(R.id.histo_operation_loop)).setColorId(RCCommons.getColor());

                initPreviewFor(model);
            }

            result.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking the row that is already selected does nothing. Any other row
                    // becomes the selection, and notifyDataSetChanged redraws the list so the
                    // highlight moves to it.
                    if (selectedMove == null || model.getKeyValue() != selectedMove.getKeyValue()) {
                        initPreviewFor(model);
                        notifyDataSetChanged();
                    }
                }
            });
            return result;
        }
    }

    private void initPreviewFor(final TiroirCaisseMove selection) {
        // Keeps the preview from being rebuilt when generateLine redraws the row that is already
        // selected.
        if (selectedMove != null && selectedMove.getKeyValue() == selection.getKeyValue()) {
            return;
        }

        selectedMove = selection;
        // Clears the previous preview and resets the content, so a move with no stored content
        // previews and prints an empty array.
        operationContainer.removeAllViews();
        moveArray = new JSONArray();
        // A control move rebuilds its printable content from the control record, in the move's
        // currency. Any other move reads the JSON stored in historique_impressions under its uuid
        // and the OPERATION type; sqlEscapeString quotes both values.
        if (selectedMove.getSourceRef() == TiroirCaisseMove.SourceRef.controle) {
            TiroirCaisseControle controle = (TiroirCaisseControle) selection.getSource();

            if (controle != null) {
                RCCaisseControleWrapper controleWrapper = new RCCaisseControleWrapper(controle, selection.getIdDevise());
                moveArray = controleWrapper.getJsonWrapper(getActivity()).getArray();
            }
        } else {
            String _json = QueryExecutor.rawSelectValue("SELECT " + "json" + " FROM " + "historique_impressions" + " WHERE uuid_lm_objet = "
                    + DatabaseUtils.sqlEscapeString(selection.getLmUuid()) + " AND " + "type_objet" + " = "
                    + DatabaseUtils.sqlEscapeString(WrapperType.OPERATION.name()));
            if (StringUtils.isNotBlank(_json)) {
                moveArray = GetterUtil.getJsonArray(_json);
            }
        }

        // The builder is given the container's current width and adds each generated view to the
        // container.
        new RCPrintedWrapperPreviewBuilder(getActivity(), new RCPrintedWrapperPreviewBuilder.PreviewListener() {
            @Override
            public int getContainerWidth() {
                return operationContainer.getWidth();
            }

            @Override
            public void onPreviewGenerated(View generated) {
                operationContainer.addView(generated);
            }
        }, moveArray).generateView();

        // A correction shows the origin button and hides the correct button. Any other move hides
        // the origin button and sets up the correct button.
        if (selection.getType() == TiroirCaisseMoveType.MOUVEMENT_TYPE.correction) {
            initActionOperationOrigine();
        } else {
            btnOrigine.setVisibility(View.GONE);
            initActionCorrection();
        }

    }

    /**
     * The button is always made visible, but it only works when the move can be corrected and the
     * current seller may correct operations. Otherwise it has no listener and is dimmed to alpha
     * 0.35.
     */
    private void initActionCorrection() {
        if (selectedMove.canBeCorrected()) {
            if (VendeurHolder.getCurrentVendeur().canCorrectOperation()) {
                btnCorrect.setAlpha(1f);
                btnCorrect.setOnClickListener(onClickCorriger);
            } else {
                btnCorrect.setOnClickListener(null);
                btnCorrect.setAlpha(0.35f);
            }
        } else {
            btnCorrect.setOnClickListener(null);
            btnCorrect.setAlpha(0.35f);
        }
        btnCorrect.setVisibility(View.VISIBLE);
    }

    private void initActionOperationOrigine() {
        btnOrigine.setVisibility(View.VISIBLE);
        btnCorrect.setVisibility(View.GONE);
    }

    private View.OnClickListener onClickCorriger = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the correction screen with a list holding just the selected move.
            setCurrentScreen(new CorrectionDeCaisseScreen(multiScreenActivity, Collections.singletonList(selectedMove)));
        }
    };

    private View.OnClickListener onClickSeeOperationOrigine = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A correction's source is its origin move. Selecting it swaps the preview, and
            // redrawing the list highlights the origin's row if that row is loaded.
            TiroirCaisseMove origine = (TiroirCaisseMove) selectedMove.getSource();
            if (origine != null) {
                initPreviewFor(origine);
                adapter.notifyDataSetChanged();
            } else {
                RCToast.makeText(getActivity(), getString(R.string.impossible_retrouver_operation));
            }
        }
    };

    private View.OnClickListener onClickPrint = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Prints whatever content the last preview built.
            RCSinglePrinterManager.Queue(new LMBWrapper.DummyWrapper(moveArray));
            RCSinglePrinterManager.Print();
        }
    };


    /**
     * With withSum set, montant and montant_devise become sums aliased to their own column names,
     * e.g. "SUM(montant) AS montant, ". Grouped rows therefore map onto TiroirCaisseMove just like
     * single rows.
     */
    private String generateSelect(boolean withSum) {
        return "SELECT " +
                "id_tiroir_caisse_move, " +
                "id_tiroir_caisse, " +
                "id_tiroir_caisse_move_type, " +
                "date, " +
                "id_user, " +
                "id_reglement_type, " +
                "id_reglement, " +
                (withSum ? "SUM(montant) AS " : "") + "montant, " +
                (withSum ? "SUM(montant_devise) AS " : "") + "montant_devise, " +
                "id_devise, " +
                "taux_conversion, " +
                "norme, " +
                "info_supp, " +
                "uuid_lm, " +
                "source_type, " +
                "source_id";
    }

    // Moves with a source are summed per source; moves without one are listed individually
    private String generateClause(Date debut, Date fin) {
        // The grouped half continues the select from generateSelect(true). Grouping by payment
        // type as well splits one source's total per payment type.
        String groupByClause = generateCommonClause(debut, fin) + " AND source_id != -1 GROUP BY id_reglement_type, source_type, source_id";

        // Moves whose source_id is -1 have no source and are kept as single rows.
        String unGroupClause = generateCommonClause(debut, fin) + " AND source_id == -1";;

        // The second half is a full select of the same sixteen columns without sums, as UNION ALL
        // needs both halves to have the same number of columns.
        return groupByClause + " UNION ALL " + generateSelect(false) + " FROM tiroir_caisses_moves WHERE " + unGroupClause;
    }

    private static String generateCommonClause(Date debut, Date fin) {
        // Only these six move types appear in the history.
        List<Long> validType = Arrays.asList(
                TiroirCaisseMoveType.MOUVEMENT_TYPE.apport.getId(),
                TiroirCaisseMoveType.MOUVEMENT_TYPE.prelevement.getId(),
                TiroirCaisseMoveType.MOUVEMENT_TYPE.ouverture.getId(),
                TiroirCaisseMoveType.MOUVEMENT_TYPE.fermeture.getId(),
                TiroirCaisseMoveType.MOUVEMENT_TYPE.erreur.getId(),
                TiroirCaisseMoveType.MOUVEMENT_TYPE.correction.getId()
        );
        // List.toString gives "[3, 4]", and the replacements turn it into "(3, 4)", the form SQL
        // IN expects.
        String result = "id_tiroir_caisse_move_type" + " IN " + validType.toString().replace("[", "(").replace("]", ")");
        // Datetime() brings the stored date and both bounds into one format. The bounds run from
        // the first hour of debut to the last hour of fin, so a one-day period covers that whole
        // day.
        result = result + " AND Datetime(date) BETWEEN";
        result += " Datetime('" + LMBDateFormatters.getFormatterForRequest().format(DateUtils.getDateAtFirstHourOfDay(debut)) + "')";
        result += " AND Datetime('" + LMBDateFormatters.getFormatterForRequest().format(DateUtils.getDateAtLastHourOfDay(fin)) + "')";
        // Without a drawer the filter uses -1 in place of a drawer id.
        result += " AND " + "id_tiroir_caisse" + " = " + (TerminalCaisseHolder.getInstance().hasTiroir() ? TerminalCaisseHolder.getInstance().getTiroirCaisse().getKeyValue() : -1L);
        // Sellers without the history permission see only their own moves.
        if (!VendeurHolder.getCurrentVendeur().canConsulterOperationCaisseHistorique()) {
            result = result + " AND id_user = " + VendeurHolder.getCurrentId();
        }
        return result;
    }
}
