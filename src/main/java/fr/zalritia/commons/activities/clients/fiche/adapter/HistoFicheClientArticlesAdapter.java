/*
 * Lists a client's article purchases between the inherited bounds from and to, newest first, as
 * rows of the shared history line layout. selectModels queries LMBClientAchat rows through the
 * parent's getClientAchatWhereClause and hands the list to the callback before returning. getView
 * then reads that list by position. isDisplayed keeps the list off the sheet of an external
 * client.
 */
package fr.zalritia.commons.activities.clients.fiche.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.LMBClientAchat;
import fr.zalritia.core.utils.GetterUtil;

/**
 * The articles a client bought in the period (its purchases on tickets), newest first.
 */
public class HistoFicheClientArticlesAdapter extends HistoClientDatedAdapter<LMBClientAchat> {

    public HistoFicheClientArticlesAdapter(Activity activity, Client client, OnDataRefresh onDataRefresh) {
        super(activity, client, onDataRefresh);
    }

    public HistoFicheClientArticlesAdapter(Activity activity, Client client, OnDataRefresh onDataRefresh, OnListLoadedListener onListLoadedListener) {
        super(activity, client, onDataRefresh, onListLoadedListener);
    }

    @Override
    protected boolean selectModels(IModel<LMBClientAchat> iModel) {
        // The where clause is built from the current from and to values. Ordering on DATE
        // descending puts the latest purchase in row 0.
        iModel.onModel(UIFront.getListOf(new LMBSimpleSelect<>(LMBClientAchat.class, getClientAchatWhereClause(from, to), LMBClientAchat.DATE + " DESC")));
        // The list has already reached iModel synchronously by the time this value is returned.
        return false;
    }

    @Override
    public String getHeaderType() {
        return getTitle();
    }

    @Override
    public String getTitle() {
        return activity.getResources().getString(R.string.articles);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated for every position and convertView is never reused, so each call
        // costs one inflation.
        View view = LayoutInflater.from(activity).inflate(R.layout.histo_line, parent, false);
        LMBClientAchat achat = models.get(position);
        ((TextView) view.findViewById(R.id.col_start)).setText(GetterUtil.getString(achat.getData(LMBClientAchat.DATE)));
        ((TextView) view.findViewById(R.id.col_left)).setText(GetterUtil.getString(achat.getData(LMBClientAchat.LIB_ARTICLE)));
        ((TextView) view.findViewById(R.id.col_mid_left)).setText(GetterUtil.getString(achat.getData(LMBClientAchat.REF_TICKET)));
        // This row type has no use for the middle column, which leaves date, label, ticket
        // reference, quantity and amount including tax.
        view.findViewById(R.id.col_mid).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.col_mid_right)).setText(GetterUtil.getString(achat.getData(LMBClientAchat.QTE)));
        ((TextView) view.findViewById(R.id.col_right)).setText(LMBPriceDisplay.getDisplayablePriceWithDevise(GetterUtil.getBigDecimal(achat.getData(LMBClientAchat.MONTANT_TTC))));
        return view;
    }

    /** Purchases are in the local database: they are shown for a client of the shop's base. */
    public static boolean isDisplayed(boolean isExterne) {
        // External clients get no purchase list.
        return !isExterne;
    }
}
