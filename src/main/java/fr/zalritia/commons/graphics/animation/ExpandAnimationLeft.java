package fr.zalritia.commons.graphics.animation;

import android.view.View;

/** Slides a view in or out by its left margin (see ExpandAnimationBottom). */
public class ExpandAnimationLeft extends ExpandAnimationBottom {

    public ExpandAnimationLeft(View view, int duration) {
        super(view, duration, true);
    }
}
