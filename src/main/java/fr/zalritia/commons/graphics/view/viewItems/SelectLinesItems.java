/*
 * Shows a list of document lines for partial selection, with two buttons: one returns the selected
 * quantities and the other returns every line in full. Only one of the two buttons is active at a
 * time. initView inflates the phone or tablet layout and replaces the parent's content with it. It
 * also registers updateView as the selection component's change callback, so the button state
 * follows every edit.
 */
package fr.zalritia.commons.graphics.view.viewItems;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.composantView.lineSelection.DocLineSelectionComposant;
import fr.zalritia.commons.composantView.lineSelection.ILinesSelected;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.objectTools.LineAndQtes;
import fr.zalritia.core.utils.DisplayUtils;

import java.math.BigDecimal;
import java.util.List;

public class SelectLinesItems {
    private ILinesSelected listener;
    private List<LineAndQtes> lineAndQtes;
    private View btnPrintSelection;
    private View btnPrintAll;

    public SelectLinesItems(ILinesSelected listener, List<LineAndQtes> lineAndQtes) {
        this.listener = listener;
        this.lineAndQtes = lineAndQtes;
    }

    public void initView(ViewGroup parent) {
        int layoutId;
        if (CommonsCore.isTabMode()) {
            layoutId = R.layout.select_lines_item_view;
        } else {
            layoutId = R.layout.select_lines_item_view_phone;
        }
        // parent only supplies layout parameters here; attachToRoot is false, and the view is
        // added after the parent is cleared below.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        ListView listView = (ListView) view.findViewById(R.id.select_lines_list_view);

        DocLineSelectionComposant docLineSelectionComposant = new DocLineSelectionComposant(lineAndQtes);
        docLineSelectionComposant.display(listView);
        docLineSelectionComposant.setOnChanged(new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        });

        btnPrintAll = view.findViewById(R.id.select_lines_print_all);
        btnPrintAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDone(docLineSelectionComposant.getFullLinesAndQte());
            }
        });
        DisplayUtils.addRippleEffect(btnPrintAll);

        btnPrintSelection = view.findViewById(R.id.select_lines_validate);
        btnPrintSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDone(docLineSelectionComposant.getLinesAndQte());
            }
        });
        DisplayUtils.addRippleEffect(btnPrintSelection);

        parent.removeAllViews();
        parent.addView(view);

        // Runs after the click listeners are set, because setOnClickListener makes a view
        // clickable again and would undo the state applied here.
        updateView();
    }

    /**
     * Sums selectedQte over the list given to the constructor, the same reference passed to
     * DocLineSelectionComposant. Any positive total, e.g. 0 + 2 + 0.5 = 2.5, enables the selection
     * button and greys out print-all. A zero total, including an empty list, does the reverse.
     */
    private void updateView() {
        boolean isEnable = false;
        BigDecimal nbSelected = BigDecimal.ZERO;
        for (LineAndQtes lineAndQte : lineAndQtes) {
            nbSelected = nbSelected.add(lineAndQte.selectedQte);
        }
        if (nbSelected.compareTo(BigDecimal.ZERO) > 0) {
            isEnable = true;
        }

        btnPrintSelection.setBackgroundResource(isEnable ? RCCommons.getColor() : R.color.gris_clair);
        btnPrintSelection.setClickable(isEnable);
        btnPrintAll.setBackgroundResource(isEnable ? R.color.gris_clair : RCCommons.getColor());
        btnPrintAll.setClickable(!isEnable);
    }
}
