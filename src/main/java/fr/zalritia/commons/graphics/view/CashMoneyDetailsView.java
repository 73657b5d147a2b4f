/*
 * Builds a scrolling cash-count form from a currency: setDevise creates one row per note, then per
 * coin, each with a label and a numeric field, and keeps two parallel lists, denominations and
 * quantities, whose index i describes the same row. Edits in any field recompute the total through
 * getValues and getTotal and push it to the listener. The filling flag mutes those edits while the
 * code itself writes the fields, in setDevise and clear.
 */
package fr.zalritia.commons.graphics.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import fr.zalritia.core.caisse.ControleReglementElement;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.utils.GetterUtil;

/**
 * Counting of the cash: one line per note and coin of the currency with the number counted; the
 * total (sum of value × number) is handed to the listener at each change.
 */
public class CashMoneyDetailsView extends ScrollView {

    public interface CountMoneyListener {
        void totalUpdated(BigDecimal total);
    }

    /**
     * Vertical holder of all rows, the ScrollView's single child.
     */
    private final LinearLayout lines;
    /**
     * Parallel to quantities: same order and size, cleared and refilled together in setDevise.
     */
    private final List<BigDecimal> denominations = new ArrayList<>();
    private final List<EditText> quantities = new ArrayList<>();
    private CountMoneyListener listener;
    private LMBDevise devise;
    /**
     * True while the code sets field text, so the text watchers do not send one total per field
     * written.
     */
    private boolean filling;

    public CashMoneyDetailsView(Context context) {
        super(context);
        lines = new LinearLayout(context);
        lines.setOrientation(LinearLayout.VERTICAL);
        addView(lines);
    }

    public void setOnListener(CountMoneyListener listener) {
        this.listener = listener;
    }

    public void setDevise(LMBDevise devise) {
        // Without counted elements every field starts blank.
        setDevise(devise, null);
    }

    /** One line per note and coin of the currency, filled with the numbers already counted. */
    public void setDevise(LMBDevise devise, List<ControleReglementElement> counted) {
        this.devise = devise;
        // Views and both lists are emptied first so the index pairing holds when a currency is set
        // again.
        lines.removeAllViews();
        denominations.clear();
        quantities.clear();
        // Notes come before coins, which fixes the order of the rows.
        denominations.addAll(devise.getBillets());
        denominations.addAll(devise.getPieces());
        filling = true;
        for (BigDecimal denomination : denominations) {
            LinearLayout line = new LinearLayout(getContext());
            line.setGravity(Gravity.CENTER_VERTICAL);
            TextView lib = new TextView(getContext());
            lib.setText(denomination.stripTrailingZeros().toPlainString() + " " + devise.getSymbole());
            line.addView(lib, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            EditText qte = new EditText(getContext());
            qte.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Prefilled from the element counted for this denomination; blank when no list is
            // given or nothing matches.
            ControleReglementElement element = counted == null ? null : ControleReglementElement.get(counted, denomination);
            qte.setText(element == null ? "" : String.valueOf(element.getQuantite()));
            qte.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only user edits get past this; setDevise itself never calls refreshTotal, so
                    // the listener hears nothing until the first edit.
                    if (!filling) {
                        refreshTotal();
                    }
                }
            });
            line.addView(qte, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            lines.addView(line);
            quantities.add(qte);
        }
        filling = false;
    }

    /** The notes and coins counted (number above 0). */
    public List<ControleReglementElement> getValues() {
        List<ControleReglementElement> values = new ArrayList<>();
        for (int i = 0; i < denominations.size(); i++) {
            int qte = GetterUtil.getInt(quantities.get(i).getText().toString(), 0);
            // Rows whose number is not above 0 are left out, so the list holds only the
            // denominations actually counted.
            if (qte > 0) {
                values.add(new ControleReglementElement(denominations.get(i), qte));
            }
        }
        return values;
    }

    public BigDecimal getTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (ControleReglementElement element : getValues()) {
            // Each element adds its amount times its number; for example amount 20 with number 2
            // adds 40, and amount 0.50 with number 3 adds 1.50, for a total of 41.50.
            total = total.add(element.getMontant().multiply(new BigDecimal(element.getQuantite())));
        }
        return total;
    }

    /** Tells the listener the total counted. */
    public void refreshTotal() {
        if (listener != null) {
            listener.totalUpdated(getTotal());
        }
    }

    /** Empties every number. */
    public void clear() {
        // Muted so emptying the fields does not report a total per field; a single refresh follows
        // for the whole change.
        filling = true;
        for (EditText qte : quantities) {
            qte.setText("");
        }
        filling = false;
        refreshTotal();
    }
}
