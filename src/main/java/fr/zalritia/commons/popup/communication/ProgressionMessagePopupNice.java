/*
 * Extends MessagePopupNice with a progress bar and an optional watchdog that reveals the inherited
 * cross if progress is still zero after a given number of seconds. addAdditionalContent inflates
 * the bar into additionalContent and, if canForceCloseAfter already supplied a delay, schedules
 * the watchdog. Calling canForceCloseAfter while the popup is showing schedules it directly.
 * setProgress stores the value the watchdog reads and updates the bar, so it needs progressBar to
 * have been created by addAdditionalContent first.
 */
package fr.zalritia.commons.popup.communication;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import fr.zalritia.commons.R;
import fr.zalritia.core.logger.Log_Dev;

public class ProgressionMessagePopupNice extends MessagePopupNice {
    private ProgressBar progressBar;
    private Integer delayInS = null;
    private Integer progression = 0;
    /**
     * Bound to the main looper, so the watchdog touches the cross on the UI thread whichever
     * thread schedules it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable forceCloseRunnable = new Runnable() {
        @Override
        public void run() {
            // Any progress above zero before the delay elapses prevents the reveal. Example:
            // canForceCloseAfter(30) with no later setProgress call shows the cross after 30 000
            // ms.
            if(progression == 0 && cross != null) {
                Log_Dev.general.w(getClass(), "unLock", "Popup de synchro bloquée, activation du forcage de fermeture de la popup.");
                cross.setVisibility(View.VISIBLE);
            }
        }
    };

    public ProgressionMessagePopupNice(String message, String title) {
        super(message, title);
    }
    public ProgressionMessagePopupNice(Spanned message, String title) {
        super(message, title);
    }

    public ProgressionMessagePopupNice(String message, String title, String textCross) {
        super(message, title, textCross);
    }

    @Override
    protected void addAdditionalContent(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.progress_bar, additionalContent, false);
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        additionalContent.removeAllViews();
        additionalContent.addView(view);

        if(delayInS != null) {
            // Removing any pending run first keeps a single watchdog queued when the content is
            // rebuilt.
            handler.removeCallbacks(forceCloseRunnable);
            handler.postDelayed(forceCloseRunnable, delayInS*1000);
        }
    }

    public void setProgress(Pair<Integer, Integer> nbJobDone){
        setProgress(nbJobDone.first, nbJobDone.second);
    }

    public void setProgress(int progress, int max){
        progression = progress;
        // Animated progress needs API 24 (N); older versions set the value without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(progress, true);
        } else {
            progressBar.setProgress(progress);
        }
        progressBar.setMax(max);
    }

    public void canForceCloseAfter(Integer delayInS){
        this.delayInS = delayInS;
        if(isShowing() && delayInS != null){
            handler.removeCallbacks(forceCloseRunnable);
            handler.postDelayed(forceCloseRunnable, delayInS*1000);
        }
    }


    @Override
    public String toString() {
        return title +" / "+message;
    }
}
