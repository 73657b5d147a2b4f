/*
 * Shows a per-currency cash count for register operations: a list row for each currency with its
 * counted total, and a validate button that notifies a listener. Amounts are held by a
 * CashMoneySelector, attached through setCashMoneySelector before setMode or fullInit. While the
 * user is typing, the selector's callbacks switch this view into edit mode. setMode sets the
 * labels and the theoretical-amount panel for each ControlleMode and supplies the
 * ControleCaisseManager that refreshCurrentTotalTheo reads. In cloture mode it also preloads
 * counted amounts. Tapping a row commits any pending typed value to the currently selected
 * currency before selecting the tapped one.
 */
package fr.zalritia.commons.graphics.view.caisse;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.caisse.componants.CashMoneySelector;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.caisse.ControleReglementElement;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.caisseControle.ControleCaisseManager;
import fr.zalritia.core.utils.DeviseUtils;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class ControleEspecesMontantsView extends LinearLayoutCompat {

    /**
     * True from a valueToDisplay callback until the next row tap or clear; while it is set, the
     * selected row shows the raw typed text in place of the formatted total.
     */
    private boolean editMode = false;

    /**
     * Raw text from the selector, turned into a BigDecimal by GetterUtil.getBigDecimal only when a
     * row tap commits it.
     */
    private String editionValue = "";
    /**
     * Selected currency; it starts as the terminal's currency and is compared with rows by
     * getKeyValue.
     */
    private LMBDevise currentDevise;
    private List<LMBDevise> devises;

    private BaseAdapter adapter;
    private LayoutInflater inflater;
    private ListView listView;

    private ControlledAmtListener listener;

    private CashMoneySelector cashMoneySelector;

    private ControleCaisseManager controleCaisse;
    /**
     * Default mode is controle, whose controleCaisse flag makes refreshCurrentTotalTheo read
     * controleCaisse, so setMode must supply it before any row tap.
     */
    private ControlleMode mode = ControlleMode.controle;

    public ControleEspecesMontantsView(Context context) {
        super(context);
        init();
    }

    public ControleEspecesMontantsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ControleEspecesMontantsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setOnSwitchDevise(ControlledAmtListener listener) {
        this.listener = listener;
    }

    /**
     * Writes to the selector and redraws the list so the row shows the new total.
     */
    private void setAmt(LMBDevise devise, BigDecimal amt) {
        cashMoneySelector.setAmt(devise, amt);
        adapter.notifyDataSetChanged();
    }

    public Map<Long, List<ControleReglementElement>> getDetails() {
        return cashMoneySelector.getDetails();
    }

    /**
     * Resets the selector and leaves edit mode; the list itself is not redrawn by this call.
     */
    public void clear() {
        cashMoneySelector.clear();
        editMode = false;
    }

    /**
     * Called by every constructor. It replaces any children with the inflated layout, so this view
     * holds only that layout.
     */
    protected void init() {
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        currentDevise = DeviseHolder.getInstance().getCurrentTerminalDevise();
        devises = DeviseUtils.getActivesDevises();

        View viewMontant = inflater.inflate(getLayoutID(), this, false);
        this.removeAllViews();
        this.addView(viewMontant);
        adapter = new FondAdapter();

        // Both layouts returned by getLayoutID must contain these ids, since the lookups are used
        // without null checks.
        listView = (ListView) findViewById(R.id.fond_de_caisse_montant_container);
        listView.setAdapter(adapter);

        View validate = findViewById(R.id.fond_de_caisse_validate);

        // Redraws the list before notifying, and the listener is optional.
        validate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log_User.logClick(Log_User.Element.CAISSE_VALIDATE_APPORT);
                adapter.notifyDataSetChanged();
                if (listener != null) {
                    listener.onValidate();
                }
            }
        });

        DisplayUtils.addRippleEffect(validate);
    }

    /**
     * Protected so a subclass can supply another layout, as long as it keeps the same view ids.
     */
    protected int getLayoutID() {
        return CommonsCore.isTabMode() ? R.layout.controle_especes_montants_layout : R.layout.p_controle_especes_montants_layout;
    }


    /**
     * Each getView inflates a new row and ignores convertView. getItem and getItemId return null
     * and 0, so rows are known only by their position in devises.
     */
    private class FondAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return devises.size();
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
            final ViewGroup controledLine = (ViewGroup) inflater.inflate(R.layout.controlled_montant_line, null, false);
            TextView devise = (TextView) controledLine.findViewById(R.id.montant_line_devise);
            TextView montant = (TextView) controledLine.findViewById(R.id.montant_line_amt);
            final LMBDevise devise_cell = devises.get(position);
            // A Typeface style: BOLD for the selected currency, 0 (normal) for the others.
            int is_selected = devise_cell.getKeyValue() == currentDevise.getKeyValue() ? Typeface.BOLD : 0;

            BigDecimal amt_to_display = BigDecimal.ZERO;
            if (cashMoneySelector != null) {
                // A currency missing from the totals shows zero, e.g. totals {1: 12.50} gives 0 on
                // the row with key 2.
                amt_to_display = cashMoneySelector.getTotals().containsKey(devise_cell.getKeyValue()) ?
                        cashMoneySelector.getTotals().get(devise_cell.getKeyValue()) : BigDecimal.ZERO;
            }


            devise.setText(devise_cell.getSymbole());
            // Only the selected row shows the edit text, and that branch sets no typeface.
            if (editMode && devise_cell.getKeyValue() == currentDevise.getKeyValue()) {
                montant.setText(editionValue);
            } else {
                montant.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(amt_to_display, devise_cell));
                montant.setTypeface(null, is_selected);
            }
            controledLine.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: the user typed "15" with currency A selected, then tapped B. A is
                    // set to 15, the edit state clears, B becomes current, its theoretical total
                    // is redrawn, and the listener receives B.
                    if (editMode) {
                        setAmt(currentDevise, GetterUtil.getBigDecimal(editionValue));
                        editMode = false;
                        editionValue = "";
                    }
                    currentDevise = devise_cell;
                    refreshCurrentTotalTheo();
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.deviseSelected(devise_cell);
                    }
                }
            });

            return controledLine;
        }
    }


    /**
     * The first entry becomes the selection, so the list must not be empty.
     */
    public void setDevisesAvailable(List<LMBDevise> devises) {
        this.devises = devises;
        currentDevise = devises.get(0);
        adapter.notifyDataSetChanged();
    }

    public void setLib(String lib) {
        TextView title = (TextView) findViewById(R.id.controlled_amt_view_title);
        title.setText(lib);
    }

    public void setMessage(String lib) {
        // The message view is made visible here, so any previously hidden message reappears.
        findViewById(R.id.controlled_amt_view_msg).setVisibility(View.VISIBLE);
        TextView title = (TextView) findViewById(R.id.controlled_amt_view_msg);
        title.setText(lib);
    }

    public void setMode(ControleCaisseManager ctrl, ControlleMode mode) {
        this.controleCaisse = ctrl;
        this.mode = mode;
        // cloture and controle share one branch: the theoretical panel shows only if the current
        // seller may see register amounts. fondDeCaisse always shows it, relabelled as the
        // available amount. correction only shows the validate button, and operation changes
        // nothing.
        switch (mode) {
            case cloture:
            case controle:
                findViewById(R.id.montant_theo_container).setVisibility(VendeurHolder.getCurrentVendeur().canVisualiserMontantsCaisse() ? View.VISIBLE : View.GONE);

                TextView titleCtrl = (TextView) findViewById(R.id.controlled_amt_view_title);
                String title = getContext().getResources().getString(R.string.resultat_controle);
                titleCtrl.setText(title);

                TextView controleValidate = (TextView) findViewById(R.id.fond_de_caisse_validate);
                String controleButton = getContext().getResources().getString(R.string.valider_controle);
                controleValidate.setText(controleButton);

                refreshCurrentTotalTheo();
                break;
            case fondDeCaisse:
                findViewById(R.id.montant_theo_container).setVisibility(VISIBLE);
                TextView vfond = ((TextView) findViewById(R.id.fond_de_caisse_validate));
                vfond.setText(R.string.valider_fond);
                vfond.setVisibility(VISIBLE);

                ((TextView) findViewById(R.id.txtTitleMontantTheo)).setText(R.string.montant_disponible);
                refreshCurrentTotalTheo();
                break;
            case correction:
                ((TextView) findViewById(R.id.fond_de_caisse_validate)).setVisibility(VISIBLE);
                break;
            case operation:
                break;
        }
        // Reads the active currencies from the database. Only cloture acts on them, loading each
        // currency's counted cash into the selector, which must already be attached.
        List<LMBDevise> models = UIFront.getListOf(LMBDevise.class, "SELECT * FROM devises WHERE active = 1");
        for (LMBDevise devise_m : models){
            switch (mode) {
                case cloture:
                    cashMoneySelector.setAmt(devise_m, controleCaisse.getEspecesControlled(devise_m.getKeyValue()));
                    break;
            }
        }

        // A fresh adapter makes the list rebuild every row for the new mode.
        adapter = new FondAdapter();
        listView.setAdapter(adapter);
    }

    public void setCashMoneySelector(CashMoneySelector cashMoneySelector){
        this.cashMoneySelector = cashMoneySelector;
        // valueToDisplay stores the typed text and enters edit mode; onUpdated only redraws.
        this.cashMoneySelector.setOnCashMoneyListener(new CashMoneySelector.CashMoneyListener() {
            @Override
            public void valueToDisplay(String editionValue) {
                ControleEspecesMontantsView.this.editionValue = editionValue;
                editMode = true;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onUpdated() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void refreshCurrentTotalTheo() {
        // controle and cloture show the expected cash for the selected currency. fondDeCaisse
        // shows its controlled amount instead, and other modes leave the field as it is.
        if(mode.controleCaisse) {
            ((TextView) findViewById(R.id.montant_theo_amt)).setText(LMBPriceDisplay.getDisplayablePriceWithDevise(controleCaisse.getEspeceTheoriques(currentDevise.getKeyValue()), currentDevise));
        }
        if(mode == ControlleMode.fondDeCaisse){
            ((TextView) findViewById(R.id.montant_theo_amt)).setText(LMBPriceDisplay.getDisplayablePriceWithDevise(controleCaisse.getEspecesControlled(currentDevise.getKeyValue()), currentDevise));
        }
    }

    /**
     * Replaces the selector's details and totals in one call, then redraws the rows.
     */
    public void fullInit(Map<Long, List<ControleReglementElement>> detail, Map<Long, BigDecimal> totals){
        cashMoneySelector.fullInit(detail, totals);
        adapter.notifyDataSetChanged();
    }

    public interface ControlledAmtListener {
        void deviseSelected(LMBDevise devise);

        void onValidate();
    }

    public enum ControlleMode {
        cloture(true),
        controle(true),
        fondDeCaisse(false),
        correction(false),
        operation(false);

        /**
         * Marks the modes whose panel shows theoretical expected cash in refreshCurrentTotalTheo.
         */
        boolean controleCaisse;

        ControlleMode(boolean controleCaisse) {
            this.controleCaisse = controleCaisse;
        }
    }

}
