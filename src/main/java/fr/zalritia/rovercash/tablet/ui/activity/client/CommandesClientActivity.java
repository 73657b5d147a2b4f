/*
 * Shows one client's orders over a date range, loaded from the server into a ListView. The client
 * reference comes from the intent extra "ref_interne", and the range starts as today, from its
 * first hour to its last second. Either date picker replaces its bound and starts a new load. Each
 * load hides both result views, shows a loader and retries a failed request up to MAX_RETRY
 * attempts. A generation counter makes callbacks from a superseded load return at once, so only
 * the latest range fills the screen.
 */
package fr.zalritia.rovercash.tablet.ui.activity.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.commons.graphics.adapter.UIRecherche;
import fr.zalritia.commons.graphics.componants.RCDatePicker;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest;
import fr.zalritia.core.model.clients.GLClients.GLClientCommande;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.LMBTabletActivity;
import fr.zalritia.rovercash.tablet.ui.activity.accueil.AccueilActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommandesClientActivity extends LMBTabletActivity {

    /**
     * Attempt cap used in refresh(int): a failure on attempt 3 ends the load, and earlier failures
     * retry with the next attempt number.
     */
    private static int MAX_RETRY = 3;

    protected UIRecherche uiRecherche;

    private ViewGroup mainLayout;
    private View viewNoResult;
    private View viewListeCommandes;
    private ListView lstViewCommandes;
    private Date from, to;
    private String refInterneClient;
    /**
     * Only refresh() increments this; callbacks compare it with the value they captured so they
     * can ignore answers from older loads.
     */
    private int requestGeneration;

    @Override
    public String getPageTitle() {
        return CommonsCore.getResourceString(this, R.string.titre_clients_commandes);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        mainLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.commandes_clients_activity, container, false);
        // initContent must run before refresh, because refresh uses the views and the uiRecherche
        // that it sets up.
        initContent();
        refresh();
        return mainLayout;
    }

    private void initContent() {

        // With no extras, refInterneClient stays null and is passed unchanged to the request.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            refInterneClient = extras.getString("ref_interne");
        }

        viewNoResult = mainLayout.findViewById(R.id.commandes_clients_no_result);
        viewListeCommandes = mainLayout.findViewById(R.id.layout_liste_commandes);
        View pickerFrom = mainLayout.findViewById(R.id.date_picker_from);
        View pickerTo = mainLayout.findViewById(R.id.date_picker_to);
        TextView txtViewFrom = pickerFrom.findViewById(R.id.date_picker_text);
        TextView txtViewTo = pickerTo.findViewById(R.id.date_picker_text);

        from = DateUtils.getDateAtFirstHourOfDay(new Date());
        to = DateUtils.getDateAtLastSecondOfDay(new Date());

        new RCDatePicker(getActivity(), pickerFrom, txtViewFrom, from, from -> {
            // The lambda parameter shadows the field, so the qualified this is required; the new
            // bound is stored before refresh reads it.
            CommandesClientActivity.this.from = from;
            refresh();
        });

        new RCDatePicker(getActivity(), pickerTo, txtViewTo, to, to -> {
            CommandesClientActivity.this.to = to;
            refresh();
        });

        //On set les paramètres du loader
        View viewLoading = mainLayout.findViewById(R.id.layout_loading_client);
        TextView txtLoading = mainLayout.findViewById(R.id.txt_loading);

        this.uiRecherche = new UIRecherche(txtViewFrom, viewLoading, txtLoading, false);
        lstViewCommandes = (ListView) mainLayout.findViewById(R.id.lst_view_commandes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK answer to request code 772 opens the home screen; any other result is
        // ignored.
        if (requestCode == 772) {
            if (resultCode == RESULT_OK) {
                AccueilActivity.open(this);
            }
        }
    }

    private void refresh() {
        // A new generation makes the pending callbacks of the previous range stale; retries call
        // refresh(int) directly and so keep the same generation.
        requestGeneration++;
        refresh(1);
    }

    private void refresh(final int retry) {

        // Both views stay hidden during the load, so an earlier result never shows next to the
        // loader.
        viewNoResult.setVisibility(View.GONE);
        viewListeCommandes.setVisibility(View.GONE);

        uiRecherche.setLoading(CommonsCore.getResourceString(this, R.string.recherche_en_cours));
        final int generation = requestGeneration;

        GLHttpRequest.OMS.getClientCommandes(refInterneClient, from, to, new GLHttpRequest.OMS.OMS_Commandes_listener() {

            @Override
            public void onFail(int errorCode, String errorMsg) {
                // Stale failure: a newer load is running, so this one shows no toast and does not
                // retry.
                if (generation != requestGeneration) return;
                RCToast.makeText(getActivity(), "Essai " + retry + "/" + MAX_RETRY + ". Erreur : " + errorMsg);
                // Example with MAX_RETRY 3: attempt 1 fails, the toast reads "Essai 1/3" and
                // refresh(2) runs; if attempt 3 fails, the screen ends on the no-result view.
                if (retry >= MAX_RETRY) {
                    uiRecherche.onEnd();
                    refreshList(new ArrayList<>());
                } else {
                    refresh(1 + retry);
                }
            }

            @Override
            public void loadedCommandes(List<GLClientCommande> commandes) {
                if (generation != requestGeneration) return;
                uiRecherche.onEnd();
                refreshList(commandes);
            }
        });
    }

    private void refreshList(List<GLClientCommande> commandes) {
        // Exactly one of the two views becomes visible, since refresh(int) hid both; an empty list
        // gets no adapter.
        if (commandes.isEmpty()) viewNoResult.setVisibility(View.VISIBLE);
        else {
            viewListeCommandes.setVisibility(View.VISIBLE);
            lstViewCommandes.setAdapter(new ClientsCommandesAdapter(this, commandes));
        }
    }
}
