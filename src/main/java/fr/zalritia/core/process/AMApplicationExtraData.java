package fr.zalritia.core.process;

import fr.zalritia.core.model.document.LMBDocLineStandard;

/**
 * Donnée qu'une animation appliquée laisse à l'écran : la ligne (pack) qu'il faut ouvrir en
 * édition.
 */
public class AMApplicationExtraData {

    public final LMBDocLineStandard line;

    public AMApplicationExtraData(LMBDocLineStandard line) {
        this.line = line;
    }
}
