/*
 * Writes one row per document line into the table named from the document prefix plus "_lignes".
 * Each row starts with the document number, the document barcode and the line's own key. The line
 * object then adds its product, tax, price and discount columns through initContenuNF, and the
 * register and vendor codes are added last.
 */
package fr.zalritia.core.nf525.modele.fr.ticket;

import android.content.Context;

import fr.zalritia.core.MultipleLabelsItem;
import fr.zalritia.core.R;
import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.core.model.document.IDocument;
import fr.zalritia.core.model.document.LMBDocLine;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.NormeNFBehavior;
import fr.zalritia.core.printer.ticket_modele.param.InfoNfParam;
import fr.zalritia.core.utils.GetterUtil;

import java.util.LinkedHashMap;
import java.util.List;

import static fr.zalritia.core.nf525.ConstantNF.*;

public class TicketLignes<T extends IDocument & NormeNFBehavior & WithBarCode & WithLmUuid> extends AbstractTicket<T> {

    /**
     * Appended to the document's table prefix in getTableName.
     */
    private static final String FILE_SUFFIXE = "_lignes";
    public static final MultipleLabelsItem ITEM = new MultipleLabelsItem() {
        @Override
        public String getLabel() {
            return "spe_nf_ticket_lignes";
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_ticket_ligne_encaissement);
        }
    };

    public static final MultipleLabelsItem ITEM_NOTE = new MultipleLabelsItem() {
        @Override
        public String getLabel() {
            return "spe_nf_commande_lignes";
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_note_ligne_encaissement);
        }
    };

    private List<LMBDocLine> docLines;

    public TicketLignes(T docNF){
        super(docNF);
        // Unchecked cast: every element must really be an LMBDocLine, or initContenu fails when it
        // reads a line.
        this.docLines = (List<LMBDocLine>) docNF.getDocLines();
    }

    /**
     * Reads the inherited mapNumLine entry for article lines and converts it to an int through
     * GetterUtil.
     */
    public int getFirstNumLine(){
        return GetterUtil.getInt( mapNumLine.get(InfoNfParam.TypeLine.ARTICLE));
    }

    @Override
    public ConstantNF[] getDBModel() {
        return new ConstantNF[]{
                ENC_NID,
                ENC_TIK_ORI_NUM,
                ENC_TIK_LIG_NUM,
                ENC_TIK_LIG_PRO_NID,
                ENC_TIK_LIG_PRO_LIB,
                ENC_TIK_LIG_PRO_QTE,
                ENC_TIK_LIG_TAX_NID,
                ENC_TIK_LIG_TAX_TXX,
                ENC_TIK_TAR_NID,
                ENC_TIK_TAR_PRX,
                ENC_TIK_LIG_PRO_MHT,
                ENC_TIK_LIG_PRO_TTC,
                ENC_TIK_LIG_REM_NID,
                ENC_TIK_LIG_REM_TXX,
                ENC_TIK_LIG_REM_TOT,
                ENC_TIK_LIG_TOT_MHT,
                ENC_TIK_LIG_TOT_TTC,

                ENC_TIK_LIG_UDM,
                ENC_TIK_LIG_OPE_TYP,
                ENC_TIK_LIG_USR_NID,
                ENC_TIK_LIG_CAI_NID,
                ENC_TIK_LIG_VEN_NID,
                ENC_TIK_LIG_OPS_NID,
                ENC_TIK_LIG_HOR_GDH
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
        for( int i = 0; i < docLines.size(); i++) {

            LMBDocLine ligne = this.docLines.get(i);
            // A fresh map per line, so no column value leaks from one row into the next.
            LinkedHashMap<ConstantNF, String> map = new LinkedHashMap<>();
            // Identifiant
            map.put(ENC_NID, String.valueOf(this.getNumeroDocNF()));
            // Code barre
            map.put(ENC_TIK_ORI_NUM, this.getCodeBarreDocNF());
            // The line's own key identifies the row within the document, while ENC_NID repeats the
            // same document number on every row.
            map.put(ENC_TIK_LIG_NUM, String.valueOf(ligne.getKeyValue()));

            // The line fills its own columns here. Any keys it sets for the register or vendor are
            // overwritten by the puts below, which keep the key's original position in the map.
            ligne.initContenuNF(map);

            //Virtuelles
            map.put(ENC_TIK_LIG_CAI_NID,this.getCodeCaisse());
            map.put(ENC_TIK_LIG_VEN_NID,this.getCodeVendeur());
            map.put(ENC_TIK_LIG_OPS_NID,this.getCodeVendeur());

            // One row is added per loop pass. A document with no lines writes no rows to this
            // table.
            ajouterLigne( map );
        }
    }

    @Override
    public boolean hasSignature() {
        return false;
    }
}
