package fr.zalritia.core.model.extras;

/**
 * Row of a side table written with its model (see LMBExtraUpdate): it receives its key once
 * inserted.
 */
public interface LMBExtraContent {
    String getKeyName();

    void setKeyValue(long keyValue);

    long getKeyValue();
}
