/*
 * Builds the signature record for a reprint of a document from its DuplicataNF. The constructor
 * copies the document key, the reprint count, the upper-cased document type and the original
 * barcode into fields. ajouterContenus then passes them, with the parent's operator code and
 * formatted date, to ajouterContenu in a fixed tag order. getDBModel lists those six tags plus
 * TAG_DUP_OEN and TAG_DUP_SIG, which getTagOEN and getTagPrecSig return, while
 * getCompositionSignature lists only the six content tags.
 */
package fr.zalritia.core.nf525.modele.fr.signature.signatureDuplicata;

import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.NormeNFBehavior;
import fr.zalritia.core.nf525.modele.fr.duplicata.DuplicataNF;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureNF;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class SignatureDuplicataDoc<T extends LMDocument & NormeNFBehavior> extends SignatureNF {

    private long numDoc;
    private int nbReimpression;
    private String typeDoc;
    private String numTicketOrigine;

    public SignatureDuplicataDoc(DuplicataNF<T> duplicataNF) {
        super(duplicataNF);
        numDoc = duplicataNF.getKeyValue();
        // With getNbImpression at 3 this stores 2; a count of 0 would store -1.
        nbReimpression = duplicataNF.getNbImpression() - 1;//On retire l'impression initiale du compteur automatique
        // StringUtils.upperCase returns null for a null type instead of throwing.
        typeDoc = StringUtils.upperCase(duplicataNF.getDocNF().getDocTypeString());
        numTicketOrigine = duplicataNF.getCodeBarreDocNF();
    }

    @Override
    protected ConstantNF[] getDBModel() {
        return new ConstantNF[]{
                ConstantNF.TAG_DUP_NID,
                ConstantNF.TAG_DUP_TYP,
                ConstantNF.TAG_DUP_PRN_NUM,
                ConstantNF.TAG_DUP_OPS_NID,
                ConstantNF.TAG_DUP_HOR_GDH,
                ConstantNF.TAG_DUP_ORI_NUM,
                ConstantNF.TAG_DUP_OEN,
                ConstantNF.TAG_DUP_SIG
        };
    }

    @Override
    protected ConstantNF getTagOEN() {
        return ConstantNF.TAG_DUP_OEN;
    }

    @Override
    protected ConstantNF getTagPrecSig() {
        return ConstantNF.TAG_DUP_SIG;
    }

    @Override
    protected void ajouterContenus() {
        // Keep these calls in the same order as the tags in getCompositionSignature, so the
        // content lines up with the composition list.
        ajouterContenu(ConstantNF.TAG_DUP_NID, numDoc);
        ajouterContenu(ConstantNF.TAG_DUP_TYP, typeDoc);
        ajouterContenu(ConstantNF.TAG_DUP_PRN_NUM, nbReimpression);
        ajouterContenu(ConstantNF.TAG_DUP_OPS_NID, getCodeOperateur());
        ajouterContenu(ConstantNF.TAG_DUP_HOR_GDH, getFormattedDate());
        ajouterContenu(ConstantNF.TAG_DUP_ORI_NUM, numTicketOrigine);
    }

    /**
     * Static, so subclasses hide rather than override it, and callers must name the concrete
     * class. A new list is built on each call.
     */
    public static List<String> getCompositionSignature(){
        List<String> list = new ArrayList<>();
        list.add(ConstantNF.TAG_DUP_NID.toString());
        list.add(ConstantNF.TAG_DUP_TYP.toString());
        list.add(ConstantNF.TAG_DUP_PRN_NUM.toString());
        list.add(ConstantNF.TAG_DUP_OPS_NID.toString());
        list.add(ConstantNF.TAG_DUP_HOR_GDH.toString());
        list.add(ConstantNF.TAG_DUP_ORI_NUM.toString());
        return list;
    }

}
