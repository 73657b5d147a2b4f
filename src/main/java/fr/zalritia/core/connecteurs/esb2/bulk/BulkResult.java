/*
 * The outcome passed to BulkProcessListener.onResponse when a bulk run ends.
 */
package fr.zalritia.core.connecteurs.esb2.bulk;

public enum BulkResult {

    SUCCESS,
    KO,
    FATAL

}
