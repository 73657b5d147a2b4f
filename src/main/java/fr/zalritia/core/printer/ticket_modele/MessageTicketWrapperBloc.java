/*
 * Prints the free message of the model. manageParams reads the text, size, alignment and bold
 * flag; an unknown size or alignment falls back to size1 or CENTER. toJson writes these values
 * back. manageJSONWrapper turns the message into one wrappable line per newline, all with the same
 * styles, and a blank message prints nothing.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Un message libre du modele (par exemple "Merci de votre visite"), une ligne par retour a la
 * ligne, coupee aux mots si elle depasse la largeur. Taille, gras et alignement viennent des
 * parametres.
 */
public class MessageTicketWrapperBloc extends TicketWrapperBloc {

    private static final String MESSAGE = "message";
    private static final String SIZE = "size";
    private static final String BOLD = "bold";
    private static final String ALIGN = "align";

    private String message = "";
    private Size size = Size.size1;
    private boolean isBold = false;
    private JsonWrapperReader.TextAlign align = JsonWrapperReader.TextAlign.CENTER;

    @Override
    public void manageParams() {
        message = GetterUtil.getString(params, MESSAGE);
        // Enum valueOf throws IllegalArgumentException for an unknown name, which selects the
        // default.
        try {
            size = Size.valueOf(GetterUtil.getString(params, SIZE));
        } catch (IllegalArgumentException e) {
            size = Size.size1;
        }
        try {
            align = JsonWrapperReader.TextAlign.valueOf(GetterUtil.getString(params, ALIGN));
        } catch (IllegalArgumentException e) {
            align = JsonWrapperReader.TextAlign.CENTER;
        }
        isBold = GetterUtil.getBoolean(params, BOLD);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(MESSAGE, message);
            json.put(SIZE, size.toString());
            json.put(BOLD, isBold);
            json.put(ALIGN, align.name());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public BlocType getType() {
        return BlocType.Message;
    }

    @Override
    public JsonWrapper manageJSONWrapper(Context context, JsonWrapper wrapper, LMDocument document, LMBModelParam modelParam) {
        if (StringUtils.isBlank(message)) {
            return wrapper;
        }
        List<JsonWrapper.TextStyle> styles = new ArrayList<>();
        // size2 and size3 map to TAILLE2 and TAILLE3; size1 and any other value get NONE.
        styles.add(size == Size.size2 ? JsonWrapper.TextStyle.TAILLE2 : size == Size.size3 ? JsonWrapper.TextStyle.TAILLE3 : JsonWrapper.TextStyle.NONE);
        if (isBold) {
            styles.add(JsonWrapper.TextStyle.BOLD);
        }
        // split drops trailing empty strings, so "Merci\nA bientot\n" gives two lines, while an
        // empty line between two texts is kept.
        for (String line : message.split("\\n")) {
            // The same styles list is passed for every line, so size and bold apply to the whole
            // message.
            wrapper.addLine(new ColLine(line, align, true), styles);
        }
        return wrapper;
    }
}
