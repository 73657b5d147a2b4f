/*
 * Builds a row of NB_STARS ImageViews in a LinearLayout: the first nbFull show fullStar and the
 * rest show emptyStar. The shorter constructor loads the two drawables from the star_empty and
 * star_full resources. createView clears the container first, so calling it again redraws the row
 * rather than adding to it.
 */
package fr.zalritia.commons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

/** Draws a mark out of five as five stars, the first ones full, in the given container. */
public class StarDisplayer {

    public static final int NB_STARS = 5;

    private final Context context;
    private final LinearLayout container;
    private final Drawable emptyStar;
    private final Drawable fullStar;
    private final int nbFull;

    public StarDisplayer(Context context, LinearLayout container, int nbFull) {
        this(context, container, ContextCompat.getDrawable(context, R.drawable.star_empty),
                ContextCompat.getDrawable(context, R.drawable.star_full), nbFull);
    }

    public StarDisplayer(Context context, LinearLayout container, Drawable emptyStar, Drawable fullStar, int nbFull) {
        this.context = context;
        this.container = container;
        this.emptyStar = emptyStar;
        this.fullStar = fullStar;
        this.nbFull = nbFull;
    }

    public void createView() {
        container.removeAllViews();
        // Converts 20 dp to pixels and rounds: on a screen with density 2.0, each star is 40 by 40
        // px.
        int size = Math.round(20 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < NB_STARS; i++) {
            ImageView star = new ImageView(context);
            // An nbFull of 3 gives full, full, full, empty, empty; 0 or less gives five empty
            // stars, and 5 or more gives five full ones. The same Drawable instance is shared by
            // several views.
            star.setImageDrawable(i < nbFull ? fullStar : emptyStar);
            container.addView(star, new LinearLayout.LayoutParams(size, size));
        }
    }
}
