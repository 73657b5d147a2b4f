package fr.zalritia.core.model;

import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.model.codeBarre.CodeBarreManager;

/**
 * Model that carries a generated barcode (documents, credit notes, payments, articles).
 */
public interface WithBarCode {

    /** Column holding the barcode. */
    String getBarCodeColName();

    /** Type of the counter (LMBCodeBarreIndex) the barcode is numbered from. */
    String getBarCodeType();

    /** Prefix of the barcode for this kind of model. */
    String getIdBarCode();

    String getCodeBarre();

    void setCodeBarre(String codeBarre);

    /** The sequence number part of the barcode. */
    default String getCodeBarreNumber() {
        return CodeBarreManager.getCodeBarreNumber(RoverCashVariableInstance.CAISSE_REF_INTERNE.get(), getCodeBarre());
    }
}
