/*
 * Runs the client search for the LMB profile. The field map becomes a SQL where clause over the
 * local client table, shown through ClientPagingAdapterNew. When the local page comes back empty,
 * the external search takes over if ActionAccess allows it. The external and third-party searches
 * share launchClientExterneSearch, which pages results through ClientExternePagingAdapterNew using
 * the inherited lastSearchEngineParam. Every path ends in onEndResearch. Row clicks come back
 * through clientPagingAdapterListeners, which looks up local clients by id before passing them on.
 */
package fr.zalritia.commons.activities.clients;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.activities.clients.fiche.ClientPagingAdapterListeners;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.ui.adapter.UnlimitedBaseAdapter;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.appBridge.ModelBridge;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.internet.utils.SearchEngineParam;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.StringsUtils;
import fr.zalritia.core.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class LMBClientRechercheFragment extends ClientRechercheFragmentTemplate<LMBClient> {


    public LMBClientRechercheFragment(Activity activity, ViewGroup contentView, OnDataRefresh onDataRefresh) {
        super(activity, contentView, onDataRefresh);
    }

    @Override
    protected boolean hasClientLocalSearch() {
        return true;
    }

    private void refreshWhereClause(String whereClause) {
        lstViewClients.setVisibility(View.VISIBLE);
        // Each search replaces the list's adapter with a new one built on the clause.
        ClientPagingAdapterNew cpan = new ClientPagingAdapterNew(
                this.getActivity(),
                lstViewClients, whereClause, "",
                getIdClient(),
                clientPagingAdapterListeners);
        cpan.setOnListLoadedListener(new UnlimitedBaseAdapter.onListLoadedListener() {
            @Override
            public <T> void onListLoaded(int nb, List<T> content) {
                // An empty local page starts the external search automatically when it is
                // allowed. Otherwise the search ends with the local clients.
                if (content.size() == 0 && hasClientExterneSearch()) {
                    executeClientExterneSearch();
                } else {
                    onEndResearch((List<LMBClient>) content);
                }
            }
        });
        lstViewClients.setAdapter(cpan);
    }

    @Override
    protected boolean hasClientExterneSearch() {
        return ActionAccess.getInstance().canSearchClientExterne();
    }

    @Override
    protected boolean hasClientTierceSearch() {
        return ActionAccess.getInstance().canSearchClientTierce();
    }

    @Override
    protected void executeClientExterneSearch() {
        super.executeClientExterneSearch();
        launchClientExterneSearch(false);
    }

    @Override
    protected void executeClientTierceSearch() {
        super.executeClientTierceSearch();
        launchClientExterneSearch(true);
    }

    /**
     * Only an LMB profile searches; for any other profile the search ends at once with an empty
     * list. The parameter object is created on first use and kept in the field between calls. The
     * actif filter set to 1 is added only for the external search, so the third-party search is
     * not limited to active clients.
     */
    private void launchClientExterneSearch(boolean searchTiers) {
        if (ProfileHolder.isActiveProfileLMB()) {
            if (lastSearchEngineParam == null) {
                lastSearchEngineParam = new SearchEngineParam();
            }
            if (!searchTiers) {
                lastSearchEngineParam.addFiltre("actif", 1);
            }

            ClientExternePagingAdapterNew cepan =
                    new ClientExternePagingAdapterNew(
                            activity,
                            searchTiers,
                            lstViewClients,
                            getIdClient(),
                            lastSearchEngineParam,
                            clientPagingAdapterListeners);
            cepan.setOnListLoadedListener(new UnlimitedBaseAdapter.onListLoadedListener() {
                @Override
                public <T> void onListLoaded(int nb, List<T> content) {
                    onEndResearch((List<LMBClient>) content);
                }
            });
            lstViewClients.setAdapter(cepan);
        } else {
            onEndResearch(new ArrayList<LMBClient>());
        }
    }

    private String getWhereClause(Map.Entry<String, String> entry) {
        String ref = entry.getKey();
        String currentWhere = "";
        // sqlEscapeString wraps the pattern in single quotes and doubles any quote inside it, so
        // O'Neil becomes '%O''Neil%'. The column name is inserted as given.
        currentWhere += ref + " like " + DatabaseUtils.sqlEscapeString("%" + entry.getValue() + "%");
        // Phone fields with more than two characters also match the value as formatted by
        // Utils.formatPhoneNum, giving (tel like '%0612%' OR tel like the formatted pattern).
        // Values of two characters or fewer match only as typed.
        if (ref.startsWith("tel") && entry.getValue().length() > 2) {
            currentWhere =
                    "(" + currentWhere + " OR " +
                            ref + " like " +
                            DatabaseUtils.sqlEscapeString("%" + Utils.formatPhoneNum(entry.getValue()) + "%") + ")";
        } else if (ref.equals("nom")) {
            currentWhere = "(" + currentWhere + " OR nom_organisation like "
                    + DatabaseUtils.sqlEscapeString("%" + entry.getValue() + "%")
                    + " OR nom_complet_ascii like "
                    + DatabaseUtils.sqlEscapeString("%" + StringsUtils.removeAccents(entry.getValue()) + "%")
                    + ")";
        }
        return currentWhere;
    }

    @Override
    public void executeClientLocalSearch(HashMap<String, String> data) {
        super.executeClientLocalSearch(data);
        StringBuilder builderWhere = new StringBuilder();
        // Field clauses are joined with AND in HashMap iteration order, which does not change the
        // result. The active filter is appended last, so {nom=Dupont} gives (nom like ...) AND
        // actif = 'true'.
        int z = 0;

        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (z > 0) {
                builderWhere.append(" AND ");
            }
            builderWhere.append(getWhereClause(entry));
            z++;
        }
        builderWhere.append(" AND actif = 'true'");
        refreshWhereClause(builderWhere.toString());
    }

    /**
     * Local rows report a client id, which is looked up through UIFront before being passed on.
     * External rows pass their Client object directly. onAfficheClientExterne starts the external
     * search, and onAfficheNoClient ends the search with no results.
     */
    private final ClientPagingAdapterListeners clientPagingAdapterListeners = new ClientPagingAdapterListeners() {
        @Override
        public void onClickVoirClient(long idClient) {
            onClientSelectForShow((Client) UIFront.getById(ModelBridge.getInstance().getClient(), idClient));
        }

        @Override
        public void onClickVoirClientExterne(Client client) {
            onClientExterneSelectForShow(client);
        }

        @Override
        public void onAfficheClientExterne() {
            executeClientExterneSearch();
        }

        @Override
        public void onClickSelectClient(long idClient) {
            onClientClickedForSelect((Client) UIFront.getById(ModelBridge.getInstance().getClient(), idClient));
        }

        @Override
        public void onAfficheNoClient() {
            onEndResearch(new ArrayList<LMBClient>());
        }
    };
}
