/*
 * An abstract spinner adapter that inflates one text layout for the closed view and another for
 * the drop-down list, and writes getText(position) into the first TextView of each. Subclasses
 * supply getText as well as the item count and the items. StdSpinnerDataDisplayer turns an item
 * into text, writing null as an empty string. Each setter calls notifyDataSetChanged, so the
 * spinner redraws with the new layout or displayer.
 */
package fr.zalritia.commons.graphics.spinners;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.zalritia.commons.R;

/**
 * Base of the spinner adapters: each row is a text layout (base and drop-down layouts can be
 * changed) showing the item through the data displayer (toString by default).
 */
public abstract class LMBAbstractSpinnerAdapter<T> extends BaseAdapter {

    /** How an item is written in the spinner. */
    public static class StdSpinnerDataDisplayer<T> {
        public String dataToString(T data) {
            // Null items show as empty rows rather than the text "null".
            return data == null ? "" : data.toString();
        }
    }

    protected int baseLayoutID = R.layout.spinner_text_16dp;
    protected int dropDownLayoutID = R.layout.spinner_dropdown_text_16dp;
    /**
     * Subclasses may replace it with setSpinnerDataDisplayer to change how items are written.
     */
    protected StdSpinnerDataDisplayer<T> spinnerDataDisplayer = new StdSpinnerDataDisplayer<>();

    public void setBaseLayoutID(int baseLayoutID) {
        this.baseLayoutID = baseLayoutID;
        notifyDataSetChanged();
    }

    public void setDropDownLayoutID(int dropDownLayoutID) {
        this.dropDownLayoutID = dropDownLayoutID;
        notifyDataSetChanged();
    }

    public void setSpinnerDataDisplayer(StdSpinnerDataDisplayer<T> spinnerDataDisplayer) {
        this.spinnerDataDisplayer = spinnerDataDisplayer;
        notifyDataSetChanged();
    }

    /** The text of the row at that position. */
    protected abstract String getText(int position);

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when it moves in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(baseLayoutID, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(dropDownLayoutID, position, convertView, parent);
    }

    private View bind(int layoutId, int position, View convertView, ViewGroup parent) {
        // Inflated fresh on each call; the parent is used for layout params, but the view is not
        // attached to it.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        TextView text = findText(view);
        if (text != null) {
            text.setText(getText(position));
        }
        return view;
    }

    /**
     * A depth-first search in child order, starting with the view itself; it returns null when the
     * layout holds no TextView. AdvancedSpinnerAdapter also uses it as its fallback.
     */
    static TextView findText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
