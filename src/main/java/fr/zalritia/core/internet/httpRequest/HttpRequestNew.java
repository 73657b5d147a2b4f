/*
 * Sends one HTTP call with OkHttp. execute stores the method, body and suffix, sets finalUrl to
 * url + prefixApi + api, and lets buildRequest add headers and query parameters. It then builds a
 * JSON, multipart or bodiless request and runs it on a new thread. deliver calls onSuccess or
 * onFailed on the main thread or, after responseInBackground, on the thread that produced the
 * result. All instances share one lazily built OkHttpClient, which is derived per request when
 * timeouts or redirect handling differ.
 */
package fr.zalritia.core.internet.httpRequest;

import android.os.Handler;
import android.os.Looper;

import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.api.utils.HttpMethods;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.sending.CountingRequestBody;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Requête HTTP vers url + prefixApi + api. Chaque execute envoie la requête sur un thread à part;
 * le listener reçoit onSuccess quand le code est accepté (200, plus ceux ajoutés), onFailed sinon.
 * La réponse est rendue sur le thread principal, sauf après responseInBackground().
 * Les sous-classes complètent finalUrl et les en-têtes dans buildRequest().
 */
public class HttpRequestNew {

	/**
	 * Codes d'erreur propres à l'application, passés à onFailed quand aucune réponse HTTP n'arrive.
	 */
	public enum CustomHttpErrorCode {
		/**
		 * Passed to onFailed as the code when there is no HTTP status: 7 for an I/O failure or a
		 * URL that OkHttp rejects, 8 for an interrupted or timed-out call.
		 */
		NETWORK_OFFLINE(7),
		TIMEOUT(8),
		UNKNOWN(9);

		public final int errorCode;

		CustomHttpErrorCode(int errorCode) {
			this.errorCode = errorCode;
		}

		public int getErrorCode() {
			return errorCode;
		}
	}

	public enum ResponseType {
		JSONOBJECT,
		JSONARRAY
	}

	/**
	 * Static, so every instance shares it; buildClient creates it on the first execute unless a
	 * subclass overrides getClient and setOkClient.
	 */
	private static OkHttpClient okClient;

	protected String url;
	protected String prefixApi;
	protected String api;
	protected String finalUrl;
	protected String body = "";
	protected long timestamp;
	protected HttpMethods.OkMethod method = HttpMethods.GET;
	protected httpResponseListenerNew responseListener;
	protected JSONObject jsonParams = new JSONObject();
	protected Map<String, String> headers = new LinkedHashMap<>();
	/**
	 * Starts with 200 from the constructor; any other status, 201 included, goes to onFailed
	 * unless added with addAcceptedSuccessCode.
	 */
	protected Set<Integer> acceptedCodes = new HashSet<>();
	protected boolean acceptUtf8 = false;
	private ResponseType responseType = ResponseType.JSONOBJECT;
	private String refSign;
	private final Map<String, String> formParts = new LinkedHashMap<>();
	private final Map<String, RequestBody> files = new LinkedHashMap<>();
	private final Map<String, String> fileNames = new LinkedHashMap<>();
	private boolean inBackground = false;
	private boolean followRedirects = true;
	/**
	 * In seconds; 0 keeps the shared client's own value for that timeout.
	 */
	private int connectTimeout = 0, readTimeout = 0, writeTimeout = 0;

	public HttpRequestNew(String url, String prefixApi, String api) {
		this(url, prefixApi, api, null);
	}

	public HttpRequestNew(String url, String prefixApi, String api, httpResponseListenerNew responseListener) {
		// Null parts become empty strings, so the concatenation in execute never produces "null".
		this.url = url == null ? "" : url;
		this.prefixApi = prefixApi == null ? "" : prefixApi;
		this.api = api == null ? "" : api;
		this.responseListener = responseListener;
		acceptedCodes.add(200);
	}

	public void setResponseListener(httpResponseListenerNew responseListener) {
		this.responseListener = responseListener;
	}

	public void responseInBackground() {
		inBackground = true;
	}

	public HttpRequestNew responseInBackground(boolean inBackground) {
		this.inBackground = inBackground;
		return this;
	}

	public HttpRequestNew followRedirects(boolean follow) {
		this.followRedirects = follow;
		return this;
	}

	public HttpRequestNew addAcceptedSuccessCode(int... codes) {
		for (int code : codes) {
			acceptedCodes.add(code);
		}
		return this;
	}

	/** Champ de formulaire : la requête part alors en multipart/form-data. */
	public void addFormDataPart(String key, String value) {
		formParts.put(key, value);
	}

	/** Fichier joint (multipart/form-data), dont l'envoi est suivi par listener. */
	public void addFile(String name, ApiUtil.MediaTypes type, File file, CountingRequestBody.Listener listener) {
		files.put(name, new CountingRequestBody(RequestBody.create(file, type.getMediaType()), listener));
		// Kept apart because the multipart part needs the file's name; a second file under the
		// same name replaces the first.
		fileNames.put(name, file.getName());
	}

	public void addHeader(String key, String value) {
		headers.put(key, value);
	}

	public HttpRequestNew addParams(String key, Object value) {
		try {
			// JSONObject.put rejects non-finite numbers and removes the key for a null value; a
			// rejected pair is logged and left out.
			jsonParams.put(key, value);
		} catch (Exception e) {
			Log_Dev.request.w(getClass(), "addParams", e);
		}
		return this;
	}

	public HttpRequestNew setParams(JSONObject params) {
		this.jsonParams = params == null ? new JSONObject() : params;
		return this;
	}

	/** Forme attendue de la réponse ; JSONARRAY donne un tableau vide pour une réponse sans tableau. */
	public HttpRequestNew setResponseType(ResponseType responseType) {
		this.responseType = responseType;
		return this;
	}

	/** Chemin signé, quand il diffère de celui de l'api appelée. */
	public void setRefSign(String refSign) {
		this.refSign = refSign;
	}

	/** Timeout identique (secondes) pour la connexion, la lecture et l'écriture. */
	public void setTimeouts(long seconds) {
		setTimeouts((int) seconds, (int) seconds, (int) seconds);
	}

	public HttpRequestNew setTimeouts(int connect, int read, int write) {
		this.connectTimeout = connect;
		this.readTimeout = read;
		this.writeTimeout = write;
		return this;
	}

	/** Chemin signé de la requête : l'api appelée, sauf s'il a été donné autrement. */
	protected String getRefSign() {
		return refSign != null ? refSign : api;
	}

	public String getFinalUrl() {
		return finalUrl;
	}

	/** Lecture du corps JSON d'une réponse ; une sous-classe peut la faire autrement. */
	protected JSONObject getJSONObject(String response) {
		try {
			return new JSONObject(response);
		} catch (Exception e) {
			return null;
		}
	}

	protected boolean activeAPIlogs() {
		return false;
	}

	/** Paramètres en query string, chacun précédé de "&". */
	protected String fillParams() {
		return fillParams(false);
	}

	/** first: le premier paramètre est précédé de "?" au lieu de "&". */
	protected String fillParams(boolean first) {
		StringBuilder sb = new StringBuilder();
		Iterator<String> keys = jsonParams.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// With first set and params a=1 and b="x y", this yields "?a=1&b=x+y"; without first
			// it yields "&a=1&b=x+y". Keys follow JSONObject's iteration order.
			sb.append(first && sb.length() == 0 ? "?" : "&");
			try {
				sb.append(URLEncoder.encode(key, "UTF-8")).append("=")
						.append(URLEncoder.encode(String.valueOf(jsonParams.opt(key)), "UTF-8"));
			} catch (Exception e) {
				sb.append(key).append("=").append(jsonParams.opt(key));
			}
		}
		return sb.toString();
	}

	/** Complète finalUrl et les en-têtes avant l'envoi. */
	protected void buildRequest() {
		// A URL that already holds "?" gets "&"-prefixed parameters, and an empty parameter set
		// appends nothing. Overrides call this through super to keep the query string.
		finalUrl += fillParams(!finalUrl.contains("?"));
	}

	protected OkHttpClient getClient() {
		return okClient;
	}

	protected void setOkClient(OkHttpClient client) {
		okClient = client;
	}

	protected void addSSLCertificate(OkHttpClient.Builder builder) {
	}

	private OkHttpClient buildClient() {
		OkHttpClient client = getClient();
		if (client == null) {
			OkHttpClient.Builder builder = new OkHttpClient.Builder();
			// The hook runs only when the shared client is first built, so SSL setup lands in the
			// shared client.
			addSSLCertificate(builder);
			client = builder.build();
			setOkClient(client);
		}
		// A per-request client derived with newBuilder shares the base client's pool and
		// dispatcher. It is not stored, so one request's timeouts never change the others.
		if (connectTimeout > 0 || readTimeout > 0 || writeTimeout > 0 || !followRedirects) {
			OkHttpClient.Builder builder = client.newBuilder().followRedirects(followRedirects);
			if (connectTimeout > 0) builder.connectTimeout(connectTimeout, TimeUnit.SECONDS);
			if (readTimeout > 0) builder.readTimeout(readTimeout, TimeUnit.SECONDS);
			if (writeTimeout > 0) builder.writeTimeout(writeTimeout, TimeUnit.SECONDS);
			client = builder.build();
		}
		return client;
	}

	public void executeGet() {
		execute(HttpMethods.GET, "", "", false);
	}

	public void executeDelete() {
		execute(HttpMethods.DELETE, "", "", false);
	}

	public void executePost(String body) {
		executePost(body, false);
	}

	public void executePost(String body, boolean acceptUtf8) {
		execute(HttpMethods.POST, body, "", acceptUtf8);
	}

	public void executePut(String body) {
		executePut(body, "", false);
	}

	/** urlSuffix est ajouté à l'url de l'api (ex : "/" + uuid). */
	public void executePut(String body, String urlSuffix, boolean acceptUtf8) {
		execute(HttpMethods.PUT, body, urlSuffix, acceptUtf8);
	}

	public static void executePost(HttpRequestNew request, String body, boolean acceptUtf8) {
		request.executePost(body, acceptUtf8);
	}

	public static void executePut(HttpRequestNew request, String body, boolean acceptUtf8) {
		request.executePut(body, "", acceptUtf8);
	}

	protected void execute(HttpMethods.OkMethod method, String body, String urlSuffix, boolean acceptUtf8) {
		this.method = method;
		this.body = body == null ? "" : body;
		this.acceptUtf8 = acceptUtf8;
		// The suffix is joined onto api itself, so it stays for getRefSign and for any later
		// execute of this object, which adds it again.
		this.api = this.api + (urlSuffix == null ? "" : urlSuffix);
		this.timestamp = System.currentTimeMillis() / 1000;
		// Rebuilt from scratch on each execute, which discards what an earlier buildRequest
		// appended.
		this.finalUrl = url + prefixApi + api;
		// Must run before the Request is built: subclasses add headers and URL tails here, and the
		// base version appends the query string.
		buildRequest();
		final Request request;
		try {
			Request.Builder rb = new Request.Builder().url(finalUrl);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				rb.header(header.getKey(), header.getValue());
			}
			// Multipart is used only when the method has a body and form fields or files were
			// added. Fields go first, then the body as a "body" field if non-empty, then the
			// files; GET and DELETE ignore all of them.
			if (method.hasBody() && (!formParts.isEmpty() || !files.isEmpty())) {
				MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
				for (Map.Entry<String, String> part : formParts.entrySet()) {
					mb.addFormDataPart(part.getKey(), part.getValue());
				}
				if (!this.body.isEmpty()) {
					mb.addFormDataPart("body", this.body);
				}
				for (Map.Entry<String, RequestBody> part : files.entrySet()) {
					mb.addFormDataPart(part.getKey(), fileNames.get(part.getKey()), part.getValue());
				}
				rb.method(method.toString(), mb.build());
			} else if (method.hasBody()) {
				// Otherwise the raw body is sent with the JSON or JSON UTF-8 media type, chosen by
				// acceptUtf8.
				MediaType type = (acceptUtf8 ? ApiUtil.MediaTypes.JSON_UTF8 : ApiUtil.MediaTypes.JSON).getMediaType();
				rb.method(method.toString(), RequestBody.create(this.body, type));
			} else {
				rb.method(method.toString(), null);
			}
			request = rb.build();
		} catch (Exception e) {
			Log_Dev.request.w(getClass(), "execute", "Url invalide : " + finalUrl);
			deliver(CustomHttpErrorCode.NETWORK_OFFLINE.errorCode, e.toString(), null);
			return;
		}
		if (activeAPIlogs()) {
			Log_Dev.request.i(getClass(), "execute", method + " " + finalUrl + " " + this.body);
		}
		final OkHttpClient client = buildClient();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// try-with-resources closes the response and its body on every path.
				try (Response response = client.newCall(request).execute()) {
					// The bytes are read once and reused: decoded as UTF-8 for logging and
					// onFailed, and passed raw to HttpResponseNew.
					byte[] bytes = response.body() == null ? new byte[0] : response.body().bytes();
					String text = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
					if (activeAPIlogs()) {
						Log_Dev.request.i(HttpRequestNew.this.getClass(), "execute", response.code() + " " + text);
					}
					HttpResponseNew success = null;
					// A status outside acceptedCodes leaves success null, so a 404, for example,
					// reaches onFailed(404, body text).
					if (acceptedCodes.contains(response.code())) {
						success = new HttpResponseNew(response.code(), bytes);
						// With JSONARRAY, a response that lacks an array still gets an empty one,
						// so the listener can iterate without a null check.
						if (responseType == ResponseType.JSONARRAY && success.array == null) {
							success.array = new org.json.JSONArray();
						}
						// The text is parsed through getJSONObject only when there is no array and
						// it looks like an object; a null result keeps the body that
						// HttpResponseNew set.
						if (success.array == null && text.trim().startsWith("{")) {
							JSONObject json = getJSONObject(text);
							success.body = json != null ? json : success.body;
						}
					}
					deliver(response.code(), text, success);
				} catch (InterruptedIOException e) {
					deliver(CustomHttpErrorCode.TIMEOUT.errorCode, e.toString(), null);
				} catch (IOException e) {
					deliver(CustomHttpErrorCode.NETWORK_OFFLINE.errorCode, e.toString(), null);
				}
			}
		}, "HttpRequestNew");
		thread.start();
	}

	private void deliver(final int code, final String message, final HttpResponseNew success) {
		// Read at delivery time, so a listener set after execute still receives the result; with
		// no listener the result is dropped.
		final httpResponseListenerNew listener = responseListener;
		if (listener == null) {
			return;
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (success != null) {
					listener.onSuccess(success);
				} else {
					listener.onFailed(code, message);
				}
			}
		};
		// Runs on the current thread when responseInBackground was asked or no main Looper exists:
		// the request thread, or the caller's thread for an invalid URL. Otherwise it is posted to
		// the main thread.
		if (inBackground || Looper.getMainLooper() == null) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
