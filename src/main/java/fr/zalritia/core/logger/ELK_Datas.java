/*
 * Holds the log server settings read from the ELK_AUTHENTIFICATION variable as one shared
 * instance. getInstance builds it on first use. refreshFromVariable rebuilds it so that later
 * getInstance calls see changed settings. Both methods are synchronized on the class.
 */
package fr.zalritia.core.logger;

import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.utils.GetterUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Accès au serveur de logs, lu dans la variable ELK_authentification : url, port, user,
 * password et prefix (préfixe des index). Sans url, l'envoi des logs est indisponible.
 */
public class ELK_Datas {

    /**
     * The instance is replaced whole and never edited, so a caller holding an old instance keeps
     * the old settings.
     */
    private static ELK_Datas instance;

    private final String url;
    private final String port;
    private final String user;
    private final String password;
    private final String prefix;

    private ELK_Datas(JSONObject json) {
        // Missing keys are read with a default of "".
        url = GetterUtil.getString(json, "url", "");
        port = GetterUtil.getString(json, "port", "");
        user = GetterUtil.getString(json, "user", "");
        password = GetterUtil.getString(json, "password", "");
        prefix = GetterUtil.getString(json, "prefix", "");
    }

    public static synchronized ELK_Datas getInstance() {
        if (instance == null) {
            refreshFromVariable();
        }
        return instance;
    }

    public static synchronized void refreshFromVariable() {
        JSONObject json = RoverCashVariableInstance.ELK_AUTHENTIFICATION.get();
        // An absent variable gives an empty object, so the instance has no url and isAvailable
        // returns false.
        instance = new ELK_Datas(json == null ? new JSONObject() : json);
    }

    public boolean isAvailable() {
        // A url made only of spaces counts as missing.
        return StringUtils.isNotBlank(url);
    }

    public String getUrl() {
        return url;
    }

    public String getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getPrefix() {
        return prefix;
    }
}
