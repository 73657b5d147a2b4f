/*
 * Shows the print history screen, with its view built entirely by HistoriqueImpressionView inside
 * the given container.
 */
package fr.zalritia.rovercash.tablet.ui.activity.historique;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.activities.HistoriqueImpressionView;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.LMBTabletActivity;

public class HistoriqueImpressionActivity extends LMBTabletActivity {


    @Override
    public String getPageTitle() {
        // getString resolves the title resource to its text, where the other screens return a
        // resource id as text.
        return getString(R.string.titre_caisse_historique_impression);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
       return new HistoriqueImpressionView(this, container).getView();
    }

}
