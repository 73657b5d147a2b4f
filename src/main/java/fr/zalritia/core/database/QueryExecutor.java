package fr.zalritia.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBCrud;
import fr.zalritia.core.model.extras.LMBExtraDelete;
import fr.zalritia.core.model.extras.LMBExtraInsert;
import fr.zalritia.core.model.extras.LMBExtraUpdate;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Static gateway of the models and raw SQL to the active database (DatabaseMaster): rows come back
 * as column-to-value maps, models are inserted, updated and deleted with their extra rows.
 */
public class QueryExecutor {

    private static DatabaseMaster master() {
        return DatabaseMaster.getInstance();
    }

    /*
     *  Raw statements
     */

    /**
     * Runs a statement that returns no rows (CREATE, INSERT, UPDATE, DELETE...). False on error.
     */
    public static boolean rawQuery(String sql) {
        return master().execSQL(sql);
    }

    public static void bulkSQL(List<String> sqlQueries) {
        master().bulkSQL(sqlQueries);
    }

    public static long rawInsert(String table, ContentValues values) {
        return master().insert(table, null, values);
    }

    public static long rawUpdate(String table, ContentValues values, String where) {
        return master().update(table, values, where);
    }

    /*
     *  Selects
     */

    public static ArrayList<HashMap<String, Object>> rawSelect(String sql) {
        return rawSelect(null, sql);
    }

    /**
     * Every row as a map of column name to value: Long for integers, Double for reals, String for
     * text, byte[] for blobs, null for NULL. No row, no database or an error give an empty list.
     */
    public static ArrayList<HashMap<String, Object>> rawSelect(SQLiteDatabase database, String sql) {
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        if (sql == null) {
            return rows;
        }
        Log_Dev.sql.d(QueryExecutor.class, "rawSelect", sql);
        Cursor cursor = master().rawQuery(database, sql);
        if (cursor != null) {
            try {
                String[] columns = cursor.getColumnNames();
                while (cursor.moveToNext()) {
                    HashMap<String, Object> row = new HashMap<>(columns.length);
                    for (int i = 0; i < columns.length; i++) {
                        row.put(columns[i], readValue(cursor, i));
                    }
                    rows.add(row);
                }
            } finally {
                cursor.close();
            }
        }
        return rows;
    }

    private static Object readValue(Cursor cursor, int i) {
        switch (cursor.getType(i)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(i);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(i);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(i);
            case Cursor.FIELD_TYPE_NULL:
                return null;
            default:
                return cursor.getString(i);
        }
    }

    /**
     * Rows keyed by the value (as text) of one of their columns.
     */
    public static HashMap<String, HashMap<String, Object>> rawSelectWithKey(String sql, String keyColumn) {
        HashMap<String, HashMap<String, Object>> result = new HashMap<>();
        for (HashMap<String, Object> row : rawSelect(sql)) {
            result.put(GetterUtil.getString(row.get(keyColumn)), row);
        }
        return result;
    }

    /**
     * The first row, or null when there is none.
     */
    public static HashMap<String, Object> rawSelectOne(String sql) {
        List<HashMap<String, Object>> rows = rawSelect(sql);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The row of a select on one id: the first row, or null when there is none.
     */
    public static HashMap<String, Object> rawSelectById(String sql) {
        return rawSelectOne(sql);
    }

    public static String rawSelectValue(String sql) {
        return master().rawSelectValue(null, sql);
    }

    public static String rawSelectValue(SQLiteDatabase database, String sql) {
        return master().rawSelectValue(database, sql);
    }

    /**
     * The first column of every row.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> rawSelectValues(String sql) {
        List<T> values = new ArrayList<>();
        Cursor cursor = sql == null ? null : master().rawQuery(sql);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    values.add((T) readValue(cursor, 0));
                }
            } finally {
                cursor.close();
            }
        }
        return values;
    }

    /**
     * The first column of every row as ids; values that are not numbers are left out.
     */
    public static List<Long> rawSelectLongs(String sql) {
        List<Long> values = new ArrayList<>();
        for (Object value : rawSelectValues(sql)) {
            if (value != null) {
                long l = GetterUtil.getLong(value, Long.MIN_VALUE);
                if (l != Long.MIN_VALUE) {
                    values.add(l);
                }
            }
        }
        return values;
    }

    /**
     * The first value of the result, -1 when there is none.
     */
    public static Long rawSelectLong(String sql) {
        return GetterUtil.getLong(rawSelectValue(sql), -1L);
    }

    public static int rawSelectInt(String sql) {
        return GetterUtil.getInt(rawSelectValue(sql), 0);
    }

    /**
     * The first value of the result, zero when there is none (SUM of no row).
     */
    public static BigDecimal rawSelectBigDecimal(String sql) {
        return GetterUtil.getBigDecimal(rawSelectValue(sql), BigDecimal.ZERO);
    }

    public static long getCountOf(String table) {
        return master().getCountOf(table);
    }

    public static long getCountOf(String table, String where) {
        return master().getCountOf(table, where);
    }

    /**
     * MAX of a column; from holds the FROM and WHERE clauses. 0 when there is no row.
     */
    public static float getMax(String column, String from) {
        return GetterUtil.getFloat(rawSelectValue("SELECT MAX(" + column + ") " + from.trim()), 0f);
    }

    public static float getAvg(String column, String from) {
        return GetterUtil.getFloat(rawSelectValue("SELECT AVG(" + column + ") " + from.trim()), 0f);
    }

    public static boolean checkIfTableExist(String tableName) {
        return DatabaseMaster.tableExists(tableName);
    }

    public static boolean checkIfTableExist(SQLiteDatabase database, String tableName) {
        return DatabaseMaster.tableExists(database, tableName);
    }

    public static boolean tableHasColumn(String table, String column) {
        return tableHasColumn(master().getDatabase(), table, column);
    }

    /**
     * True when the table holds the column (PRAGMA table_info), false for a missing table.
     */
    public static boolean tableHasColumn(SQLiteDatabase database, String table, String column) {
        if (database == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("PRAGMA table_info(" + table + ")", null);
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                if (column.equalsIgnoreCase(cursor.getString(nameIndex))) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log_Dev.sql.w(QueryExecutor.class, "tableHasColumn", table + "." + column + " : " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /*
     *  Models
     */

    public static long insert(LMBCrud data) {
        return insert(data, SQLiteDatabase.CONFLICT_NONE);
    }

    /**
     * Inserts the model, hands it its new key (setKeyValue, onSaved), then inserts its extra rows.
     * -1 on error.
     */
    public static long insert(LMBCrud data, int conflictAlgorithm) {
        ContentValues values = data.getContentValues();
        if (values == null) {
            return -1L;
        }
        long id = master().insert(data.getSQLTable(), null, values, conflictAlgorithm);
        if (id > 0) {
            if (data.getKeyName() != null) {
                data.setKeyValue(id);
            }
            for (LMBExtraInsert extra : data.getExtraInserts()) {
                master().insert(extra.table, null, extra.values);
            }
            data.onSaved(id);
        }
        return id;
    }

    public static long[] insertList(List<? extends LMBCrud> datas) {
        return insertList(datas, SQLiteDatabase.CONFLICT_NONE);
    }

    public static long[] insertList(List<? extends LMBCrud> datas, int conflictAlgorithm) {
        long[] ids = new long[datas.size()];
        for (int i = 0; i < datas.size(); i++) {
            ids[i] = insert(datas.get(i), conflictAlgorithm);
        }
        return ids;
    }

    /**
     * Writes the row (an insert, or a replace on a conflict), then its extra rows as insert does.
     */
    public static long insertOrReplace(LMBCrud data) {
        long id = master().insertOrReplace(data);
        if (id > 0) {
            for (LMBExtraInsert extra : data.getExtraInserts()) {
                master().insert(extra.table, null, extra.values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
        return id;
    }

    public static void insertOrReplace(List<? extends LMBCrud> datas) {
        for (LMBCrud data : datas) {
            insertOrReplace(data);
        }
    }

    /**
     * Updates the row of the model's key, then writes its extra rows; the number of rows updated.
     */
    public static int update(LMBCrud data, boolean needRefreshList) {
        ContentValues values = data.getContentValues();
        if (values == null) {
            return 0;
        }
        int nb = master().update(data.getSQLTable(), values, data.getKeyName() + " = " + data.getKeyValue());
        for (LMBExtraUpdate extra : data.getExtraUpdates()) {
            if (extra.content != null && extra.content.getKeyValue() > 0) {
                int n = master().update(extra.table, extra.values, extra.content.getKeyName() + " = " + extra.content.getKeyValue());
                if (n <= 0) {
                    master().insert(extra.table, null, extra.values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            } else {
                long id = master().insert(extra.table, null, extra.values, SQLiteDatabase.CONFLICT_REPLACE);
                if (extra.content != null && id > 0) {
                    extra.content.setKeyValue(id);
                }
            }
        }
        data.onUpdated(needRefreshList);
        return nb;
    }

    /**
     * Deletes the row of the model's key and its extra rows; the number of rows deleted.
     */
    public static int delete(LMBCrud data) {
        int nb = master().delete(data.getSQLTable(), data.getKeyName() + " = " + data.getKeyValue());
        for (LMBExtraDelete extra : data.getExtraDeletes()) {
            master().delete(extra.table, extra.getWhereClause());
        }
        data.onDeleted();
        return nb;
    }

    /**
     * Deletes the rows of the model's table matching the where clause.
     */
    public static int delete(LMBCrud data, String where) {
        return master().delete(data.getSQLTable(), where);
    }

    /*
     *  Results of the back office messages
     */

    public static void bulkInsert(List<LMBMessageResult> results) {
        for (LMBMessageResult result : results) {
            if (result.getModel() != null) {
                insert(result.getModel(), SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    /**
     * Updates each model, inserting those whose row does not exist yet.
     */
    public static void bulkInsertOrUpdate(List<LMBMessageResult> results) {
        for (LMBMessageResult result : results) {
            LMBCrud data = result.getModel();
            if (data == null) {
                continue;
            }
            if (data.getKeyValue() <= 0 || update(data, false) <= 0) {
                insert(data, SQLiteDatabase.CONFLICT_REPLACE);
            }
            result.onMessageTraited();
        }
    }

    public static void bulkDelete(List<LMBMessageResult> results) {
        for (LMBMessageResult result : results) {
            if (result.getModel() != null) {
                delete(result.getModel());
            }
            result.onMessageTraited();
        }
    }

    /**
     * Like rawSelect, with the values bound to the ? of the query.
     */
    public static List<HashMap<String, Object>> rawSelect(String sql, String[] args) {
        List<HashMap<String, Object>> rows = new ArrayList<>();
        SQLiteDatabase database = master().getDatabase();
        if (database == null) {
            return rows;
        }
        Log_Dev.sql.d(QueryExecutor.class, "rawSelect", sql);
        try (Cursor cursor = database.rawQuery(sql, args)) {
            String[] columns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                HashMap<String, Object> row = new HashMap<>(columns.length);
                for (int i = 0; i < columns.length; i++) {
                    row.put(columns[i], readValue(cursor, i));
                }
                rows.add(row);
            }
        } catch (Exception e) {
            Log_Dev.sql.w(QueryExecutor.class, "rawSelect", "Erreur lors de la requête : " + sql + " message : " + e.getMessage());
        }
        return rows;
    }

    /**
     * Like rawQuery, with the values bound to the ? of the statement. False on error.
     */
    public static boolean rawQuery(String sql, Object[] args) {
        SQLiteDatabase database = master().getDatabase();
        if (database == null) {
            return false;
        }
        try {
            database.execSQL(sql, args);
            return true;
        } catch (Exception e) {
            Log_Dev.sql.w(QueryExecutor.class, "rawQuery", "Erreur lors de la requête : " + sql + " message : " + e.getMessage());
            return false;
        }
    }
}
