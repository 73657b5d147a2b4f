/*
 * Runs the phone directory's client search against the server and lists the results. Both search
 * overloads send their query to ClientRequest with the shared searchListener, which switches
 * between the list and the no-result view and reports to annuaireListener. Each row shows the
 * name, the postcode with the address, and a loyalty icon filled by the row's own account request.
 * A zone opens the client's sheet. Unless the current document has return lines, another zone sets
 * the client on the current sale and goes to the basket. Both row actions first reload the full
 * client by ref_interne behind a progress spinner.
 */
package fr.zalritia.commons.activities.clients;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.phone.ficheClient.PFicheClientActivity;
import fr.zalritia.commons.graphics.typeface.FideliteImagesCompoundView;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.utils.ListenerUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest.ClientRequest;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.document.LMDocument;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GLPhoneAnnuaireTemplate extends AnnuaireTemplateNew {

    public GLPhoneAnnuaireTemplate(Activity activity, ListView listView, View noResultView, AnnuaireListener listener) {
        super(activity, listView, noResultView, listener);
    }

    @Override
    public void search(String s) {
        // Free-text search; the results arrive later through searchListener.
        ClientRequest.search(searchListener, s);
    }

    @Override
    public void search(HashMap<String, String> data) {
        // Field-map search, answered through the same listener.
        ClientRequest.searchAdvanced(searchListener, data, true);
    }

    /**
     * No row is reused: each getView inflates a new row, so each bind of a loyalty client sends
     * its own account request.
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
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View rowView = activity.getLayoutInflater().inflate(R.layout.p_annuaire_particular_client_line, viewGroup, false);
            final GLClient client = clients.get(i);

            TextView name = rowView.findViewById(R.id.p_client_line_name);
            TextView adresse = rowView.findViewById(R.id.p_client_line_adress);

            name.setText(client.getDisplayableName());
            // Postcode and address are joined with a space, and nulls become empty text. For
            // example, cp "75001" with no address gives "75001 ". If both are null, s is a single
            // space, which isNotBlank rejects, so the not-filled text appears.
            String s = (client.getCp() == null? "": client.getCp()) + " " + (client.getAdresse() == null? "": client.getAdresse());
            if (client.isConfidentiel()) {
                adresse.setText("");
            }else if (StringUtils.isNotBlank(s)){
                adresse.setText(s);
            }else {
                adresse.setText(CommonsCore.getResourceString(activity, R.string.non_renseigne_masc));
            }

            FideliteImagesCompoundView imgFidelite = rowView.findViewById(R.id.p_client_loyalty);
            // The icon is made visible at once but is drawn only when an account is found.
            // No-account and error results just record the load outcome on the client.
            if (client.isHasLoyalty()){
                imgFidelite.setVisibility(View.VISIBLE);
                GLHttpRequest.CompteFidelityRequest.getById(client.getRef_interne(), new GLHttpRequest.CompteFidelityRequest.GLGetCompteListener() {
                    @Override
                    public void noCompteFound() {
                        client.setCompteHasBeenLoaded(GLClient.CompteLoadedResult.DONE);
                    }

                    @Override
                    public void onError(int resultCode) {
                        client.setCompteHasBeenLoaded(GLClient.CompteLoadedResult.FAILED);
                    }

                    @Override
                    public void onCompteFound(GLClient.GLFideliteCompteClient compte) {
                        client.setFideliteCompte(compte);
                        imgFidelite.display(client);
                    }
                });
            }else {
                imgFidelite.setVisibility(View.GONE);
            }

            View zoneClick = rowView.findViewById(R.id.annuaire_client_show_zone);
            // The client sheet opens with the freshly fetched record, not with the search-result
            // object.
            zoneClick.setOnClickListener((v)->{
                LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(activity).showInView();
                ClientRequest.get(client.getRef_interne(), new ClientRequest.GetClientListener() {
                    @Override
                    public void onFound(GLClient clientFound) {
                        progressHUD.dismiss();
                        PFicheClientActivity.open(activity, clientFound);
                    }

                    @Override
                    public void onNotFound(int e) {
                        progressHUD.dismiss();
                    }

                    @Override
                    public void onError(int errorCode,String e) {
                        progressHUD.dismiss();
                    }
                });
            });

            View zoneSelect = rowView.findViewById(R.id.annuaire_client_select_zone);
            // The isNull check comes first, so getCurrentDoc is called only when a document
            // exists. The select zone is hidden only when that document has return lines.
            if(!DocHolder.getInstance().isNull() && DocHolder.getInstance().getCurrentDoc().hasDocLineRetour()){
                zoneSelect.setVisibility(View.GONE);
            }else{
                zoneSelect.setVisibility(View.VISIBLE);
                zoneSelect.setOnClickListener((v)->{
                    findAndSelectedClient(client);
                });
            }

            return rowView;
        }

        /**
         * Loads the full client and sets it on the current sale through ListenerUtils. On success
         * it asks annuaireListener to go to the basket; if the set fails, the screen stays as it
         * is.
         */
        private void findAndSelectedClient(GLClient toSelect){
            LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(activity).showInView();
            ClientRequest.get(toSelect.getRef_interne(), new ClientRequest.GetClientListener() {
                @Override
                public void onFound(GLClient clientFound) {
                    progressHUD.dismiss();
                    ListenerUtils.setClientForCurrentVente(activity, clientFound, new ListenerUtils.SelectClientListener() {
                        @Override
                        public void onSuccess(Client client) {
                            annuaireListener.goToPanier();
                        }

                        @Override
                        public void onError(LMDocument.ResultSetClient resultSetClient) {

                        }
                    });
                }

                @Override
                public void onNotFound(int e) {
                    progressHUD.dismiss();
                }

                @Override
                public void onError(int errorCode,String e) {
                    progressHUD.dismiss();
                }
            });
        }
    }


    /**
     * An empty result shows the no-result view and calls onNothingFound; otherwise the list gets a
     * new adapter. On error only the list is hidden, and the no-result view keeps its current
     * state.
     */
    private ClientRequest.SearchClientListener searchListener = new ClientRequest.SearchClientListener() {
        @Override
        public void onFound(List<GLClient> list) {
            if (list.isEmpty()) {
                noResult.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                annuaireListener.onNothingFound();
            } else {
                noResult.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                annuaireListener.onResults();
                listView.setAdapter(new GLClientAdapter(list));
            }
        }

        @Override
        public void onError() {
            annuaireListener.onError();
            listView.setVisibility(View.GONE);
        }
    };
}
