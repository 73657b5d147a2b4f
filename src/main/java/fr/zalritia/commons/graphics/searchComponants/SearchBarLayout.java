/*
 * Wraps a SearchEditText that fills the bar's width. setOnSearchListener sends both the searches
 * typed in the field and the codes read by the activity's scanner to a single SearchListener.
 */
package fr.zalritia.commons.graphics.searchComponants;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import fr.zalritia.commons.scanner.ScannerUtils;

/** A search bar holding a SearchEditText; codes read by the scanner of the activity are handed over too. */
public class SearchBarLayout extends LinearLayout implements SearchBarComponant {

    private final SearchEditText searchEdt;

    public SearchBarLayout(Context context) {
        this(context, null);
    }

    public SearchBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        searchEdt = new SearchEditText(context);
        // A width of 0 with weight 1 lets the field take all the free width of the row.
        addView(searchEdt, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    @Override
    public void setHint(String hint) {
        searchEdt.setHint(hint);
    }

    public SearchEditText getSearchEdt() {
        return searchEdt;
    }

    public void setOnSearchListener(Activity activity, final SearchListener listener) {
        // Adapts the field's own listener type to SearchListener.executeSearch.
        searchEdt.setOnSearchListener(listener::executeSearch);
        new ScannerUtils(code -> {
            // A null code is ignored; a code the listener declines is written into the field,
            // without running a search.
            if (code != null && !listener.onBarCodeScanned(code)) {
                searchEdt.setText(code);
            }
        }).start(activity);
    }
}
