/*
 * Helpers that open the clients activity, whose class comes from ActivityBridge, with a fade-out
 * transition. Each helper passes one extra: a name to search, a flag to show the document's
 * current client (with an edition-page flag), or an email address.
 */
package fr.zalritia.commons.activities.clients;

import android.app.Activity;
import android.content.Intent;

import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.holder.DocHolder;

public class Clients {

    public static final String CURRENT_CLIENT = "current_client";
    public static final String EDITION_PAGE = "edition_page";
    /**
     * The key begins with a space, so the receiving side must read it through this constant.
     */
    public static final String CLIENT_TO_SEARCH = " client_to_search";
    public static final String CLIENT_MAIL = "client_mail";

    public static void open(Activity activity, String clientToSearch) {
        Intent i = new Intent(activity, ActivityBridge.getInstance().getClientsActivity());
        i.putExtra(CLIENT_TO_SEARCH, clientToSearch);
        RCFragmentActivity.startActivityWithFadeOut(activity, i);
    }

    public static void openWithCurrentClient(Activity activity, boolean editionPage) {
        // Without a current client, the screen opens with a search for the document's client name.
        if (DocHolder.getInstance().getCurrentClient() != null) {
            Intent i = new Intent(activity, ActivityBridge.getInstance().getClientsActivity());
            i.putExtra(CURRENT_CLIENT, true);
            i.putExtra(EDITION_PAGE, editionPage);
            RCFragmentActivity.startActivityWithFadeOut(activity, i);
        }
        else {
            open(activity, DocHolder.getInstance().getNomClient(activity));
        }
    }

    public static void openWithMail(Activity context, String mail) {
        Intent i = new Intent(context, ActivityBridge.getInstance().getClientsActivity());
        i.putExtra(CLIENT_MAIL, mail);
        RCFragmentActivity.startActivityWithFadeOut(context, i);
    }
}
