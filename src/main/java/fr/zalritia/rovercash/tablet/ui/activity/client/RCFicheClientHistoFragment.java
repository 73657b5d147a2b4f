/*
 * Client-card history tab that chooses which history lists appear and reacts to the selected list.
 * Lists are built in a fixed order, each one only if its isDisplayed check passes for the
 * isExterne flag. Selecting the quote list reveals the quote-generation button, but only for a
 * seller allowed to record client quotes. That button puts a new quote for this client in the
 * document holder and opens the home activity.
 */
package fr.zalritia.rovercash.tablet.ui.activity.client;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import fr.zalritia.commons.activities.clients.fiche.FicheClientHistoFragment;
import fr.zalritia.commons.activities.clients.fiche.adapter.HistoClientDatedAdapter;
import fr.zalritia.commons.activities.clients.fiche.adapter.HistoFicheClientArticlesAdapter;
import fr.zalritia.commons.activities.clients.fiche.adapter.HistoFicheClientBlcAdapter;
import fr.zalritia.commons.activities.clients.fiche.adapter.HistoFicheClientCommandeAdapter;
import fr.zalritia.commons.activities.clients.fiche.adapter.HistoFicheClientDevisAdapter;
import fr.zalritia.commons.activities.clients.fiche.adapter.HistoFicheClientTicketsAdapter;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.utils.ViewUtils;
import fr.zalritia.rovercash.tablet.ui.activity.accueil.AccueilActivity;

import java.util.ArrayList;
import java.util.List;

public class RCFicheClientHistoFragment extends FicheClientHistoFragment {

    public RCFicheClientHistoFragment(Activity activity, ViewGroup container, OnDataRefresh onDataRefresh, Client client, boolean isExterne) {
        super(activity, container, onDataRefresh, client
        , isExterne);
    }

    @Override
    protected List<HistoClientDatedAdapter> getMenuHeaderComponents() {
        List<HistoClientDatedAdapter> result = new ArrayList<>();
        if (HistoFicheClientArticlesAdapter.isDisplayed(isExterne))
            result.add(new HistoFicheClientArticlesAdapter(getActivity(), client, onDataRefresh, onListLoadedListener));
        if (HistoFicheClientTicketsAdapter.isDisplayed(isExterne))
            result.add(new HistoFicheClientTicketsAdapter(getActivity(), client, onDataRefresh, onListLoadedListener));
        if (HistoFicheClientDevisAdapter.isDisplayed(isExterne)) {
            result.add(new HistoFicheClientDevisAdapter(getActivity(), client, onDataRefresh, onListLoadedListener));
        }
        if (HistoFicheClientCommandeAdapter.isDisplayed(isExterne))
            result.add(new HistoFicheClientCommandeAdapter(getActivity(), client, onDataRefresh, onListLoadedListener));
        if (HistoFicheClientBlcAdapter.isDisplayed(isExterne))
            result.add(new HistoFicheClientBlcAdapter(getActivity(), client, onDataRefresh, onListLoadedListener));
        return result;

    }

    @Override
    protected void onSelectedItem(HistoClientDatedAdapter adapter) {
        // Both conditions must hold; any other adapter, or a seller without the right, hides
        // btnGenererDevis.
        boolean displayBtnAvoir = adapter instanceof HistoFicheClientDevisAdapter
                && VendeurHolder.getCurrentVendeur().canAdminEnregistrerDevisClient();
        ViewUtils.setViewsVisibleOnCondition(displayBtnAvoir, btnGenererDevis);
    }

    @Override
    protected void genererDevis() {
        // The holder receives the empty quote and the client before the activity starts, so both
        // are in place when it opens.
        DocHolder.getInstance().setCurrentDocument(new LMBDevis());
        DocHolder.getInstance().setCurrentClient(client);

        RCFicheClientHistoFragment.this.activity.startActivity(new Intent(activity, AccueilActivity.class));
    }
}
