/*
 * Builds a printer job as an ordered JSON array of instruction objects, each with a "fonction" key
 * naming the action (text line, jump, feed, dash line, image, cut, end) and, for most actions, a
 * "params" array. Text rows are turned into entries by the static createLine, which callers can
 * use without an instance, and are then appended by put, which stamps each entry's "ordre" with a
 * running counter. The image helpers either store Base64 data or reference a logo source.
 * getFinalForm wraps the array with version, content type and id, and the wrappers in this package
 * finish each job with addCut and then end.
 */
package fr.zalritia.core.printer.wrappers;

import android.graphics.Bitmap;
import android.util.Base64;

import fr.zalritia.core.config.manager.RoverCashProfiles;
import fr.zalritia.core.printer.ticket_modele.LogoTicketWrapperBloc;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Un wrapper de donnees d'impression autour d'un JSONArray
 */
public class JsonWrapper {

    /**
     * Instruction list that every add and put method writes into; setArray replaces it without
     * resetting the counter.
     */
    private JSONArray array;

    private String contentType;
    public final static String VERSION = "version";
    public final static String CONTENT = "content";
    public final static String CONTENT_TYPE = "content_type";


    public static final String ID = "id";
    public static final String NB_LINE = "nbLine";
    public static final String TYPE = "type";

    public static final String FONCTION = "fonction";
    public static final String PARAMS = "params";
    public static final String PRINT_MODE = "print_mode";
    public static final String TEXT = "text";
    public static final String ORDRE = "ordre";
    public static final String SPECIAL = "special";
    /**
     * Written under "id" by getFinalForm together with idVersion under "version"; both stay 0 when
     * the wrapper is built from an existing array.
     */
    private long keyValue;
    private int idVersion;
    /**
     * Number of entries added through the appending put methods. Its value before an append
     * becomes that entry's "ordre", so three appends get 0, 1 and 2 and leave it at 3; indexed
     * puts do not change it.
     */
    private int cpt = 0;

    /**
     * The counter starts at 0 whatever the array already holds, and contentType stays null, so
     * getDisplayableName returns "null 0".
     */
    public JsonWrapper(JSONArray array) {
        this.array = array;
    }

    /**
     * The three values only show up in getFinalForm and getDisplayableName; the instruction list
     * starts empty.
     */
    public JsonWrapper(int idVersion, long keyValue, String contentType) {
        this.idVersion = idVersion;
        this.keyValue = keyValue;
        this.contentType = contentType;
        this.array = new JSONArray();
    }

    public String getDisplayableName() {
        return contentType + " " + keyValue;
    }

    public JSONArray getArray() {
        return array;
    }

    public void setArray(JSONArray array) {
        this.array = array;
    }

    /**
     * If a put throws, the stack trace is printed and the object is returned with only the keys
     * set before the failure.
     */
    public JSONObject getFinalForm() {
        JSONObject out = new JSONObject();

        try {
            out.put(VERSION, idVersion);
            out.put(CONTENT, array);
            out.put(CONTENT_TYPE, contentType);
            out.put(ID, keyValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return out;
    }

    /**
     * Each row is serialized with its position in the list, so the first ColLine receives 0.
     */
    private static JSONArray toJson(List<ColLine> lines) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < lines.size(); i++) {
            out.put(lines.get(i).toJson(i));
        }
        return out;
    }

    /**
     * Writes "ordre" into the caller's own object before appending it. If that write throws
     * JSONException, nothing is appended and the counter does not move.
     */
    public void put(JSONObject obj) {
        try {
            obj.put(ORDRE, cpt);
            array.put(obj);
            cpt++;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes at a fixed position with "ordre" equal to that position, replacing any entry already
     * there; org.json pads with nulls when the index is past the end, so index 5 on a 3-entry
     * array leaves nulls at 3 and 4. The counter is left untouched, so a later append can carry
     * the same "ordre" as an indexed entry.
     */
    public void put(JSONObject obj, int index) {
        try {
            obj.put(ORDRE, index);
            array.put(index, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Appends a raw string with no "ordre" stamp, yet still advances the counter, so it keeps
     * counting every appended entry.
     */
    public void put(String obj) {
        array.put(obj);
        cpt++;
    }

    /**
     * Single-row shorthand in text mode with no styles; the returned object is the same instance
     * that was appended.
     */
    public JSONObject addLine(ColLine line) {
        List<ColLine> lines = new ArrayList<>();
        lines.add(line);
        return addLines(lines);
    }

    public void putLine(JSONObject obj, int index) {
        put(obj, index);
    }

    public void putLine(ColLine line, int index) {
        List<ColLine> lines = new ArrayList<>();
        lines.add(line);
        putLines(lines, index);
    }

    /**
     * The addLine overloads wrap one row in a list and default to MODE_TEXT and an empty style
     * list when those are not given.
     */
    public void addLine(ColLine line, PrintModes mode) {
        List<ColLine> lines = new ArrayList<>();
        lines.add(line);
        addLines(lines, mode, new ArrayList<TextStyle>());
    }

    public void addLine(ColLine line, PrintModes mode, TextStyle style) {
        List<ColLine> lines = new ArrayList<>();
        lines.add(line);
        List<TextStyle> styles = new ArrayList<>();
        styles.add(style);
        addLines(lines, mode, styles);
    }

    public void addLine(ColLine line, PrintModes mode, List<TextStyle> styles) {
        List<ColLine> lines = new ArrayList<>();
        lines.add(line);
        addLines(lines, mode, styles);
    }

    public void addLine(ColLine line, TextStyle style) {
        List<TextStyle> styles = new ArrayList<>();
        styles.add(style);
        List<ColLine> lines = new ArrayList<>();
        lines.add(line);
        addLines(lines, PrintModes.MODE_TEXT, styles);
    }

    public JSONObject addLine(ColLine line, List<TextStyle> styles) {
        List<ColLine> lines = new ArrayList<>();
        lines.add(line);
        return addLines(lines, PrintModes.MODE_TEXT, styles);
    }

    public JSONObject addLines(List<ColLine> lines) {
        return addLines(lines, PrintModes.MODE_TEXT, new ArrayList<TextStyle>());
    }

    /**
     * Positional counterpart of addLines: text mode, no styles, written at index through put(obj,
     * index).
     */
    public void putLines(List<ColLine> lines, int index) {
        putLines(lines, PrintModes.MODE_TEXT, new ArrayList<TextStyle>(), index);
    }

    public void addLines(List<ColLine> lines, TextStyle style) {
        List<TextStyle> styles = new ArrayList<>();
        styles.add(style);
        addLines(lines, PrintModes.MODE_TEXT, styles);
    }

    public void addLines(List<ColLine> lines, List<TextStyle> styles) {
        addLines(lines, PrintModes.MODE_TEXT, styles);
    }

    /**
     * Methode generale d'ajout
     */
    public JSONObject addLines(List<ColLine> lines, PrintModes mode, List<TextStyle> styles) {
        // On JSONException nothing is appended and a new empty object is returned, which is not
        // part of the array.
        JSONObject out;
        try {
            out = createLine(lines, mode, styles);
            put(out);
            return out;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Same as the general addLines but written at a fixed index; a failure only prints the stack
     * trace and adds nothing.
     */
    private void putLines(List<ColLine> lines, PrintModes mode, List<TextStyle> styles, int index) {
        JSONObject out;
        try {
            out = createLine(lines, mode, styles);
            put(out, index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
        Methodes statiques, pour pouvoir appeler des methodes sur le wrapper sans avoir
        à l'instancier
     */


    public static JSONObject createLine(ColLine line) {
        // Catches any exception, not only JSONException, and then returns an empty object that
        // nothing holds.
        try {
            List<ColLine> lines = new ArrayList<>();
            lines.add(line);
            return createLine(lines);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return new JSONObject();
    }

    public static JSONObject createLine(List<ColLine> lines) throws JSONException {
        return createLine(lines, PrintModes.MODE_TEXT, new ArrayList<TextStyle>());
    }

    /**
     * Produces an entry with fonction TextLine, the serialized rows under params, the mode enum
     * under print_mode and the styles under style, and appends nothing itself. The style array is
     * obtained by parsing the list's text form, so [BOLD, LARGE] gives an array holding BOLD and
     * LARGE, which getListStylesFromJSON reads back.
     */
    public static JSONObject createLine(List<ColLine> lines, PrintModes mode, List<TextStyle> styles) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(FONCTION, FonctionsName.TEXT_LINE);
        obj.put(PARAMS, toJson(lines));
        obj.put(PRINT_MODE, mode);
        ArrayList<TextStyle> list = new ArrayList<>(styles);
        obj.put(STYLE, new JSONArray(list.toString()));
        return obj;
    }


    /**
     * Appends an image entry whose single param has type barCode and the raw code as its text; on
     * failure the returned empty object is not in the array.
     */
    public JSONObject addBarCode(String code) {
        JSONObject out = new JSONObject();
        try {
            out.put(FONCTION, FonctionsName.IMG);
            JSONArray logoIndic = new JSONArray();
            JSONObject subObj = new JSONObject();
            subObj.put(TYPE, Image.BAR_CODE);
            subObj.put(TEXT, code);
            logoIndic.put(subObj);
            out.put(PARAMS, logoIndic);
            put(out);
            return out;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Returns false and adds nothing when the profile has no company logo. Otherwise the entry
     * carries only the centre_profit source name and an empty URL, not the image data.
     */
    public boolean addLogo() {
        if (RoverCashProfiles.getCompanyLogo() == null) {
            return false;
        }
        addLogo(LogoTicketWrapperBloc.ImgSrc.centre_profit, "");
        return true;
    }

    /**
     * The Base64 text is stored unchanged under "text" with type signature.
     */
    public void addSignature(String base64) {
        JSONObject out = new JSONObject();
        try {
            out.put(FONCTION, FonctionsName.IMG);
            JSONArray logoIndic = new JSONArray();
            JSONObject subObj = new JSONObject();
            subObj.put(TYPE, Image.SIGNATURE);
            subObj.put(TEXT, base64);
            logoIndic.put(subObj);
            out.put(PARAMS, logoIndic);
            put(out);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Encodes the bitmap as PNG and then as Base64 with DEFAULT flags, which inserts line breaks
     * into the text. Any exception, such as one from a null bitmap, is caught before put, so
     * nothing is appended.
     */
    public void addBitmap(Bitmap bmp) {
        JSONObject out = new JSONObject();
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
            String base64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
            out.put(FONCTION, FonctionsName.IMG);
            JSONArray logoIndic = new JSONArray();
            JSONObject subObj = new JSONObject();
            subObj.put(TYPE, Image.BITMAP);
            subObj.put(TEXT, base64);
            logoIndic.put(subObj);
            out.put(PARAMS, logoIndic);
            put(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same entry as addBitmap, but the bytes are taken as they are and only Base64-encoded; they
     * are not checked as an image.
     */
    public void addBitmapCompressed(byte[] byteArray) {
        JSONObject out = new JSONObject();
        try {

            String base64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
            out.put(FONCTION, FonctionsName.IMG);
            JSONArray logoIndic = new JSONArray();
            JSONObject subObj = new JSONObject();
            subObj.put(TYPE, Image.BITMAP);
            subObj.put(TEXT, base64);
            logoIndic.put(subObj);
            out.put(PARAMS, logoIndic);
            put(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the entry through the Utils.JSONUtils helpers instead of a try block. The type is
     * "special" and img_src holds the enum constant's name, e.g. "centre_profit".
     */
    public void addLogo(LogoTicketWrapperBloc.ImgSrc source, String url) {
        JSONObject out = new JSONObject();
        Utils.JSONUtils.put(out, FONCTION, FonctionsName.IMG);
        JSONObject subObj = new JSONObject();
        Utils.JSONUtils.put(subObj, TYPE, SPECIAL);
        Utils.JSONUtils.put(subObj, "img_src", source.name());
        Utils.JSONUtils.put(subObj, "img_url", url);
        JSONArray logoIndic = new JSONArray();
        Utils.JSONUtils.put(logoIndic, subObj);
        Utils.JSONUtils.put(out, PARAMS, logoIndic);
        put(out);
    }

    /**
     * Image entry that carries only a type and no text.
     */
    private void addImage(String type) {
        JSONObject out = new JSONObject();
        try {
            out.put(FONCTION, FonctionsName.IMG);
            JSONArray logoIndic = new JSONArray();
            JSONObject subObj = new JSONObject();
            subObj.put(TYPE, type);
            logoIndic.put(subObj);
            out.put(PARAMS, logoIndic);
            put(out);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addCut() {
        JSONObject out = new JSONObject();
        try {
            out.put(FONCTION, FonctionsName.CUT);
            put(out);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * End marker; the wrappers in this package append it last, right after addCut.
     */
    public void end() {
        JSONObject out = new JSONObject();
        try {
            out.put(FONCTION, FonctionsName.END);
            put(out);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void jumpLine() {
        this.jumpLine(1);
    }

    /**
     * Param holds nbLine, so jumpLine(2) gives params [{"nbLine":2}]. The count is not checked, so
     * zero or negative values pass through unchanged.
     */
    public void jumpLine(int nbJump) {

        JSONObject out = new JSONObject();
        try {
            out.put(FONCTION, FonctionsName.JUMP);
            JSONArray params = new JSONArray();
            JSONObject subObj = new JSONObject();
            subObj.put(NB_LINE, nbJump);
            params.put(subObj);
            out.put(PARAMS, params);
            put(out);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as jumpLine, differing only in the FeedLine function name.
     */
    public void feedLines(int nbJump) {
        JSONObject out = new JSONObject();
        try {
            out.put(FONCTION, FonctionsName.FEED_LINES);
            JSONArray params = new JSONArray();
            JSONObject subObj = new JSONObject();
            subObj.put(NB_LINE, nbJump);
            params.put(subObj);
            out.put(PARAMS, params);
            put(out);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addDashLines() {
        JSONObject out = new JSONObject();
        try {
            out.put(FONCTION, FonctionsName.DASH_LINE);
            put(out);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Values written under "fonction"; they are case-sensitive, and cut is lowercase while the
     * others are capitalized.
     */
    public static class FonctionsName {
        public static final String NONE = "None";
        public static final String TEXT_LINE = "TextLine";
        public static final String JUMP = "Jump";
        public static final String DASH_LINE = "DashLine";
        public static final String END = "End";
        public static final String CUT = "cut";
        public static final String IMG = "Img";
        public static final String FEED_LINES = "FeedLine";
    }

    /**
     * createLine stores the enum itself under print_mode; each constant also carries a lowercase
     * label in value.
     */
    @SuppressWarnings("unused")
    public enum PrintModes {
        MODE_TEXT("mode_text"),
        MODE_BARRE("mode_barre"),
        MODE_BTP("mode_btp"),
        MODE_BLACK("mode_black");

        String value;

        PrintModes(String value) {
            this.value = value;
        }
    }

    /**
     * Type tags placed under "type" in image params; SPECIAL has the same text as the outer
     * SPECIAL used by addLogo.
     */
    @SuppressWarnings("unused")
    public static class Image {
        public static final String LOGO = "logo";
        public static final String BAR_CODE = "barCode";
        public static final String BITMAP = "bitmap";
        public static final String SIGNATURE = "signature";
        public static final String SPECIAL = "special";
    }

    /**
     * Returns the append counter, which can differ from the array length once indexed puts have
     * padded or replaced entries.
     */
    public int getLine() {
        return cpt;
    }


    /**
     * Key under which createLine writes the styles and getListStylesFromJSON reads them.
     */
    private final static String STYLE = "style";

    @SuppressWarnings("unused")
    public enum TextStyle {
        NONE,
        BOLD,
        UNDERSCORE,
        TAILLE2,
        TAILLE3,
        TAILLE4,
        LARGE;

        /**
         * String.matches treats each constant name as a pattern that must match the whole entry,
         * so "BOLD" maps to BOLD while "bold" or "BOLD " is skipped. A missing style key prints
         * the stack trace and yields an empty list.
         */
        public static List<TextStyle> getListStylesFromJSON(JSONObject json) {
            List<TextStyle> out = new ArrayList<>();

            try {
                JSONArray styles = json.getJSONArray(STYLE);
                TextStyle[] styleArr = TextStyle.class.getEnumConstants();
                for (int i = 0; i < styles.length(); i++) {
                    String styleStr = GetterUtil.getString(styles.get(i));
                    for (TextStyle style : styleArr) {
                        if (styleStr.matches(style.toString())) {
                            out.add(style);
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return out;
        }
    }

    public List<TextStyle> styles;
}
