package fr.zalritia.commons.ui.adapter;

import android.view.View;
import android.widget.AbsListView;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.List;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Kpi;

/**
 * Endless list of the rows of a SQL query, read page by page (LIMIT / OFFSET): either a whole
 * query, or the columns, table, where and having clauses that make it. A blank query lists
 * nothing.
 */
public abstract class PagingListAdapter extends UnlimitedBaseAdapter<HashMap<String, Object>> {

    private String sql;
    private final View progressBar;

    public PagingListAdapter(AbsListView absListView, String sql, int pageSize) {
        this(absListView, sql, null, pageSize);
    }

    public PagingListAdapter(AbsListView absListView, String sql, View noResult, int pageSize) {
        this(absListView, sql, noResult, pageSize, null);
    }

    /** extra: a last row added after the query's rows. */
    public PagingListAdapter(AbsListView absListView, String sql, View noResult, int pageSize, HashMap<String, Object> extra) {
        super(absListView, noResult, pageSize, extra);
        this.sql = sql;
        this.progressBar = null;
    }

    public PagingListAdapter(AbsListView absListView, int pageSize, String columns, String table, String where, View progressBar) {
        this(absListView, pageSize, columns, table, where, null, progressBar);
    }

    public PagingListAdapter(AbsListView absListView, int pageSize, String columns, String table, String where, String having, View progressBar) {
        super(absListView, pageSize);
        this.sql = "SELECT " + columns + " FROM " + table
                + (StringUtils.isNotBlank(where) ? " WHERE " + where : "")
                + (StringUtils.isNotBlank(having) ? " HAVING " + having : "");
        this.progressBar = progressBar;
    }

    /** All the columns of the table. */
    protected static String getColumns() {
        return "*";
    }

    /** Lists the rows of another query, from its first page. */
    public void refreshRequest(String sql) {
        this.sql = sql;
        reset();
        getNextPage();
    }

    /** The time of each page's query is logged under this metric (none: not logged). */
    protected Log_Kpi.KpiMetrics getKpiMetrics() {
        return null;
    }

    @Override
    protected void startLogKpi() {
        if (getKpiMetrics() != null) {
            logKpi = new Log_Kpi(getKpiMetrics());
        }
    }

    @Override
    protected void showLoading(boolean show) {
        if (progressBar != null) {
            progressBar.post(() -> progressBar.setVisibility(show ? View.VISIBLE : View.GONE));
        }
    }

    @Override
    protected void getNextDownPage(int position) {
        onResult(loadPage(position));
    }

    @Override
    protected void getNextUpPage(int position) {
        onResult(loadPage(position));
    }

    private List<HashMap<String, Object>> loadPage(int page) {
        if (StringUtils.isBlank(sql)) {
            return new java.util.ArrayList<>();
        }
        return QueryExecutor.rawSelect(sql + " LIMIT " + pageSize + " OFFSET " + (page * pageSize));
    }
}
