package fr.zalritia.commons.activities.inventaire;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import fr.zalritia.core.model.MetaFilter.LMBConstructeur;

import java.util.List;

/**
 * The brands an inventory can count, each ticked when all its articles are in the inventory.
 */
public class InventaireBrandAdapter extends BaseAdapter {

    private final Activity activity;
    private final LayoutInflater inflater;
    private final List<LMBConstructeur> brands;

    public InventaireBrandAdapter(Activity activity, LayoutInflater inflater, List<LMBConstructeur> brands) {
        this.activity = activity;
        this.inflater = inflater;
        this.brands = brands;
    }

    @Override
    public int getCount() {
        return brands.size();
    }

    @Override
    public LMBConstructeur getItem(int position) {
        return brands.get(position);
    }

    @Override
    public long getItemId(int position) {
        return brands.get(position).getKeyValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        LMBConstructeur brand = brands.get(position);
        view.setText(brand.getLibelle());
        view.setChecked(brand.isSelected());
        return view;
    }
}
