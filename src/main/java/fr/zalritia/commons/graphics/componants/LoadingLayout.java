/*
 * Shows an indeterminate progress wheel centred in a frame. The wheel is visible from
 * construction, and showProgressBar and hideProgressBar switch it on and off.
 */
package fr.zalritia.commons.graphics.componants;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** A turning wheel shown while something loads; hideProgressBar stops it. */
public class LoadingLayout extends FrameLayout {

    private final ProgressBar progressBar;

    public LoadingLayout(Context context) {
        this(context, null);
    }

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        // WRAP_CONTENT with CENTER gravity keeps the wheel at its natural size in the middle of
        // the frame, whatever size the layout is given.
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        // GONE rather than INVISIBLE, so the hidden wheel no longer takes space in the frame.
        progressBar.setVisibility(View.GONE);
    }
}
