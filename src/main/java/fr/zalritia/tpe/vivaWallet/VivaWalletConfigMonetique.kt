/*
 * Viva Wallet payment configuration registered with ConfigMonetique under "VIVAWALLET". update
 * reads the client id, secret and API URL from the nested "params_config" object, and paramsToJSON
 * writes the same three keys back. The private key constants serve both directions, so the two
 * stay symmetric.
 */
package fr.zalritia.tpe.vivaWallet

import fr.zalritia.tpe.ConfigMonetique
import fr.zalritia.tpe.utils.Utils
import fr.zalritia.tpe.utils.logging.Log_Dev

import org.json.JSONObject

class VivaWalletConfigMonetique : ConfigMonetique("VIVAWALLET") {

    private val CLIENT_ID = "client_id"
    private val CLIENT_SECRET = "client_secret"
    private val URL_API = "url_api"


    var clientId: String? = null
    var clientSecret: String? = null
    /** When set, the Viva Wallet API (accounts and ECR) is reached there instead of its own addresses. */
    var urlApi: String? = null

    override fun update(json: JSONObject) {
        // The base fields load first; the three Viva Wallet values are then taken from
        // params_config.
        super.update(json)

        Utils.JSONUtils.getJSONObject(json, "params_config").let {
            clientId = Utils.JSONUtils.getString(it, CLIENT_ID)
            clientSecret = Utils.JSONUtils.getString(it, CLIENT_SECRET)
            urlApi = Utils.JSONUtils.getString(it, URL_API)
        }

    }

    override fun paramsToJSON(): JSONObject {
        return JSONObject().apply {
            Utils.JSONUtils.put(this, CLIENT_ID, clientId)
            Utils.JSONUtils.put(this, CLIENT_SECRET, clientSecret)
            Utils.JSONUtils.put(this, URL_API, urlApi)
        }
    }

    override fun createName(): String {
        return "Configuration Vivawallet : clientId => $clientId"
    }

    /**
     * urlApi is not checked; only clientId and clientSecret decide validity, and a failure is
     * logged with this object's toString.
     */
    override fun isValid(): Boolean {
        if (Utils.isBlank(clientId) || Utils.isBlank(clientSecret)) {
            Log_Dev.w(javaClass, "isValid", this.toString())
            return false
        }
        return true
    }
}
