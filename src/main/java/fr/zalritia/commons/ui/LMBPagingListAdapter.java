/*
 * Pages through records of one LMBMetaModel class, fetching each page with UIFront.getListOf and
 * an LMBSimpleSelect built from the class, the select, where and order clauses, and the current
 * page number. Loaded pages are kept in load order and flattened on each access. A scroll listener
 * loads more near the end, is removed during the load and is reattached by notifyDataSetChanged.
 * pageSize is not passed to the select; it drives only the scroll threshold, the loaded count and
 * the last-page test.
 */
package fr.zalritia.commons.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.model.LMBMetaModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Un LMBPagingListAdapter charge des {@link LMBMetaModel} à la demande.
 * Il doit être initialisé avec une {@link AbsListView}, sur laquelle
 * il ajoute un {@link AbsListView.OnScrollListener} et sera notifié.
 * Il se charge de récuperer, ranger les données, et de fournir les accès à cette dernière.
 *
 * Le nombre d'enregistrement par requête peut être modifié, la méthode getNextPage lance une requête
 * à partir de la page actuelle. pageSize et thereIsMore permettent de petit à petit charger la liste.
 *
 * @param <T> La classe étendant obligatoirement de LMBMetaModel
 */
public abstract class LMBPagingListAdapter<T extends  LMBMetaModel> extends BaseAdapter{
    private static final int MARGE_TO_DISPLAY_NEXT = 7;
    protected int pageSize = LMBSimpleSelect.LIMIT_BY_REQUEST;
    protected boolean thereIsMore = true;
    private int count;
    /**
     * Default no-op listener using the raw interface, so any item type is accepted.
     */
    private OnListLoaded onListLoaded = new OnListLoaded() {
        @Override
        public void loadedItemsCount(int nb, List items) { }
    };
    private final AbsListView absListView;
    /**
     * One inner list per loaded page, in load order.
     */
    private final List<List<T>> masterList;
    private final Class<? extends T> meta;
    private final String whereClause;
    private final String selectClause;
    private final String orderByClause;
    /**
     * One-based page number handed to LMBSimpleSelect on the next load.
     */
    protected int page;
    private final View noResult;
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) { }

        @Override
        public void onScroll(AbsListView adapterView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Example: with pageSize 20, 20 items and 8 visible, the next page loads once
            // firstVisibleItem reaches 5.
            if (totalItemCount < pageSize) return;
            if (firstVisibleItem >= totalItemCount - visibleItemCount - MARGE_TO_DISPLAY_NEXT) {
                if (thereIsMore) {
                    // The listener is removed before the request and put back by the next
                    // notifyDataSetChanged.
                    absListView.setOnScrollListener(null);
                    getNextPage();
                }
            }
        }

    };

    /**
     * Chains to the four-argument constructor with no where clause and no no-result view.
     */
    public LMBPagingListAdapter(AbsListView absListView, Class<? extends T> meta) {
        this(absListView, meta, null, null);
    }


    /**
     * Passes an empty order clause; the five-argument constructor then adds an empty select
     * clause.
     */
    public LMBPagingListAdapter(AbsListView absListView, Class<? extends T> meta , String whereClause , View noResult) {
        this(absListView, meta, whereClause, "", noResult);
    }

    public LMBPagingListAdapter(AbsListView absListView, Class<? extends T> meta, String selectClause,  String whereClause, String orderByClause, View noResult) {
        this.absListView = absListView;
        masterList = new ArrayList<>(0);
        this.meta = meta;
        this.selectClause = selectClause;
        this.whereClause = whereClause;
        this.orderByClause = orderByClause;
        page = 1;
        thereIsMore = true;
        this.noResult = noResult;
        // Only the listener is installed; the first page needs an explicit getNextPage call.
        this.absListView.setOnScrollListener(scrollListener);
    }

    public LMBPagingListAdapter(AbsListView absListView, Class<? extends T> meta, String whereClause, String orderByClause, View noResult) {
        this(absListView, meta, "", whereClause, orderByClause, noResult);
    }

    @Override
    public int getCount() {
        return getInvariantMasterList().size();
    }

    public int getNbLoadedItems() {
        return count;
    }

    @Override
    public T getItem(int position) {
        return getInvariantMasterList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return getInvariantMasterList().get(position).getKeyValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        return generateLine(getInvariantMasterList().get(position), position, convertView, viewGroup);
    }

    public abstract View generateLine(T line, int position, View convertView, ViewGroup viewGroup);

    public void setOnListLoaded (OnListLoaded onListLoaded){
        this.onListLoaded = onListLoaded;
    }

    public void getNextPage(Boolean reverse, boolean sort) {
        // One query per call; the page number selects which slice LMBSimpleSelect returns.
        List<T> nextPage = UIFront.getListOf(new LMBSimpleSelect(meta, selectClause,  whereClause , page, orderByClause));

        // An empty result leaves page unchanged, ends paging and shows the no-result view only if
        // nothing was loaded before.
        if(nextPage.isEmpty()){
            onListLoaded.loadedItemsCount(0, new ArrayList<T>());
            if(noResult!=null && masterList.size() == 0){
                absListView.setVisibility(View.GONE);
                noResult.setVisibility(View.VISIBLE);
            }
            thereIsMore = false;
            return;
        }
        // Assumes every earlier page held pageSize rows: page 2 with pageSize 20 and 7 rows gives
        // 27.
        count = (page - 1) * pageSize + nextPage.size();
        onListLoaded.loadedItemsCount(count, nextPage);
        if(noResult!=null) noResult.setVisibility(View.GONE);
        absListView.setVisibility(View.VISIBLE);

        // Sorting and reversing act on this page alone, not on pages already shown.
        if (sort) {
            Collections.sort(nextPage, new mComparator());
        }

        if(reverse){
            Collections.reverse(nextPage);
        }

        masterList.add(nextPage);
        page++;
        // A page shorter than pageSize is taken as the last one.
        if (nextPage.size() < pageSize) {
            thereIsMore = false;
        }
        // Also reattaches the scroll listener through the override below.
        notifyDataSetChanged();
    }

    public void getNextPage() {
        getNextPage(false, false);
    }

    public boolean isThereMore() {
        return thereIsMore;
    }

    public void setThereIsMore(boolean thereIsMore){
        this.thereIsMore = thereIsMore;
    }

    public void setPage(int page){
        this.page = page;
    }

    public int getPage(){
        return this.page;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        absListView.setOnScrollListener(scrollListener);
    }

    public AbsListView getAbsListView(){
        return absListView;
    }

    public List<List<T>> getMasterList(){
        return masterList;
    }

    /**
     * Returns a new flattened list on each call; changes to it do not reach the adapter.
     */
    public ArrayList<T> getInvariantMasterList() {
        ArrayList<T> list = new ArrayList<>(0);
        for (List<T> l : masterList)
            list.addAll(l);
        return list;
    }

    public Class<? extends T> getMeta() {
        return meta;
    }

    public String getWhereClause() {
        return whereClause;
    }

    /**
     * Orders by comparing getKeyName strings lexicographically.
     */
    static class mComparator implements Comparator<LMBMetaModel> {
        @Override
        public int compare(LMBMetaModel o1, LMBMetaModel o2) {
            return o1.getKeyName().compareTo(o2.getKeyName());
        }
    }

    /**
     * Receives the loaded count and the rows of the page just fetched, or 0 and an empty list when
     * nothing came back.
     */
    public interface OnListLoaded<T> {
        void loadedItemsCount(final int nb, List<T> items);
    }

}
