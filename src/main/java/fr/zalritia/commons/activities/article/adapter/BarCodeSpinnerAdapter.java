/*
 * Spinner adapter over a list of BarcodeSpinnerModel. The closed spinner shows the label in the
 * base layout, which setBaseLayoutID can change. The open list shows headers in bold and does not
 * let them be selected. toString returns the label, so code that prints an item gets its text.
 */
package fr.zalritia.commons.activities.article.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import fr.zalritia.core.interfaces.SimpleBaseAdapter;

/**
 * The barcodes of an article for label printing: section headers (type 0, in bold) each followed
 * by its barcodes (type 1).
 */
public class BarCodeSpinnerAdapter extends SimpleBaseAdapter<BarCodeSpinnerAdapter.BarcodeSpinnerModel> {

    public static class BarcodeSpinnerModel {
        public final String lib;
        /** 0 for a section header, 1 for a barcode. */
        public final int type;

        public BarcodeSpinnerModel(String lib, int type) {
            this.lib = lib;
            this.type = type;
        }

        @Override
        public String toString() {
            return lib;
        }
    }

    /**
     * Layout of the closed spinner; it defaults to the platform's simple spinner item.
     */
    private int baseLayoutID = android.R.layout.simple_spinner_item;

    public BarCodeSpinnerAdapter(List<BarcodeSpinnerModel> barcodes) {
        super(barcodes);
    }

    public void setBaseLayoutID(int baseLayoutID) {
        this.baseLayoutID = baseLayoutID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is never reused.
        View view = LayoutInflater.from(parent.getContext()).inflate(baseLayoutID, parent, false);
        // When the root of the base layout is not a TextView, a new bare TextView is filled and
        // returned in its place, and the inflated view is dropped.
        TextView text = view instanceof TextView ? (TextView) view : new TextView(parent.getContext());
        text.setText(items.get(position).lib);
        return text == view ? view : text;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView text = (TextView) LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        BarcodeSpinnerModel model = items.get(position);
        text.setText(model.lib);
        // The typeface is set in both cases, so barcode rows get NORMAL explicitly.
        text.setTypeface(null, model.type == 0 ? Typeface.BOLD : Typeface.NORMAL);
        return text;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers (type 0) cannot be picked in the drop-down, and any other type can.
        return items.get(position).type != 0;
    }
}
