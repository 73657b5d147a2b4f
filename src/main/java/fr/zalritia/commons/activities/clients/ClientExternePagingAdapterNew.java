/*
 * Shows the results of a remote client search in pages of 15, using either the third-party lookup
 * (isTierce) or the external search, and handles taps on the rows. getNextPage writes a 1-based
 * page number into the shared searchEngineParam and starts the search. Both result listeners feed
 * displayClients, which hands non-empty pages to the adapter and reports "no client" only if
 * nothing has been displayed yet. A tap either fetches the full third-party record or opens a
 * local or external client, and updates selectedClient, which controls which row is highlighted.
 */
package fr.zalritia.commons.activities.clients;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import fr.zalritia.commons.activities.clients.fiche.ClientPagingAdapterListeners;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.ui.adapter.UnlimitedAsyncBaseAdapter;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.internet.utils.SearchEngineParam;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.ClientTierce;
import fr.zalritia.core.model.clients.ClientTierceUtils;
import fr.zalritia.core.model.clients.ClientUtils;
import fr.zalritia.core.model.clients.LMBClient;

import java.util.ArrayList;
import java.util.List;

public class ClientExternePagingAdapterNew extends UnlimitedAsyncBaseAdapter<Client> {

    private final boolean isTierce;
    private final Activity activity;
    /**
     * Key value of the highlighted client, passed to every generated row. Each tap updates it and
     * then refreshes the list.
     */
    private long selectedClient;
    private final SearchEngineParam searchEngineParam;
    private final ClientPagingAdapterListeners listener;
    /**
     * Separates an empty first response, meaning no results, from an empty later page, meaning the
     * end of the list.
     */
    private boolean isClientsAlreadyDisplayed;
    private Log_Kpi logKpi;

    public ClientExternePagingAdapterNew(final Activity activity, final boolean isTierce, AbsListView pagedAbsView, int selectedClient, SearchEngineParam searchEngineParam
            , ClientPagingAdapterListeners listener) {
        // The adapter page size and searchEngineParam's page size are both 15, and they must stay
        // equal for pages to line up.
        super(pagedAbsView, 15);
        this.activity = activity;
        this.isTierce = isTierce;
        this.selectedClient = selectedClient;
        this.searchEngineParam = searchEngineParam;
        this.listener = listener;
        this.isClientsAlreadyDisplayed = false;
        searchEngineParam.setMaxParPage(15);
        this.isClientsAlreadyDisplayed = false;
        forcePageMax(1000);
        getNextPage();
    }

    @Override
    public View generateLine(final Client model, int position, View convertView, ViewGroup parent) {
        // Rows come from the shared static generator in ClientPagingAdapterNew, so they look the
        // same as in the local client list.
        return ClientPagingAdapterNew.generateLine(activity, model, parent, convertView, position, selectedClient
                , new ClientPagingAdapterNew.OnClickClient() {
                    @Override
                    public void onClick(Client client) {
                        if (client instanceof ClientTierce) {
                            // The progress HUD is dismissed in both the failure callback and the
                            // success callback.
                            final LMBSVProgressHUD svProgressHUD = new LMBSVProgressHUD(activity).showInView();
                            KeyboardUtils.hideKeyboard(activity);
                            ClientTierceUtils.getClientTierce(activity, client.getKeyValue(), new ClientTierceUtils.GetClientTierceListener() {
                                @Override
                                public void onFailed(int errorCode, String mssg) {
                                    svProgressHUD.dismiss();
                                    RCToast.makeText(activity, mssg);
                                }

                                @Override
                                public void onSuccess(ClientTierce clientTierce) {
                                    svProgressHUD.dismiss();
                                    // The highlight uses the tapped row's key, not a key read from
                                    // the fetched ClientTierce.
                                    selectedClient = client.getKeyValue();

                                    listener.onClickVoirClientExterne(clientTierce);
                                    notifyDataSetChanged();
                                }
                            });
                        } else {
                            // A client found locally by lmUuid opens as a local record; otherwise
                            // the search result itself is flagged externe and opened as external.
                            LMBClient lmbClient = UIFront.getByUuid(LMBClient.class, model.getLmUuid());
                            if (lmbClient == null) {
                                model.setExterne(true);
                                selectedClient = client.getKeyValue();
                                listener.onClickVoirClientExterne(model);
                            } else {
                                selectedClient = lmbClient.getKeyValue();
                                listener.onClickVoirClient(lmbClient.getKeyValue());
                            }
                            notifyDataSetChanged();
                        }
                    }
                });
    }


    @Override
    protected void getNextPage(int pageIndex) {
        // The adapter's page index starts at 0 and the search page starts at 1, so index 0
        // requests page 1.
        searchEngineParam.setPage(pageIndex + 1);
        if (isTierce) {
            ClientTierceUtils.rechercheTierce(activity, searchEngineParam, true, searchClientTierceListener);
        } else {
            ClientUtils.rechercheExterne(searchEngineParam, true, clientExterneListener);
        }
    }

    private final ClientUtils.ClientExterneListener clientExterneListener = new ClientUtils.ClientExterneListener() {
        @Override
        public void onResult(List<? extends Client> clients) {
            displayClients(clients);
        }
    };


    private final ClientTierceUtils.SearchClientTierceListener searchClientTierceListener = new ClientTierceUtils.SearchClientTierceListener() {
        @Override
        public void onFailed(int errorCode, String mssg) {
            // Posted to the main looper so the toast and the listener callback run on the UI
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    RCToast.makeText(activity, mssg);
                    listener.onAfficheNoClient();
                }
            });
        }

        @Override
        public void onSucces(List<? extends Client> clients) {
            displayClients(clients);
        }
    };

    private void displayClients(List<? extends Client> clients) {
        List<Client> contacts = new ArrayList<>();
        contacts.addAll(clients);
        // For example, an empty list on page 1 triggers onAfficheNoClient, but the same empty list
        // on page 3, after results were shown, does nothing.
        if(!contacts.isEmpty()){
            isClientsAlreadyDisplayed = true;
            super.onResult(contacts);
        }else if(!isClientsAlreadyDisplayed){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onAfficheNoClient();
                }
            });
        }
    }


    @Override
    protected void startLogKpi() {
        // Creates the KPI logger for the external directory search metric when the adapter starts
        // timing a load.
        logKpi = new Log_Kpi(Log_Kpi.KpiMetrics.RECHERCHE_CLIENT_ANNUAIRE_EXTERNE);
    }
}
