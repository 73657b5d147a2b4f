/*
 * Builds the customer-account line of a ticket. The constructor captures the document's client and
 * computes the points the document earns. initContenu adds a single row, and only when that client
 * is an LMBClient. The row holds the document number, the barcode, the loyalty number, the
 * available loyalty amount, the points earned and the client's points balance. Rows go to the
 * table named by the document's prefix plus a fixed suffix. hasSignature returns false.
 */
package fr.zalritia.core.nf525.modele.fr.ticket;

import android.content.Context;

import fr.zalritia.core.MultipleLabelsItem;
import fr.zalritia.core.R;
import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.IDocument;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.fidelity.FideliteUtils;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.NormeNFBehavior;
import fr.zalritia.core.printer.ticket_modele.param.InfoNfParam;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

public class TicketCompteClient<T extends IDocument & NormeNFBehavior & WithBarCode & WithLmUuid> extends AbstractTicket<T> {

    /**
     * A prefix P gives the table name P_compte_client.
     */
    private static final String FILE_SUFFIXE = "_compte_client";

    /**
     * These hide AbstractTicket's ITEM and ITEM_NOTE, so which one you get depends on the class
     * named at the call site.
     */
    public static final MultipleLabelsItem ITEM = new MultipleLabelsItem() {
        @Override
        public String getLabel() {
            return "spe_nf_ticket_compte_client";
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_ticket_compte_client);
        }
    };

    public static final MultipleLabelsItem ITEM_NOTE = new MultipleLabelsItem() {
        @Override
        public String getLabel() {
            return "spe_nf_commande_compte_client";
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_note_compte_client);
        }
    };

    private Client client;
    private BigDecimal cumulPoints;

    public TicketCompteClient(T docNF) {
        super(docNF);
        this.client = docNF.getClient();
        // Computed once here. A document that is not an LMDocument earns zero points.
        this.cumulPoints = getNbPointsToWin(docNF);
    }

    private static BigDecimal getNbPointsToWin(IDocument document) {
        if (document instanceof LMDocument) {
            return FideliteUtils.getNbPointsToWin((LMDocument) document);
        } else {
            return BigDecimal.ZERO;
        }
    }

    public int getFirstNumLine() {
        // mapNumLine must already be set, or this lookup throws a NullPointerException.
        return GetterUtil.getInt(mapNumLine.get(InfoNfParam.TypeLine.CLIENT));
    }

    @Override
    public ConstantNF[] getDBModel() {
        return new ConstantNF[]{
                ConstantNF.ENC_NID,
                ConstantNF.ENC_TIK_ORI_NUM,
                ConstantNF.ENC_TIK_CLI_CTE_NUM,
                ConstantNF.ENC_TIK_CLI_SOL,
                ConstantNF.ENC_TIK_FID_PTS,
                ConstantNF.ENC_TIK_FID_PTS_SOL
        };
    }

    @Override
    public String getTableName() {
        return ((NormeNFBehavior) docNF).getPrefixeTable() + FILE_SUFFIXE;
    }

    @Override
    public ConstantNF getPrimaryKey() {
        return ConstantNF.ENC_NID;
    }

    @Override
    public void initContenu() {
        // A null or non-LMBClient client adds no row at all.
        if (client instanceof LMBClient) {
            // LinkedHashMap keeps the insertion order, which matches getDBModel.
            LinkedHashMap<ConstantNF, String> map = new LinkedHashMap<>();
            map.put(ConstantNF.ENC_NID, String.valueOf(getNumeroDocNF()));
            map.put(ConstantNF.ENC_TIK_ORI_NUM, String.valueOf(getCodeBarreDocNF()));
            map.put(ConstantNF.ENC_TIK_CLI_CTE_NUM, getNumeroCompteClient());
            // intValue drops the decimals, so an amount of 12.75 is stored as "12".
            map.put(ConstantNF.ENC_TIK_CLI_SOL, GetterUtil.getString(getMontantFideliteDisponible(docNF).intValue()));
            map.put(ConstantNF.ENC_TIK_FID_PTS, cumulPoints.toPlainString());
            map.put(ConstantNF.ENC_TIK_FID_PTS_SOL, client.getNbFidelityPoints().toPlainString());
            ajouterLigne(map);
        }
    }

    /**
     * Inside initContenu the client is never null, so the empty-string branch only matters to
     * other callers.
     */
    private String getNumeroCompteClient() {
        if (client != null) {
            return client.getNum_fidelite();
        } else {
            return "";
        }
    }

    /**
     * Any failure, including a ClassCastException when the client is not an LMBClient, prints a
     * stack trace and yields zero.
     */
    public static BigDecimal getMontantFideliteDisponible(IDocument doc) {
        BigDecimal montant = null;
        try {
            montant = FideliteUtils.getTotalConsoAdvantageClient((LMBClient) doc.getClient());
        } catch (Exception e) {
            e.printStackTrace();
            montant = BigDecimal.ZERO;
        }
        return montant;
    }

    @Override
    public boolean hasSignature() {
        return false;
    }
}
