package fr.zalritia.rovercash.tablet.ui.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.accueil.AccueilActivity;
import fr.zalritia.commons.activities.devis.DevisActivity;

/**
 * Tablet host of the shared quotes screen; a quote taken back into a sale goes to the home screen.
 */
public class RCDevisActivity extends LMBTabletActivity {

    @Override
    public String getPageTitle() {
        return String.valueOf(R.string.gestion_des_devis);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        return new DevisActivity(this, new Runnable() {
            @Override
            public void run() {
                AccueilActivity.open(RCDevisActivity.this);
            }
        }).getContentLayout(inflater, container);
    }
}
