package fr.zalritia.core.model.extras;

/**
 * Table joined to a model's select (LEFT JOIN): its columns come back as GROUP_CONCAT lists
 * named column + "s".
 */
public class LMBExtraSelect {
    public final String table;
    public final String[] columnNames;
    public final String sourceKeyName;
    public final String targetKeyName;
    /** When true, sourceKeyName is qualified with the model's table. */
    public final boolean needSQLTable;

    public LMBExtraSelect(String table, String[] columnNames, String sourceKeyName, String targetKeyName) {
        this(table, columnNames, sourceKeyName, targetKeyName, true);
    }

    public LMBExtraSelect(String table, String[] columnNames, String sourceKeyName, String targetKeyName, boolean needSQLTable) {
        this.table = table;
        this.columnNames = columnNames;
        this.sourceKeyName = sourceKeyName;
        this.targetKeyName = targetKeyName;
        this.needSQLTable = needSQLTable;
    }
}
