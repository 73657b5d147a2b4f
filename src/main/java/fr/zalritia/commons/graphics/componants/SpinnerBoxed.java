/*
 * A spinner whose background is replaced, when it is built, by a rounded white box with a grey
 * outline.
 */
package fr.zalritia.commons.graphics.componants;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

import fr.zalritia.commons.R;

/** A spinner drawn in a rounded grey box. */
public class SpinnerBoxed extends AppCompatSpinner {

    public SpinnerBoxed(Context context) {
        this(context, null);
    }

    public SpinnerBoxed(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after super, so it overrides any background given in the XML attributes.
        setBackgroundResource(R.drawable.dr_transparent_contour_rounded_grey_5_background_white);
    }
}
