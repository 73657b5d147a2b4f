/*
 * Adapter for the client's order history. selectModels fetches the orders through
 * client.getHistoriqueCommandes when the network is up and the active profile is an LMB profile;
 * otherwise it defers to the parent's selectModels. The method reports degraded mode only when the
 * network is missing, and the base refresh then passes terminal_not_connected_commande to the
 * listener.
 */
package fr.zalritia.commons.activities.clients.fiche.adapter;

import android.app.Activity;
import android.database.DatabaseUtils;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.query.DateFilter;

import java.util.List;

public class HistoFicheClientCommandeAdapter extends HistoFicheClientExpandDocsAdapter<LMBCommande> {

    public HistoFicheClientCommandeAdapter(Activity activity, Client client, OnDataRefresh onDataRefresh) {
        super(activity, client, onDataRefresh);
    }

    public HistoFicheClientCommandeAdapter(Activity activity, Client client, OnDataRefresh onDataRefresh, OnListLoadedListener onListLoadedListener) {
        super(activity, client, onDataRefresh, onListLoadedListener);
    }

    @Override
    protected Class<LMBCommande> getDocClass() {
        return LMBCommande.class;
    }

    /**
     * Ignores bloque: visibility depends only on the commande feature flag.
     */
    public static boolean isDisplayed(boolean bloque){
        return Fonctionnalites.documents.commande.get();
    }

    @Override
    protected boolean selectModels(IModel<LMBCommande> iModel) {
        boolean degradeMode = !CommonsCore.isNetworkAvailable(activity);

        // A non-LMB profile with the network up also takes the parent path but returns false, so
        // no degraded message is sent.
        if(!degradeMode && ProfileHolder.getActive().isLMBProfile()) {
            client.getHistoriqueCommandes(from, to, new Client.DocumentListResult() {
                @Override
                public void run(List<? extends LMDocument> documents) {
                    // Unchecked cast: the received list is passed on as LMBCommande without
                    // checking the element types.
                    iModel.onModel((List<LMBCommande>) documents);
                }
            });
        }else{
            super.selectModels(iModel);
        }

        return degradeMode;
    }

    @Override
    protected String getMessageDegrade() {
        return CommonsCore.getResourceString(activity, R.string.terminal_not_connected_commande);
    }

    @Override
    public String getTitle() {
        return activity.getResources().getString(R.string.menu_commandes_client);
    }

    @Override
    protected String getWhereClause() {
        // Example: for client key 42 the clause is the date filter on commandes.date_saisie AND
        // commandes.id_client = 42 AND commandes.commande_statut != the escaped ensaisie name,
        // which leaves out orders in that status.
        DateFilter dateFilter = new DateFilter("commandes", "date_saisie", from, to, true);
        String whereClause = dateFilter.generateSqlitePart();
        whereClause += " AND " + "commandes" + "." + "id_client" + " = " + client.getKeyValue();

        whereClause += " AND " + "commandes" + "." + "commande_statut" + " != " + DatabaseUtils.sqlEscapeString(LMBCommande.CmdStatus.ensaisie.name());

        return whereClause;
    }
}
