/*
 * Binds a list of article filters to rows that each hold a checkbox and an upper-cased label, and
 * keeps each filter's selected flag in step with its checkbox. Both the checkbox and the whole row
 * react to clicks. Either path writes the new state into the filter, refreshes the row's Appium
 * test id and notifies the OnFiltreChecked callback.
 */
package fr.zalritia.commons.graphics.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.componants.BigCheckbox;
import fr.zalritia.core.model.MetaFilter.LMBArticleFilter;

import java.util.List;

public class FiltresAdapter extends BaseAdapter {
    private List<LMBArticleFilter> lstFiltres;
    private LayoutInflater inflater;
    private OnFiltreChecked onFiltreChecked;

    public FiltresAdapter(Context context, List<LMBArticleFilter> lst, OnFiltreChecked onFiltreChecked) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.lstFiltres = lst;
        this.onFiltreChecked = onFiltreChecked;
    }

    public int getCount() {
        return lstFiltres.size();
    }

    public LMBArticleFilter getItem(int position) {
        return lstFiltres.get(position);
    }

    /**
     * The row id is the filter's own id, not its position.
     */
    public long getItemId(int position) {
        return lstFiltres.get(position).getId();
    }

    public View getView(final int position, View view, ViewGroup parent) {
        FiltreHolder holder;
        // A view without a holder tag is inflated fresh; otherwise the recycled view's holder is
        // reused.
        if (view == null || view.getTag() == null) {
            view = inflater.inflate(R.layout.marque_filtre_adapter, parent, false);
            holder = new FiltreHolder();
            holder.view = view;
            holder.chk = view.findViewById(R.id.marque_check);
            holder.lib = (TextView) view.findViewById(R.id.marque_libelle);
            view.setTag(holder);
        } else {
            holder = (FiltreHolder) view.getTag();
        }
        holder.chk.setChecked(lstFiltres.get(position).isSelected());
        holder.lib.setText(lstFiltres.get(position).getLibelle().toUpperCase());
        // Listeners are set again on every bind, so a recycled row reports the position it now
        // shows, not the one it was built for.
        holder.chk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The state is read as the checkbox reports it at click time, while the row
                // listener below flips it by hand.
                boolean checked = holder.chk.isChecked();
                Appium.setId(holder.view, Appium.AppiumId.CATALOGUE_FILTRE_ITEM, FiltresAdapter.this.lstFiltres.get(position).getLibelle() + (checked ? "_on" : "_off"));
                FiltresAdapter.this.onFiltreChecked(position, checked);
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean checked = !holder.chk.isChecked();
                holder.chk.setChecked(checked);
                Appium.setId(holder.view, Appium.AppiumId.CATALOGUE_FILTRE_ITEM, FiltresAdapter.this.lstFiltres.get(position).getLibelle() + (checked ? "_on" : "_off"));
                FiltresAdapter.this.onFiltreChecked(position, checked);
            }
        });
        // The test id gets the label, not upper-cased, plus _on or _off; a selected filter
        // labelled Rouge gives Rouge_on.
        Appium.setId(view, Appium.AppiumId.CATALOGUE_FILTRE_ITEM, lstFiltres.get(position).getLibelle() + (holder.chk.isChecked() ? "_on" : "_off"));
        return view;
    }

    /**
     * The model is updated before the callback runs, so the callback sees the filter already
     * marked with the new state.
     */
    private void onFiltreChecked(int position, boolean check) {
        lstFiltres.get(position).setSelected(check);
        onFiltreChecked.onChecked(check, lstFiltres.get(position));
    }


    private class FiltreHolder {
        View view;
        BigCheckbox chk;
        TextView lib;
    }

    public interface OnFiltreChecked {
        void onChecked(boolean isChecked, LMBArticleFilter filter);
    }
}
