package fr.zalritia.core.model.codeBarre;

import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.WithBarCode;

/**
 * Barcodes of the models, in the format of the app template: the GL one (till reference, day,
 * sequence) or the counter one (LMBCodeBarreIndex).
 */
public class CodeBarreManager {

    public static String generateBarCode(WithBarCode model) {
        if (ApplicationTemplate.isGL() && model instanceof LMBMetaModel) {
            return GLCodeBarre.generateCodeBarre(((LMBMetaModel) model).getKeyValue());
        }
        return LMBCodeBarreIndex.generateBarCode(model);
    }

    /**
     * The sequence number part of a barcode; prefix is the till reference of the GL format.
     */
    public static String getCodeBarreNumber(String prefix, String codeBarre) {
        if (ApplicationTemplate.isGL()) {
            return GLCodeBarre.getCodeBarreNumber(prefix == null ? "" : prefix, codeBarre);
        }
        return LMBCodeBarreIndex.getCodeBarreNumber(codeBarre);
    }
}
