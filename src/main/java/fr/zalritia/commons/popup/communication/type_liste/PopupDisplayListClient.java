/*
 * Shows a list of clients in a popup and reports the one the user taps. getAdapter hands the
 * popup's list to an inner RecyclerView adapter. The adapter inflates a tablet or phone row
 * layout, fills a name line and a line of postcode, city and phone, and sets a click handler on
 * each row. A tap first asks the server for the client by its internal reference. Whatever the
 * outcome, the OnClickClient callback is invoked once and the popup is then dismissed.
 */
package fr.zalritia.commons.popup.communication.type_liste;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.commons.R;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.clients.GLClients.GLPhone;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PopupDisplayListClient<TypeClient extends Client> extends PopupDisplayList<TypeClient> {
    /**
     * Receives the chosen client. It is called from all three request outcomes, so it must accept
     * either a server-fetched GLClient or the row's own client.
     */
    private OnClickClient onClickClient;

    public PopupDisplayListClient(List<TypeClient> list, OnClickClient onClickClient) {
        super(list);
        this.onClickClient = onClickClient;
    }

    public PopupDisplayListClient(List<TypeClient> list, String titre, String note, DialogInterface.OnDismissListener onDismissListener, boolean cancelable, OnClickClient onClickClient) {
        super(list, titre, note, onDismissListener, cancelable);
        this.onClickClient = onClickClient;
    }

    @Override
    protected RecyclerView.Adapter getAdapter(Activity activity) {
        // Passes the popup's list itself rather than a copy, so the adapter's size and rows follow
        // that list.
        return new ClientListSoftAdapter(list);
    }

    private class ClientListSoftAdapter extends RecyclerView.Adapter<PopupDisplayListClient<TypeClient>.ClientListSoftAdapter.ClientListViewHolder> {
        private List<TypeClient> clients;

        public ClientListSoftAdapter(List<TypeClient> clients) {
            this.clients = clients;
        }

        @Override
        public PopupDisplayListClient<TypeClient>.ClientListSoftAdapter.ClientListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            // Tablet mode picks a different row layout. Both layouts need the client_name and
            // client_donnees ids, since the holder looks them up and the bind step writes to them.
            if (CommonsCore.isTabMode()) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.client_popup_recycler_view_item, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.p_client_popup_recycler_view_item, parent, false);
            }
            return new ClientListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PopupDisplayListClient<TypeClient>.ClientListSoftAdapter.ClientListViewHolder holder, int position) {
            TypeClient client = clients.get(position);
            holder.clientName.setText(client.getNom_complet());

            // Builds the second line from whichever of postcode, city and phone are non-blank,
            // each followed by a space. For example, postcode 75001, city Paris and no phone give
            // "75001 Paris " with a trailing space; all blank gives an empty line.
            String datas = "";
            if (StringUtils.isNotBlank(client.getCp())) {
                datas += client.getCp() + " ";
            }

            if (StringUtils.isNotBlank(client.getVille())) {
                datas += client.getVille() + " ";
            }

            // GLClient rows show the mobile entry from their phone list; other client types fall
            // back to their first phone field.
            if (client instanceof GLClient) {
                GLClient user = (GLClient) client;
                String tel = user.getTel(GLPhone.Categorie.MOBILE).number;
                if (StringUtils.isNotBlank(tel)) {
                    datas += tel + " ";
                }
            } else {
                if (StringUtils.isNotBlank(client.getTel1())) {
                    datas += client.getTel1() + " ";
                }
            }

            holder.clientDatas.setText(datas);


            holder.itemView.setOnClickListener(v -> {
                // Refetches the client before reporting it. Each outcome calls onClickClient and
                // then dismiss, so the popup closes even on error or not-found.
                GLHttpRequest.ClientRequest.get(client.getRef_interne(), new GLHttpRequest.ClientRequest.GetClientListener() {
                    @Override
                    public void onFound(GLClient client) {
                        // Here client is the callback's parameter, so the freshly fetched GLClient
                        // is passed on, not the row's object.
                        onClickClient.onClick(client);
                        dismiss();
                    }

                    @Override
                    public void onError(int errCode, String message) {
                        // In the failure cases, client refers to the row's own TypeClient, so the
                        // caller still gets the locally listed data.
                        onClickClient.onClick(client);
                        dismiss();
                    }

                    @Override
                    public void onNotFound(int errCode) {
                        onClickClient.onClick(client);
                        dismiss();
                    }
                });
            });
        }

        @Override
        public int getItemCount() {
            return clients.size();
        }

        class ClientListViewHolder extends RecyclerView.ViewHolder {
            final TextView clientName;
            final TextView clientDatas;
            final View select;

            ClientListViewHolder(View itemView) {
                super(itemView);

                clientName = itemView.findViewById(R.id.client_name);
                clientDatas = itemView.findViewById(R.id.client_donnees);
                select = itemView.findViewById(R.id.selectionner);
            }
        }
    }

    public interface OnClickClient {
        void onClick(Client c);
    }
}
