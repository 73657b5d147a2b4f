/*
 * Produces one NF525 record line per VAT rate of a document. The constructor computes the VAT
 * summaries once with Maths.getTvaResume. initContenu then writes the document number, barcode,
 * base excluding tax, VAT code, rate and VAT amount of each summary into an ordered map and passes
 * it to ajouterLigne. The table name is the document prefix plus "_total", and no signature is
 * attached.
 */
package fr.zalritia.core.nf525.modele.fr.ticket;

import android.content.Context;

import fr.zalritia.core.MultipleLabelsItem;
import fr.zalritia.core.R;
import fr.zalritia.core.compta.Maths;
import fr.zalritia.core.compta.TVAResume;
import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.core.model.document.IDocument;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.NormeNFBehavior;
import fr.zalritia.core.printer.ticket_modele.param.InfoNfParam;
import fr.zalritia.core.utils.GetterUtil;

import java.util.LinkedHashMap;
import java.util.List;

import static fr.zalritia.core.nf525.ConstantNF.*;

public class TicketTotal<T extends IDocument & NormeNFBehavior & WithBarCode & WithLmUuid> extends AbstractTicket<T> {

    private static final String FILE_SUFFIXE = "_total";
    /**
     * Label pair for the ticket total.
     */
    public static final MultipleLabelsItem ITEM = new MultipleLabelsItem() {
        @Override
        public String getLabel() {
            return "spe_nf_ticket_total";
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_ticket_total);
        }
    };

    /**
     * Label pair for the order (note) variant of the same total record.
     */
    public static final MultipleLabelsItem ITEM_NOTE = new MultipleLabelsItem() {
        @Override
        public String getLabel() {
            return "spe_nf_commande_total";
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_note_total);
        }
    };

    /**
     * Computed once in the constructor. initContenu reads this list and does not recompute it.
     */
    private List<TVAResume> tvaResumes;

    public TicketTotal(T doc) {
        super(doc);
        tvaResumes = Maths.getTvaResume(doc);
    }

    /**
     * Reads the line number stored under TOTAL_TVA in mapNumLine, inherited from AbstractTicket,
     * and converts it with GetterUtil.getInt.
     */
    public int getFirstNumLine(){
        return GetterUtil.getInt(mapNumLine.get(InfoNfParam.TypeLine.TOTAL_TVA));
    }

    @Override
    public ConstantNF[] getDBModel() {
        return new ConstantNF[]{
                ENC_NID,
                ENC_TIK_ORI_NUM,
                ENC_TIK_TOT_MHT,
                ENC_TIK_TVA_NID,
                ENC_TIK_TVA_TXX,
                ENC_TIK_TVA_MTN
        };
    }

    @Override
    public String getTableName() {
        return ((NormeNFBehavior) docNF).getPrefixeTable() + FILE_SUFFIXE;
    }

    @Override
    public ConstantNF getPrimaryKey() {
        return ENC_NID;
    }

    @Override
    public void initContenu() {
        // An empty summary list adds no lines. Each entry gives exactly one line.
        for (int i = 0; i < tvaResumes.size(); i++) {
            LinkedHashMap<ConstantNF, String> ligne = new LinkedHashMap<>();
            ligne.put(ENC_NID, String.valueOf(getNumeroDocNF()));
            ligne.put(ENC_TIK_ORI_NUM, getCodeBarreDocNF());
            // This column holds the base of this rate only, not the document's overall total.
            ligne.put(ENC_TIK_TOT_MHT, String.valueOf(tvaResumes.get(i).getBaseHT()));
            ligne.put(ENC_TIK_TVA_NID, tvaResumes.get(i).getCode());
            ligne.put(ENC_TIK_TVA_TXX, String.valueOf(tvaResumes.get(i).getTva().getTvaValue()));
            ligne.put(ENC_TIK_TVA_MTN, String.valueOf(tvaResumes.get(i).getTvaAmt()));
            ajouterLigne(ligne);
        }
    }

    @Override
    public boolean hasSignature() {
        return false;
    }
}
