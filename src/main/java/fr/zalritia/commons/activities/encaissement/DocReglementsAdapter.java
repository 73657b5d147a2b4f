/*
 * Rebuilds a list of rows for the current document's payments, each with a checkbox, a label and
 * an amount. selected holds the ticked payments, and after every tick canRemove is told whether it
 * is non-empty. tryRemoveReglements removes the ticked payments from the document, tells each
 * payment it was removed, runs onRemoved and then rebuilds through refresh, which clears the
 * selection again.
 */
package fr.zalritia.commons.activities.encaissement;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.reglements.Reglement;

import java.util.ArrayList;
import java.util.List;

/**
 * The payments already taken on the current document, one row each (label and amount) in the
 * given container. A payment whose mode allows it can be ticked; canRemove is told whether
 * something is ticked, and tryRemoveReglements takes the ticked payments off the document.
 */
public class DocReglementsAdapter {

    /**
     * Told true while at least one payment is ticked, and false after each rebuild.
     */
    public interface CanRemove {
        void run(boolean canRemove);
    }

    private final Activity activity;
    private final LinearLayout container;
    private final View scroll;
    private final CanRemove canRemove;
    private final Runnable onRemoved;
    /**
     * Emptied on each refresh, since the rows it refers to are rebuilt.
     */
    private final List<Reglement> selected = new ArrayList<>();

    public DocReglementsAdapter(Activity activity, LinearLayout container, View scroll, CanRemove canRemove, Runnable onRemoved) {
        this.activity = activity;
        this.container = container;
        this.scroll = scroll;
        this.canRemove = canRemove;
        this.onRemoved = onRemoved;
    }

    /**
     * Rebuilds every row from the current document, so earlier ticks are lost.
     */
    public void refresh() {
        container.removeAllViews();
        selected.clear();
        // Reset before the null check, so removal is off even when there is no document.
        canRemove.run(false);
        LMDocument document = DocHolder.getInstance().getCurrentDoc();
        if (document == null) {
            return;
        }
        List<Reglement> reglements = document.getReglements().getList();
        for (int i = 0; i < reglements.size(); i++) {
            final Reglement reglement = reglements.get(i);
            LinearLayout line = new LinearLayout(activity);
            line.setGravity(Gravity.CENTER_VERTICAL);
            CheckBox check = new CheckBox(activity);
            // INVISIBLE rather than GONE keeps the checkbox space, so the labels of all rows line
            // up.
            check.setVisibility(reglement.isRemovableFromReglements() ? View.VISIBLE : View.INVISIBLE);
            check.setOnCheckedChangeListener((button, isChecked) -> {
                if (isChecked) {
                    selected.add(reglement);
                } else {
                    // List.remove drops the first entry equal to this payment.
                    selected.remove(reglement);
                }
                canRemove.run(!selected.isEmpty());
            });
            TextView lib = new TextView(activity);
            // Numbering starts at 1: the first payment gets i + 1 = 1.
            lib.setText(reglement.getDisplayableLib(activity, i + 1));
            TextView montant = new TextView(activity);
            montant.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(reglement.getAmount()));
            line.addView(check);
            // Width 0 with weight 1 gives the label the spare width and pushes the amount to the
            // right end.
            line.addView(lib, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            line.addView(montant);
            container.addView(line);
        }
        // The last payment added stays in sight.
        if (scroll instanceof NestedScrollView) {
            // Posting runs the scroll after layout, so the new rows are measured. Only a
            // NestedScrollView is scrolled.
            scroll.post(() -> ((NestedScrollView) scroll).fullScroll(View.FOCUS_DOWN));
        }
    }

    public void tryRemoveReglements() {
        LMDocument document = DocHolder.getInstance().getCurrentDoc();
        // Nothing happens when there is no document or nothing is ticked.
        if (document == null || selected.isEmpty()) {
            return;
        }
        // Loops over a copy, so the loop is not upset if selected changes during a removal.
        for (Reglement reglement : new ArrayList<>(selected)) {
            document.getReglements().removeReglement(reglement);
            // Each payment is told only after it has been taken off the document.
            reglement.onRemovedFrom(document);
        }
        selected.clear();
        // onRemoved runs before the rebuild, which also turns canRemove back off.
        onRemoved.run();
        refresh();
    }
}
