/*
 * An edit text whose background, a white shape with 5dp corners, is applied only when
 * setStrokeColor first sets its border; until then the default background remains.
 */
package fr.zalritia.commons.graphics.typeface;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

/** An EditText framed by a rounded border whose colour setStrokeColor changes (red on error). */
public class EditTextColored extends AppCompatEditText {

    private final GradientDrawable shape = new GradientDrawable();
    private final int strokeWidth;

    public EditTextColored(Context context) {
        this(context, null);
    }

    public EditTextColored(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // A 1dp border rounded to whole pixels and never thinner than 1px: density 0.75 gives 1,
        // density 2.625 gives 3.
        strokeWidth = Math.max(1, Math.round(density));
        shape.setCornerRadius(5 * density);
        shape.setColor(0xFFFFFFFF);
    }

    /** colorResId: a colour resource. */
    public void setStrokeColor(int colorResId) {
        shape.setStroke(strokeWidth, ContextCompat.getColor(getContext(), colorResId));
        setBackground(shape);
    }
}
