/*
 * Builds the single footer row of an invoice. It records the amount already paid, the net still
 * due, the validation date, the software version and the application name. Hash, signature and the
 * remaining columns are stored as empty strings. It follows the same pattern as the other invoice
 * tables: a column list, a table name, a key and initContenu.
 */
package fr.zalritia.core.nf525.modele.fr.facture;

import android.content.Context;

import fr.zalritia.core.CoreInjector;
import fr.zalritia.core.MultipleLabelsItem;
import fr.zalritia.core.R;
import fr.zalritia.core.model.document.LMBFacture;
import fr.zalritia.core.nf525.ConstantNF;

import java.util.LinkedHashMap;

public class FacturePied extends AbstractFacture {
    /**
     * Public, so the table name can be read outside this class.
     */
    public static final String TABLE_NAME = "spe_nf_facture_pied";
    public static final MultipleLabelsItem ITEM = new MultipleLabelsItem(){
        @Override
        public String getLabel() {
            return TABLE_NAME;
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_facture_pied);
        }
    };

    public FacturePied(LMBFacture docNF) {
        super(docNF);
    }


    @Override
    public ConstantNF[] getDBModel() {
        ConstantNF[] result = new ConstantNF[]{
                ConstantNF.FAC_REG_ACPT,
                ConstantNF.FAC_MTN_NET,
                ConstantNF.FAC_REG_DAT,
                ConstantNF.FAC_HASH,
                ConstantNF.FAC_SIG,
                ConstantNF.FAC_SIG_RES,
                ConstantNF.FAC_VER,
                ConstantNF.FAC_VER_NOM,
                ConstantNF.FAC_REG_ID,
                ConstantNF.FAC_SPE,
        };
        return result;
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
        LinkedHashMap<ConstantNF, String> values = new LinkedHashMap<>();
        // Total already paid, taken from the invoice's payments.
        values.put(ConstantNF.FAC_REG_ACPT,String.valueOf(docNF.getMontantReglementsFromPayments()));
        // Net still due is TTC minus payments, e.g. 120 - 50 = 70, and 0 once fully paid.
        values.put(ConstantNF.FAC_MTN_NET,String.valueOf(docNF.getMontantTTC().subtract(docNF.getMontantReglementsFromPayments())));
        // String.valueOf turns a null date into the text "null".
        values.put(ConstantNF.FAC_REG_DAT,String.valueOf(docNF.getValidationDate()));
        // Hash and signature columns are left empty by this method.
        values.put(ConstantNF.FAC_HASH,"");
        values.put(ConstantNF.FAC_SIG,"");
        values.put(ConstantNF.FAC_SIG_RES,"");
        values.put(ConstantNF.FAC_VER,getRcVersion());
        // Stores the application object's toString text.
        values.put(ConstantNF.FAC_VER_NOM,String.valueOf(CoreInjector.get().getApplication()));
        values.put(ConstantNF.FAC_REG_ID,"");
        values.put(ConstantNF.FAC_SPE,"");
        // Exactly one footer row per invoice.
        ajouterLigne(values);
    }
}
