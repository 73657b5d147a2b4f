/*
 * One column of a ticket text line, holding its text, alignment, share of the width and wrap flag.
 * The constructors chain so each sets only what it adds: text (null becomes ""), then alignment
 * (null keeps LEFT), then ratio and truncable. toJson and fromJson convert to and from JSON with
 * the same keys.
 */
package fr.zalritia.core.printer.utils;

import fr.zalritia.core.printer.JsonWrapperReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Une colonne d'une ligne de ticket : son texte, son alignement, la part de la largeur de la
 * ligne qu'elle occupe (ratio, en pourcent) et si le texte trop long peut etre coupe sur
 * plusieurs lignes (truncable). Serialisee dans les params d'une commande "TextLine".
 */
public class ColLine {

    public static final String TEXT = "text";
    public static final String ALIGN = "align";
    public static final String RATIO = "ratio";
    public static final String TRUNCABLE = "truncable";
    public static final String INDEX = "index";

    public String text;
    public JsonWrapperReader.TextAlign align = JsonWrapperReader.TextAlign.LEFT;
    /**
     * Percent of the line width. 100 is a single full-width column, while 60 and 40 split a line
     * into two columns.
     */
    public float ratio = 100f;
    public boolean truncable = false;

    public ColLine(String text) {
        this.text = text == null ? "" : text;
    }

    public ColLine(String text, boolean truncable) {
        this(text);
        this.truncable = truncable;
    }

    public ColLine(String text, JsonWrapperReader.TextAlign align) {
        this(text);
        if (align != null) {
            this.align = align;
        }
    }

    public ColLine(String text, JsonWrapperReader.TextAlign align, boolean truncable) {
        this(text, align);
        this.truncable = truncable;
    }

    public ColLine(String text, JsonWrapperReader.TextAlign align, float ratio) {
        this(text, align);
        this.ratio = ratio;
    }

    public ColLine(String text, JsonWrapperReader.TextAlign align, float ratio, boolean truncable) {
        this(text, align, ratio);
        this.truncable = truncable;
    }

    /**
     * The column index is written out, but fromJson does not read it back.
     */
    public JSONObject toJson(int index) {
        JSONObject out = new JSONObject();
        try {
            out.put(INDEX, index);
            out.put(TEXT, text);
            out.put(ALIGN, align.name());
            out.put(RATIO, (double) ratio);
            out.put(TRUNCABLE, truncable);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return out;
    }

    public static ColLine fromJson(JSONObject json) throws JSONException {
        JsonWrapperReader.TextAlign align;
        try {
            // A missing or unknown alignment gives LEFT, the ratio defaults to 100 and truncable
            // to false. Only a missing text throws JSONException.
            align = JsonWrapperReader.TextAlign.valueOf(json.optString(ALIGN, JsonWrapperReader.TextAlign.LEFT.name()));
        } catch (IllegalArgumentException e) {
            align = JsonWrapperReader.TextAlign.LEFT;
        }
        return new ColLine(json.getString(TEXT), align, (float) json.optDouble(RATIO, 100d), json.optBoolean(TRUNCABLE, false));
    }

    @Override
    public String toString() {
        return text;
    }
}
