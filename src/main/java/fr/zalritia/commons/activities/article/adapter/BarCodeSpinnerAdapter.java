package fr.zalritia.commons.activities.article.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The barcodes of an article for label printing: section headers (type 0, in bold) each followed
 * by its barcodes (type 1).
 */
public class BarCodeSpinnerAdapter extends BaseAdapter {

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

    private final List<BarcodeSpinnerModel> barcodes;
    private int baseLayoutID = android.R.layout.simple_spinner_item;

    public BarCodeSpinnerAdapter(List<BarcodeSpinnerModel> barcodes) {
        this.barcodes = barcodes;
    }

    public void setBaseLayoutID(int baseLayoutID) {
        this.baseLayoutID = baseLayoutID;
    }

    @Override
    public int getCount() {
        return barcodes.size();
    }

    @Override
    public BarcodeSpinnerModel getItem(int position) {
        return barcodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(baseLayoutID, parent, false);
        TextView text = view instanceof TextView ? (TextView) view : new TextView(parent.getContext());
        text.setText(barcodes.get(position).lib);
        return text == view ? view : text;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView text = (TextView) LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        BarcodeSpinnerModel model = barcodes.get(position);
        text.setText(model.lib);
        text.setTypeface(null, model.type == 0 ? Typeface.BOLD : Typeface.NORMAL);
        return text;
    }

    @Override
    public boolean isEnabled(int position) {
        return barcodes.get(position).type != 0;
    }
}
