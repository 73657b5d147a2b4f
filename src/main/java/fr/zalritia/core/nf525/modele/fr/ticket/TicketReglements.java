/*
 * Turns each payment of a document into one NF525 record line. The constructor reads the payment
 * list and client from the document. initContenu walks the payments, builds an ordered map keyed
 * by ConstantNF for each one and hands it to ajouterLigne from AbstractTicket. The reglement field
 * holds the payment being processed, so getTypeOperation yields the operation type of that payment
 * while its line is built. The table name is the document prefix plus "_reglements", and the class
 * reports no signature.
 */
package fr.zalritia.core.nf525.modele.fr.ticket;

import android.content.Context;

import fr.zalritia.core.MultipleLabelsItem;
import fr.zalritia.core.R;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.IDocument;
import fr.zalritia.core.model.payment.Reglements;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.LegislationFR;
import fr.zalritia.core.nf525.NormeNFBehavior;
import fr.zalritia.core.utils.StringsUtils;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;

import static fr.zalritia.core.nf525.ConstantNF.*;

public class TicketReglements<T extends IDocument & NormeNFBehavior & WithBarCode & WithLmUuid> extends AbstractTicket<T> {


    /**
     * Written under TYPE_REGLEMENT: "Entrant" when the payment's isEntrant() is true, otherwise
     * "Sortant".
     */
    private static final String ENTRANT = "Entrant";
    private static final String SORTANT = "Sortant";
    public static final MultipleLabelsItem ITEM = new MultipleLabelsItem() {
        @Override
        public String getLabel() {
            return "spe_nf_ticket_reglements";
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_ticket_reglements);
        }
    };

    private static final String FILE_SUFFIXE = "_reglements";

    private Reglements reglements;
    /**
     * Payment currently being converted. It is null until initContenu runs, and afterwards it
     * holds the last payment of the list.
     */
    private Reglement reglement;
    private Client client;
    private Context context;

    /**
     * The payments and client are read from the document once, here. The context is kept because
     * getRefForNF and getLib need it when each line is built.
     */
    public TicketReglements(Context context, T doc) {
        super(doc);
        this.context = context;
        reglements = doc.getReglements();
        client = doc.getClient();
    }

    @Override
    public ConstantNF[] getDBModel() {
        // Column list of the record. TYPE_REGLEMENT, TYPE_OP, CODE_CENTRE_PROFIT, CODE_CAISSE,
        // CODE_VENDEUR and CODE_OP are also put into every line but do not appear in this array.
        return new ConstantNF[]{
                ENC_NID,
                ENC_TIK_ORI_NUM,
                ENC_TIK_REG_TYP,
                ENC_TIK_REG_MOD_LIB,
                ENC_TIK_REG_NUM,
                ENC_TIK_REG_MTN,
                ENC_TIK_REG_QTE,
                ENC_TIK_DON,
                ENC_TIK_DON_MTN,
                ENC_DEV_ID,
                ENC_TIK_REG_DEV_NUM,
                ENC_TIK_REG_DEV_TDC,
                ENC_TIK_REG_DEV_LIB,
                ENC_TIK_REG_USR_NID,
                ENC_TIK_REG_HOR_GDH,
                ENC_TIK_REG_CTE_NUM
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
        Log_Dev.nf.i(TicketReglements.class, "initContenu");
        List<Reglement> list = reglements.getList();
        for (Reglement reglement : list) {
            // Assigned before the line is built so that the getTypeOperation calls below use this
            // payment's type.
            this.reglement = reglement;

            LMBDevise devise = reglement.getDevise();
            // A payment without its own currency is recorded with the currency DeviseHolder
            // currently holds.
            if(devise == null){
                devise = DeviseHolder.getInstance().getCurrentDevise();
            }
            // LinkedHashMap keeps the keys in the order they are put.
            LinkedHashMap<ConstantNF, String> ligne = new LinkedHashMap<>();
            ligne.put(ENC_NID, String.valueOf(getNumeroDocNF()));
            ligne.put(ENC_TIK_ORI_NUM, getCodeBarreDocNF());
            ligne.put(TYPE_REGLEMENT, reglement.isEntrant() ? ENTRANT : SORTANT);
            ligne.put(ENC_TIK_REG_TYP, reglement.getRefReglementType());
            ligne.put(ENC_TIK_REG_MOD_LIB, reglement.getLibelle());
            ligne.put(ENC_TIK_REG_NUM, reglement.getRefForNF(context));
            ligne.put(ENC_TIK_REG_MTN, String.valueOf(reglement.getAmount()));
            // Each payment counts as a quantity of one.
            ligne.put(ENC_TIK_REG_QTE, "1");
            BigDecimal montantTotal = Reglement.GenerositeClient.getMontantTotal(reglement);
            // compareTo ignores scale, so 0.00 counts as no donation. A total of 0.50 gives "O"
            // and "0.50", while 0.00 gives "N" and "0.00".
            boolean don = montantTotal.compareTo(BigDecimal.ZERO) != 0;
            ligne.put(ENC_TIK_DON, don ? "O" : "N");
            ligne.put(ENC_TIK_DON_MTN, String.valueOf(montantTotal));
            ligne.put(ENC_DEV_ID, devise.getRealSymbole());
            ligne.put(ENC_TIK_REG_DEV_NUM, String.valueOf(devise.getCode()));
            ligne.put(ENC_TIK_REG_DEV_TDC, String.valueOf(devise.getTauxChange()));
            ligne.put(ENC_TIK_REG_DEV_LIB, devise.getLib(context));
            ligne.put(ENC_TIK_REG_USR_NID, getCodeVendeur());
            ligne.put(ENC_TIK_REG_HOR_GDH, StringsUtils.removeSigns(reglement.getDateAjoutPayment()));
            ligne.put(ENC_TIK_REG_CTE_NUM, getNumeroCompteClient());
            ligne.put(TYPE_OP, getTypeOperation());
            ligne.put(CODE_CENTRE_PROFIT, codeCentreProfit);
            ligne.put(CODE_CAISSE, getCodeCaisse());
            ligne.put(CODE_VENDEUR, getCodeVendeur());
            ligne.put(CODE_OP, getTypeOperation());
            ajouterLigne(ligne);
        }

    }

    /**
     * Without a client, the account number column is an empty string.
     */
    private String getNumeroCompteClient() {
        return this.client != null ? String.valueOf(client.getKeyValue()) : "";
    }

    @Override
    public ConstantNF getLabelGDH() {
        return ENC_TIK_REG_HOR_GDH;
    }

    @Override
    public boolean hasSignature() {
        return false;
    }

    @Override
    public String getTypeOperation() {
        // Returns "" before any payment has been processed. The mapping from type key to code
        // belongs to LegislationFR.
        if(reglement != null) {
            return LegislationFR.getTypeOpTicketReglements(reglement.getReglementType().getKeyValue());
        }
        return "";
    }
}
