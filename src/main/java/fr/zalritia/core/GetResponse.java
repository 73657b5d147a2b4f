package fr.zalritia.core;

/**
 * Callback handed the result of a call, often later and on another thread.
 */
public interface GetResponse<T> {
    void onResponse(T response);

    /** The answer could not be obtained; nothing by default. */
    default void onFailed(String message) {
    }

    /** The answer could not be obtained; nothing by default. */
    default void onFailed() {
    }
}
