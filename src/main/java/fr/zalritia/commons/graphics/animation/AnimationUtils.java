/*
 * Static helpers that animate views. The fades run an AlphaAnimation through the private fade,
 * whose end callback does the chaining: fadeOut hides the view afterwards, and fadeInAndOut starts
 * a second fade from the end of the first, calling the listener between the two and after the
 * second. expand and collapse change the layout height frame by frame through custom Animations.
 * Each of these lasts one millisecond per dp of height, as computed by durationFor.
 */
package fr.zalritia.commons.graphics.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/** The shared view animations: fades, and expanding or collapsing a view's height. */
public class AnimationUtils {

    /**
     * Callbacks for fadeInAndOut; only out has to be implemented.
     */
    public interface FadeInOutListener {
        /** Called once faded out: the time to change the content. */
        void out();

        /** Called once faded back in. */
        default void in() {
        }
    }

    public static void fadeIn(View view, int duration) {
        fadeIn(view, duration, null);
    }

    /** Shows the view with its alpha going from 0 to 1, then runs onEnd. */
    public static void fadeIn(final View view, int duration, final Runnable onEnd) {
        // Made visible before the fade starts, because a GONE view is not drawn and the animation
        // would not show.
        view.setVisibility(View.VISIBLE);
        fade(view, 0f, 1f, duration, onEnd);
    }

    /** Fades the view out, hides it (GONE), then runs onEnd. */
    public static void fadeOut(final View view, int duration, final Runnable onEnd) {
        fade(view, 1f, 0f, duration, new Runnable() {
            @Override
            public void run() {
                // Hidden only at the end: fillAfter is not set, so the view does not stay at alpha
                // 0 after the animation, and without GONE it would show again.
                view.setVisibility(View.GONE);
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
    }

    /** Fades the view out, lets the listener change it (out), then fades it back in (in). */
    public static void fadeInAndOut(final View view, final int duration, final FadeInOutListener listener) {
        fade(view, 1f, 0f, duration, new Runnable() {
            @Override
            public void run() {
                // out runs while the view is faded away, so content changes made there are not
                // seen; the fade back in starts only after out returns.
                listener.out();
                fade(view, 0f, 1f, duration, new Runnable() {
                    @Override
                    public void run() {
                        listener.in();
                    }
                });
            }
        });
    }

    private static void fade(View view, float from, float to, int duration, final Runnable onEnd) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(duration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // onEnd is null when the two-argument fadeIn is used.
                if (onEnd != null) {
                    onEnd.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    public static void expandOrCollapse(View view, boolean expand) {
        if (expand) {
            expand(view);
        } else {
            collapse(view);
        }
    }

    /** Shows the view, its height growing from 0 to its measured height. */
    public static void expand(final View view) {
        // Measured at the parent's exact width with an unbounded height, to learn the full height
        // before showing the view; the view must have a parent, and that parent must already have
        // a width.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();
        // Starts at 1 px, so the view is made visible almost closed.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At the end the height returns to WRAP_CONTENT, so later content changes can
                // resize the view. Before that the height grows linearly: a 200 px target at time
                // 0.25 gives 50 px.
                view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(durationFor(view, targetHeight));
        view.startAnimation(animation);
    }

    /** Shrinks the view's height to 0, then hides it (GONE). */
    public static void collapse(final View view) {
        // Takes the current measured height, so the view should already have been laid out; a view
        // never measured gives 0 and a collapse of 1 ms.
        final int initialHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                    // The height is reset after hiding, so a later expand or show starts from a
                    // content-sized view.
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    // The truncated grown part is subtracted: 200 px at time 0.25 gives 200 - 50 =
                    // 150.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                }
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(durationFor(view, initialHeight));
        view.startAnimation(animation);
    }

    /** One millisecond per density-independent pixel. */
    private static long durationFor(View view, int heightPx) {
        // Pixels divided by density: 300 px at density 2 gives 150 ms, and Math.max keeps at least
        // 1 ms for a height of zero.
        return Math.max(1, (long) (heightPx / view.getContext().getResources().getDisplayMetrics().density));
    }
}
