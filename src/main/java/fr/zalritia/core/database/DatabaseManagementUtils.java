package fr.zalritia.core.database;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Operations on database files. */
public final class DatabaseManagementUtils {
    private DatabaseManagementUtils() {
    }

    /**
     * Copies the file of an open database into a folder under the given name (pending writes
     * flushed first); whether the copy was written.
     */
    public static boolean duplicateDatabase(SQLiteDatabase database, String dirPath, String fileName) {
        if (database == null || database.getPath() == null) {
            return false;
        }
        try {
            android.database.DatabaseUtils.longForQuery(database, "PRAGMA wal_checkpoint(FULL)", null);
        } catch (Exception ignored) {
            // Not in WAL mode: nothing to flush.
        }
        File dir = new File(dirPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        File target = new File(dir, fileName);
        try (InputStream in = new FileInputStream(database.getPath()); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
