/*
 * Shared base for the invoice models that build NF525 data for an LMBFacture. It gives the invoice
 * as a whole one ITEM label and reads the profit-centre code from the MappingManager configuration
 * once, at construction. Subclasses supply the table, the columns and the rows. mapNumLine stays
 * null until setMapNumLine is called, and getTypeOperation returns an empty string unless a
 * subclass overrides it.
 */
package fr.zalritia.core.nf525.modele.fr.facture;

import android.content.Context;

import fr.zalritia.core.MultipleLabelsItem;
import fr.zalritia.core.R;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.model.document.LMBFacture;
import fr.zalritia.core.nf525.ModelNF;
import fr.zalritia.core.printer.ticket_modele.param.InfoNfParam;

import java.util.HashMap;

public abstract class AbstractFacture extends ModelNF<LMBFacture> {
    public final static MultipleLabelsItem ITEM = new MultipleLabelsItem() {
        @Override
        public String getLabel() {
            return "Facture";
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_facture_details);
        }
    };

    protected String codeCentreProfit;
    protected HashMap<InfoNfParam.TypeLine, Integer> mapNumLine;

    public AbstractFacture(LMBFacture facture){
        super(facture);
        MappingManager mappingManager = MappingManager.getInstance();
        codeCentreProfit=mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_CODE_CENTRE_PROFIT);
    }

    /**
     * Keeps a reference to the caller's map rather than a copy, so later changes the caller makes
     * to it show through here.
     */
    public void setMapNumLine (HashMap<InfoNfParam.TypeLine, Integer>  hashmap){
        mapNumLine = hashmap;
    }

    @Override
    public String getTypeOperation() {
        return "";
    }
}
