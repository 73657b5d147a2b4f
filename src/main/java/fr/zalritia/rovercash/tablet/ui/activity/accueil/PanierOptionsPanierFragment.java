/*
 * Tablet panel of basket options, built as a column of OptionLine entries through
 * PhoneListPopup.column. Each option is an anonymous subclass whose completion hook calls back.
 * back sends a refresh code to the host: 213 redraws the basket, and 214, sent when putting the
 * sale on hold changed the prices, also refreshes the prices. The column's own dismiss action also
 * sends 213.
 */
package fr.zalritia.rovercash.tablet.ui.activity.accueil;

import android.app.Activity;
import android.view.View;

import fr.zalritia.commons.activities.panier.OptionLine;
import fr.zalritia.commons.activities.phone.popup.PhoneListPopup;
import fr.zalritia.commons.activities.panier.PanierOptionsManager;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.graphics.RefreshFragmentManager;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.rovercash.RCDocHolder;
import fr.zalritia.rovercash.panier.RCPanierOptionsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The basket's options on tablet (abandon, put on hold, turn into a quote, an order, a delivery
 * note or a sale, transfer, recover): each option that may be shown, then back to the basket.
 * Code 213 refreshes the basket, 214 also its prices.
 */
public class PanierOptionsPanierFragment extends LMBRefreshFragments {

    public PanierOptionsPanierFragment(Activity activity, RefreshFragmentManager container, OnDataRefresh onDataRefresh) {
        super(activity, container, 1, onDataRefresh);
    }

    @Override
    public Integer getIdFragment() {
        return ACCUEIL_OPTIONS_FRAGMENT_ID;
    }

    /** Shows the options, then hands them the refresh asked for. */
    public void show(LMBRefreshData data) {
        show(true);
        refresh(data);
    }

    @Override
    public void refresh(LMBRefreshData data) {
        // Only code 777 acts here, and it shows the panel again; every other code is ignored.
        if (data.code == 777) {
            show(true);
        }
    }

    /**
     * Every route out of the panel goes through here, so the host is told with a single refresh
     * code.
     */
    private void back(int code) {
        onDataRefresh.onDataRefresh(new LMBRefreshData(code));
    }

    /**
     * A new list is built each time the view is built, in the order the options appear.
     */
    private List<OptionLine> getOptionLines() {
        List<OptionLine> options = new ArrayList<>();
        options.add(new PanierOptionsManager.OptionAbandonVente() {
            @Override
            protected void clearDocAndRefreshPanier() {
                // The current document is cleared before 213 is sent, so the basket redraws empty.
                DocHolder.getInstance().clearCurrentDoc();
                back(213);
            }
        });
        options.add(new PanierOptionsManager.OptionSetWaiting() {
            @Override
            protected void onTarifChanged(boolean hasChanged) {
                // 214 is sent only when the hold changed the prices; otherwise 213 is enough.
                back(hasChanged ? 214 : 213);
            }

            @Override
            protected void onEndMettreEnAttente() {
                back(213);
            }
        });
        options.add(new PanierOptionsManager.OptionTransformDevis() {
            @Override
            protected void setDocTypeDevis() {
                // The current document type is switched to quote before the transform continues.
                DocHolder.getInstance().setCurrentDocType(RCDocHolder.RCDocTypes.devis);
            }

            @Override
            protected void onDocTransform() {
                back(213);
            }
        });
        options.add(new RCPanierOptionsManager.OptionTranformCmd() {
            @Override
            protected void onDocTransform() {
                back(213);
            }
        });
        options.add(new RCPanierOptionsManager.OptionTranformBlc() {
            @Override
            protected void onDocTransform() {
                back(213);
            }
        });
        options.add(new RCPanierOptionsManager.OptionTranformVente() {
            @Override
            protected void onDocTransform() {
                back(213);
            }
        });
        options.add(new RCPanierOptionsManager.OptionTransfertPanier() {
            @Override
            protected void accueilPanierRefresh() {
                back(213);
            }
        });
        options.add(new RCPanierOptionsManager.OptionRecupererPanier() {
            @Override
            protected void accueilPanierRefresh() {
                back(213);
            }
        });
        return options;
    }

    @Override
    public View initView() {
        // Dismissing the column without choosing an option also sends 213 and returns to the
        // basket.
        return PhoneListPopup.column(activity, getOptionLines(), v -> back(213));
    }
}
