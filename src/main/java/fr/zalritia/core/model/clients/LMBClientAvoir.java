/*
 * Models a customer credit note ("avoir") that is stored locally in the clients_avoirs table and
 * kept in step with a remote API. Instance accessors read and write the base model's data map, and
 * they parse dates through one shared formatter. isDisponible combines the burn and expiration
 * dates to decide whether the avoir can still be spent. The static methods create, burn (consume)
 * and fetch avoirs over HTTP, record each call as an action on the LMDocument, and report back
 * through the nested callback interfaces. When a request fails for lack of network, the caller is
 * asked through onModeDegrade whether to continue offline; fetches merge server rows with local
 * rows keyed by uuid_lm and fall back to the local rows on failure.
 */
package fr.zalritia.core.model.clients;

import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.R;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.api.utils.HttpMethods;
import fr.zalritia.core.internet.httpRequest.HttpRequestNew;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.core.model.codeBarre.CodeBarreManager;
import fr.zalritia.core.model.codeBarre.LMBCodeBarreIndex;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.reglements.ReglementAvoir;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.Utils;
import fr.zalritia.tpe.utils.Utils.JSONUtils;
import fr.zalritia.tpe.utils.Utils.ThreadUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LMBClientAvoir extends LMBMetaModel implements WithLmUuid, WithBarCode {
	/**
	 * One formatter is shared by every instance and thread. SimpleDateFormat keeps internal state
	 * while parsing and formatting, so each use below is wrapped in synchronized on this object.
	 */
	private static SimpleDateFormat dateParser = LMBDateFormatters.getFormatterForRequest(true);
	/**
	 * Each name serves at once as an SQL column, a key in the data map and a body parameter or
	 * JSON key for the API.
	 */
	public static final String SQL_TABLE = "clients_avoirs",
			PRIMARY = "id_client_avoir",
			ID_CLIENT = "id_client",
			SOURCE_TYPE = "source_type",
			SOURCE_ID = "source_id",
			MONTANT = "montant",
			CODE_AVOIR = "code_avoir",
			DATE_CREATION = "date_creation",
			DATE_EXPIRATION = "date_expiration",
			DATE_BURN = "date_burn",
			CREATION_UUID_REGLEMENT = "creation_uuid_reglement",
			USAGE_UUID_REGLEMENT = "usage_uuid_reglement",
			UUID_LM = "uuid_lm";

	public LMBClientAvoir(HashMap<String, Object> datas) {
		super(datas);
	}

	public LMBClientAvoir() {
		super();
	}
	/**
	 * Used only by CREATOR, to rebuild an instance from a Parcel through the base class.
	 */
	private LMBClientAvoir(Parcel in) {
		super(in);
	}

	public String getUUIDLM(){
		return getDataAsString(UUID_LM);
	}

	public BigDecimal getMontant() {
		return getDataAsBigDecimal(MONTANT);
	}

	public void setMontant(BigDecimal montant) {
		setData(MONTANT, montant);
	}

	public String getCodeAvoir() {
		return getDataAsString(CODE_AVOIR);
	}

	public String getDateCreationAsString() {
		return getDataAsString(DATE_CREATION);
	}

	/**
	 * Parses date_creation with the shared formatter. Text that cannot be parsed gives null
	 * instead of an exception, and mergeClientAvoir relies on that null to spot a missing creation
	 * date.
	 */
	public Date getDateCreation(){
		try {
			synchronized (dateParser) { return dateParser.parse(getDateCreationAsString()); }
		} catch (ParseException ignored) {}
		return null;
	}

	public String getDateBurnAsString() {
		return getDataAsString(DATE_BURN);
	}

	/**
	 * Parses the same way as getDateCreation. It returns null when the stored text does not match
	 * the formatter's pattern.
	 */
	public Date getDateBurn(){
		try {
			synchronized (dateParser) { return dateParser.parse(getDateBurnAsString()); }
		} catch (ParseException ignored) {}
		return null;
	}

	/**
	 * Stores the current time as formatted text. From this point getDateBurnAsString is non-blank,
	 * so isDisponible returns false.
	 */
	public void setDateBurnNow() {
		synchronized (dateParser) { setData(DATE_BURN, dateParser.format(new Date())); }
	}

	public String getDateExpirationAsString() {
		return getDataAsString(DATE_EXPIRATION);
	}

	public Date getDateExpiration(){
		try {
			synchronized (dateParser) { return dateParser.parse(getDateExpirationAsString()); }
		} catch (ParseException ignored) {}
		return null;
	}


	/**
	 * Takes the raw text as received, for example from the server's answer after creation. The
	 * text is not checked, and an unparseable value makes getDateExpiration return null.
	 */
	public void setDateExpiration(String date) {
		setData(DATE_EXPIRATION, date);
	}

	/**
	 * An available avoir reports its creation date. Any other avoir, burned or expired, reports
	 * its burn date, which is null for an expired avoir that was never burned.
	 */
	public Date getMostRecentDate(){
		if(isDisponible()){
			return getDateCreation();
		}else{
			return getDateBurn();
		}
	}

	public String getCreationUuidReglement() {
		return getDataAsString(CREATION_UUID_REGLEMENT);
	}

	public void setUsageUuidReglement(String value){
		setData(USAGE_UUID_REGLEMENT, value);
	}

	/**
	 * Any failure yields false, including the NullPointerException raised when the expiration date
	 * is missing or unparseable. So an avoir without a usable expiration date never counts as
	 * expired. The test is strict: an expiration equal to now is not yet expired.
	 */
	public boolean isExpired(){
		try{
			return getDateExpiration().before(new Date());
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * Spendable means never burned (blank date_burn) and not expired. getConditionDisponible
	 * expresses the same rule in SQL for local queries.
	 */
	public boolean isDisponible(){
		return StringUtils.isBlank(getDateBurnAsString()) && !isExpired();
	}

	/**
	 * Links the avoir to the payment that generated it by storing that payment's lm uuid.
	 * mergeClientAvoir later copies this value onto server rows that lack it.
	 */
	public void setCreationReglement(ReglementAvoir.AvoirGenerate avoirGenerate) {
		setData(CREATION_UUID_REGLEMENT, avoirGenerate.getLmUuid());
	}

	public long getClientID(){
		return getDataAsLong(ID_CLIENT);
	}

	@Override
	public String getSQLTable() {
		return SQL_TABLE;
	}

	@Override
	public String getEvtModelName() {
		return "avoir";
	}

	/**
	 * Lists the persisted columns. The primary key id_client_avoir is not in the list; it is named
	 * separately through getKeyName.
	 */
	@Override
	public String[] getDBModel() {
		return new String[]{
				UUID_LM,
				DATE_CREATION,
				ID_CLIENT,
				MONTANT,
				CODE_AVOIR,
				DATE_EXPIRATION,
				DATE_BURN,
				CREATION_UUID_REGLEMENT,
				USAGE_UUID_REGLEMENT,
				SOURCE_TYPE,
				SOURCE_ID
		};
	}

	@Override
	public String getKeyName() {
		return PRIMARY;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	/**
	 * Parcelable requires this creator; it rebuilds instances through the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<LMBClientAvoir> CREATOR
			= new Parcelable.Creator<LMBClientAvoir>() {
		public LMBClientAvoir createFromParcel(Parcel in) {
			return new LMBClientAvoir(in);
		}

		public LMBClientAvoir[] newArray(int size) {
			return new LMBClientAvoir[size];
		}
	};

	@Override
	public LMBUUID.ID_TYPE getTypeObjectIdForLmUuid() {
		return LMBUUID.ID_TYPE.ID_TYPE_AVOIR;
	}

	/**
	 * The code_avoir column doubles as the barcode, so getCodeBarre and setCodeBarre read and
	 * write the same value as getCodeAvoir.
	 */
	@Override
	public String getBarCodeColName() {
		return CODE_AVOIR;
	}

	@Override
	public String getBarCodeType() {
		return LMBCodeBarreIndex.CodeBarreTypes.avoirs.type;
	}

	@Override
	public String getIdBarCode() {
		return LMBCodeBarreIndex.CodeBarreTypes.avoirs.id;
	}

	@Override
	public String getCodeBarre() {
		return getCodeAvoir();
	}

	@Override
	public void setCodeBarre(String codeBarre) {
		setData(CODE_AVOIR, codeBarre);
	}

	/**
	 * SQL counterpart of isDisponible, for use in a WHERE clause. It yields (date_burn IS NULL OR
	 * date_burn = '') AND (date_expiration IS NULL OR date_expiration = '' OR date_expiration >
	 * DATETIME('now','localtime')). As in isExpired, a row with no expiration date stays
	 * available. The expiration test compares the stored text with SQLite's local-time text.
	 */
	public static String getConditionDisponible(){
		StringBuilder condition = new StringBuilder();
		condition.append("(").append(DATE_BURN).append(" IS NULL OR ").append(DATE_BURN).append(" = '')")
				.append(" AND ").append("(").append(DATE_EXPIRATION).append(" IS NULL OR ").append(DATE_EXPIRATION).append(" = '' OR ")
					.append(DATE_EXPIRATION).append(" > ").append("DATETIME('now','localtime')").append(")");
		return condition.toString();
	}

	/**
	 * Keeps the order of the input list and returns a new list, leaving the input unchanged.
	 */
	private static List<LMBClientAvoir> getAvoirsDisponibles(List<LMBClientAvoir> originList){
		List<LMBClientAvoir> avoirDisponible = new ArrayList<>();
		for(LMBClientAvoir avoir:originList){
			if(avoir.isDisponible()){
				avoirDisponible.add(avoir);
			}
		}
		return avoirDisponible;
	}

	/**
	 * Creates an avoir of the given amount for the document's client. Outside an LMB profile it
	 * calls onError(true) at once and sends nothing. Otherwise AvoirGenerate supplies both the
	 * avoir and the payment that generated it. The POST body carries the avoir's fields, with the
	 * document as the source.
	 */
	public static void createAvoirClient(LMDocument document, BigDecimal montant, AvoirResult result) {
		if(!ProfileHolder.isActiveProfileLMB()){
			result.onError(true);
		}
		else{
			Client client = document.getClient();
			ReglementAvoir.AvoirGenerate avoirGenerate = new ReglementAvoir.AvoirGenerate(document, client, montant);
			LMBClientAvoir clientAvoir = avoirGenerate.getAvoir();

			final LMBHttpRequestNew.RequestBuilder requestBuilder = LMBHttpRequestNew.RequestBuilder.createPost(ApiUtil.APIs.AVOIRS_CLIENT);
			requestBuilder.addBodyParam(UUID_LM, clientAvoir.getUUIDLM());
			requestBuilder.addBodyParam(DATE_CREATION, clientAvoir.getDateCreationAsString());
			requestBuilder.addBodyParam(MONTANT, clientAvoir.getMontant());
			requestBuilder.addBodyParam(CODE_AVOIR, clientAvoir.getCodeAvoir());
			requestBuilder.addBodyParam(CREATION_UUID_REGLEMENT, clientAvoir.getCreationUuidReglement());
			requestBuilder.addBodyParam(SOURCE_TYPE, document.getSourceType());
			requestBuilder.addBodyParam(SOURCE_ID, document.getLmUuid());
			// The client uuid is sent only when a client exists and its lm uuid is not blank;
			// without it the request is still sent.
			if(client != null && !StringUtils.isBlank(client.getLmUuid())) requestBuilder.addBodyParam("uuid_lm_client", client.getLmUuid());
			// The action is recorded on the document before the request runs, with the URL and the
			// same body parameters. This lets the same action be flagged as degraded if the
			// network turns out to be missing.
			LMDocument.ActionLMB actionLMB = new LMDocument.ActionLMB(LMDocument.ActionLMB.Type.AVOIR_CLIENT_CREATE);
			actionLMB.addParam("url", requestBuilder.getURL());
			actionLMB.addParams(requestBuilder.getBodyParams());
			document.addActionLMB(actionLMB);

			requestBuilder.setListener(new httpResponseListenerNew() {
				@Override
				public void onFailed(int errorCode, String message) {
					CrashlyticsUtils.recordException(new Exception(LMBHttpRequestNew.class + " : createAvoirClient : Echec de création de l'avoir." + clientAvoir.getCodeAvoir() + " code " + errorCode + " message : " + message));
					Log_Dev.client.w(LMBHttpRequestNew.class, "createAvoirClient", "Echec de création de l'avoir." + clientAvoir.getCodeAvoir() + " code " + errorCode +" message : "+message);
					// An offline failure leads to the degraded-mode question. Any other error code
					// deletes the avoir and calls onError(true).
					if(errorCode == HttpRequestNew.CustomHttpErrorCode.NETWORK_OFFLINE.getErrorCode()){
						document.setActionDegrade(actionLMB);
						// The caller decides the outcome. On true, saveAndSend stores the avoir
						// locally and onSuccess is called as if the server had accepted it. On
						// false, the avoir is deleted and onError(false) is called.
						result.onModeDegrade(new Utils.BooleanListener() {
							@Override
							public void run(boolean value) {
								if(value){
									avoirGenerate.getAvoir().saveAndSend();
									result.onSuccess(avoirGenerate);
								}
								else {
									onError(false);
								}
							}
						});
					}
					else {
						onError(true);
					}
				}

				// Deletes the avoir through QueryExecutor before telling the caller. The flag is
				// true for a failure online or outside an LMB profile, and false only when the
				// caller declined degraded mode.
				private void onError(boolean modeOnlineUsed) {
					QueryExecutor.delete(clientAvoir);
					result.onError(modeOnlineUsed);
				}

				@Override
				public void onSuccess(HttpResponseNew httpResponse) {
					// Only the expiration date is taken from the response. It is set on the avoir
					// before onSuccess, so the caller already sees it.
					JSONObject jsonObject = httpResponse.body;
					avoirGenerate.getAvoir().setDateExpiration(JSONUtils.getString(jsonObject, DATE_EXPIRATION));
					result.onSuccess(avoirGenerate);
				}
			});

			requestBuilder.execute();
		}
	}

	/**
	 * Burns each used avoir on the server, one request at a time. Outside an LMB profile or with
	 * an empty list, onFinished gets an empty list at once on the calling thread. Otherwise a new
	 * thread works through a copy of the list, so the caller's list is not modified here.
	 */
	public static void burnAvoirsClient(LMDocument document, List<ReglementAvoir.AvoirUse> avoirsUses, AvoirsUseResult result) {
		if(!ProfileHolder.isActiveProfileLMB() || avoirsUses.isEmpty()){
			result.onFinished(new ArrayList<ResultAvoirUse>());
		}else {
			List<ReglementAvoir.AvoirUse> listAvoirs = new ArrayList<>(avoirsUses);

			ThreadUtils.createAndStart(LMBClientAvoir.class, "burnAvoirsClient", new Runnable() {
				private final List<ResultAvoirUse> avoirsBurned = new ArrayList<>();

				@Override
				public void run() {
					// Starts the chain. Each response handler calls burnNextAvoir again, so a
					// request starts only after the previous one has been fully handled, and
					// onFinished fires once the copy is empty.
					burnNextAvoir();
				}

				private void burnNextAvoir() {
					// Results come out in input order. Entries skipped below get no
					// ResultAvoirUse, so the result list can be shorter than avoirsUses.
					if (listAvoirs.isEmpty()) {
						result.onFinished(avoirsBurned);
					} else {
						ReglementAvoir.AvoirUse avoirUse = listAvoirs.remove(0);
						// A null entry, or one without an avoir, is logged and skipped. The log
						// call is wrapped in try because building its message reads the document's
						// payments.
						if (avoirUse == null) {
							try {
								Log_Dev.client.e(getClass(), "burnNextAvoir", "Avoir null dans la liste : " + document.getReglements().toString());
							} catch (Exception ignored) {}
							burnNextAvoir();
							return;
						}

						LMBClientAvoir clientAvoir = avoirUse.getAvoir();
						if(clientAvoir==null){
							try {
								Log_Dev.client.e(getClass(), "burnNextAvoir", "Avoir null dans la liste : " + document.getReglements().toString());
							} catch (Exception ignored) {}
							burnNextAvoir();
							return;
						}

						final LMBHttpRequestNew.RequestBuilder requestBuilder = LMBHttpRequestNew.RequestBuilder.createPost(ApiUtil.APIs.BURN_AVOIR_CLIENT);
						requestBuilder.addBodyParam(CODE_AVOIR, clientAvoir.getCodeAvoir());

						// The request carries the document's barcode, so one is generated and
						// stored on the document when it has none yet. The cast requires the
						// document to implement WithBarCode.
						if(document.getCodeBarre() == null || document.getCodeBarre().isEmpty()){
							((WithBarCode) document).setCodeBarre(CodeBarreManager.generateBarCode((WithBarCode) document));
						}

						// toPlainString avoids exponent notation, so a BigDecimal of 1E+2 is sent
						// as "100".
						requestBuilder.addBodyParam(MONTANT, clientAvoir.getMontant().toPlainString());
						requestBuilder.addBodyParam("code_barre", document.getCodeBarre());
						requestBuilder.addBodyParam("id_vendeur", document.getIdVendeur());
						// As in createAvoirClient, the action mirrors the request's URL and body
						// so that it can be marked degraded on network loss.
						LMDocument.ActionLMB actionLMB = new LMDocument.ActionLMB(LMDocument.ActionLMB.Type.AVOIR_CLIENT_BURN);
						actionLMB.addParam("url", requestBuilder.getURL());
						actionLMB.addParams(requestBuilder.getBodyParams());
						document.addActionLMB(actionLMB);

						Log_Dev.client.i(LMBClient.class, "burnAvoirsClient", "Burn de l'avoir : " + avoirUse.getCodeBarre());

						requestBuilder.setListener(new httpResponseListenerNew() {
							private static final String BURNT = "burnt";
							private static final String ALREADY_BURNT = "already_burnt";

							@Override
							public void onFailed(int errorCode, String message) {
								Log_Dev.client.w(LMBHttpRequestNew.class, "burnAvoirClient", "Echec du burn de l'avoir " + clientAvoir.getCodeAvoir() + " code " + errorCode + " message : " + message);
								// When offline, the caller is asked, avoir by avoir, whether to
								// burn it locally. On true, the avoir is marked burned in memory,
								// an UPDATE event is sent and the result is a success. On false,
								// the result is a failure. Other error codes fail with an empty
								// message.
								if (errorCode == HttpRequestNew.CustomHttpErrorCode.NETWORK_OFFLINE.getErrorCode()) {
									document.setActionDegrade(actionLMB);
									result.onModeDegrade(clientAvoir, new Utils.BooleanListener() {
										@Override
										public void run(boolean value) {
											if (value) {
												burnLocal();
												clientAvoir.send(LMBEvent.Type.UPDATE);
											}
											finishBurnAvoir(value, "");
										}
									});
								} else {
									finishBurnAvoir(false, "");
								}
							}

							@Override
							public void onSuccess(HttpResponseNew httpResponse) {
								JSONObject jsonObject = httpResponse.body;
								Log_Dev.client.i(LMBClient.class, "burnAvoirsClient", "Retour du burn de l'avoir : " + jsonObject);
								JSONObject data = JSONUtils.getJSONObject(jsonObject, "data");
								String statut = JSONUtils.getString(data, "statut");
								if (BURNT.equalsIgnoreCase(statut)) {
									burnLocal();
									finishBurnAvoir(true, null);
								} else if (ALREADY_BURNT.equalsIgnoreCase(statut)) {
									finishBurnAvoir(false, CommonsCore.getResourceString(R.string.avoir_used));
								} else {
									finishBurnAvoir(false, CommonsCore.getResourceString(R.string.error_occur));
								}
							}

							// Sets the burn date to now and records which payment used the avoir.
							// finishBurnAvoir then writes these values to the database.
							private void burnLocal() {
								clientAvoir.setDateBurnNow();
								clientAvoir.setUsageUuidReglement(avoirUse.getLmUuid());
							}

							// On success, the local row whose uuid_lm matches the AvoirUse's avoir
							// uuid gets the burn date and the usage payment uuid, both escaped
							// with sqlEscapeString. On failure nothing is written. Either way a
							// result is recorded and the next avoir is processed.
							private void finishBurnAvoir(boolean success, String message) {
								if (success) {
									QueryExecutor.rawQuery("UPDATE " + LMBClientAvoir.SQL_TABLE
											+ " SET " + LMBClientAvoir.DATE_BURN + " = " + DatabaseUtils.sqlEscapeString(clientAvoir.getDateBurnAsString())
											+ ", " + LMBClientAvoir.USAGE_UUID_REGLEMENT + " = " + DatabaseUtils.sqlEscapeString(avoirUse.getLmUuid())
											+ " WHERE " + LMBClientAvoir.UUID_LM + " = " + DatabaseUtils.sqlEscapeString(avoirUse.getAvoirUUID()));
								}
								avoirsBurned.add(new ResultAvoirUse(avoirUse, success, message));
								burnNextAvoir();
							}
						});

						requestBuilder.execute();
					}
				}
			});
		}
	}

	/**
	 * Fetches the client's avoirs through getAvoirsUseFromClient and keeps only those that
	 * isDisponible accepts. The same filter also applies to the local fallback list.
	 */
	public static void getAvoirsDisponibleFromClient(LMDocument document, Client client, final AvoirsResult listener) {
		getAvoirsUseFromClient(document, client, new AvoirsResult() {
			@Override
			public void run(ResultAvoirs resultAvoirs) {
				listener.run(new ResultAvoirs(getAvoirsDisponibles(resultAvoirs.avoirs)));
			}
		});
	}

	/**
	 * Looks up avoirs by code, with no client involved. The document is optional; when given, a
	 * GET action holding the code is recorded on it so that it can be flagged degraded when
	 * offline.
	 */
	public static void getAvoirClientFromCode(LMDocument document, final String codeAvoir, final AvoirsResult listener) {
		LMDocument.ActionLMB actionLMB = null;
		if(document != null){
			final LMDocument.ActionLMB finalActionLMB = new LMDocument.ActionLMB(LMDocument.ActionLMB.Type.AVOIR_CLIENT_GET);
			finalActionLMB.addParam("url", ApiUtil.APIs.AVOIRS_CLIENT.getPrefix() + ApiUtil.APIs.AVOIRS_CLIENT.toString());
			finalActionLMB.addParam(CODE_AVOIR, codeAvoir);
			document.addActionLMB(finalActionLMB);
			actionLMB = finalActionLMB;
		}

		// The anonymous listener below can only capture effectively final variables, hence this
		// final copy of the possibly null action.
		final LMDocument.ActionLMB finalActionLMB1 = actionLMB;

		final LMBHttpRequestNew.RequestBuilder requestBuilder = LMBHttpRequestNew.RequestBuilder.createGet(ApiUtil.APIs.AVOIRS_CLIENT);
		requestBuilder.addBodyParam(CODE_AVOIR, codeAvoir);

		Log_Dev.client.i(LMBClient.class, "getAvoirClientFromCode", "Récupération d'un avoir LMB avec le code : " + codeAvoir);

		requestBuilder.setListener(new httpResponseListenerNew() {
			@Override
			public void onFailed(int errorCode, String message) {
				Log_Dev.client.w(LMBClient.class, "getAvoirClientFromCode", "Erreur de recuperation d'un avoir LMB : " + codeAvoir + " : message " + message);
				// Every failure, offline or not, ends with an empty list; only the offline case
				// also flags the action.
				if (errorCode == HttpRequestNew.CustomHttpErrorCode.NETWORK_OFFLINE.getErrorCode()) {
					if(document != null && finalActionLMB1 != null) document.setActionDegrade(finalActionLMB1);
				}
				listener.run(new ResultAvoirs(new ArrayList<LMBClientAvoir>()));
			}

			@Override
			public void onSuccess(HttpResponseNew httpResponse) {
				JSONObject jsonObject = httpResponse.body;
				Log_Dev.client.i(LMBClient.class, "getAvoirClientFromCode", "Retour de l'avoir LMB : " + jsonObject);
				List<LMBClientAvoir> avoirs = new ArrayList<>();

				JSONArray jsonArray = JSONUtils.getJSONArray(jsonObject, "data");
				for(int i=0;i< jsonArray.length();i++){
					try {
						JSONObject avoirJSON = JSONUtils.getJSONObject(jsonArray, i);
						LMBClientAvoir clientAvoir = createClientAvoir(avoirJSON);
						// Entries are dropped when their code is blank (after createClientAvoir's
						// fallbacks) or their amount equals zero. compareTo treats 0 and 0.00
						// alike, which equals would not. Here, a malformed entry is caught, logged
						// and skipped rather than leaving the handler with an exception.
						if (!StringUtils.isNotBlank(clientAvoir.getCodeAvoir()) || clientAvoir.getMontant().compareTo(BigDecimal.ZERO) == 0) continue;
						avoirs.add(clientAvoir);
					}catch (Exception e){
						Log_Dev.general.w(LMBClientAvoir.class, "getAvoirClientFromCode.onSuccess", "Avoir reçu mal formatté : " + jsonArray,false);
					}
				}

				listener.run(new ResultAvoirs(avoirs));
			}
		});

		requestBuilder.execute();
	}

	/**
	 * Sums the amounts of the available avoirs: 10.00 and 5.50 give 15.50, and with none the
	 * result is BigDecimal.ZERO.
	 */
	public static void getSoldeAvoirsFromClient(LMDocument document, Client client, SoldeResult listener) {
		getAvoirsDisponibleFromClient(document, client, new AvoirsResult() {
			@Override
			public void run(ResultAvoirs resultAvoirs) {
				BigDecimal solde = BigDecimal.ZERO;
				for (LMBClientAvoir avoir : resultAvoirs.avoirs) {
					solde = solde.add(avoir.getMontant());
				}
				listener.onResult(solde);
			}
		});
	}


	/**
	 * Returns the client's avoirs as the server knows them, with gaps filled from local rows. It
	 * answers with an empty list, and sends no request, outside an LMB profile or when the client
	 * is null or has a blank lm uuid.
	 */
	public static void getAvoirsUseFromClient(LMDocument document, final Client client, final AvoirsResult listener) {
		if(!ProfileHolder.isActiveProfileLMB() || client == null || StringUtils.isBlank(client.getLmUuid())) {
			listener.run(new ResultAvoirs(new ArrayList<LMBClientAvoir>()));
		}
		else{
			// Local rows of this client, keyed by uuid_lm, serve both as the fallback result and
			// as the source for mergeClientAvoir. When rows share a uuid, only the last one read
			// is kept.
			final Map<String, LMBClientAvoir> mapAvoirs = new HashMap<>();
			long idClient = client.getKeyValue();
			LMBSimpleSelect select = new LMBSimpleSelect(LMBClientAvoir.class, ID_CLIENT + " = " + idClient);
			List<LMBClientAvoir> clientAvoirs = UIFront.getListOf(select);
			for(LMBClientAvoir avoir:clientAvoirs){
				mapAvoirs.put(avoir.getUUIDLM(), avoir);
			}
			Log_Dev.client.i(LMBClient.class, "getAvoirsUseFromClient", "Récupération d'un avoir LMB du client : " + client.getNom_complet());
			// The request comes from the Client and runs with the document on a new thread started
			// below. The listener is therefore attached before execution begins.
			final Client.RequestGetAvoirsDisponibles requestGetAvoirsDisponibles = client.getAvoirsDisponibles();
			requestGetAvoirsDisponibles.setListener(new httpResponseListenerNew() {
				@Override
				public void onFailed(int errorCode, String message) {
					Log_Dev.client.w(LMBClient.class, "getAvoirsUseFromClient", "Erreur de recuperation d'un avoir LMB : " + client.getNom_complet() + " : message " + message);
					// On failure the local rows are returned as they are: unfiltered and in the
					// HashMap's unspecified order.
					listener.run(new ResultAvoirs(new ArrayList<>(mapAvoirs.values())));
				}

				@Override
				public void onSuccess(HttpResponseNew httpResponse) {
					JSONObject jsonObject = httpResponse.body;
					Log_Dev.client.i(LMBClient.class, "getAvoirsUseFromClient", "Retour de l'avoir LMB : " + jsonObject);
					List<LMBClientAvoir> avoirs = new ArrayList<>();

					JSONArray jsonArray = JSONUtils.getJSONArray(jsonObject, "data");
					for(int i=0;i< jsonArray.length();i++){
						JSONObject avoirJSON = JSONUtils.getJSONObject(jsonArray, i);
						LMBClientAvoir clientAvoir = createClientAvoir(avoirJSON);

						// Blank codes and zero amounts are skipped, as in getAvoirClientFromCode.
						// On success only server entries are returned, so local rows the server
						// did not send are left out.
						if(!StringUtils.isNotBlank(clientAvoir.getCodeAvoir()) || clientAvoir.getMontant().compareTo(BigDecimal.ZERO) == 0)continue;

						avoirs.add(mergeClientAvoir(clientAvoir, mapAvoirs.get(clientAvoir.getUUIDLM())));
					}

					listener.run(new ResultAvoirs(avoirs));
				}

				// Server values win, and the local row only fills gaps. It supplies the client id
				// when that is not positive, the creation payment uuid when blank, and the
				// creation date when it does not parse. Without a local row of the same uuid, the
				// server avoir is returned unchanged.
				private LMBClientAvoir mergeClientAvoir(LMBClientAvoir serverAvoir, LMBClientAvoir clientAvoir) {
					if(clientAvoir != null){
						if(serverAvoir.getClientID() <= 0){
							serverAvoir.setData(ID_CLIENT, clientAvoir.getClientID());
						}

						if(StringUtils.isBlank(serverAvoir.getCreationUuidReglement())){
							serverAvoir.setData(CREATION_UUID_REGLEMENT, clientAvoir.getCreationUuidReglement());
						}

						if(serverAvoir.getDateCreation() == null){
							serverAvoir.setData(DATE_CREATION, clientAvoir.getDateCreationAsString());
						}
					}

					return serverAvoir;
				}
			});

			ThreadUtils.createAndStart(LMBClientAvoir.class, "getAvoirsUseFromClient", new Runnable() {
				@Override
				public void run() {
					requestGetAvoirsDisponibles.execute(document);
				}
			});
		}
	}

	/**
	 * Builds an unsaved avoir from one JSON entry of an API response. The JSON keys match the
	 * column constants, so the result has the same data layout as a local row.
	 */
	private static LMBClientAvoir createClientAvoir(JSONObject avoirJSON) {
		LMBClientAvoir clientAvoir = new LMBClientAvoir();
		clientAvoir.setData(MONTANT,GetterUtil.getBigDecimal(avoirJSON, MONTANT));
		clientAvoir.setData(CODE_AVOIR,JSONUtils.getString(avoirJSON, CODE_AVOIR));
		clientAvoir.setData(DATE_CREATION,JSONUtils.getString(avoirJSON, DATE_CREATION));
		clientAvoir.setData(DATE_EXPIRATION,JSONUtils.getString(avoirJSON, DATE_EXPIRATION));
		clientAvoir.setData(DATE_BURN,JSONUtils.getString(avoirJSON, DATE_BURN));
		clientAvoir.setData(CREATION_UUID_REGLEMENT,JSONUtils.getString(avoirJSON, CREATION_UUID_REGLEMENT));
		clientAvoir.setData(USAGE_UUID_REGLEMENT,JSONUtils.getString(avoirJSON, USAGE_UUID_REGLEMENT));
		clientAvoir.setData(UUID_LM,JSONUtils.getString(avoirJSON, UUID_LM));
		clientAvoir.setData(ID_CLIENT,GetterUtil.getLong(avoirJSON, ID_CLIENT));
		clientAvoir.setData(SOURCE_TYPE,GetterUtil.getString(avoirJSON, SOURCE_TYPE));
		clientAvoir.setData(SOURCE_ID,GetterUtil.getLong(avoirJSON, SOURCE_ID));

		// Fall back on alternative keys when code_avoir is missing
		if(StringUtils.isBlank(clientAvoir.getCodeAvoir())){
			clientAvoir.setData(CODE_AVOIR,JSONUtils.getString(avoirJSON, "code_barre"));
		}
		// Tried only when code_barre also gave a blank value, so code_avoir wins over code_barre,
		// which wins over code.
		if(StringUtils.isBlank(clientAvoir.getCodeAvoir())){
			clientAvoir.setData(CODE_AVOIR,JSONUtils.getString(avoirJSON, "code"));
		}

		return clientAvoir;
	}

	/**
	 * Forwards straight to getAvoirsCentreProfit and passes each result on to the given listener.
	 */
	public static void getAvoirsUseFromCentreProfit(final Date from, final Date to, final BigDecimal montant_from, final BigDecimal montant_to, final AvoirsResult listener) {
		getAvoirsCentreProfit(from, to, montant_from, montant_to, new AvoirsResult() {
			@Override
			public void run(ResultAvoirs resultAvoirs) {
				listener.run(resultAvoirs);
			}
		});
	}

	/**
	 * Fetches avoirs of all clients, filtered on the server by creation date and amount ranges.
	 * Outside an LMB profile it answers with an empty list and sends no request. Parsing,
	 * filtering, merging and fallback match getAvoirsUseFromClient, except that every local row,
	 * whatever its client, is loaded for the merge and the fallback.
	 */
	public static void getAvoirsCentreProfit(final Date from, final Date to, final BigDecimal montant_from, final BigDecimal montant_to, final AvoirsResult listener) {
		if(!ProfileHolder.isActiveProfileLMB()) {
			listener.run(new ResultAvoirs(new ArrayList<LMBClientAvoir>()));
		}
		else{
			final Map<String, LMBClientAvoir> mapAvoirs = new HashMap<>();
			LMBSimpleSelect select = new LMBSimpleSelect(LMBClientAvoir.class);
			List<LMBClientAvoir> clientAvoirs = UIFront.getListOf(select);
			for(LMBClientAvoir avoir:clientAvoirs){
				mapAvoirs.put(avoir.getUUIDLM(), avoir);
			}

			// All four range arguments must be non-null, because the request formats them in its
			// constructor.
			final RequestGetAvoirsCentreProfit requestGetAvoirsDisponibles = new RequestGetAvoirsCentreProfit(from, to, montant_from, montant_to);
			requestGetAvoirsDisponibles.setListener(new httpResponseListenerNew() {
				@Override
				public void onFailed(int errorCode, String message) {
					listener.run(new ResultAvoirs(new ArrayList<>(mapAvoirs.values())));
				}

				@Override
				public void onSuccess(HttpResponseNew httpResponse) {
					JSONObject jsonObject = httpResponse.body;
					List<LMBClientAvoir> avoirs = new ArrayList<>();

					JSONArray jsonArray = JSONUtils.getJSONArray(jsonObject, "data");
					for(int i=0;i< jsonArray.length();i++){
						JSONObject avoirJSON = JSONUtils.getJSONObject(jsonArray, i);
						LMBClientAvoir clientAvoir = createClientAvoir(avoirJSON);

						if(!StringUtils.isNotBlank(clientAvoir.getCodeAvoir()) || clientAvoir.getMontant().compareTo(BigDecimal.ZERO) == 0)continue;

						avoirs.add(mergeClientAvoir(clientAvoir, mapAvoirs.get(clientAvoir.getUUIDLM())));
					}

					listener.run(new ResultAvoirs(avoirs));
				}

				private LMBClientAvoir mergeClientAvoir(LMBClientAvoir serverAvoir, LMBClientAvoir clientAvoir) {
					if(clientAvoir != null){
						if(serverAvoir.getClientID() <= 0){
							serverAvoir.setData(ID_CLIENT, clientAvoir.getClientID());
						}

						if(StringUtils.isBlank(serverAvoir.getCreationUuidReglement())){
							serverAvoir.setData(CREATION_UUID_REGLEMENT, clientAvoir.getCreationUuidReglement());
						}

						if(serverAvoir.getDateCreation() == null){
							serverAvoir.setData(DATE_CREATION, clientAvoir.getDateCreationAsString());
						}
					}

					return serverAvoir;
				}
			});

			// The request runs on a new thread; the listener set above receives the outcome.
			ThreadUtils.createAndStart(LMBClientAvoir.class, "getAvoirsUseFromClient", new Runnable() {
				@Override
				public void run() {
					requestGetAvoirsDisponibles.execute();
				}
			});
		}
	}

	@Override
	public int getIdRefType() {
		return 28;
	}

	/**
	 * Callbacks of createAvoirClient. onModeDegrade hands over a listener the caller must answer:
	 * true continues offline, false abandons the creation.
	 */
	public interface AvoirResult {
		void onSuccess(ReglementAvoir.AvoirGenerate avoirGenerate);
		void onError(boolean modeOnlineUsed);
		void onModeDegrade(Utils.BooleanListener listener);
	}

	/**
	 * Callbacks of burnAvoirsClient. onModeDegrade is asked once for each avoir whose request
	 * failed offline, and the chain of burns moves on only after that answer.
	 */
	public interface AvoirsUseResult {
		void onFinished(List<ResultAvoirUse> avoirList);
		void onModeDegrade(LMBClientAvoir avoir, Utils.BooleanListener listener);
	}

	public interface AvoirsResult {
		void run(ResultAvoirs resultAvoirs);
	}

	/**
	 * Only this class can build it, since the constructor is private. In the calls shown, the list
	 * may be empty but is never null.
	 */
	public static class ResultAvoirs {
		public List<LMBClientAvoir> avoirs;
		private ResultAvoirs(List<LMBClientAvoir> avoirs) {
			this.avoirs = avoirs;
		}
	}

	/**
	 * Outcome of one burn: the AvoirUse, whether it succeeded, and a message. The message is null
	 * after an online success, empty after an offline answer or a non-network error, and a
	 * localized text when the server refuses.
	 */
	public static class ResultAvoirUse {
		private ReglementAvoir.AvoirUse avoir;
		private boolean success;
		private String error;

		private ResultAvoirUse(ReglementAvoir.AvoirUse avoir, boolean success, String error) {
			this.avoir = avoir;
			this.success = success;
			this.error = error;
		}

		public ReglementAvoir.AvoirUse getAvoir() {
			return avoir;
		}

		public boolean isSuccess() {
			return success;
		}

		public String getError() {
			return error;
		}
	}

	public interface SoldeResult {
		void onResult(BigDecimal solde);
	}

	/**
	 * Cached GET on the avoirs endpoint, carrying the filters of getAvoirsCentreProfit. Dates are
	 * formatted with the simple date request formatter, and amounts as plain strings, when the
	 * request is created.
	 */
	private static class RequestGetAvoirsCentreProfit extends LMBHttpRequestNew.CachedRequest {
		private final String dateFrom;
		private final String dateTo;
		private final String montantMin;
		private final String montantMax;

		public RequestGetAvoirsCentreProfit(Date dateFrom, Date dateTo, BigDecimal montantMin, BigDecimal montantMax) {
			super(HttpMethods.GET, ApiUtil.APIs.AVOIRS_CLIENT);
			this.dateFrom = LMBDateFormatters.getSimpleDateRequestFormatter().format(dateFrom);
			this.dateTo = LMBDateFormatters.getSimpleDateRequestFormatter().format(dateTo);
			this.montantMin = montantMin.toPlainString();
			this.montantMax = montantMax.toPlainString();
		}

		/**
		 * Parameters are added on each build. The shop id is read from the configuration at that
		 * moment, and hide_burnt and hide_expired are both sent as 1.
		 */
		@Override
		protected LMBHttpRequestNew buildRequest() {
			addBodyParam("creation_date_from", dateFrom);
			addBodyParam("creation_date_to", dateTo);
			addBodyParam("montant_min", montantMin);
			addBodyParam("montant_max", montantMax);
			addBodyParam("id_magasin", RoverCashVariableInstance.MAGASIN_ID.get());
			addBodyParam("hide_burnt", 1);
			addBodyParam("hide_expired", 1);
			return super.buildRequest();
		}

		@Override
		protected void onHttpSuccess(HttpResponseNew httpResponse) {
			super.onHttpSuccess(httpResponse);
		}

		@Override
		protected void onHttpFailed(int errorCode, String message) {
			super.onHttpFailed(errorCode, message);
		}
	}
}
