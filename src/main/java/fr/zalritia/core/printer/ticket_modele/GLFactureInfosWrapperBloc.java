/*
 * Prints the invoice identifier line: the lower-cased invoice label, " : " and the document's
 * barcode. When the model param is an InfoNfParam marked as a duplicate, the lower-cased duplicate
 * label and " de " come first. Text size and bold come from the bloc params read in manageParams,
 * which fills the style list used when the line is built, so manageParams must run before
 * manageJSONWrapper for the styles to apply. toJson writes those two settings back under the same
 * keys. The finished line is tagged with the DUPLICATA_TITLE special marker before being put into
 * the wrapper.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.R;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.param.InfoNfParam;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GLFactureInfosWrapperBloc extends TicketWrapperBloc {

    private enum Size {size1, size2, size3}

    private static final String BOLD = "bold";
    private static final String SIZE = "size";

    /**
     * Filled by manageParams with one size style plus BOLD when bold is set; until then it is
     * empty and lines carry no style.
     */
    private List<JsonWrapper.TextStyle> styleList = new ArrayList<>();
    private Size size = Size.size1;
    private boolean isBold = false;

    @Override
    public void manageParams() {
        try {
            // An unknown size name makes valueOf throw IllegalArgumentException, which is logged
            // and falls back to size1.
            size = Size.valueOf(GetterUtil.getString(params, SIZE));
        } catch (IllegalArgumentException e) {
            Log_Dev.ticket.w(GLFactureInfosWrapperBloc.class, "manageParams", "Erreur lors de la lecture du param " + SIZE + " " + e.getMessage());
            size = Size.size1;
        }
        isBold = GetterUtil.getBoolean(params, BOLD);
        // size1 maps to TextStyle.NONE, size2 to TAILLE2 and size3 to TAILLE3.
        switch (size) {
            case size1:
                styleList.add(JsonWrapper.TextStyle.NONE);
                break;
            case size2:
                styleList.add(JsonWrapper.TextStyle.TAILLE2);
                break;
            case size3:
                styleList.add(JsonWrapper.TextStyle.TAILLE3);
                break;
        }
        if (isBold) {
            styleList.add(JsonWrapper.TextStyle.BOLD);
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Uses the keys manageParams reads, giving for example {"bold":true,"size":"size2"}.
            jsonObject.put(BOLD, isBold);
            jsonObject.put(SIZE, size.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public BlocType getType() {
        return BlocType.IdentifiantFacture;
    }

    @Override
    public JsonWrapper manageJSONWrapper(Context ctx, JsonWrapper mWrapper, LMDocument doc, LMBModelParam param) {
        modelParam = param;

        JSONObject factureTitle = addNumFacture(ctx, doc);
        // The special marker is set on the built line object itself, before it is put into the
        // wrapper.
        Utils.JSONUtils.put(factureTitle, "special", JsonWrapperReader.Special.DUPLICATA_TITLE);

        mWrapper.put(factureTitle);

        return mWrapper;
    }

    private JSONObject addNumFacture(Context ctx, LMDocument doc) {
        // modelParam must already be set, which manageJSONWrapper does just before calling this
        // method.
        String line = isDuplicata(modelParam) ? ctx.getString(R.string.duplicata).toLowerCase() + " de " : "";
        line += ctx.getString(R.string.facture).toLowerCase();
        List<ColLine> factureInfos = new ArrayList<>();
        factureInfos.add(new ColLine(line + " : " + doc.getCodeBarre(), JsonWrapperReader.TextAlign.LEFT, 100f, true));
        JSONObject jsonObject;
        try {
            // If createLine fails, an empty object is returned, and the caller still tags it and
            // puts it into the wrapper.
            jsonObject = JsonWrapper.createLine(factureInfos, JsonWrapper.PrintModes.MODE_TEXT, styleList);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }


    /**
     * Any other param type, including null, counts as not a duplicate.
     */
    private boolean isDuplicata(LMBModelParam modelParam) {
        if (modelParam instanceof InfoNfParam) {
            return ((InfoNfParam) modelParam).isDuplicata();
        }
        return false;
    }
}
