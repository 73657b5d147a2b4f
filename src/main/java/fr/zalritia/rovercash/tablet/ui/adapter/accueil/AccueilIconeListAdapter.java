/*
 * Adapter whose items are read once, in the constructor, from PanierShortCut.get(). Each row is
 * built in getView, and its click is forwarded to the shortcut together with the shared displayer.
 */
package fr.zalritia.rovercash.tablet.ui.adapter.accueil;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.zalritia.commons.activities.panier.shortcuts.PanierShortCut;
import fr.zalritia.commons.activities.panier.shortcuts.ShortCutsDisplayer;

import fr.zalritia.core.interfaces.SimpleBaseAdapter;

/**
 * The home's shortcuts (PanierShortCut.get()), one line each with its icon and label; touching a
 * line runs the shortcut through the displayer.
 */
public class AccueilIconeListAdapter extends SimpleBaseAdapter<PanierShortCut> {

    private final Activity activity;
    private final ShortCutsDisplayer displayer;

    public AccueilIconeListAdapter(Activity activity, ShortCutsDisplayer displayer) {
        super(PanierShortCut.get());
        this.activity = activity;
        this.displayer = displayer;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView line = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        final PanierShortCut shortCut = getItem(position);
        line.setText(shortCut.getLib());
        // The icon goes on the left at its intrinsic size. Text, icon and click handler are all
        // set again on each call, because a recycled row still carries the previous shortcut's.
        line.setCompoundDrawablesWithIntrinsicBounds(shortCut.getDrawable(activity), null, null, null);
        line.setPadding(16, 16, 16, 16);
        line.setOnClickListener(v -> shortCut.onClick(displayer));
        return line;
    }
}
