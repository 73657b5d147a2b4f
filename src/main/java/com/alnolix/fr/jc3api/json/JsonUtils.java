/*
 * Static helpers around Gson that read the @SerializedName value of a field or enum constant, and
 * that reformat a JSON string for display.
 */
package com.alnolix.fr.jc3api.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;

public class JsonUtils {

    /**
     * Extracts the serialized name from a field
     */
    public static String getSerializedName(Field field){
        if (field == null) return null;
        SerializedName annotation = field.getAnnotation(SerializedName.class);
        return annotation != null ? annotation.value() : null;
    }

    /**
     * Extracts the serialized name from an enum constant value
     */
    public static String getSerializedName(Enum<?> constantValue){
        if (constantValue == null) return null;
        try {
            // Each enum constant is a public static field named by name(), so getField finds it
            // and its annotation; a constant without @SerializedName gives null.
            return JsonUtils.getSerializedName(constantValue.getClass().getField(constantValue.name()));
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /**
     * @return the input string, which is supposed to be in Json format, prettified
     */
    public static String makeJsonPretty(String input) {
        if (input == null || input.length() == 0)
            return input;
        try {
            // HTML escaping is turned off so characters such as < > & = ' keep their plain form
            // instead of becoming unicode escapes.
            GsonBuilder gsonBuilder = new GsonBuilder().disableHtmlEscaping();
            gsonBuilder.setPrettyPrinting();
            Gson gson = gsonBuilder.create();
            JsonObject jsonObject = gson.fromJson(input, JsonObject.class);
            return gson.toJson(jsonObject);
        } catch (JsonSyntaxException e) {
            // Text that Gson cannot parse is returned unchanged rather than failing the call.
            return input;
        }
    }
}
