/*
 * Keeps a client's opt-in records in a two-level map, keyed first by opt-in type and then by code
 * type, built from a JSON array and changed in place. The per-code query answers OK or KO from a
 * record's flag. The per-type query merges the ENSG and PART answers. toJSONArray flattens the map
 * back to one JSON element per stored record.
 */
package fr.zalritia.core.model.clients.GLClients;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;

/**
 * Cette classe a pour but de faciliter la manipulation des Optins.
 */
public class GLOptinManager {

    /**
     * The inner map holds at most one record per code type, so a later record with the same pair
     * replaces an earlier one.
     */
    private HashMap<GLOptIn.OptinType, HashMap<GLOptIn.CodeType, GLOptIn>> optinMap = new HashMap<>();

    public enum OPTIN_STATE {
        OK, KO, NONE
    }

    public GLOptinManager(JSONArray optins) {
        // When two input entries share both type and code type, the one read last is kept.
        for (GLOptIn optin : GLOptIn.getOptins(optins)) {
            HashMap<GLOptIn.CodeType, GLOptIn> optinForCode = new HashMap<>();
            if (optinMap.containsKey(optin.type)) {
                optinForCode = optinMap.get(optin.type);
            }
            optinForCode.put(optin.codeType, optin);

            optinMap.put(optin.type, optinForCode);
        }
    }

    //Détermine si le client possède bien l'optin demandé.
    public OPTIN_STATE hasOptin(GLOptIn.OptinType optinType) {
        // An OK on either code type wins, then a KO on either. NONE is left only when both calls
        // give NONE, which the per-code query returns together, when the type has no entry at all.
        OPTIN_STATE ensgState = hasOptin(optinType, GLOptIn.CodeType.ENSG);
        OPTIN_STATE partState = hasOptin(optinType, GLOptIn.CodeType.PART);

        if (partState == OPTIN_STATE.OK || ensgState == OPTIN_STATE.OK) {
            return OPTIN_STATE.OK;
        } else if (partState == OPTIN_STATE.KO || ensgState == OPTIN_STATE.KO) {
            return OPTIN_STATE.KO;
        } else {
            return OPTIN_STATE.NONE;
        }
    }

    public void setOptin(GLOptIn.OptinType optinType, GLOptIn.CodeType codeType, boolean optin){
        HashMap<GLOptIn.CodeType, GLOptIn> optinForCode;
        if(optinMap.containsKey(optinType)){
            optinForCode = optinMap.get(optinType);
        } else {
            optinForCode = new HashMap<>();
        }

        GLOptIn optinValue;
        if(optinForCode.containsKey(codeType)) {
            optinValue = optinForCode.get(codeType);
        } else {
            optinValue = new GLOptIn(optinType, codeType, optin);
        }
        // An existing record is reused and only its flag changes, so any other data it carries is
        // kept.
        optinValue.optin = optin;

        // These puts register a newly created record or inner map; for existing ones they store
        // the same objects again.
        optinForCode.put(codeType, optinValue);

        optinMap.put(optinType, optinForCode);
    }

    public void unvalidOptin(GLOptIn.OptinType optinType){
        setOptin(optinType, GLOptIn.CodeType.PART, false);
        setOptin(optinType, GLOptIn.CodeType.ENSG, false);
    }

    public void validOptin(GLOptIn.OptinType optinType){
        setOptin(optinType, GLOptIn.CodeType.PART, true);
        setOptin(optinType, GLOptIn.CodeType.ENSG, true);
    }

    public OPTIN_STATE hasOptin(GLOptIn.OptinType optinType, GLOptIn.CodeType codeType) {
        if (optinMap.containsKey(optinType)) {
            HashMap<GLOptIn.CodeType, GLOptIn> optinForCode = optinMap.get(optinType);
            if (optinForCode.containsKey(codeType)) {
                GLOptIn optin = optinForCode.get(codeType);
                return (optin.optin) ? OPTIN_STATE.OK : OPTIN_STATE.KO;
            } else {
                // The type is present but this code type has no record, so the answer is KO, not
                // NONE.
                return OPTIN_STATE.KO;
            }
        } else {
            return OPTIN_STATE.NONE;
        }
    }

    public JSONArray toJSONArray(){
        JSONArray res = new JSONArray();

        // Output order follows HashMap iteration, not the order of the input array.
        Iterator it = optinMap.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry pairOptinType = (Map.Entry) it.next();
            HashMap<GLOptIn.CodeType, GLOptIn> codeMap = (HashMap<GLOptIn.CodeType, GLOptIn>) pairOptinType.getValue();
            Iterator it2 = codeMap.entrySet().iterator();
            while (it2.hasNext()){
                Map.Entry pairOptinCode = (Map.Entry) it2.next();
                res.put(((GLOptIn)pairOptinCode.getValue()).toJson());
            }
        }

        return res;
    }

}
