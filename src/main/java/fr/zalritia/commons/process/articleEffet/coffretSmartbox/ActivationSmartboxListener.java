/*
 * Receives the outcome of a Smartbox activation, identified by the box's serial.
 */
package fr.zalritia.commons.process.articleEffet.coffretSmartbox;

public interface ActivationSmartboxListener {
    public void onSuccess(String serial);
    public void onFail(String serial);
}
