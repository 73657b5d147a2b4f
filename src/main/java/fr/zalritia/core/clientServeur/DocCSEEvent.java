/*
 * Exposes the date at which a document event was created.
 */
package fr.zalritia.core.clientServeur;

import java.util.Date;

public interface DocCSEEvent {
    Date getDate();
}
