/*
 * Adapts brands for a multiple-choice list. Each row is a new checkable text row showing the
 * brand's label and ticked from the brand's own isSelected flag. Row ids are the brand keys.
 */
package fr.zalritia.commons.activities.inventaire;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import fr.zalritia.core.model.MetaFilter.LMBConstructeur;

import java.util.List;
import fr.zalritia.core.interfaces.SimpleBaseAdapter;

/**
 * The brands an inventory can count, each ticked when all its articles are in the inventory.
 */
public class InventaireBrandAdapter extends SimpleBaseAdapter<LMBConstructeur> {

    private final Activity activity;
    private final LayoutInflater inflater;

    public InventaireBrandAdapter(Activity activity, LayoutInflater inflater, List<LMBConstructeur> brands) {
        super(brands);
        this.activity = activity;
        this.inflater = inflater;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the brand's key value, so list code that reads checked ids gets brand
        // keys, not positions.
        return items.get(position).getKeyValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a fresh row. The cast relies on the root
        // of the platform multiple-choice layout being a CheckedTextView.
        CheckedTextView view = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        LMBConstructeur brand = items.get(position);
        view.setText(brand.getLibelle());
        // The tick mirrors the model flag, so changing what is ticked means changing isSelected
        // and then refreshing the list.
        view.setChecked(brand.isSelected());
        return view;
    }
}
