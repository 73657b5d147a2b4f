/*
 * Adapter for the home's category list that keeps the id of the selected category. Each row is a
 * padded TextView. A touch updates that id and redraws the list before the listener runs, so the
 * highlight moves even if the listener does nothing with it.
 */
package fr.zalritia.rovercash.tablet.ui.adapter.accueil;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.RCCommons;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;

import java.util.List;
import fr.zalritia.core.interfaces.SimpleBaseAdapter;

/**
 * The home's categories, one line each; the selected one is shown in the theme colour, and
 * touching a line selects it and tells the listener.
 */
public class AccueilCategListAdapter extends SimpleBaseAdapter<LMBCategArticle> {

    public interface OnClickCateg {
        void onClickCateg(LMBCategArticle categ);
    }

    private final Activity activity;
    private final OnClickCateg listener;
    /**
     * Compared with each category's key value in getView; changed by setSelectedCategId or by a
     * touch on a row.
     */
    private long selectedCategId;

    public AccueilCategListAdapter(Activity activity, List<LMBCategArticle> categs, LayoutInflater inflater, long selectedCategId, OnClickCateg listener) {
        super(categs);
        this.activity = activity;
        this.selectedCategId = selectedCategId;
        this.listener = listener;
    }

    public void setSelectedCategId(long selectedCategId) {
        this.selectedCategId = selectedCategId;
        // Redraws the rows so the old highlight is cleared and the new one is drawn.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getKeyValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when it is a TextView, so every visual property, including the
        // background, is set again below for each position.
        TextView line = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        final LMBCategArticle categ = getItem(position);
        line.setText(categ.getLibelle(activity));
        line.setPadding(16, 16, 16, 16);
        boolean selected = categ.getKeyValue() == selectedCategId;
        // Colour 0 is fully transparent, which clears a highlight left on a recycled row.
        line.setBackgroundColor(selected ? ContextCompat.getColor(activity, RCCommons.getColor()) : 0);
        line.setOnClickListener(v -> {
            selectedCategId = categ.getKeyValue();
            notifyDataSetChanged();
            listener.onClickCateg(categ);
        });
        return line;
    }
}
