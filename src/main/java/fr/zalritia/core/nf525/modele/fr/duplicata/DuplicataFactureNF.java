/*
 * Records duplicate prints of invoices as rows of the fixed table spe_nf_duplicata_facture, with
 * its own FAC_ column set in place of the parent's ENC_ columns. The constructor relies on
 * DuplicataNF for signature setup and passes no duplicate reason. initContenu then fills one row
 * from the document's barcode, type, reprint count, GDH, formatted signature and version, and
 * hands that row to ajouterLigne.
 */
package fr.zalritia.core.nf525.modele.fr.duplicata;

import android.content.Context;

import fr.zalritia.core.MultipleLabelsItem;
import fr.zalritia.core.R;
import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.document.IDocument;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.NormeNFBehavior;

import java.util.LinkedHashMap;

public class DuplicataFactureNF<T extends IDocument & NormeNFBehavior & WithBarCode> extends DuplicataNF {

    public static final String TABLE_NAME = "spe_nf_duplicata_facture";
    /**
     * Identifies this duplicate kind by the table name and supplies a localized label for display.
     */
    public static final MultipleLabelsItem ITEM = new MultipleLabelsItem() {
        @Override
        public String getLabel() {
            return "spe_nf_duplicata_facture";
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.duplicata_facture_nf);
        }
    };
    /**
     * This is a separate field from the parent's private one, and both receive the same value.
     */
    private int nbReimpression;

    public DuplicataFactureNF(T documentNF, int i, boolean ticketElectronique) {
        // Passes a null reason, so the parent's duplicate-reason handling never applies to
        // invoices. The parent constructor calls getTableName(), and the override here returns a
        // constant, so the per-table signature entry is stored under "spe_nf_duplicata_facture".
        super(documentNF, i, ticketElectronique, null);
        // The stored print number is the document's existing count plus i. For example, a count of
        // 2 with i = 1 gives 3 in FAC_DUP_PRN_NUM.
        nbReimpression = getNbImpression() + i;
    }

    @Override
    public ConstantNF[] getDBModel() {
        return new ConstantNF[]{
                ConstantNF.FAC_DUP_NID, ConstantNF.FAC_DUP_ORI_NUM, ConstantNF.FAC_DUP_TYP, ConstantNF.FAC_DUP_PRN_NUM,
                ConstantNF.FAC_DOC_IMP_STA, ConstantNF.FAC_DUP_OPS_NID, ConstantNF.FAC_DUP_HOR_GDH,
                ConstantNF.FAC_DUP_HASH, ConstantNF.FAC_DUP_SIG, ConstantNF.FAC_DUP_RES, ConstantNF.FAC_DUP_VER,
                ConstantNF.FAC_SIG_RES
        };
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ConstantNF getPrimaryKey() {
        return ConstantNF.FAC_DUP_NID;
    }

    /**
     * Insertion order follows getDBModel. The operator and hash columns are left as empty strings,
     * and the formatted signature goes into FAC_DUP_RES.
     */
    @Override
    public void initContenu() {
        LinkedHashMap<ConstantNF, String> map = new LinkedHashMap<>();
        map.put(ConstantNF.FAC_DUP_ORI_NUM, docNF.getCodeBarre());
        map.put(ConstantNF.FAC_DUP_TYP, getTypeDocument());
        map.put(ConstantNF.FAC_DUP_PRN_NUM, String.valueOf(nbReimpression));
        map.put(ConstantNF.FAC_DOC_IMP_STA, "Duplicata");
        map.put(ConstantNF.FAC_DUP_OPS_NID, "");
        map.put(ConstantNF.FAC_DUP_HOR_GDH, getGDH());
        map.put(ConstantNF.FAC_DUP_HASH, "");
        map.put(ConstantNF.FAC_DUP_SIG, "");
        map.put(ConstantNF.FAC_DUP_RES, getSignatureFormatted());
        map.put(ConstantNF.FAC_DUP_VER, getRcVersion());
        ajouterLigne(map);
    }

    @Override
    public ConstantNF getLabelGDH() {
        return ConstantNF.FAC_DUP_HOR_GDH;
    }

}
