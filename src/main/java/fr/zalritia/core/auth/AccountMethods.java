/*
 * Builds the JSON bodies sent to the account server. Each builder catches JSONException and
 * returns the keys added so far. With org.json a null value removes its key instead of storing
 * null.
 */
package fr.zalritia.core.auth;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.clientServeur.devices.TabletDeviceHolder;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Corps JSON des appels au serveur de comptes (création de compte et de terminal, rattachement,
 * clé publique NF).
 */
public class AccountMethods {

	/** Création d'un compte ; le mot de passe part haché en MD5. */
	public static JSONObject generateJSONPostCreateAccount(String nom, String prenom, String email, String plainTextPwd) {
		JSONObject json = new JSONObject();
		try {
			json.put("nom", nom);
			json.put("prenom", prenom);
			json.put("email", email);
			// Only the MD5 hash of the password is sent; LMBCreateAccountTask stores that same
			// hash locally.
			json.put("password", EncodeUtils.inMD5(plainTextPwd));
			json.put("app_version", CommonsCore.getRoverCashVersion());
		} catch (JSONException ignored) {
		}
		return json;
	}

	/** Déclaration de ce terminal sur le compte. */
	public static JSONObject generateJSONPostAccount(Context context) {
		JSONObject json = new JSONObject();
		try {
			// Read from the settings, so the client id must be stored first; LMBCreateAccountTask
			// does this before its terminal step.
			json.put("id_client", RoverCashVariableInstance.ROVERCASH_ID_CLIENT.get());
			json.put("uuid_device", TabletDeviceHolder.getInstance().getUuuidDevice());
			json.put("device_name", CommonsCore.getDeviceName());
			json.put("serial", CommonsCore.getSerial());
			json.put("app_version", CommonsCore.getRoverCashVersion());
		} catch (JSONException ignored) {
		}
		return json;
	}

	/**
	 * The password goes out as given; callers must hash it first, as the parameter name says.
	 */
	public static JSONObject generateJsonMatchClient(String email, String md5Password) {
		JSONObject json = new JSONObject();
		try {
			json.put("email", email);
			json.put("password", md5Password);
			json.put("id_terminal", RoverCashVariableInstance.ID_TERMINAL.get());
		} catch (JSONException ignored) {
		}
		return json;
	}

	/**
	 * The public key is sent with the terminal id and the device serial, so the server can tie the
	 * key to this terminal.
	 */
	public static JSONObject generateJSONPostKeyNF(String keyNF) {
		JSONObject json = new JSONObject();
		try {
			json.put("id_terminal", RoverCashVariableInstance.ID_TERMINAL.get());
			json.put("public_key", keyNF);
			json.put("serial", CommonsCore.getSerial());
		} catch (JSONException ignored) {
		}
		return json;
	}
}
