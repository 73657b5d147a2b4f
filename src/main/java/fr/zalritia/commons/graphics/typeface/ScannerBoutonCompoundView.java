/*
 * An image view showing the grey camera icon, made clickable so that it takes touches even before
 * a click listener is set.
 */
package fr.zalritia.commons.graphics.typeface;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import fr.zalritia.commons.R;

/** The button that starts a camera scan (a camera icon). */
public class ScannerBoutonCompoundView extends AppCompatImageView {

    public ScannerBoutonCompoundView(Context context) {
        this(context, null);
    }

    public ScannerBoutonCompoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.photo_camera_grey);
        setClickable(true);
    }
}
