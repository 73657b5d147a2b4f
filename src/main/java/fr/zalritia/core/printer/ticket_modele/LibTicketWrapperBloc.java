/*
 * Prints one centred title line on a ticket. manageParams reads the size and bold settings from
 * the bloc's params into a style list, and toJson writes the same two keys back so templates can
 * round-trip. manageJSONWrapper picks the title from the model type and the document's state, then
 * appends it with those styles. isDuplicata and isDisplayTypeDoc are protected hooks that decide
 * the duplicata wording and whether anything is printed at all.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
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

public class LibTicketWrapperBloc extends TicketWrapperBloc {

    private static final String SIZE = "size";
    private static final String BOLD = "bold";


    /**
     * Constant names are the accepted values of the "size" param.
     */
    private enum Size {
        size1,
        size2,
        size3
    }

    /**
     * Filled by manageParams, which only appends, so calling it twice duplicates the styles.
     */
    private List<JsonWrapper.TextStyle> styleList = new ArrayList<>();
    /**
     * The default applies only until manageParams runs; there, a missing or unknown size becomes
     * size1 instead.
     */
    private Size size = Size.size2;
    private boolean isBold = false;

    @Override
    public void manageParams() {
        try {
            size = Size.valueOf(GetterUtil.getString(params, SIZE));
        } catch (IllegalArgumentException e) {
            size = Size.size1;
        }
        isBold = GetterUtil.getBoolean(params, BOLD);
        // size1 maps to NONE, so the line gets no size style; bold is then added as a second style
        // when set.
        switch (size) {
            case size2:
                styleList.add(JsonWrapper.TextStyle.TAILLE2);
                break;
            case size3:
                styleList.add(JsonWrapper.TextStyle.TAILLE3);
                break;
            default:
                styleList.add(JsonWrapper.TextStyle.NONE);
                break;
        }
        if (isBold) {
            styleList.add(JsonWrapper.TextStyle.BOLD);
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(BOLD, isBold);
            json.put(SIZE, size.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public BlocType getType() {
        return BlocType.LibTicket;
    }

    @Override
    public JsonWrapper manageJSONWrapper(Context context, JsonWrapper ticketPrinter, LMDocument currentDocument, LMBModelParam params) {
        String headerLib = null;
        // Only the default branch keeps this flag true. Its line is then tagged DUPLICATA_TITLE
        // whether the text is the duplicata, the abandoned-sale or the document's own header.
        boolean isSpecialTitle = true;
        if (isDisplayTypeDoc(currentDocument, params)) {
            switch (modelType) {
                case ticket_cadeau:
                    isSpecialTitle = false;
                    headerLib = CommonsCore.getResourceString(context, R.string.ticket_cadeau);
                    break;
                case commande:
                    isSpecialTitle = false;
                    headerLib = CommonsCore.getResourceString(context, R.string.ticket_addition);
                    break;
                case ticket_en_attente:
                    isSpecialTitle = false;
                    headerLib = CommonsCore.getResourceString(context, R.string.ticket_en_attente);
                    break;
                case note_de_frais:
                    isSpecialTitle = false;
                    headerLib = CommonsCore.getResourceString(context, R.string.note_de_frais);
                    break;
                // Priority order is duplicata, then cancelling or cancelled, then the document
                // header: a cancelled sale printed with a duplicata flag reads "duplicata".
                // Without the duplicata flag, currentDocument is dereferenced, so it must be
                // non-null for these model types.
                default:
                    if (isDuplicata(params)) {
                        headerLib = CommonsCore.getResourceString(context, R.string.duplicata);
                    } else {
                        if (currentDocument.isCancelling() || currentDocument.isCancelled()) {
                            headerLib = CommonsCore.getResourceString(context, R.string.vente_abandonnee);
                        } else {
                            headerLib = currentDocument.getHeaderTicketLib(context);
                        }
                    }
            }
            // addLine returns the added line object, which lets the special marker be attached to
            // it afterwards.
            JSONObject line = ticketPrinter.addLine(new ColLine(headerLib, JsonWrapperReader.TextAlign.CENTER), styleList);
            if (isSpecialTitle) {
                Utils.JSONUtils.put(line, "special", JsonWrapperReader.Special.DUPLICATA_TITLE);
            }
        }
        return ticketPrinter;
    }


    /**
     * Null or other param types give false, because instanceof fails on them.
     */
    protected boolean isDuplicata(LMBModelParam params) {
        return params instanceof InfoNfParam && ((InfoNfParam)params).isDuplicata();
    }

    /**
     * Always true here; an overriding class can suppress the title line entirely.
     */
    protected boolean isDisplayTypeDoc(LMDocument currentDocument, LMBModelParam params) {
        return true;
    }
}
