/*
 * Batches refresh requests for articles, categories and the current document. Each notify sets a
 * static flag and restarts a 20-second timer, so the updates run once, on the timer's thread, only
 * after 20 quiet seconds. That run snapshots and clears the flags under the lock. It then posts
 * article or basket messages to RoverCashMessageService, or recalculates the categories, which
 * ends with an article refresh.
 */
package fr.zalritia.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.utils.CategArticleUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SystemRefreshManager {

    private static SystemRefreshManager INSTANCE;

    private boolean isEnable = true;
    private Timer timer;

    public static SystemRefreshManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SystemRefreshManager();
        }
        return INSTANCE;
    }

    /**
     * The flags are static, so every construction resets them; CATEGS_REFRESH_ORDER starts true.
     */
    private SystemRefreshManager() {
        UPDATES.ARTICLE = false;
        UPDATES.CATEGS = false;
        UPDATES.CATEGS_REFRESH_ORDER = true;
        UPDATES.DOC_ENCOURS = false;
        timer = new Timer();
    }

    public void enable(boolean enable) {
        this.isEnable = enable;
    }

    public void notifyCategs() {
        notifyCategs(true);
    }

    /**
     * The refreshOrder of the last call wins, and executeUpdates never clears it.
     */
    public synchronized void notifyCategs(boolean refreshOrder) {
        UPDATES.CATEGS = true;
        UPDATES.CATEGS_REFRESH_ORDER = refreshOrder;
        queue();
    }

    public synchronized void notifyArticles() {
        UPDATES.ARTICLE = true;
        queue();
    }

    public synchronized void notifyDocEncours() {
        UPDATES.DOC_ENCOURS = true;
        queue();
    }

    //region QUEUE

    private void queue() {
        // When disabled, the flag stays set but nothing is scheduled, so it runs with the next
        // notify after re-enabling.
        if (!isEnable) return;

        timer.purge();
        // A cancelled Timer cannot schedule again, hence the new one. Example: notifyArticles at 0
        // s and notifyCategs at 5 s give a single run at 25 s covering both.
        timer.cancel();

        timer = new Timer();
        final Timer current = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ends this one-shot timer's thread once the task returns.
                current.cancel();
                executeUpdates();
            }
        }, 20 * 1000);
    }

    //endregion

    //region EXECUTION

    private void executeUpdates() {
        boolean article;
        boolean categs;
        boolean docEncours;
        // Reading and clearing the flags together leaves any later notify for the next batch.
        synchronized (this) {
            article = UPDATES.ARTICLE;
            categs = UPDATES.CATEGS;
            docEncours = UPDATES.DOC_ENCOURS;
            UPDATES.ARTICLE = false;
            UPDATES.CATEGS = false;
            UPDATES.DOC_ENCOURS = false;
        }

        if (article) {
            executeArticleUpdates();
        }

        if (categs) {
            executeCategUpdates();
        }

        if (docEncours) {
            executeDocEncoursUpdate();
        }
    }

    public void executeArticleUpdates() {
        // The message targets a main-looper handler, with arg1 and arg2 set to -1 and obj set to
        // true.
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.UPDATE_ARTICLE, -1, -1, true);
        RoverCashMessageService.getInstance().post(msg);
    }

    public void executeDocEncoursUpdate() {
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.REFRESH_PANIER, -1, -1, true);
        RoverCashMessageService.getInstance().post(msg);
    }

    public void executeCategUpdates() {
        CategArticleUtils.recalculerTout(new CategArticleUtils.taskListener() {
            @Override
            public void onEnded() {
                executeArticleUpdates();
            }

            @Override
            public void onStart() {
            }
        }, UPDATES.CATEGS_REFRESH_ORDER);
    }

    //endregion

    static class UPDATES {
        static boolean ARTICLE;
        static boolean CATEGS;
        static boolean CATEGS_REFRESH_ORDER;
        static boolean DOC_ENCOURS;
    }

}
