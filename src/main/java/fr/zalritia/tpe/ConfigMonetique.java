/*
 * Holds a stored payment configuration made of a uuid, a display name and a protocol name, which
 * subclasses extend with their own parameters through paramsToJSON. The tmp flag keeps a new
 * configuration from being persisted until update loads it from JSON or saveAfterCreation is
 * called. After that, save hands it to RCTpe.ConfigMonetiqueManager.
 */
package fr.zalritia.tpe;

import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;

import java.util.Date;

import org.json.JSONObject;

public abstract class ConfigMonetique {


    public static final String UUID = "uuid_lm";
    public static final String LIB = "lib_config_monetique";
    public static final String PROTOCOLE = "protocole";

    public static final String PARAMS_CONFIG = "params_config";

    protected String uuid;
    protected String name; //Equivalent a lib_config_monetique
    protected String protocole;

    //Vrai tant que la ConfigMonetique n'a pas encore été enregistrée
    private boolean tmp = true;

    protected ConfigMonetique(String protocole){
        this.protocole = protocole;
    }

    public void update(JSONObject data) {
        tmp = false;
        uuid = Utils.JSONUtils.getString(data, UUID);
        name = Utils.JSONUtils.getString(data, LIB);
        protocole = Utils.JSONUtils.getString(data, PROTOCOLE);
    }

    /**
     * Generates the uuid through the application the first time a blank value is read; it is kept,
     * so later calls return the same value.
     */
    public String getUUID() {
        if(Utils.isBlank(uuid)){
            uuid = RCTpe.getManager().getApplication().createConfigMonetiqueUUID();
        }
        return uuid;
    }
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        // Only a null name triggers a generated one, built from the protocol and the current date
        // and time; an empty string is kept as it is.
        if(name == null){
            name = createName();
        }
        return name;
    }

    protected String createName(){
        return "Configuration "+protocole+" créée à la date "+ Utils.dateAndTimeFormatter.format(new Date());
    }

    public String getProtocole() {
        return protocole;
    }


    public void save(){
        save(true);
    }
    public void save(boolean sendToLMB) {
        if(tmp)
            return;
        Log_Dev.i(getClass(), "save", "sendToLMB : "+sendToLMB);
        RCTpe.ConfigMonetiqueManager.save(this, sendToLMB);
    }

    public void saveAfterCreation(boolean sendToLMB) {
        // Clears tmp before calling save, because save returns early while tmp is true; any later
        // call does nothing here.
        if(tmp) {
            tmp = false;
            save(sendToLMB);
        }
    }

    public boolean isValid(){
        // Reads the uuid field directly, so a configuration whose uuid has not yet been generated
        // by getUUID counts as invalid.
        return !Utils.isBlank(uuid) && !Utils.isBlank(protocole);
    }

    public JSONObject paramsToJSON() {
        return new JSONObject();
    }

}
