/*
 * Builds the rows of the invoice-line table, one row per document line of the LMBFacture. The
 * constructor takes the line list, and initContenu walks it. For each line it fills an
 * insertion-ordered map with the line number and the document key, then lets the line add its own
 * fields, then sets the operator, register and seller codes. The finished map goes to
 * ajouterLigne. getDBModel, getTableName and ITEM describe the table this content targets.
 */
package fr.zalritia.core.nf525.modele.fr.facture;

import android.content.Context;

import fr.zalritia.core.MultipleLabelsItem;
import fr.zalritia.core.R;
import fr.zalritia.core.model.document.LMBDocLine;
import fr.zalritia.core.model.document.LMBFacture;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.printer.ticket_modele.param.InfoNfParam;
import fr.zalritia.core.utils.GetterUtil;

import java.util.LinkedHashMap;
import java.util.List;

public class FactureLignes extends AbstractFacture {
    private static final String TABLE_NAME = "spe_nf_facture_lignes";
    /**
     * Label used to identify this table by its raw name, with a localized name for display.
     */
    public static final MultipleLabelsItem ITEM = new MultipleLabelsItem(){
        @Override
        public String getLabel() {
            return TABLE_NAME;
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_facture_ligne);
        }
    };
    /**
     * Taken from the facture once in the constructor; initContenu iterates over this reference.
     */
    private List<? extends LMBDocLine> docLines;

    public FactureLignes(LMBFacture docNF) {
        super(docNF);
        docLines = docNF.getDocLines();
    }

    /**
     * Base number for article lines, read from mapNumLine and converted through GetterUtil.getInt;
     * the first document line receives exactly this number.
     */
    public int getFirstNumLine(){
        return GetterUtil.getInt(mapNumLine.get(InfoNfParam.TypeLine.ARTICLE));
    }

    @Override
    public ConstantNF[] getDBModel() {
        // Column set for the table; the key column FAC_LIG_NID is not listed here but returned by
        // getPrimaryKey.
        ConstantNF[] result = new ConstantNF[]{
                ConstantNF.FAC_LIG_NUM,
                ConstantNF.FAC_LIG_PRO_CODE,
                ConstantNF.FAC_LIG_PRO_LIB,
                ConstantNF.FAC_LIG_PRO_QTE,
                ConstantNF.FAC_LIG_UDM,
                ConstantNF.FAC_LIG_PRO_CPA_TYP,
                ConstantNF.FAC_LIG_PRO_MHT,
                ConstantNF.FAC_LIG_PRO_TAR,
                ConstantNF.FAC_LIG_PRO_TAR,
                ConstantNF.FAC_LIG_REM_MHT,
                ConstantNF.FAC_LIG_TOT_MHT,
                ConstantNF.FAC_LIG_TVA_NID,
                ConstantNF.FAC_LIG_TVA_TXX,
                ConstantNF.FAC_LIG_TVA_LIB,
                ConstantNF.FAC_LIG_PRO_TTC,
                ConstantNF.FAC_LIG_TVA_TOT,
                ConstantNF.FAC_LIG_TOT_TTC,
                ConstantNF.FAC_LIG_BL_REF,
                ConstantNF.FAC_LIV_DAT,
                ConstantNF.FAC_LIG_ORI,
                ConstantNF.FAC_LIG_EAN,
                ConstantNF.FAC_LIG_ECT_ID,
                ConstantNF.FAC_LIG_ECT_TAUX,
                ConstantNF.FAC_LIG_ECT_MTN,
                ConstantNF.FAC_LIG_AUT_ID,
                ConstantNF.FAC_LIG_AUT_TAUX,
                ConstantNF.FAC_LIG_AUT_MTN,
                ConstantNF.FAC_PRO_TRK_INF
        };
        return result;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ConstantNF getPrimaryKey() {
        return ConstantNF.FAC_LIG_NID;
    }

    @Override
    public void initContenu() {
        for (int i = 0; i < docLines.size(); i++) {
            LMBDocLine docLine = docLines.get(i);

            LinkedHashMap<ConstantNF, String> values = new LinkedHashMap<>();

            // Line number is the base plus the line's position in the list, e.g. base 1 and the
            // third line (index 2) gives 3; NUM_DOC ties the row to its parent document.
            values.put(ConstantNF.FAC_LIG_NUM, String.valueOf(getFirstNumLine() + docLines.indexOf(docLine)));
            values.put(ConstantNF.NUM_DOC, String.valueOf(getDocNfKeyValue()));

            // The line writes its own values into the same map; re-putting an existing key in a
            // LinkedHashMap keeps its first position, so the number and document key stay at the
            // front.
            docLine.initContenuNF(values);

            // Put after initContenuNF, so these three codes replace any value the line itself
            // wrote for the same keys.
            values.put(ConstantNF.CODE_OPERATEUR, getCodeVendeur());
            values.put(ConstantNF.CODE_CAISSE, getCodeCaisse());
            values.put(ConstantNF.CODE_VENDEUR, getCodeVendeur());

            // One row per document line; an empty line list produces no rows.
            ajouterLigne(values);

        }
    }

    @Override
    public boolean hasSignature() {
        return false;
    }
}
