/*
 * Fetches a list from the api path that the model itself gives. Each JSON object in the response's
 * data array becomes a new instance of the model's class, filled from that object. The listener
 * gets either the whole list or onFailed, never both, and is called on the request thread.
 */
package fr.zalritia.core.internet.connecteurs.clientRC;

import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.RCHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBMetaModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lit sur le serveur de comptes la liste des objets du type du modèle donné (une ligne JSON par
 * objet, mêmes clés que ses colonnes).
 */
public class RCGetMessage<T extends LMBMetaModel & GetOnClientRC> {

	public interface getListener<T> {
		void onFailed();

		void ok(List<T> tab);
	}

	private final T model;
	private final getListener<T> listener;

	public RCGetMessage(T model, getListener<T> listener) {
		this.model = model;
		this.listener = listener;
	}

	@SuppressWarnings("unchecked")
	public void execute() {
		RCHttpRequestNew request = new RCHttpRequestNew(model.getApi(), new httpResponseListenerNew() {
			@Override
			public void onFailed(int code, String message) {
				Log_Dev.request.w(RCGetMessage.class, "execute", model.getApi() + " : " + code + " " + message);
				listener.onFailed();
			}

			@Override
			public void onSuccess(HttpResponseNew response) {
				List<T> list = new ArrayList<>();
				JSONArray data = response.getDataArray();
				try {
					// A missing data array yields an empty list passed to ok; rows that are not
					// objects are skipped.
					for (int i = 0; data != null && i < data.length(); i++) {
						JSONObject json = data.optJSONObject(i);
						if (json != null) {
							// Needs an accessible no-argument constructor on the model's runtime
							// class. If that constructor or a row's conversion fails, the catch
							// below drops the whole list.
							T item = (T) model.getClass().newInstance();
							item.setDatas(FactoryUtils.jsonToMap(json));
							list.add(item);
						}
					}
				} catch (Exception e) {
					Log_Dev.request.w(RCGetMessage.class, "execute", e.getMessage(), e);
					listener.onFailed();
					return;
				}
				listener.ok(list);
			}
		});
		request.responseInBackground();
		request.executeGet();
	}
}
