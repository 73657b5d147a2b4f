/*
 * A RelativeLayout whose background becomes the application colour when an application theme is
 * set; otherwise its own background is left as it is.
 */
package fr.zalritia.commons.graphics.typeface;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.RCCommons;

/** A RelativeLayout on the application's colour. */
public class RelativeLayoutColored extends RelativeLayout {

    public RelativeLayoutColored(Context context) {
        this(context, null);
    }

    public RelativeLayoutColored(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (RCCommons.getAppTheme() != null) {
            setBackgroundColor(ContextCompat.getColor(context, RCCommons.getColor()));
        }
    }
}
