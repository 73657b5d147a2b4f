package fr.zalritia.core.task;

/**
 * Follow-up of a long task (an upload): its start, progress and end.
 */
public class TaskManager {

    /**
     * A task followed by an OnProgressListener; it can be cancelled.
     */
    public abstract static class ManagedTask {
        private final String name;
        private volatile boolean cancelled;

        protected ManagedTask(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    public interface OnProgressListener {
        void onStartTask(ManagedTask task);

        void onProgress(int current, int total);

        void onEnd(boolean hasSucceed);
    }
}
