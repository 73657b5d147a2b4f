/*
 * Builds the per-VAT-rate summary table of an invoice, one row for each TVAResume that
 * Maths.getTvaResume computes at construction. Each row carries that rate's base, amount, code,
 * rate value and label. It then repeats the invoice-wide totals (HT, discount, VAT, TTC), which
 * are identical on every row. Columns that have no data here are stored as empty strings.
 */
package fr.zalritia.core.nf525.modele.fr.facture;

import android.content.Context;

import fr.zalritia.core.MultipleLabelsItem;
import fr.zalritia.core.R;
import fr.zalritia.core.compta.Maths;
import fr.zalritia.core.compta.TVAResume;
import fr.zalritia.core.model.document.LMBFacture;
import fr.zalritia.core.nf525.ConstantNF;

import java.util.LinkedHashMap;
import java.util.List;

public class FactureMontantParTVA extends AbstractFacture {
    private static final String TABLE_NAME = "spe_nf_facture_montant_tva";
    public static final MultipleLabelsItem ITEM = new MultipleLabelsItem(){
        @Override
        public String getLabel() {
            return TABLE_NAME;
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_facture_montant_tva);
        }
    };
    /**
     * Computed once from the facture in the constructor, so the rows reflect the invoice as it was
     * then.
     */
    private List<TVAResume> tvaResumes;

    public FactureMontantParTVA(LMBFacture facture) {
        super(facture);
        tvaResumes = Maths.getTvaResume(facture);
    }


    @Override
    public ConstantNF[] getDBModel() {
        // Column order of the table; the key column FAC_TAX_NID comes from getPrimaryKey instead.
        ConstantNF[] result = new ConstantNF[]{
                ConstantNF.FAC_TAX_BAS_TOT_MHT,
                ConstantNF.FAC_TAX_TOT_MHT,
                ConstantNF.FAC_TAX_TVA_NID,
                ConstantNF.FAC_TAX_TVA_TXX,
                ConstantNF.FAC_TAX_TVA_LIB,
                ConstantNF.FAC_ECT_ID,
                ConstantNF.FAC_ECT_TAUX,
                ConstantNF.FAC_ECT_MTN,
                ConstantNF.FAC_AUT_ID,
                ConstantNF.FAC_AUT_ID,
                ConstantNF.FAC_AUT_TAUX,
                ConstantNF.FAC_TOT_MHT,
                ConstantNF.FAC_ESC_MTT,
                ConstantNF.FAC_RIS_MTT,
                ConstantNF.FAC_FRA_MTT,
                ConstantNF.FAC_POR_MTT,
                ConstantNF.FAC_TOT_TVA,
                ConstantNF.FAC_TOT_TAX,
                ConstantNF.FAC_TOT_TTC_MTN
        };
        return result;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ConstantNF getPrimaryKey() {
        return ConstantNF.FAC_TAX_NID;
    }

    @Override
    public void initContenu() {
        for (int i = 0; i < tvaResumes.size(); i++) {
            LinkedHashMap<ConstantNF, String> values = new LinkedHashMap<>();
            // The per-rate fields come from the i-th summary, so an invoice with two rates yields
            // two rows with different values here.
            values.put(ConstantNF.FAC_TAX_BAS_TOT_MHT, String.valueOf(tvaResumes.get(i).getBaseHT()));
            values.put(ConstantNF.FAC_TAX_TOT_MHT, String.valueOf(tvaResumes.get(i).getTvaAmt()));
            values.put(ConstantNF.FAC_TAX_TVA_NID, tvaResumes.get(i).getCode());
            values.put(ConstantNF.FAC_TAX_TVA_TXX, String.valueOf(tvaResumes.get(i).getTva().getTvaValue()));
            values.put(ConstantNF.FAC_TAX_TVA_LIB, tvaResumes.get(i).getTva().getLibelle());
            // Empty strings keep these keys present in the row with no content.
            values.put(ConstantNF.FAC_ECT_ID, "");
            values.put(ConstantNF.FAC_ECT_TAUX, "");
            values.put(ConstantNF.FAC_ECT_MTN, "");
            values.put(ConstantNF.FAC_AUT_ID, "");
            values.put(ConstantNF.FAC_AUT_TAUX, "");
            // From here on the values are invoice-wide and the same on every row.
            values.put(ConstantNF.FAC_TOT_MHT, String.valueOf(docNF.getMontantHT()));
            values.put(ConstantNF.FAC_ESC_MTT, "");
            // Discount is TTC minus the amount before discount from getMontantNonRemise(true),
            // e.g. 90 - 100 = -10.
            values.put(ConstantNF.FAC_RIS_MTT, String.valueOf(docNF.getMontantTTC().subtract(docNF.getMontantNonRemise(true))));
            values.put(ConstantNF.FAC_FRA_MTT, "");
            values.put(ConstantNF.FAC_POR_MTT, "");
            // Receives the total VAT of the invoice: invoice TTC minus invoice HT.
            values.put(ConstantNF.FAC_TOT_TVA, String.valueOf(docNF.getMontantTTC().subtract(docNF.getMontantHT())));
            // Invoice TTC minus invoice HT. For example, 120 - 100
            // = 20.
            values.put(ConstantNF.FAC_TOT_TAX, String.valueOf(docNF.getMontantTTC().subtract(docNF.getMontantHT())));
            // Invoice TTC, also repeated on each rate row.
            values.put(ConstantNF.FAC_TOT_TTC_MTN, String.valueOf(docNF.getMontantTTC()));
            // One row per VAT rate; an empty summary list writes nothing.
            ajouterLigne(values);
        }
    }
}
