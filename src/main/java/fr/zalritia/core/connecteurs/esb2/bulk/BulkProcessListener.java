/*
 * A bulk result callback with optional hooks for the total and progress.
 */
package fr.zalritia.core.connecteurs.esb2.bulk;

import fr.zalritia.core.GetResponse;

public interface BulkProcessListener extends GetResponse<BulkResult> {

    default void injectMax(int max){};

    default void injectValues(int values){};
}
