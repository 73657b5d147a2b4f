package fr.zalritia.commons.graphics.animation;

import android.view.View;
import android.view.ViewGroup;

/** Slides a view in or out by its right margin (see ExpandAnimationBottom). */
public class ExpandAnimationRight extends ExpandAnimationBottom {

    public ExpandAnimationRight(View view, int duration) {
        super(view, duration, true);
    }

    @Override
    protected void setSideMargin(ViewGroup.MarginLayoutParams params, int margin) {
        params.rightMargin = margin;
    }
}
