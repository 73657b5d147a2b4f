/*
 * Opens an order in the document screen and adds its delivery mode to the action row. open builds
 * the intent through the shared getIntent, so the order's key and type reach the base class, which
 * loads it.
 */
package fr.zalritia.rovercash.tablet.ui.activity.clickAndCollect;

import android.app.Activity;
import android.widget.LinearLayout;

import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBModeLivraison;
import fr.zalritia.rovercash.R;

/**
 * Delivery of an order: the order with its delivery mode.
 */
public class GestionLivraisonActivity extends GestionDocumentAbstractActivity {

    public static void open(Activity activity, LMBCommande commande) {
        activity.startActivity(getIntent(activity, GestionLivraisonActivity.class, commande));
    }

    @Override
    protected void addActions(LinearLayout actions) {
        // The document is checked to be an order, since the base class can load other types. With
        // no order or no delivery mode, the label is followed by an empty value.
        LMBModeLivraison mode = document instanceof LMBCommande ? ((LMBCommande) document).getModeLivraison() : null;
        actions.addView(text(getString(R.string.mode_livraison) + " : " + (mode != null ? mode.getLibelle() : "")));
    }
}
