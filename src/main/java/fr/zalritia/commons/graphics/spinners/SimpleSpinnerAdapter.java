/*
 * Backs a spinner with a copy of the caller's list, showing each item as the text from
 * getTextBaseView. Layouts, label gravity and popup background are set through the setters before
 * build, which applies the background and attaches the adapter. getView and getDropDownView both
 * go through bind and differ only in the layout they use.
 */
package fr.zalritia.commons.graphics.spinners;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import fr.zalritia.commons.R;

/**
 * Adapter that fills its spinner (build) with items written by toString, in the base and
 * drop-down layouts and with the label gravity of its Config.
 */
public class SimpleSpinnerAdapter extends BaseAdapter {

    /** An item of the spinner: its toString is the label. */
    public interface SpinnerItem {
    }

    /**
     * Display options read at each bind; labelGravity defaults to start and vertically centred.
     */
    public static class Config {
        public int labelGravity = Gravity.START | Gravity.CENTER_VERTICAL;
    }

    /** A selection listener that only needs the chosen position. */
    public static abstract class SimpleSelectedItemSelected implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Passes only the position on to the subclass's callback.
            onItemSelected(position);
        }

        /**
         * Nothing happens when the selection is cleared.
         */
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        protected abstract void onItemSelected(int position);
    }

    protected final LayoutInflater inflater;
    protected final Spinner spinner;
    protected List items;
    private Config config = new Config();
    private int baseLayoutID = R.layout.spinner_text_16dp;
    private int dropDownLayoutID = R.layout.spinner_dropdown_text_16dp;
    /**
     * 0 means no popup background, as build checks.
     */
    private int popupBackgroundID;

    public SimpleSpinnerAdapter(LayoutInflater inflater, Spinner spinner, List<?> items) {
        this.inflater = inflater;
        this.spinner = spinner;
        // The list is copied, so later changes to the caller's list do not reach the spinner until
        // setItems is called.
        this.items = new ArrayList<>(items);
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public void setBaseLayoutID(int baseLayoutID) {
        this.baseLayoutID = baseLayoutID;
    }

    public void setDropDownLayoutID(int dropDownLayoutID) {
        this.dropDownLayoutID = dropDownLayoutID;
    }

    public void setPopupBackgroundID(int popupBackgroundID) {
        this.popupBackgroundID = popupBackgroundID;
    }

    public void setItems(List<?> items) {
        this.items = new ArrayList<>(items);
        // Tells the spinner to redraw from the new copy.
        notifyDataSetChanged();
    }

    /** Hands this adapter to the spinner, with the popup background if one was set. */
    public void build() {
        // This is read only here, so a setPopupBackgroundID call after build does not reach the
        // spinner.
        if (popupBackgroundID != 0) {
            spinner.setPopupBackgroundResource(popupBackgroundID);
        }
        spinner.setAdapter(this);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(baseLayoutID, position, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(dropDownLayoutID, position, parent);
    }

    protected Context getContext() {
        return inflater.getContext();
    }

    /** The text an item shows, in the spinner and in its list. */
    protected String getTextBaseView(Object object) {
        return String.valueOf(object);
    }

    private View bind(int layoutId, int position, ViewGroup parent) {
        // convertView is ignored, so every call inflates a new view.
        View view = inflater.inflate(layoutId, parent, false);
        TextView text = LMBAbstractSpinnerAdapter.findText(view);
        // If findText finds no text view in the layout, the view is returned without a label.
        if (text != null) {
            text.setText(getTextBaseView(items.get(position)));
            text.setGravity(config.labelGravity);
        }
        return view;
    }
}
