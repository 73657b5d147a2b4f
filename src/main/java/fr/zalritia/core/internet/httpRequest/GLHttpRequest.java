/*
 * Builds and sends calls to the GL server's services: loyalty accounts, ticket enrichment, article
 * search, customer search and save, tax-free slip control and order lookup. Each service has a
 * static nested helper that creates a request with its own service prefix, endpoint and timeout
 * key, and turns raw responses into typed listener callbacks. Ticket posting does not send
 * directly: postTicket builds the ticket JSON, records it on the document as an action, and queues
 * a PostTickDegrade task through Queuer. Before sending, that task fills in the customer id from a
 * card number when needed, then rebuilds a fresh request from its stored fields. Every
 * GLHttpRequest accepts 201 and 206 as success, and the customer save relies on this to report
 * partial duplicates.
 */
package fr.zalritia.core.internet.httpRequest;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.compta.Maths;
import fr.zalritia.core.config.variable.datas.ConfigAPK;
import fr.zalritia.core.config.variable.datas.ConfigAPK.TimeoutConfig.TimeoutKey;
import fr.zalritia.core.config.variable.datas.InformationEnseigne;
import fr.zalritia.core.connecteurs.esb2.factory.factoryExterne.GLClientFactory;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internet.api.utils.HttpMethods;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.articles.ArticleSocle;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.caracteristique.MagasinCarac;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.clients.GLClients.GLClientCommande;
import fr.zalritia.core.model.clients.GLClientsMapper;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.fidelity.fidelityDetails.DetailFidelite;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.process.GLClientByCarte;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.remises.RemiseInstanceType;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.Queuer;
import fr.zalritia.tpe.utils.Utils;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gere les appels aux services GL (fidélité, tickets, clients, articles, détaxe, commandes OMS)
 */
public class GLHttpRequest extends GLSigninRequest {


	/**
	 * Sent as the channel query parameter when a loyalty account is created and when a ticket is
	 * posted.
	 */
	private static final String GL_CHANNEL = "L";

	/**
	 * Reads the server URL from the serveur_gl entry of the APK configuration, so callers give
	 * only the endpoint and the service prefix.
	 */
	public GLHttpRequest(String api, String prefixApi, httpResponseListenerNew listener) {
		this(ConfigAPK.getServeurConfig(ConfigAPK.Key.serveur_gl).getURL(), api, prefixApi, listener);
	}

	/**
	 * @param serverIP L'URL du serveur
	 * @param api La partie d'URL propre à l'appel (ex : /accounts)
	 * @param prefixApi Le préfixe du service (ex : /ws/clmloyalty)
	 * @param responseListener L'interface de réponse
	 */
	public GLHttpRequest(String serverIP, String api, String prefixApi, httpResponseListenerNew responseListener) {
		super(serverIP, api, prefixApi, responseListener);
		// Routes 201 and 206 to onSuccess instead of onFailed; ClientRequest.save checks for 206
		// there to report a partial duplicate.
		addAcceptedSuccessCode(HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_PARTIAL);
	}

	/**
	 * Queue task that replays one POST or PUT to a GL service. Its call fields round-trip through
	 * paramsToJSON and setParams, and execute turns them back into a request. Subclasses supply
	 * two timeout keys: getKey for tasks built from a live request, and getKeyRepeat for tasks
	 * built with no arguments.
	 */
	abstract public static class GLHttpRequestTask extends Queuer.Task{

		/**
		 * Both constructors replace this default of 2 with the configured value for the subclass's
		 * key; execute passes it as all three timeouts.
		 */
		protected int timeout = 2;

		public enum HttpMethod {
			POST,
			PUT;

			/**
			 * Matches the shared HttpMethods constants by identity; any method other than POST or
			 * PUT yields null.
			 */
			public static HttpMethod get(HttpMethods.OkMethod method) {
				if (method == HttpMethods.POST) {
					return HttpMethod.POST;
				}
				if (method == HttpMethods.PUT) {
					return HttpMethod.PUT;
				}
				return null;
			}
		}


		/**
		 * Used when the task is built without a request, so every call field comes only from
		 * setParams; the timeout comes from the repeat key. getKeyRepeat runs here before any
		 * subclass field is assigned, so implementations must return a value that does not depend
		 * on those fields.
		 */
		private GLHttpRequestTask(){
			this.timeout = ConfigAPK.getTimeout(getKeyRepeat());
		}

		/**
		 * Copies prefix, endpoint, finish URL and listener from a request that was never sent, so
		 * the queued task sends what that request would have sent; the timeout comes from getKey.
		 */
		private GLHttpRequestTask(HttpMethod method, GLHttpRequest request, String body, boolean acceptUtf8) {
			this.method = method;
			this.prefixApi = request.prefixApi;
			this.postApi = request.api;
			this.body = body;
			this.acceptUtf8 = acceptUtf8;
			this.finishURL = request.getFinishURL();
			this.listener = request.responseListener;
			this.timeout = ConfigAPK.getTimeout(getKey());
		}

		/**
		 * These fields make up the call description that paramsToJSON saves. The listener is not
		 * saved, and setParams never restores it, so only a task built from a live request reports
		 * back to a caller.
		 */
		protected HttpMethod method;
		protected String prefixApi;
		protected String postApi;
		protected String body;
		protected boolean acceptUtf8;
		protected String finishURL;
		protected httpResponseListenerNew listener;

		@Override
		public void setParams(JSONObject json){
			// Keys must match those written by paramsToJSON. The method is stored by its enum
			// name, so a missing or unknown name makes valueOf throw.
			this.method =  HttpMethod.valueOf(Utils.JSONUtils.getString(json,"method"));
			this.prefixApi =  Utils.JSONUtils.getString(json,"prefixApi");
			this.postApi =  Utils.JSONUtils.getString(json,"postApi");
			this.body =  Utils.JSONUtils.getString(json,"body");
			this.acceptUtf8 =  Utils.JSONUtils.getBoolean(json,"acceptUtf8");
			this.finishURL =  Utils.JSONUtils.getString(json,"finishURL");
		}

		@Override
		public JSONObject paramsToJSON(){
			JSONObject json = new JSONObject();
			Utils.JSONUtils.put(json,"method", method.name());
			Utils.JSONUtils.put(json,"prefixApi", prefixApi);
			Utils.JSONUtils.put(json, "postApi", postApi);
			Utils.JSONUtils.put(json,"body", body);
			Utils.JSONUtils.put(json,"acceptUtf8", acceptUtf8);
			Utils.JSONUtils.put(json,"finishURL", finishURL);
			return json;
		}

		@Override
		protected void execute() {
			Log_Dev.client.i(GLHttpRequestTask.class, "execute", "Appel : " + prefixApi + postApi + " body : " + body);
			// A new request is built on each run, so a task restored from JSON needs nothing
			// beyond its stored fields.
			GLHttpRequest request = new GLHttpRequest(postApi, prefixApi, new httpResponseListenerNew() {
				@Override
				public void onFailed(int code, final String message) {
					String desc = "code : " + code + " // message : " + message;
					Log_Dev.client.w(GLHttpRequestTask.class, "execute.onFailed", "Echec de l'appel api : "+postApi + " : code " + code + " message " + desc);
					if(listener != null){
						listener.onFailed(code, desc);
					}
					// The task ends as failed in every case. The second onEnd flag is true only
					// for the offline and timeout codes, which separates them from refusals by the
					// server.
					if(code == HttpRequestNew.CustomHttpErrorCode.NETWORK_OFFLINE.getErrorCode() || code == HttpRequestNew.CustomHttpErrorCode.TIMEOUT.getErrorCode()) {
                        onEnd(false, true, desc);
					}else{
                        onEnd(false, false, desc);
					}
				}

				@Override
				public void onSuccess(HttpResponseNew result) {
					JSONObject object = result.body;
					Log_Dev.client.d(GLHttpRequestTask.class, "execute.onSuccess", "Resultat de l'appel api de " +postApi + " : " + object.toString());
					if(listener != null){
						listener.onSuccess(result);
					}
					// The task result is the response body as text, passed on after the caller's
					// listener has run; this path also serves 201 and 206.
					onEnd(true, object.toString());
				}
			});
			request.addFinishURL(finishURL);
			// Uses the same configured value for all three timeouts; the plain GLHttpRequest built
			// above has no timeout-key override, so this call is what sets them.
			request.setTimeouts(timeout, timeout, timeout);
			if (method == HttpMethod.POST) HttpRequestNew.executePost(request,body,acceptUtf8);
			if (method == HttpMethod.PUT) HttpRequestNew.executePut(request,body,acceptUtf8);
		}

		public abstract TimeoutKey getKey();
		public abstract TimeoutKey getKeyRepeat();


		private int INTERNAL_ERROR = 500;
	}

	@Override
	protected void buildRequest() {
		super.buildRequest();
	}

	@Override
	public TimeoutKey getKey() {
		// Plain requests have no timeout key. The factory helpers below override this with their
		// service's key, and queued tasks set their timeouts explicitly.
		return null;
	}

	/**
	 * Does not send. It wraps this unsent request, the ticket body and the card data into a
	 * PostTickDegrade task and hands that task to the queue.
	 */
	private void executePostTicketDegrade(final JSONObject datas, String body){
		Queuer.queue(new PostTickDegrade(GLHttpRequestTask.HttpMethod.POST, this, body, true, datas));
    }

	/**
	 * Queued ticket post. The datas field holds PostTicketDatas JSON telling whether the body
	 * already carries the customer id or only a card number that must be resolved first.
	 */
	public static class PostTickDegrade extends GLHttpRequestTask{

		private JSONObject datas;

		/**
		 * Leaves every field for setParams to fill.
		 */
		public PostTickDegrade() {
		}

		private PostTickDegrade(HttpMethod method, GLHttpRequest request, String body, boolean acceptUtf8, JSONObject datas) {
			super(method, request, body, acceptUtf8);
			this.datas = datas;
		}

		@Override
		public void setParams(JSONObject json){
			super.setParams(json);
			this.datas = GetterUtil.getJson(json, "datas");
		}

		@Override
		public JSONObject paramsToJSON(){
			JSONObject json = super.paramsToJSON();
			try {
				// A failed put is only printed; the task JSON is still returned, without datas.
				json.put("datas", datas);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		public TimeoutKey getKey() {
			return TimeoutKey.clm_ticket;
		}

		@Override
		public TimeoutKey getKeyRepeat() {
			return TimeoutKey.clm_ticket_repeat;
		}

		@Override
		protected void prepareRequest(final Queuer.PrepareRequestListener listener) {
			// The card state is re-read from datas on every prepare, so a restored task takes the
			// same path. A formatted body is sent as is. Otherwise the customer is looked up by
			// card number, and the prepare result depends on which lookup callback fires.
			final PostTicketDatas postDatas = new PostTicketDatas(datas);
			if(postDatas.formatted){
				listener.shouldSend(Queuer.PREPARE_RESULT.OK);
			}else {
				GLClientByCarte.get(CommonsCore.getContext(), postDatas.numCarte, null, false, new LMBHttpRequestNew.SearchClientListener() {
					@Override
					public void onDummyClient(Client dummyClient, int typeDest, LMBHttpRequestNew.Origine origine) {
						Log_Dev.client.i(PostTickDegrade.class, "prepareRequest.onDummyClient", "Echec de recherche de client pour la carte n° " + postDatas.numCarte);
						if (PostTickDegrade.this.listener != null) {
							PostTickDegrade.this.listener.onFailed(-1, "");
						}
						// A dummy client from an error origin gives KO, and any other origin gives
						// FATAL. In both cases the caller's listener sees code -1 with an empty
						// message.
						listener.shouldSend(origine == LMBHttpRequestNew.Origine.erreur ? Queuer.PREPARE_RESULT.KO : Queuer.PREPARE_RESULT.FATAL);
					}

					@Override
					public void onNotFound(int typeDest, String message) {
						Log_Dev.client.i(PostTickDegrade.class, "prepareRequest.onNotFound", "Client non trouvé pour la carte n° " + postDatas.numCarte);
						if (PostTickDegrade.this.listener != null) {
							PostTickDegrade.this.listener.onFailed(-1, "");
						}
						// No client for the card ends the task as FATAL, so it is never sent.
						listener.shouldSend(Queuer.PREPARE_RESULT.FATAL);
					}

					@Override
					public void onClientFound(Client lmbClient, boolean isDummy) {
						Log_Dev.client.i(PostTickDegrade.class, "prepareRequest.onClientFound", "Client trouvé pour la carte n° " + postDatas.numCarte + " => nom du client : " + lmbClient.getDisplayableName());
						updateBodyWith(listener, lmbClient);
					}

					@Override
					public void onAfficheMessage(String message) {
						// Only logs; shouldSend is not called from this callback.
						Log_Dev.client.i(PostTickDegrade.class, "prepareRequest.onAfficheMessage", "Message affiché : " + message);
					}
				});
			}
		}

		private void updateBodyWith(Queuer.PrepareRequestListener listener, Client lmbClient) {
			// A customer without an active loyalty account ends the task as FATAL, after the
			// caller is told with code -1.
			if(!lmbClient.hasActiveFidelityAccount()){
				if (PostTickDegrade.this.listener != null) {
					PostTickDegrade.this.listener.onFailed(-1, "");
				}
				listener.shouldSend(Queuer.PREPARE_RESULT.FATAL);
			}else {
				// Inserts the customer's internal ref as clientId and stores the rewritten body in
				// the task, so execute and any later paramsToJSON use the enriched body. Example:
				// a body without clientId and a ref of 42 becomes the same body with clientId 42.
				JSONObject json = GetterUtil.getJson(body);
				String ref_interne = lmbClient.getRef_interne();
				try {
					json.put("clientId", ref_interne);
					this.body = json.toString();
					listener.shouldSend(Queuer.PREPARE_RESULT.OK);
				} catch (JSONException e) {
					if (PostTickDegrade.this.listener != null) {
						PostTickDegrade.this.listener.onFailed(-1, "");
					}
					e.printStackTrace();
					// A JSON failure here gives KO rather than FATAL.
					listener.shouldSend(Queuer.PREPARE_RESULT.KO);
				}
			}
		}
	}

	/**
	 * Loyalty account calls under the /ws/clmloyalty prefix, using the clm_compte_fidelite timeout
	 * key.
	 */
	public static class CompteFidelityRequest {
		private static final String API_CARTE = "/accounts/byidentifier";
		private static final String API_ACCOUNT = "/accounts";

		/**
		 * get maps this status to noCompteFound; every other failure goes to onError with its
		 * code.
		 */
		private static final int NO_ACCOUNT = 404;

		public static final int INACTIF_ACCOUNT = 400;
		/**
		 * Not an HTTP status: get passes this value to onError when the account it found does not
		 * belong to the current enseigne.
		 */
		public static final int INVALID_ENSEIGNE = 666;

		private static GLHttpRequest createFidelityRequest(String api, httpResponseListenerNew responseListener){
			return new GLHttpRequest(api, "/ws/clmloyalty", responseListener) {
                @Override
                public TimeoutKey getKey() {
                    return TimeoutKey.clm_compte_fidelite;
                }
            };
        }

		/**
		 * Creates a loyalty account for an existing client, then saves the client again with the
		 * new account id as a FID support. The CREATE event fires only after that second save
		 * succeeds. The body holds the client's ref_interne, today's date as the enrolment date,
		 * and the card number.
		 */
		public static void create(final GLClient client, String numCarte, final GLClientCompteUpdateListener listener){
			JSONObject data = new JSONObject();
			try {
				data.put("clientId", client.getDataAsString("ref_interne"));
				data.put("enrolmentDate", GLClient.clientDateFormatter.format(Calendar.getInstance().getTime()));
				data.put("identifier", numCarte);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log_Dev.client.i(CompteFidelityRequest.class, "create", "Body : "+ data);
			GLHttpRequest request = createFidelityRequest(API_ACCOUNT, new httpResponseListenerNew() {
				@Override
				public void onFailed(int code, String message) {
					Log_Dev.client.w(CompteFidelityRequest.class, "create.onFailed", "Code : "+code+ " Message : "+message);
					// The description field of the failure body becomes the error text, shown
					// under the title Attention.
					String msgError = GetterUtil.getString(GetterUtil.getJson(message), "description");
					listener.onFieldError("Attention", msgError);
				}
				@Override
				public void onSuccess(HttpResponseNew result) {
					JSONObject response = result.body;
					// Support is set to a one-element array holding a card of type FID whose Value
					// is the id returned by the account creation; this replaces any Support the
					// mapper produced.
					JSONObject jClient = GLClientsMapper.format(client);
					JSONArray array = new JSONArray();
					JSONObject jCard = new JSONObject();
					try {
						jCard.put("Type", "FID");
						String id = GetterUtil.getString(response, "id");
						jCard.put("Value", id);
						array.put(jCard);
						jClient.put("Support", array);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log_Dev.client.i(CompteFidelityRequest.class, "create.onSuccess", "Body : "+ response);
					// Both save success variants end the same way, and the duplication message of
					// the second variant is dropped.
					ClientRequest.save(client, jClient, new ClientRequest.GLClientUpdateListener() {
						@Override
						public void onFieldError(String message, String name) {
							listener.onFieldError(message, name);
						}

						@Override
						public void onSuccess(GLClient client) {
                            client.send(LMBEvent.Type.CREATE);
                            listener.onSuccess(client);
						}

						@Override
						public void onSuccess(GLClient client, String msg) {
                            client.send(LMBEvent.Type.CREATE);
                            listener.onSuccess(client);
						}
					});
				}
			});
			// The query string follows a slash: /?user=<seller pseudo>&channel=L&site=<GL shop
			// ref>.
			request.addFinishURL("/?user="+ VendeurHolder.getInstance().getCurrent().getPseudo())
					.addFinishURL("&channel="+ GL_CHANNEL)
                    .addFinishURL("&site="+MagasinCarac.getRefGL());
			request.executePost(data.toString());
		}

		/**
		 * Reads /accounts/{id}, while getByNumCarte reads /accounts/byidentifier/{card}; both go
		 * through get, so they share its 404 and enseigne handling.
		 */
		public static void getById(String id, GLGetCompteListener listener) {
			get(API_ACCOUNT+"/"+id, listener);
		}

		public static void getByNumCarte(String numCarte, GLGetCompteListener listener){
		    get(API_CARTE + "/" + numCarte, listener);
        }

		/**
		 * Posts to /accounts/{ref}/modifyExceptionDay with today's date in the client format and
		 * the exception day in the GL format; the response body is not read.
		 */
		public static void modifyExceptionDay(String ref_interne_compte_fidelite, Date exceptionDay, final GLExceptionDayListener listener){
			JSONObject body = new JSONObject();
			Utils.JSONUtils.put(body, "date", GLClient.clientDateFormatter.format(Calendar.getInstance().getTime()));
			Utils.JSONUtils.put(body, "exceptionDay", GLClient.glDateFormatter.format(exceptionDay));
			GLHttpRequest request = createFidelityRequest(API_ACCOUNT, new httpResponseListenerNew() {
				@Override
				public void onFailed(int code, String message) {
					System.err.println(code+" "+message);
					listener.onFailed(code, message);
				}

				@Override
				public void onSuccess(HttpResponseNew result) {
					JSONObject jResult = result.body;
					listener.onSuccess();
				}
			});
			request.addFinishURL("/"+ref_interne_compte_fidelite+"/modifyExceptionDay");
			request.executePost(body.toString());

			// Read after executePost, so the logged URL includes the finish URL added above.
			String finalUrl = request.getFinalUrl();
			Log_Dev.client.i(CompteFidelityRequest.class, "modifyExceptionDay", "Url : "+finalUrl+"\nBody : "+body);
		}

		private static void get(String api, final GLGetCompteListener listener){

			Log_Dev.client.d(CompteFidelityRequest.class, "get", "Api : "+api);
			// SeeRecognitionCounter=true is appended to every account read.
			GLHttpRequest request = createFidelityRequest(api+"?SeeRecognitionCounter=true", new httpResponseListenerNew() {
				@Override
				public void onFailed(int code, String message) {
					Log_Dev.client.w(CompteFidelityRequest.class, "get.onFailed", "Code : "+code+ " Message : "+message);
					if(code == NO_ACCOUNT){
						listener.noCompteFound();
					}else{
						listener.onError(code);
					}
				}
				@Override
				public void onSuccess(HttpResponseNew result) {
					JSONObject response = result.body;
					// A successful response still ends in onError with INVALID_ENSEIGNE when the
					// account belongs to another enseigne, so onCompteFound only receives accounts
					// of the current one.
					if(InformationEnseigne.get().isFidelityCompteFromThisEnseigne(response)) {
						GLClient.GLFideliteCompteClient compte = new GLClient.GLFideliteCompteClient(response);
						Log_Dev.client.d(CompteFidelityRequest.class, "get.onSuccess", "Body : " + response);
						listener.onCompteFound(compte);
					}else{
						listener.onError(INVALID_ENSEIGNE);
					}
				}
			});
			request.executeGet();
		}

		public interface GLClientCompteUpdateListener{
			void onSuccess(GLClient client);
			void onFieldError(String message, String name);
		}

		public interface GLGetCompteListener{
			void onCompteFound(GLClient.GLFideliteCompteClient compte);
			void noCompteFound();
			void onError(int code);
		}

		public interface GLExceptionDayListener{
			void onSuccess();
			void onFailed(int code, String message);

		}

		public interface GLPostTicketListener{
			void onSuccess(DetailFidelite.GLDetailFidelite detail);
			void onFailed(int code, String message);
            void onNoAccount();
        }
	}

	/**
	 * Travels with a queued ticket. formatted true means the body already has clientId; false
	 * means numCarte must be resolved to a customer before sending. The JSON keys are formatted
	 * and num_carte.
	 */
	public static class PostTicketDatas {
	    private static final String FORMATTED = "formatted";
	    private static final String NUM_CARTE = "num_carte";

	    boolean formatted = false;
	    String numCarte = "";

	    /**
	     * Used when the client already has an internal ref, so no card number is kept.
	     */
	    public PostTicketDatas(){
	        this.formatted = true;
        }

	    public PostTicketDatas(String numCarte){
	        this.formatted = false;
	        this.numCarte = numCarte;
        }

        public PostTicketDatas(JSONObject json){
            this.formatted = GetterUtil.getBoolean(json, FORMATTED);
            this.numCarte = GetterUtil.getString(json, NUM_CARTE);

        }

        public JSONObject toJson(){
            JSONObject json = new JSONObject();
            try {
                json.put(FORMATTED, formatted);
                json.put(NUM_CARTE, numCarte);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

	public static class PostTicketRequest {

		/**
		 * Shared static pattern with milliseconds and a numeric zone offset, using the device's
		 * default locale; it formats the ticket date.
		 */
		private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());

		/**
		 * Ticket service prefix with the clm_ticket key; the api argument receives only the query
		 * string built in postTicket.
		 */
		private static GLHttpRequest createFidelityRequest(String api, httpResponseListenerNew responseListener){
			return new GLHttpRequest(api, "/ws/enrichmentLoyalty/ticket", responseListener) {
                @Override
                public TimeoutKey getKey() {
                    return TimeoutKey.clm_ticket;
                }
            };
        }

		/**
		 * Envoi du ticket au serveur ClubMyMoovit
		 */
		public static void postTicket(final LMDocument doc, final CompteFidelityRequest.GLPostTicketListener postListener){
			// A client with a non-blank internal ref is sent as is; otherwise the card number is
			// carried so the queued task can look the customer up. The cast requires the
			// document's client to be a GLClient.
			GLClient client = (GLClient) doc.getClient();
			PostTicketDatas datas;
			if(StringUtils.isNotBlank(client.getRef_interne())){
				datas = new PostTicketDatas();
            }else{
                datas = new PostTicketDatas(client.getNum_fidelite());
            }
			final JSONObject postJson = getPostJson(doc);
			// A null post JSON means the validation date could not be parsed. The caller gets -1,
			// and nothing is recorded or queued.
			if (postJson == null) {
				Log_Dev.client.w(PostTicketRequest.class, "postTicket", "Date de validation invalide pour la vente " + GetterUtil.getString(doc.getParams(), "code_barre"));
				postListener.onFailed(-1, "");
				return;
			}
			final JSONObject datasJson = datas.toJson();
			String finalURL = "?user="+ VendeurHolder.getInstance().getCurrent().getPseudo()+"&channel="+GL_CHANNEL+"&site="+MagasinCarac.getRefGL();
			final String body = postJson.toString();

			// The action is recorded on the document before any send and holds the URL, the card
			// data and the ticket fields; an offline failure marks it degraded.
			final LMDocument.ActionLMB actionLMB = new LMDocument.ActionLMB(LMDocument.ActionLMB.Type.GL_TICKET_POST);
			actionLMB.addParam("url", finalURL);
			actionLMB.addParams(datasJson);
			actionLMB.addParams(postJson);
			doc.addActionLMB(actionLMB);

			Log_Dev.client.i(PostTickDegrade.class, "PostTickDegrade", "Post d'un ticket de la vente " + GetterUtil.getString(doc.getParams(), "code_barre") + " vers le service fidelite des GL");

			// The listener below becomes the queued task's listener, so it also receives the -1
			// failures raised while the task resolves the card number.
			createFidelityRequest(finalURL, new httpResponseListenerNew() {
				@Override
				public void onFailed(int code, String message) {

				    // Only the offline code marks the action degraded; timeouts and server errors
				    // are only reported to the caller.
				    if(code == HttpRequestNew.CustomHttpErrorCode.NETWORK_OFFLINE.getErrorCode()){
				    	doc.setActionDegrade(actionLMB);
				    }

					postListener.onFailed(code, message);
				}

				@Override
				public void onSuccess(HttpResponseNew result) {
					JSONObject response = result.body;
					postListener.onSuccess(DetailFidelite.GLDetailFidelite.fromMoovitApi(response));
				}
			}).executePostTicketDegrade(datasJson, body);
		}

		/**
		 * Formatage de l'objet {@link LMDocument} pour envoi au serveur ClubMyMoovit
		 */
		private static JSONObject getPostJson(LMDocument doc) {
			// Returns null only when date_validation cannot be parsed. A JSONException keeps the
			// fields written so far and still returns the object.
			JSONObject object = new JSONObject();
			try {

				Date date = null;
				DateFormat formaterFrom = LMBDateFormatters.getFormatterForRequest();
				date = formaterFrom.parse(doc.getDataAsString("date_validation"));
				object.put("date", formatter.format(date));
				object.put("ticketId", doc.getData("code_barre"));

				//valeur total TTC du ticket
				object.put("value", doc.getDataAsBigDecimal("montant_ttc"));

				//client
				object.put("clientId", GetterUtil.getLong(doc.getClient().getRef_interne()));

				//Les coupons utilisés sont les bons d'achat présents dans les règlements
				JSONArray couponsToUse = new JSONArray();
				// Each payment that has a num_bon_achat extra adds that voucher number, in payment
				// order.
				for (Reglement reglement : doc.getReglements().getList()) {
					if(reglement.hasExtra("num_bon_achat")) {
						couponsToUse.put(reglement.getExtra("num_bon_achat"));
					}
				}
				object.put("couponsToUse", couponsToUse);

				//Les lignes d'articles
				JSONArray lines = new JSONArray();
				List contentList = doc.getContentList();

				/*------------------- Gestion des retours  -------------------------*/
				if(doc instanceof LMBVente && ((LMBVente)doc).hasDocLineRetour(false)){
					// The refund block takes the origin barcode of the first return line that has
					// one, then stops. Without such a line no refund key is written, and
					// couponsToRefund is always an empty array.
					JSONObject refundJSonObject = new JSONObject();
					for (LMBDocLineVente doocline : (List<LMBDocLineVente>) doc.getContentList()) {
						if (doocline.isRetour()){
							String firstCodeBarreVenteOrigine = doocline.getDetailsQte().getFirstCodeBarreVenteOrigine();
							if(StringUtils.isNotBlank(firstCodeBarreVenteOrigine)){
								refundJSonObject.put("ticketId", firstCodeBarreVenteOrigine);
								break;
							}
						}
					}
					if (refundJSonObject.length() > 0) {
						refundJSonObject.put("couponsToRefund",  new JSONArray());

						object.put("refund", refundJSonObject);
					}
				}

				// Each line carries the article group JSON with a code, the quantity, the paid
				// value as an absolute value, and the tax computed from the signed paid amount and
				// the VAT rate. It also carries the value before discounts and the discounts.
				for(LMBDocLineStandard line : (List<LMBDocLineStandard>) contentList){
					
					JSONObject jLine = new JSONObject();

					//Les données articles -> regroupement GL de l'article
					JSONObject article = line.getArticle().getCategJson();
					String codeBarre = line.getArticle().getCodeBarre();
					if(StringUtils.isBlank(codeBarre)){
						//Certains articles n'ont pas de code barre, on envoie une valeur par défaut
						codeBarre = "1";
					}
					article.put("code", codeBarre);
					jLine.put("article", article);

					//La quantité d'articles
					jLine.put("quantity", line.getQuantity());

					//Le prix payé par l'utilisateur après toutes remises
					jLine.put("paidValue", line.getMontantTtcWithGlobale().abs());

					//Le montant TVA
					jLine.put("taxValue", Maths.getMontantTVABaseTTC(line.getMontantTtcWithGlobale(), line.getTva()));

					//Le prix payé par l'utilisateur avant toutes remises
					jLine.put("originalValue", line.getMontantTtcSansRemise());

					//Les remises
					JSONObject discounts = new JSONObject();
					try {
						// Unit, line and multi-line discounts are keyed by discount code, with 43
						// for a blank code; when two discounts share a code only the last value is
						// kept. Any exception leaves discounts with the entries added before it.
						List<Remise> remises = line.getRemises(RemiseInstanceType.unitaire, RemiseInstanceType.ligne, RemiseInstanceType.multilignes);
						for(Remise remise : remises){
							String s = remise.getCodeRemise();
							if (StringUtils.isBlank(s)){
								s = "43";
							}
							discounts.put(s, remise.getValue());
						}
					} catch (Exception e) {}

					jLine.put("discounts", discounts);
					lines.put(jLine);
				}

				object.put("lines", lines);

				//Les paiements
				JSONObject payments = new JSONObject();
				try {
					// Payments are summed per GL payment id: two payments of 10 and 5 with the
					// same id give one entry of 15.
					for (Reglement reglement : doc.getReglements().getList()) {
					    if(payments.has(reglement.getReglementIdGL())){
                            BigDecimal gl = GetterUtil.getBigDecimal(payments, reglement.getReglementIdGL(), BigDecimal.ZERO);
                            payments.put(reglement.getReglementIdGL(), gl.add(reglement.getAmount()));
                        }else {
                            payments.put(reglement.getReglementIdGL(), reglement.getAmount());
                        }
					}
				}catch (Exception e){}

				object.put("payment", payments);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}
			return object;
		}
	}

	/**
	 * Article search on the GraphQL endpoint: always a POST with an empty endpoint part and the
	 * socle timeout key.
	 */
	public static class ArticleRequest{

		private static final String PREFIX_API = "/ws/bffPos/graphql";
        private static final String CONTEXT = "context";

        private static final String TENANT = "tenant";
        private static final String SUBTENANT = "subtenant";
        private static final String CHANNEL = "channel";
        private static final String LOCALE = "locale";

        private static final String VARIABLES = "variables";
        private static final String QUERY = "query";
        /**
         * Asks for ean13 and purchased-article data with offers, stocks and prices, plus any
         * errors; the result is handed to ArticleSocle.parseArticles.
         */
        private static final String QUERY_VALUE = "query($filters:FiltersInput,$context:ContextInput!){searchArticles(filters:$filters,context:$context){products{article{ean13,purchasedArticles{uga,ugp,purchasedGroup{code,label},purchasedFamily{code,label},purchasedSubFamily {code,label},offers{creationDate,customerType,description,endDate,lastUpdateDate,tenant,subtenant,channel,startDate,article{uga,discountable,status},stocks{location {code,name,type},quantity},price{currencyUid,unitPrice,finalPrice,discountPercent,type,unitDiscount,vat{code,externalPosCode,rate},operation{accountingCode,code,label}}}}}},errors {code, message}}}";

        private static final String FILTERS = "filters";
        private static final String PAGINATION = "pagination";
        private static final String OFFSET = "offset";
        private static final String LIMIT = "limit";
        /**
         * Same key text as QUERY, but used inside filters to hold the criterion block.
         */
        private static final String QUERY_WITH_PAGINATION = "query";
        private static final String CRITERION = "criterion";
        private static final String OPERATOR = "operator";
        private static final String SELECTOR = "selector";
        private static final String VALUES = "values";

        private static GLHttpRequest createArticleRequest(httpResponseListenerNew responseListener){
			return new GLHttpRequest("", PREFIX_API, responseListener) {
                @Override
                public TimeoutKey getKey() {
                    return TimeoutKey.socle;
                }
            };
        }

		/**
		 * Searches by ean13 first. An empty result triggers a second search with the same code as
		 * uga, and that result, empty or not, goes straight to the caller. An error on the first
		 * search is passed on without trying uga.
		 */
		public static void get(final String code, final GetArticleListener listener){
			get(code, "ean13", new GetArticleListener() {
				@Override
				protected void onFound(List<? extends LMBArticle> articles) {
					if(!articles.isEmpty()){
						listener.onFound(articles);
					}else{
						ArticleRequest.get(code, "uga", listener);
					}
				}

				@Override
				protected void onError(String msg) {
					listener.onError(msg);
				}
			});
		}

		/**
		 * The body holds the query text plus variables. filters.query.criterion is EQUAL on the
		 * selector with a one-value array, and pagination is offset 0 with limit 50, so a search
		 * returns at most 50 articles. The context gives the enseigne ref as tenant, the GL shop
		 * ref as subtenant, channel pos and locale fr-FR.
		 */
		private static void get(String value, String selector, final GetArticleListener listener){

		    GLHttpRequest request = createArticleRequest(listener);
			JSONObject body = new JSONObject();
			Utils.JSONUtils.put(body, QUERY, QUERY_VALUE);
			JSONObject variables = new JSONObject();
				JSONObject filters = new JSONObject();
					JSONObject query = new JSONObject();
						JSONObject criterion = new JSONObject();
							Utils.JSONUtils.put(criterion, OPERATOR, "EQUAL");
							Utils.JSONUtils.put(criterion, SELECTOR, selector);
							JSONArray values = new JSONArray();
							Utils.JSONUtils.put(values, value);
						Utils.JSONUtils.put(criterion, VALUES, values);
					Utils.JSONUtils.put(query, CRITERION, criterion);
				Utils.JSONUtils.put(filters, QUERY_WITH_PAGINATION, query);
					JSONObject pagination = new JSONObject();
					Utils.JSONUtils.put(pagination, OFFSET, 0);
					Utils.JSONUtils.put(pagination, LIMIT, 50);
					Utils.JSONUtils.put(filters, PAGINATION, pagination);
				Utils.JSONUtils.put(variables, FILTERS, filters);
				JSONObject context = new JSONObject();
					Utils.JSONUtils.put(context, TENANT, InformationEnseigne.get().getRefInterne());
					Utils.JSONUtils.put(context, SUBTENANT, MagasinCarac.getRefGL());
					Utils.JSONUtils.put(context, CHANNEL, "pos");
					Utils.JSONUtils.put(context, LOCALE, "fr-FR");
				Utils.JSONUtils.put(variables, CONTEXT, context);
			Utils.JSONUtils.put(body, VARIABLES, variables);
			request.executePost(body.toString());
		}

		public static abstract class GetArticleListener implements httpResponseListenerNew {

			@Override
			public void onFailed(int code, String message) {
				// When the error body parses to JSON with keys, the caller gets its description,
				// then its message, then empty text; otherwise the raw message is passed on.
				JSONObject r = GetterUtil.getJson(message);
				if (r.length() > 0) {
					message = GetterUtil.getString(r, "description");
					if (StringUtils.isBlank(message)) {
						message = GetterUtil.getString(r, "message");
					}
					if (StringUtils.isBlank(message)) {
						message = "";
					}
					Log_Dev.api.w(ClientRequest.GetClientListener.class, "onFailed", r.toString());
					onError(message);
				} else {
					onError(message);
				}
			}

			@Override
			public void onSuccess(HttpResponseNew result) {
				JSONObject jResult = result.body;
				Log_Dev.article.i(GLHttpRequest.class, "doSearch", "Retour : " + jResult);
				// Only 200 is parsed. 201 and 206, also accepted as success, yield an empty list,
				// which for get(code) triggers the uga retry.
				if (result.code == HttpURLConnection.HTTP_OK) {
					onSuccess(jResult);
				} else {
					onFound(new ArrayList<>());
				}
			}

			private void onSuccess(JSONObject jResult) {
				List<ArticleSocle> articles = ArticleSocle.parseArticles(jResult);
				Log_Dev.article.i(GLHttpRequest.class, "doSearch", articles.size() + " articles trouvé sur Socle");
				onFound(articles);
			}

			protected abstract void onError(String msg);

			protected abstract void onFound(List<? extends LMBArticle> articles);
		}
	}

    /**
     * Customer calls under /ws/socli/v2/customer with the socle timeout key. Every search adds the
     * enseigne filter and asks for at most SEARCH_LIMIT results.
     */
    public static class ClientRequest {
        private static final String ADVANCED = "advanced";
        private static final String SEARCH = "search";
        private static final String SIMPLE = "simple";
        private static final String FILTERS = "filters";
        private static final String PHONETIC = "phonetic";
        private static final String SIZE = "size";

        private static final int SEARCH_LIMIT = 100;

        private static GLHttpRequest createClientRequest(String finishUrl, httpResponseListenerNew responseListener){
			return new GLHttpRequest( finishUrl, "/ws/socli/v2/customer", responseListener) {
                @Override
                public TimeoutKey getKey() {
                    return TimeoutKey.socle;
                }
            };
        }

        public static void get(String ref_interne, final GetClientListener listener) {
            get(ref_interne, false, listener);
        }

		/**
		 * GET /{ref}; the background flag is passed to responseInBackground before the call.
		 */
		public static void get(String ref_interne, boolean backgroundResponse, final GetClientListener listener) {

		    GLHttpRequest request = createClientRequest("/"+ref_interne, listener);
            request.responseInBackground(backgroundResponse);
			request.executeGet();
		}

		/**
		 * A name-only search routed through searchAdvanced to the /search endpoint.
		 */
		public static void search(final SearchClientListener listener, String nom) {
			HashMap<String, String> search = new HashMap<>();
			search.put("nom", nom);
			searchAdvanced(listener, search, true);
		}


		/* Recherche simple */
		public static void searchSimple(final SearchClientListener listener, String nom) {
			// Non-phonetic text search of the name over Nom and Prenom, posted to the service root
			// rather than to /search.
			JSONObject postJson = new JSONObject();
			try {
				JSONObject search = new JSONObject();
				search.put(PHONETIC, false);
				search.put(SIMPLE, getJSONforSimpleSearch(nom));
				postJson.put(SIZE, SEARCH_LIMIT);
				postJson.put(SEARCH, search);
				postJson.put(FILTERS, getClientTypeFilter());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			GLHttpRequest request = createClientRequest("", listener);
			request.executePost(postJson.toString());
		}

		/**
		 * When our is true the request goes to /search; false posts to the service root. Only the
		 * criteria present in the map are sent.
		 */
		public static void searchAdvanced(final SearchClientListener listener, HashMap<String, String> multiCriteria, boolean our) {
			JSONObject postJson = new JSONObject();
			try {
				JSONObject search = new JSONObject();
				search.put(PHONETIC, false);
				search.put(ADVANCED, formatForSearch(multiCriteria));
				postJson.put(SIZE, SEARCH_LIMIT);
				postJson.put(SEARCH, search);
				postJson.put(FILTERS, getClientTypeFilter());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			GLHttpRequest request = createClientRequest(our ? "/search" : "", listener);
			request.executePost(postJson.toString());
		}

		/* Recherche par identifiant client */
		public static void searchAdvancedByID(final SearchClientListener listener, String id) {
			// Phonetic is on and the advanced block is empty, so the customer is selected only by
			// an ID terms filter added beside the enseigne filter.
			JSONObject postJson = new JSONObject();
			try {
				JSONObject search = new JSONObject();
				search.put(PHONETIC, true);
				search.put(ADVANCED, new JSONObject());
				postJson.put(SIZE, SEARCH_LIMIT);
				postJson.put(SEARCH, search);
				JSONObject filters = getClientTypeFilter();
				JSONObject idFilter = new JSONObject();
				try {
					JSONArray attributes = new JSONArray();
					attributes.put(id);
					idFilter.put("attributes", attributes);
					idFilter.put("type", "terms");
					filters.put("ID", idFilter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				postJson.put(FILTERS, filters);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			GLHttpRequest request = createClientRequest("/search", listener);
			request.executePost(postJson.toString());
		}

        /**
         * Maps the client to the socle JSON, then saves it; account creation calls the private
         * overload directly with an enriched JSON.
         */
        public static void save(GLClient glClient, GLClientUpdateListener updateListener) {
            JSONObject json = GLClientsMapper.format(glClient);
            save(glClient, json, updateListener);
        }

        private static void save(final GLClient glClient, JSONObject json, final GLClientUpdateListener updateListener){
		    // Captured for the error and duplication messages built in the callbacks.
		    final Context context = CommonsCore.getContext();

			//Mise à jour si le client a déjà une référence, création sinon
			String ref = glClient.getRef_interne();
			String api = "";
			// A blank ref means creation with a PUT to the service root; otherwise the PUT goes to
			// /{ref}/update.
			if(StringUtils.isNotBlank(ref)) {
				api = "/" + ref + "/update";
			}

			Log_Dev.client.i(GLHttpRequest.class, "save", "Creation/Modification d'un client GL : "+glClient.getDisplayableName());
			Log_Dev.client.d(GLHttpRequest.class, "save", "Body de l'api PUT CLIENT GL : "+json);
			GLHttpRequest request = createClientRequest(api, new httpResponseListenerNew() {
				@Override
				public void onFailed(int code, String message) {
					Log_Dev.client.w(GLHttpRequest.class, "save", "Creation/Modification KO, code : "+code+" message : "+message);
					JSONObject json
							= GetterUtil.getJson(message);
					switch (code) {
						// On 400 the first errors entry's description becomes the field text and
						// the top description becomes the message; with no field text the
						// description moves into it. Example: description X with an empty errors
						// array makes getJSONObject throw, so the result is onFieldError("", "X").
						case HttpURLConnection.HTTP_BAD_REQUEST: {
							String desc = GetterUtil.getString(json, "description");
							JSONArray errors = GetterUtil.getJsonArray(json, "errors");
							String champs = "";
							try {
								JSONObject oChamps = errors.getJSONObject(0);
								champs = GetterUtil.getString(oChamps, "description");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (champs.isEmpty() && !desc.isEmpty()) {
								champs = desc;
								desc = "";
							}
							updateListener.onFieldError(desc, champs);
							break;
						}
						case 8: //timeout
							// The configured socle timeout is inserted into the message.
							int timeoutMS = ConfigAPK.getTimeout(TimeoutKey.socle);
							updateListener.onFieldError(context.getString(R.string.warning), context.getString(R.string.impossible_save_client_socle_timeout_, timeoutMS));
							break;
						default:
							updateListener.onFieldError(context.getString(R.string.warning), context.getString(R.string.impossible_save_client_error_socle_code_, code));
							break;
					}
				}
				@Override
				public void onSuccess(HttpResponseNew successReponse) {
					Log_Dev.client.i(GLHttpRequest.class, "save", "Creation/Modification OK, code : "+successReponse.code);
					GLClientFactory.get(successReponse.body, new GLClientFactory.ClientLoaderListener() {
						@Override
						public void onClientLoaded(GLClient client) {
							Log_Dev.client.i(GLHttpRequest.class, "save", "Client récupéré, code : "+successReponse.code);
							// A 206 is sent to manageDuplication, whose output_code chooses the
							// message passed along with the client.
							if(successReponse.code == HttpURLConnection.HTTP_PARTIAL){
								JSONObject response = successReponse.body;
								manageDuplication(client, response);
							}else{
                                updateListener.onSuccess(client);
                            }
						}
					});
				}

				private void manageDuplication(GLClient client, JSONObject response){
					String code = GetterUtil.getString(response, "output_code");
					String msg;
					try {
						// output_code must equal an enum name exactly; an unmatched code gives the
						// fiche_pas_prise_en_compte message.
						DuplicationErrors duplicationError = DuplicationErrors.valueOf(code);
						msg = context.getString(duplicationError.resMsg);
					} catch (IllegalArgumentException e) {
						msg = context.getString(R.string.fiche_pas_prise_en_compte);
					}
                    updateListener.onSuccess(client, msg);
                }

			});
			// Both creation and update use PUT.
			request.executePut(json.toString());
		}

		public interface GLClientUpdateListener{
			void onSuccess(GLClient client);
			void onSuccess(GLClient client, String msg);
			void onFieldError(String errorMsg, String errors);
		}

		/**
		 * Search failures reach onError with no code or message; results are built by
		 * GLClientFactory before onFound is called.
		 */
		public static abstract class SearchClientListener implements httpResponseListenerNew{
			@Override
			public void onFailed(int code, String message) {
				Log_Dev.client.w(GLHttpRequest.class, "SearchClientListener.onFailed", "Erreur lors de l'appel de recherche de client code : "+code+ " message : "+message);
				onError();
			}

			@Override
			public void onSuccess(HttpResponseNew result) {
				JSONObject response = result.body;
				GLClientFactory.getClients(response, new GLClientFactory.getClientsListener() {
					@Override
					public void result(List<GLClient> GLClientList) {
						onFound(GLClientList);
					}
				});
			}
			
			protected abstract void onFound(List<GLClient> GLClientList);
			protected abstract void onError();
		}

		public static abstract class GetClientListener implements httpResponseListenerNew{

			@Override
			public void onFailed(int code, String message) {
				// Same fallback as the article listener: description, then message, then empty
				// text when the body is JSON; otherwise the raw message.
				JSONObject r = GetterUtil.getJson(message);
				if (r.length() > 0) {
					String msg = GetterUtil.getString(r, "description");
					if (msg == null) {
						msg = GetterUtil.getString(r, "message");
					}
					if (msg == null) {
						Log_Dev.api.w(GetClientListener.class, "onFailed", "Le JSON a changé de format : " + message);
						msg = "";
					}
					onError(code, msg);
				} else {
					onError(code, message);
				}
			}

			@Override
			public void onSuccess(HttpResponseNew result) {
				// Only 200 builds a client; other accepted success codes such as 201 or 206 go to
				// onNotFound with that code.
				if(result.code == HttpURLConnection.HTTP_OK) {
					final JSONObject jResult = result.body;
					GLClientFactory.get(jResult, new GLClientFactory.ClientLoaderListener() {
						@Override
						public void onClientLoaded(GLClient client) {
							Log_Dev.client.i(GLHttpRequest.class, "onSuccess", "Récupération d'un client GL : "+client.getDisplayableName());
							Log_Dev.client.d(GLHttpRequest.class, "onSuccess", "Body recu de l'API GET CLIENT GL : "+jResult);
							onFound(client);
						}
					});
				}else{
					onNotFound(result.code);
				}
			}

			protected abstract void onFound(GLClient client);
			protected abstract void onNotFound(int code);
			protected abstract void onError(int code, String msg);
		}

		/**
		 * Limits results to people of the current enseigne with a terms filter keyed
		 * EnseignePersonne; searchAdvancedByID adds its ID filter to the object returned here.
		 */
		private static JSONObject getClientTypeFilter(){
			JSONObject filter = new JSONObject();
			JSONObject enseignePersonneTypeFilter = new JSONObject();
			try {
				JSONArray attributes = new JSONArray();
				attributes.put(InformationEnseigne.get().getRefInterne());
				enseignePersonneTypeFilter.put("attributes", attributes);
				enseignePersonneTypeFilter.put("type", "terms");
				filter.put("EnseignePersonne", enseignePersonneTypeFilter);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return filter;
		}

		/* Gestion des recherches */
		private static JSONObject getJSONforSimpleSearch(String value){
			JSONObject jSimpleSearch = new JSONObject();
			try {
				JSONArray aFields = new JSONArray();
				aFields.put("Nom");
				aFields.put("Prenom");
				jSimpleSearch.put("text", value);
				jSimpleSearch.put("fields", aFields);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jSimpleSearch;
		}

		/**
		 * Maps lower-case criteria keys to the service's field names, and absent keys are skipped.
		 * When cp or ville is present both are put, but org.json's put with a null value removes
		 * the key, so only the one given is sent.
		 */
		private static JSONObject formatForSearch(HashMap<String, String> values){
			JSONObject object = new JSONObject();
			try {
				if(values.containsKey("nom")) {
					object.put("Nom", values.get("nom"));
				}
				if(values.containsKey("prenom")) {
					object.put("Prenom", values.get("prenom"));
				}
				if(values.containsKey("mail")) {
					object.put("Mail", values.get("mail"));
				}
				if(values.containsKey("tel1")) {

					object.put("NumTel", values.get("tel1"));
				}
				if(values.containsKey("ville") || values.containsKey("cp")) {
					JSONObject codePostal = new JSONObject();
					codePostal.put("CodePostal", values.get("cp"));
					codePostal.put("Ville", values.get("ville"));
					object.put("CodePostal", values.get("cp"));
					object.put("Ville", values.get("ville"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return object;
		}

		/**
		 * Constant names must match the service's output_code values; PARTIAL_MAIL and
		 * PARTIAL_EMAIL show the same message.
		 */
		enum DuplicationErrors{
			Warning (R.string.fiche_personne_partiellement_prise_en_compte),
			PARTIAL_PHONE (R.string.tel_deja_present_autre_fiche),
			PARTIAL_MAIL (R.string.email_deja_present_autre_fiche),
			PARTIAL_EMAIL (R.string.email_deja_present_autre_fiche),
			PARTIAL_MAIL_PHONE (R.string.email_tel_deja_present_autre_fiche);

			int resMsg;
			DuplicationErrors(int resMsg){
				this.resMsg = resMsg;
			}
		}
	}

	/**
	 * Tax-free slip check for a sale, under /ws/taxfreeCreation with the detaxe timeout key.
	 */
	public static class TaxFreeRequest {
		private static final String API = "/taxfreecreation/ticket";
		private static final String PREFIX_API = "/ws/taxfreeCreation";

		private static final String LIBELLE_STATUT_BVE = "libelleStatutBVE";
		private static final String BVE_ANNULABLE = "bveAnnulable";
		private static final String ID_BVE = "idBVE";

		private static final int ERROR_BVE_INEXISTANT = 404;


		/**
		 * Any failure, including a missing slip, lets the return go ahead with an empty message.
		 * On success the slip's id and status form the message, and go equals bveAnnulable; when
		 * it is false, the message is prefixed with the retour_non_possible text.
		 */
		public static void controle(final LMBVente vente, final Accept accept){
		    Context context = CommonsCore.getContext();

			String api = API + "/" + vente.getCodeBarre();
			GLHttpRequest request = new GLHttpRequest(api, PREFIX_API, new httpResponseListenerNew() {
				@Override
				public void onFailed(int code, String message) {
					accept.accept(true, "");
				}

				@Override
				public void onSuccess(HttpResponseNew result) {
					JSONObject response = result.body;
					String idBVE = GetterUtil.getString(response, ID_BVE);
					String libelleBVE = GetterUtil.getString(response, LIBELLE_STATUT_BVE);
					boolean bveAnnulable = GetterUtil.getBoolean(response, BVE_ANNULABLE);
					String message = context.getString(R.string.bordereau_detaxe_num_statut_, idBVE, libelleBVE);
					if (!bveAnnulable) {
						message = context.getString(R.string.retour_non_possible) + " / "+message;
					}
					accept.accept(bveAnnulable, message);
				}
			}) {
				@Override
				public TimeoutKey getKey() {
					return TimeoutKey.detaxe;
				}

				@Override
				protected JSONObject getJSONObject(String result) {
					//Relecture de l'identifiant via fastjson pour le conserver sous forme de chaîne
					com.alibaba.fastjson.JSONObject myJson = JSON.parseObject(result);
					String idBVE = myJson.getString(ID_BVE);
					// The rest of the body goes through fastjson's text and back to org.json, then
					// the id is written back as text over whatever that conversion produced.
					JSONObject jResult = GetterUtil.getJson(myJson.toString());
					Utils.JSONUtils.put(jResult, ID_BVE, idBVE);

					return jResult;
				}
			};

			request.executeGet();
		}

		public interface Accept{
			void accept(boolean go, String msg);
		}
	}

    /**
     * Order lookups on the OMS API. These requests extend GLSigninRequest directly, so they do not
     * get the 201 and 206 success codes; each one adds 204 instead.
     */
    public static class OMS {
        private static final boolean bouchon = false;

        public static void getClientCommandes(String ref_interne, Date debut, Date fin, final OMS_Commandes_listener listener){
            Log_Dev.ccm.i(OMSHttpRequest.class, "getClientCommandes", "Récupération des commandes du client : " + ref_interne );
			// Before the query is built, the range is widened to the first hour of the start day
			// and the last hour of the end day.
			OMSHttpRequest request = OMSHttpRequest.getCommandesClients(ref_interne, DateUtils.getDateAtFirstHourOfDay(debut), DateUtils.getDateAtLastHourOfDay(fin), new httpResponseListenerNew() {
				@Override
				public void onFailed(int code, String message) {
					Log_Dev.ccm.w(OMSHttpRequest.class, "getClientCommandes", "Echec lors de l'appel OMS, code : " + code + " message : " + message);
					listener.onFail(code, message);
				}

				@Override
				public void onSuccess(HttpResponseNew response) {
					List<GLClientCommande> result = GLClientCommande.getListFromJSON(response.body);
					Log_Dev.ccm.i(OMSHttpRequest.class, "getClientCommandes", "Récupération de " + result.size() + " commandes : ");
					listener.loadedCommandes(result);
				}
			});
			// 204 counts as success, so an empty reply reaches onSuccess, which passes on whatever
			// list getListFromJSON builds from it.
			request.addAcceptedSuccessCode(HttpURLConnection.HTTP_NO_CONTENT);
			request.executeGet();
        }

        public static void getCommande(String ref, final OMS_Commande_listener listener){
            Log_Dev.ccm.i(OMSHttpRequest.class, "getCommande", "Récupération des commandes de ref : " + ref);
			OMSHttpRequest request = OMSHttpRequest.getCommande(ref, new httpResponseListenerNew() {
				@Override
				public void onFailed(int code, String message) {
					Log_Dev.ccm.w(OMSHttpRequest.class, "getCommande", "Echec lors de l'appel OMS, code : " + code + " message : " + message);
					listener.onFail();
				}

				@Override
				public void onSuccess(HttpResponseNew response) {
					onReceivedBody(response.body);
				}

				private void onReceivedBody(JSONObject response) {
					List<GLClientCommande> commande = GLClientCommande.getListFromJSON(response);
					Log_Dev.ccm.i(OMSHttpRequest.class, "getCommande", "Récupération de " + commande.size() + " commandes");
					// Only the first order of the result is returned; an empty result means
					// onFail.
					if (!commande.isEmpty()) {

						listener.loadedCommande(commande.get(0));
					} else {
						listener.onFail();
					}
				}
			});
			request.addAcceptedSuccessCode(HttpURLConnection.HTTP_NO_CONTENT);
			request.executeGet();
        }

        public interface OMS_Commandes_listener{
            void loadedCommandes(List<GLClientCommande> commandes);
            void onFail(int code, String message);
        }

        public interface OMS_Commande_listener{
            void loadedCommande(GLClientCommande commande);
            void onFail();
        }

		private static class OMSHttpRequest extends GLSigninRequest {

			private static final String PREFIX_API = "/ws/omsapi";
			private static final String SUFFIX_DETAIL_COMMANDE = "code==";
			private static final String SUFFIX_COMMANDES_CLIENTS = "customer.customerIdRef==";
			private static final String PARAM_DATE_TO = ";creationDate=lt=";
			private static final String PARAM_DATE_FROM = ";creationDate=gt=";
			private static final String PARAM_SIZE = "&size=";
			/**
			 * Query endpoint for commercial orders; the finish URL is the q expression appended
			 * after q=.
			 */
			private static final String api = "/rest/v1/orders/query?type=COMMERCIAL&q=";

			private OMSHttpRequest(String finishURL, httpResponseListenerNew responseListener) {
				super(ConfigAPK.getServeurConfig(ConfigAPK.Key.serveur_gl).getURL(), api + finishURL, PREFIX_API, responseListener);
			}

			static OMSHttpRequest getCommande(String ref, httpResponseListenerNew responseListener) {
				String finishUrl = SUFFIX_DETAIL_COMMANDE + ref;
				return new OMSHttpRequest(finishUrl, responseListener);
			}

			static OMSHttpRequest getCommandesClients(String ref_interne, Date from, Date to, httpResponseListenerNew responseListener) {
				// Builds
				// customer.customerIdRef==<ref>;creationDate=gt=<from>;creationDate=lt=<to>&size=100,
				// so a lookup returns at most 100 orders.
				String finishUrl = SUFFIX_COMMANDES_CLIENTS + ref_interne + PARAM_DATE_FROM + formatter.format(from.toInstant()) + PARAM_DATE_TO + formatter.format(to.toInstant()) + PARAM_SIZE + 100;
				return new OMSHttpRequest(finishUrl, responseListener);
			}

			/**
			 * Formats instants as local date-time in the system default zone, without an offset.
			 */
			static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.FRANCE).withZone(ZoneId.systemDefault());

			@Override
			public TimeoutKey getKey() {
				return TimeoutKey.oms;
			}
		}
    }


}
