/*
 * Shows a list of LineAndQtes in a ListView, one row per line. Each row has the line's label, its
 * selected over maximum quantity, and minus and plus buttons that step selectedQte by one between
 * 0 and maxQte. Steps change the entries in place, redraw the list and run onChanged.
 * getLinesAndQte and getFullLinesAndQte then read the choice as new LineAndQtes objects.
 */
package fr.zalritia.commons.composantView.lineSelection;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import fr.zalritia.core.objectTools.LineAndQtes;

/**
 * Lists a document's lines, each with the quantity to keep (from 0 to the line's quantity) set with
 * minus and plus buttons.
 */
public class DocLineSelectionComposant {

    /**
     * The list is held as given and the steps write selectedQte into its entries, so the caller's
     * own list sees the changes.
     */
    private final List<LineAndQtes> lineAndQtes;
    private Runnable onChanged;

    public DocLineSelectionComposant(List<LineAndQtes> lineAndQtes) {
        this.lineAndQtes = lineAndQtes;
    }

    public void setOnChanged(Runnable onChanged) {
        this.onChanged = onChanged;
    }

    public void display(ListView listView) {
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return lineAndQtes.size();
            }

            @Override
            public Object getItem(int position) {
                return lineAndQtes.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The adapter itself is handed to the row so that a step can redraw the whole
                // list.
                return lineView(parent, lineAndQtes.get(position), this);
            }
        });
    }

    private View lineView(ViewGroup parent, final LineAndQtes line, final BaseAdapter adapter) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView lib = new TextView(parent.getContext());
        lib.setText(line.docLine.getLibTicket());
        row.addView(lib, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Button less = new Button(parent.getContext());
        less.setText("-");
        TextView qte = new TextView(parent.getContext());
        // Shown as chosen / maximum without trailing zeros: 2.000 and 5 show as 2 / 5.
        qte.setText(line.selectedQte.stripTrailingZeros().toPlainString() + " / " + line.maxQte.stripTrailingZeros().toPlainString());
        Button more = new Button(parent.getContext());
        more.setText("+");
        // The new value is computed from selectedQte at click time and then checked by change.
        less.setOnClickListener(v -> change(line, line.selectedQte.subtract(BigDecimal.ONE), adapter));
        more.setOnClickListener(v -> change(line, line.selectedQte.add(BigDecimal.ONE), adapter));
        row.addView(less);
        row.addView(qte);
        row.addView(more);
        return row;
    }

    private void change(LineAndQtes line, BigDecimal qte, BaseAdapter adapter) {
        // An out-of-range value is dropped with no message: with maxQte 3 and 3 chosen, plus
        // leaves 3, and minus at 0 leaves 0.
        if (qte.signum() < 0 || qte.compareTo(line.maxQte) > 0) {
            return;
        }
        line.selectedQte = qte;
        // The rows are redrawn first, so the listener runs with the new quantity already set on
        // the entry.
        adapter.notifyDataSetChanged();
        if (onChanged != null) {
            onChanged.run();
        }
    }

    /** The lines with a quantity chosen, at that quantity. */
    public List<LineAndQtes> getLinesAndQte() {
        // Lines at 0 are left out. Each kept line becomes a new LineAndQtes, so later steps on the
        // list do not change a result already returned.
        List<LineAndQtes> result = new ArrayList<>();
        for (LineAndQtes line : lineAndQtes) {
            if (line.selectedQte.signum() > 0) {
                result.add(new LineAndQtes(line.docLine, line.maxQte, line.selectedQte));
            }
        }
        return result;
    }

    /** Every line, at its whole quantity. */
    public List<LineAndQtes> getFullLinesAndQte() {
        List<LineAndQtes> result = new ArrayList<>();
        for (LineAndQtes line : lineAndQtes) {
            // The selection is ignored: every line is copied with selectedQte equal to maxQte.
            result.add(new LineAndQtes(line.docLine, line.maxQte, line.maxQte));
        }
        return result;
    }
}
