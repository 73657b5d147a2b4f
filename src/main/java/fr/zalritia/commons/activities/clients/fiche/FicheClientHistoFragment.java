/*
 * Builds the client history view in code: a row of tabs, one per adapter from
 * getMenuHeaderComponents, above a message line, a progress bar, the list and a quote button.
 * Selecting a tab puts its adapter on the list, asks it to reload from one year ago to now, then
 * tells the subclass through onSelectedItem. refresh repeats that selection for the adapter
 * already shown. The adapters report loading and degraded mode through onListLoadedListener, which
 * toggles the progress bar and the message.
 */
package fr.zalritia.commons.activities.clients.fiche;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.clients.fiche.adapter.HistoClientDatedAdapter;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.core.model.clients.Client;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * History of a client on its card: one tab per kind of document (getMenuHeaderComponents) over
 * the last twelve months; a quote can be started for the client from it.
 */
public abstract class FicheClientHistoFragment extends LMBRefreshFragments {

    protected final Client client;
    protected final boolean isExterne;
    protected View btnGenererDevis;
    private ListView listView;
    private ProgressBar loading;
    private TextView message;
    private List<HistoClientDatedAdapter> adapters;

    /**
     * The loading and degraded-mode callbacks go through runOnUiThread, so they can be called off
     * the UI thread.
     */
    protected final HistoClientDatedAdapter.OnListLoadedListener onListLoadedListener = new HistoClientDatedAdapter.OnListLoadedListener() {
        @Override
        public void onModeDegrade(String text) {
            activity.runOnUiThread(() -> {
                // Only select hides the message again, so a degraded-mode notice stays until
                // another tab is chosen or a refresh happens.
                message.setText(text);
                message.setVisibility(View.VISIBLE);
            });
        }

        @Override
        public void onListLoading() {
            activity.runOnUiThread(() -> loading.setVisibility(View.VISIBLE));
        }

        @Override
        public void onListLoaded() {
            loading.setVisibility(View.GONE);
        }
    };

    public FicheClientHistoFragment(Activity activity, ViewGroup container, OnDataRefresh onDataRefresh, Client client, boolean isExterne) {
        super(activity, container, onDataRefresh);
        this.client = client;
        this.isExterne = isExterne;
    }

    protected abstract List<HistoClientDatedAdapter> getMenuHeaderComponents();

    protected abstract void onSelectedItem(HistoClientDatedAdapter adapter);

    protected abstract void genererDevis();

    @Override
    public Integer getIdFragment() {
        return CLIENT_HISTO_FRAGMENT_ID;
    }

    @Override
    public View initView() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabs = new LinearLayout(activity);
        layout.addView(tabs);
        message = new TextView(activity);
        message.setVisibility(View.GONE);
        layout.addView(message);
        loading = new ProgressBar(activity);
        loading.setVisibility(View.GONE);
        layout.addView(loading);
        listView = new ListView(activity);
        // Height 0 with weight 1 gives the list all the space left between the tabs and the quote
        // button.
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Button devis = new Button(activity);
        devis.setText(R.string.generer_devis_client);
        devis.setOnClickListener(v -> genererDevis());
        btnGenererDevis = devis;
        layout.addView(devis);

        // The tabs are added only after message, loading and listView exist, because select, run
        // just below, uses all three.
        adapters = getMenuHeaderComponents();
        for (final HistoClientDatedAdapter adapter : adapters) {
            Button tab = new Button(activity);
            tab.setText(adapter.getTitle());
            tab.setOnClickListener(v -> select(adapter));
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        // The first tab is shown at once. With no tabs nothing loads and the quote button is
        // hidden.
        if (!adapters.isEmpty()) {
            select(adapters.get(0));
        } else {
            btnGenererDevis.setVisibility(View.GONE);
        }
        return layout;
    }

    private void select(HistoClientDatedAdapter adapter) {
        message.setVisibility(View.GONE);
        listView.setAdapter(adapter);
        Calendar from = Calendar.getInstance();
        // The range is a rolling year, from exactly one year before the current time up to now,
        // computed again on each selection.
        from.add(Calendar.YEAR, -1);
        adapter.refresh(from.getTime(), new Date());
        onSelectedItem(adapter);
    }

    @Override
    public void refresh(LMBRefreshData data) {
        // Nothing happens before initView has built the list or while no history adapter is
        // attached. Otherwise the tab on show is reloaded with a fresh one-year range.
        if (listView != null && listView.getAdapter() instanceof HistoClientDatedAdapter) {
            select((HistoClientDatedAdapter) listView.getAdapter());
        }
    }
}
