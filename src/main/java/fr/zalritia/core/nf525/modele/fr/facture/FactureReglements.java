/*
 * Builds one row per payment of an invoice: the mode reference and label, the reference text and
 * the amount. When the customer-generosity total for that payment is above zero, it also adds a
 * donation flag and amount. The loop stores each payment in a field, and getTypeOperation reads
 * that field. The field is set only once initContenu has processed a payment, and it then holds
 * the last payment in the list.
 */
package fr.zalritia.core.nf525.modele.fr.facture;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.MultipleLabelsItem;
import fr.zalritia.core.R;
import fr.zalritia.core.model.document.LMBFacture;
import fr.zalritia.core.model.payment.Reglements;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.LegislationFR;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

public class FactureReglements extends AbstractFacture {
    private static final String TABLE_NAME = "spe_nf_facture_reglements";
    public static final MultipleLabelsItem ITEM = new MultipleLabelsItem(){
        @Override
        public String getLabel() {
            return TABLE_NAME;
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_facture_reglement);
        }
    };
    private Reglements reglements;
    /**
     * Current payment, set inside the loop of initContenu and read by getTypeOperation.
     */
    private Reglement reglement;

    public FactureReglements(LMBFacture docNF) {
        super(docNF);
        reglements = docNF.getReglements();
    }

    @Override
    public ConstantNF[] getDBModel() {
        ConstantNF[] result = new ConstantNF[]{
                ConstantNF.FAC_REG_ID,
                ConstantNF.FAC_REG_MODE,
                ConstantNF.FAC_REG_MODE_LIB,
                ConstantNF.FAC_REG_MODE_REF,
                ConstantNF.FAC_REG_MODE_MTN,
                ConstantNF.ENC_TIK_DON,
                ConstantNF.ENC_TIK_DON_MTN,
                ConstantNF.ENC_TIK_DON,
                ConstantNF.ENC_TIK_DON_MTN
        };
        return result;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ConstantNF getPrimaryKey() {
        // FAC_REG_ID serves as the key and is not filled by initContenu.
        return ConstantNF.FAC_REG_ID;
    }

    @Override
    public void initContenu() {
        for (Reglement reglement : reglements.getList()) {
            this.reglement = reglement;
            LinkedHashMap<ConstantNF, String> values = new LinkedHashMap<>();
            values.put(ConstantNF.FAC_REG_MODE, String.valueOf(reglement.getReglementMode().getRefReglementMode()));
            values.put(ConstantNF.FAC_REG_MODE_LIB, reglement.getReglementMode().getLibelle());
            // Reference text comes from the payment, resolved with the application context.
            values.put(ConstantNF.FAC_REG_MODE_REF, reglement.getRefForNF(CommonsCore.getContext()));
            values.put(ConstantNF.FAC_REG_MODE_MTN, String.valueOf(reglement.getAmount()));
            // The donation columns are added only when this total is above zero; for zero or a
            // negative total the keys are absent from the row.
            BigDecimal total = Reglement.GenerositeClient.getMontantTotal(reglement);
            if(total.compareTo(BigDecimal.ZERO) > 0)
            {
                // Inside this branch the total is above zero, so the flag evaluates to "O".
                values.put(ConstantNF.ENC_TIK_DON,(total.compareTo(BigDecimal.ZERO) == 0 ? "N" : "O"));
                values.put(ConstantNF.ENC_TIK_DON_MTN, String.valueOf(total));
            }

            // One row per payment in the list; no payments means no rows.
            ajouterLigne(values);
        }
    }

    @Override
    public String getTypeOperation() {
        // The type key of the stored payment is converted to Long and mapped to an operation type
        // by LegislationFR.
        return LegislationFR.getTypeOpTicketReglements(Long.valueOf(reglement.getReglementType().getKeyValue()));
    }
}
