package fr.zalritia.commons.graphics.adapter;

import android.view.View;
import android.widget.TextView;

/**
 * The look of a search while it runs: the loading view with its message shows and the search
 * field is disabled; at the end, the field comes back (and takes the focus again when asked).
 */
public class UIRecherche {

    private final View searchView;
    public final View loadingView;
    private final TextView txtLoading;
    private final boolean focusOnEnd;

    public UIRecherche(View searchView, View loadingView, TextView txtLoading, boolean focusOnEnd) {
        this.searchView = searchView;
        this.loadingView = loadingView;
        this.txtLoading = txtLoading;
        this.focusOnEnd = focusOnEnd;
    }

    public void setLoading(String message) {
        if (txtLoading != null) {
            txtLoading.setText(message);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        if (searchView != null) {
            searchView.setEnabled(false);
        }
    }

    public void onEnd() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (searchView != null) {
            searchView.setEnabled(true);
            if (focusOnEnd) {
                searchView.requestFocus();
            }
        }
    }
}
