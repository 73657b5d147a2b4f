package fr.zalritia.commons.activities.phone;

import android.view.View;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.ClientUtils;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.query.DateFilter;

/**
 * Sales history of one client on the phone (the client handed over through ClientUtils' storage):
 * its validated sales of the period, without scan nor ticket/payment selector.
 */
public class PHistoriqueClient extends PHistorique {

    @Override
    protected boolean showScan() {
        return false;
    }

    @Override
    protected boolean showSelector() {
        return false;
    }

    @Override
    protected void initHistoView() {
        final Client client = ClientUtils.getStoredClient();
        loading.setVisibility(View.VISIBLE);
        new Thread(() -> {
            String where = new DateFilter("ventes", "date_validation", from, to, true).generateSqlitePart()
                    + " AND ventes.vente_statut = '" + LMBVente.VenteStatus.validee.name() + "'"
                    + " AND ventes.id_client = " + (client != null ? client.getKeyValue() : -1);
            displayResults(UIFront.getListOf(new LMBSimpleSelect<>(LMBVente.class, where, "date_validation DESC")));
        }).start();
    }
}
