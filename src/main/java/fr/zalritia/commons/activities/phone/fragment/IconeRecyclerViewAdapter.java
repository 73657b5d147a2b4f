/*
 * Shows the basket's shortcuts on the phone as a RecyclerView of icon-and-label cells. The
 * constructor takes the shortcut list once from PanierShortCut.get(). Binding shows each
 * shortcut's label with its drawable above it, and a tap calls the shortcut's onClick with the
 * ShortCutsDisplayer given by the screen.
 */
package fr.zalritia.commons.activities.phone.fragment;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.commons.activities.panier.shortcuts.PanierShortCut;
import fr.zalritia.commons.activities.panier.shortcuts.ShortCutsDisplayer;

import java.util.List;

/**
 * The basket's shortcuts on the phone (PanierShortCut: card balance, return, coupon, articles...),
 * one icon with its label each; a tap runs the shortcut.
 */
public class IconeRecyclerViewAdapter extends RecyclerView.Adapter<IconeRecyclerViewAdapter.Holder> {

    private final Activity activity;
    private final ShortCutsDisplayer displayer;
    private final List<PanierShortCut> shortCuts;

    public IconeRecyclerViewAdapter(Activity activity, ShortCutsDisplayer displayer) {
        this.activity = activity;
        this.displayer = displayer;
        // The list is taken only here, so the adapter shows the shortcuts returned at
        // construction.
        this.shortCuts = PanierShortCut.get();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(activity);
        view.setGravity(Gravity.CENTER);
        // Padding values are in pixels, so the spacing differs across screen densities.
        view.setPadding(16, 8, 16, 8);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final PanierShortCut shortCut = shortCuts.get(position);
        holder.text.setText(shortCut.getLib());
        // Only the top drawable is set, which puts each icon above its label.
        holder.text.setCompoundDrawablesWithIntrinsicBounds(null, shortCut.getDrawable(activity), null, null);
        // The displayer passed to the constructor is what every shortcut acts on.
        holder.text.setOnClickListener(v -> shortCut.onClick(displayer));
    }

    @Override
    public int getItemCount() {
        return shortCuts.size();
    }

    /**
     * The whole cell is a TextView, so the holder keeps that view as its only reference.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(TextView itemView) {
            super(itemView);
            this.text = itemView;
        }
    }
}
