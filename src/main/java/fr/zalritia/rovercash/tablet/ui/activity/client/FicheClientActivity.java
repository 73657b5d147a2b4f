/*
 * Builds a customer sheet with a row of tab buttons above a container that holds one fragment at a
 * time. The customer comes from ClientUtils' stored client, and the "isExterne" extra decides
 * whether the advantages tab exists. Every fragment gets the same onDataRefresh listener, which
 * ends the sheet with the code that a tab sends back. Selecting the customer for the current sale
 * also ends it, with code 13. The information fragment is shown first.
 */
package fr.zalritia.rovercash.tablet.ui.activity.client;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import fr.zalritia.commons.activities.clients.ClientsInfoFragment;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.utils.ListenerUtils;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.clients.ClientUtils;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.LMBTabletActivity;

/**
 * A customer's sheet: information, history and advantages, one tab each. The customer is the one
 * stored in ClientUtils by the caller; "isExterne" tells a back-office customer. A result code
 * that a tab sends back (817 refresh, 156 edit, 13 close) ends the sheet with it.
 */
public class FicheClientActivity extends LMBTabletActivity {

    private Client client;
    private boolean isExterne;
    private FrameLayout tabContainer;

    /**
     * Shared by every tab: codes 817, 156 and 13 become the activity's result before it finishes,
     * and any other code leaves the sheet open.
     */
    private final OnDataRefresh onDataRefresh = new OnDataRefresh() {
        @Override
        public void onDataRefresh(LMBRefreshData data) {
            if (data.code == 817 || data.code == 156 || data.code == 13) {
                setResult(data.code);
                finish();
            }
        }
    };

    @Override
    public String getPageTitle() {
        return client != null ? client.getDisplayableName() : "";
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        setBackActionIsBack();
        // The caller must have stored the customer before opening this screen; a null stored
        // client leaves the title empty.
        client = ClientUtils.getStoredClient();
        // False when the extra is absent, so the customer is then treated as a local one.
        isExterne = getIntent().getBooleanExtra("isExterne", false);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabs = new LinearLayout(this);
        tabs.addView(tab(R.string.client, v -> infos().show(true)));
        // A new fragment is built on each tap and reads tabContainer at that moment, so the field
        // is set even though it is assigned after these listeners are created.
        tabs.addView(tab(R.string.historique, v -> new RCFicheClientHistoFragment(this, tabContainer, onDataRefresh, client, isExterne).show(true)));
        // Advantages are offered only for a local customer.
        if (!isExterne) {
            tabs.addView(tab(R.string.avantages, v -> new RCFicheClientAvantagesFragment(this, tabContainer, onDataRefresh, client).show(true)));
        }
        layout.addView(tabs);
        // Must be set before infos().show() below, since the first fragment is shown in it.
        tabContainer = new FrameLayout(this);
        layout.addView(tabContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Shown without the argument the tab taps pass, as the sheet's starting tab.
        infos().show();
        return layout;
    }

    /** The customer's information; "sélectionner pour la vente" sets the customer on the current sale. */
    private ClientsInfoFragment infos() {
        // A new fragment each time, overriding the selection for the sale so that the sheet can
        // close itself.
        return new ClientsInfoFragment(this, tabContainer, onDataRefresh, client, isExterne) {
            @Override
            public void onSelectForCurrentVente(Client selected) {
                ListenerUtils.setClientForCurrentVente(FicheClientActivity.this, selected, new ListenerUtils.SelectClientListener() {
                    @Override
                    public void onSuccess(Client c) {
                        // The same code 13 that the tabs use to close, so the caller handles both
                        // paths alike.
                        setResult(13);
                        finish();
                    }

                    @Override
                    public void onError(LMDocument.ResultSetClient errorType) {
                    }
                });
            }
        };
    }

    private Button tab(int label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        return button;
    }

    @Override
    protected boolean executeOnBackPressed() {
        finish();
        return true;
    }
}
