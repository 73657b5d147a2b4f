/*
 * Wraps one shared SQLiteDatabase behind a lazily created singleton, so that most inserts,
 * updates, deletes, raw statements and queries run under this object's lock and inside their own
 * SQLite transaction. The write methods mostly follow the same sequence. They fetch the active
 * database, returning a neutral value such as -1, 0, false or null when none is set. They then
 * take the next request id, begin a transaction, count and time the statement through Monitor and
 * SqlMonitor, and mark success. Finally they end the transaction in finally, so a failure rolls
 * the work back. The CSV methods bulk-load a table by dropping its non-unique indexes, streaming
 * rows through one compiled INSERT and recreating the indexes, or they delete rows whose key
 * appears in a CSV column, in batches. setActiveDatabase must be called before the other methods
 * do real work.
 */
package fr.zalritia.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.opencsv.CSVReader;

import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.factory.animation_marketing.AnimationMarketingFactory;
import fr.zalritia.core.connecteurs.esb2.synchro_catalogue_new.CatalogueModeUtils;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBCrud;
import fr.zalritia.core.utils.SQLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Cette classe est le gateway entre l'Application et la base.
 * Elle centralise tout les appels liés à la base de donnée
 *
 */
public class DatabaseMaster {
    /**
     * Lazily created in getInstance under the class lock; the private constructor keeps this the
     * only instance.
     */
    private static DatabaseMaster SINGLETON;
    /**
     * Database used by every operation; null until setActiveDatabase is called, and the methods
     * read it again on each call rather than caching it.
     */
    private SQLiteDatabase activeDatabase;
    /**
     * Progress interval for the CSV bulk inserts: a log line is written each time the row counter
     * reaches a multiple of this value.
     */
    private int STEP = 10000;

    /**
     * Key under which Monitor counts database operations. bulkSQL increments it once per
     * statement, and the single-call write methods and getCountOf once per call. rawQuery and the
     * CSV methods do not touch it.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String MONITOR_DATABASE = "monitor_database";

    /**
     * Class-level synchronization makes the null check and the creation atomic, so concurrent
     * first callers get the same instance.
     */
    public static synchronized DatabaseMaster getInstance() {
        if (SINGLETON == null) {
            SINGLETON = new DatabaseMaster();
        }
        return SINGLETON;
    }

    private DatabaseMaster() {}

    /**
     * Write-ahead logging is switched on only for a non-null database; passing null clears the
     * active database, and later calls then return their neutral results.
     */
    public synchronized void setActiveDatabase(SQLiteDatabase activeDatabase) {
        this.activeDatabase = activeDatabase;
        if(!isActiveDatabaseNull()){
            this.activeDatabase.enableWriteAheadLogging();
        }
    }

    public synchronized boolean isActiveDatabaseNull(){
        return getDatabase() == null;
    }

    public synchronized boolean isOpen() {
        return !isActiveDatabaseNull() && getDatabase().isOpen();
    }

    /**
     * Delegates with CONFLICT_NONE, so a constraint violation makes the insert fail and return -1.
     */
    public synchronized long insert(String sqlTable, String sqlNullColumnHack, ContentValues sqlValues) {
        return insert(sqlTable, sqlNullColumnHack, sqlValues, SQLiteDatabase.CONFLICT_NONE);
    }

    /**
     * Returns the new row id, or -1 when no database is set or the insert throws; the error is
     * logged, not rethrown.
     */
    public long insert(String sqlTable, String sqlNullColumnHack, ContentValues sqlValues, int conflictAlgorithm) {
        synchronized (this) {
            SQLiteDatabase databaseToUse = getDatabase();
            if (databaseToUse == null) {
                return -1;
            }
            long requeteId = nextRequeteID(databaseToUse);
            long result = -1;
            try {
                beginTransaction(databaseToUse, requeteId);
                Monitor.increment(MONITOR_DATABASE);
                String values = sqlValues.toString();
                // The logged values text is cut to at most 5000 characters, e.g. a 12000-character
                // ContentValues dump keeps only its first 5000.
                SqlMonitor monitor = SqlMonitor.create("INSERT - " + sqlTable + " values " + values.substring(0, Math.min(5000, values.length())));
                // Tables listed by CatalogueModeUtils.getListTableWithEsclaveId always use
                // CONFLICT_REPLACE and ignore the caller's conflictAlgorithm, so an existing row
                // with the same key is replaced.
                if (!CatalogueModeUtils.getListTableWithEsclaveId().contains(sqlTable)) {
                    result = databaseToUse.insertWithOnConflict(sqlTable, sqlNullColumnHack, sqlValues, conflictAlgorithm);
                } else {
                    result = databaseToUse.insertWithOnConflict(sqlTable, sqlNullColumnHack, sqlValues, SQLiteDatabase.CONFLICT_REPLACE);
                }
                // Reached only when insertWithOnConflict returned without throwing; otherwise the
                // endTransaction in finally rolls the insert back.
                setTransactionSuccessful(databaseToUse, requeteId);
                SqlMonitor.end(monitor);
            } catch (Exception e) {
                e.printStackTrace();
                Log_Dev.sql.w(getClass(), "insert", e.getMessage(), e);
            } finally {
                // endTransaction gets its own try here, so a failure while ending is logged and
                // the method still returns result.
                try {
                    endTransaction(databaseToUse, requeteId);
                } catch (Exception ex){
                    ex.printStackTrace();
                    Log_Dev.sql.w(getClass(), "insert.endTransaction", ex.getMessage(), ex);
                }
            }
            return result;
        }
    }

    public synchronized long[] insert(String sqlTable, String sqlNullColumnHack, List<ContentValues> sqlValues){
        return insert( sqlTable, sqlNullColumnHack, sqlValues, SQLiteDatabase.CONFLICT_NONE);
    }

    /**
     * All rows go in one transaction. Either all are committed, or on the first exception the
     * whole batch is rolled back and the returned array is all zeros.
     */
    public long[] insert(String sqlTable, String sqlNullColumnHack, List<ContentValues> sqlValues, int conflictAlgorithm) {
        synchronized (this) {
            long[] result = new long[sqlValues.size()];
            SQLiteDatabase databaseToUse = getDatabase();
            if (databaseToUse != null) {
                long requeteId = nextRequeteID(databaseToUse);
                try {
                    beginTransaction(databaseToUse, requeteId);
                    Monitor.increment(MONITOR_DATABASE);
                    SqlMonitor monitor = SqlMonitor.create("INSERT - " + sqlTable + " values " + sqlValues.toString());
                    for (int i = 0; i < sqlValues.size(); i++) {
                       result[i] = databaseToUse.insertWithOnConflict(sqlTable, sqlNullColumnHack, sqlValues.get(i), conflictAlgorithm);
                    }
                    setTransactionSuccessful(databaseToUse, requeteId);
                    SqlMonitor.end(monitor);
                } catch (Exception e) {
                    // Replacing the array drops the ids of rows inserted before the failure,
                    // matching the rollback: for three values failing on the second, the caller
                    // gets {0, 0, 0} rather than {id, 0, 0}.
                    result = new long[sqlValues.size()];
                    e.printStackTrace();
                    Log_Dev.sql.w(getClass(), "insert", "Error inserting : "+e.getMessage());
                } finally {
                    endTransaction(databaseToUse, requeteId);
                }
            }
            return result;
        }
    }

    /**
     * Unlike the list insert above, each element has its own try, so a failing element is logged,
     * its slot stays 0 and the rest are still committed together. The callback supplies the table,
     * null-column hack and values per element, so one call can fill several tables, and it
     * receives each row id back through setKeyValue.
     */
    public <T> long[] insert(List<T> datas, InsertAllInterface<T> callback, int conflictAlgorithm) {
        synchronized (this) {
            long[] result = new long[datas.size()];
            SQLiteDatabase databaseToUse = getDatabase();
            if (databaseToUse != null) {
                long requeteId = nextRequeteID(databaseToUse);
                // Kept outside the loop only to name the table in the error log; if
                // getContentValues throws before getTable runs, the log shows the previous
                // element's table.
                String lastTable = "";
                try {
                    beginTransaction(databaseToUse, requeteId);
                    Monitor.increment(MONITOR_DATABASE);
                    for (int i = 0; i < datas.size(); i++) {
                        try {
                            T data = datas.get(i);
                            ContentValues content = callback.getContentValues(data);
                            lastTable = callback.getTable(data);
                            result[i] = databaseToUse.insertWithOnConflict(lastTable , callback.getColumn(data) , content , conflictAlgorithm);
                            callback.setKeyValue(data,result[i]);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log_Dev.sql.w(getClass(), "insert", "Error inserting into table "+lastTable+" : "+e.getMessage());
                        }

                    }
                    setTransactionSuccessful(databaseToUse, requeteId);
                } finally {
                    endTransaction(databaseToUse, requeteId);
                }
            }
            return result;
        }
    }

    /**
     * Callback contract for the generic list insert, called per element in the order
     * getContentValues, getTable, getColumn, then setKeyValue with the id returned by
     * insertWithOnConflict.
     */
    public interface InsertAllInterface<T>{

        void setKeyValue(T data, Long insertKey);

        ContentValues getContentValues(T data);

        String getColumn(T data);

        String getTable(T data);
    }


    /**
     * Tries a plain insert first. insertOrThrow raises SQLiteException on a constraint conflict,
     * and the catch then replaces the row, so the object learns through onSaved or
     * onUpdated(false) which path ran. Returns -1 when no database is set or on any other error.
     */
    public long insertOrReplace(LMBCrud data) {
        synchronized (this) {
            long result = -1L;
            SQLiteDatabase databaseToUse = getDatabase();
            if (databaseToUse != null) {
                long requeteId = nextRequeteID(databaseToUse);
                try {
                    beginTransaction(databaseToUse, requeteId);
                    Monitor.increment(MONITOR_DATABASE);
                    try {
                        result = databaseToUse.insertOrThrow(data.getSQLTable(), null, data.getContentValues());
                        data.onSaved(result);
                    } catch (SQLiteException e){
                        result = databaseToUse.insertWithOnConflict(data.getSQLTable(), null, data.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
                        data.onUpdated(false);
                    }
                    // Runs after both paths, so the object always gets the id from whichever
                    // insert succeeded.
                    data.setKeyValue(result);
                    setTransactionSuccessful(databaseToUse, requeteId);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log_Dev.sql.w(getClass(), "insert", "Error inserting into table "+data.getSQLTable()+" : "+e.getMessage());
                } finally {
                    endTransaction(databaseToUse, requeteId);
                }
            }
            return result;
        }
    }

    /**
     * Per-element version of insertOrReplace with the same insert-then-replace fallback; an
     * element that still fails keeps 0 while the others are committed.
     */
    public <T> long[] insertOrReplace(List<T> datas, InsertOrReplaceAllInterface<T> callback) {
        synchronized (this) {
            long[] result = new long[datas.size()];
            SQLiteDatabase databaseToUse = getDatabase();
            if (databaseToUse != null) {
                long requeteId = nextRequeteID(databaseToUse);
                String lastTable = "";
                // Set on every element by one of the two branches before setKeyValue reads it.
                boolean inserted = false;
                try {
                    beginTransaction(databaseToUse, requeteId);
                    Monitor.increment( MONITOR_DATABASE );
                    for (int i = 0; i < datas.size(); i++) {
                        try {
                            T dat = datas.get(i);
                            ContentValues content = callback.getContentValues(dat);
                            lastTable = callback.getTable(dat);
                            String columnHack = callback.getColumn(dat);
                            try{ //try => insert | catch => updateOrReplace
                                result[i] = databaseToUse.insertOrThrow( lastTable , columnHack , content );
                                inserted = true;
                            } catch (SQLiteException e){
                                result[i] = databaseToUse.insertWithOnConflict( lastTable , columnHack , content ,  SQLiteDatabase.CONFLICT_REPLACE);
                                inserted = false;
                            }
                            callback.setKeyValue(dat,result[i], inserted);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log_Dev.sql.w(getClass(), "insert", "Error inserting into table "+lastTable+" : "+e.getMessage());
                        }
                    }
                    setTransactionSuccessful(databaseToUse, requeteId);
                } finally {
                    endTransaction(databaseToUse, requeteId);
                }
            }
            return result;
        }
    }

    /**
     * Same as InsertAllInterface, except that setKeyValue also learns whether the row was newly
     * inserted (true) or replaced (false).
     */
    public interface InsertOrReplaceAllInterface<T>{
        void setKeyValue(T data, Long insertKey, boolean inserted);
        ContentValues getContentValues(T data);
        String getColumn(T data);
        String getTable(T data);
    }

    /**
     * Applies every ContentValues with the same where clause in list order within one transaction,
     * so for overlapping columns the last entry wins; an error rolls back all of them.
     */
    public void update(String sqlTable, List<ContentValues> sqlValues, String where) {
        synchronized (this) {
            SQLiteDatabase databaseToUse = getDatabase();
            if (databaseToUse != null) {
                long requeteId = nextRequeteID(databaseToUse);
                try {
                    beginTransaction(databaseToUse, requeteId);
                    Monitor.increment(MONITOR_DATABASE);
                    SqlMonitor monitor = SqlMonitor.create("UPDATE - " + sqlTable + " SET " + sqlValues.toString() + " where " + where);
                    for (ContentValues sqlValue : sqlValues) {
                        databaseToUse.update(sqlTable, sqlValue, where, null);
                    }
                    setTransactionSuccessful(databaseToUse, requeteId);
                    SqlMonitor.end(monitor);
                } catch (Exception e) {
                    Log_Dev.sql.w(getClass(), "insert", "Error update into table "+sqlTable+" : "+e.getMessage());
                } finally {
                    endTransaction(databaseToUse, requeteId);
                }
            }
        }
    }

    /**
     * Returns the number of rows changed, or 0 when no database is set or the update fails. The
     * where clause is used as raw SQL with no bound arguments.
     */
    public int update(String sqlTable, ContentValues sqlValue, String where) {
        synchronized (this) {
            int result = 0;
            SQLiteDatabase databaseToUse = getDatabase();
            if (databaseToUse != null) {
                long requeteId = nextRequeteID(databaseToUse);
                try {
                    beginTransaction(databaseToUse, requeteId);
                    Monitor.increment(MONITOR_DATABASE);
                    SqlMonitor monitor = SqlMonitor.create("UPDATE - " + sqlTable + " SET " + sqlValue.toString() + " where " + where);
                    result = databaseToUse.update(sqlTable, sqlValue, where, null);
                    setTransactionSuccessful(databaseToUse, requeteId);
                    SqlMonitor.end(monitor);
                } catch (Exception e) {
                    Log_Dev.sql.w(getClass(), "insert", "Error update into table "+sqlTable+" : "+e.getMessage());
                } finally {
                    endTransaction(databaseToUse, requeteId);
                }
            }
            return result;
        }
    }

    /**
     * Updates first and inserts only if no row was touched. Returns the insert id in that case and
     * 0 when at least one row was updated. Each of the two calls takes the lock on its own, so
     * another thread can run between them.
     */
    public long insertOrUpdate(String sqlTable, ContentValues sqlValue, String where) {
        if (update(sqlTable, sqlValue, where) == 0) {
            return insert(sqlTable, null, sqlValue);
        }
        return 0;
    }

    /**
     * Returns the number of rows deleted, or 0 when no database is set or the delete throws.
     */
    public int delete(String table, String where) {
        synchronized (this) {
            int result = 0;
            SQLiteDatabase databaseToUse = getDatabase();
            if (databaseToUse != null) {
                long requeteId = nextRequeteID(databaseToUse);
                try {
                    beginTransaction(databaseToUse, requeteId);
                    Monitor.increment(MONITOR_DATABASE);
                    SqlMonitor monitor = SqlMonitor.create("DELETE - " + table + " clause : " + where);
                    // getDatabase() returns the same object as databaseToUse here, since
                    // setActiveDatabase cannot run while this lock is held.
                    result = getDatabase().delete(table, where, null);
                    setTransactionSuccessful(databaseToUse, requeteId);
                    SqlMonitor.end(monitor);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log_Dev.sql.w(getClass(), "delete", e.getMessage());
                } finally {
                    endTransaction(databaseToUse, requeteId);
                }
            }
            return result;
        }
    }


    /**
     * Ne pas l'utiliser avec un select
     */
    public boolean execSQL(String sql) throws SQLiteException {
        // Returns true only when the statement ran and the transaction was marked successful;
        // SQLite errors are caught and logged, so callers see false rather than an exception.
        synchronized (this) {
            boolean result = false;
            SQLiteDatabase databaseToUse = getDatabase();
            if (databaseToUse != null) {
                long requeteId = nextRequeteID(databaseToUse);
                try {
                    beginTransaction(databaseToUse, requeteId);
                    Monitor.increment(MONITOR_DATABASE);
                    SqlMonitor monitor = SqlMonitor.create(sql);
                    databaseToUse.execSQL(sql);
                    setTransactionSuccessful(databaseToUse, requeteId);
                    SqlMonitor.end(monitor);
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log_Dev.sql.w(getClass(), "execSQL",e.getMessage() + "\n" + sql);
                } finally {
                    endTransaction(databaseToUse, requeteId);
                }
            }
            return result;
        }
    }

    /**
     * Runs all statements in one transaction. The first failing statement stops the loop, earlier
     * ones are rolled back, and only that statement is logged. Nothing is returned, so callers
     * cannot tell success from failure.
     */
    public void bulkSQL(List<String> sqlQueries) {
        synchronized (this) {
            SQLiteDatabase databaseToUse = getDatabase();
            if (databaseToUse != null) {
                long requeteId = nextRequeteID(databaseToUse);
                // Tracks the statement in progress so the catch can log which one failed; it stays
                // null if beginTransaction itself throws, and the blank check then skips the log.
                String lastSQL = null;
                try {
                    beginTransaction(databaseToUse, requeteId);
                    for (int i = 0; i < sqlQueries.size(); i++) {
                        String sql = sqlQueries.get(i);
                        lastSQL = sql;
                        Monitor.increment(MONITOR_DATABASE);
                        SqlMonitor monitor = SqlMonitor.create(sql);
                        databaseToUse.execSQL(sql);
                        SqlMonitor.end(monitor);
                    }
                    setTransactionSuccessful(databaseToUse, requeteId);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (StringUtils.isNotBlank(lastSQL)) {
                        Log_Dev.sql.w(getClass(), "execSQL", e.getMessage() + "\n" + lastSQL);
                    }
                } finally {
                    endTransaction(databaseToUse, requeteId);
                }
            }
        }
    }

    /**
     * Queries the active database; the caller owns the returned cursor and must close it.
     */
    public synchronized Cursor rawQuery(String sql) {
        return rawQuery(getDatabase(), sql);
    }

    /**
     * A null database falls back to the active one. Returns null when neither is available or the
     * query throws.
     */
    public Cursor rawQuery(SQLiteDatabase database, String sql) {
        synchronized (this) {
            Cursor result = null;
            SQLiteDatabase databaseToUse = database != null ? database : getDatabase();

            if (databaseToUse != null) {
                long requeteId = nextRequeteID(databaseToUse);
                try {
                    beginTransaction(databaseToUse, requeteId);
                    SqlMonitor monitor = SqlMonitor.create(sql);
                    // The argument array is empty, so the SQL must carry its values inline.
                    result = databaseToUse.rawQuery(sql, new String[]{});
                    setTransactionSuccessful(databaseToUse, requeteId);
                    SqlMonitor.end(monitor);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log_Dev.sql.w(DatabaseMaster.class, "rawQuery", "Erreur lors de la requête : " + sql + " message : " + e.getMessage());
                } finally {
                    try{
                        endTransaction(databaseToUse, requeteId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log_Dev.sql.w(DatabaseMaster.class, "rawQuery", "Erreur lors de la requête : " + sql + " message : " + e.getMessage());
                    }
                }
            }
            return result;
        }
    }

    /**
     * Retourne la première colonne de la dernière ligne du résultat.
     * @param r la requete à exécuter, sous forme de String.
     */
    public synchronized String rawSelectValue(SQLiteDatabase databaseToTest, String r) {
        // A null query returns before any database access.
        if(r == null) return null;
        Log_Dev.sql.d(QueryExecutor.class, "rawSelectValue", r);
        Cursor cursor = getInstance().rawQuery(databaseToTest, r);
        String res = null;
        if( cursor != null ) {
            // Walks every row and keeps overwriting res, so for rows "a", "b", "c" in column 0 the
            // result is "c"; with no rows it stays null.
            while(cursor.moveToNext()){
                res = cursor.getString(0);
            }
            cursor.close();
        }
        return res;
    }

    /**
     * Counts every row of the table.
     */
    public long getCountOf(String table ) {
        return getCountOf(table, "");
    }

    public long getCountOf(String table, String sqlClause) {
        synchronized (this) {
            long result = 0;
            SQLiteDatabase databaseToUse = getDatabase();
            if (databaseToUse != null) {
                try {
                    Monitor.increment(MONITOR_DATABASE);
                    // Built only for the debug log and the monitor label; the count itself comes
                    // from DatabaseUtils.queryNumEntries. For table t and clause x = 1, the label
                    // reads "SELECT COUNT t WHERE x = 1".
                    String sql = "SELECT COUNT " + table + (StringUtils.isBlank(sqlClause) ? "" : " WHERE " + sqlClause);
                    Log_Dev.sql.d(DatabaseMaster.class, "getCountOf", sql);
                    SqlMonitor monitor = SqlMonitor.create(sql);
                    // queryNumEntries adds no WHERE when sqlClause is empty, which matches the
                    // blank case of the label.
                    result = DatabaseUtils.queryNumEntries(databaseToUse, table, sqlClause);
                    SqlMonitor.end(monitor);
                } catch (Exception e) {
                    Log_Dev.sql.e(getClass(), "getCountOf", table + " " + sqlClause + " : " + e.getMessage(), e);
                    e.printStackTrace();
                }
            } else {
                Log_Dev.sql.w(getClass(), "getCountOf", table + " " + sqlClause + " : database NULL");
            }
            // 0 is returned for an empty table and also for an error or a missing database; only
            // the logs tell them apart.
            return result;
        }
    }

    public String getPath() {
        return getDatabase().getPath();
    }

    /**
     * Not synchronized. It logs at info level on every call while no database is set and returns
     * null in that case.
     */
    public SQLiteDatabase getDatabase() {
        if (activeDatabase == null) {
            Log_Dev.sql.i(DatabaseMaster.class, "getDatabase", "La base de donnée est nulle");
        }
        return activeDatabase;
    }

    /**
     * Checks the active database.
     */
    public static boolean tableExists(String tableName) {
        return tableExists(getInstance().getDatabase(), tableName);
    }

    /**
     * Looks the name up in sqlite_master with a bound argument and returns false for a null
     * database, a missing table or any query error. Only type 'table' matches, so a view with that
     * name gives false.
     */
    public static boolean tableExists(SQLiteDatabase database, String tableName) {
        if (database == null) {
            return false;
        }
        Cursor c = null;
        boolean tableExists = false;
        try {
            String exists = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
            c = database.rawQuery(exists, new String[]{tableName});
            if (c.getCount() > 0) {
                tableExists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closes the cursor on both the normal and the error path.
        if(c != null) c.close();
        return tableExists;
    }

    /**
     * Bulk-loads a table from CSV in one transaction: non-unique indexes are dropped, rows are
     * inserted through a compiled statement, then the indexes are recreated. If any step throws,
     * the rollback also restores the dropped indexes, since SQLite DDL is transactional. Returns
     * the counter from switchInsertDatas, which includes the header line.
     */
    public Long insertFromCSV(String table, CSVReader csvReader, String sqlPrefix) {

        synchronized (this) {
            long nb = 0;

            SQLiteDatabase databaseToUse = getDatabase();
            if (databaseToUse != null) {
                long requeteId = nextRequeteID(databaseToUse);
                try {
                    beginTransaction(databaseToUse, requeteId);
                    // Must run before the inserts: it returns the CREATE INDEX statements that
                    // preparationTableEnd replays afterwards.
                    List<String> sqlQuery = preparationTableStart(databaseToUse, table);
                    nb = switchInsertDatas(table, csvReader, databaseToUse, sqlPrefix);
                    preparationTableEnd(databaseToUse, sqlQuery);
                    setTransactionSuccessful(databaseToUse, requeteId);
                } catch (Exception e) {
                    Log_Dev.synchro_bulk.e(getClass(), "insertFromCSV", "Error in " + table + ": " + e.getMessage());
                } finally {
                    endTransaction(databaseToUse, requeteId);
                }
            }
            return nb;
        }
    }

    /**
     * Deletes rows of the table whose columnNameToDelete value appears in that CSV column. The
     * header row locates the column. Data values are deleted every 2000 rows and once more for the
     * remainder, all in one transaction. The returned count is the number of values sent to
     * deleteIn, not the number of rows SQLite removed.
     */
    public Long deleteLiaisonFromCsv(String table, String columnNameToDelete,  CSVReader csvReader) {

        synchronized (this) {
            long nb = 0;
            SQLiteDatabase databaseToUse = getDatabase();
            if (databaseToUse != null) {
                List<String> listToDelete = new ArrayList<>();
                List<String> buffer = new ArrayList<>();
                long requeteId = nextRequeteID(databaseToUse);
                // The early return and any exception below both reach the finally block, which
                // ends this transaction without marking it successful.
                beginTransaction(databaseToUse, requeteId);
                Integer indexTemp = -1;
                Long startTime = System.currentTimeMillis();
                try {

                    String[] headers = csvReader.readNext();
                    // A null header, as from an empty CSV, throws here and is caught below, so the
                    // method returns 0.
                    for (int j = 0; j < headers.length; j++) {
                        if (StringUtils.equals(headers[j], columnNameToDelete)) {
                            indexTemp = j;
                            break;
                        }
                    }
                    if (indexTemp >= 0) {
                        int i = 0;
                        while (true) {
                            String[] data = csvReader.readNext();
                            if (data != null) {
                                i++;
                                // Rows too short to reach the column still count in i but add
                                // nothing, so a batch can hold fewer than 2000 values.
                                if (data.length > indexTemp) {
                                    listToDelete.add(data[indexTemp]);
                                }
                                // Example: 4500 data rows trigger deletes at i = 2000 and i =
                                // 4000, and the 500 left over are deleted after the loop.
                                if (i % 2000 == 0) {
                                    deleteIn(databaseToUse, table, columnNameToDelete, listToDelete);
                                    nb += listToDelete.size();
                                    listToDelete = new ArrayList<>();
                                    Log_Dev.synchro_bulk.d(getClass(), "insertDatas", "Suppression de " + table + " : " + i + " éléments supprimé");
                                }
                            } else {
                                break;
                            }
                        }
                        if(listToDelete.size() > 0) {
                            deleteIn(databaseToUse, table, columnNameToDelete, listToDelete);
                            nb += listToDelete.size();
                            Log_Dev.synchro_bulk.d(getClass(), "insertDatas", "Suppression de " + table + " : " + i + " éléments supprimé");
                        }
                        setTransactionSuccessful(databaseToUse, requeteId);
                    } else {
                        Log_Dev.synchro_bulk.w(DatabaseMaster.class, "deleteLiaisonFromCsv", "Impossible de supprimer les donnée depuis le champs " + columnNameToDelete + " de la table " + table + ", champs introuvable");
                        // This return still goes through finally, so the transaction is ended
                        // without being marked successful.
                        return 0L;
                    }
                } catch (Exception e) {
                    Log_Dev.synchro_bulk.e(getClass(), "insertDatas", "Error : " + e.getMessage());
                } finally {
                    // On an exception the transaction is not marked successful, so batches already
                    // deleted are rolled back, although nb keeps their count.
                    endTransaction(databaseToUse, requeteId);
                }
                buffer.clear();
                Long stopTime = System.currentTimeMillis();
                // Elapsed time uses integer division, so anything under one second logs as 0s.
                Log_Dev.synchro_bulk.d(getClass(), "insertDatas", "Temps de la suppression de "+nb+" elements de la table " + table + " : " + (stopTime-startTime)/1000 + "s");
            }
            return nb;
        }
    }

    /**
     * Uses the same batching as deleteLiaisonFromCsv, but reads the id_am column and hands each
     * batch of up to 2000 ids to AnimationMarketingFactory.deleteAM. Returns the number of ids
     * passed on, or 0 when the column is absent.
     */
    public Long deleteAm(CSVReader csvReader) {

        synchronized (this) {
            long nb = 0;
            SQLiteDatabase databaseToUse = getDatabase();
            if (databaseToUse != null) {
                List<String> listToDelete = new ArrayList<>();
                long requeteId = nextRequeteID(databaseToUse);
                beginTransaction(databaseToUse, requeteId);
                Integer indexTemp = -1;
                Long startTime = System.currentTimeMillis();
                try {

                    String[] headers = csvReader.readNext();
                    for (int j = 0; j < headers.length; j++) {
                        if (StringUtils.equals(headers[j], "id_am")) {
                            indexTemp = j;
                            break;
                        }
                    }
                    if (indexTemp >= 0) {
                        int i = 0;
                        while (true) {
                            String[] data = csvReader.readNext();
                            if (data != null) {
                                i++;
                                if (data.length > indexTemp) {
                                    listToDelete.add(data[indexTemp]);
                                }
                                if (i % 2000 == 0) {
                                    AnimationMarketingFactory.deleteAM(listToDelete);
                                    nb += listToDelete.size();
                                    Log_Dev.synchro_bulk.d(getClass(), "deleteAm", "Suppression des ams " + listToDelete.toString());
                                    // The list is replaced only after logging, because the log
                                    // line prints the ids just handed over.
                                    listToDelete = new ArrayList<>();
                                }
                            } else {
                                break;
                            }
                        }
                        if(listToDelete.size() > 0) {
                            AnimationMarketingFactory.deleteAM(listToDelete);
                            nb += listToDelete.size();
                            Log_Dev.synchro_bulk.d(getClass(), "deleteAm", "Suppression des ams " + listToDelete.toString());
                        }
                        setTransactionSuccessful(databaseToUse, requeteId);
                    } else {
                        Log_Dev.synchro_bulk.w(DatabaseMaster.class, "deleteAm", "Impossible de supprimer d'AM champs introuvable");
                        return 0L;
                    }

                } catch (Exception e) {
                    Log_Dev.synchro_bulk.e(getClass(), "deleteAm", "Error : " + e.getMessage());
                } finally {
                    endTransaction(databaseToUse, requeteId);
                }

                Long stopTime = System.currentTimeMillis();
                Log_Dev.synchro_bulk.d(getClass(), "deleteAm", "Temps de la suppression de "+nb+" animations marketing en : " + (stopTime-startTime)/1000 + "s");
            }
            return nb;
        }
    }




    /**
     * Drops every index on the table except those whose SQL contains UNIQUE, and returns their
     * CREATE statements so preparationTableEnd can rebuild them after the load. Indexes that
     * SQLite creates for PRIMARY KEY or UNIQUE constraints have NULL sql, which fails NOT LIKE, so
     * they are neither dropped nor returned. The table name is concatenated into the query text.
     */
    private List<String> preparationTableStart(SQLiteDatabase databaseToUse, String table) {
        List<String> listSqlName = QueryExecutor.rawSelectValues("SELECT name FROM sqlite_master WHERE type == 'index' AND tbl_name == '" + table + "' AND sql NOT LIKE '%UNIQUE%'");
        List<String> listSqlQuery = QueryExecutor.rawSelectValues("SELECT sql FROM sqlite_master WHERE type == 'index' AND tbl_name == '" + table + "' AND sql NOT LIKE '%UNIQUE%'");

        for (String sqlName : listSqlName) {
            databaseToUse.execSQL("DROP INDEX " + sqlName);
        }
        return listSqlQuery;
    }

    /**
     * Replays the saved CREATE INDEX statements, so each index is built once after the load
     * instead of being updated for each inserted row.
     */
    private void preparationTableEnd(SQLiteDatabase databaseToUse, List<String> listSqlQuery) {
        for (String sqlQuery : listSqlQuery) {
            databaseToUse.execSQL(sqlQuery);
        }
    }

    /**
     * Only the articles table with SYNCHRO_LIB_ASCII set takes the accent-stripping path; every
     * other case uses the plain loader.
     */
    public long switchInsertDatas(String table, CSVReader csvReader, SQLiteDatabase databaseToUse, String sqlPrefix) throws IOException {
        long nb;
        switch (table){
            case "articles":
                if(RoverCashVariableInstance.SYNCHRO_LIB_ASCII.get()){
                    nb = insertDatasArticles(table, csvReader, databaseToUse, sqlPrefix);
                } else {
                    nb = insertDatas(table, csvReader, databaseToUse, sqlPrefix);
                }
                break;
            default:
                nb = insertDatas(table, csvReader, databaseToUse, sqlPrefix);
        }
        return nb;
    }

    /**
     * The first CSV row is treated as the header. Only its column count is used, to append one
     * placeholder per column to sqlPrefix (three columns append "(? ,? ,?)"), and the statement is
     * compiled once. Each later row with more than one field is bound as strings and inserted,
     * while single-field rows such as a blank line are skipped. The returned i counts the header,
     * so a header plus 25000 rows returns 25001 and an empty CSV returns 0.
     */
    private long insertDatas(String table, CSVReader csvReader, SQLiteDatabase databaseToUse, String sqlPrefix) throws IOException {
        int i=0;
        SQLiteStatement subInsert = null;
        while (true) {
            String[] data = csvReader.readNext();
            if (data != null) {
                if (i == 0) {
                    sqlPrefix+= "(";
                    for (int j = 0; j < data.length; j++) {
                        if(j != 0) sqlPrefix+= " ,";
                        sqlPrefix+= "?";
                    }
                    sqlPrefix += ")";
                    subInsert = databaseToUse.compileStatement(sqlPrefix);
                    i++;
                } else if(data.length > 1) {
                    for (int j = 0; j < data.length; j++) {
                        // A row longer than the header binds past the last placeholder and throws;
                        // a shorter row leaves the trailing placeholders unbound, and SQLite
                        // inserts them as NULL.
                        subInsert.bindString(j+1, data[j]);
                    }
                    subInsert.executeInsert();
                    // Clears the previous row's values so that a shorter next row cannot inherit
                    // them.
                    subInsert.clearBindings();
                    i++;
                    // Because i includes the header, the log fires after 9999, 19999 and so on
                    // data rows.
                    if (i % STEP == 0) {
                        Log_Dev.synchro_bulk.d(getClass(), "insertDatas", "Insertion de " + table + " : " + i + " éléments inséré");
                        incrementSynchronisator(table, STEP);
                    }
                }
            } else {
                break;
            }
        }
        incrementSynchronisator(table, i%STEP);
        return i;
    }

    /**
     * Works like insertDatas, but the header is also scanned for the lib and lib_ascii columns,
     * and lib_ascii is written as lib with accents removed (lib "Café crème" binds "Cafe creme").
     * When either column is missing, or lib is blank, the row's own values are bound unchanged.
     */
    private long insertDatasArticles(String table, CSVReader csvReader, SQLiteDatabase databaseToUse, String sqlPrefix) throws IOException {
        int i=0;
        SQLiteStatement subInsert = null;
        int libIndex = -1;
        int libAsciiIndex = -1;
        String lib = "";
        while (true) {
            String[] data = csvReader.readNext();
            if (data != null) {
                if (i == 0) {
                    sqlPrefix+= "(";
                    for (int j = 0; j < data.length; j++) {
                        if(j != 0) sqlPrefix+= " ,";
                        sqlPrefix+= "?";
                        if(StringUtils.equals(data[j], "lib")){
                            libIndex = j;
                        }
                        if(StringUtils.equals(data[j], "lib_ascii")){
                            libAsciiIndex = j;
                        }
                    }
                    sqlPrefix += ")";
                    subInsert = databaseToUse.compileStatement(sqlPrefix);
                    i++;
                } else if(data.length > 1) {
                    // lib is read only when the row reaches its column. Because lib is kept
                    // across iterations, a row too short to reach that column reuses the previous
                    // row's lib.
                    if(0 <= libIndex && libIndex < data.length){
                        lib = data[libIndex];
                    }
                    for (int j = 0; j < data.length; j++) {
                        // A lib of only spaces counts as blank and keeps the CSV's lib_ascii
                        // value.
                        if(j == libAsciiIndex && !StringUtils.isBlank(lib)){
                            subInsert.bindString(j+1, StringUtils.stripAccents(lib));
                        } else {
                            subInsert.bindString(j+1, data[j]);
                        }
                    }
                    subInsert.executeInsert();
                    subInsert.clearBindings();
                    i++;
                    if (i % STEP == 0) {
                        Log_Dev.synchro_bulk.d(getClass(), "insertDatas", "Insertion de " + table + " : " + i + " éléments inséré");
                        incrementSynchronisator(table, STEP);
                    }
                }
            } else {
                break;
            }
        }
        incrementSynchronisator(table, i%STEP);
        return i;
    }

    private void incrementSynchronisator(String table, int step) {

    }

    /**
     * Deletes in slices of at most 999 bound values, the default SQLite limit on host parameters
     * per statement. Example: 2000 values run three statements with 999, 999 and 2 placeholders.
     * The table and column names are concatenated into the SQL; only the values are bound.
     */
    private static void deleteIn(SQLiteDatabase database, String table, String column, List<String> values) {
        for (int start = 0; start < values.size(); start += 999) {
            List<String> part = values.subList(start, Math.min(values.size(), start + 999));
            StringBuilder placeholders = new StringBuilder("(");
            for (int k = 0; k < part.size(); k++) {
                if (k != 0) placeholders.append(",");
                placeholders.append("?");
            }
            placeholders.append(")");
            // The values are passed as bind arguments, so quotes inside them need no escaping.
            database.execSQL("DELETE FROM " + table + " WHERE " + column + " in " + placeholders, part.toArray());
        }
    }


    /**
     * Shared counter behind nextRequeteID; it is advanced only from code that holds this
     * instance's lock.
     */
    private static long ID_REQUETE;

    /**
     * Android transactions nest; when an inner one ends without being marked successful, the
     * outermost one rolls back too.
     */
    private static void beginTransaction(SQLiteDatabase database, long id){
        database.beginTransaction();
    }

    private static void setTransactionSuccessful(SQLiteDatabase database, long id){
        database.setTransactionSuccessful();
    }

    /**
     * endTransaction throws IllegalStateException when no transaction is open on this thread. It
     * is logged here instead of escaping from the callers' finally blocks.
     */
    private static void endTransaction(SQLiteDatabase database, long id){
        try {
            database.endTransaction();
        }catch (IllegalStateException e){
            Log_Dev.sql.w(DatabaseMaster.class, "endTransaction",e );
        }
    }

    /**
     * Pre-increment, so the first id handed out is 1.
     */
    private long nextRequeteID(SQLiteDatabase database) {
        return ++ID_REQUETE;
    }
}
