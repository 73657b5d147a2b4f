package fr.zalritia.core.database;

import fr.zalritia.core.logger.Log_Dev;

/**
 * Times one SQL statement: create before running it, end after; a slow statement is logged.
 */
public class SqlMonitor {
    /** Statements longer than this (ms) are logged. */
    public static long SLOW_MS = 500;

    private final String sql;
    private final long start;

    private SqlMonitor(String sql) {
        this.sql = sql;
        this.start = System.currentTimeMillis();
    }

    public static SqlMonitor create(String sql) {
        return new SqlMonitor(sql);
    }

    public static void end(SqlMonitor monitor) {
        if (monitor == null) {
            return;
        }
        long duration = System.currentTimeMillis() - monitor.start;
        if (duration > SLOW_MS) {
            Log_Dev.sql.w(SqlMonitor.class, "end", duration + " ms : " + monitor.sql);
        }
    }
}
