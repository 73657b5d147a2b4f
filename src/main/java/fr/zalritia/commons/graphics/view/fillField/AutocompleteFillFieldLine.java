package fr.zalritia.commons.graphics.view.fillField;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

import java.util.List;

import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.core.logger.Log_User;

/**
 * A text line that proposes values: onTrigger runs when the field is entered (When.focused) or at
 * each change of the text (When.typed), and may call displaySuggestions; a chosen suggestion
 * becomes the text.
 */
public abstract class AutocompleteFillFieldLine extends TextFillFieldLine {

    public enum When {
        focused,
        typed
    }

    private final When when;
    private ListPopupWindow popup;

    public AutocompleteFillFieldLine(When when, String lib, LINE_STYLE lineStyle, String defaultValue, Log_User.Element element, Object... params) {
        super(lib, lineStyle, defaultValue, element, params);
        this.when = when;
        if (when == When.typed) {
            setOnTextListener(new TextListener() {
                @Override
                public void textChange(String text) {
                    onTrigger();
                }
            });
        }
    }

    /** Looks for suggestions (and shows them with displaySuggestions). */
    public abstract void onTrigger();

    @Override
    protected View initField(LayoutInflater inflater, ViewGroup container) {
        View view = super.initField(inflater, container);
        final View.OnFocusChangeListener purge = editText.getOnFocusChangeListener();
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (purge != null) {
                purge.onFocusChange(v, hasFocus);
            }
            if (hasFocus && when == When.focused) {
                onTrigger();
            }
        });
        return view;
    }

    /** Shows the suggestions under the field; touching one puts it in the field. */
    protected void displaySuggestions(Activity activity, final List<?> suggestions) {
        if (editText == null || suggestions.isEmpty()) {
            return;
        }
        if (popup != null) {
            popup.dismiss();
        }
        popup = new ListPopupWindow(activity);
        popup.setAnchorView(editText);
        popup.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, suggestions));
        popup.setOnItemClickListener((parent, view, position, id) -> {
            setValue(String.valueOf(suggestions.get(position)));
            popup.dismiss();
            callNextFocus();
        });
        popup.show();
    }
}
