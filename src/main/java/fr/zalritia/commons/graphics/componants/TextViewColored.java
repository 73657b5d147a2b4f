/*
 * Paints the text on a single rounded GradientDrawable whose fill and outline are set from colour
 * resources. Both setters change that same shape and set it again as the background, so a fill and
 * an outline can be shown together. At construction the fill takes the application colour only
 * when RCCommons has a theme; otherwise no background is set until a setter is called.
 */
package fr.zalritia.commons.graphics.componants;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.graphics.typeface.TypefaceTextView;

/**
 * A text on a rounded shape filled with the application's colour (setSolidColor) and framed by
 * setStrokeColor; both take colour resources.
 */
public class TextViewColored extends TypefaceTextView {

    private final GradientDrawable shape = new GradientDrawable();
    private final int strokeWidth;

    public TextViewColored(Context context) {
        this(context, null);
    }

    public TextViewColored(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // The outline is 2dp rounded to pixels, but never under 1 px. For example, density 1.5
        // gives 3 px and density 0.75 gives round(1.5) = 2 px.
        strokeWidth = Math.max(1, Math.round(2 * density));
        shape.setCornerRadius(8 * density);
        if (RCCommons.getAppTheme() != null) {
            setSolidColor(RCCommons.getColor());
        }
    }

    /**
     * colorResId is a resource id, resolved to a colour for the current context.
     */
    public void setSolidColor(int colorResId) {
        shape.setColor(ContextCompat.getColor(getContext(), colorResId));
        setBackground(shape);
    }

    public void setStrokeColor(int colorResId) {
        shape.setStroke(strokeWidth, ContextCompat.getColor(getContext(), colorResId));
        setBackground(shape);
    }
}
