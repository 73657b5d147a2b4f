/*
 * Lists the basket's standard article lines with a check box each. Ticking and unticking keeps a
 * list of the lines' key values up to date. Validate opens the line discount with a copy of that
 * list, and close sends 213 to return to the basket.
 */
package fr.zalritia.rovercash.tablet.ui.activity.accueil;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.rovercash.R;

import java.util.ArrayList;
import java.util.List;

/**
 * "Remiser des lignes": the basket's article lines with a box each; validating opens the discount
 * on the lines ticked, back returns to the basket.
 */
public class AccueilSelectLinesFragment extends LMBRefreshFragments {

    public AccueilSelectLinesFragment(Activity activity, ViewGroup container, OnDataRefresh onDataRefresh) {
        super(activity, container, 1, onDataRefresh);
    }

    @Override
    public Integer getIdFragment() {
        return SELECT_LINES_FRAGMENT_ID;
    }

    @Override
    public View initView() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Shared by every box's listener and by the validate button, so it always reflects the
        // boxes ticked so far.
        final List<Long> selected = new ArrayList<>();
        LMDocument doc = DocHolder.getInstance().getCurrentDoc();
        // With no current document, only the two buttons are shown.
        if (doc != null) {
            for (Object line : doc.getDocLines()) {
                // Only LMBDocLineStandard lines get a box; other line kinds cannot be picked.
                if (!(line instanceof LMBDocLineStandard)) continue;
                final LMBDocLineStandard docLine = (LMBDocLineStandard) line;
                CheckBox box = new CheckBox(activity);
                box.setText(docLine.getLibTicket());
                box.setOnCheckedChangeListener((b, checked) -> {
                    // Ticking adds the line's key and unticking removes it again.
                    if (checked) selected.add(docLine.getKeyValue());
                    else selected.remove(docLine.getKeyValue());
                });
                layout.addView(box);
            }
        }
        Button valider = new Button(activity);
        valider.setText(R.string.validate);
        valider.setOnClickListener(v -> {
            // With nothing ticked, validate does nothing and the screen stays.
            if (!selected.isEmpty()) {
                // A copy is handed over, so later ticks here do not change the list the discount
                // works on.
                new AccueilAddRemiseFragment.Lignes(activity, container, new ArrayList<>(selected), onDataRefresh).show();
            }
        });
        layout.addView(valider);
        Button retour = new Button(activity);
        retour.setText(R.string.fermer);
        // The close label sends 213, the code that brings the basket back.
        retour.setOnClickListener(v -> onDataRefresh.onDataRefresh(new LMBRefreshData(213)));
        layout.addView(retour);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        return scroll;
    }
}
