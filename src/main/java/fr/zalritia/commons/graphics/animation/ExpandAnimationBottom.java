/*
 * An Animation that moves a view by changing one margin of its MarginLayoutParams: the bottom
 * margin, or a side margin when horizontal is set. The constructor reads whether the view is shown
 * and fixes the direction from that. applyTransformation interpolates the margin and hides the
 * view at the end of a slide out. Subclasses choose the side by overriding setSideMargin.
 */
package fr.zalritia.commons.graphics.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides a view in or out by its bottom margin: a shown view goes out (margin down to minus its
 * height, then GONE), a hidden one comes in.
 */
public class ExpandAnimationBottom extends Animation {

    protected final View view;
    private final ViewGroup.MarginLayoutParams params;
    private final boolean horizontal;
    private final int marginStart;
    private final int marginEnd;
    /**
     * The direction is fixed once at construction, so running the same instance again repeats the
     * same slide.
     */
    private final boolean wasShown;

    public ExpandAnimationBottom(View view, int duration) {
        this(view, duration, false);
    }

    protected ExpandAnimationBottom(View view, int duration, boolean horizontal) {
        setDuration(duration);
        this.view = view;
        this.horizontal = horizontal;
        // The view's layout params must be MarginLayoutParams, or this cast throws.
        this.params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        wasShown = view.getVisibility() == View.VISIBLE;
        if (!wasShown) {
            // A view that is not shown is measured with unspecified specs to learn its full size;
            // a shown view keeps its last measured size.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        }
        int size = horizontal ? view.getMeasuredWidth() : view.getMeasuredHeight();
        // A shown view goes from margin 0 to -size and slides out; a hidden one goes from -size to
        // 0 and slides in. With a height of 120 this is 0 to -120, or -120 to 0.
        marginStart = wasShown ? 0 : -size;
        marginEnd = wasShown ? -size : 0;
        setMargin(marginStart);
        // Made visible only after the starting margin is set, so a view sliding in begins out of
        // place.
        view.setVisibility(View.VISIBLE);
    }

    /** Writes the animated margin on the view's side. */
    protected void setMargin(int margin) {
        if (horizontal) {
            setSideMargin(params, margin);
        } else {
            params.bottomMargin = margin;
        }
    }

    protected void setSideMargin(ViewGroup.MarginLayoutParams params, int margin) {
        params.leftMargin = margin;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f) {
            // Linear between the two margins: going from -120 to 0, time 0.5 gives -60.
            setMargin(marginStart + (int) ((marginEnd - marginStart) * interpolatedTime));
        } else {
            setMargin(marginEnd);
            if (wasShown) {
                view.setVisibility(View.GONE);
            }
        }
        view.requestLayout();
    }
}
