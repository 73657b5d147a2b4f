/*
 * Base of the app's AsyncTasks that carries a name, logged at debug level when a task is built and
 * returned by getName and toString, so logs show which task runs.
 */
package fr.zalritia.core.task;

import android.os.AsyncTask;

import fr.zalritia.core.logger.Log_Dev;

/**
 * AsyncTask of the app, named for the logs.
 */
public abstract class RCAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected final String name;

    public RCAsyncTask(String name) {
        this.name = name;
        Log_Dev.general.d(RCAsyncTask.class, "RCAsyncTask", "Tâche : " + name);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
