// Stand-in for the servers the till talks to and that cannot be had here: the back office (LMB
// web services: version, shop init, message exchange, the shop's agenda), the account and licence centre, and the
// demo server. It listens on loopback only: HTTPS for the back office (the app only talks HTTPS
// to it; the self-signed certificate is trusted through the JVM trust store this class sets), and
// plain HTTP for the demo list and the licence centre. It keeps what the tills send (sales,
// closings, customers, credit notes...) and serves what it holds (catalogue, sellers, payment
// types, customers, credit notes within the bounds asked, demos), each change becoming a message for every connected till. The licence centre always
// refuses. A shop set up on the back office by its owner (sellers, catalogue, payment types, a
// customer, an animation) is read from a data file, boutique.json beside this class (load).
package standin.backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackOfficeStandIn {

	private static final String VERSION_LMB = "9.70.0";
	private static final char[] STORE_PASSWORD = "standin".toCharArray();

	private final String activationCode;
	private final String login = "rovercash";
	private final String password = UUID.randomUUID().toString();
	private HttpsServer https;
	private HttpServer http;
	private int nextConnecteur = 1;
	private long nextMessageId = 1;

	/** Ce que détient le back office, par type de message ("article", "user", "client"...). */
	private final Map<String, Map<String, JSONObject>> held = new LinkedHashMap<>();
	private final Map<Integer, List<JSONObject>> queues = new HashMap<>();
	private final List<JSONObject> received = new ArrayList<>();
	/** Événements de l'agenda du magasin (id d'agenda 1, remis à l'init dans les préférences). */
	private final List<JSONObject> events = new ArrayList<>();
	private final Map<String, JSONObject> demos = new LinkedHashMap<>();
	private final Map<String, String> demoSql = new HashMap<>();
	/**
	 * Types tenus qui partent à l'initialisation en tables CSV (sync.init_data) et non en messages :
	 * le type et sa table.
	 */
	private static final Map<String, String> BULK_TABLES = Map.of("article", "articles", "article_tarif", "articles_tarifs",
			"article_categorie", "articles_categories", "animation_marketing", "animations_marketing",
			"am_condition_groupe", "am_conditions_groupes", "am_condition", "am_conditions",
			"am_condition_categorie", "am_conditions_types_categ_article", "am_effet_groupe", "am_effets_groupes", "am_effet", "am_effets", "civilite", "civilites");
	/** Zip du catalogue de l'initialisation de chaque connecteur (sync.init_data). */
	private final Map<Integer, byte[]> bulks = new HashMap<>();

	public BackOfficeStandIn(String activationCode) {
		this.activationCode = activationCode;
	}

	/** Démarre les deux écoutes sur 127.0.0.1 (ports libres). */
	public synchronized BackOfficeStandIn start() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		SSLContext ssl = createSelfSignedContext();
		https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::handleBackOffice);
		https.start();
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		http.createContext("/", this::handlePlain);
		http.start();
		return this;
	}

	public synchronized void stop() {
		if (https != null) https.stop(0);
		if (http != null) http.stop(0);
	}

	/** Adresse du back office, à saisir comme adresse du compte. */
	public String getBackOfficeUrl() {
		return "https://127.0.0.1:" + https.getAddress().getPort();
	}

	/** Adresse du centre de licences (réglage rovercash.rc.url). */
	public String getLicenceCentreUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** Adresse de la liste des démos (réglage rovercash.demos.url). */
	public String getDemoListUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/rovercash/android/demos.php";
	}

	public String getActivationCode() {
		return activationCode;
	}

	// ---------------------------------------------------------------- état tenu par le back office

	/** Crée ou modifie un objet ; toutes les caisses le reçoivent comme message "<type>.update". */
	public synchronized void put(String type, String key, JSONObject object) {
		held.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(key, object);
		for (Integer connecteur : queues.keySet()) {
			enqueue(connecteur, type + ".update", object);
		}
	}

	/**
	 * Le magasin tel que son propriétaire l'a créé sur le back office : un fichier JSON dont chaque
	 * type ("user", "article"...) donne ses objets par clé, tenus comme par put.
	 */
	public BackOfficeStandIn load(File file) throws Exception {
		JSONObject shop = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		for (java.util.Iterator<String> types = shop.keys(); types.hasNext(); ) {
			String type = types.next();
			JSONObject objects = shop.getJSONObject(type);
			for (java.util.Iterator<String> keys = objects.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject object = objects.getJSONObject(key);
				// Un avoir fait sur le back office sans date est daté du jour où le magasin est chargé.
				if (type.equals("avoir_client")) object.put("date_creation", object.optString("date_creation", now()));
				put(type, key, object);
			}
		}
		return this;
	}

	/** Ce que tient le back office (nombre d'objets par type) et les messages reçus des caisses. */
	public synchronized String summary() {
		StringBuilder text = new StringBuilder("holds:");
		for (Map.Entry<String, Map<String, JSONObject>> type : held.entrySet()) text.append(' ').append(type.getKey()).append(' ').append(type.getValue().size()).append(',');
		text.append("\nused credit notes:");
		for (JSONObject avoir : getHeld("avoir_client")) if (!avoir.optString("date_burn").isEmpty()) text.append(' ').append(avoir.optString("code_avoir")).append(',');
		text.append("\nreceived:");
		for (JSONObject message : received) {
			String content = String.valueOf(message.opt("contenu"));
			text.append("\n  ").append(message.optString("type_message")).append(' ').append(content.length() > 400 ? content.substring(0, 400) + "…" : content);
		}
		return text.toString();
	}

	public synchronized List<JSONObject> getHeld(String type) {
		Map<String, JSONObject> objects = held.get(type);
		return objects == null ? new ArrayList<>() : new ArrayList<>(objects.values());
	}

	/** Messages envoyés par les caisses (type_message, contenu), dans l'ordre d'arrivée. */
	public synchronized List<JSONObject> getReceived() {
		return new ArrayList<>(received);
	}

	/** Messages reçus dont le type commence par prefix (ex. "vente" pour les ventes). */
	public synchronized List<JSONObject> getReceived(String prefix) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject message : received) {
			if (message.optString("type_message").startsWith(prefix)) {
				list.add(message);
			}
		}
		return list;
	}

	public synchronized void putDemo(String ref, String lib, String description, String sql) {
		JSONObject demo = new JSONObject();
		try {
			demo.put("reference", ref);
			demo.put("libelle", lib);
			demo.put("description", description);
		} catch (Exception ignored) {
		}
		demos.put(ref, demo);
		demoSql.put(ref, sql);
	}

	private void enqueue(int connecteur, String type, JSONObject content) {
		JSONObject message = new JSONObject();
		try {
			message.put("id_message", nextMessageId++);
			message.put("type_message", type);
			message.put("contenu", content);
		} catch (Exception ignored) {
		}
		queues.get(connecteur).add(message);
	}

	// ---------------------------------------------------------------- back office (HTTPS)

	private void handleBackOffice(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String body = read(exchange.getRequestBody());
		try {
			if (path.equals("/api/versions")) {
				reply(exchange, 200, new JSONObject().put("datas", new JSONObject().put("version_lmb", VERSION_LMB)));
			} else if (path.startsWith("/ws/esb2/bulk/") && bulks.containsKey(parseInt(path.substring(14).replace(".zip", ""), -1))) {
				reply(exchange, 200, bulks.get(parseInt(path.substring(14).replace(".zip", ""), -1)), "application/zip");
			} else if (path.equals("/ws/rovercash/esb2/init")) {
				init(exchange, new JSONObject(body.isEmpty() ? "{}" : body));
			} else if (!login.equals(query.get("user")) || !signedWithPassword(exchange, query)) {
				reply(exchange, 401, new JSONObject().put("message", "Utilisateur inconnu"));
			} else if (path.equals("/ws/esb2/messages") && exchange.getRequestMethod().equals("GET")) {
				getMessages(exchange, query);
			} else if (path.equals("/ws/esb2/messages") && exchange.getRequestMethod().equals("POST")) {
				pushMessages(exchange, new JSONObject(body));
			} else if (path.equals("/ws/Rovercash/Agenda/Event") && exchange.getRequestMethod().equals("POST")) {
				addEvent(exchange, new JSONObject(body));
			} else if (path.equals("/ws/Rovercash/Agenda/Events")) {
				getEvents(exchange, query);
			} else if (path.equals("/ws/rovercash/avoirs") && exchange.getRequestMethod().equals("POST")) {
				reply(exchange, 201, keepAvoir(new JSONObject(body)));
			} else if (path.equals("/ws/rovercash/avoirs")) {
				reply(exchange, 200, new JSONObject().put("data", avoirs(query)));
			} else if (path.equals("/ws/rovercash/burnAvoir") && exchange.getRequestMethod().equals("POST")) {
				burnAvoir(exchange, new JSONObject(body));
			} else if (path.equals("/ws/rovercash/vendeurs/auth")) {
				reply(exchange, 200, sellerAuth(query.get("login")));
			} else {
				reply(exchange, 404, new JSONObject().put("message", "Service inconnu : " + path));
			}
		} catch (Exception e) {
			reply(exchange, 500, ("{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8), "application/json");
		}
	}

	/**
	 * Connexion du compte créé par l'init : la requête porte la signature HMAC-SHA256 (clé : MD5 du
	 * mot de passe remis à l'init) de "MÉTHODE:chemin?body=..&timestamp=..&user=..", chemin sans
	 * le préfixe /ws ; un autre mot de passe donne une autre signature, refusée.
	 */
	private boolean signedWithPassword(HttpExchange exchange, Map<String, String> query) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String signed = exchange.getRequestMethod() + ":" + (path.startsWith("/ws/") ? path.substring(3) : path)
				+ "?body=" + query.get("body") + "&timestamp=" + query.get("timestamp") + "&user=" + query.get("user");
		javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
		mac.init(new javax.crypto.spec.SecretKeySpec(hex(java.security.MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))).getBytes(), "HmacSHA256"));
		String expected = java.util.Base64.getEncoder().encodeToString(hex(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))).getBytes());
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			if (pair.startsWith("signature=")) {
				String signature = pair.substring("signature=".length());
				return expected.equals(signature) || expected.equals(URLDecoder.decode(signature.replace("+", "%2B"), "UTF-8"));
			}
		}
		return false;
	}

	private static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) hex.append(String.format("%02x", b));
		return hex.toString();
	}

	private synchronized void init(HttpExchange exchange, JSONObject body) throws Exception {
		if (!activationCode.equals(body.optString("code_activation"))) {
			reply(exchange, 401, new JSONObject().put("code", 401).put("message", "Code d'activation inconnu"));
			return;
		}
		int connecteur = nextConnecteur++;
		queues.put(connecteur, new ArrayList<>());
		for (Map.Entry<String, Map<String, JSONObject>> type : held.entrySet()) {
			for (JSONObject object : type.getValue().values()) {
				// Les pièces jointes d'un article ("pieces") ne tiennent pas dans sa table CSV : il part aussi en message.
				if (!BULK_TABLES.containsKey(type.getKey()) || object.has("pieces")) enqueue(connecteur, type.getKey() + ".update", object);
			}
		}
		// Le back office nomme la caisse de ce terminal.
		enqueue(connecteur, "configuration.update", new JSONObject().put("datas", new JSONObject().put("configurations",
				new JSONArray().put(new JSONObject().put("cle", "terminal_libelle").put("valeur", "Caisse " + connecteur)))));
		// Le catalogue (et les animations) part en fichiers CSV de ses tables, zippés, annoncés en
		// dernier par sync.init_data : la caisse les charge puis signale la fin de sa synchronisation.
		Map<String, List<JSONObject>> tables = new LinkedHashMap<>();
		JSONArray csvs = new JSONArray();
		for (String type : held.keySet()) {
			if (BULK_TABLES.containsKey(type)) {
				tables.put(BULK_TABLES.get(type) + ".csv", getHeld(type));
				csvs.put(new JSONObject().put("csv_filename", BULK_TABLES.get(type) + ".csv").put("table", BULK_TABLES.get(type))
						.put("nbr_elements", getHeld(type).size()).put("method", "INSERT_OR_REPLACE"));
			}
		}
		JSONArray files = new JSONArray();
		if (!tables.isEmpty()) {
			bulks.put(connecteur, zipCsv(tables));
			files.put(new JSONObject().put("filename", getBackOfficeUrl() + "/ws/esb2/bulk/" + connecteur + ".zip").put("datas", csvs));
		}
		enqueue(connecteur, "sync.init_data", new JSONObject().put("files", files));
		JSONObject infos = new JSONObject()
				.put("nb_article", getHeld("article").size())
				.put("nb_client", getHeld("client").size())
				.put("reglements", drawerCash())
				.put("articles_last_index", lastIndex("article.")).put("avoirs_last_index", lastIndex("avoir.")).put("ventes_last_index", lastIndex("ticket_json."));
		JSONObject datas = new JSONObject()
				.put("url", getBackOfficeUrl())
				.put("login", login)
				.put("password", password)
				.put("id_connecteur", connecteur)
				.put("informations_initialisation", infos)
				.put("user_preferences", new JSONObject().put("current_id_agenda", "1").put("terminal_ref_interne", "TR-" + connecteur))
				.put("mode_catalogue", new JSONObject().put("mode", "esclave").put("version", "1.1"));
		reply(exchange, 200, new JSONObject().put("datas", datas));
	}

	/**
	 * Index des derniers codes-barres (leurs 8 derniers chiffres) des objets de ce type reçus des
	 * caisses : leur code_barre, ou celui imprimé sur le ticket d'une vente (image barCode).
	 */
	private long lastIndex(String type) {
		List<String> codes = new ArrayList<>();
		for (JSONObject message : getReceived(type)) codes(message.opt("contenu"), codes);
		long last = 0;
		for (String code : codes) {
			if (code.length() >= 8) last = Math.max(last, parseInt(code.substring(code.length() - 8), 0));
		}
		return last;
	}

	private static void codes(Object json, List<String> codes) {
		if (json instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) json).length(); i++) codes(((JSONArray) json).opt(i), codes);
		} else if (json instanceof JSONObject) {
			JSONObject object = (JSONObject) json;
			if (object.has("code_barre")) codes.add(object.optString("code_barre"));
			if ("barCode".equals(object.optString("type"))) codes.add(object.optString("text"));
			for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) codes(object.opt(keys.next()), codes);
		}
	}

	/** Le contenu des tiroirs que tient le back office : la somme des mouvements reçus, par type de règlement et devise. */
	private JSONArray drawerCash() throws Exception {
		Map<String, JSONObject> cash = new LinkedHashMap<>();
		for (JSONObject message : getReceived("tiroir_caisse_move.")) {
			JSONObject move = message.optJSONObject("contenu");
			if (move == null) continue;
			String key = move.optLong("id_reglement_type") + "/" + move.optLong("id_devise");
			JSONObject line = cash.containsKey(key) ? cash.get(key) : new JSONObject()
					.put("id_reglement_type", move.optLong("id_reglement_type")).put("id_devise", move.optLong("id_devise"));
			cash.put(key, line.put("montant", line.optDouble("montant", 0) + move.optDouble("montant", 0)));
		}
		return new JSONArray(cash.values());
	}

	/** Mot de passe expiré en caisse : le back office rend celui qu'il tient pour ce login, et son expiration. */
	private synchronized JSONObject sellerAuth(String login) throws Exception {
		for (JSONObject user : getHeld("user")) {
			if (user.has("password") && user.optString("login").equals(login)) {
				return new JSONObject().put("auth", true).put("password", user.getString("password"))
						.put("date_expiration_password", user.optString("password_date_expiration"));
			}
		}
		return new JSONObject().put("auth", false);
	}

	private synchronized void getMessages(HttpExchange exchange, Map<String, String> query) throws Exception {
		int connecteur = parseInt(query.get("id_connecteur"), -1);
		List<JSONObject> queue = queues.get(connecteur);
		if (queue == null) {
			reply(exchange, 401, new JSONObject().put("message", "Connecteur inconnu"));
			return;
		}
		long after = parseInt(query.get("last_id_message_1"), 0);
		int limit = parseInt(query.get("limit"), 50);
		JSONArray datas = new JSONArray();
		long last = after;
		for (JSONObject message : queue) {
			long id = message.getLong("id_message");
			if (id > after && datas.length() < limit) {
				datas.put(message);
				last = id;
			}
		}
		reply(exchange, 200, new JSONObject().put("datas", datas)
				.put("last_id_message_1", last).put("last_id_message_2", 0).put("last_id_message_3", 0));
	}

	/** Un événement créé en caisse entre dans l'agenda, avec sa référence. */
	private synchronized void addEvent(HttpExchange exchange, JSONObject event) throws Exception {
		event.put("ref_calendar_event", "EV-" + (events.size() + 1)).put("statut", event.optString("statut"))
				.put("titre", event.optString("titre")).put("note", event.optString("note"));
		events.add(event);
		reply(exchange, 201, new JSONObject().put("datas", event));
	}

	/** Les événements de l'agenda demandé qui commencent entre date_debut et date_fin. */
	private synchronized void getEvents(HttpExchange exchange, Map<String, String> query) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject event : events) {
			String debut = event.optString("date_debut");
			if (event.optString("current_id_agenda").equals(query.get("current_id_agenda"))
					&& debut.compareTo(query.get("date_debut")) >= 0 && debut.compareTo(query.get("date_fin")) <= 0) {
				list.put(event);
			}
		}
		reply(exchange, 200, list.toString().getBytes(StandardCharsets.UTF_8), "application/json");
	}

	private synchronized void pushMessages(HttpExchange exchange, JSONObject body) throws Exception {
		JSONArray messages = body.optJSONArray("messages");
		for (int i = 0; messages != null && i < messages.length(); i++) {
			JSONObject message = messages.getJSONObject(i);
			received.add(message);
			JSONObject content = message.optJSONObject("contenu");
			String type = message.optString("type_message");
			// Un client créé en caisse devient un client du back office.
			if (content != null && type.startsWith("client.")) {
				held.computeIfAbsent("client", t -> new LinkedHashMap<>()).put(content.optString("uuid_lm", UUID.randomUUID().toString()), content);
			}
			// Un avoir fait ou utilisé en caisse hors ligne arrive en message.
			if (content != null && type.startsWith("avoir.")) keepAvoir(content);
		}
		reply(exchange, 200, new JSONObject().put("datas", new JSONObject().put("nb", messages == null ? 0 : messages.length())));
	}

	/** Un avoir envoyé par une caisse, tenu par son uuid_lm (ce qu'elle en envoie ensuite le complète). */
	private synchronized JSONObject keepAvoir(JSONObject avoir) throws Exception {
		Map<String, JSONObject> avoirs = held.computeIfAbsent("avoir_client", t -> new LinkedHashMap<>());
		JSONObject kept = avoirs.getOrDefault(avoir.optString("uuid_lm"), new JSONObject());
		for (java.util.Iterator<String> keys = avoir.keys(); keys.hasNext(); ) {
			String key = keys.next();
			kept.put(key, avoir.get(key));
		}
		avoirs.put(avoir.optString("uuid_lm"), kept);
		return kept;
	}

	/**
	 * Les avoirs tenus que la demande retient, chaque critère qu'elle donne appliqué : son code, son
	 * client (uuid_lm), le jour de création entre creation_date_from et creation_date_to, le montant
	 * d'au moins montant_min et d'au plus montant_max (0 : sans plafond), le magasin, et sans les
	 * avoirs utilisés (hide_burnt) ni expirés (hide_expired).
	 */
	private synchronized JSONArray avoirs(Map<String, String> query) {
		JSONArray list = new JSONArray();
		double min = parseDouble(query.get("montant_min")), max = parseDouble(query.get("montant_max"));
		for (JSONObject avoir : getHeld("avoir_client")) {
			String created = avoir.optString("date_creation"), day = created.substring(0, Math.min(10, created.length()));
			String expiration = avoir.optString("date_expiration");
			double montant = avoir.optDouble("montant", 0);
			if (query.containsKey("code_avoir") && !query.get("code_avoir").equals(avoir.optString("code_avoir"))
					|| query.containsKey("uuid_lm") && !query.get("uuid_lm").equals(clientUuid(avoir))
					|| query.containsKey("creation_date_from") && day.compareTo(query.get("creation_date_from")) < 0
					|| query.containsKey("creation_date_to") && day.compareTo(query.get("creation_date_to")) > 0
					|| montant < min || max > 0 && montant > max
					|| query.containsKey("id_magasin") && avoir.has("id_magasin") && !query.get("id_magasin").equals(avoir.optString("id_magasin"))
					|| "1".equals(query.get("hide_burnt")) && !avoir.optString("date_burn").isEmpty()
					|| "1".equals(query.get("hide_expired")) && !expiration.isEmpty() && expiration.compareTo(now()) < 0) {
				continue;
			}
			list.put(avoir);
		}
		return list;
	}

	/**
	 * Un avoir utilisé en caisse : celui tenu sous ce code prend sa date d'utilisation (date_burn, que
	 * lit hide_burnt), "burnt" ; déjà utilisé, il est refusé ("already_burnt") ; un code inconnu aussi.
	 */
	private synchronized void burnAvoir(HttpExchange exchange, JSONObject burn) throws Exception {
		for (JSONObject avoir : getHeld("avoir_client")) {
			if (!avoir.optString("code_avoir").equals(burn.optString("code_avoir"))) continue;
			boolean used = !avoir.optString("date_burn").isEmpty();
			if (!used) avoir.put("date_burn", now());
			reply(exchange, 200, new JSONObject().put("data", new JSONObject().put("statut", used ? "already_burnt" : "burnt")));
			return;
		}
		reply(exchange, 404, new JSONObject().put("message", "Avoir inconnu"));
	}

	/** Le client d'un avoir : son uuid_lm_client, ou l'uuid_lm du client tenu de même id_client. */
	private String clientUuid(JSONObject avoir) {
		for (JSONObject client : getHeld("client")) {
			if (!avoir.has("uuid_lm_client") && client.optLong("id_client", -1) == avoir.optLong("id_client", -2)) return client.optString("uuid_lm");
		}
		return avoir.optString("uuid_lm_client");
	}

	private static String now() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	// ---------------------------------------------------------------- HTTP : licences et démos

	private void handlePlain(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		read(exchange.getRequestBody());
		try {
			if (path.equals("/rovercash/android/demos.php")) {
				JSONArray list = new JSONArray();
				synchronized (this) {
					for (Map.Entry<String, JSONObject> demo : demos.entrySet()) {
						String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/demos/" + demo.getKey();
						list.put(new JSONObject(demo.getValue().toString()).put("url_bdd", base + ".sql").put("url_articles_imgs", base + "/pack.zip"));
					}
				}
				reply(exchange, 200, list.toString().getBytes(StandardCharsets.UTF_8), "application/json");
			} else if (path.startsWith("/demos/") && path.endsWith(".sql")) {
				String sql;
				synchronized (this) {
					sql = demoSql.get(path.substring("/demos/".length(), path.length() - 4));
				}
				if (sql == null) {
					reply(exchange, 404, new JSONObject().put("message", "Démo inconnue"));
				} else {
					reply(exchange, 200, sql.getBytes(StandardCharsets.UTF_8), "text/plain");
				}
			} else if (path.startsWith("/demos/") && path.endsWith("/pack.zip")) {
				ByteArrayOutputStream zip = new ByteArrayOutputStream();
				try (ZipOutputStream out = new ZipOutputStream(zip)) {
					out.putNextEntry(new ZipEntry("imgs/"));
					out.closeEntry();
				}
				reply(exchange, 200, zip.toByteArray(), "application/zip");
			} else {
				// Centre de licences : toute demande est refusée.
				reply(exchange, 403, new JSONObject().put("message", "Licence refusée"));
			}
		} catch (Exception e) {
			reply(exchange, 500, ("{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8), "application/json");
		}
	}

	// ---------------------------------------------------------------- outils

	private static int parseInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	private static double parseDouble(String value) {
		try {
			return Double.parseDouble(value);
		} catch (Exception e) {
			return 0;
		}
	}

	/** Des CSV (en-tête : les champs des objets, valeurs entre guillemets) dans un zip, un par nom. */
	private static byte[] zipCsv(Map<String, List<JSONObject>> files) throws IOException {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (Map.Entry<String, List<JSONObject>> file : files.entrySet()) {
				out.putNextEntry(new ZipEntry(file.getKey()));
				out.write(csv(file.getValue()).getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return zip.toByteArray();
	}

	private static String csv(List<JSONObject> rows) {
		List<String> columns = new ArrayList<>();
		for (JSONObject row : rows) {
			for (java.util.Iterator<String> keys = row.keys(); keys.hasNext(); ) {
				String key = keys.next();
				if (!columns.contains(key) && !(row.opt(key) instanceof JSONArray)) columns.add(key);
			}
		}
		StringBuilder csv = new StringBuilder(csvLine(columns));
		for (JSONObject row : rows) {
			List<String> values = new ArrayList<>();
			for (String column : columns) values.add(row.optString(column, ""));
			csv.append(csvLine(values));
		}
		return csv.toString();
	}

	private static String csvLine(List<String> values) {
		StringBuilder line = new StringBuilder();
		for (String value : values) {
			line.append(line.length() == 0 ? "" : ",").append('"').append(value.replace("\"", "\"\"")).append('"');
		}
		return line.append('\n').toString();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw == null) return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			try {
				if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (Exception ignored) {
			}
		}
		return map;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange exchange, int code, JSONObject json) throws IOException {
		reply(exchange, code, json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
	}

	private static void reply(HttpExchange exchange, int code, byte[] bytes, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Certificat auto-signé pour 127.0.0.1, ajouté au magasin de confiance de la JVM (propriétés
	 * javax.net.ssl.trustStore*) pour que les requêtes de l'application l'acceptent.
	 */
	private static SSLContext createSelfSignedContext() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=127.0.0.1");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60000),
				new Date(now + 86400000L), name, pair.getPublic());
		builder.addExtension(Extension.subjectAlternativeName, false,
				new GeneralNames(new GeneralName[]{new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
		X509Certificate certificate = new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("standin", pair.getPrivate(), STORE_PASSWORD, new X509Certificate[]{certificate});
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, STORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);

		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		trustStore.load(null, null);
		trustStore.setCertificateEntry("standin", certificate);
		File file = File.createTempFile("standin-trust", ".p12");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			trustStore.store(out, STORE_PASSWORD);
		}
		System.setProperty("javax.net.ssl.trustStore", file.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(STORE_PASSWORD));
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		return context;
	}
}
