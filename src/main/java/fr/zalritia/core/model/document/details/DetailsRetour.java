/*
 * Holds which outside web service checked a return and the JSON parameters it answered. It
 * converts to and from one JSON object with the keys webservice_ref and webservice_params, and
 * toJson and fromJson use the same keys so the stored details_retour round-trips.
 */
package fr.zalritia.core.model.document.details;

import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of a return checked by an outside web service (tax-free refunds): which service and
 * what it answered. Kept with the return line as JSON (details_retour).
 */
public class DetailsRetour {

    private static final String WEBSERVICE_REF = "webservice_ref";
    private static final String WEBSERVICE_PARAMS = "webservice_params";

    private final String webServiceRef;
    private final JSONObject webServiceParams;

    public DetailsRetour(String webServiceRef, JSONObject webServiceParams) {
        this.webServiceRef = webServiceRef;
        // A null parameter object is swapped for an empty one, so getWebServiceParams and toJson
        // never carry null params.
        this.webServiceParams = webServiceParams != null ? webServiceParams : new JSONObject();
    }

    public String getWebServiceRef() {
        return webServiceRef;
    }

    public JSONObject getWebServiceParams() {
        return webServiceParams;
    }

    public static JSONObject toJson(DetailsRetour details) {
        JSONObject json = new JSONObject();
        // A null details gives an empty object {} rather than null.
        if (details != null) {
            try {
                json.put(WEBSERVICE_REF, details.webServiceRef);
                json.put(WEBSERVICE_PARAMS, details.webServiceParams);
            } catch (JSONException ignored) {
            }
        }
        return json;
    }

    public static DetailsRetour fromJson(JSONObject json) {
        // Reading goes through GetterUtil; if it gives null for a missing params key, the
        // constructor still turns that into an empty JSONObject.
        return new DetailsRetour(GetterUtil.getString(json, WEBSERVICE_REF), GetterUtil.getJson(json, WEBSERVICE_PARAMS));
    }
}
