package fr.zalritia.core.database;

import java.util.HashMap;
import java.util.Map;

/**
 * Named counters of the work done (database accesses per monitor name).
 */
public class Monitor {
    private static final Map<String, Long> COUNTERS = new HashMap<>();

    public static synchronized void increment(String name) {
        Long value = COUNTERS.get(name);
        COUNTERS.put(name, value == null ? 1L : value + 1);
    }

    public static synchronized long get(String name) {
        Long value = COUNTERS.get(name);
        return value == null ? 0L : value;
    }
}
