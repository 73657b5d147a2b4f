/*
 * Lets the cashier pick a delivery mode for the current order. initView builds one radio button
 * per available delivery mode and keeps the list of modes. On refresh code 55, the checked
 * button's index selects the mode, the mode is set on the order, and code 713 tells the host. The
 * button ids and the kept list must stay in step for that lookup.
 */
package fr.zalritia.rovercash.tablet.ui.activity.accueil;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBModeLivraison;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.rovercash.R;

import java.util.List;

/**
 * Delivery mode of the current order: the active delivery modes to choose from. On validation
 * (code 55) the chosen mode is set on the order and the host is told (713).
 */
public class AccueilCommandeFragment extends LMBRefreshFragments {

    /**
     * Only a refresh with this code triggers validation; other codes are ignored.
     */
    private static final int CODE_VALIDATION = 55;
    private static final int VALIDATE_LIVRAISON = 713;

    private List<LMBModeLivraison> modes;
    private RadioGroup group;

    public AccueilCommandeFragment(Activity activity, ViewGroup container, OnDataRefresh onDataRefresh) {
        super(activity, container, 1, onDataRefresh);
    }

    @Override
    public Integer getIdFragment() {
        return ACCUEIL_COMMANDE_FRAGMENT_ID;
    }

    @Override
    public View initView() {
        group = new RadioGroup(activity);
        // The list is kept in a field so refresh can map a button id back to the same mode shown.
        modes = LMBModeLivraison.getAvailablesOnDoc(DocHolder.getInstance().getCurrentDoc(), LMBModeLivraison.ModeLivraisonType.livraison);
        for (int i = 0; i < modes.size(); i++) {
            RadioButton button = new RadioButton(activity);
            // Ids start at 1, so id minus 1 is the list index, and the -1 returned when nothing is
            // checked falls below 1. For example, with three modes the second button has id 2 and
            // selects modes.get(1).
            button.setId(i + 1);
            button.setText(modes.get(i).getLibelle());
            group.addView(button);
        }
        return group;
    }

    @Override
    public void refresh(LMBRefreshData data) {
        if (data.code != CODE_VALIDATION) {
            return;
        }
        LMDocument doc = DocHolder.getInstance().getCurrentDoc();
        int checked = group.getCheckedRadioButtonId();
        // If the current document is not an order, or no button is checked, a toast is shown and
        // nothing is set or sent.
        if (!(doc instanceof LMBCommande) || checked < 1) {
            RCToast.makeText(activity, activity.getString(R.string.mode_livraison));
            return;
        }
        ((LMBCommande) doc).setModeLivraison(modes.get(checked - 1));
        // 713 is sent only after the mode is set, so the host sees an order that already has its
        // delivery mode.
        onDataRefresh.onDataRefresh(new LMBRefreshData(VALIDATE_LIVRAISON));
    }
}
