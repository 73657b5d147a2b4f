/*
 * RecyclerView adapter that shows a list of strings, one plain TextView row each. It keeps the
 * list it receives as is, so later changes show only after the adapter is notified.
 */
package fr.zalritia.commons.activities.panier;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The contents of a pack (menu) line of the basket, one text row each.
 */
public class PackAdapter extends RecyclerView.Adapter<PackAdapter.Holder> {

    private final List<String> contents;

    public PackAdapter(List<String> contents) {
        this.contents = contents;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each row is a TextView created in code with the parent's context, with no layout
        // resource.
        return new Holder(new TextView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // Binding only replaces the text, so a recycled row shows its new string and nothing
        // stale.
        holder.text.setText(contents.get(position));
    }

    @Override
    public int getItemCount() {
        // The count reads the live list on each call.
        return contents.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(TextView itemView) {
            super(itemView);
            this.text = itemView;
        }
    }
}
