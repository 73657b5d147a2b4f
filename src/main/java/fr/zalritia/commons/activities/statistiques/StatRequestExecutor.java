package fr.zalritia.commons.activities.statistiques;

import android.os.AsyncTask;

import java.util.Date;
import java.util.List;

/**
 * Computes a database statistic for the intervals of a period off the main thread, and hands its
 * results to the listener on the main thread.
 */
public class StatRequestExecutor extends AsyncTask<Void, Void, List<StatistiqueDataDb.StatResultDb>> {

    private final StatistiqueDataDb stat;
    private final StatTools.SearchMode searchMode;
    private final Date dateSelection;
    private final StatistiqueData.ResultListener listener;

    public StatRequestExecutor(StatistiqueDataDb stat, StatTools.SearchMode searchMode, Date dateSelection, StatistiqueData.ResultListener listener) {
        this.stat = stat;
        this.searchMode = searchMode;
        this.dateSelection = dateSelection;
        this.listener = listener;
    }

    @Override
    protected List<StatistiqueDataDb.StatResultDb> doInBackground(Void... voids) {
        return stat.executeForDates(searchMode.getDateSteps(dateSelection));
    }

    @Override
    protected void onPostExecute(List<StatistiqueDataDb.StatResultDb> results) {
        listener.onResult(stat, new StatistiqueDataDb.ListStatResultDb(results));
    }
}
