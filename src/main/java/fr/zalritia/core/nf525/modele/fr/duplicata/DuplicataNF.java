/*
 * Records one duplicate print of a document as a signed NF row in a table derived from the
 * document's prefix. The constructor asks the document for a duplicate signature and stores it in
 * static holders shared by all instances. getLastSignature reads those holders, so each duplicate
 * chains to the previous one built in this process for the same table. initContenu then builds one
 * ordered row from the document, the current seller, the reprint count and an optional reason, and
 * passes it to ajouterLigne.
 */
package fr.zalritia.core.nf525.modele.fr.duplicata;

import android.content.Context;

import fr.zalritia.core.MultipleLabelsItem;
import fr.zalritia.core.R;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.core.model.document.IDocument;
import fr.zalritia.core.model.document.LMBTicketMotifDuplicata;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.ModelNF;
import fr.zalritia.core.nf525.NormeNFBehavior;
import fr.zalritia.core.nf525.modele.fr.signature.signatureDuplicata.SignatureDuplicataDoc;
import fr.zalritia.core.utils.GetterUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DuplicataNF<T extends IDocument & NormeNFBehavior & WithLmUuid> extends ModelNF {

    private int nbReimpression;
    private boolean ticketElectronique;
    private final LMBTicketMotifDuplicata motifDuplicata;
    /**
     * Static and overwritten by every construction, whatever its table.
     */
    private static SignatureDuplicataDoc lastSignatureHolder = null;
    /**
     * Static, so it is shared by every instance. It holds, for each table name, the signature from
     * the most recently constructed duplicate stored in that table.
     */
    private static final Map<String, SignatureDuplicataDoc> lastSignatureHolders = new HashMap<>();

    public static final String TABLE_NAME = "_duplicata";
    public static final MultipleLabelsItem ITEM = new MultipleLabelsItem() {
        @Override
        public String getLabel() {
            return TABLE_NAME;
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.duplicata);
        }
    };

    public DuplicataNF(T document, int i, boolean ticketElectronique, LMBTicketMotifDuplicata motifDuplicata) {
        super(document);
        // Reprint number is the document's current count plus i, e.g. a count of 0 with i = 1
        // gives 1.
        nbReimpression = getNbImpression() + i;
        this.ticketElectronique = ticketElectronique;
        this.motifDuplicata = motifDuplicata;
        // Passes this object before any subclass constructor body has run, so subclass fields are
        // still at their defaults during this call.
        lastSignatureHolder = document.getSignatureDuplicata(this);
        // The map entry is replaced before setSignatureNF. Any later getLastSignature call for
        // this table, including one on this object, therefore returns this duplicate's signature.
        lastSignatureHolders.put(getTableName(), lastSignatureHolder);
        setSignatureNF(lastSignatureHolder);
    }

    @Override
    public String getLastSignature() {
        // Chains to the last duplicate signature built in this process for this table. It falls back
        // to the parent's lookup only while none has been built yet for this table.
        SignatureDuplicataDoc holder = lastSignatureHolders.get(getTableName());
        return holder != null ? holder.getSignatureFormatted() : super.getLastSignature();
    }

    @Override
    public ConstantNF[] getDBModel() {
        return new ConstantNF[]{
                ConstantNF.ENC_DUP_NID, ConstantNF.ENC_DUP_ORI_NUM, ConstantNF.ENC_DUP_TYP, ConstantNF.ENC_DUP_PRN_NUM,
                ConstantNF.ENC_DUP_OPS_NID, ConstantNF.ENC_DUP_HOR_GDH,
                ConstantNF.ENC_DUP_TAG_SIG, ConstantNF.ENC_DUP_VER,
                ConstantNF.ENC_SIG_MOTIF
        };
    }

    @Override
    public String getTableName() {
        // The document's prefix followed by "_duplicata", e.g. a prefix "abc" gives
        // "abc_duplicata".
        return ((NormeNFBehavior) docNF).getPrefixeTable() + TABLE_NAME;
    }

    @Override
    public ConstantNF getPrimaryKey() {
        return ConstantNF.ENC_DUP_NID;
    }

    @Override
    public void initContenu() {
        // Keys are inserted in getDBModel order. ENC_SIG_MOTIF is added only when a reason was
        // given, so rows without a reason carry no value for that column.
        LinkedHashMap<ConstantNF, String> map = new LinkedHashMap<>();
        map.put(ConstantNF.ENC_DUP_NID, String.valueOf(getDocNfKeyValue()));
        map.put(ConstantNF.ENC_DUP_ORI_NUM, getCodeBarreDocNF());
        map.put(ConstantNF.ENC_DUP_TYP, getTypeDocument());
        map.put(ConstantNF.ENC_DUP_PRN_NUM, String.valueOf(nbReimpression));
        map.put(ConstantNF.ENC_DUP_OPS_NID, VendeurHolder.getCurrentID());
        map.put(ConstantNF.ENC_DUP_HOR_GDH, getGDH());
        // Same column that getLabelSignatureElectronique reports.
        map.put(ConstantNF.ENC_DUP_TAG_SIG, getSignatureFormatted());
        map.put(ConstantNF.ENC_DUP_VER, getRcVersion());
        if (motifDuplicata != null) {
            map.put(ConstantNF.ENC_SIG_MOTIF, motifDuplicata.getLib());
        }
        ajouterLigne(map);
    }

    public String getMotifDuplicata() {
        return GetterUtil.getString(motifDuplicata);
    }

    @Override
    public ConstantNF getLabelGDH() {
        return ConstantNF.ENC_DUP_HOR_GDH;
    }

    @Override
    protected ConstantNF getLabelSignatureElectronique() {
        return ConstantNF.ENC_DUP_TAG_SIG;
    }

    @Override
    public String getTypeOperation() {
        return ModelNF.getTypeOperation(docNF);
    }

}
