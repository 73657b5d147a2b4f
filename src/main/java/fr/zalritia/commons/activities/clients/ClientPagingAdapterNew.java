/*
 * Shows clients in a paged list, 30 rows per page, and marks the row whose key equals the selected
 * id. For each row, the raw result map is loaded into an LMBClient and drawn by the static
 * generateLine. A row click stores the new selected id, passes it to the listeners and redraws the
 * list so the mark moves. Other adapters can also call the static generateLine, with a null click
 * callback when rows should only hide the keyboard.
 */
package fr.zalritia.commons.activities.clients;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.activities.clients.fiche.ClientPagingAdapterListeners;
import fr.zalritia.commons.ui.adapter.PagingListAdapter;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.LMBClient;

import java.util.HashMap;

public class ClientPagingAdapterNew extends PagingListAdapter {
    public interface OnClickClient {
        void onClick(Client client);
    }

    /**
     * Both constructors assign the activity, selection and listener before asking for the first
     * page, because row drawing reads them. The first passes only a where clause; the second also
     * passes the columns from getColumns, the table "clients" and a having clause.
     */
    public ClientPagingAdapterNew(Activity activity, AbsListView listView, String where, int selected, ClientPagingAdapterListeners listener) {
        super(listView, where, 30);
        this.activity = activity;
        selectedClient = selected;
        this.listener = listener;
        getNextPage();
    }

    public ClientPagingAdapterNew(Activity activity, AbsListView listView, String where, String having, int selected, ClientPagingAdapterListeners listener) {
        super(listView, 30, getColumns(), "clients", where, having,null);
        this.activity = activity;
        selectedClient = selected;
        this.listener = listener;
        getNextPage();
    }

    private final Activity activity;
    private final ClientPagingAdapterListeners listener;
    /**
     * Held as a long, widened from the int given to the constructors, and compared with
     * getKeyValue when each row is drawn.
     */
    private long selectedClient;

    @Override
    protected Log_Kpi.KpiMetrics getKpiMetrics() {
        return Log_Kpi.KpiMetrics.RECHERCHE_CLIENT_ANNUAIRE;
    }

    @Override
    public View generateLine(HashMap<String, Object> result, int position, View convertView, ViewGroup list) {
        LMBClient client = new LMBClient();
        client.setDatas(result);
        // The callback updates selectedClient before notifyDataSetChanged, so the redraw compares
        // every row against the newly clicked id.
        return generateLine(activity, client, list, convertView, position, selectedClient, new OnClickClient() {
            @Override
            public void onClick(Client clientSelect) {
                selectedClient = clientSelect.getKeyValue();
                listener.onClickVoirClient(clientSelect.getKeyValue());
                notifyDataSetChanged();
            }
        });
    }

    private static class ClientHolder {
        View selected;
        TextView txtNomComplet;
        TextView txtAdresse;
    }

    public static View generateLine(Activity activity, final Client client, ViewGroup list, View convertView, int pos, long selectedClient, final OnClickClient listener) {
        ClientHolder holder;
        View view;

        // A view is reused only when it carries a holder tag; a recycled view without one is
        // inflated afresh.
        if ((convertView == null) || (convertView.getTag() == null)) {
            view = LayoutInflater.from(activity).inflate(R.layout.element_liste_client, list, false);
            holder = new ClientHolder();
            holder.selected = view.findViewById(R.id.oval_selected);
            holder.txtNomComplet = (TextView) view.findViewById(R.id.txt_nom_complet_client);
            holder.txtAdresse = (TextView) view.findViewById(R.id.txt_adresse_client);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ClientHolder) view.getTag();
        }

        holder.txtNomComplet.setText(client.getNameToDisplayRC(activity, false));
        holder.txtAdresse.setVisibility(client.canDisplayInfos()?View.VISIBLE:View.INVISIBLE);
        // The visibility set just above is overridden to GONE when both postal code and city are
        // null or empty. For example, cp "75001" with a null city still shows the line, built
        // through text_space_text.
        if ((client.getCp() == null || client.getCp().isEmpty()) && (client.getVille() == null || client.getVille().isEmpty())) {
            holder.txtAdresse.setVisibility(View.GONE);
        }
        else {
            holder.txtAdresse.setVisibility(client.canDisplayInfos()?View.VISIBLE:View.INVISIBLE);
            holder.txtAdresse.setText(CommonsCore.getResourceString(activity, R.string.text_space_text, client.getCp(), client.getVille()));
        }
        // The selection dot and the name colour use the same id comparison, so they always change
        // together.
        holder.selected.setVisibility(selectedClient == client.getKeyValue() ? View.VISIBLE : View.GONE);
        holder.txtNomComplet.setTextColor(ContextCompat.getColor(activity, selectedClient == client.getKeyValue() ? RCCommons.getColor() : R.color.noir));
        view.setOnClickListener(new PerformedClickListener(Log_User.Element.CLIENT_ANNUAIRE_CLIENT, client.getNom_complet()) {
            @Override
            public void performClick(View v) {
                KeyboardUtils.hideKeyboard(activity);
                // With a null listener, as in a single-result list, a click only hides the
                // keyboard.
                if (listener != null) {
                    listener.onClick(client);
                }
            }
        });

        // The position is passed with the item id, so each row gets its own test identifier.
        Appium.setId(view, Appium.AppiumId.CLIENTS_CLIENT_ITEM, pos);
        return view;
    }
}
