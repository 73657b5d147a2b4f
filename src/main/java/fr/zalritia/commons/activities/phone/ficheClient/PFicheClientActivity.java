/*
 * Shows one client's card on the phone with two tab buttons that swap a fragment in a shared
 * container. open stores the client in ClientUtils and starts this activity for a result.
 * getActivityTitle reads the stored client back into the client field, which the tabs and the
 * footer action then use. The footer sets that client on the current sale and, on success, closes
 * with RESULT_OK.
 */
package fr.zalritia.commons.activities.phone.ficheClient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.phone.LMBPhoneActivity;
import fr.zalritia.commons.utils.ListenerUtils;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.ClientUtils;
import fr.zalritia.core.model.document.LMDocument;

/**
 * Client card of the phone: the client's information and its history (PFragmentClientInfos and
 * PFragmentClientHisto, one tab each), and in the footer the choice of this client for the
 * current sale. The client is handed over through ClientUtils' storage.
 */
public class PFicheClientActivity extends LMBPhoneActivity {

    /**
     * The key under which each tab fragment receives the client in its arguments.
     */
    static final String ARG_CLIENT = "selected_client";

    private Client client;
    private int containerId;

    public static void open(Activity activity, Client client) {
        ClientUtils.storeClient(client);
        // The client travels through ClientUtils rather than the intent; the caller gets RESULT_OK
        // under this request code only after the client was chosen for the sale.
        activity.startActivityForResult(new Intent(activity, PFicheClientActivity.class), 254);
    }

    @Override
    protected String getActivityTitle() {
        // This is where the client field is filled; a null stored client gives an empty title.
        client = ClientUtils.getStoredClient();
        return client != null ? client.getDisplayableName() : "";
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        hideMenu();
        hideHeaderImgRight();
        setHeaderOnBackArrow();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabs = new LinearLayout(this);
        Button tabInfos = new Button(this);
        tabInfos.setText(R.string.fiche_client_infos_compl);
        Button tabHisto = new Button(this);
        tabHisto.setText(R.string.historique);
        tabs.addView(tabInfos, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        tabs.addView(tabHisto, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        FrameLayout fragmentContainer = new FrameLayout(this);
        // A generated id is needed because the fragment transactions in show replace content by
        // container id.
        containerId = View.generateViewId();
        fragmentContainer.setId(containerId);
        layout.addView(tabs);
        layout.addView(fragmentContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        tabInfos.setOnClickListener(v -> show(new PFragmentClientInfos()));
        tabHisto.setOnClickListener(v -> show(new PFragmentClientHisto()));

        setFooterText(getString(R.string.choisir_client_vente));
        setFooterTextListener(v -> selectForCurrentVente());
        return layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If no client was stored, the activity closes before any tab is shown.
        if (client == null) {
            finish();
            return;
        }
        // The information tab is the one shown first.
        show(new PFragmentClientInfos());
    }

    private void show(Fragment fragment) {
        Bundle args = new Bundle();
        // Each tab gets a new fragment with the current client in its arguments; replace removes
        // the tab shown before.
        args.putParcelable(ARG_CLIENT, client);
        fragment.setArguments(args);
        // commitAllowingStateLoss lets the swap run even after the activity state has been saved,
        // at the cost of that transaction being lost if the state is restored.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
    }

    private void selectForCurrentVente() {
        ListenerUtils.setClientForCurrentVente(this, client, new ListenerUtils.SelectClientListener() {
            @Override
            public void onSuccess(Client client) {
                setResult(RESULT_OK);
                // The screen closes only on success; onError leaves the card open and does
                // nothing.
                finish();
            }

            @Override
            public void onError(LMDocument.ResultSetClient result) {
            }
        });
    }
}
