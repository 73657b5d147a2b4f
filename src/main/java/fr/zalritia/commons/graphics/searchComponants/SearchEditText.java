/*
 * A single-line field whose keyboard action runs search(). search() logs the text through Log_User
 * when an element was set, then hands the text to the listener. Keys can also be caught before the
 * keyboard sees them, by an OnKeyPreIme set through setOnKeyPreIme.
 */
package fr.zalritia.commons.graphics.searchComponants;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

import fr.zalritia.core.logger.Log_User;

/**
 * A search field: the keyboard's search / done / enter key runs the search listener with the text
 * (logged as the element given).
 */
public class SearchEditText extends AppCompatEditText implements KeyPreImeListener {

    public interface SearchListener {
        void searchToExecute(String query);
    }

    private SearchListener searchListener;
    private OnKeyPreIme onKeyPreIme;
    private Log_User.Element element;
    private Object[] params;

    public SearchEditText(Context context) {
        this(context, null);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        setOnEditorActionListener((v, actionId, event) -> {
            // Only the key-down of Enter counts, so one press and release runs the search once.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || enter) {
                search();
                // Returning true consumes the action, so the keyboard does nothing more with it.
                return true;
            }
            return false;
        });
    }

    public void setOnSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    public void setLogUserParams(Log_User.Element element, Object... params) {
        // params are passed, as given, to Log_User.logSaisie on every search.
        this.element = element;
        this.params = params;
    }

    /** Runs the search with the text typed. */
    public void search() {
        // With no text an empty string is used, so the listener never receives null.
        String query = getText() == null ? "" : getText().toString();
        if (element != null) {
            Log_User.logSaisie(element, query, params);
        }
        if (searchListener != null) {
            searchListener.searchToExecute(query);
        }
    }

    @Override
    public void setOnKeyPreIme(OnKeyPreIme onKeyPreIme) {
        this.onKeyPreIme = onKeyPreIme;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The listener gets the first look at the key. True consumes it; otherwise the field's
        // normal handling runs.
        if (onKeyPreIme != null && onKeyPreIme.onKeyPreIme(keyCode, event)) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
