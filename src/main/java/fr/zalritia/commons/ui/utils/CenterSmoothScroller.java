package fr.zalritia.commons.ui.utils;

import android.content.Context;

import androidx.recyclerview.widget.LinearSmoothScroller;

/**
 * Un Smooth Scroller qui place systymétriquement les items qu'il bouge.
 * Utile quand les items n'ont pas tous la même taille
 */
public class CenterSmoothScroller extends LinearSmoothScroller {

    /**
     * Scrolls so that the target item ends up centred in the RecyclerView, whatever the snap
     * preference.
     */
    public CenterSmoothScroller(Context context) {
        super(context);
    }

    @Override
    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
        int boxSpace = boxEnd - boxStart;
        int boxCenter = boxStart + (boxSpace / 2);

        int viewSpace = viewEnd - viewStart;
        int viewCenter = viewStart + (viewSpace / 2);

        // The distance aligns the two centres. For a box from 0 to 1000 and a view from 100 to
        // 300, this is 500 - 200 = 300.
        return boxCenter - viewCenter;
    }
}
