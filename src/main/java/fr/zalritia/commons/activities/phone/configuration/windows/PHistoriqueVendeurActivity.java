/*
 * Hosts the phone history of sellers' actions in a plain screen with only a back arrow.
 * getContentLayout creates the fragment in a FrameLayout and shows it. The seller search popup
 * reports its choice back to this activity, and onActivityResult forwards the chosen seller id to
 * the fragment.
 */
package fr.zalritia.commons.activities.phone.configuration.windows;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.historique.vendeur.PhoneHistoriqueVendeurFragment;
import fr.zalritia.commons.activities.phone.LMBPhoneActivity;
import fr.zalritia.commons.activities.popup.PopupRechercheVendeur;

/**
 * History of the sellers' actions on the phone (PhoneHistoriqueVendeurFragment), opened from the
 * configuration; the seller is chosen in PopupRechercheVendeur.
 */
public class PHistoriqueVendeurActivity extends LMBPhoneActivity {

    /**
     * Set in getContentLayout and used by onActivityResult, so a result is only forwarded once the
     * layout has been built.
     */
    private PhoneHistoriqueVendeurFragment fragment;

    @Override
    protected String getActivityTitle() {
        return getString(R.string.config_menu_histo_vendeur);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        hideMenu();
        hideHeaderImgRight();
        hideFooter();
        setHeaderOnBackArrow();
        FrameLayout holder = new FrameLayout(this);
        fragment = PhoneHistoriqueVendeurFragment.create(this, holder);
        fragment.show();
        return holder;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the seller popup that carries data is forwarded; other
        // request codes are left to the superclass call above.
        if (requestCode == PopupRechercheVendeur.REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            // A missing seller id extra is passed on as -1.
            fragment.onVendeurChoisi(data.getLongExtra(PopupRechercheVendeur.ID_VENDEUR, -1));
        }
    }
}
