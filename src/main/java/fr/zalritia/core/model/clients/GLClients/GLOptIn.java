package fr.zalritia.core.model.clients.GLClients;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import fr.zalritia.core.utils.GetterUtil;

/**
 * A consent of a customer of the group's customer base (Optins, items {Channel, Code, Value}):
 * being contacted by a channel (e-mail, SMS, post) by the banner itself (ENSG) or its partners
 * (PART).
 */
public class GLOptIn {
    public static final String CHANNEL = "Channel";
    public static final String CODE = "Code";
    public static final String VALUE = "Value";

    /** Channel of the consent. */
    public enum OptinType { EMAIL, TEL, POSTALE }

    /** Who may use it: the banner (enseigne) or its partners. */
    public enum CodeType {
        ENSG(fr.zalritia.core.R.string.gl_optin_enseigne),
        PART(fr.zalritia.core.R.string.gl_optin_partenaires);

        /** Label of the consent's scope. */
        public final int resLib;

        CodeType(int resLib) {
            this.resLib = resLib;
        }
    }

    public final OptinType type;
    public final CodeType codeType;
    public boolean optin;

    public GLOptIn(OptinType type, CodeType codeType, boolean optin) {
        this.type = type;
        this.codeType = codeType;
        this.optin = optin;
    }

    /** The consents of a customer (entries of unknown channel or code skipped). */
    public static List<GLOptIn> getOptins(JSONArray optins) {
        List<GLOptIn> list = new ArrayList<>();
        if (optins == null) {
            return list;
        }
        for (int i = 0; i < optins.length(); i++) {
            JSONObject json = optins.optJSONObject(i);
            if (json == null) {
                continue;
            }
            try {
                OptinType type = OptinType.valueOf(GetterUtil.getString(json, CHANNEL).toUpperCase());
                CodeType code = CodeType.valueOf(GetterUtil.getString(json, CODE).toUpperCase());
                list.add(new GLOptIn(type, code, GetterUtil.getBoolean(json, VALUE)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return list;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(CHANNEL, type.name());
            json.put(CODE, codeType.name());
            json.put(VALUE, optin);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
