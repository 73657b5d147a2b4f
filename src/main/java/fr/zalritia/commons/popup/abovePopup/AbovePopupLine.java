/*
 * Describes one row of an AbovePopup: each row carries the action to run when tapped and builds
 * its own view. Basic rows inflate the option_above_popup_line layout and display a single text.
 */
package fr.zalritia.commons.popup.abovePopup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;

public abstract class AbovePopupLine {
    private AbovePopupLink listener;

    public AbovePopupLine(AbovePopupLink listener) {
        this.listener = listener;
    }

    public AbovePopupLink getListener() {
        return listener;
    }

    public abstract View getView(ViewGroup parent);

    public static class Basic extends AbovePopupLine{
        private String text;

        public Basic(String text, AbovePopupLink listener) {
            super(listener);
            this.text = text;
        }

        /**
         * The view is inflated with no parent, and AbovePopup's adapter caches it, so this runs
         * once per row for each shown popup.
         */
        @Override
        public View getView(ViewGroup parent) {LinearLayout convertView = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.option_above_popup_line, null, false);
            // For text "Delete" the description becomes "option_above_popup_line_Delete", giving
            // each row a distinct description.
            convertView.setContentDescription("option_above_popup_line_" + text);
            ((TextView) convertView.findViewById(R.id.text)).setText(text);
            return convertView;
        }
    }
}
