/*
 * Holds one customer e-mail address with its CapQuality, read from and written back to a JSON
 * object whose only key is Address.
 */
package fr.zalritia.core.model.clients.GLClients;

import org.json.JSONObject;

import fr.zalritia.core.capIntegration.CapQuality;
import fr.zalritia.core.utils.GetterUtil;

/** The e-mail address of a customer of the group's customer base (PersonalInfo.Mail {Address}). */
public class GLMail {
    public static final String ADDRESS = "Address";

    public final CapQuality quality;
    private final String mail;

    public GLMail(CapQuality quality, String mail) {
        this.quality = quality;
        this.mail = mail;
    }

    public GLMail(JSONObject json) {
        // Only the Address key is read, so the quality cannot come from the JSON and is set to a
        // fixed CapQuality.
        this(new CapQuality("XX"), GetterUtil.getString(json, ADDRESS));
    }

    public String getMail() {
        return mail;
    }

    /**
     * The result carries the address alone, never the quality; a failing put is printed and the
     * object comes back without the key.
     */
    public JSONObject toSocle() {
        JSONObject json = new JSONObject();
        try {
            json.put(ADDRESS, mail);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
