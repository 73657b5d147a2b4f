/*
 * Adapts article categories for a multiple-choice list. Each row is a new checkable text row
 * showing the category's label, indented by its depth and ticked from the category's isSelected
 * flag. Row ids are the category keys.
 */
package fr.zalritia.commons.activities.inventaire;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import fr.zalritia.core.model.MetaFilter.LMBCategArticle;

import java.util.List;
import fr.zalritia.core.interfaces.SimpleBaseAdapter;

/**
 * The article categories an inventory can count, each ticked when it is in the inventory (and
 * indented by its depth).
 */
public class InventaireCategAdapter extends SimpleBaseAdapter<LMBCategArticle> {

    private final Activity activity;
    private final LayoutInflater inflater;

    public InventaireCategAdapter(Activity activity, LayoutInflater inflater, List<LMBCategArticle> categs) {
        super(categs);
        this.activity = activity;
        this.inflater = inflater;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are category keys, so checked ids read from the list are keys, not positions.
        return items.get(position).getKeyValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused; each row is inflated fresh from the platform multiple-choice
        // layout, whose root the cast expects to be a CheckedTextView.
        CheckedTextView view = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        LMBCategArticle categ = items.get(position);
        // Unlike the brand label, this one is read with the activity as context.
        view.setText(categ.getLibelle(activity));
        // The left padding is 24 px per level, counted from one, and a negative depth counts as
        // zero: depth 0 gives 24 px and depth 2 gives 72 px. The other paddings keep the layout's
        // values.
        view.setPadding(24 * (1 + Math.max(0, categ.getProfondeur())), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        view.setChecked(categ.isSelected());
        return view;
    }
}
