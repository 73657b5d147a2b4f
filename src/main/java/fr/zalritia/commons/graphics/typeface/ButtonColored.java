/*
 * A button whose background is a single rounded shape. It is filled with the application colour
 * when a theme is set; otherwise the default background stays until setSolidColor fills the shape.
 */
package fr.zalritia.commons.graphics.typeface;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import fr.zalritia.commons.RCCommons;

/** A button on a rounded background filled with the application's colour, or setSolidColor's. */
public class ButtonColored extends AppCompatButton {

    /**
     * The same shape is reused, so setSolidColor only recolours it.
     */
    private final GradientDrawable shape = new GradientDrawable();

    public ButtonColored(Context context) {
        this(context, null);
    }

    public ButtonColored(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8dp corners in pixels: at density 2 the radius is 16px.
        shape.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
        if (RCCommons.getAppTheme() != null) {
            shape.setColor(ContextCompat.getColor(context, RCCommons.getColor()));
            setBackground(shape);
        }
    }

    /** colorResId: a colour resource. */
    public void setSolidColor(int colorResId) {
        shape.setColor(ContextCompat.getColor(getContext(), colorResId));
        setBackground(shape);
    }
}
