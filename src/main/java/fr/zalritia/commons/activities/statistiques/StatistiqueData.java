package fr.zalritia.commons.activities.statistiques;

import java.util.Date;

/**
 * One statistic of the statistics screen: its title, how it is shown, whether the current seller
 * may see it, and its computation for a period (refreshPage), whose result goes to the
 * ResultListener.
 */
public abstract class StatistiqueData {

    public interface ResultListener {
        void onResult(StatistiqueData stat, StatResult<?> result);
    }

    public final int lib;
    public final StatTools.StatDisplayType statDisplayType;

    public StatistiqueData(int lib, StatTools.StatDisplayType statDisplayType) {
        this.lib = lib;
        this.statDisplayType = statDisplayType;
    }

    public abstract StatTools.StatDispo manageStat();

    public abstract void refreshPage(StatTools.SearchMode searchMode, Date dateSelection, ResultListener resultListener);
}
