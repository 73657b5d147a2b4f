/*
 * Base for login components that leave the login screen once a vendor is logged in: it opens the
 * register screen when the terminal is not open and the register is not shared, and otherwise
 * opens the basket. Vendor selection and search mode do nothing here.
 */
package fr.zalritia.commons.activities.login;

import android.app.Activity;
import android.view.ViewGroup;

import fr.zalritia.commons.activities.caisse.activity.Caisse;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.model.LMBVendeur;

abstract public class LoginScreen extends LoginComponent {


    public LoginScreen(Activity activity, ViewGroup itemContainer, boolean useSSO, VendeurIdentificationComponent.ViewListener viewListener) {
        super(activity, itemContainer, useSSO, viewListener);
    }

    @Override
    protected void onVendeurSelected(LMBVendeur vendeur) {

    }

    @Override
    protected void onVendeurLogged() {
        // The login activity is finished first, and the next screen is then started from the same
        // activity.
        activity.finish();

        if (!TerminalCaisseHolder.getInstance().isTerminalOpen() && !TerminalCaisseHolder.getInstance().isCaissePartage()) {
            Caisse.open(activity);
        } else {
            Panier.open(activity);
        }
    }

    @Override
    protected void displaySearchMode() {

    }

}
