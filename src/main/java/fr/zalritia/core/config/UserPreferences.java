/*
 * Exports the configuration as one parameter map and imports it back. getParams collects every
 * entreprise and global variable by key. It then builds, for each vendeur in the database, a JSON
 * object of user variables stored under that vendeur's login. User values are read by making each
 * vendeur current in VendeurHolder in turn, then restoring the previous one.
 * registerNewUserPreferences accepts the same shape, drops profile, identity and terminal keys,
 * writes the rest through MappingManager with the same vendeur switching, and finally calls
 * ELK_Datas.refreshFromVariable.
 */
package fr.zalritia.core.config;

import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.ELK_Datas;
import fr.zalritia.core.model.LMBEventMaker;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.profile.RoverCashProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPreferences implements LMBEventMaker {

    private static final String EVT_PREFERENCE_NAME = "user_preferences";

    private static UserPreferences SINGLETON;

    /**
     * These lists are fetched once, when the singleton is created.
     */
    private List<RoverCashVariable> entreprisePreferences = RoverCashVariableInstance.getRoverCashEntrepriseVariables();
    private List<RoverCashVariable> globalPreferences = RoverCashVariableInstance.getRoverCashGlobalVariables();
    private List<RoverCashVariable> userPreferences = RoverCashVariableInstance.getRoverCashUserVariables();

    private UserPreferences() {
    }

    public static UserPreferences getInstance() {
        if (SINGLETON == null) {
            SINGLETON = new UserPreferences();
        }
        return SINGLETON;
    }

    @Override
    public String getRefLmb() {
        return "";
    }

    @Override
    public String getEvtModelName() {
        return EVT_PREFERENCE_NAME;
    }

    @Override
    public Map<String, Object> getParams() {
        // Variable keys and vendeur logins share the top level of the map; user variables appear
        // only inside the per-login JSON objects.
        Map<String, Object> params = new HashMap<>();
        MappingManager mappingManager = MappingManager.getInstance();

        for(RoverCashVariable variable : entreprisePreferences) {
            params.put(variable.getKey(), mappingManager.getVariableValue(variable));
        }
        for(RoverCashVariable variable : globalPreferences) {
            params.put(variable.getKey(), mappingManager.getVariableValue(variable));
        }

        LMBVendeur currentVendeur = VendeurHolder.getInstance().getCurrent();
        for(LMBVendeur vendeur : UIFront.<LMBVendeur>getListOf(new LMBSimpleSelect<>(LMBVendeur.class))) {
            JSONObject userValues = new JSONObject();
            // User-scoped values depend on the current vendeur, so each vendeur is made current
            // before its values are read.
            VendeurHolder.getInstance().setCurrentVendeur(vendeur);
            for(RoverCashVariable variable : userPreferences) {
                try {
                    userValues.put(variable.getKey(), mappingManager.getVariableValue(variable));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The login is the key under which registerNewUserPreferences later looks up this
            // vendeur's user values.
            params.put(vendeur.getDataAsString("login"), userValues);
        }

        // Puts back the vendeur who was current before the loop.
        VendeurHolder.getInstance().setCurrentVendeur(currentVendeur);

        return params;
    }

    @Override
    public Map<String, Object> getMapForEDI() {
        // EDI export uses exactly the same map as the event parameters.
        return getParams();
    }

    public static void registerNewUserPreferences(JSONObject json) {
        //On exclue les variables liées aux profils
        for(RoverCashVariable variable : RoverCashProfile.getAllProfileVariablesInfo()) {
            // The caller's JSON is changed in place: these keys are removed from it before
            // anything is stored.
            json.remove(variable.getKey());
        }
        json.remove("rovercash_profiles");
        //On enlève aussi ces variables
        json.remove("informations_entreprise_nom");
        json.remove("informations_entreprise_url");
        json.remove("informations_entreprise_siret");
        json.remove("informations_entreprise_logo");
        json.remove("informations_entreprise_email");
        json.remove("informations_entreprise_tel");
        json.remove("rovercash_screen_mode");
        json.remove("stock1");
        json.remove("stock2");
        json.remove("stock3");
        json.remove("stock4");
        json.remove("stock5");
        json.remove("app_url");
        json.remove("app_id_canal");
        json.remove("app_code_activation");
        json.remove("app_pwd");
        json.remove("app_login");
        json.remove("terminal_id");
        json.remove("lmb_version");
        json.remove("terminal_libelle");
        json.remove("fidelite_consommation_reduction_immediate");

        MappingManager mappingManager = MappingManager.getInstance();

        for(RoverCashVariable variable : UserPreferences.getInstance().globalPreferences) {
            try {
                // json.get throws JSONException for an absent key, so a variable missing from the
                // JSON is skipped and keeps its stored value. A value rejected by isConsistent is
                // logged and not stored.
                mappingManager.setVariableValue(variable, json.get(variable.getKey()));
            } catch (JSONException e) {
            }
        }
        for(RoverCashVariable variable : UserPreferences.getInstance().entreprisePreferences) {
            try {
                mappingManager.setVariableValue(variable, json.get(variable.getKey()));
            } catch (JSONException e) {
            }
        }

        LMBVendeur currentVendeur = VendeurHolder.getInstance().getCurrent();
        for(LMBVendeur vendeur : UIFront.<LMBVendeur>getListOf(new LMBSimpleSelect<>(LMBVendeur.class))) {
            try {
                // A vendeur with no entry under their login throws here, before being made
                // current, and is skipped.
                JSONObject userValuesJSON = (JSONObject) json.get(vendeur.getDataAsString("login"));
                VendeurHolder.getInstance().setCurrentVendeur(vendeur);
                for(RoverCashVariable variable : UserPreferences.getInstance().userPreferences) {
                    try {
                        mappingManager.setVariableValue(variable, userValuesJSON.get(variable.getKey()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
            }
        }

        // Afterwards the previous vendeur is current again, as in getParams.
        VendeurHolder.getInstance().setCurrentVendeur(currentVendeur);

        ELK_Datas.refreshFromVariable();
    }

    @Override
    public int getIdRefType() {
        return -1;
    }
}
