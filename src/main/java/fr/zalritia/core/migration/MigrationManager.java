/*
 * Runs a chain of numbered data migrations toward a maximum version; executeCommons and
 * executeGlobals take their two managers from CoreInjector. Subclasses supply the stored version,
 * the maximum, a setter, and migrate for a given step number.
 */
package fr.zalritia.core.migration;

import fr.zalritia.core.CoreInjector;
import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.task.RCAsyncTask;

public abstract class MigrationManager {

    public static void executeCommons(Runnable done) {
        CoreInjector.get().getCommonsMigrationManager().execute(done);
    }

    public static void executeGlobals(Runnable done) {
        CoreInjector.get().getGlobalMigrationManager().execute(done);
    }

    protected abstract int getVersionMax();

    protected abstract int getCurrentVersion();

    protected abstract void setVersion(int version);

    protected abstract void migrate(int version);

    /**
     * done runs at once when there is nothing to do: at the maximum, or on a first installation
     * (negative version), which is stamped with the maximum without running steps. Otherwise the
     * chain runs on SAFE_THREAD_POOL_EXECUTOR, and done runs from onPostExecute after migrate
     * returns.
     */
    public void execute(Runnable done) {
        int currentVersion = getCurrentVersion();
        int versionMax = getVersionMax();
        if (currentVersion == versionMax) {
            done.run();
            return;
        }
        if (currentVersion < 0) {
            Log_Dev.general.i(CommonsMigrationManager.class, "migrate", "première installation, version : " + versionMax);
            setVersion(versionMax);
            done.run();
            return;
        }
        RCAsyncTask asyncTask = new RCAsyncTask(this.getClass().getSimpleName()) {

            @Override
            protected Object doInBackground(Object[] params) {
                // On effectue la migration, en incrémentant de 1 par rapport à la version précédente
                migrate(getCurrentVersion() + 1);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                done.run();
            }
        };
        asyncTask.executeOnExecutor(ThreadPoolsManager.SAFE_THREAD_POOL_EXECUTOR);
    }
}
