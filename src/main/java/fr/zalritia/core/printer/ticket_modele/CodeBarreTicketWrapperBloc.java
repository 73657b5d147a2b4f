/*
 * Adds the document's barcode, and optionally its number printed as text, to the ticket. Nothing
 * is added for duplicate prints. The barcode value comes from the first source that applies: an
 * explicit code in the model param, the transfer reference for pending tickets, a document data
 * column, or the document reference. The same show_numero flag also takes part in the
 * fiscal-compliance check and in serialisation.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.param.InfoNfParam;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CodeBarreTicketWrapperBloc extends TicketWrapperBloc {

    private static final String SHOW_NUMERO = "show_numero";

    private boolean showNumero = true;

    @Override
    public void manageParams() {
        showNumero = GetterUtil.getBoolean(params, SHOW_NUMERO);
    }

    @Override
    protected String checkNF() {
        String error = super.checkNF();

        // Each broken rule appends one line to the error text that the parent check has already
        // built. The number must be shown on till tickets and must be hidden on order models.
        if(!showNumero && modelType.isTicketCaisse()){
            error += "ShowNumero : false\n";
        }

        if(showNumero && modelType == LMBImpressionTicketModele.ImpressionTicketModelType.commande){
            error += "ShowNumero : true\n";
        }

        return error;
    }

    @Override
    public JSONObject toJson() {
        // Only show_numero is serialised, under the same key that manageParams reads back.
        JSONObject json = new JSONObject();
        try {
            json.put(SHOW_NUMERO, showNumero);
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return json;
    }

    @Override
    public BlocType getType() {
        return BlocType.CodeBarreTicket;
    }

    @Override
    public JsonWrapper manageJSONWrapper(Context context, JsonWrapper wrapper, LMDocument document, LMBModelParam param) {
        // Duplicate prints skip the whole bloc, so neither the barcode nor its number appears on
        // them.
        if(!isDuplicata(param)) {
            String barResult = null;
            if(param instanceof LMBModelParam.ModelParamWithCodeBarre){
                barResult = ((LMBModelParam.ModelParamWithCodeBarre) param).getCodeBarre();
                // When the param carries its own barcode field, a blank value means no barcode at
                // all. The code does not fall back to the document's own values.
                if(StringUtils.isBlank(barResult)){
                    return wrapper;
                }
            } else if (modelType.equals(LMBImpressionTicketModele.ImpressionTicketModelType.ticket_en_attente)) {
                barResult = document.getReferenceForTransfert();
            } else if (document instanceof WithBarCode) {
                // The document names the data column that holds its barcode, and that column's
                // value is read as text.
                barResult = document.getDataAsString( ((WithBarCode) document).getBarCodeColName() );
            } else {
                barResult = document.getReference();
            }

            JSONObject jcodebar = wrapper.addBarCode(barResult);
            // Both the barcode and the number line are tagged with the same special marker, so the
            // reader can handle them as a group.
            Utils.JSONUtils.put(jcodebar, "special", JsonWrapperReader.Special.DUPLICATA_CODEBARRE);

            if(showNumero){
                JSONObject jnumber = wrapper.addLine(new ColLine(barResult, JsonWrapperReader.TextAlign.CENTER));
                Utils.JSONUtils.put(jnumber, "special", JsonWrapperReader.Special.DUPLICATA_CODEBARRE);
            }

        }
        return wrapper;
    }

    /**
     * Only an InfoNfParam can mark a print as a duplicate. Any other param, or null, counts as an
     * original.
     */
    protected boolean isDuplicata(LMBModelParam param){
        if(param instanceof InfoNfParam){
            return ((InfoNfParam) param).isDuplicata();
        }
        return false;
    }
}
