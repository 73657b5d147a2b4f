/*
 * Builds named thread pools that block callers instead of rejecting work, and watches them for
 * tasks that seem stuck. Each RCThreadPoolExecutor registers itself with the singleton on
 * construction, and the first getInstance starts InfoLoop, which asks every registered pool each
 * second to check its running tasks. A pool records each task's start time in beforeExecute and
 * drops it in afterExecute. checkRunningThreads weighs that count and age against the core size
 * and a 2-second alert. Worker threads come from a factory that names them and logs exceptions
 * escaping a task.
 */
package fr.zalritia.core;

import android.annotation.SuppressLint;

import fr.zalritia.core.logger.Log_Dev;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolsManager {

    private static final boolean THREAD_MANAGEMENT = true;
    private static final boolean THREAD_MANAGEMENT_ADVANCED = false;
    private static final long CYCLE = 1 * 60 * 1000;

    /**
     * With a queue size of 1, these pools grow past 5 threads as soon as one task is waiting,
     * because ThreadPoolExecutor adds threads beyond the core only when the queue is full.
     */
    public static final RCThreadPoolExecutor ROVERCASH_EXECUTOR = new RCThreadPoolExecutor("ROVERCASH_EXECUTOR", 5, 20, 1);
    public static final RCThreadPoolExecutor SAFE_THREAD_POOL_EXECUTOR = new RCThreadPoolExecutor("SAFE_THREAD_POOL_EXECUTOR", 5, 20, 1);
    /**
     * With core equal to max, the image pool stays at 10 threads and buffers up to 512 tasks.
     */
    public static final RCThreadPoolExecutor ROVERCASH_IMAGES_EXECUTOR = new RCThreadPoolExecutor("ROVERCASH_IMAGES_EXECUTOR", 10, 10, 512);
    public static final ThreadPoolExecutor ARTICLES_EFFECTS_EXECUTOR = new RCThreadPoolExecutor("ARTICLES_EFFECTS_EXECUTOR", 10, 10,1000);

    /**
     * No initializer here, so the instance created by the executors above during class
     * initialization is kept.
     */
    private static ThreadPoolsManager INSTANCE;

    private List<RCThreadPoolExecutor> list;

    private ThreadPoolsManager() {
        list = new ArrayList<>();
    }

    /**
     * Constructing any executor calls this, so the monitor starts with the first pool.
     */
    public static synchronized ThreadPoolsManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ThreadPoolsManager();
            new InfoLoop().start();
        }
        return INSTANCE;
    }

    public void post(RCThreadPoolExecutor threadPoolExecutor) {
        list.add(threadPoolExecutor);
    }

    public void prestartAllCoreThreads() {
        for (RCThreadPoolExecutor executor : list) {
            executor.prestartAllCoreThreads();
            Log_Dev.general.i(ThreadPoolsManager.class, "prestartAllCoreThreads", executor.getName());
        }
    }

    private static class InfoLoop extends Thread {
        @Override
        public void run() {
            // Loops for the life of the process; exceptions from a check are swallowed so that
            // monitoring goes on.
            while (true) {
                try {
                    Thread.sleep(1000);
                    if (THREAD_MANAGEMENT) {
                        for (RCThreadPoolExecutor executor : INSTANCE.list) {
                            executor.checkRunningThreads();
                        }
                    }
                    if (THREAD_MANAGEMENT_ADVANCED) {
                        printBilan();
                    }
                } catch (Exception e) {
                }
            }
        }

        private void printBilan() {
            System.out.println("////////////////////////");
            String activeTasks = "";
            String spam = "";
            for (RCThreadPoolExecutor executor : INSTANCE.list) {
                if (executor.getNbProcess() > 0) {
                    activeTasks += "\n";
                    activeTasks += executor.getName() + ": " + executor.getNbProcess() + " process en cours depuis " + executor.getLastUpdate();

                }
                spam += executor.getName() + " " + executor.times.size() + " / ";
            }

            String bilan = "";
            bilan += activeTasks;
            bilan += "\n";
            bilan += "////////////////////////";

            System.out.println(spam);
            System.out.println(bilan);
        }
    }

    public static class RCThreadPoolExecutor extends ThreadPoolExecutor {
        private static final int DEFAULT_ID = -1;

        private String name;

        private List<Long> times;
        private Map<Integer, Long> runnables; //Ids => Temps lancement

        private long timeAlert;
        private int lockingRunnable;

        public RCThreadPoolExecutor(String name, int corePoolSize, int maximumPoolSize, int queueSize) {
            // Idle threads above the core size die after 1 second; the bounded queue and the
            // rejection handler together make execute block when all threads are busy and the
            // queue is full.
            super(corePoolSize, maximumPoolSize, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(queueSize), new RCThreadFactory(name), new RCRejectedExecutionHandler());
            this.times = new ArrayList<>();
            this.runnables = new ConcurrentHashMap<>();
            this.timeAlert = 2000;
            this.lockingRunnable = DEFAULT_ID;
            this.name = name;

            ThreadPoolsManager.getInstance().post(this);
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            // Keyed by the runnable's hash code, so only one start time is kept per distinct hash.
            if (THREAD_MANAGEMENT) runnables.put(r.hashCode(), System.currentTimeMillis());
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            if (THREAD_MANAGEMENT) {
                runnables.remove(r.hashCode());
            }
        }

        public int getNbProcess() {
            return runnables.size();
        }

        public String getName() {
            return this.name;
        }

        /**
         * Elapsed milliseconds for whichever entry the map yields first, which is not
         * necessarily the oldest. Returns 0 when nothing runs.
         */
        public long getLastUpdate() {
            for (Long t : runnables.values()) {
                return System.currentTimeMillis() - t;
            }
            return 0;
        }

        public boolean checkRunningThreads() {
            // Example: core 5, 6 tracked tasks and a first map entry started 3000 ms ago give
            // frozen, since 3000 exceeds the 2000 ms alert.
            boolean frozen = getNbProcess() > getCorePoolSize() && getLastUpdate() > timeAlert;
            // Prints every second while any task runs.
            if (getNbProcess() > 0) {
                System.out.println("mytest :: " + name + " nb process = " + getNbProcess());
            }
            if (frozen) {
                Iterator it = runnables.entrySet().iterator();
                if (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    int hashFreeze = (int) pair.getKey();
                    // The error is logged once per distinct first entry, not on every tick;
                    // lockingRunnable remembers that entry until the pool recovers.
                    if (hashFreeze != lockingRunnable) {
                        lockingRunnable = hashFreeze;
                        Log_Dev.thread.e(ThreadPoolsManager.class, "checkRunningThreads", getName() + " : Possible FREEZE de l'application dans cette pool", false);
                    }
                }

                return true;
            } else {
                // Recovery is logged once, then the marker is reset to -1.
                if (lockingRunnable != DEFAULT_ID) {
                    lockingRunnable = DEFAULT_ID;
                    Log_Dev.thread.i(ThreadPoolsManager.class, "checkRunningThreads", getName() + " : Le process s'est débloqué");
                }
            }
            return false;
        }

        private static class RCThreadFactory implements ThreadFactory {
            private int id = 0;
            private String name;

            private RCThreadFactory(String name) {
                this.name = name;
            }

            @Override
            public Thread newThread(final Runnable runnable) {
                // Threads are named NAME-#0, NAME-#1 and so on, per pool.
                String threadName = this.name + "-#" + id++;
                Thread th = new Thread(new Runnable() {
                    @SuppressLint("LongLogTag")
                    @Override
                    public void run() {
                        // Tasks passed to execute rethrow from the worker loop, so this catch logs
                        // and records them and lets the thread end; tasks given to submit keep
                        // their exception in the Future instead. Errors are not caught.
                        try {
                            runnable.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                            CrashlyticsUtils.recordException(e);
                            Log_Dev.general.e(CommonsCore.class,  name + ".newThread", "Exception dans un thread : " + e.getMessage(), e);
                        }
                    }
                });
                th.setName(threadName);
                return th;
            }
        }

        public static class RCRejectedExecutionHandler implements RejectedExecutionHandler {
            @Override
            public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
                try {
                    // Blocks the submitting thread until the queue has room; if interrupted, the
                    // task is dropped and the interrupt flag is restored.
                    executor.getQueue().put(runnable);
                } catch (InterruptedException e) {
                    Log_Dev.general.w(CommonsCore.class, "rejectedExecution", e.getMessage());
                    Thread.currentThread().interrupt();
                }
            }
        }

    }


}
