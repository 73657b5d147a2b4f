package fr.zalritia.commons.activities.clients.fiche;

import fr.zalritia.core.model.clients.Client;

/**
 * What the client lists tell their screen: a client to show (local or from an outside
 * directory), a client chosen, the outside directory to search, or no client found.
 */
public interface ClientPagingAdapterListeners {

    void onClickVoirClient(long idClient);

    void onClickVoirClientExterne(Client client);

    void onAfficheClientExterne();

    void onClickSelectClient(long idClient);

    void onAfficheNoClient();

    /** A tap on a row chooses its client. */
    default void onClick(Client client) {
        onClickSelectClient(client.getKeyValue());
    }
}
