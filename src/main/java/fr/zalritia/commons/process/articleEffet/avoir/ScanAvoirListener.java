package fr.zalritia.commons.process.articleEffet.avoir;

import fr.zalritia.core.model.clients.LMBClientAvoir;

/**
 * Told how the scan of a credit note ended: found with its credit note, or not (null).
 */
public interface ScanAvoirListener {
    void onFinish(boolean found, LMBClientAvoir avoir);
}
