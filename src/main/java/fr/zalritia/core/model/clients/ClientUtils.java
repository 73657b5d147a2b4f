/*
 * Resolves the Client attached to a sale or order document, choosing between the local database,
 * the external client search service, the ClientTierce service and GL or RH lookups depending on
 * the current ApplicationTemplate. loadFromDoc builds a client synchronously from document fields.
 * loadClientFromDoc answers through loadClientListener, often after network calls whose callbacks
 * append to a shared log before answering. A single static slot hands one client between callers:
 * storeClient fills it and getStoredClient empties it on read. Other helpers create a blank client
 * of the configured type, run the external search, and read the default client category from the
 * local database.
 */
package fr.zalritia.core.model.clients;

import android.content.Intent;

import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.database.query.LMBSimpleSelectByUuid;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.internet.utils.SearchEngineParam;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.caracteristique.ClientCarac;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.caracteristique.VenteCarac;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.process.GLClientByCarte;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.LockableObject;
import fr.zalritia.tpe.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientUtils {

	public static final String IS_EXTERNE = "isExterne";

	public interface loadClientListener {
		void onClientLoaded(Client client);
	}

	/**
	 * In RC_TEMPLATE the LMBClient is looked up by client_uuid_lm. If it is missing but the
	 * document has that uuid, a minimal LMBClient is rebuilt from id_client, nom_client and the
	 * uuid instead of returning null.
	 */
	public static Client loadFromDoc(LMDocument doc) {
		if (ApplicationTemplate.getCurrent() == ApplicationTemplate.RC_TEMPLATE) {
			LMBClient client = (LMBClient) UIFront.getByUuid(LMBClient.class, doc.getDataAsString("client_uuid_lm"));
			if (client == null && !doc.getDataAsString("client_uuid_lm").isEmpty()) {
				client = new LMBClient();
				client.setKeyValue(doc.getDataAsLong("id_client"));
				client.setNom_complet(doc.getDataAsString("nom_client"));
				client.setData("uuid_lm", doc.getDataAsString("client_uuid_lm"));
			}
			return client;
		} else {
			// Outside RC, a non-blank internal contact reference wins, and a sale's loyalty card
			// number is copied onto the GLClient when present.
			if (StringUtils.isNotBlank(doc.getContactRefInterne())) {
				GLClient glClient = new GLClient();
				glClient.setNom_complet(doc.getDataAsString("nom_client"));
				glClient.setRef_interne(doc.getContactRefInterne());
				if (doc instanceof LMBVente) {
					LMBVente vente = (LMBVente) doc;
					if (StringUtils.isNotBlank(vente.getNumCarteFidelite())) {
						glClient.setNum_fidelite(vente.getNumCarteFidelite());
					}
				}
				return glClient;
			} else if (doc instanceof LMBVente) {
				LMBVente vente = (LMBVente) doc;
				if (StringUtils.isNotBlank(vente.getNumCarteFidelite())) {
					return GLClientByCarte.instanciateDummyClient(vente.getNumCarteFidelite(), false, 0, null);
				}
			}
		}
		return null;
	}

	/**
	 * One-slot handoff between screens or steps. It holds at most one client, and getStoredClient
	 * clears it on read.
	 */
	private static Client clientStatic;

	/**
	 * Overwrites any client still waiting in the slot.
	 */
	public static void storeClient(Client client) {
		clientStatic = client;
	}

	/**
	 * Serializes each ClientCarac of lstCaracs through toJsonObject, in list order.
	 */
	private static JSONArray clientCaracToArray(Client client) {
		JSONArray array = new JSONArray();
		for (ClientCarac carac : client.lstCaracs) {
			array.put(carac.toJsonObject());
		}
		return array;
	}

	/**
	 * GL_TEMPLATE always gives a GLClient. Otherwise a ClientTierce is created only when
	 * CLIENT_USE_BDD_TIERS is true and create_client is enabled. For example, tiers on but
	 * create_client false gives an LMBClient.
	 */
	public static Client instanciateClient() {
		switch (ApplicationTemplate.getCurrent()){
			case GL_TEMPLATE :
				return new GLClient();
			default :
				if (MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CLIENT_USE_BDD_TIERS) && ClientTierceUtils.getCreationBaseTierce()) {
					return new ClientTierce();
				} else {
					return new LMBClient();
				}
		}
	}

	/**
	 * Read-once: a second call returns null until storeClient is called again.
	 */
	public static Client getStoredClient() {
		Client c = clientStatic;
		clientStatic = null;
		return c;
	}

	public static void clearClient() {
		clientStatic = null;
	}

	/**
	 * Reads the "caracs" extra as a JSON array of id_carac, libelle and valeur objects. An element
	 * that is not a JSON object throws JSONException, which is printed, and that element is
	 * skipped, so the list can be shorter than the array.
	 */
	private static List<ClientCarac> getCaracsFrom(Intent intent) {
		JSONArray jsonArray = GetterUtil.getJsonArray(intent.getStringExtra("caracs"));
		List<ClientCarac> res = new ArrayList<ClientCarac>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject carac;
			try {
				carac = jsonArray.getJSONObject(i);
				res.add(new ClientCarac(GetterUtil.getLong(carac, "id_carac"), GetterUtil.getString(carac, "libelle"), GetterUtil.getString(carac, "valeur")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Passes useRh false, so a GL client missing from the socle lookup yields null rather than an
	 * RH search.
	 */
	public static void loadClientFromDoc(LMDocument document, loadClientListener listener) {
		loadClientFromDoc(document, listener, false);
	}

	public static void loadClientFromDoc(LMDocument doc, loadClientListener listener, boolean useRh) {

		// The GL branch needs a contact reference. GL documents without one go through the uuid
		// and id lookup below.
		if(ApplicationTemplate.isGL() && StringUtils.isNotBlank(doc.getContactRefInterne())){
			// hasClientRH returns true only for an LMBVente, which keeps the cast valid. The RH
			// search uses the loyalty card number, or the contact reference when the card number
			// is blank.
			if (hasClientRH(doc)) {
				LMBVente vente = (LMBVente) doc;
				String numCarteFidelite = vente.getNumCarteFidelite();
				getClientRH(StringUtils.isBlank(numCarteFidelite) ? doc.getContactRefInterne() : numCarteFidelite, listener);
			} else {
				GLHttpRequest.ClientRequest.get(doc.getContactRefInterne(), new GLHttpRequest.ClientRequest.GetClientListener() {
					@Override
					public void onFound(GLClient client) {
						listener.onClientLoaded(client);
					}

					@Override
					public void onError(int code, String message) {
						onFailed();
					}

					@Override
					public void onNotFound(int code) {
						onFailed();
					}

					// Shared by onError and onNotFound. With useRh on a sale, it retries through
					// the RH search by card number; otherwise it answers null.
					private void onFailed(){
						if (useRh && doc instanceof LMBVente) {
							Log_Dev.client.i(GLHttpRequest.class, "onSuccess", "Client Socle non trouvé, recherche sur LMB");
							getClientRH(((LMBVente) doc).getNumCarteFidelite(), listener);
						} else {
							Log_Dev.client.i(GLHttpRequest.class, "onSuccess", "Client socle non trouvé, pas de recherche sur LMB");
							listener.onClientLoaded(null);
						}
					}
				});
			}
		} else {
			// A one-element array lets the anonymous listeners below append to the same log text,
			// since captured locals must be effectively final.
			final String[] log = {""};
			Client client = null;

			String clientUUID = doc.getClientUuidLm();
			// Recherche par uuid
			if (StringUtils.isNotBlank(clientUUID)) {
				log[0] += "\nClient uuid : " + clientUUID;
				// Reuses the client already on the document when its uuid matches, which avoids a
				// database or network lookup.
				if (doc.getClient() != null && doc.getClient().getLmUuid().equals(clientUUID)) {
					client = doc.getClient();
					log[0] += "\nFound client already on doc : " + client;
				}
				if (client == null) {
					client = getClientByUUID(clientUUID, log);
				}
			}
			// Recherche par id
			if (client == null && doc.getIdClient() > 0) {
				log[0] += "\nClient id in doc : " + doc.getIdClient();
				client = (Client) UIFront.getById(new LMBSimpleSelectById(LMBClient.class, doc.getIdClient()));
				if (client == null) {
					// recherche un client externe
					if (ActionAccess.getInstance().canSearchClientExterne()) {
						SearchEngineParam param = new SearchEngineParam();
						param.addFiltre("id_client", String.valueOf(doc.getIdClient()));
						rechercheExterne(param, true, new ClientExterneListener() {
							@Override
							public void onResult(List<? extends Client> clients) {
								Client client = null;
								if (clients.isEmpty()) {
									log[0] += "\nNo client externe found";
								} else {
									client = clients.get(0);
									// The first result is passed on even when its id differs from
									// the document's. Only the log records the mismatch.
									if (client.getKeyValue() == doc.getIdClient()) {
										log[0] += "\nClient externe found : " + client;
									} else {
										log[0] += "\nNo client externe found (" + client.getKeyValue() + " <> " + doc.getIdClient() + ")";
									}
								}
								getLogDev(doc).i(ClientUtils.class, "loadClientFromDoc", log[0]);
								listener.onClientLoaded(client == null ? doc.getClient() : client);
							}
						});
						return;
					} else if (ActionAccess.getInstance().canSearchClientTierce()) {
						ClientTierceUtils.getClientTierce(CommonsCore.getContext(), doc.getIdClient(), new ClientTierceUtils.GetClientTierceListener() {
							@Override
							public void onFailed(int errorCode, String message) {
								log[0] += "\nNo client externe found";
								getLogDev(doc).i(ClientUtils.class, "loadClientFromDoc", log[0]);
								// On ClientTierce failure the document's own client, possibly
								// null, is returned.
								listener.onClientLoaded(doc.getClient());
							}

							@Override
							public void onSuccess(ClientTierce clientTierce) {
								if (clientTierce.getKeyValue() == doc.getIdClient()) {
									log[0] += "\nClient externe found : " + clientTierce;
								} else {
									log[0] += "\nNo client externe found (" + clientTierce.getKeyValue() + " <> " + doc.getIdClient() + ")";
								}
								getLogDev(doc).i(ClientUtils.class, "loadClientFromDoc", log[0]);
								listener.onClientLoaded(clientTierce);
							}
						});
						return;
					}
				} else {
					log[0] += "\nClient loaded in bdd by id : " + client;
				}
			}

			getLogDev(doc).i(ClientUtils.class, "loadClientFromDoc", log[0]);

			// Final fallback to doc.getClient() covers a blank uuid, an id not above 0, and a
			// missing local client when neither search right is granted.
			listener.onClientLoaded(client == null ? doc.getClient() : client);
		}
	}

	/**
	 * Orders log to the commande channel; every other document logs to vente.
	 */
	private static Log_Dev getLogDev(LMDocument doc){
		if(doc.isCommande()){
			return Log_Dev.commande;
		} else {
			return Log_Dev.vente;
		}
	}

	public static Client getClientByUUID(String clientUUID) {
		// The log array is a throwaway, so callers of this overload get no trace text.
		return getClientByUUID(clientUUID, new String[] {""});
	}

	public static Client getClientByUUID(final String clientUUID, final String[] log) {
		// The local database is checked first. The network search runs only when no local client
		// is found.
		Client client = (Client) UIFront.getByUuid(new LMBSimpleSelectByUuid(LMBClient.class, clientUUID), false);
		if (client == null) {
			log[0] += "\nLoading client externe by uuid";
			// The external search runs with sync true inside LockableObject.start. The listener
			// releases with a client only when the first result's uuid equals the requested one,
			// and releases with nothing otherwise. The value from start is cast to LMBClient and
			// returned.
			client = (LMBClient) LockableObject.start(new LockableObject.ILocked() {
				@Override
				public void run(final LockableObject lockTask) {
					SearchEngineParam param = new SearchEngineParam();
					param.addFiltre("client_uuid_lm", clientUUID);
					rechercheExterne(param, true, new ClientExterneListener() {
						@Override
						public void onResult(List<? extends Client> clients) {
							log[0] += "\nResult : " + clients;
							if (clients.isEmpty()) {
								log[0] += "\nNo client externe found";
								lockTask.release();
							} else {
								Client client = clients.get(0);
								if (client.getLmUuid().equals(clientUUID)) {
									log[0] += "\nClient externe found : " + client;
									lockTask.release(client);
								} else {
									log[0] += "\nNo client externe found (" + client.getLmUuid() + " <> " + clientUUID + ")";
									lockTask.release();
								}
							}
						}
					});
				}
			});
		} else {
			log[0] += "\nClient loaded in bdd by uuid : " + client;
		}
		return client;
	}

	/**
	 * Maps all four SearchClientListener outcomes onto one callback. Dummy and found clients are
	 * passed through, not-found gives null, and onAfficheMessage is ignored.
	 */
	private static void getClientRH(String numeroClient, final loadClientListener listener) {
		LMBHttpRequestNew.searchGLClient(numeroClient, false, new LMBHttpRequestNew.SearchClientListener() {
			@Override
			public void onDummyClient(Client dummyClient, int numSocieteRoot, LMBHttpRequestNew.Origine origine) {
				listener.onClientLoaded(dummyClient);
			}

			@Override
			public void onNotFound(int errorCode, String errorMessage) {
				listener.onClientLoaded(null);
			}

			@Override
			public void onAfficheMessage(String message) {
			}

			@Override
			public void onClientFound(Client client, boolean fidelite) {
				listener.onClientLoaded(client);
			}
		});
	}

	/**
	 * Returns true only for an LMBVente carrying a carac whose id equals the categoriel
	 * characteristic key and whose value starts with "rh_". It returns false when categoriel is
	 * not set.
	 */
	public static boolean hasClientRH(LMDocument vente) {
		LMBCaracteristique categoriel = GLClient.GLClientCaracs.categoriel.get();
		if (categoriel != null && vente instanceof LMBVente) {
			for (VenteCarac carac : ((LMBVente) vente).getListOfCaracs()) {
				if (carac.getIdCarac() == categoriel.getKeyValue()) {
					String valueC = carac.getValue();
					if (valueC.startsWith("rh_")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public interface ClientExterneListener {
		void onResult(List<? extends Client> listeClients);
	}

	/**
	 * A null param and every request failure both produce an empty list, so the listener cannot
	 * tell an error from no match.
	 */
	public static void rechercheExterne(SearchEngineParam param, boolean sync, final ClientExterneListener listener) {
		if (param == null) {
			listener.onResult(new ArrayList<Client>());
			return;
		}
		String paramS = param.toJSON().toString();
		LMBHttpRequestNew http = new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, ApiUtil.APIs.SEARCH_CLIENT.toString(), new httpResponseListenerNew() {
			@Override
			public void onFailed(int errorCode, String message) {
				Log_Dev.request.w(getClass(), "refreshWhereClause.onFailed", "Erreur Code " + errorCode + ", Message " + message);
				listener.onResult(new ArrayList<Client>());
			}

			@Override
			public void onSuccess(HttpResponseNew response) {
				List<LMBClient> result = new ArrayList<>();
				JSONObject body = response.body;
				JSONArray retour = GetterUtil.getJsonArray(body, "clients");
				Log_Dev.request.d(getClass(), "refreshWhereClause.onSuccess", "body : " + (body != null ? body.toString() : "null"));
				for (int i = 0; i < retour.length(); i++) {
					// Each "clients" element is converted to a map through FactoryUtils.jsonToMap
					// to build an LMBClient, and its characteristics are loaded from the same
					// JSON.
					LMBClient client = new LMBClient(FactoryUtils.jsonToMap(Utils.JSONUtils.getJSONObject(retour, i)));
					client.loadCaracsFromJson();
					result.add(client);
				}
				listener.onResult(result);
			}
		});

		http.responseInBackground(sync);
		http.executePost(paramS, false);
	}

	/**
	 * @return : la categorie client par defaut
	 */
	public static LMBClientCategorie getDefaultCategorieClient() {
		// Looks up the configured DEFAULT_CATEGORIE_CLIENT_ID. When that row is absent, it falls
		// back to the lowest id_client_categorie. For example, a configured id of 3 with only rows
		// 1 and 2 in the table gives category 1.
		String defaultCategClient = "SELECT * FROM clients_categories WHERE id_client_categorie=" + RoverCashVariableInstance.DEFAULT_CATEGORIE_CLIENT_ID.get().longValue();
		HashMap<String, Object> map = QueryExecutor.rawSelectById(defaultCategClient);
		if (map == null || map.isEmpty()) {
			String firstCategClient = "SELECT * FROM clients_categories ORDER BY id_client_categorie LIMIT 1";
			map = QueryExecutor.rawSelectById(firstCategClient);
		}
		return new LMBClientCategorie(map);
	}
}
