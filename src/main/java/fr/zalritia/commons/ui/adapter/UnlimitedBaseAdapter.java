/*
 * Base adapter for an endless list that keeps only a sliding window of pages in memory. Pages sit
 * in tab, used as a ring of nbPageMax slots; pageMin is the first page held and pageMax - 1 is the
 * next page to fetch downwards. A scroll listener asks for a page when the view nears either end
 * of the window. getNextPage detaches that listener and runs getNextDownPage or getNextUpPage on a
 * worker pool. The subclass must pass the rows to onResult, which updates the window on the main
 * thread and reattaches the listener through notifyDataSetChanged.
 */
package fr.zalritia.commons.ui.adapter;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class UnlimitedBaseAdapter<T> extends BaseAdapter {

    /**
     * Static and overwritten by each constructor with pageSize / 3, so the last adapter built sets
     * it for all.
     */
    private static int MARGE_TO_DISPLAY_NEXT = 7;

    private static final int MAX_PAGE_TO_LOAD = 2;
    protected static final ThreadPoolExecutor ADAPTER_POOL = new ThreadPoolsManager.RCThreadPoolExecutor("UNLIMITED_ADAPTER_POOL", 1, 10, 10);

    private ArrayList<List<T>> tab;
    protected int pageMax;
    protected int count;
    protected AbsListView absListView;
    protected int pageMin = 0;
    /**
     * Highest pageMax reached so far; count grows only when pageMax passes it, so pages reloaded
     * after scrolling back are not counted twice.
     */
    private int maxPageIndex = 1;
    private int firstVisibleItemIndex = 0;

    private int nbPageMax = 5;

    private View noResult;
    protected int pageSize;

    private onListLoadedListener onListLoadedListener = new onListLoadedListener() {
        @Override
        public <T> void onListLoaded(int count, List<T> list) {

        }
    };

    protected enum Direction { UP, DOWN }

    protected Direction currentDirection;

    private boolean thereIsMore = true;
    /**
     * Optional trailing row, appended once the last page is reached or shown alone when there are
     * no results.
     */
    protected T extraElement;

    protected Log_Kpi logKpi;


    public UnlimitedBaseAdapter(AbsListView absListView, View noResult, int pageSize, T extra) {
        this.absListView = absListView;
        this.noResult = noResult;
        this.pageSize = pageSize;
        this.extraElement = extra;
        pageMax = 1;
        thereIsMore = true;
        MARGE_TO_DISPLAY_NEXT = pageSize / 3;
        currentDirection = Direction.DOWN;
        tab = new ArrayList<>(nbPageMax);
    }
    public UnlimitedBaseAdapter(AbsListView absListView, int pageSize) {
        this(absListView, null, pageSize);
    }
    public UnlimitedBaseAdapter(AbsListView absListView, View noResult, int pageSize) {
        this(absListView, noResult, pageSize, null);
    }

    protected void forcePageMax(int pageMax) {
        this.nbPageMax = pageMax;
        tab = new ArrayList<>(nbPageMax);
    }

    public void setOnListLoadedListener(onListLoadedListener listener) {
        onListLoadedListener = listener;
    }

    /**
     * Returns to the state before the first page; notifyDataSetChanged also reattaches the scroll
     * listener.
     */
    protected void reset() {
        tab.clear();
        tab = new ArrayList<>(nbPageMax);
        pageMax = 1;
        pageMin = 0;
        count = 0;
        thereIsMore = true;
        currentDirection = Direction.DOWN;
        firstVisibleItemIndex = 0;
        maxPageIndex = 1;
        absListView.invalidateViews();
        absListView.refreshDrawableState();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return generateLine(getItem(position), position, convertView, parent);
    }

    public abstract View generateLine(T data, final int position, View convertView, ViewGroup parent);

    /**
     * Maps a list position onto the ring. With pageSize 10 and nbPageMax 5, position 57 gives
     * cycle index 7, slot 0 and row 7; once pages 0 to 5 are loaded, slot 0 holds page 5. A short
     * page clamps the row to its last element.
     */
    @Override
    public T getItem(int position) {
        int idxInCycle = position % (nbPageMax * pageSize);
        int p = idxInCycle / pageSize;
        List<T> tab = this.tab.get(p);
        int idx = idxInCycle % pageSize;
        idx = idx >= tab.size() ? tab.size() - 1 : idx;
        return tab.get(idx);
    }

    @Override
    public long getItemId(int position) {
        return -1;
    }

    @Override
    public int getCount() {
        return count;
    }

    /**
     * Set when a load is due but this touch scroll's budget is spent; the load then happens once
     * scrolling goes idle.
     */
    boolean needNextPage = false;

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Each new touch scroll grants up to MAX_PAGE_TO_LOAD immediate loads.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                nbPageToLoad = MAX_PAGE_TO_LOAD;
            }

            if(needNextPage) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    getNextPage();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            currentDirection = UnlimitedBaseAdapter.this.firstVisibleItemIndex > firstVisibleItem ? Direction.UP : Direction.DOWN;
            UnlimitedBaseAdapter.this.firstVisibleItemIndex = firstVisibleItem;
            // Near the bottom, with pageSize 30 (margin 10), pageMax 3 and 8 visible rows, a load
            // starts once firstVisibleItem exceeds 60 - 10 - 8 = 42 and more pages exist. Near the
            // top, a load starts when the first visible row is within the first held page plus the
            // margin and pages were dropped above.
            if (totalItemCount >= pageSize
                    && ((firstVisibleItem > (pageMax - 1) * pageSize - MARGE_TO_DISPLAY_NEXT - visibleItemCount && thereIsMore)
                    || (firstVisibleItem < ((pageMin + 1) * pageSize) + MARGE_TO_DISPLAY_NEXT && pageMin > 0))) {
                if (nbPageToLoad > 0) {
                    nbPageToLoad--;
                    needNextPage = false;
                    getNextPage();
                }
                else{
                    needNextPage = true;
                }
            } else {
                needNextPage = false;
            }
        }
    };

    protected void showLoading(final boolean show) {

    }

    private int nbPageToLoad = MAX_PAGE_TO_LOAD;

    public void getNextPage() {
        // Nothing lies above page 0, so an upward request stops here.
        if (currentDirection == Direction.UP && pageMin <= 0) {
            return;
        }
        showLoading(true);
        // Detached so no further requests start while this one runs; notifyDataSetChanged puts it
        // back.
        absListView.setOnScrollListener(null);
        new AsyncLoader(new Runnable() {
            @Override
            public void run() {
                if (currentDirection == Direction.DOWN) {
                    loadNextPageDown();
                }
                else {
                    if (pageMin > 0) {
                        loadNextPageUp();
                    }
                }
            }
        }).executeOnExecutor(ADAPTER_POOL);
    }

    protected void loadNextPageDown() {
        startLogKpi();
        getNextDownPage(pageMax - 1);
    }
    protected abstract void getNextDownPage(int position);

    protected void loadNextPageUp() {
        startLogKpi();
        getNextUpPage(pageMin - 1);
    }

    protected abstract void getNextUpPage(int position);

    /**
     * Subclasses call this with a fetched page, from any thread; the window is updated on the main
     * thread, in the branch chosen by currentDirection.
     */
    protected void onResult(final List<T> result) {
        endLogKpi();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                showLoading(false);

                if (currentDirection == Direction.DOWN) {
                    onPageDownLoaded(result);
                }
                else {
                    onPageUpLoaded(result);
                }
            }
        });

    }

    private final void onPageDownLoaded(List<T> result) {
        if (result.size() > 0) {
            if (noResult != null) {
                noResult.setVisibility(View.GONE);
            }
            absListView.setVisibility(View.VISIBLE);
            // Until the ring is full, set throws and the page is appended. Once it is full, this
            // slot holds the oldest page, which is replaced, so pageMin moves up by one. For
            // example, with five slots page 5 goes into slot 0 and pageMin becomes 1.
            int currentPageToReplace = (pageMax - 1) % nbPageMax;

            try {
                tab.set(currentPageToReplace, result);
                pageMin++;
            } catch (IndexOutOfBoundsException e) {
                tab.add(result);
            }

            pageMax++;

            boolean newPage = pageMax > maxPageIndex;
            if (newPage) {
                maxPageIndex = pageMax;
                count += result.size();
            }

            // A short page is the last one: downward loads stop, and the extra row is appended to
            // it but counted only the first time.
            if (result.size() < pageSize) {
                thereIsMore = false;
                if (extraElement != null) {
                    if (newPage) {
                        count++;
                    }
                    result.add(extraElement);
                }
            }

        }
        else {

            // When no page is held yet and there is no extra row, the no-result view replaces the
            // list.
            if (tab.isEmpty() && extraElement == null) {
                absListView.setVisibility(View.GONE);
                if (noResult != null) {
                    noResult.setVisibility(View.VISIBLE);
                }
            }
            thereIsMore = false;
            if (extraElement != null) {
                count++;
                absListView.setVisibility(View.VISIBLE);
                result.add(extraElement);
                tab.add(result);
            }
        }
        notifyDataSetChanged();
        onListLoadedListener.onListLoaded(count, result);
    }
    private final void onPageUpLoaded(List<T> result) {
        absListView.setVisibility(View.VISIBLE);
        // The earlier page overwrites the slot of the latest one. With pageMin 1 and pageMax 7,
        // page 0 goes into slot 0, which leaves pages 0 to 4 held and page 5 to be fetched again,
        // so thereIsMore is set.
        int currentPageToReplace = (pageMin - 1) % nbPageMax;

        tab.set(currentPageToReplace, result);
        pageMax--;
        pageMin--;
        thereIsMore = true;
        notifyDataSetChanged();
    }

    public interface onListLoadedListener {
        <T> void onListLoaded(int count, List<T> result);
    }


    /**
     * Runs the given Runnable in doInBackground, so executeOnExecutor runs it on that pool.
     */
    protected static class AsyncLoader extends AsyncTask {

        Runnable runnable;

        public AsyncLoader(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            runnable.run();

            return null;
        }
    }

    /**
     * Only logs a developer warning; a subclass can override it to start a Log_Kpi, which
     * endLogKpi ends when the page arrives.
     */
    protected void startLogKpi() {
        Log_Dev.general.w(getClass(), "startLogKpi", "Rajouter des log_kpi dans cette classe.");
    }

    private final void endLogKpi() {
        if (logKpi != null) {
            logKpi.end();
            logKpi = null;
        }
    }

    /**
     * Page loads and reset end here, which reattaches the scroll listener removed by getNextPage.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        absListView.setOnScrollListener(scrollListener);
    }
}
