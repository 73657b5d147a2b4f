package fr.zalritia.commons.ui.adapter;

import android.view.View;
import android.widget.AbsListView;

/**
 * Endless list whose pages come from an asynchronous source (a server search, a list): the
 * subclass fetches page pageIndex and hands it to onResult when it arrives; a loading view shows
 * meanwhile.
 */
public abstract class UnlimitedAsyncBaseAdapter<T> extends UnlimitedBaseAdapter<T> {

    private final View loadingView;

    public UnlimitedAsyncBaseAdapter(AbsListView absListView, int pageSize) {
        this(absListView, null, null, pageSize);
    }

    public UnlimitedAsyncBaseAdapter(AbsListView absListView, View noResult, View loadingView, int pageSize) {
        super(absListView, noResult, pageSize);
        this.loadingView = loadingView;
    }

    /** Fetches the page (from 0) and calls onResult with its items. */
    protected abstract void getNextPage(int pageIndex);

    @Override
    protected void getNextDownPage(int position) {
        getNextPage(position);
    }

    @Override
    protected void getNextUpPage(int position) {
        getNextPage(position);
    }

    @Override
    protected void showLoading(boolean show) {
        if (loadingView != null) {
            loadingView.post(() -> loadingView.setVisibility(show ? View.VISIBLE : View.GONE));
        }
    }
}
