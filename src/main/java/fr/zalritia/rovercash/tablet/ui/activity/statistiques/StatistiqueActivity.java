/*
 * Shows the statistics screen: stat_activity is inflated, and a private StatistiquesFragment
 * subclass is placed into its fragment container and shown. The subclass builds the list of
 * statistics: revenue, ticket and basket figures from the database, more detailed ones only when
 * the stats.details feature is on, and two API-backed attendance statistics. A list override drops
 * every statistic whose manageStat is not OK and logs its label. When the vendor changes, a vendor
 * without statistics admin rights is sent to the home screen, and the fragment is refreshed.
 */
package fr.zalritia.rovercash.tablet.ui.activity.statistiques;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import fr.zalritia.commons.activities.statistiques.StatTools;
import fr.zalritia.commons.activities.statistiques.StatistiqueData;
import fr.zalritia.commons.activities.statistiques.StatistiqueDataApi;
import fr.zalritia.commons.activities.statistiques.StatistiqueDataDb;
import fr.zalritia.commons.activities.statistiques.StatistiquesFragment;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.LMBTabletActivity;
import fr.zalritia.rovercash.tablet.ui.activity.accueil.AccueilActivity;

import java.util.ArrayList;
import java.util.List;

public class StatistiqueActivity extends LMBTabletActivity {

    private StatistiquesFragment fragmentStatistiques;

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup parent) {
        LinearLayout content = (LinearLayout) inflater.inflate(R.layout.stat_activity, parent, false);
        FrameLayout fragmentContainer = (FrameLayout) content.findViewById(R.id.statistiques_contenair_fragment);
        // No OnDataRefresh callback is given, so nothing is notified after the data loads.
        fragmentStatistiques = new RCStatistiquesFragment(this, fragmentContainer, null);
        // The fragment is shown before the layout is returned, and onVendeurSwitched uses the
        // field set here.
        fragmentStatistiques.show();
        return content;
    }

    @Override
    protected void onVendeurSwitched() {
        // A vendor who loses statistics admin rights is sent to the home screen.
        if (!VendeurHolder.getCurrentVendeur().canAdminStatistiques()) {
            AccueilActivity.open(this);
        }
        // The refresh runs in both cases, even right after the home screen has been opened.
        fragmentStatistiques.refresh(new LMBRefreshData(777));
    }

    @Override
    public String getPageTitle() {
        return String.valueOf(R.string.titre_statistiques);
    }

    @Override
    public boolean managePendingEvents() {
        return true;
    }


    /**
     * Static, so it holds no hidden link to the outer activity; it logs through the activity
     * passed to its constructor.
     */
    private static class RCStatistiquesFragment extends StatistiquesFragment {

        public RCStatistiquesFragment(Activity parentActivity, ViewGroup containerForFragment, OnDataRefresh onDataRefreshed) {
            super(parentActivity, containerForFragment, onDataRefreshed);
        }

        @Override
        protected List<StatistiqueData> getListOfStatistiques() {

            // Only the single-item add is overridden, and it is the only method used below; a
            // statistic whose manageStat is not OK is logged by its label and left out, with false
            // returned.
            List<StatistiqueData> data = new ArrayList<StatistiqueData>() {
                @Override
                public boolean add(StatistiqueData statistiqueData) {
                    if (statistiqueData.manageStat() == StatTools.StatDispo.OK) {
                        return super.add(statistiqueData);
                    } else {
                        Log_Dev.general.i(StatistiqueActivity.class, "Statistique pas affichée: " + activity.getString(statistiqueData.lib));
                        return false;
                    }
                }
            };

            data.add(new StatistiqueDataDb.StatCA_HT());
            data.add(new StatistiqueDataDb.StatCA_TTC());
            // The feature flag is read twice, so the margins entry stays between the revenue and
            // ticket-count entries in the list order.
            if (Fonctionnalites.stats.details.get())
                data.add(new StatistiqueDataDb.StatMarges());
            data.add(new StatistiqueDataDb.StatNbTic());
            data.add(new StatistiqueDataDb.StatPanier());
            if (Fonctionnalites.stats.details.get()) {
                data.add(new StatistiqueDataDb.StatClients());
                data.add(new StatistiqueDataDb.StatCAClients());
                data.add(new StatistiqueDataDb.StatCACateg());
                data.add(new StatistiqueDataDb.StatCAMarques());
            }

            // The API statistics are added whatever the feature flag, but they still pass through
            // the manageStat filter.
            data.add(new StatistiqueDataApi.StatistiqueAffluence());
            data.add(new StatistiqueDataApi.StatistiqueAffluenceHoraire());

            return data;
        }
    }
}
