/*
 * Lists the content rows of one model, loading them page by page from the model's content table
 * into an AbsListView. Pages are kept as separate lists in load order, and getCount, getItem and
 * getView read a flattened copy built on each call. A scroll listener installed by the constructor
 * fetches the next page near the end of the list. Paging stops when a page is empty or shorter
 * than resultLimit. Subclasses supply only generateLine, and callers can watch each load through
 * OnListLoaded.
 */
package fr.zalritia.commons.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.model.LMBMetaContent;
import fr.zalritia.core.model.LMBMetaModelWithContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public abstract class LMBMetaContentPagingListAdapter<T extends LMBMetaModelWithContent, LINE extends LMBMetaContent> extends BaseAdapter {
    /**
     * Number of extra items before the end at which the next page is requested.
     */
    private static final int MARGE_TO_DISPLAY_NEXT = 7;
    protected int pageSize = LMBSimpleSelect.LIMIT_BY_REQUEST;
    protected boolean thereIsMore = true;
    /**
     * Total rows loaded so far, as computed by getNextPage and passed to onListLoaded.
     */
    private int count;
    /**
     * Default no-op listener, so getNextPage can report loads without a null check.
     */
    private OnListLoaded onListLoaded = new OnListLoaded() {
        @Override
        public void loadedItemsCount(int nb, List<? extends LMBMetaContent> items) { }
    };
    private final AbsListView absListView;
    /**
     * One inner list per loaded page, in load order.
     */
    private final List<List<LINE>> masterList;
    private T model;
    /**
     * One-based number of the next page to query.
     */
    protected int page;
    private int resultLimit;
    private final View noResult;
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) { }

        @Override
        public void onScroll(AbsListView adapterView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // No paging while fewer than resultLimit items are shown. With 40 items and 10
            // visible, the next page loads once firstVisibleItem reaches 23.
            if (totalItemCount < resultLimit) return;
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
     * Nothing is loaded here: the caller must call getNextPage once, since the scroll listener
     * ignores lists shorter than resultLimit.
     */
    public LMBMetaContentPagingListAdapter(AbsListView absListView, T model, View noResult, int resultLimit) {
        this.absListView = absListView;
        masterList = new ArrayList<>(0);
        this.model = model;
        page = 1;
        thereIsMore = true;
        this.noResult = noResult;
        this.resultLimit = resultLimit;
        this.absListView.setOnScrollListener(scrollListener);
    }

    @Override
    public int getCount() {
        // Rebuilds the flattened list on every call, so cost grows with the number of loaded rows.
        return getInvariantMasterList().size();
    }

    public int getNbLoadedItems() {
        return count;
    }

    @Override
    public LINE getItem(int position) {
        return getInvariantMasterList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's getKeyValue serves as the item id.
        return getInvariantMasterList().get(position).getKeyValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        return generateLine(getItem(position), position, convertView, viewGroup);
    }

    public abstract View generateLine(LINE line, int position, View convertView, ViewGroup viewGroup);

    public void setOnListLoaded (OnListLoaded onListLoaded){
        this.onListLoaded = onListLoaded;
    }

    /**
     * Builds "SELECT table.* FROM table WHERE key = value limit offset,count" from the model; page
     * 3 with resultLimit 20 gives "limit 40,20". Each row map is wrapped in a JSONObject and
     * converted by model.fromJsonObject.
     */
    private List<LINE> selectNextPage(){
        String query = "SELECT " + model.getContentTableName() + ".* FROM ";
        query += model.getContentTableName() + " WHERE ";
        query += model.getKeyName() + " = " + model.getKeyValue();
        query += " limit " + (page - 1) * resultLimit + "," + resultLimit;
        List<LINE> res = new ArrayList<>();
        List<HashMap<String, Object>> resultSet = QueryExecutor.rawSelect(query);
        for(HashMap<String, Object> data : resultSet){
            JSONObject json = new JSONObject(data);
            res.add((LINE) model.fromJsonObject(json));
        }
        return res;
    }

    public void getNextPage(Boolean reverse, boolean sort) {
        List<LINE> nextPage = selectNextPage();
        // An empty page leaves page unchanged and shows the no-result view only when nothing was
        // loaded before.
        if(nextPage.isEmpty()){
            onListLoaded.loadedItemsCount(0, new ArrayList<LINE>());
            if(noResult!=null && masterList.size() == 0){
                absListView.setVisibility(View.GONE);
                noResult.setVisibility(View.VISIBLE);
            }
            thereIsMore = false;
            return;
        }
        // Assumes each earlier page held resultLimit items. Page 3 with resultLimit 20 and 5 rows
        // gives 45.
        count = (page - 1) * resultLimit + nextPage.size();
        onListLoaded.loadedItemsCount(count, nextPage);
        if(noResult!=null) noResult.setVisibility(View.GONE);
        absListView.setVisibility(View.VISIBLE);
        // Sorting and reversing apply only within this page, never across earlier pages; with both
        // set, the page ends up in descending key order.
        if (sort) {
            Collections.sort(nextPage, new mComparator());
        }
        if(reverse){
            Collections.reverse(nextPage);
        }

        // Stored before page is incremented, so the next query's offset moves past these rows.
        masterList.add(nextPage);
        page++;
        // A page shorter than resultLimit is treated as the last one.
        if (nextPage.size() < resultLimit) {
            thereIsMore = false;
        }
        // Refreshes the list and, through the override below, reattaches the scroll listener.
        notifyDataSetChanged();
    }

    public void getNextPage() {
        getNextPage(false, false);
    }

    public boolean isThereMore() {
        return thereIsMore;
    }

    /**
     * Together with setPage, lets a caller resume or restart paging; loaded pages in masterList
     * stay as they are.
     */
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

    /**
     * Returns the live page list, so changes through it affect what the adapter shows.
     */
    public List<List<LINE>> getMasterList(){
        return masterList;
    }

    /**
     * Returns a new list on each call; changes to it do not reach the adapter.
     */
    public ArrayList<LINE> getInvariantMasterList(){
        ArrayList<LINE> list = new ArrayList<>(0);
        for(List<LINE> l : masterList)
            list.addAll(l);
        return list;
    }

    static class mComparator implements Comparator<LMBMetaContent> {
        @Override
        public int compare(LMBMetaContent o1, LMBMetaContent o2) {
            // Orders by getKeyValue in ascending order.
            return Long.compare(o1.getKeyValue(), o2.getKeyValue());
        }
    }

    public interface OnListLoaded {
        void loadedItemsCount(int nb, List<? extends LMBMetaContent> items);
    }
}
