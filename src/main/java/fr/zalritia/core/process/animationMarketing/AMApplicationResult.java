/*
 * Mutable result handed to AMApplicationListener.onDone: three flags that start false, at most one
 * AMApplicationExtraData and a string-keyed map of free-form parameters, all rendered by toString
 * as one JSON string.
 */
package fr.zalritia.core.process.animationMarketing;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.process.AMApplicationExtraData;
import fr.zalritia.core.utils.JsonUtils;
import fr.zalritia.tpe.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class AMApplicationResult {

    public  boolean somethingApplied = false;
    public  boolean advantageApplied = false;
    public  boolean somethingToPop   = false;

    AMApplicationExtraData extras;

    private HashMap<String, Object> params = new HashMap<>();

    /**
     * Replaces any extra data set earlier; only the last one is kept.
     */
    public void put(AMApplicationExtraData extraData){
        extras = extraData;
    }

    public AMApplicationExtraData getExtra() {
        return extras;
    }

    /**
     * A repeated key overwrites the earlier value.
     */
    public void addParam(String key, Object param){
        params.put(key, param);
    }

    /**
     * Returns null when the key was never added.
     */
    public Object getParam(String key){
        Object res = null;
        try {
            res = params.get(key);
        } catch (Exception ignored) { }
        return res;
    }

    @Override
    public String toString() {
        JSONObject jo = new JSONObject();
        Utils.JSONUtils.put(jo, "somethingApplied", somethingApplied);
        Utils.JSONUtils.put(jo, "advantageApplied", advantageApplied);
        Utils.JSONUtils.put(jo, "somethingToPop", somethingToPop);
        if (extras != null)
            Utils.JSONUtils.put(jo, "extras", extras);
        // If the parameter map cannot be converted, the warning is logged and the JSON simply has
        // no params entry.
        try {
            Utils.JSONUtils.put(jo, "params", JsonUtils.mapToJSON(params));
        } catch (Exception e) {
            Log_Dev.am.w(AMApplicationResult.class, "toString", e.getMessage());
        }

        return jo.toString();
    }
}
