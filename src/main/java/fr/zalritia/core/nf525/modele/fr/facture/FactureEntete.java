/*
 * Builds the invoice header section of NF525 data. When writing ends, it copies the register,
 * seller and line-count data back into the invoice's norme JSON and saves the invoice. The
 * constructor records whether the ticket is sent electronically and attaches a SignatureFacture
 * built on this instance. update can change that flag before initContenu reads it into FAC_TRANS.
 * initContenu fills one row from the LMBFacture, its linked sale and the current currency, then
 * passes it to ajouterLigne. The onFinishWriting hook triggers updateNormeNFData.
 */
package fr.zalritia.core.nf525.modele.fr.facture;

import android.content.Context;

import fr.zalritia.core.MultipleLabelsItem;
import fr.zalritia.core.R;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.document.LMBFacture;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.ModelNF;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureFacture;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureNF;
import fr.zalritia.core.nf525.modele.fr.ticket.TicketEntete;

import java.util.LinkedHashMap;

import org.json.JSONObject;

import static fr.zalritia.core.nf525.ConstantNF.*;

public class FactureEntete extends AbstractFacture {
    public final static MultipleLabelsItem ITEM = new MultipleLabelsItem() {
        @Override
        public String getLabel() {
            return TABLE_NAME;
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_facture_entete);
        }
    };
    public final static String TABLE_NAME = "spe_nf_facture_entete";

    private boolean ticketElectronique;
    public FactureEntete(LMBFacture docNF, boolean ticketElectronique) {
        super(docNF);
        this.ticketElectronique = ticketElectronique;
        // Attached here, so getSignatureNF in updateNormeNFData returns this signature unless it
        // is replaced.
        setSignatureNF(new SignatureFacture(this));
    }

    @Override
    public ConstantNF [] getDBModel() {
        return new ConstantNF[]{
                ConstantNF.FAC_NUM,
                ConstantNF.FAC_TYP,
                ConstantNF.FAC_TRANS,
                ConstantNF.FAC_DAT,
                ConstantNF.FAC_GD,
                ConstantNF.FAC_REF_TICKET,
                ConstantNF.FAC_ID_TICKET,
                ConstantNF.FAC_REF_DEVIS,
                ConstantNF.FAC_REF_CDE,
                ConstantNF.FAC_REF_LIV,
                ConstantNF.FAC_TYP_REF,
                ConstantNF.FAC_TYP_REF_AUTRE,
                ConstantNF.FAC_OPS_NID,
                ConstantNF.FAC_LIV_DAT,
                ConstantNF.FAC_ACPT_DAT,
                ConstantNF.FAC_TYP_RECAP,
                ConstantNF.FAC_DEV_ID,
                ConstantNF.FAC_DEV_TAUX,
                ConstantNF.FAC_DEV_LIB};
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ConstantNF getPrimaryKey() {
        return ConstantNF.FAC_NID;
    }

    @Override
    public void initContenu() {
        LinkedHashMap<ConstantNF, String> hashMap = new LinkedHashMap<>();
        hashMap.put(FAC_NUM, String.valueOf(getDocNfKeyValue()));

        hashMap.put(FAC_TYP, getTypeDocument());

        // The flag is read at this moment, true giving "Mail" and false giving "Imprimé", so
        // update must run before initContenu for a change to appear.
        hashMap.put(FAC_TRANS, ticketElectronique ? "Mail" : "Imprimé");

        hashMap.put(FAC_DAT, String.valueOf(docNF.getValidationDate()));

        hashMap.put(FAC_GD, String.valueOf(docNF.getCreationDate()));

        hashMap.put(FAC_REF_TICKET, docNF.getVenteCodeBarre());

        LMBVente vente = docNF.getLinkedVente();
        // FAC_ID_TICKET is added only when a linked sale exists; without one the row has no entry
        // for that key at all, unlike the fields set to empty strings.
        if (vente != null){
            hashMap.put(FAC_ID_TICKET, vente.getNumDoc());
        }

        hashMap.put(FAC_REF_DEVIS, "");

        hashMap.put(FAC_REF_CDE, "");

        hashMap.put(FAC_REF_LIV, "");

        hashMap.put(FAC_TYP_REF_AUTRE, "");

        hashMap.put(FAC_TYP_REF, "");

        // The same seller code is written again later under both CODE_VENDEUR and CODE_OPERATEUR
        // in the norme data.
        hashMap.put(FAC_OPS_NID, getCodeVendeur());

        hashMap.put(FAC_LIV_DAT, String.valueOf(docNF.getValidationDate()));

        hashMap.put(FAC_ACPT_DAT, "");

        hashMap.put(FAC_TYP_RECAP, "");

        // Uses the currency that is current when the row is built, not one stored on the invoice.
        LMBDevise devise = LMBDevise.getCurrentDevise();
        hashMap.put(FAC_DEV_ID, String.valueOf(devise.getKeyValue())); // id de la devise courante
        hashMap.put(FAC_DEV_TAUX, "");
        hashMap.put(FAC_DEV_ACRO, "");
        hashMap.put(FAC_DEV_LIB, "");

        ajouterLigne(hashMap);

    }

    @Override
    protected void onFinishWriting() {
        updateNormeNFData();
    }

    private void updateNormeNFData() {
        // The norme object is changed in place, stored back under "norme" and saved, so the
        // signature and counters are persisted with the invoice.
        JSONObject norme = docNF.getNorme();
        // Any failure in the puts or in save is logged and swallowed, so the norme data may be
        // only partly filled and the caller is not told.
        try {
            SignatureNF signatureNF = getSignatureNF();
            if (signatureNF != null) {
                // The signature is stored only when one is set.
                norme.put(ConstantNF.SIGNATURE.toString(), signatureNF);
            }
            norme.put(ConstantNF.CODE_CAISSE.toString(), getCodeCaisse());
            norme.put(ConstantNF.CODE_VENDEUR.toString(), getCodeVendeur());
            norme.put(ConstantNF.NOM_VENDEUR.toString(), getNomVendeur());
            // The operator fields reuse the seller's code and name.
            norme.put(ConstantNF.CODE_OPERATEUR.toString(), getCodeVendeur());
            norme.put(ConstantNF.NOM_OPERATEUR.toString(), getNomVendeur());
            // The line count is taken when writing finishes, so it reflects every row added by
            // then.
            norme.put(ConstantNF.NB_LIGNES.toString(), getNbLignes());

            docNF.setData("norme", norme);
            docNF.save();
        } catch (Exception e) {
            Log_Dev.nf.e(TicketEntete.class, "onFinishWriting", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    @Override
    public void update(boolean ticketElectronique) {
        // Only the flag changes; a header row that has already been built is not rebuilt.
        this.ticketElectronique = ticketElectronique;
    }

    @Override
    public String getTypeOperation() {
        // Unlike the base class's empty string, the operation type is derived from the invoice
        // through ModelNF.
        return ModelNF.getTypeOperation(getDocNF());
    }

    @Override
    public boolean hasSignature() {
        return false;
    }
}
