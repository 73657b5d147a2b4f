/*
 * Base thread that runs doJob, then sleeps getTime milliseconds (1000 by default), repeating until
 * kill clears the volatile running flag.
 */
package fr.zalritia.core.threads;

public abstract class LoopThread extends Thread {

    protected volatile boolean running = true;

    private int waintingTime;

    public LoopThread() {
        this(1000);
    }

    public LoopThread(int waitingTime) {
        this.waintingTime = waitingTime;
    }

    abstract protected void doJob();

    protected long getTime() {
        return waintingTime;
    }

    public void kill() {
        running = false;
    }

    @Override
    public void run() {
        while (running) {
            doJob();
            try {
                Thread.sleep(getTime());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
