/*
 * Runs one pending force-close callback after a deadline unless it is cancelled. A polling thread
 * waits until end passes, then posts onForceClose to the given Handler. The callback runs only if
 * the static instance is still the one that started it, so cancel or a newer start silences older
 * timers.
 */
package fr.zalritia.tpe.utils;

import android.os.Handler;

public class DelayedForceClose {

    private static DelayedForceClose instance;

    private static long ID = 1;

    /**
     * Volatile so that the polling thread sees extensions made by delay.
     */
    private volatile long end;
    private long id = ID++;

    private DelayedForceClose(final Handler handler, final Runnable onForceClose){
        // 10 s in debug and 20 s otherwise; in release, delay(5000) right after start pushes the
        // deadline to 25 s.
        final long delay = Utils.isDebug() ? 10*1000 : 20*1000;
        end = System.currentTimeMillis()+delay;

        Utils.ThreadUtils.createAndStart(DelayedForceClose.class, "start", new Runnable() {
            @Override
            public void run() {
                while (System.currentTimeMillis() < end){
                    Utils.sleep(500);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(instance != null && instance.id == id && null != onForceClose){
                            onForceClose.run();
                        }
                    }
                });
            }
        });
    }

    public static void delay(final long time){
        if(null != instance){
            instance.end += time;
        }
    }

    public static void start(final Handler handler, final Runnable onForceClose){
        if(null != onForceClose) {
            instance = new DelayedForceClose(handler, onForceClose);
        }
    }

    public static void cancel(){
        instance = null;
    }
}
