/*
 * Stores invoice reprint signatures in their own table and key. The columns, content and
 * composition list all come unchanged from SignatureDuplicataDoc.
 */
package fr.zalritia.core.nf525.modele.fr.signature.signatureDuplicata;

import fr.zalritia.core.nf525.modele.fr.duplicata.DuplicataNF;

public class SignatureDuplicataFacture extends SignatureDuplicataDoc{

    public SignatureDuplicataFacture(DuplicataNF duplicataNF) {
        super(duplicataNF);
    }

    /**
     * Returned by getSqlTable and getKeyName below.
     */
    public static final String SQL_TABLE = "spe_nf_signature_duplicata_facture";
    public static final String PRIMARY_KEY = "id_signature_duplicata_facture";

    @Override
    protected String getSqlTable(){
        return SQL_TABLE;
    }

    @Override
    protected String getKeyName() {
        return PRIMARY_KEY;
    }
}
