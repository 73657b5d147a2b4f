/*
 * Shows a list of serial strings, one simple_list_item_1 row each, and reports the touched serial
 * to an OnClickItem. setSerials replaces the whole list, copying the given items and redrawing
 * every row.
 */
package fr.zalritia.commons.activities.popup.serial;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The serial numbers of the article still available in stock that match the search; a touch on
 * one selects it.
 */
public class SearchSerialAdapter extends RecyclerView.Adapter<SearchSerialAdapter.SerialViewHolder> {

    public interface OnClickItem {
        void onSelectSerial(String serial);
    }

    /**
     * Owned list filled by copying, so later changes to the caller's list do not reach the rows.
     */
    private final List<String> serials = new ArrayList<>();
    private final OnClickItem onClickItem;

    public SearchSerialAdapter(List<String> serials, OnClickItem onClickItem) {
        this.onClickItem = onClickItem;
        setSerials(serials);
    }

    /**
     * Null leaves the list empty; a full refresh is used because the whole content is replaced.
     */
    public void setSerials(List<String> newSerials) {
        serials.clear();
        if (newSerials != null) {
            serials.addAll(newSerials);
        }
        notifyDataSetChanged();
    }

    /**
     * The live list, not a copy: editing it skips notifyDataSetChanged, and
     * setSerials(getSerials()) would clear it before copying, so pass a copy.
     */
    public List<String> getSerials() {
        return serials;
    }

    @NonNull
    @Override
    public SerialViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new SerialViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SerialViewHolder holder, int position) {
        // The serial is captured at bind time, so a click reports the text shown in this row.
        final String serial = serials.get(position);
        holder.text.setText(serial);
        holder.itemView.setOnClickListener(v -> {
            if (onClickItem != null) {
                onClickItem.onSelectSerial(serial);
            }
        });
    }

    @Override
    public int getItemCount() {
        return serials.size();
    }

    static class SerialViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        /**
         * text1 is the TextView of the android.R.layout.simple_list_item_1 row.
         */
        SerialViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(android.R.id.text1);
        }
    }
}
