/*
 * Tablet page that shows the sellers' history by letting TabletHistoriqueVendeurFragment draw into
 * an empty FrameLayout, which becomes the page content. Back simply finishes the activity.
 */
package fr.zalritia.rovercash.tablet.ui.activity.historique.vendeur;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import fr.zalritia.commons.activities.historique.vendeur.TabletHistoriqueVendeurFragment;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.LMBTabletActivity;

/**
 * Tablet host of the shared sellers' history.
 */
public class HistoriqueVendeurActivity extends LMBTabletActivity {

    @Override
    public String getPageTitle() {
        return String.valueOf(R.string.historique);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        setBackActionIsBack();
        FrameLayout holder = new FrameLayout(this);
        // show() fills the holder created just above, and no reference to the fragment is kept
        // afterwards.
        new TabletHistoriqueVendeurFragment(this, holder).show();
        return holder;
    }

    @Override
    protected boolean executeOnBackPressed() {
        finish();
        return true;
    }
}
