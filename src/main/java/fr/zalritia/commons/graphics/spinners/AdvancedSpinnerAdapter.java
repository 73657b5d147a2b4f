/*
 * A spinner adapter over a list held by SimpleBaseAdapter, with two texts for each item supplied
 * by ConfigureSpinnerInterface: one for the closed spinner and one for the open list. Each view is
 * inflated from its layout, and the text goes into the text view with the given id, or into the
 * first TextView found when the id is 0 or not in the layout. The adapter is attached to the
 * spinner only when build is called.
 */
package fr.zalritia.commons.graphics.spinners;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import fr.zalritia.commons.R;
import fr.zalritia.core.interfaces.SimpleBaseAdapter;

/**
 * Adapter whose base view and drop-down rows are written by a ConfigureSpinnerInterface, each in
 * its layout and text view; build hands it to the spinner.
 */
public class AdvancedSpinnerAdapter<T> extends SimpleBaseAdapter<T> {

    public interface ConfigureSpinnerInterface<T> {
        String getStringForDropDown(T object);

        String getStringForBaseView(T object);
    }

    private final LayoutInflater inflater;
    private final Spinner spinner;
    private final ConfigureSpinnerInterface<T> configure;
    private int baseLayout = R.layout.spinner_text_16dp;
    /**
     * 0 means no id was given, so bind searches for the first TextView instead.
     */
    private int baseTextId;
    private int dropdownLayout = R.layout.spinner_dropdown_text_16dp;
    private int dropdownTextId;

    public AdvancedSpinnerAdapter(LayoutInflater inflater, Spinner spinner, List<T> items, ConfigureSpinnerInterface<T> configure) {
        super(items);
        this.inflater = inflater;
        this.spinner = spinner;
        this.configure = configure;
    }

    /**
     * Nothing is refreshed here; the new layout is used the next time the spinner asks for views.
     */
    public void setBaseLayout(int layoutId, int textId) {
        baseLayout = layoutId;
        baseTextId = textId;
    }

    public void setDropdownLayout(int layoutId, int textId) {
        dropdownLayout = layoutId;
        dropdownTextId = textId;
    }

    public void build() {
        spinner.setAdapter(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused: a new view is inflated on each call.
        return bind(baseLayout, baseTextId, configure.getStringForBaseView(getItem(position)), parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(dropdownLayout, dropdownTextId, configure.getStringForDropDown(getItem(position)), parent);
    }

    private View bind(int layoutId, int textId, String text, ViewGroup parent) {
        View view = inflater.inflate(layoutId, parent, false);
        // findViewById gives null when the id is not in the layout, which also leads to the search
        // below.
        TextView textView = textId != 0 ? (TextView) view.findViewById(textId) : null;
        if (textView == null) {
            textView = LMBAbstractSpinnerAdapter.findText(view);
        }
        if (textView != null) {
            textView.setText(text);
        }
        return view;
    }
}
