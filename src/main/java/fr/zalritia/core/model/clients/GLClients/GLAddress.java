package fr.zalritia.core.model.clients.GLClients;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

import fr.zalritia.core.capIntegration.CapQuality;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.utils.GetterUtil;

/**
 * The postal address of a customer of the group's customer base (PersonalInfo.Postal, items
 * {StreetNumber, StreetName, Line1, Line2, ZipCode, City, CountryCode}), with the quality the
 * address checker gave it and, when checked, the checker's answer.
 */
public class GLAddress {
    public static final String STREET_NUMBER = "StreetNumber";
    public static final String STREET_NAME = "StreetName";
    public static final String LINE1 = "Line1";
    public static final String LINE2 = "Line2";
    public static final String ZIP_CODE = "ZipCode";
    public static final String CITY = "City";
    public static final String COUNTRY_CODE = "CountryCode";

    public final CapQuality quality;
    public String num;
    public String voie;
    public String address1;
    public String address2;
    public String cp;
    public String city;
    public long idPays = -1L;
    private JSONObject capAddressJson;

    public GLAddress(CapQuality quality) {
        this.quality = quality;
    }

    /** An address as the customer base sends it. */
    public GLAddress(JSONObject json) {
        this(new CapQuality("XX"));
        num = GetterUtil.getString(json, STREET_NUMBER);
        voie = GetterUtil.getString(json, STREET_NAME);
        address1 = GetterUtil.getString(json, LINE1);
        if (StringUtils.isBlank(address1)) {
            address1 = StringUtils.join(Arrays.asList(num, voie), " ").trim();
        }
        address2 = GetterUtil.getString(json, LINE2);
        cp = GetterUtil.getString(json, ZIP_CODE);
        city = GetterUtil.getString(json, CITY);
        String iso = GetterUtil.getString(json, COUNTRY_CODE);
        if (StringUtils.isNotBlank(iso)) {
            Long id = QueryExecutor.rawSelectLong("SELECT id_pays FROM pays WHERE code_iso2 = '" + iso.replace("'", "''") + "'");
            idPays = id == null || id <= 0 ? -1L : id;
        }
    }

    /** The first address of the list; null when there is none. */
    public static GLAddress fromSocle(JSONArray postal) {
        if (postal == null || postal.length() == 0) {
            return null;
        }
        JSONObject first = postal.optJSONObject(0);
        return first == null ? null : new GLAddress(first);
    }

    /** Street lines on one line. */
    public String getAddressToDisplay() {
        return StringUtils.join(Arrays.asList(StringUtils.defaultString(address1), StringUtils.defaultString(address2)), " ").trim();
    }

    /** Answer of the address checker for this address. */
    public void setCapAddressJson(JSONObject json) {
        this.capAddressJson = json;
    }

    public JSONObject getCapAddressJson() {
        return capAddressJson;
    }

    public JSONObject toSocle() {
        JSONObject json = new JSONObject();
        try {
            json.put(STREET_NUMBER, num);
            json.put(STREET_NAME, voie);
            json.put(LINE1, address1);
            json.put(LINE2, address2);
            json.put(ZIP_CODE, cp);
            json.put(CITY, city);
            if (idPays > 0) {
                json.put(COUNTRY_CODE, QueryExecutor.rawSelectValue("SELECT code_iso2 FROM pays WHERE id_pays = " + idPays));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
