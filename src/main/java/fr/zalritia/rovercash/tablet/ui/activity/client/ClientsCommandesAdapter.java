/*
 * Turns a customer's back-office orders into single TextView lines for a list. getView reuses the
 * recycled view when it is a TextView, then writes the reference, date, status, total and paid
 * amount into one string. The list itself is held by SimpleBaseAdapter, and the activity given
 * here is used to build views and read the status labels.
 */
package fr.zalritia.rovercash.tablet.ui.activity.client;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.clients.GLClients.GLClientCommande;

import java.util.List;
import fr.zalritia.core.interfaces.SimpleBaseAdapter;

/**
 * A customer's orders from the back office, one line each: reference, date, status, amount and
 * amount paid.
 */
public class ClientsCommandesAdapter extends SimpleBaseAdapter<GLClientCommande> {

    private final Activity activity;

    public ClientsCommandesAdapter(Activity activity, List<GLClientCommande> commandes) {
        super(commandes);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is a TextView; otherwise, for example a null, a new
        // one is created.
        TextView line = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        GLClientCommande commande = getItem(position);
        line.setPadding(16, 16, 16, 16);
        // Fields are separated by two spaces, and the amounts are shown as "total / paid". A null
        // status leaves an empty place between the date and the total.
        line.setText(commande.getRef() + "  " + LMBDateDisplay.getDisplayableDate(commande.getDate())
                + "  " + (commande.getStatutClientCommande() != null ? commande.getStatutClientCommande().getLibelle(activity) : "")
                + "  " + LMBPriceDisplay.getDisplayablePriceWithDevise(commande.getMontantTotal())
                + " / " + LMBPriceDisplay.getDisplayablePriceWithDevise(commande.getMontantRegle()));
        return line;
    }
}
