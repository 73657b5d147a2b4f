/*
 * Shows the results of a client search made against the server. executeClientLocalSearch sends the
 * field map to ClientRequest.searchAdvanced, and searchListener hands the result list to
 * onClientFound, which fills lstViewClients with a GLClientAdapter on the main thread and then
 * calls onEndResearch. Each row loads its client's loyalty account on demand, and tapping a row
 * loads the full client, stores it in the inherited clientSelected and redraws so the selection
 * oval follows it. onFoundSearchFid handles a client found through the loyalty search by loading
 * its full record and loyalty account before listing it alone. Only the local search is enabled;
 * the external and third-party searches are turned off.
 */
package fr.zalritia.commons.activities.clients;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.graphics.typeface.FideliteImagesCompoundView;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest.ClientRequest;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest.CompteFidelityRequest;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.GLClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class GLClientRechercheFragment extends ClientRechercheFragmentTemplate<GLClient> {
    public GLClientRechercheFragment(Activity activity, ViewGroup contentView, OnDataRefresh onDataRefresh) {
        super(activity, contentView, onDataRefresh);
    }

    @Override
    protected boolean hasClientLocalSearch() {
        return true;
    }

    @Override
    public void executeClientLocalSearch(HashMap<String, String> data) {
        super.executeClientLocalSearch(data);
        // The answer does not come back as a return value; it arrives later through
        // searchListener, so the list changes only once the request finishes.
        ClientRequest.searchAdvanced(searchListener, data, true);
    }

    @Override
    protected void executeClientExterneSearch() {

    }

    @Override
    protected boolean hasClientExterneSearch() {
        return false;
    }

    @Override
    protected boolean hasClientTierceSearch() {
        return false;
    }



    /**
     * The adapter swap and onEndResearch are posted to the main looper, so they run on the UI
     * thread whichever thread delivers the list. Each call replaces the adapter, so rows from an
     * earlier search are dropped.
     */
    private void onClientFound(List<GLClient> clients){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                lstViewClients.setVisibility(View.VISIBLE);
                lstViewClients.setAdapter(new GLClientAdapter(clients));
                onEndResearch(clients);
            }
        });
    }

    /**
     * getItem and getItemId return null and 0. Because of that, a row reads its client from the
     * list by position and keeps it in its GLClientHolder.
     */
    private class GLClientAdapter extends BaseAdapter{
        List<GLClient> clients;

        GLClientAdapter(List<GLClient> clients){
            this.clients = clients;
        }

        @Override
        public int getCount() {
            return clients.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;
            GLClient client = clients.get(position);
            GLClientHolder holder;
            // A recycled row is reused only when it carries a holder tag. Otherwise a new row is
            // inflated and its views are looked up once and cached in a new holder.
            if(convertView != null && convertView.getTag() != null){
                holder = (GLClientHolder) convertView.getTag();
                rowView = convertView;
            }else {
                rowView = getActivity().getLayoutInflater().inflate(R.layout.gl_element_liste_client, parent, false);
                holder = new GLClientHolder();
                holder.name = rowView.findViewById(R.id.p_client_line_name);
                holder.address = rowView.findViewById(R.id.p_client_line_adress);
                holder.ovalSelected = rowView.findViewById(R.id.oval_selected);
                holder.imgFidelite = rowView.findViewById(R.id.client_loyalty);
                holder.viewZoneClick = rowView.findViewById(R.id.annuaire_client_show_zone);
                rowView.setTag(holder);
            }

            holder.name.setText(client.getDisplayableName());
            // Storing the bound client lets the loyalty callbacks below check that the row still
            // shows this client before they hide its icon, since the row may have been rebound
            // while the request was running.
            holder.client = client;

            // If the row's client has a null ref_interne, the oval is hidden.
            try {
                // Matching is done by ref_interne and not by object reference, because
                // clientSelected is a separately fetched copy, set by the click handler or by
                // onFoundSearchFid.
                if (clientSelected != null && client.getRef_interne() != null && client.getRef_interne().equals(clientSelected.getRef_interne())) {
                    holder.ovalSelected.setVisibility(View.VISIBLE);
                } else {
                    holder.ovalSelected.setVisibility(View.GONE);
                }
            }catch (NullPointerException npe){}

            // Confidential clients use INVISIBLE rather than GONE, so the address line keeps its
            // space. Otherwise the postal code is shown; a null or blank cp shows the
            // non_renseigne_masc text instead.
            if (!client.isConfidentiel()) {
                holder.address.setVisibility(View.VISIBLE);
                String clientAddress = client.getCp() == null? "": client.getCp();
                if (StringUtils.isNotBlank(clientAddress)){
                    holder.address.setText(clientAddress);
                } else {
                    holder.address.setText(CommonsCore.getResourceString(getActivity(), R.string.non_renseigne_masc));
                }
            }else {
                holder.address.setVisibility(View.INVISIBLE);
            }
            if (client.isHasLoyalty()){
                // The icon is drawn with whatever account data the client already has. When the
                // account arrives, notifyDataSetChanged runs getView again and display draws it
                // once more.
                holder.imgFidelite.display(client);
                // The loading flag on the client prevents a second request when the row is rebound
                // while the first is still running, and every callback clears it. After
                // noCompteFound or an error the account stays null, so a later bind sends a new
                // request.
                if(client.getFideliteCompte() == null && !client.isFideliteCompteLoading()){
                    client.setFideliteCompteLoading(true);
                    GLHttpRequest.CompteFidelityRequest.getById(client.getRef_interne(), new GLHttpRequest.CompteFidelityRequest.GLGetCompteListener() {
                        @Override
                        public void noCompteFound() {
                            client.setFideliteCompteLoading(false);
                            client.setCompteHasBeenLoaded(GLClient.CompteLoadedResult.DONE);
                            if (holder.client == client) {
                                holder.imgFidelite.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onError(int resultCode) {
                            client.setFideliteCompteLoading(false);
                            client.setCompteHasBeenLoaded(GLClient.CompteLoadedResult.FAILED);
                            if (holder.client == client) {
                                holder.imgFidelite.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onCompteFound(GLClient.GLFideliteCompteClient compte) {
                            client.setFideliteCompteLoading(false);
                            client.setFideliteCompte(compte);
                            // The whole list is redrawn on the main thread instead of this one
                            // row. That way, whichever row now shows this client picks up the
                            // account.
                            new Handler(Looper.getMainLooper()).post(GLClientAdapter.this::notifyDataSetChanged);
                        }
                    });
                }
            }else {
                holder.imgFidelite.setVisibility(View.GONE);
            }

            // Each bind sets a new listener that captures this row's client, so a recycled row
            // opens the client it currently shows.
            holder.viewZoneClick.setOnClickListener(view -> {
                LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(getActivity()).showInView();
                KeyboardUtils.hideKeyboard(activity);
                // The full record is fetched by ref_interne. Only on success does it become
                // clientSelected and get shown, and the redraw moves the selection oval to its
                // row. On not-found or error the spinner is simply dismissed.
                ClientRequest.get(client.getRef_interne(), new ClientRequest.GetClientListener() {
                    @Override
                    public void onFound(GLClient clientSelected) {
                        progressHUD.dismiss();
                        GLClientRechercheFragment.this.clientSelected = clientSelected;
                        onClientSelectForShow(clientSelected);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onNotFound(int errorCode) {
                        progressHUD.dismiss();
                    }

                    @Override
                    public void onError(int errorCode, String e) {
                        progressHUD.dismiss();
                    }
                });
            });
            return rowView;
        }

        private class GLClientHolder {
            TextView name;
            TextView address;
            ImageView ovalSelected;
            FideliteImagesCompoundView imgFidelite;
            View viewZoneClick;
            GLClient client;
        }
    }

    /**
     * Lists that are found go to onClientFound. On error the search ends with an empty list and
     * the no-connection state is raised.
     */
    private ClientRequest.SearchClientListener searchListener = new ClientRequest.SearchClientListener() {
        @Override
        public void onFound(List<GLClient> clients) {
            Log_Dev.client.w(GLClientRechercheFragment.class, "searchListener.onFound", clients.size() + " clients trouvés");
            onClientFound(clients);
        }

        @Override
        public void onError() {
            Log_Dev.client.w(GLClientRechercheFragment.class, "searchListener.onError", "Erreur lors de l'appel de recherche de client");
            onEndResearch(new ArrayList<>());
            onNoInternet(true);
        }
    };


    @Override
    protected void onFoundSearchFid(Client client) {
        // Trace accumulated across the nested callbacks
        final String[] log = {client.toString()};
        // The client becomes clientSelected at once, before its full record is fetched.
        clientSelected = client;
        // If the full record cannot be fetched, the client from the loyalty search is listed on
        // its own. Because of the cast, it must be a GLClient, or a ClassCastException is thrown.
        ClientRequest.get(client.getRef_interne(), true, new ClientRequest.GetClientListener() {
            @Override
            protected void onNotFound(int errorCode) {
                Log_Dev.client.i(GLClientRechercheFragment.class, "onFoundSearchFid.ClientRequest.get", log[0] + "\nonNotFound");
                onClientFound(Arrays.asList((GLClient) client));
            }

            @Override
            protected void onError(int errorCode, String e) {
                Log_Dev.client.i(GLClientRechercheFragment.class, "onFoundSearchFid.ClientRequest.get", log[0] + "\nonError : " + e);
                onClientFound(Arrays.asList((GLClient) client));
            }

            @Override
            protected void onFound(GLClient foundClient) {
                // The trace grows as the callbacks run; for example, it holds the client's text,
                // then the found client and its ref_interne, then the account outcome.
                log[0] += "\nonFoundSearchFid.ClientRequest.get.onFound : " + foundClient + " - Ref_interne : " + foundClient.getRef_interne();
                // Once the full record is available, its loyalty account is loaded. Only a found
                // account also opens the client with onClientSelectForShow; no account or an error
                // just lists it.
                CompteFidelityRequest.getById(foundClient.getRef_interne(), new CompteFidelityRequest.GLGetCompteListener() {
                    @Override
                    public void onCompteFound(GLClient.GLFideliteCompteClient compte) {
                        Log_Dev.client.i(GLClientRechercheFragment.class, "onFoundSearchFid.CompteFidelityRequest.getById", log[0] + "\nonCompteFound : " + compte.getIdClient());
                        foundClient.setFideliteCompte(compte);
                        // onClientFound posts its own runnable from inside this one, so the
                        // adapter swap and onEndResearch run after onClientSelectForShow has
                        // returned.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                onClientFound(Arrays.asList(foundClient));
                                onClientSelectForShow(foundClient);
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode) {
                        Log_Dev.client.i(GLClientRechercheFragment.class, "onFoundSearchFid.CompteFidelityRequest.getById", log[0] + "\nonError : " + errorCode);
                        onClientFound(Arrays.asList(foundClient));
                    }

                    @Override
                    public void noCompteFound() {
                        Log_Dev.client.i(GLClientRechercheFragment.class, "onFoundSearchFid.CompteFidelityRequest.getById", log[0] + "\nnoCompteFound");
                        onClientFound(Arrays.asList(foundClient));
                    }
                });

            }
        });
    }
}
