package fr.zalritia.core.printer;

/**
 * Every method defaults to a no-op, so an implementer overrides only the events it needs.
 */
public interface CheckControlCallback {
    default void onStart(){};

    default void onMessage(String strMessage){};

    /**
     * Notre callback de retour pour la lecture de chèques.
     */
    default void onMICRRead(String micrLineData){};

    default void onEnd(boolean isSuccess){};
}
