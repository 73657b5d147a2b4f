/*
 * Loads client rows from the clients table 15 at a time through PagingListAdapter, using the where
 * clause the caller passes. Each row map becomes an LMBClient and is drawn by the static
 * getParticularClientLine, which any caller can use with any Client and an OnClientSelected
 * callback. Tapping the row reports the client to that callback; here the callback forwards to
 * initSelectClientListener, which subclasses define. Tapping the show zone opens the client sheet
 * instead.
 */
package fr.zalritia.commons.activities.phone.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.phone.ficheClient.PFicheClientActivity;
import fr.zalritia.commons.ui.adapter.PagingListAdapter;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.ClientTierce;
import fr.zalritia.core.model.clients.ClientTierceUtils;
import fr.zalritia.core.model.clients.LMBClient;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public abstract class PAnnuairePagingAdapter extends PagingListAdapter {

    protected Activity activity;

    public PAnnuairePagingAdapter(Activity activity, AbsListView listView, View progressBar, String where) {
        super(listView, 15, getColumns(), "clients", where, progressBar);
        this.activity = activity;
        // The first page is requested in the constructor, after super has set up the list view,
        // page size, columns, table and where clause.
        getNextPage();
    }

    @Override
    public View generateLine(HashMap<String, Object> object, int position, View convertView, ViewGroup parent) {
        LMBClient lmbClient = new LMBClient();
        // The row map from the paging query becomes the client's data.
        lmbClient.setDatas(object);

        return getParticularClientLine(activity, lmbClient, parent, new OnClientSelected() {
            @Override
            public void selectedClient(Client client) {
                initSelectClientListener(client);
            }
        });
    }

    public static View getParticularClientLine(Activity activity, Client client, ViewGroup parent, OnClientSelected onClientSelected){
        View vue = activity.getLayoutInflater().inflate(R.layout.p_annuaire_particular_client_line, parent, false);
        TextView nom = (TextView) vue.findViewById(R.id.p_client_line_name);
        TextView adress = (TextView) vue.findViewById(R.id.p_client_line_adress);

        String name = client.getDisplayableName();
        // Falls back to getNom_complet when the displayable name is empty.
        nom.setText(name.isEmpty() ? client.getNom_complet() : name);
        // The address is the postcode, a space and the street. For example, postcode "" and street
        // "" give " ", which isNotBlank rejects, so the not-filled label is shown.
        String displayableAdresse = client.getCp() + " " + client.getAdresse();

        if (StringUtils.isNotBlank(displayableAdresse)) {
            adress.setText(displayableAdresse);
        } else {
            adress.setText(CommonsCore.getResourceString(activity, R.string.non_renseigne_masc));
        }

        vue.findViewById(R.id.annuaire_client_show_zone).setOnClickListener(v -> {
            // For a third-party client, the full ClientTierce is fetched first. If that fetch
            // fails, the sheet opens with the client already at hand.
            if (client instanceof ClientTierce) {
                ClientTierceUtils.getClientTierce(activity, client.getKeyValue(), new ClientTierceUtils.GetClientTierceListener() {
                    @Override
                    public void onFailed(int status, String error) {
                        PFicheClientActivity.open(activity, client);
                    }

                    @Override
                    public void onSuccess(ClientTierce clientTierce) {
                        PFicheClientActivity.open(activity, clientTierce);
                    }
                });
            } else {
                PFicheClientActivity.open(activity, client);
            }
        });
        // The select zone is made visible, and a tap anywhere else on the row selects the client.
        vue.findViewById(R.id.annuaire_client_select_zone).setVisibility(View.VISIBLE);
        vue.setOnClickListener(v -> onClientSelected.selectedClient(client));
        return vue;
    }


    /**
     * Called when a row is selected. Subclasses decide what selection does.
     */
    protected abstract void initSelectClientListener(Client client);

    public interface OnClientSelected {
        void selectedClient(Client client);
    }
}
