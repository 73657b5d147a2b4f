/*
 * Builds a search field inside a caller-supplied container. init inflates the layout, wires the
 * text watcher, editor action handler, clear button and optional scan button, then replaces the
 * container's children with it. init must run before getText, setText, clearSearch or
 * getSearchEdt, because it is the only place searchEdt and clearSearch are assigned. The keyboard
 * action hides the keyboard and passes the current text to launchSearch. The clear button empties
 * the field and calls onSearchCleared. The catchEvents flag lets a programmatic setText suppress
 * the next search.
 */
package fr.zalritia.commons.graphics.componants;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.barcode.BarCodeListener;

import org.apache.commons.lang3.StringUtils;

public class SearchBar {

    private Activity activity;

    private ViewGroup container;

    private SearchListener listener;

    private String hint;
    private boolean showBarCode;

    /**
     * When false, the next editor action is consumed without searching and the flag goes back to
     * true; it starts true, so the first action searches.
     */
    private boolean catchEvents = true;

    /**
     * Leaves showBarCode false, so init hides the scan button.
     */
    public SearchBar(Activity _activity, ViewGroup _container, String _hint, SearchListener _listener){
        activity = _activity;
        container = _container;
        hint = _hint;
        listener = _listener;
    }

    public SearchBar(Activity _activity, ViewGroup _container, String _hint, boolean showBarCode,SearchListener _listener){
        activity = _activity;
        container = _container;
        hint = _hint;
        this.showBarCode = showBarCode;
        listener = _listener;
    }

    public String getText(){
        return searchEdt.getText().toString();
    }

    private EditText searchEdt;

    public EditText getSearchEdt() {
        return searchEdt;
    }

    private View clearSearch;

    /**
     * Passing false arms the flag, so the very next editor action is swallowed. The flag stays
     * false until such an action arrives, whatever text is typed in between.
     */
    public void setText(String text, boolean _catchEvents) {
        searchEdt.setText(text);
        catchEvents = _catchEvents;
    }

    public void clearSearch() {
        setText("", false);
    }

    private View.OnClickListener onClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Emptying the text makes the watcher set the button INVISIBLE first; the GONE below
            // then also removes it from layout until text is typed again.
            setText("", false);
            listener.onSearchCleared();
            clearSearch.setVisibility(View.GONE);
        }
    };


    private View.OnClickListener barcodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ScannerUtils.startCamera(activity, new BarCodeListener() {
                @Override
                public void onBarCodeScanned(String barcode) {
                }
            });
        }
    };

    public void init() {
        // With a null parent, layout parameters on the inflated root are not applied here; the
        // view is attached to the container at the end of init.
        LinearLayout view = (LinearLayout) this.activity.getLayoutInflater().inflate(R.layout.graphic_componant_searchbar, null, false);
        searchEdt = (EditText) view.findViewById(R.id.filter_search);
        searchEdt.setHint(hint);
        searchEdt.addTextChangedListener(this.searchTextWatcher);
        searchEdt.setOnEditorActionListener(this.searchBarEditorActionListener);

        clearSearch = view.findViewById(R.id.clearSearch);
        clearSearch.setOnClickListener(onClearListener);
        if(showBarCode) {
            View bar_code_scan = view.findViewById(R.id.search_bar_code_scan);
            bar_code_scan.setOnClickListener(barcodeListener);
        } else {
            View bar_code_scan = view.findViewById(R.id.search_bar_code_scan);
            bar_code_scan.setVisibility(View.GONE);
        }

        // Clearing the container first means calling init again replaces the bar instead of adding
        // a second one.
        container.removeAllViews();
        container.addView(view);
    }


    private final TextView.OnEditorActionListener searchBarEditorActionListener
            = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if(!catchEvents) {
                catchEvents = true;
                return true;
            }
            // A key press delivers both a down and an up event; returning false for anything but
            // down means one press searches once. A null event, as sent by soft-keyboard action
            // buttons, also searches.
            if(event != null && event.getAction() != KeyEvent.ACTION_DOWN){
                return false;
            }
            KeyboardUtils.hideKeyboard(activity, searchEdt);
            listener.launchSearch(getText());

            // The field is emptied only when a key event triggered the search; a search from a
            // null-event action keeps the typed text.
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                    ) {
                searchEdt.setText("");
            }
            return true;
        }
    };

    private final TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            // isNotBlank treats whitespace-only text as empty, so typing only spaces does not
            // reveal the clear button.
            if (StringUtils.isNotBlank(searchEdt.getText().toString())) {
                clearSearch.setVisibility(View.VISIBLE);
            } else {
                clearSearch.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

    };

    public interface SearchListener {
        void launchSearch(String search);
        void onSearchCleared();
        void onBarCodeScanned(String barcode);
    }
}
