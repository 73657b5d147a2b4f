package fr.zalritia.commons.graphics.typeface;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import fr.zalritia.commons.RCCommons;

/**
 * An ImageView whose image is drawn in one colour: the application's colour unless another is set
 * (setColor: a colour value, setColorId: a colour resource).
 */
public class ImageViewColored extends AppCompatImageView {

    private int color;
    private boolean colorSet;

    public ImageViewColored(Context context) {
        this(context, null);
    }

    public ImageViewColored(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (RCCommons.getAppTheme() != null) {
            setColorId(RCCommons.getColor());
        }
    }

    public void setColor(int color) {
        this.color = color;
        this.colorSet = true;
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public void setColorId(int colorResId) {
        setColor(ContextCompat.getColor(getContext(), colorResId));
    }

    public int getColor() {
        return color;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (colorSet) {
            setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Shows the drawable in that colour resource. */
    public void setImageDrawable(Drawable drawable, int colorResId) {
        setImageDrawable(drawable);
        setColorId(colorResId);
    }

    /** Fills the background shape (or the whole background) with the colour resource (callers also hand in a colour itself). */
    public void setSolidColorId(int colorResId) {
        int solid;
        try {
            solid = ContextCompat.getColor(getContext(), colorResId);
        } catch (android.content.res.Resources.NotFoundException colour) {
            solid = colorResId;
        }
        Drawable background = getBackground();
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background.mutate()).setColor(solid);
        } else {
            setBackgroundColor(solid);
        }
    }
}
