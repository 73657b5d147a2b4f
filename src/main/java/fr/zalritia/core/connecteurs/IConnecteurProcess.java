/*
 * Lifecycle contract that a connector manager drives: start, stop and running status.
 */
package fr.zalritia.core.connecteurs;

public interface IConnecteurProcess {
    void start();
    void stop();
    boolean isRunning();
}
