/*
 * RecyclerView adapter that shows each chosen option of a basket line as one plain TextView row.
 * It keeps the list it receives as is, so later changes to that list show only after the adapter
 * is notified.
 */
package fr.zalritia.commons.activities.panier;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.core.model.document.DocLineCarac;

import java.util.List;

/**
 * The options chosen on a basket line (characteristic and value), one text row each.
 */
public class OptionCaracAdapter extends RecyclerView.Adapter<OptionCaracAdapter.Holder> {

    private final List<DocLineCarac> options;

    public OptionCaracAdapter(List<DocLineCarac> options) {
        this.options = options;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows are bare TextViews made with the parent's context, and the holder keeps that same
        // view as its text.
        return new Holder(new TextView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        DocLineCarac carac = options.get(position);
        // The characteristic's label prefixes the values only when a characteristic is present:
        // "Taille" with "XL" gives "Taille : XL", otherwise just "XL".
        holder.text.setText((carac.getCarac() != null ? carac.getCarac().getLib() + " : " : "") + carac.getFormattedLibValues());
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(TextView itemView) {
            super(itemView);
            this.text = itemView;
        }
    }
}
