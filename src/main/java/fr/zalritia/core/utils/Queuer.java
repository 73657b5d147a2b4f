/*
 * Keeps a persistent queue of retryable tasks in two SQLite tables. queuer_tasks holds one row per
 * logical task with its final state, and queuer_tasks_file holds one row per send attempt with its
 * scheduled date, outcome and response. queue() stores a new task and runs its first attempt at
 * once, while a single background thread repeatedly loads due attempts, runs them and sleeps. A
 * Task subclass decides in prepareRequest whether to send and does the work in execute; onEnd then
 * records the result and completes, abandons or re-queues the task with a later date. The loop
 * stops when no task in queuer_tasks is unresolved, and the next queue() starts it again.
 */
package fr.zalritia.core.utils;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Queuer {

    /**
     * Created once by init(); its presence also marks that the tables have been prepared.
     */
    private static QueuerManager manager;

    /**
     * Called by queue() on every enqueue. Only the first call builds the tables, resets
     * interrupted attempts and starts the loop.
     */
    public static void init(){
        if (manager != null) return;
        manager = new QueuerManager();
        manager.init();
        start();
    }

    /**
     * Non-null while a loop thread is running. It is read and written only inside the synchronized
     * start() and finishIfEmpty().
     */
    private static Thread thread = null;

    // Cleared under the same lock as start() so that a later start() can launch a new loop.
    private static synchronized boolean finishIfEmpty(){
        if (!manager.isEmpty()) return false;
        thread = null;
        return true;
    }

    /**
     * Does nothing while a loop is running, so queue() can call it after every insert without
     * spawning extra threads.
     */
    private static synchronized void start(){
        if (thread != null){
            return;
        }

        thread = fr.zalritia.tpe.utils.Utils.ThreadUtils.createAndStart(Queuer.class, "start", new Runnable() {
            @Override
            public void run() {
                // The exit test counts queuer_tasks rows with success NULL, meaning tasks neither
                // succeeded nor abandoned, while the body reads due attempts from
                // queuer_tasks_file.
                while (!finishIfEmpty()) {
                    int minToWait = Integer.MAX_VALUE;
                    List<Task> nextTasks = manager.getNextTasks();
                    if (!nextTasks.isEmpty()) {
                        for (Task task : nextTasks) {
                            // Sleeps for the shortest getDelay() among the tasks just run. For
                            // example, with one task at the default 60000 ms and one declaring
                            // 30000, the loop wakes after 30000 ms.
                            minToWait = minToWait > task.getDelay() ? task.getDelay() : minToWait;
                            // Runs on this loop thread. run marks the attempt -1 first, so the
                            // next poll does not select it again while it is in progress.
                            task.run();
                        }
                    } else {
                        // Nothing is due yet, so the loop polls again in one minute.
                        minToWait  = 60000;
                    }
                    AndroidUtils.sleep(minToWait);
                }
            }
        });
    }

    /**
     * A task with id < 0 is new: it gets a queuer_tasks row, takes now as its send date and runs
     * immediately on the calling thread. A task that already has an id, as on a retry from onEnd,
     * only gets a new attempt row dated in the future, which leaves it for the loop.
     */
    public static void queue(Task task) {
        init();
        Date now = new Date();
        String params = task.paramsToJSON().toString();
        boolean newTask = false;
        if(task.id < 0) {
            ContentValues cv = new ContentValues();
            cv.put("class_name", task.getClass().getName());
            cv.put("date_insertion", LMBDateFormatters.getFormatterForRequest().format(now));
            cv.put("params", params);
            task.id = DatabaseMaster.getInstance().insert("queuer_tasks", null, cv);
            task.dateEnvoi = now;
            newTask = true;
        }
        ContentValues cv = new ContentValues();
        cv.put("id_task", task.id);
        cv.put("class_name", task.getClass().getName());
        cv.put("date_envoi", LMBDateFormatters.getFormatterForRequest().format(task.dateEnvoi));
        cv.put("params", params);
        cv.put("response", "");

        // Every call adds an attempt row with success NULL and an empty response. For a new task,
        // this is the row that its immediate run updates.
        long idFile = DatabaseMaster.getInstance().insert("queuer_tasks_file", null, cv);

        if(newTask) {
            task.idFile = idFile;
            task.run();
        }
        start();
    }

    /**
     * Attempt rows move from NULL (pending) to -1 (running) and then to 0 (failed) or 1
     * (succeeded). Task rows stay NULL until they become 1 (done) or 2 (abandoned). Subclasses
     * need a no-argument constructor because createFrom instantiates them by class name.
     */
    public static abstract class Task {
        protected long id = -1;
        protected long idFile = -1;

        protected Long start = null;
        protected Long end = null;
        /**
         * Scheduled time of this attempt. It is written to date_envoi and moved forward by
         * getDelay() on a retry.
         */
        private Date dateEnvoi;

        public abstract JSONObject paramsToJSON();

        public abstract void setParams(JSONObject json);

        /**
         * Requires an attempt row (idFile > 0). Tasks rebuilt by createFrom carry their row id,
         * and new tasks receive it in queue() just before running.
         */
        private void run() {
            if(idFile > 0) {
                QueryExecutor.rawQuery("UPDATE queuer_tasks_file SET success = -1 WHERE id_task_file = " + idFile);
                // Cleared so that an attempt ending through KO or FATAL logs no duration; only the
                // OK path sets it before execute.
                start = null;
                prepareRequest(new PrepareRequestListener() {
                    @Override
                    public void shouldSend(PREPARE_RESULT result) {
                        switch (result) {
                            case OK:
                                start = System.currentTimeMillis();
                                execute();
                                break;
                            case KO:
                                // KO fails the attempt but allows a retry. FATAL fails it without
                                // retry, which marks the task 2, although the age check in onEnd
                                // can end either case first.
                                onEnd(false, true, "shouldSend KO => onDummyClient");
                                break;
                            case FATAL:
                                onEnd(false, false, "shouldSend KO => OnClientNotFound");
                                break;
                        }
                    }
                });
            } else {
                Log_Dev.general.w(Task.class, "run", "Impossible de lancer la Task avec idFile = "+idFile);
            }
        }

        protected abstract void execute();

        protected abstract void prepareRequest(PrepareRequestListener callback);

        protected final void onEnd(boolean sucess) {
            onEnd(sucess, true, null);
        }

        protected final void onEnd(boolean sucess, String message) {
            // A failure retries and a success does not, e.g. onEnd(false, "timeout") behaves like
            // onEnd(false, true, "timeout").
            onEnd(sucess, !sucess, message);
        }

        protected final void onEnd(boolean sucess, boolean retry, String message) {
            end = System.currentTimeMillis();
            if (start != null) {
                // When execute ran, the stored response becomes the elapsed time followed by the
                // message, with 'NO_RESPONSE' standing in for a null message.
                message = "Temps de la requete : " + Log_Kpi.getDisplayableDuration(end - start) + " Message retour : " + (message != null ? message : "'NO_RESPONSE'");
            }

            // The message is escaped with sqlEscapeString before it is embedded, and a null
            // message stores the literal NO_RESPONSE.
            String sql = "UPDATE queuer_tasks_file SET success = " + (sucess ? 1 : 0) + ", response = " + (message != null ? DatabaseUtils.sqlEscapeString(message) : "'NO_RESPONSE'") + " WHERE id_task_file = " + idFile;
            QueryExecutor.rawQuery(sql);

            Log_Dev.client.i(Task.class, "onEnd", "Fin du post ticket, sucess : " + sucess + " retry : " + retry + " message : " + message);

            if (sucess) {
                sql = "UPDATE queuer_tasks SET success = 1 WHERE id_task = " + id;
                QueryExecutor.rawQuery(sql);
            } else {
                try {
                    // A failing task whose date_insertion is earlier than now minus
                    // DAYS_BEFORE_STOP_POST_TICKET days is marked 2 and never re-queued, whatever
                    // retry says. A date that cannot be parsed skips this check and falls through
                    // to the retry decision.
                    String dateCreation = QueryExecutor.rawSelectValue("SELECT date_insertion FROM queuer_tasks WHERE id_task = " + id);
                    Date dateCrea = LMBDateFormatters.getFormatterForRequest().parse(dateCreation);
                    Calendar twoDaysAgo = Calendar.getInstance();
                    twoDaysAgo.add(Calendar.DAY_OF_YEAR, RoverCashVariableInstance.DAYS_BEFORE_STOP_POST_TICKET.get().intValue() * -1);
                    if(dateCrea.compareTo(twoDaysAgo.getTime()) < 0){
                        Log_Dev.client.e(getClass(), "onEnd", "Echec d'envoi depuis 2 jours, pas de nouvel envoi du ticket, date de création du post : "+dateCreation);
                        sql = "UPDATE queuer_tasks SET success = 2 WHERE id_task = " + id;
                        QueryExecutor.rawQuery(sql);
                        return;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (retry) {
                    // Re-queued with a send date getDelay() ms from now. Since id is already set,
                    // queue() only adds a new attempt row for the loop to pick up once that date
                    // has passed.
                    dateEnvoi = new Date(System.currentTimeMillis() + getDelay());
                    Queuer.queue(this);
                } else {
                    sql = "UPDATE queuer_tasks SET success = 2 WHERE id_task = " + id;
                    QueryExecutor.rawQuery(sql);
                }
            }
        }

        /**
         * One minute. Overriding it changes both the retry spacing and the loop's sleep.
         */
        public int getDelay() {
            return 1 * 60 * 1000;
        }

        /**
         * Rebuilds a task from a queuer_tasks_file row through its class_name. It returns null for
         * a blank name, a class that cannot be instantiated or an unparsable date_envoi, and
         * getNextTasks drops those nulls.
         */
        public static Task createFrom(HashMap<String, Object> row) {
            Task task = null;
            String className = (String) row.get("class_name");
            if (StringUtils.isBlank(className)){
                return null;
            }

            try {
                Class c = Class.forName(className);
                task = (Task) c.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            task.id = GetterUtil.getLong(row, "id_task");
            task.idFile = GetterUtil.getLong(row, "id_task_file");
            task.setParams(fr.zalritia.tpe.utils.Utils.JSONUtils.getJSONObject(GetterUtil.getString(row, "params")));

            try {
                task.dateEnvoi = LMBDateFormatters.getFormatterForRequest().parse(GetterUtil.getString(row, "date_envoi"));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return task;
        }
    }

    public interface PrepareRequestListener {
        void shouldSend(PREPARE_RESULT result);
    }

    public enum PREPARE_RESULT {
        OK,
        KO,
        FATAL
    }

    /**
     * Owns the schema and the queries that the loop needs, and is used only from Queuer.
     */
    private static class QueuerManager {
        private void init() {
            try {
                QueryExecutor.rawQuery("CREATE TABLE IF NOT EXISTS 'queuer_tasks' (" +
                        "'id_task' INTEGER PRIMARY KEY AUTOINCREMENT, 'class_name' TEXT, 'date_insertion' TEXT, 'params' TEXT, 'success' INTEGER" +
                        ")");
                QueryExecutor.rawQuery("CREATE TABLE IF NOT EXISTS 'queuer_tasks_file' (" +
                        "'id_task_file' INTEGER PRIMARY KEY AUTOINCREMENT, 'id_task' INTEGER, 'class_name' TEXT, 'date_envoi' TEXT, 'params' TEXT, 'success' INTEGER" +
                        ")");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Attempts still marked -1 when init runs were started before it and never
                // finished. They are reset to NULL so that getNextTasks selects them again.
                QueryExecutor.rawQuery("UPDATE queuer_tasks_file SET success = NULL WHERE success = -1");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // If the first column check succeeds, the table is rebuilt: renamed, re-created
                // with a response column defaulting to 'NO_RESPONSE', refilled from the old copy,
                // and the old copy dropped. Otherwise a response column is added only when it is
                // missing.
                boolean tableHasColumn = QueryExecutor.tableHasColumn("queuer_tasks_file", "‘response’");
                if(tableHasColumn) {
                    QueryExecutor.rawQuery("ALTER TABLE queuer_tasks_file RENAME TO queuer_tasks_file_old");
                    QueryExecutor.rawQuery("CREATE TABLE queuer_tasks_file \n" +
                            " (  id_task_file INTEGER PRIMARY KEY AUTOINCREMENT,  id_task INTEGER,  class_name TEXT,  date_envoi TEXT,  params TEXT,  success INTEGER,  response TEXT default 'NO_RESPONSE'  )");
                    QueryExecutor.rawQuery("INSERT INTO queuer_tasks_file (id_task_file, id_task, class_name, date_envoi, params, success, response) " +
                            " SELECT id_task_file, id_task, class_name, date_envoi, params, success, ‘response’ from queuer_tasks_file_old");
                    QueryExecutor.rawQuery("DROP TABLE queuer_tasks_file_old");
                } else {
                    //Création de la colonne si elle n'existe pas
                    if (!QueryExecutor.tableHasColumn("queuer_tasks_file", "response")) {
                        QueryExecutor.rawQuery("ALTER TABLE queuer_tasks_file ADD COLUMN response TEXT default NO_RESPONSE");
                    }
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }

        /**
         * Selects pending attempts whose date_envoi is earlier than now, so retries scheduled in
         * the future wait. Each call builds fresh Task objects from the rows.
         */
        private List<Task> getNextTasks() {
            List<Task> out = new ArrayList<>();
            Date now = new Date();
            String sql = "SELECT * FROM queuer_tasks_file WHERE success IS NULL AND DATETIME(date_envoi) < DATETIME(" + DatabaseUtils.sqlEscapeString(LMBDateFormatters.getFormatterForRequest().format(now)) + ")";
            ArrayList<HashMap<String, Object>> queuer_tasks = QueryExecutor.rawSelect(sql);
            for (HashMap<String, Object> row : queuer_tasks) {
                Task task = Task.createFrom(row);
                if (task != null) {
                    out.add(task);
                }
            }
            return out;
        }

        /**
         * A failing count query is treated as empty, which lets the loop finish.
         */
        private boolean isEmpty() {
            try {
                return QueryExecutor.getCountOf("queuer_tasks", "success IS NULL") <= 0;
            } catch (Exception e) {
                return true;
            }
        }
    }
}
