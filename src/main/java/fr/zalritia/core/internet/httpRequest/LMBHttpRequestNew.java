/*
 * Builds and sends signed requests to the WS and API routes for client cards, coupons, promo
 * codes, orders and articles, and turns each HTTP outcome into calls on a small listener
 * interface. Each static helper creates an instance of this class with a response callback, sets
 * query params or a JSON body, and fires a GET, POST or PUT. The coupon and order helpers also
 * read or write shared state: DocHolder's current document, the local database through
 * QueryExecutor, or actions recorded on an LMDocument. RequestBuilder wraps the same flow
 * generically, and CachedRequest lets several callers share one short-lived result.
 */
package fr.zalritia.core.internet.httpRequest;

import android.app.Activity;
import android.database.DatabaseUtils;

import fr.zalritia.core.R;
import fr.zalritia.core.auth.EncodeUtils;
import fr.zalritia.core.config.variable.datas.ConfigAPK;
import fr.zalritia.core.connecteurs.esb2.factory.catalogue.LMBArticleFactory;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.api.utils.HttpMethods;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.animationMarketing.AMDocLine;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.process.GLClientByCarte;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the base class signing with no slash after the route, matched by the string this class
 * signs in generateRequestForSignAPI.
 */
public class LMBHttpRequestNew extends LMSigninHttpRequest {

	@Override
	protected boolean activeAPIlogs(){
		return ConfigAPK.Logs.isApiLmbActive();
	}

	/**
	 * Hashes a plain password with MD5 here, while the profile-based constructors pass the
	 * profile's encoded password unchanged; the prefix enum becomes the URL prefix string.
	 */
	public LMBHttpRequestNew(String appUrl, String username, String password, ApiUtil.PrefixApi prefix, String router, httpResponseListenerNew callBack) {
		super(appUrl, prefix.toString(), router, username, EncodeUtils.inMD5(password), callBack);
	}

	public LMBHttpRequestNew(String router, httpResponseListenerNew callBack) {
		this(ProfileHolder.getInstance().getActiveProfile(), ApiUtil.PrefixApi.API, router, callBack);
	}

	/**
	 * Uses the active profile and passes a null callback.
	 */
	public LMBHttpRequestNew(ApiUtil.PrefixApi typeAppUrl, String router) {
		this(ProfileHolder.getInstance().getActiveProfile(), typeAppUrl, router, null);
	}

	public LMBHttpRequestNew(ApiUtil.PrefixApi typeAppUrl, String router, httpResponseListenerNew callBack) {
		this(ProfileHolder.getInstance().getActiveProfile(), typeAppUrl, router, callBack);
	}

	public LMBHttpRequestNew(RoverCashProfile profile, String router, httpResponseListenerNew callBack) {
		this(profile, ApiUtil.PrefixApi.API, router, callBack);
	}

	public LMBHttpRequestNew(RoverCashProfile profile, ApiUtil.PrefixApi typeAppUrl, String router, httpResponseListenerNew callBack) {
		super(profile.getAppUrl(), typeAppUrl.toString() ,router, profile.getAppLogin(), profile.getEncodedAppPwd(), callBack);
	}

	@Override
	protected String generateRequestForSignAPI(String body, long timestamp, String user){
		// A trailing slash is only logged; the string is still signed as it is.
		if(api.endsWith("/")){
			Log_Dev.request.d(getClass(), "generateRequestForSignAPI", "Invalide signature ?" +
					" Api finit par / est peut être le pb");
		}
		return method.toString() + ":" + getRefSign() +
				"?body=" + method.md5Body(body) + "&timestamp=" + timestamp + "&user=" +user;
	}

	/**
	 * Looks up a card with card_code as a GET parameter and calls exactly one listener method:
	 * onNotFound for 404, onClientFound for a usable 200 response, and otherwise onDummyClient
	 * with a placeholder client tagged Origine.erreur.
	 */
	public static void searchGLClient(final String numCard, final boolean isCof, final SearchClientListener listener)
	{
		LMBHttpRequestNew request = new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, ApiUtil.APIs.SEARCH_GL_CLIENT_RH.toString(), new httpResponseListenerNew() {

			@Override
			public void onFailed(int statutCode, String error)
			{
				if(statutCode == 404){
					listener.onNotFound(404,"");
				}else{
					GLClient dummy = GLClientByCarte.instanciateDummyClient(numCard, isCof, statutCode, Origine.erreur);
					listener.onDummyClient(dummy, statutCode, Origine.erreur);
				}
			}

			@Override
			public void onSuccess(HttpResponseNew response)
			{
				// A success callback with any code other than 200 is answered with a dummy client,
				// as a failure is.
				if(response.code == HttpURLConnection.HTTP_OK){
					JSONObject retour = response.body;
					String cardCode = GetterUtil.getString(retour, "card_code");
					String cat = GetterUtil.getString(retour, "type_client");
					GLClient gl_client = new GLClient();
					// The category is set first because getNomClient branches on isClientRH of
					// this same object.
					gl_client.setCategorielClient(cat);
					String name;
					// Any exception while masking, for example a card_code too short for the mask,
					// falls back to a dummy client built from the scanned number.
					try{
						name = getNomClient(cardCode, gl_client);
					}catch (Exception e){
						Log_Dev.request.e(getClass(),"searchGLClient#onSuccess", "Erreur dans le retour de l'api /grandmagasin/client/rh, pas de client mais code 200 : numCard "+numCard+" retour "+retour);
						GLClient dummy = GLClientByCarte.instanciateDummyClient(numCard, isCof, response.code, Origine.erreur);
						listener.onDummyClient(dummy, response.code, Origine.erreur);
						return;
					}
					// The masked number becomes the display name, while the full card_code is kept
					// as internal reference and loyalty number.
					gl_client.setNom(name);
					gl_client.setNom_complet(name);
					gl_client.setRef_interne(cardCode);
					gl_client.setNum_fidelite(cardCode);
					gl_client.setActif(true);
					gl_client.setData("actif", true);

					listener.onClientFound(gl_client, true);
				}
				else{
					GLClient dummy = GLClientByCarte.instanciateDummyClient(numCard, isCof, response.code, Origine.erreur);
					listener.onDummyClient(dummy, response.code, Origine.erreur);
				}
			}

			// Masks the card number for display, keeping only a few visible digits
			private String getNomClient(String numCard, GLClient gl_client) {
				String name;
				// RH cards keep the six digits before the last one: a 16-digit number gives 9
				// stars, digits 10 to 15, then a star. Other cards keep the first 6 and last 4: 16
				// digits give 6 digits, 6 stars, 4 digits. RH needs at least 7 characters and the
				// rest at least 10, or the array size or substring throws.
				if(gl_client.isClientRH()){
					String before = new String(new char[numCard.length()-7]).replace("\0", "*");
					String after = numCard.substring(numCard.length()-7,numCard.length()-1);
					name = before+after+"*";
				}else{
					String start = numCard.substring(0, 6);
					String before = new String(new char[numCard.length()-10]).replace("\0", "*");
					String after = numCard.substring(numCard.length()-4);
					name = start+before+after;
				}
				return name;
			}

		});
		// card_code travels as a query parameter of the GET.
		request.addParams("card_code", numCard);
		request.executeGet();
	}

	/**
	 * No slash between the route and the query string; the override above signs the same form.
	 */
	@Override
	protected boolean needSlash() {
		return false;
	}

	public interface SearchClientListener{
		void onNotFound(int code, String content);
		void onClientFound(Client client, boolean neverCreated);
		void onDummyClient(Client client, int code, Origine origine);
		void onAfficheMessage(String message);
	}

	/**
	 * Tags why a dummy client was built; searchGLClient only uses erreur.
	 */
	public enum Origine {
		erreur, gax, mauvaise_enseigne
	}


	/**
	 * Checks a scanned code against local marketing-animation tables and, on a match, stores it on
	 * the current document in DocHolder and passes the animation id to ok. A code that DocHolder
	 * already reports as a coupon is rejected without querying.
	 */
	public static void getCouponsStatus(Activity activity, final String code, final getCouponsStatusListener listener) {
		// Trimming keeps surrounding whitespace from a scan out of both the duplicate check and
		// the SQL match.
		String codePromo = code.trim();
		if(!DocHolder.getInstance().containCoupon(codePromo)) {
			// Coupon table: rows joined to an active animation (actif = 1) give its id_am; the
			// CASE gives -1 only for a null code, which the WHERE clause excludes.
			String amQuery =
					"SELECT CASE WHEN amctc.code IS NOT NULL THEN am.id_am ELSE -1 END AS idAm" +
							" FROM am_conditions_types_coupons amctc " +
							" JOIN am_conditions amc ON amc.id_am_condition = amctc.id_am_condition" +
							" JOIN am_conditions_groupes amcg ON amcg.id_am_condition_groupe = amc.id_am_condition_groupe" +
							" JOIN animations_marketing am ON amcg.id_am = am.id_am AND am.actif = 1";

			// sqlEscapeString quotes the code, and COLLATE NOCASE makes the match
			// case-insensitive.
			List<HashMap<String, Object>> amStringList =
					QueryExecutor.rawSelect(
							amQuery+
									" WHERE amctc.code = " + DatabaseUtils.sqlEscapeString(codePromo) + " COLLATE NOCASE");

			// Promo-code table: gives id_am only while nb_utilisations is below limite, else -1;
			// for example, 3 uses with a limit of 3 give -1 and an invalid-coupon error.
			List<HashMap<String, Object>> amNumberList = QueryExecutor.rawSelect(
					"SELECT CASE WHEN amctc.nb_utilisations < amctc.limite THEN am.id_am ELSE -1 END AS idAm" +
							" FROM am_conditions_types_codes amctc"+
							" JOIN am_conditions amc ON amc.id_am_condition = amctc.id_am_condition"+
							" JOIN am_conditions_groupes amcg ON amcg.id_am_condition_groupe = amc.id_am_condition_groupe"+
							" JOIN animations_marketing am ON amcg.id_am = am.id_am AND am.actif = 1"+
							" WHERE amctc.code_promo = "+DatabaseUtils.sqlEscapeString(codePromo)+" COLLATE NOCASE"
			);

			// No row in either table means the code is unknown or its animation is inactive.
			if(amStringList.isEmpty() && amNumberList.isEmpty()){
				listener.onError(activity.getResources().getString(R.string.coupon_invalide));
			}else if(!amStringList.isEmpty()) {
				Long idAm = GetterUtil.getLong(amStringList.get(0), "idAm");
				if (idAm > 0) {
					Log_Dev.am.d(LMBHttpRequestNew.class, "onBarcodeScanned", "Coupon " + codePromo + " ajouté au document");
					// Stored as a coupon, while the branch below stores a promo code, so the
					// document records which table matched.
					DocHolder.getInstance().setCoupon(codePromo);
					listener.ok(idAm);
				}
			}else{
				Long idAm = GetterUtil.getLong(amNumberList.get(0), "idAm");
				if (idAm > 0) {
					Log_Dev.am.d(LMBHttpRequestNew.class, "onBarcodeScanned", "Code promo " + codePromo + " ajouté au document");
					DocHolder.getInstance().setCodePromo(codePromo);
					listener.ok(idAm);
				} else {
					listener.onError(activity.getResources().getString(R.string.coupon_invalide));
				}
			}
		}else{
			listener.onError(activity.getResources().getString(R.string.coupon_invalide));
		}
	}

	public interface getCouponsStatusListener{
		void ok(Long idAm);
		void onError(String error);
	}

	public interface burnCouponListener{
		void onBurned();
		void onError(String error);
		void onNoInternet();
	}

	/**
	 * Records a COUPON_BURN action with its URL and params on the document before posting, so the
	 * action exists even when the request cannot be sent. A NETWORK_OFFLINE failure marks that
	 * action degraded and calls onNoInternet; other failures pass the error text on; any success
	 * callback counts as burned.
	 */
	public static void burnCoupon(final LMDocument document, String coupon, final burnCouponListener listener) {
		JSONObject paramsObj = new JSONObject();
		try {
			paramsObj.put("code", coupon);
		} catch (JSONException e) {}

		final LMDocument.ActionLMB actionLMB = new LMDocument.ActionLMB(LMDocument.ActionLMB.Type.COUPON_BURN);
		actionLMB.addParam("url", ApiUtil.PrefixApi.WS + ApiUtil.APIs.BURN_COUPON.toString());
		actionLMB.addParams(paramsObj);
		document.addActionLMB(actionLMB);

		new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, ApiUtil.APIs.BURN_COUPON.toString(), new httpResponseListenerNew() {
			@Override
			public void onFailed(int statutCode, String error) {
				if(statutCode == HttpRequestNew.CustomHttpErrorCode.NETWORK_OFFLINE.getErrorCode()) {
					document.setActionDegrade(actionLMB);
					listener.onNoInternet();
				}else {
					listener.onError(error);
				}
			}

			@Override
			public void onSuccess(HttpResponseNew response) {
				listener.onBurned();
			}
		}).executePost(paramsObj.toString(), false);
	}

	public interface createCouponListener{
		void onSuccess(String codePromo);
		void onError(String error);
		void onNoInternet();
	}

	/**
	 * Follows the same record-then-post pattern as burnCoupon for COUPON_CREATE with id_am;
	 * success also needs statut to be created, and then passes back the returned code.
	 */
	public static void generateAMCoupon(final LMDocument doc, Long idAm, final createCouponListener listener) {
		JSONObject objCoupon = new JSONObject();
		try {
			objCoupon.put("id_am", idAm);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final LMDocument.ActionLMB actionLMB = new LMDocument.ActionLMB(LMDocument.ActionLMB.Type.COUPON_CREATE);
		actionLMB.addParam("url", ApiUtil.PrefixApi.WS + ApiUtil.APIs.CREATE_COUPON.toString());
		actionLMB.addParams(objCoupon);
		doc.addActionLMB(actionLMB);

		LMBHttpRequestNew request = new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, ApiUtil.APIs.CREATE_COUPON.toString(), new httpResponseListenerNew() {
			@Override
			public void onFailed(int statutCode, String error) {
				if(statutCode == HttpRequestNew.CustomHttpErrorCode.NETWORK_OFFLINE.getErrorCode()) {
					doc.setActionDegrade(actionLMB);
					listener.onNoInternet();
				}else {
					listener.onError(error);
				}
			}

			@Override
			public void onSuccess(HttpResponseNew response) {
				JSONObject resultObject = response.body;
				String statut = GetterUtil.getString(resultObject, "statut");
				// matches uses the enum name as a regular expression over the whole string, so
				// statut must be exactly "created".
				if(statut.matches(AMDocLine.Coupon.CouponStatut.created.name())) {
					listener.onSuccess(GetterUtil.getString(resultObject, "code"));
				}else {
					listener.onError(GetterUtil.getString(resultObject, "error"));
				}
			}
		});
		request.executePost(objCoupon.toString(), false);
	}

	public enum UpdateCommandeWhat{
		ALL, STATUT, ADRESS
	}

	public interface CommnandeListener {
		void onSuccess();
		void onFailed();
	}

	/**
	 * With a blank uuid the whole order goes through saveAndSend and the listener is never called;
	 * otherwise only the fields chosen by what are sent by PUT to the orders route at /<uuid>.
	 */
	public static void updateCommande(final LMBCommande commande, final UpdateCommandeWhat what, final CommnandeListener listener) {
		String uuid = commande.getLmUuid();
		if(StringUtils.isBlank(uuid)){
			commande.saveAndSend();
			return;
		}

		JSONObject allParams = formatWithWhat(commande, what);
		// The same JSON is set as query params and sent as the PUT body, with the uuid added as a
		// path suffix.
		new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, ApiUtil.APIs.API_COMMANDES.toString(), new httpResponseListenerNew() {
			@Override
			public void onFailed(int statutCode, String error) {
				listener.onFailed();
			}

			@Override
			public void onSuccess(HttpResponseNew response) {
				listener.onSuccess();
			}
		}).setParams(allParams).executePut(allParams.toString(), "/"+uuid, false);

	}

	/**
	 * ADRESS sends the seven delivery fields, STATUT only commande_statut, and ALL every param of
	 * the order; single fields are read as strings.
	 */
	private static JSONObject formatWithWhat(LMBCommande commande, UpdateCommandeWhat what) {
		switch (what){
			case ADRESS:
				JSONObject temp = new JSONObject();
				try {
					temp.put("livraison_adresse",commande.getDataAsString("livraison_adresse"));
					temp.put("livraison_cp",commande.getDataAsString("livraison_cp"));
					temp.put("livraison_id_etat",commande.getDataAsString("livraison_id_etat"));
					temp.put("livraison_id_pays",commande.getDataAsString("livraison_id_pays"));
					temp.put("livraison_id_stock",commande.getDataAsString("livraison_id_stock"));
					temp.put("id_livraison_mode",commande.getDataAsString("id_livraison_mode"));
					temp.put("livraison_note",commande.getDataAsString("livraison_note"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return temp;
			case STATUT:
				  temp = new JSONObject();
					try {
						temp.put("commande_statut",commande.getDataAsString("commande_statut"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return temp;
			case ALL:
				return new JSONObject(commande.getParams());
		}
		return null;
	}

	private enum CREATE_ARTICLE_ERRORS{
		MISSING_REQUIRED_PARAMETERS,
		INVALID_DATA_FORMAT,
	}

	public interface ArticleSaveListener<ARTICLE extends LMBArticle> {
		void onSuccess(ARTICLE article);
		void onError(String message);
	}

	/**
	 * recreateUuidLm runs before getParams, so each call posts a fresh uuid. A 201 also counts as
	 * success; the response body is turned into an article by LMBArticleFactory, saved locally
	 * with insertOrReplace, and that new object, not the argument, goes to onSuccess.
	 */
	public static  <ARTICLE extends LMBArticle> void createArticle(final ARTICLE article, final ArticleSaveListener listener) {
		article.recreateUuidLm();
		JSONObject params = new JSONObject(article.getParams());
		if(Log_Dev.article.d()){
			Log_Dev.article.d(LMBHttpRequestNew.class, "createArticle", params.toString());
		}
		LMBHttpRequestNew request = new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, ApiUtil.APIs.ROVERCASH_ARTICLE.toString(), new httpResponseListenerNew() {
			@Override
			public void onFailed(int statutCode, String error) {
				Log_Dev.article.i(LMBHttpRequestNew.class, "createArticle#onFailed", "Echec de la création de l'article: "+ statutCode+ " : "+error);
				listener.onError(error);
			}

			@Override
			public void onSuccess(HttpResponseNew response) {
				JSONObject result = response.body;
				LMBArticle articleCreated = (LMBArticle) new LMBArticleFactory().update(result).getModel();
				QueryExecutor.insertOrReplace(articleCreated);
				listener.onSuccess(articleCreated);
			}
		});
		request.addAcceptedSuccessCode(201);
		request.executePost(params.toString(), false);
	}

	/**
	 * Generic form of the helpers above: choose a method and route through a factory, add body
	 * entries, set a listener, then execute.
	 */
	public static class RequestBuilder {


		private ApiUtil.APIs api;
		private httpResponseListenerNew listener;
		private JSONObject body;
		/**
		 * Forwarded to POST and PUT only.
		 */
		private boolean acceptUtf8 = false;
		private HttpMethods.OkMethod okMethod ;

		private RequestBuilder(HttpMethods.OkMethod okMethod, ApiUtil.APIs api){
			this.body = new JSONObject();
			this.okMethod = okMethod;
			this.api = api;
		}

		public static RequestBuilder createGet(ApiUtil.APIs api){
			return new RequestBuilder(HttpMethods.GET, api);
		}

		public static RequestBuilder createPut(ApiUtil.APIs api){
			return new RequestBuilder(HttpMethods.PUT, api);
		}

		public static RequestBuilder createPost(ApiUtil.APIs api){
			return new RequestBuilder(HttpMethods.POST, api);
		}

		public void setListener(final httpResponseListenerNew listener) {
			this.listener = listener;
		}

		public void addBodyParam(String key, Object value){
			Utils.JSONUtils.put(body, key, value);
		}

		public void setAcceptUtf8(boolean acceptUtf8) {
			this.acceptUtf8 = acceptUtf8;
		}

		public JSONObject getBodyParams(){
			return this.body;
		}

		/**
		 * Joins prefix and route with no separator.
		 */
		public String getURL() {
			return api.getPrefix() + api.toString();
		}

		/**
		 * The wrapper reads the listener field when the response arrives, so a listener set after
		 * building still gets it, and a null one is skipped. 201 counts as success for every
		 * method.
		 */
		protected LMBHttpRequestNew buildRequest(){
			LMBHttpRequestNew request = new LMBHttpRequestNew(api.getPrefix(), api.toString(), new httpResponseListenerNew() {
				@Override
				public void onFailed(int statutCode, String error) {
					if(listener != null){
						listener.onFailed(statutCode, error);
					}
				}

				@Override
				public void onSuccess(HttpResponseNew response) {
					if(listener != null){
						listener.onSuccess(response);
					}
				}
			});
			request.addAcceptedSuccessCode(201);
			return request;
		}

		public void execute(){
			LMBHttpRequestNew request = buildRequest();

			// GET sends the body entries as query parameters; PUT uses an empty path suffix.
			if(this.okMethod == HttpMethods.POST){
				request.executePost(this.body.toString(), acceptUtf8);
			}
			if(this.okMethod == HttpMethods.PUT){
				request.executePut(this.body.toString(), "", acceptUtf8);
			}
			if(this.okMethod == HttpMethods.GET){
				request.setParams(this.body);
				request.executeGet();
			}
		}
	}

	/**
	 * Shares one HTTP call among callers: listeners queue up, a call in flight absorbs further
	 * execute calls, and the outcome goes to every queued listener.
	 */
	public static class CachedRequest extends RequestBuilder {

		private List<httpResponseListenerNew> listeners	= new ArrayList<>();
		/**
		 * Success is reused for this many milliseconds; expiration holds the absolute time until
		 * which it applies.
		 */
		private long duration	= 10000;
		private long expiration = 0;
		private boolean loading = false;

		public CachedRequest(HttpMethods.OkMethod okMethod, ApiUtil.APIs api) {
			super(okMethod, api);
		}

		public static CachedRequest createGet(ApiUtil.APIs api){
			return new CachedRequest(HttpMethods.GET, api);
		}

		public static class Result{
			public boolean success;
			public int code;
			public String message;
			public HttpResponseNew response;
		}

		protected Result result;

		/**
		 * Adds to the queue instead of replacing, so several callers can wait on the same result.
		 */
		@Override
		public void setListener(final httpResponseListenerNew listener) {
			synchronized (listeners){
				listeners.add(listener);
			}
		}

		@Override
		public void execute() {
			// Inside the cache window the stored result is replayed with no request; for example,
			// a success at t=1000 ms gives expiration 11000, so an execute at 5000 replays it.
			if(expiration >= System.currentTimeMillis()){
				sendResult();
				return;
			}
			// While a request is in flight, new listeners simply wait in the queue for its result.
			if(loading){
				return;
			}
			loading = true;
			// The single base listener routes the response into onHttp*, which fan out to the
			// queue.
			super.setListener(new httpResponseListenerNew() {
				@Override
				public void onFailed(int statutCode, String error) {
					onHttpFailed(statutCode, error);
				}

				@Override
				public void onSuccess(HttpResponseNew response) {
					onHttpSuccess(response);
				}
			});
			super.execute();
		}

		protected void onHttpFailed(int code, String message){
			result = new Result();
			result.success = false;
			result.code = code;
			result.message = message;

			// Failures are not cached: expiration 0 lets the next execute send a new request.
			expiration = 0;
			loading = false;

			sendResult();
		}

		protected void onHttpSuccess(HttpResponseNew response){
			result = new Result();
			result.success = true;
			result.response = response;

			expiration = System.currentTimeMillis() + duration;
			loading = false;

			sendResult();
		}

		/**
		 * Clearing after notifying means each queued listener is called once; a later execute
		 * needs its listener set again.
		 */
		private void sendResult(){
			synchronized (listeners){
				for(httpResponseListenerNew listener : listeners){
					if(result.success){
						listener.onSuccess(result.response);
					}
					else{
						listener.onFailed(result.code, result.message);
					}
				}
				listeners.clear();
			}
		}
	}

}
