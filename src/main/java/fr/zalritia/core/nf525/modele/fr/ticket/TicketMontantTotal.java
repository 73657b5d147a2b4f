/*
 * Writes the single totals row of a ticket or order note into the table named from the document
 * prefix plus "_montant_total". The row holds the document number, its barcode, the pre-tax and
 * tax-inclusive totals, and the overall discount, all read from the document when initContenu
 * runs.
 */
package fr.zalritia.core.nf525.modele.fr.ticket;

import android.content.Context;

import fr.zalritia.core.MultipleLabelsItem;
import fr.zalritia.core.R;
import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.core.model.document.IDocument;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.NormeNFBehavior;
import fr.zalritia.core.printer.ticket_modele.param.InfoNfParam;
import fr.zalritia.core.utils.GetterUtil;

import java.util.LinkedHashMap;

import static fr.zalritia.core.nf525.ConstantNF.*;

public class TicketMontantTotal<T extends IDocument & NormeNFBehavior & WithBarCode & WithLmUuid> extends AbstractTicket<T> {

    /**
     * Appended to the document's table prefix in getTableName.
     */
    public static final String FILE_SUFFIXE = "_montant_total";
    public static final MultipleLabelsItem ITEM = new MultipleLabelsItem() {
        @Override
        public String getLabel() {
            return "spe_nf_ticket_montant_total";
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_ticket_montant_total);
        }
    };
    public static final MultipleLabelsItem ITEM_NOTE = new MultipleLabelsItem() {
        @Override
        public String getLabel() {
            return "spe_nf_commande_montant_total";
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_note_montant_total);
        }
    };

    public TicketMontantTotal(T docNF){
        super(docNF);
    }

    /**
     * Reads the inherited mapNumLine entry for the total-amount line type and converts it to an
     * int through GetterUtil.
     */
    public int getFirstNumLine(){
        return GetterUtil.getInt( mapNumLine.get(InfoNfParam.TypeLine.MONTANT_TOTAL));
    }

    @Override
    public ConstantNF[] getDBModel() {
        return new ConstantNF[]{
                ENC_NID,
                ENC_TIK_ORI_NUM,
                ENC_TIK_TOT_MHT,
                ENC_TIK_TOT_TTC,
                ENC_TIK_REM_MTN
        };
    }

    @Override
    public String getTableName() {
        return this.docNF.getPrefixeTable().concat(FILE_SUFFIXE);
    }

    @Override
    public ConstantNF getPrimaryKey() {
        return ENC_NID;
    }

    @Override
    public void initContenu() {

        // Insertion order matches getDBModel, so values line up with the five columns.
        LinkedHashMap<ConstantNF, String> map = new LinkedHashMap<>();
        map.put(ENC_NID, String.valueOf(this.getNumeroDocNF()));
        map.put(ENC_TIK_ORI_NUM, String.valueOf(this.getCodeBarreDocNF()));
        map.put(ENC_TIK_TOT_MHT, String.valueOf(getDocNF().getMontantHT()));
        map.put(ENC_TIK_TOT_TTC,String.valueOf(getDocNF().getMontantTTC()));
        // toPlainString writes the discount without an exponent, e.g. a BigDecimal of 1E+2 becomes
        // "100" rather than "1E+2".
        map.put(ENC_TIK_REM_MTN,docNF.getMontantRemise().toPlainString());//remise total

        // Exactly one totals row per document.
        ajouterLigne( map );
    }

    @Override
    public boolean hasSignature() {
        return false;
    }

}
