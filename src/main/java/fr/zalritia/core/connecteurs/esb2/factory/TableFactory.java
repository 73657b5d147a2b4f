package fr.zalritia.core.connecteurs.esb2.factory;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.logger.Log_Dev;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Factory d'un objet rangé tel quel dans une table : update écrit la ligne (les clés du message qui
 * sont des colonnes de la table), delete supprime la ligne de même clé primaire. L'écriture se fait
 * quand le résultat est appliqué, dans l'ordre des messages.
 */
public class TableFactory implements LMBFactory<Object> {

	protected final String table;
	protected final String primary;

	public TableFactory(String table, String primary) {
		this.table = table;
		this.primary = primary;
	}

	@Override
	public LMBMessageResult update(final JSONObject data) {
		// No model is attached, so the row is written by the Runnable below rather than by the
		// model-based bulk methods.
		LMBMessageResult result = new LMBMessageResult(LMBMessageResult.MessageResultType.OTHER, null);
		// The Runnable keeps a reference to data, not a copy, so the row written is what data
		// holds when the result is applied.
		result.setMessageTraited(new Runnable() {
			@Override
			public void run() {
				write(data);
			}
		});
		return result;
	}

	@Override
	public LMBMessageResult delete(final JSONObject data) {
		LMBMessageResult result = new LMBMessageResult(LMBMessageResult.MessageResultType.OTHER, null);
		result.setMessageTraited(new Runnable() {
			@Override
			public void run() {
				SQLiteDatabase db = DatabaseMaster.getInstance().getDatabase();
				// Nothing is deleted when the database is not open or the message lacks the key
				// column.
				if (db != null && data.has(primary)) {
					// The key is bound as text, so a message {"id_stock": 42} deletes the row
					// where id_stock = '42'.
					db.delete(table, primary + " = ?", new String[]{String.valueOf(data.opt(primary))});
				}
			}
		});
		return result;
	}

	/** Écrit (ou remplace) la ligne du message ; rend l'id de ligne, -1 en cas d'échec. */
	public long write(JSONObject data) {
		SQLiteDatabase db = DatabaseMaster.getInstance().getDatabase();
		if (db == null) {
			return -1;
		}
		// The columns are read from the database on each call, so a column added to the table is
		// picked up without changing this class.
		Set<String> columns = getColumns(db, table);
		ContentValues values = new ContentValues();
		Iterator<String> keys = data.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Keys that are not columns are dropped, so a nested array sent with the object is
			// ignored unless the table has a column of that name.
			if (!columns.contains(key)) {
				continue;
			}
			Object value = data.opt(key);
			if (value == null || value == JSONObject.NULL) {
				values.putNull(key);
			} else if (value instanceof Boolean) {
				// Booleans are stored as 1 or 0.
				values.put(key, ((Boolean) value) ? 1 : 0);
			} else if (value instanceof Integer || value instanceof Long) {
				// Integers and longs are stored as long and every other Number as double, so 3
				// becomes 3 and 2.5 stays 2.5.
				values.put(key, ((Number) value).longValue());
			} else if (value instanceof Number) {
				values.put(key, ((Number) value).doubleValue());
			} else if (value instanceof JSONObject || value instanceof JSONArray) {
				// Nested objects and arrays are stored as their JSON text.
				values.put(key, value.toString());
			} else {
				values.put(key, value.toString());
			}
		}
		if (values.size() == 0) {
			Log_Dev.edi.w(getClass(), "write", "Aucune colonne de " + table + " dans le message");
			return -1;
		}
		// With CONFLICT_REPLACE, SQLite deletes the row holding the same key before inserting, so
		// columns missing from the message go back to their defaults.
		return db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static Set<String> getColumns(SQLiteDatabase db, String table) {
		Set<String> columns = new HashSet<>();
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		try {
			while (cursor.moveToNext()) {
				columns.add(cursor.getString(cursor.getColumnIndex("name")));
			}
		} finally {
			// The cursor is closed even when reading a row throws.
			cursor.close();
		}
		return columns;
	}
}
