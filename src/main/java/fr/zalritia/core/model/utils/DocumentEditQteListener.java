package fr.zalritia.core.model.utils;

import fr.zalritia.core.model.document.LMBDocLineStandard;

/**
 * Told when the quantity of a line was changed (or could not be).
 */
public interface DocumentEditQteListener {
    void onQteEdited(LMBDocLineStandard line, boolean done);
}
