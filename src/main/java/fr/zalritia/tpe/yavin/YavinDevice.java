/*
 * Drives a payment terminal in one of two ways: over the local network through HTTP JSON calls, or
 * by opening an external payment app through a deep link and reading its result intent. The
 * pairing check first confirms that the app is installed or that the terminal answers a ping. Then
 * onStartActivity sends a request built from the operation, amount, cart id, currency, vendor and
 * current client. Both the HTTP callback and onActivityResult pass the returned JSON to
 * resolveResponse, which fills the shared handler result and reports success only when status is
 * "ok".
 */
package fr.zalritia.tpe.yavin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import fr.zalritia.tpe.Connection;
import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.PaymentDeviceOutter;
import fr.zalritia.tpe.PaymentDeviceType;
import fr.zalritia.tpe.R;
import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class YavinDevice extends PaymentDeviceOutter {

	/**
	 * Links the startActivityForResult call in onStartActivity to the parsing branch of
	 * onActivityResult; results with any other request code are ignored.
	 */
	private static final int REQUEST_CODE_PAYMENT = 123;

	public YavinDevice() {
		super(PaymentDeviceType.YAVIN);
	}

	/**
	 * Vérifie la présence de l'application YavinPay ou, en Ethernet, l'appairage du terminal.
	 * @param nextCall Prochain appel si tout s'est bien passé.
	 * @param ipAddress Adresse à vérifier
	 */
	@Override
	protected void startCheckAppairage(Runnable nextCall, String ipAddress) {
		// The app path is taken only off Ethernet. On Ethernet the parent check runs whether or
		// not the app exists. Off Ethernet without the app, the handler gets an error and nextCall
		// never runs.
		if(!isEthernet() && appYavinPayInstalled()){
			nextCall.run();
		} else {
			if(isEthernet()){
				super.startCheckAppairage(nextCall, ipAddress);
			} else {
				Log_Dev.w(YavinDevice.class, "startCheckAppairage", "Application YavinPay non installé");
				getHandler().error("L'application n'est pas installé sur l'appareil.");
			}
		}

	}

	@Override
	protected void startTypeCheckAppairage(String ip, Runnable nextCall){
		// Only a NETWORK connection is pinged; any other type continues straight to nextCall.
		if(connectionType == Connection.Type.NETWORK) {
			final Request request = new Request.Builder()
					.url("http://" + getAddress() + ":16125/localapi/v4/ping")
					.get()
					.build();

			// The ping is asynchronous. Any HTTP response counts as reachable and runs nextCall on
			// OkHttp's callback thread, while a transport failure reports an error instead.
			getHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					String ip = getAddress();
					Log_Dev.e(YavinDevice.class, "onStartActivity.onResponse", "Ping du terminal en échec\nIp du terminal " + ip);
					getHandler().error("Terminal introuvable");
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					Log_Dev.i(YavinDevice.class, "startTypeCheckAppairage.onResponse", "Ping du terminal réussis");
					// The body is unused, so the response is closed before continuing.
					response.close();
					nextCall.run();
				}
			});
		} else {
			nextCall.run();
		}
	}

	@Override
	protected void onStartActivity(Activity activity, PayCodes.PaymentOperation paymentOperation, long montantEnC3, Currency currency, String identifiantPanier) {
		JSONObject requestJSON = buildRequest(paymentOperation, montantEnC3, identifiantPanier, currency);
		String requestString = requestJSON.toString();

		// Same split as the ping: NETWORK posts the JSON to the terminal's payment endpoint on the
		// same port. Otherwise the app is opened with the JSON as a URL-encoded data parameter.
		if(connectionType == Connection.Type.NETWORK) {
			RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestString);
			final Request request = new Request.Builder()
					.url("http://" + getAddress() + ":16125/localapi/v4/payment")
					.post(body)
					.build();

			getHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					Log_Dev.e(YavinDevice.class, "onStartActivity.onFailure", e.getMessage());
					getHandler().error("Terminal introuvable");
				}

				@Override
				public void onResponse(Call call, okhttp3.Response response) throws IOException {
					String body = response.body().string();
					Log_Dev.i(YavinDevice.class, "onStartActivity.onResponse", "body transaction : " + body);
					if(body.isEmpty()){
						getHandler().error("Erreur transaction");
						return;
					}
					JSONObject jsonResponse = Utils.JSONUtils.getJSONObject(body);
					resolveResponse(jsonResponse);
				}
			});
		} else {
			// Encoding keeps the JSON's quotes, braces and spaces from breaking the deep link's
			// query string.
			String data = Uri.encode(requestString);

			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			intent2.setData(Uri.parse("yavin://com.yavin.macewindu/v4/payment?data="+data));
			activity.startActivityForResult(intent2, REQUEST_CODE_PAYMENT);
		}
	}

	/**
	 * Le payload demandé comme paramètre appelant l'application YavinPay.
	 */
	private JSONObject buildRequest(PayCodes.PaymentOperation paymentOperation, long montantEnC3, String identifiantPanier, Currency currency) {
		// For a DEBIT of 1500 with cart "A1", the payload holds transactionType debit, amount
		// 1500, cartId A1, the currency's codeInt and a vendor object. A customer object is added
		// only when a current client exists.
		JSONObject request = new JSONObject();
		try {
			request.put("transactionType", YavinOperationType.getOperation(paymentOperation));
			request.put("amount", montantEnC3);
			request.put("cartId", identifiantPanier);
			request.put("currencyCode", currency.codeInt);

			//Vendor
			JSONObject vendor = new JSONObject();
			vendor.put("softwareName", RCTpe.getAppName());
			vendor.put("softwareVersion", RCTpe.getAppVersion());
			request.put("vendor", vendor);

			RCTpe.Client currentClient = RCTpe.getCurrentClient();
			if(currentClient != null){
				//Customer
				JSONObject customer = new JSONObject();
				customer.put("lastname", currentClient.nom);
				customer.put("firstName", currentClient.prenom);
				customer.put("email", currentClient.mail);
				customer.put("phone", currentClient.tel);
				request.put("customer", customer);
			}
		} catch (JSONException e){
			// The handler is told of the error, but the partly filled object is still returned to
			// the caller.
			getHandler().error(getString(R.string.error_occur));
		}

		return request;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null intent counts as a failed transaction only for the payment request code.
		if(data == null){
			if(requestCode == REQUEST_CODE_PAYMENT) getHandler().error("Erreur transaction");
			return;
		}
		if(requestCode == REQUEST_CODE_PAYMENT){
			try {
				// The app's JSON reply arrives in the "response" extra. A missing extra is a
				// transaction error, and unparsable JSON is an internal error.
				String paymentResponseStr = data.getStringExtra("response");
				if(paymentResponseStr != null) {
					Log_Dev.i(YavinDevice.class, "onActivityResult", "Réponse de la transaction : "+paymentResponseStr);
					resolveResponse(new JSONObject(paymentResponseStr));
				}else{
					getHandler().error("Erreur transaction");
				}
			} catch (JSONException e){
				getHandler().error("Erreur interne");
			}
		}
	}

	/**
	 * Traite la réponse de l'action de l'application de paiement.
	 */
	private void resolveResponse(JSONObject response) {
		//Montant
		String amount = get(response, "amount");
		// The amount is set only when both amount and currencyCode are non-blank. The currency is
		// then looked up by its code used as a symbol.
		if(!Utils.isBlank(amount)){
			String currencyCode = get(response, "currencyCode");
			if(!Utils.isBlank(currencyCode)){
				BigDecimal finalAmount = PaymentDevice.montantFromMontantC3(Long.parseLong(amount), RCTpe.getCurrencyBySymbol(currencyCode));
				getHandler().getResult().setMontant(finalAmount);
			}
		}
		//Extra
		addExtra(response, "appVersion");
		addExtra(response, "cardToken");//Token associé à la carte du porteur.
		addExtra(response, "cartId");//L'identifiant du panier associé à la requête.
		addExtra(response, "clientCardTicket");//Le ticket client à imprimer.
		addExtra(response, "merchantCardTicket");//Le ticket marchand à imprimer.
		addExtra(response, "gifAmount");
		addExtra(response, "issuer");//Emetteur de la carte.
		addExtra(response, "scheme");//Schéma de carte CB, Visa, MasterCard...
		addExtra(response, "status");//Statut de la transaction.
		addExtra(response, "transactionId");//Identifiant de la transaction.
		addExtra(response, "transactionType");//Type de l'opération.

		// The ticket is printed before the status is checked, so a refused transaction whose reply
		// carries a ticket still prints it.
		String clientCardTicket = get(response, "clientCardTicket");
		if(!Utils.isBlank(clientCardTicket)){
			RCTpe.printTicketClient(clientCardTicket);
		}

		//Success ?
		try {
			// Only the exact string "ok" counts as success, and any other status is a refusal. A
			// missing status key reports a transaction error.
			if(response.get("status").equals("ok")){
				getHandler().success(PaymentDevice.Operation.TypeSuccess.TRANSACTION);
			}else{
				getHandler().error("Transaction refusée");
			}
		} catch (JSONException e){
			getHandler().error("Erreur transaction");
		}
	}

	private void addExtra(JSONObject response, String key){
		getHandler().getResult().addExtra(key, get(response, key));
	}

	/**
	 * Récupére la valeur associée à la clef dans l'objet JSON.
	 * Si elle n'est pas accéssible, on retourne une chaine vide
	 */
	private static String get(JSONObject object, String key) {
		// Any value comes back in its string form, so a numeric amount of 1500 yields "1500". A
		// missing key is logged and yields the empty string.
		String get = "";
		try {
			get = object.get(key).toString();
		} catch (JSONException e) {
			String txt = String.valueOf(object);
			Log_Dev.e(YavinDevice.class,"get", "Impossible de récupérer l'attribut "+key+" dans "+txt);
			e.printStackTrace();
		}
		return get;
	}


	private OkHttpClient getHttpClient() {
		// A new client is built for each call, and the 300-second limit covers the whole call,
		// letting a payment wait up to five minutes.
		return new OkHttpClient.Builder()
				.callTimeout(300, TimeUnit.SECONDS)
				.build();
	}

	public static boolean appYavinPayInstalled(){
		return Utils.appInstalledOnDevice("com.yavin.macewindu");
	}

	/**
	 * Enumération des types d'opérations fait avec l'application YavinPay.
	 */
	public enum YavinOperationType {
		debit, reversal, refund;

		/**
		 * Fais la correspondance entre les types d'opérations Tpe Android et ceux de YavinPay.
		 * @param paymentOperation type d'opération Tpe Android.
		 * @return type d'opération YavinPay.
		 */
		public static YavinOperationType getOperation(PayCodes.PaymentOperation paymentOperation) {
			// DEBIT maps to debit, CREDIT to refund and ANNULATION to reversal; any other
			// operation yields null.
			switch (paymentOperation){
                case DEBIT:
                    return debit;
                case CREDIT:
                    return refund;
                case ANNULATION:
                    return reversal;
                default:
                    return null;
			}
		}
	}
}
