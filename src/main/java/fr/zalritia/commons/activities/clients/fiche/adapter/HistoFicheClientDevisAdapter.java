/*
 * Adapter for the client's LMBDevis documents: loading comes from the documents adapter parent,
 * and this class supplies only the document class and the menu_devis_client title.
 */
package fr.zalritia.commons.activities.clients.fiche.adapter;

import android.app.Activity;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;

public class HistoFicheClientDevisAdapter extends HistoFicheClientDocumentsAdapter<LMBDevis> {

    public HistoFicheClientDevisAdapter(Activity activity, Client client, OnDataRefresh onDataRefresh) {
        super(activity, client, onDataRefresh);
    }

    public HistoFicheClientDevisAdapter(Activity activity, Client client, OnDataRefresh onDataRefresh, OnListLoadedListener onListLoadedListener) {
        super(activity, client, onDataRefresh, onListLoadedListener);
    }

    @Override
    public String getTitle() {
        return activity.getResources().getString(R.string.menu_devis_client);
    }

    @Override
    protected Class<LMBDevis> getDocClass() {
        return LMBDevis.class;
    }

    /**
     * Requires both the devis feature flag and the documents adapter's isDisplayed result for
     * bloque.
     */
    public static boolean isDisplayed(boolean bloque){
        return Fonctionnalites.documents.devis.get()&& HistoFicheClientDocumentsAdapter.isDisplayed(bloque);
    }
}
