/*
 * Signs note reprints and adds the reprint reason under TAG_DUP_ORI_MOT after the six inherited
 * content tags. getDBModel places that tag before TAG_DUP_OEN and TAG_DUP_SIG. The static
 * composition list names all nine tags.
 */
package fr.zalritia.core.nf525.modele.fr.signature.signatureDuplicata;

import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.modele.fr.duplicata.DuplicataNF;

import java.util.ArrayList;
import java.util.List;

public class SignatureDuplicataNote extends SignatureDuplicataDoc{

    public SignatureDuplicataNote(DuplicataNF duplicataNF) {
        super(duplicataNF);
    }

    public static final String SQL_TABLE = "spe_nf_signature_duplicata_note";
    public static final String PRIMARY_KEY = "id_signature_duplicata_note";

    @Override
    protected ConstantNF[] getDBModel() {
        // Same as the parent's column list, with TAG_DUP_ORI_MOT inserted just before the OEN and
        // signature tags.
        return new ConstantNF[]{
                ConstantNF.TAG_DUP_NID,
                ConstantNF.TAG_DUP_TYP,
                ConstantNF.TAG_DUP_PRN_NUM,
                ConstantNF.TAG_DUP_OPS_NID,
                ConstantNF.TAG_DUP_HOR_GDH,
                ConstantNF.TAG_DUP_ORI_NUM,
                ConstantNF.TAG_DUP_ORI_MOT,
                ConstantNF.TAG_DUP_OEN,
                ConstantNF.TAG_DUP_SIG
        };
    }

    @Override
    protected void ajouterContenus() {
        // The parent's six entries go first, so the reason lands seventh, as in
        // getCompositionSignature.
        super.ajouterContenus();
        // If modelNF is not a DuplicataNF, an empty string is stored as the reason.
        ajouterContenu(ConstantNF.TAG_DUP_ORI_MOT, modelNF instanceof DuplicataNF?((DuplicataNF) modelNF).getMotifDuplicata():"");

    }

    @Override
    public String getSqlTable(){
        return SQL_TABLE;
    }

    @Override
    protected String getKeyName() {
        return PRIMARY_KEY;
    }

    /**
     * Unlike the parent's version, this list also ends with TAG_DUP_OEN and TAG_DUP_SIG, so it
     * matches getDBModel entry for entry.
     */
    public static List<String> getCompositionSignature(){
        List<String> list = new ArrayList<>();
        list.add(ConstantNF.TAG_DUP_NID.toString());
        list.add(ConstantNF.TAG_DUP_TYP.toString());
        list.add(ConstantNF.TAG_DUP_PRN_NUM.toString());
        list.add(ConstantNF.TAG_DUP_OPS_NID.toString());
        list.add(ConstantNF.TAG_DUP_HOR_GDH.toString());
        list.add(ConstantNF.TAG_DUP_ORI_NUM.toString());
        list.add(ConstantNF.TAG_DUP_ORI_MOT.toString());
        list.add(ConstantNF.TAG_DUP_OEN.toString());
        list.add(ConstantNF.TAG_DUP_SIG.toString());
        return list;
    }

}
