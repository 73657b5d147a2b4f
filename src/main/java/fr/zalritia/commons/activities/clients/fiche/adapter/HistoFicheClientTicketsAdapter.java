/*
 * Adapter for the client's sales history, built like the order adapter. With the network up and an
 * LMB profile, selectModels fetches through client.getHistoriqueVentes; otherwise it uses the
 * parent's selectModels and reports degraded mode when offline, with the terminal_not_connected
 * message. getWhereClause limits rows to this client's validated sales in the date range.
 */
package fr.zalritia.commons.activities.clients.fiche.adapter;

import android.app.Activity;
import android.database.DatabaseUtils;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.query.DateFilter;

import java.util.List;

public class HistoFicheClientTicketsAdapter extends HistoFicheClientExpandDocsAdapter<LMBVente> {

    public HistoFicheClientTicketsAdapter(Activity activity, Client client, OnDataRefresh onDataRefresh) {
        super(activity, client, onDataRefresh);
    }

    public HistoFicheClientTicketsAdapter(Activity activity, Client client, OnDataRefresh onDataRefresh, OnListLoadedListener onListLoadedListener) {
        super(activity, client, onDataRefresh, onListLoadedListener);
    }

    @Override
    protected Class<LMBVente> getDocClass() {
        return LMBVente.class;
    }

    @Override
    protected boolean selectModels(IModel<LMBVente> iModel) {
        boolean degradeMode = !CommonsCore.isNetworkAvailable(activity);

        if(!degradeMode && ProfileHolder.getActive().isLMBProfile()) {
            client.getHistoriqueVentes(from, to, new Client.DocumentListResult() {
                @Override
                public void run(List<? extends LMDocument> documents) {
                    // Unchecked cast of the received list to LMBVente items.
                    iModel.onModel((List<LMBVente>) documents);
                }
            });
        }else{
            super.selectModels(iModel);
        }

        return degradeMode;
    }

    @Override
    protected String getMessageDegrade() {
        return CommonsCore.getResourceString(activity, R.string.terminal_not_connected);
    }

    @Override
    protected String getWhereClause() {
        // Dates are filtered on date_validation, so a sale falls in the range by its validation
        // date.
        DateFilter dateFilter = new DateFilter("ventes", "date_validation", from, to, true);

        String whereClause = dateFilter.generateSqlitePart();
        whereClause += " AND " + "vente_statut" + " = " + DatabaseUtils.sqlEscapeString(LMBVente.VenteStatus.validee.name());
        // The client is matched by getLmUuid on client_uuid_lm, not by key. For a UUID u, the
        // clause ends AND vente_statut = the escaped validee name AND ventes.client_uuid_lm = 'u'.
        whereClause += " AND " + "ventes" + ".client_uuid_lm" + " = '" + client.getLmUuid() + "'";
        return whereClause;
    }

    /**
     * Always shown, whatever the value of bloque.
     */
    public static boolean isDisplayed(boolean bloque){
        return true;
    }
}
