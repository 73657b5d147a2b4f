/*
 * Lets the view model report to the popup whether a retried activation succeeded or failed.
 */
package fr.zalritia.commons.process.articleEffet.coffretSmartbox;

interface OnRetryListener {
    public void onRetrySuccessful();
    public void onRetryFailed();
}
