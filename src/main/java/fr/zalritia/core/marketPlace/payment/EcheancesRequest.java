/*
 * Contract for instalment HTTP requests. getListener adapts the HTTP callbacks into a single
 * EcheancesResult, built by the implementation's createEcheancesResult, and passes it to the given
 * listener.
 */
package fr.zalritia.core.marketPlace.payment;

import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.tpe.utils.Utils;

import org.json.JSONObject;

public interface EcheancesRequest<LISTENER extends EcheancesResult.EcheancesListener> {

	public void execute(LISTENER listerner);

	EcheancesResult createEcheancesResult(int code, Object json, boolean success);
	default httpResponseListenerNew getListener(EcheancesResult.EcheancesListener listerner){
		return new httpResponseListenerNew() {
			@Override
			public void onFailed(int code, String message) {
				// A failure body that parses as JSON is passed on as an object. Otherwise the raw
				// message string is passed. Both are marked unsuccessful.
				JSONObject result = Utils.JSONUtils.getJSONObject(message);
				if(result != null){
					onResponse(code, result, false);
				}
				else{
					listerner.onResult(createEcheancesResult(code, message, false));
				}
			}

			@Override
			public void onSuccess(HttpResponseNew hrn) {
				// body takes precedence over array. If both are null, the listener is never
				// called.
				if(hrn.body != null) {
					onResponse(hrn.code, hrn.body, true);
				}
				else if(hrn.array != null){
					onResponse(hrn.code, hrn.array, true);
				}
			}

			private void onResponse(int code, Object result, boolean success){
				listerner.onResult(createEcheancesResult(code, result, success));
			}

		};
	}

}
