/*
 * Creates a merchant account over HTTP, then registers this terminal on it. Without network the
 * listener hears onFailNoConnection and no request is sent. A 409 answer means the email is taken,
 * and any other failure counts as a connection failure. On success the email, the hashed password
 * and the client id are stored before the terminal step starts. Every outcome of that step ends in
 * onAccountCreated.
 */
package fr.zalritia.core.account;

import android.app.Activity;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.auth.AccountMethods;
import fr.zalritia.core.auth.EncodeUtils;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.RCHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.GetterUtil;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Crée le compte gratuit du commerçant sur le serveur de comptes. Le compte créé devient celui de
 * l'application (email, mot de passe haché, identifiant client) puis ce terminal y est déclaré.
 */
public class LMBCreateAccountTask {

	public interface OnCreateAccountResultListener {
		void onFailNoConnection();

		void onFailEmailExisting();

		void onAccountCreated();
	}

	private final Activity activity;
	private final String nom, prenom, email, password;
	private final OnCreateAccountResultListener listener;

	public LMBCreateAccountTask(Activity activity, String nom, String prenom, String email, String password, OnCreateAccountResultListener listener) {
		this.activity = activity;
		this.nom = nom;
		this.prenom = prenom;
		this.email = email;
		// A null password becomes empty, so the body builder and the stored hash both get a
		// string.
		this.password = password == null ? "" : password;
		this.listener = listener;
	}

	public void execute() {
		if (!CommonsCore.isNetworkAvailable(activity)) {
			listener.onFailNoConnection();
			return;
		}
		JSONObject body = AccountMethods.generateJSONPostCreateAccount(nom, prenom, email, password);
		// The account does not exist yet, so the request carries an empty login and a password
		// hash computed from an empty value.
		RCHttpRequestNew request = new RCHttpRequestNew(ApiUtil.APIs.API_CLIENTS.toString(), "", EncodeUtils.inMD5(""), new httpResponseListenerNew() {
			@Override
			public void onFailed(int code, String message) {
				Log_Dev.general.w(LMBCreateAccountTask.class, "execute#onFailed", code + " " + message);
				// 409 Conflict is the only code read as "email already used"; every other code is
				// reported as a connection failure.
				if (code == HttpURLConnection.HTTP_CONFLICT) {
					listener.onFailEmailExisting();
				} else {
					listener.onFailNoConnection();
				}
			}

			@Override
			public void onSuccess(HttpResponseNew response) {
				// The client id is read under "data" when the server wraps its answer, otherwise
				// from the root of the body.
				JSONObject data = response.body.optJSONObject("data");
				if (data == null) {
					data = response.body;
				}
				RoverCashVariableInstance.ROVERCASH_EMAIL_CLIENT.set(email);
				RoverCashVariableInstance.ROVERCASH_MD5_MDP_CLIENT.set(EncodeUtils.inMD5(password));
				RoverCashVariableInstance.ROVERCASH_ID_CLIENT.set(GetterUtil.getString(data, "id_client"));
				new LMBCreateTerminalTask(activity, new LMBCreateTerminalTask.CreateTerminalListener() {
					@Override
					public void onTerminalCreated() {
						listener.onAccountCreated();
					}

					@Override
					public void onFailed() {
						// The account already exists on the server at this point, so a failed
						// terminal step still reports the account as created.
						listener.onAccountCreated();
					}

					@Override
					public void onFailNoConnection() {
						listener.onAccountCreated();
					}
				}).execute();
			}
		});
		// The server answers 201 Created, which must be added as a success code for onSuccess to
		// be called.
		request.addAcceptedSuccessCode(HttpURLConnection.HTTP_CREATED);
		request.executePost(body.toString());
	}
}
