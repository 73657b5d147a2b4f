/*
 * Records a payment taken from a customer account held on the server, and provides static
 * launchers that open, debit or credit that account and read its balance, account list and
 * movements. Each launcher builds a URL under the contact API and a JSON body, then sends it
 * through executePost, executePut or executeGet to executeHttp. It reports back through one of the
 * listener interfaces, passing an Error on failure. creation and transaction first add an
 * ActionLMB to the document so the call can be kept as a degraded action when offline. When the
 * server answers 412, both create the customer and then rerun themselves in full.
 */
package fr.zalritia.core.model.payment.reglements;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.api.utils.HttpMethods;
import fr.zalritia.core.internet.httpRequest.HttpRequestNew;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.JsonUtils;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.Utils.JSONUtils;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReglementCompteClient extends Reglement {
	/**
	 * Status that creation and transaction treat as a missing customer on the server; on it they
	 * call launchCreationClient and then rerun themselves, so each rerun also adds another
	 * ActionLMB to the document.
	 */
	private static final int CODE_CREATION_CLIENT = 412;

	public ReglementCompteClient(ReglementMode _reglementMode, JSONObject extras) {
		super(_reglementMode, extras);
	}
	public ReglementCompteClient(ReglementMode _reglementMode, BigDecimal montantRegle) {
		super(_reglementMode, montantRegle);
	}

	@Override
	public String getReglementIdGL() {
		// Constant identifier shared by every customer-account payment, whatever its mode or
		// amount.
		return "2000";
	}

	//region Launchers
	public static void creation(final LMDocument document, final String uuidTransaction, final Client client, final BigDecimal montant, TransactionListener listener) {
		// Opens the customer's account by POSTing to contact/{uuid}/comptes_clients; the call is
		// asynchronous and returns before the listener is told anything.
		Log_Dev.reglement.i(ReglementCompteClient.class, "creation", "[" + clientToString(client) + ", " + String.valueOf(montant) + "]");

		final String uuidLMClient = client.getLmUuid();
		final String url = ApiUtil.APIs.CONTACT+"/"+uuidLMClient+"/comptes_clients";

		final JSONObject jsonPost = new JSONObject();
		JSONUtils.put(jsonPost, "contact_uuid_lm", uuidLMClient);
		// The amount is sent unsigned and in plain notation, so -12.50 becomes "12.50" and 1E+2
		// becomes "100".
		JSONUtils.put(jsonPost, "montant", montant.abs().toPlainString());
		JSONUtils.put(jsonPost, "uuid_transaction", uuidTransaction);
		JSONUtils.put(jsonPost, "uuid_document", document.getLmUuid());

		final LMDocument.ActionLMB actionLMB = new LMDocument.ActionLMB(LMDocument.ActionLMB.Type.PORTE_MONNAIE_ACTIVATION);
		actionLMB.addParam("url", url);
		actionLMB.addParams(jsonPost);

		// The action is added before the request runs, so it stays on the document whether the
		// call succeeds or fails.
		document.addActionLMB(actionLMB);

		executePost(url, jsonPost, new httpResponseListenerNew() {
			@Override
			public void onFailed(int codeHttp, String message) {
				String messageHttp = message;
				// The listener is not called on this branch; it hears from the rerun creation or
				// from launchCreationClient's failure handler.
				if (codeHttp == CODE_CREATION_CLIENT){
					// Client unknown on the server: create it, then retry
					launchCreationClient(jsonPost, listener, client, new Runnable() {
						@Override
						public void run() {
							creation(document, uuidTransaction, client, montant, listener);
						}
					});
				} else {
					// Only the offline code marks the error as degraded and flags the action;
					// every other code is a plain error.
					boolean isDegrade = codeHttp == HttpRequestNew.CustomHttpErrorCode.NETWORK_OFFLINE.getErrorCode();
					if(isDegrade){
						document.setActionDegrade(actionLMB);
					}
					Log_Dev.api.w(ReglementCompteClient.class, "creation.onFailed : ", codeHttp+" : " + messageHttp + "\nUrl : "+url + "\nJson : "+jsonPost.toString());
					// Error maps the status to a Type; a code with no matching Type leaves the
					// type null, and the generic message is shown.
					listener.onError(new Error(codeHttp, messageHttp, isDegrade));
				}
			}

			@Override
			public void onSuccess(HttpResponseNew responseNew) {
				Log_Dev.api.i(ReglementCompteClient.class, "creation.onSuccess", responseNew.body.toString());
				listener.onSuccess();
			}
		});
	}

	/**
	 * POSTs the customer's full data to the contact endpoint, with 201 also counted as success. On
	 * success it runs onCLientCreated, which repeats the original call. On failure it reports to
	 * the caller's listener. jsonPost is used only in the log.
	 */
	private static void launchCreationClient(final JSONObject jsonPost, final TransactionListener listener, final Client client, final Runnable onCLientCreated){
		Log_Dev.api.w(ReglementCompteClient.class, "transaction.onFailed : ", "Lancement creation client");
		LMBHttpRequestNew clientCreationCQ = new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, ApiUtil.APIs.CONTACT+"/contact", new httpResponseListenerNew() {
			@Override
			public void onFailed(int codeHttp, String message) {
				String messageHttp = message;
				Log_Dev.api.w(ReglementCompteClient.class, "transaction.onFailed : ", codeHttp+" : " + messageHttp + "\nJson : "+jsonPost.toString());
				listener.onError(new Error(codeHttp, messageHttp, codeHttp == HttpRequestNew.CustomHttpErrorCode.NETWORK_OFFLINE.getErrorCode()));
			}

			@Override
			public void onSuccess(HttpResponseNew responseNew) {
				Log_Dev.api.i(ReglementCompteClient.class, "transaction.onSuccess", responseNew.body.toString());
				onCLientCreated.run();
			}
		});
		clientCreationCQ.addAcceptedSuccessCode(HttpURLConnection.HTTP_CREATED);
		clientCreationCQ.executePost(JsonUtils.mapToJSON(client.getAllDatas()).toString(), false);
	}

	/**
	 * addition true hits the debiter endpoint and false the crediter one, both through PUT with
	 * the same body as creation. For example, addition=true and montant=-5 sends "5" to
	 * .../comptes_clients/debiter.
	 */
	public static void transaction(final LMDocument document, final String uuidTransaction, final Client client, final boolean addition, final BigDecimal montant, final TransactionListener listener) {
		final String uuidClient = client.getLmUuid();
		Log_Dev.reglement.i(ReglementCompteClient.class, "transaction", "[" + uuidClient + ", " + (addition ? "debit" : "credit") + ", " + montant + "]");

		final String url = ApiUtil.APIs.CONTACT+"/"+uuidClient+"/comptes_clients/"+(addition?"debiter":"crediter");

		final JSONObject jsonPost = new JSONObject();
		JSONUtils.put(jsonPost, "contact_uuid_lm", uuidClient);
		JSONUtils.put(jsonPost, "montant", montant.abs().toPlainString());
		JSONUtils.put(jsonPost, "uuid_transaction", uuidTransaction);
		JSONUtils.put(jsonPost, "uuid_document", document.getLmUuid());

		final LMDocument.ActionLMB actionLMB = new LMDocument.ActionLMB(LMDocument.ActionLMB.Type.PORTE_MONNAIE_TRANSACTION);
		actionLMB.addParam("url", url);
		actionLMB.addParams(jsonPost);

		document.addActionLMB(actionLMB);


		executePut(url, jsonPost, new httpResponseListenerNew() {
			@Override
			public void onFailed(int codeHttp, String message) {
				String messageHttp = message;
				if (codeHttp == CODE_CREATION_CLIENT){
					// Client unknown on the server: create it, then retry
					launchCreationClient(jsonPost, listener, client, new Runnable() {
						@Override
						public void run() {
							transaction(document, uuidTransaction, client, addition, montant, listener);
						}
					});
				} else {
					boolean isDegrade = codeHttp == HttpRequestNew.CustomHttpErrorCode.NETWORK_OFFLINE.getErrorCode();
					if(isDegrade){
						document.setActionDegrade(actionLMB);
					}
					Log_Dev.api.w(ReglementCompteClient.class, "transaction.onFailed : ", codeHttp+" : " + messageHttp + "\nUrl : "+url + "\nJson : "+jsonPost.toString());
					// The failure message is parsed as JSON to read the server's ref_error.
					JSONObject json = GetterUtil.getJson(message);
					String refError = GetterUtil.getString(json, "ref_error");
					// Transaction already recorded on the server
					if (refError.equals("DUPLICATE_ELEMENT_FORBIDDEN")) {
						listener.onSuccess();
					}
					else {
						listener.onError(new Error(codeHttp, messageHttp, isDegrade));
					}
				}
			}

			@Override
			public void onSuccess(HttpResponseNew responseNew) {
				Log_Dev.api.i(ReglementCompteClient.class, "transaction.onSuccess", responseNew.body.toString());
				listener.onSuccess();
			}
		});
	}

	/**
	 * Checks the profile and customer id, runs search, then reads the balance of the first account
	 * returned and ignores any others. An empty list yields NO_ACCOUNT, which is not degraded.
	 */
	public static void compte(String uuidClient, final SoldeListener listener) {
		Log_Dev.reglement.i(ReglementCompteClient.class, "compte", "[" + uuidClient + "]");
		Error error = Error.check(uuidClient);
		if (error != null){
			listener.onError(error);
			return;
		}

		search(uuidClient, new SearchListener() {
			@Override
			public void onResult(List<String> result) {
				if(!result.isEmpty()){
					compte(uuidClient, result.get(0), listener);
				} else {
					// NO_ACCOUNT is built from its Type directly, so getLibelle shows no_account
					// without any HTTP message.
					listener.onError(new Error(Error.Type.NO_ACCOUNT, false));
				}
			}

			@Override
			public void onError(Error error) {
				listener.onError(error);
			}
		});
	}

	/**
	 * Reads one account's balance with a GET. Only uuidClient is checked; uuidCompte goes into the
	 * URL as given.
	 */
	public static void compte(String uuidClient, String uuidCompte, final SoldeListener listener) {
		Log_Dev.reglement.i(ReglementCompteClient.class, "compte", "[" + uuidClient + "]");
		Error error = Error.check(uuidClient);
		if (error != null){
			listener.onError(error);
			return;
		}


		String url = ApiUtil.APIs.CONTACT+"/"+uuidClient+"/comptes_clients/"+uuidCompte;

		executeGet(url, new httpResponseListenerNew() {
			@Override
			public void onFailed(int codeHttp, String message) {
				String messageHttp = message;
				Log_Dev.api.w(ReglementCompteClient.class, "compte.onFailed : ", codeHttp+" : " + messageHttp);
				listener.onError(new Error(codeHttp, messageHttp, codeHttp == HttpRequestNew.CustomHttpErrorCode.NETWORK_OFFLINE.getErrorCode()));
			}

			@Override
			public void onSuccess(HttpResponseNew responseNew) {
				Log_Dev.api.i(ReglementCompteClient.class, "compte.onSuccess", responseNew.body.toString());
				// A response without "solde" gives zero, so an empty account and a missing field
				// look the same to the listener.
				BigDecimal solde = GetterUtil.getBigDecimal(responseNew.body, "solde", BigDecimal.ZERO);
				listener.onResult(solde);
			}
		});
	}

	/**
	 * POSTs to the search endpoint and hands back the uuid_lm of each account, in the order the
	 * server lists them.
	 */
	public static void search(String uuidClient, final SearchListener listener) {
		Log_Dev.reglement.i(ReglementCompteClient.class, "search", "[" + uuidClient + "]");
		Error error = Error.check(uuidClient);
		if (error != null){
			listener.onError(error);
			return;
		}

		String url = ApiUtil.APIs.CONTACT +"/"+uuidClient+"/comptes_clients/search";
		JSONObject jsonPost = new JSONObject();
		JSONUtils.put(jsonPost, "contact_uuid_lm", uuidClient);

		executePost(url, jsonPost, new httpResponseListenerNew() {
			@Override
			public void onFailed(int codeHttp, String message) {
				String messageHttp = message;
				Log_Dev.api.w(ReglementCompteClient.class, "search.onFailed : ", codeHttp+" : " + messageHttp);
				listener.onError(new Error(codeHttp, messageHttp, codeHttp == HttpRequestNew.CustomHttpErrorCode.NETWORK_OFFLINE.getErrorCode()));
			}

			@Override
			public void onSuccess(HttpResponseNew responseNew) {
				Log_Dev.api.i(ReglementCompteClient.class, "search.onSuccess", responseNew.body.toString());
				JSONArray comptesJsonArray = JSONUtils.getJSONArray(responseNew.body, "comptes_clients");
				List<String> comptesUUID = new ArrayList<>();

				// An empty comptes_clients array gives an empty list, which compte turns into
				// NO_ACCOUNT.
				for (int i = 0; i < comptesJsonArray.length(); i++) {
					JSONObject compteJson = JSONUtils.getJSONObject(comptesJsonArray, i);
					comptesUUID.add(JSONUtils.getString(compteJson, "uuid_lm"));
				}

				listener.onResult(comptesUUID);
			}
		});
	}

	/**
	 * Asks for the account's transactions and returns each raw JSON object unchanged.
	 */
	public static void mouvements(String uuidClient, String uuidCompte, final MouvementsListener listener) {
		Log_Dev.reglement.i(ReglementCompteClient.class, "mouvements", "[" + uuidClient + "]");
		Error error = Error.check(uuidClient);
		if (error != null){
			listener.onError(error);
			return;
		}


		String url = ApiUtil.APIs.CONTACT+"/"+uuidClient+"/comptes_clients/"+uuidCompte+"/transactions";
		JSONObject jsonPost = new JSONObject();
		JSONUtils.put(jsonPost, "contact_uuid_lm", uuidClient);
		JSONUtils.put(jsonPost, "compte_uuid_lm", uuidCompte);
		// Limits the fields returned to amount, date and document barcode, and sorts them newest
		// first through "tri".
		JSONArray champs = new JSONArray();
		JSONUtils.put(champs, "montant");
		JSONUtils.put(champs, "date");
		JSONUtils.put(champs, "code_barre_document");
		JSONUtils.put(jsonPost, "champs", champs);
		JSONObject tri = new JSONObject();
		JSONUtils.put(tri, "date", "desc");
		JSONUtils.put(jsonPost, "tri", tri);

		executePost(url, jsonPost, new httpResponseListenerNew() {
			@Override
			public void onFailed(int codeHttp, String message) {
				String messageHttp = message;
				Log_Dev.api.w(ReglementCompteClient.class, "mouvements.onFailed : ", codeHttp+" : " + messageHttp);
				listener.onError(new Error(codeHttp, messageHttp, codeHttp == HttpRequestNew.CustomHttpErrorCode.NETWORK_OFFLINE.getErrorCode()));
			}

			@Override
			public void onSuccess(HttpResponseNew responseNew) {
				Log_Dev.api.i(ReglementCompteClient.class, "mouvements.onSuccess", responseNew.body.toString());
				JSONArray transactionsJsonArray = JSONUtils.getJSONArray(responseNew.body, "transactions");
				List<JSONObject> transactionsJson = new ArrayList<>();

				for (int i = 0; i < transactionsJsonArray.length(); i++) {
					JSONObject transactionJson = JSONUtils.getJSONObject(transactionsJsonArray, i);
					transactionsJson.add(transactionJson);
				}

				listener.onResult(transactionsJson);
			}
		});
	}
	//endregion


	//region ExecuteHttpRequests
	private static void executePost(String url, JSONObject postData, httpResponseListenerNew listener){
		Log_Dev.api.i(ReglementCompteClient.class, "executePost :: url : ", url);
		executeHttp(HttpMethods.POST, url, postData, listener);
	}
	private static void executePut(String url, JSONObject postData, httpResponseListenerNew listener){
		Log_Dev.api.i(ReglementCompteClient.class, "executePost :: url : ", url);
		executeHttp(HttpMethods.PUT, url, postData, listener);
	}
	private static void executeGet(String url, httpResponseListenerNew listener){
		Log_Dev.api.i(ReglementCompteClient.class, "executePost :: url : ", url);
		executeHttp(HttpMethods.GET, url, null, listener);
	}
	/**
	 * A null body is replaced by an empty JSON object so that POST and PUT always send "{}" at
	 * least. The three branches are separate ifs, so only a POST, PUT or GET sends a request; any
	 * other method builds the request and sends nothing.
	 */
	private static void executeHttp(HttpMethods.OkMethod httpMethod, String url, JSONObject postData, httpResponseListenerNew listener){
		if(postData == null){
			postData = new JSONObject();
		}
		LMBHttpRequestNew lmbHttpRequest = new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, url, listener);
		// 201 is also accepted, so replies that report a creation reach onSuccess.
		lmbHttpRequest.addAcceptedSuccessCode(HttpURLConnection.HTTP_CREATED);
		// All account calls share one signing reference, whatever their actual URL.
		lmbHttpRequest.setRefSign("/contact/comptes_clients");
		if(httpMethod == HttpMethods.POST){
			lmbHttpRequest.executePost(postData.toString(), false);
		}
		if(httpMethod == HttpMethods.PUT){
			lmbHttpRequest.executePut(postData.toString(), "", false);
		}
		if(httpMethod == HttpMethods.GET){
			lmbHttpRequest.executeGet();
		}
	}
	//endregion

	//region Classes
	public static class Error {
		/**
		 * Each codeHttp is compared with the HTTP status by Error(int, String, boolean). NO_LMB
		 * and NO_CLIENT are built only by Error.check and never come from a response.
		 */
		public enum Type{
			NO_LMB(1),
			NO_CLIENT(2),
			NOT_AUTHORIZED(401),
			NO_ACCOUNT(404),
			ACCOUNT_ALREADY_EXISTS(409),
			DEPASSEMENT_MONTANT_MAXIMUM_CREDIT(453),
			DEPASSEMENT_MONTANT_MAXIMUM_DEBIT(454),
			DEPASSEMENT_SEUIL_SUPERIEUR_COMPTE_CREDIT(455),
			DEPASSEMENT_SEUIL_INFERIEUR_COMPTE_DEBIT(456),
			;
			private int codeHttp;
			Type(int codeHttp){this.codeHttp = codeHttp;}
			/**
			 * Starts from the generic error_occur text. NOT_AUTHORIZED has no case and keeps it.
			 * The three limit cases return early with the configured limit shown in the current
			 * currency. The threshold-below case uses a fixed text.
			 */
			public String getLibelle(Context context){
				int resId = R.string.error_occur;
				switch (this){
					case NO_LMB:
						resId = R.string.no_lmb;
						break;
					case NO_CLIENT:
						resId = R.string.no_client;
						break;
					case NO_ACCOUNT:
						resId = R.string.no_account;
						break;
					case ACCOUNT_ALREADY_EXISTS:
						resId = R.string.already_account_exists;
						break;
					case DEPASSEMENT_MONTANT_MAXIMUM_CREDIT:
						String maxSoldToCredit = LMBPriceDisplay.getDisplayablePriceWithDevise(RoverCashVariableInstance.PORTE_MONNAIE_MONTANT_MAXIMUM_TRANSACTION_CREDIT.get(), LMBDevise.getCurrentDevise());
						return CommonsCore.getResourceString(context, R.string.error_api_453, maxSoldToCredit);
					case DEPASSEMENT_MONTANT_MAXIMUM_DEBIT:
						String maxSoldToDebit = LMBPriceDisplay.getDisplayablePriceWithDevise(RoverCashVariableInstance.PORTE_MONNAIE_MONTANT_MAXIMUM_TRANSACTION_DEBIT.get(), LMBDevise.getCurrentDevise());
						return CommonsCore.getResourceString(context, R.string.error_api_454, maxSoldToDebit);
					case DEPASSEMENT_SEUIL_SUPERIEUR_COMPTE_CREDIT:
						String maxSold = LMBPriceDisplay.getDisplayablePriceWithDevise(RoverCashVariableInstance.PORTE_MONNAIE_SOLDE_MAXIMUM.get(), LMBDevise.getCurrentDevise());
						return CommonsCore.getResourceString(context, R.string.error_api_455, maxSold);
					case DEPASSEMENT_SEUIL_INFERIEUR_COMPTE_DEBIT:
						resId = R.string.error_api_456;
						break;
				}

				return CommonsCore.getResourceString(context, resId);
			}
		}

		/**
		 * Stays null when the status matched no Type; getLibelle then falls back to the generic
		 * text.
		 */
		private Type type;
		private String messageHttp;
		private boolean isDegrade;

		/**
		 * Used for errors found locally, which have no HTTP message.
		 */
		private Error(Type type, boolean isDegrade){
			this.type = type;
			this.isDegrade = isDegrade;
		}

		/**
		 * Scans the Types in declaration order and keeps the first match. For example, 454 gives
		 * DEPASSEMENT_MONTANT_MAXIMUM_DEBIT, while 500 leaves the type null.
		 */
		private Error(int codeHttp, String messageHttp, boolean isDegrade){
			this.isDegrade = isDegrade;
			this.messageHttp = messageHttp;
			for (ReglementCompteClient.Error.Type _type: ReglementCompteClient.Error.Type.values()){
				if(_type.codeHttp == codeHttp) {
					this.type = _type;
					break;
				}
			}
		}

		public String getLibelle(Context context){
			if(type != null){
				return this.type.getLibelle(context);
			}
			return CommonsCore.getResourceString(context, R.string.error_occur);
		}

		public Type getType(){
			return type;
		}

		public boolean isDegrade() {
			return isDegrade;
		}

		/**
		 * Checks the profile before the id, so a non-LMB profile gives NO_LMB even with a blank
		 * id. A null result means the caller may go on.
		 */
		public static Error check(String uuidClient){
			if (!ProfileHolder.isActiveProfileLMB()){
				return new Error(Error.Type.NO_LMB, false);
			}
			if (Utils.isBlank(uuidClient)){
				return new Error(Error.Type.NO_CLIENT, false);
			}

			return null;
		}
	}


	public interface TransactionListener{
		void onError(final Error error);
		/**
		 * Carries no data; a rejected duplicate transaction also arrives here.
		 */
		void onSuccess();
	}
	public interface SoldeListener{
		void onError(final Error error);
		void onResult(BigDecimal solde);
	}
	public interface SearchListener{
		void onError(final Error error);
		void onResult(List<String> result);
	}
	public interface MouvementsListener{
		void onError(final Error error);
		void onResult(List<JSONObject> result);
	}
	//endregion

	private static String clientToString(Client client){
		// Null-safe display name, used only in the creation log.
		if(client == null){
			return "null";
		}
		return client.getNom_complet();
	}

	/**
	 * Everything is restored by Reglement; this subclass adds no parcelled fields of its own.
	 */
	protected ReglementCompteClient(Parcel in) {
		super(in);
	}

	/**
	 * Lets Android rebuild this subtype from a Parcel through the protected constructor.
	 */
	public static final Parcelable.Creator<ReglementCompteClient> CREATOR = new Parcelable.Creator<ReglementCompteClient>() {
		@Override
		public ReglementCompteClient createFromParcel(Parcel in) {
			return new ReglementCompteClient(in);
		}

		@Override
		public ReglementCompteClient[] newArray(int size) {
			return new ReglementCompteClient[size];
		}
	};
}
