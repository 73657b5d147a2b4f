/*
 * Loop step that animates a TextView's text colour back and forth between two colours, starting
 * each one-second ARGB animation on the UI thread. doJob and getTime share step and toGreen. The
 * delay after a forward step is 1000 ms and after a backward step 2000 ms, and kill restores the
 * first colour.
 */
package fr.zalritia.commons.graphics.animation;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

import fr.zalritia.core.threads.LoopThread;

public class TextColorLoopThread extends LoopThread {
    private TextView textView;
    private Activity activity;
    private int[] colors;

    public TextColorLoopThread(Activity activity, TextView textView, int color0, int color1) {
        this.activity = activity;
        this.textView = textView;
        this.colors = new int[]{color0, color1};
    }

    private int step = 0;
    private boolean toGreen = true;

    @Override
    protected void doJob() {
        // Step 0 animates color0 to color1 and makes getTime return 1000; step 1 animates color1
        // back to color0 and makes it return 2000. step is incremented inside the second colour
        // index.
        toGreen = step%2 == 0;
        final ObjectAnimator objectAnimator = ObjectAnimator.ofInt(textView, "textColor",  colors[(step + colors.length) % colors.length],
                colors[(++step + colors.length) % colors.length]);
        objectAnimator.setDuration(1000);
        objectAnimator.setEvaluator(new ArgbEvaluator());
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Once running is false, the animation that ends turns the text white.
                if(!running) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textView.setTextColor(Color.WHITE);
                        }
                    });
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // ObjectAnimator must start on a thread with a Looper, so the start is posted to the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                objectAnimator.start();
            }
        });
    }

    @Override
    protected long getTime() {
        return toGreen ? 1000 : 2000;
    }

    @Override
    public void kill() {
        super.kill();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView.setTextColor(colors[0]);
            }
        });
    }
}
