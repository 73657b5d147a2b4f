/*
 * Fragment of the LMBRefreshFragments framework that lists the quote options in a PhoneListPopup
 * column. Each option is an anonymous DevisOptionsManager subclass whose refresh calls back, which
 * sends LMBRefreshData with code 213 through onDataRefresh. The column's own listener does the
 * same. show(data) either runs the accept option directly for code 20 or shows the list.
 */
package fr.zalritia.commons.activities.panier;

import android.app.Activity;
import android.view.View;

import fr.zalritia.commons.activities.phone.popup.PhoneListPopup;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.graphics.RefreshFragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The options of a quote in the basket (print, send, accept, turn into a sale or an order, copy,
 * linked documents), the quote twin of the basket's options. Shown with code 20, the quote is
 * accepted at once. Back to the basket with code 213.
 */
public class PanierOptionsDevisFragment extends LMBRefreshFragments {

    /**
     * Any code other than CODE_ACCEPTER, this one included, makes show display the list.
     */
    public static final int CODE_OPTIONS = 10;
    public static final int CODE_ACCEPTER = 20;

    public PanierOptionsDevisFragment(Activity activity, RefreshFragmentManager container, OnDataRefresh onDataRefresh) {
        super(activity, container, 1, onDataRefresh);
    }

    @Override
    public Integer getIdFragment() {
        return ACCUEIL_OPTIONS_FRAGMENT_ID;
    }

    public void show(LMBRefreshData data) {
        // The accept option is built and clicked straight away with the activity, without showing
        // the fragment; its refresh returns to the basket like the listed options.
        if (data.code == CODE_ACCEPTER) {
            new DevisOptionsManager.OptionAccepterDevis() {
                @Override
                protected void refresh() {
                    back();
                }
            }.onClick(activity);
            return;
        }
        // Every other code shows the options list through the inherited show.
        show(true);
    }

    private void back() {
        // Every way out of this fragment sends this same code through onDataRefresh.
        onDataRefresh.onDataRefresh(new LMBRefreshData(213));
    }

    private List<OptionLine> getOptionLines() {
        // The options appear in the order they are added here. Each one overrides refresh with
        // back, so any option that finishes leaves the options list.
        List<OptionLine> options = new ArrayList<>();
        options.add(new DevisOptionsManager.OptionImprimerDevis() {
            @Override
            protected void refresh() {
                back();
            }
        });
        options.add(new DevisOptionsManager.OptionEnvoyerDevis() {
            @Override
            protected void refresh() {
                back();
            }
        });
        options.add(new DevisOptionsManager.OptionAccepterDevis() {
            @Override
            protected void refresh() {
                back();
            }
        });
        options.add(new DevisOptionsManager.OptionGenererVente() {
            @Override
            protected void refresh() {
                back();
            }
        });
        options.add(new DevisOptionsManager.OptionGenererCommande() {
            @Override
            protected void refresh() {
                back();
            }
        });
        options.add(new DevisOptionsManager.OptionCopierDevis() {
            @Override
            protected void refresh() {
                back();
            }
        });
        return options;
    }

    @Override
    public View initView() {
        // The option objects are rebuilt each time the view is created. The listener passed as the
        // third argument also returns to the basket.
        return PhoneListPopup.column(activity, getOptionLines(), v -> back());
    }
}
