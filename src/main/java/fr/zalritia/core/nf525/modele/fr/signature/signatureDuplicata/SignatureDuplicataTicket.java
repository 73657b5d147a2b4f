/*
 * Signs ticket reprints, typed to LMBVente documents, and keeps the parent's columns and content.
 * Only the table name, the key name and the composition list differ.
 */
package fr.zalritia.core.nf525.modele.fr.signature.signatureDuplicata;

import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.modele.fr.duplicata.DuplicataNF;

import java.util.ArrayList;
import java.util.List;

public class SignatureDuplicataTicket extends SignatureDuplicataDoc<LMBVente> {

    public SignatureDuplicataTicket(DuplicataNF<LMBVente> duplicataNF) {
        super(duplicataNF);
    }

    public static final String SQL_TABLE = "spe_nf_signature_duplicata_ticket";
    public static final String PRIMARY_KEY = "id_signature_duplicata_ticket";

    @Override
    public String getSqlTable(){
        return SQL_TABLE;
    }

    @Override
    protected String getKeyName() {
        return PRIMARY_KEY;
    }

    /**
     * Hides the parent's static list and adds TAG_DUP_OEN and TAG_DUP_SIG after the six content
     * tags. Unlike the note version, it has no reason tag.
     */
    public static List<String> getCompositionSignature(){
        List<String> list = new ArrayList<>();
        list.add(ConstantNF.TAG_DUP_NID.toString());
        list.add(ConstantNF.TAG_DUP_TYP.toString());
        list.add(ConstantNF.TAG_DUP_PRN_NUM.toString());
        list.add(ConstantNF.TAG_DUP_OPS_NID.toString());
        list.add(ConstantNF.TAG_DUP_HOR_GDH.toString());
        list.add(ConstantNF.TAG_DUP_ORI_NUM.toString());
        list.add(ConstantNF.TAG_DUP_OEN.toString());
        list.add(ConstantNF.TAG_DUP_SIG.toString());
        return list;
    }

}
