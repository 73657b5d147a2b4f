/*
 * List adapter for the client's LMBBlc documents: loading comes from the documents adapter parent,
 * and this class supplies only the document class and the menu_bp title.
 */
package fr.zalritia.commons.activities.clients.fiche.adapter;

import android.app.Activity;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;

public class HistoFicheClientBlcAdapter extends HistoFicheClientDocumentsAdapter<LMBBlc> {

    public HistoFicheClientBlcAdapter(Activity activity, Client client, OnDataRefresh onDataRefresh) {
        super(activity, client, onDataRefresh);
    }

    public HistoFicheClientBlcAdapter(Activity activity, Client client, OnDataRefresh onDataRefresh, OnListLoadedListener onListLoadedListener) {
        super(activity, client, onDataRefresh, onListLoadedListener);
    }

    @Override
    protected Class<LMBBlc> getDocClass() {
        return LMBBlc.class;
    }

    @Override
    public String getTitle() {
        return CommonsCore.getResourceString(activity, R.string.menu_bp);
    }

    /**
     * Requires the commande feature flag, not a separate one, together with the documents
     * adapter's isDisplayed result for bloque.
     */
    public static boolean isDisplayed(boolean bloque){
        return Fonctionnalites.documents.commande.get()&& HistoFicheClientDocumentsAdapter.isDisplayed(bloque);
    }
}
