/*
 * Reads the APK configuration JSON from the CONFIG_APK variable and exposes typed settings built
 * from it: server blocks, timeouts, daemon polling delays, the APK mode, logging, backups and bulk
 * reception. get loads that JSON lazily and caches it, and most nested helpers cache their parsed
 * objects in static maps or fields. reset must therefore be called after the configuration changes
 * so those caches are rebuilt. reset also clears the Logs state and restarts the periodic check of
 * unsent messages.
 */
package fr.zalritia.core.config.variable.datas;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.bulk.BulkParams;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ConfigAPK {

	/**
	 * Sent as arg1 of the message that Logs posts when API logging may have changed state.
	 */
	public static final int LOG_LMB_ACTIVATION = 12;

	/**
	 * Cached configuration; null until the first successful get and again after reset.
	 */
	private static JSONObject json;

	private static HashMap<TimeoutConfig.TimeoutKey, Integer> mapTimeout = new HashMap<>();
	private static HashMap<DaemonConfig.DaemonKey, DaemonConfig> mapDaemon = new HashMap<>();
	private static HashMap<Key, ServeurConfig> mapServeurConfig = new HashMap<>();

	/**
	 * Looks up key.name() with JSONUtils.search in the cached JSON. If the variable is not set
	 * yet, it logs and returns an empty string without caching anything, so a later call retries
	 * the load.
	 */
	public static String get(Key key){
		if(json == null){
			JSONObject configAPK = RoverCashVariableInstance.CONFIG_APK.get();
			// Only the top-level key names are logged, not their values.
			Log_Dev.configuration.i(ConfigAPK.class, "get", "Config APK reloaded: "+(configAPK == null ? null : configAPK.names()));
			if(configAPK == null){
				Log_Dev.configuration.w(ConfigAPK.class, "get",  "Get du config APK trop tot");
				return "";
			}
			json = configAPK;
		}
		return GetterUtil.getString(Utils.JSONUtils.search(json, key.name()));
	}

	/**
	 * Every cache filled by getTimeout, getDaemonConfig, getServeurConfig and isIntersport is
	 * dropped. Logs.clear keeps the previous state so the next Logs build can tell whether API
	 * logging changed, and starting LiveControleVente reads the config again right away.
	 */
	public static void reset(){
		json = null;
		mapServeurConfig = new HashMap<>();
		mapTimeout = new HashMap<>();
		mapDaemon = new HashMap<>();
		modeAPK = null;
		Logs.clear();
		new LiveControleVente().start();
		Log_Dev.general.i(ConfigAPK.class, "reset", "Reset des variables du config APK");
	}

	public static boolean isActiveStatVisite(){
		boolean activeStatVisite = GetterUtil.getBoolean(get(Key.active_stat_visite));
		Log_Dev.configuration.i(ConfigAPK.class, "activeStatVisite", "Value = " +activeStatVisite);
		return activeStatVisite;
	}

	public static boolean useSSO(){
		// The key is negative: SSO is used unless NO_SSO reads as true.
		boolean useSSO = !GetterUtil.getBoolean(get(Key.NO_SSO));
		Log_Dev.sso.i(ConfigAPK.class, "useSSO", "Value = " +useSSO);
		return useSSO;
	}

	public static boolean useAfficheur(){
		return !GetterUtil.getBoolean(get(Key.NO_AFFICHEUR), false);
	}

	public static boolean searchLocalArticle(){
		// Local search is forced on whenever the app is not GL, whatever the key says.
		return GetterUtil.getBoolean(get(Key.SEARCH_ARTICLE_LOCAL), false) || !ApplicationTemplate.isGL();
	}

	/**
	 * Per-key cache: the timeouts block is parsed once per key, and keys absent from it take the
	 * block's default, which is 5 when that is missing too. Example: {"default":8,"oms":15} gives
	 * 15 for oms and 8 for socle.
	 */
	public static int getTimeout(TimeoutConfig.TimeoutKey key){

		if(mapTimeout.containsKey(key)&&mapTimeout.get(key)!=null){
			return mapTimeout.get(key);
		}else{
			JSONObject timeoutJSON = GetterUtil.getJson(get(Key.timeouts));
			TimeoutConfig timeoutConfig = new TimeoutConfig(timeoutJSON);
			int result = timeoutConfig.getTimeout(key);
			Log_Dev.configuration.d(ConfigAPK.class, "getTimeOut", "Timeout trouvé pour "+key.toString()+" : "+result);
			mapTimeout.put(key, result);
			return result;
		}
	}

	/**
	 * Not cached; the timeouts block is parsed on every call.
	 */
	public static int getDefaultTimeout(){
		JSONObject timeoutJSON = GetterUtil.getJson(get(Key.timeouts));
		TimeoutConfig timeoutConfig = new TimeoutConfig(timeoutJSON);
		int result = timeoutConfig.getDefaultTimeout();
		Log_Dev.configuration.d(ConfigAPK.class, "getDefaultTimeout", "Timeout trouvé pour default : "+result);
		return result;

	}

	/**
	 * Returns the same DaemonConfig object for a key until reset, so the delay state changed by
	 * incrementDelay and resetDelay persists between calls.
	 */
	private static DaemonConfig getDaemonConfig(DaemonConfig.DaemonKey key){
		if(mapDaemon.containsKey(key)&&mapDaemon.get(key)!=null){
			return mapDaemon.get(key);
		}else{
			JSONObject daemonJSON = GetterUtil.getJson(get(Key.daemons));
			DaemonConfig config = new DaemonConfig(daemonJSON, key);
			Log_Dev.configuration.d(ConfigAPK.class, "getLimitMessages", "Config du daemon "+key.toString()+" trouvé : "+GetterUtil.getJson(daemonJSON, key.toString()).toString());
			mapDaemon.put(key, config);
			return mapDaemon.get(key);
		}
	}

	public static int incrementDelay(DaemonConfig.DaemonKey key){
		return getDaemonConfig(key).incrementDelay();
	}

	public static int resetDelay(DaemonConfig.DaemonKey key){
		return getDaemonConfig(key).resetDelay();
	}

	public static int getLimitMessages(DaemonConfig.DaemonKey key){
		return getDaemonConfig(key).getLimitMessages();
	}

	public static int getCurrentDelay(DaemonConfig.DaemonKey key){
		return getDaemonConfig(key).getCurrentDelay();
	}


	/**
	 * Each key names its own server block in the config; the parsed ServeurConfig is cached per
	 * key until reset, and its toString masks the password in the log.
	 */
	public static ServeurConfig getServeurConfig(Key key){
		if(mapServeurConfig.containsKey(key)&&mapServeurConfig.get(key)!=null){
			Log_Dev.tuleap.i(ServeurConfig.class, "getServeurConfig", "mapServeurConfi has key: "+ key.name());
			return mapServeurConfig.get(key);
		}else{
			JSONObject json = GetterUtil.getJson(get(key));
			ServeurConfig serveurConfig = new ServeurConfig(json);
			Log_Dev.configuration.i(ConfigAPK.class, "getServeurConfig", "ConfigServeurGL trouvé pour "+key.toString()+" : "+serveurConfig.toString());
			mapServeurConfig.put(key, serveurConfig);
			Log_Dev.tuleap.d(ServeurConfig.class, "getServeurConfig", "serveurConfig = "+ serveurConfig);
			return serveurConfig;
		}
	}

	/**
	 * Parsed lazily by isIntersport and cleared by reset.
	 */
	private static ModeAPK modeAPK;

	public static boolean isIntersport(){
		if(modeAPK!=null){
			return modeAPK.getMode().equals(ModeAPK.Mode.intersport);
		}else{
			// An unknown or empty mode_apk value falls back to classic inside ModeAPK.
			modeAPK = new ModeAPK(get(Key.mode_apk));
			Log_Dev.configuration.d(ConfigAPK.class, "isIntersport", "ModeApk trouvé : "+modeAPK.toString());
			return modeAPK.getMode().equals(ModeAPK.Mode.intersport);
		}
	}


	public static class TimeoutConfig {

		public enum TimeoutKey{
			detaxe,
			cap_adresse,
			cap_mail,
			cap_phone,
			oms,
			clm_ticket,
			clm_ticket_repeat,
			clm_compte_fidelite,
			socle
		}

		private JSONObject config;
		private int defaultTimeout;

		public TimeoutConfig(JSONObject config){
			this.config = config;
			// The default timeout is 5 when the block has no "default" entry.
			this.defaultTimeout = GetterUtil.getInt(config, "default", 5);
		}

		public int getTimeout(TimeoutKey key){
			return GetterUtil.getInt(config, key.toString(), defaultTimeout);
		}
		public int getDefaultTimeout(){
			return defaultTimeout;
		}
	}

	public static class DaemonConfig{

		int t_min;
		int t_max;
		int limitMessage;
		int increment;

		/**
		 * Current polling delay; starts at t_min and is moved by incrementDelay and resetDelay.
		 */
		int currentDelay;

		public enum DaemonKey{
			/**
			 * Built-in values, in the order tmin, tmax, limitMessages, increment, used for any
			 * field missing from that daemon's JSON entry.
			 */
			defaultDaemon(2, 30, 50, 2),
			getMessages(30, 120, 50, 15),
			handleMessages(2, 20, 50, 2),
			pushMessages(30, 30, 50, 0);


			int defaut_t_min;
			int defaut_t_max;
			int defaut_limit_messages;
			int increment;

			DaemonKey(int defaut_t_min, int defaut_t_max, int defaut_limit_messages, int increment){
				this.defaut_t_min = defaut_t_min;
				this.defaut_t_max = defaut_t_max;
				this.defaut_limit_messages = defaut_limit_messages;
				this.increment = increment;
			}

		}

		private static final String TMIN = "tmin";
		private static final String TMAX = "tmax";
		private static final String LIMIT_MESSAGES = "limitMessages";
		private static final String INCREMENT_VALUE = "increment";

		public DaemonConfig(JSONObject allDaemons, DaemonKey key){
			JSONObject obj = GetterUtil.getJson(allDaemons, key.toString());
			this.t_min = GetterUtil.getInt(obj, TMIN, key.defaut_t_min);
			this.t_max = GetterUtil.getInt(obj, TMAX, key.defaut_t_max);
			this.limitMessage = GetterUtil.getInt(obj, LIMIT_MESSAGES, key.defaut_limit_messages);
			this.increment = GetterUtil.getInt(obj, INCREMENT_VALUE, key.increment);

			this.currentDelay = t_min;
		}

		public int getCurrentDelay(){
			return this.currentDelay;
		}

		/**
		 * Adds increment only while the delay is below t_max, so it can end above t_max by less
		 * than one step. Example with the getMessages defaults 30/120/15: 30, 45 and so on up to
		 * 120, then it stays; with tmax 100 it goes 90, 105 and stops.
		 */
		public int incrementDelay(){
			if(currentDelay<t_max) {
				this.currentDelay += increment;
			}
			return this.currentDelay;
		}

		public int resetDelay(){
			this.currentDelay = t_min;
			return this.currentDelay;
		}

		public int getLimitMessages(){
			return this.limitMessage;
		}

	}

	public static class ServeurConfig{

		/**
		 * JSON keys read inside a server block.
		 */
		public static String URL = "url";
		public static String LOGIN = "login";
		public static String PASSWORD = "password";

		private JSONObject config;

		public ServeurConfig(JSONObject config){
			this.config = config;
		}

		public String getURL(){
			String url = GetterUtil.getString(config, URL);
			if(StringUtils.isBlank(url)){
				// Only the keys are logged, the config holds credentials
				Log_Dev.tuleap.i(ServeurConfig.class, "getURL",  "Config: "+(config == null ? null : config.names()));
			}
			return url;
		}

		public String getLOGIN(){
			return GetterUtil.getString(config, LOGIN);
		}

		public String getPASSWORD(){
			return GetterUtil.getString(config, PASSWORD);
		}

		@Override
		public String toString(){
			// The password appears only as four stars when non-empty.
			return "URL : "+getURL()+" / LOGIN : "+getLOGIN()+" / PASSWORD : "+(StringUtils.isEmpty(getPASSWORD()) ? "" : "****");
		}
    }

	public static class ModeAPK{

		public enum Mode {
			classic,
			intersport
		}

		private Mode mode;

		/**
		 * Any failure of valueOf, including a null or unknown name, gives classic; names are
		 * case-sensitive, so "Intersport" also gives classic.
		 */
		public ModeAPK(String modeAPK){
			try{
				this.mode = Mode.valueOf(modeAPK);
			}catch (Exception e){
				this.mode = Mode.classic;
			}
		}

		public Mode getMode(){
			return this.mode;
		}

		@Override
		public String toString() {
			return this.mode.toString();
		}
	}

	/**
	 * Watches the outgoing ESB queue: each check counts rows with no send date, warns with that
	 * count while any remain, and warns OK once when the queue drains.
	 */
	public static class LiveControleVente{
		/**
		 * Static so that a new start cancels the timer of any earlier start.
		 */
		private static Timer timer;
		boolean ok = false;

		/**
		 * ok keeps the OK message from repeating every minute; it is set back to false whenever
		 * messages are pending.
		 */
		private void check(){
			long count = QueryExecutor.rawSelectInt("SELECT count(*) from esb_emission_queue where date_envoi IS NULL");
			if(count>0){
				ok = false;
				Log_Dev.general.w(LiveControleVente.class, "controle", "Messages en attente : "+count);
			}
			else if(!ok) {
				ok = true;
				Log_Dev.general.w(LiveControleVente.class, "controle", "OK");
			}
		}

		/**
		 * When live_controle_ventes is on, runs one check right away, then on a separate thread
		 * replaces any existing timer with one firing every minute from now. Locking on the class
		 * keeps two concurrent starts from leaving two timers running.
		 */
		public void start(){
			if(GetterUtil.getBoolean(get(Key.live_controle_ventes))){
				check();
				new Thread(new Runnable() {
					@Override
					public void run() {
						TimerTask tache = new TimerTask() {
							@Override
							public void run() {
								check();
							}
						};
						synchronized (LiveControleVente.class) {
							if (timer != null) {
								timer.cancel();
							}
							timer = new Timer();
							timer.scheduleAtFixedRate(tache, 0, 60000);//60000ms = 1 minute
						}
					}
				}).start();
			}
		}
	}

	public static class BulkReception {
		private static final String CSV_SPLIT_NB_LINES 		= "csv_split_nb_lines";
		private static final String BACKGROUND_PLAGE_HORRAIRE = "background_plage_horaire";
		private static final String START 					= "start";
		private static final String END 					= "end";

		/**
		 * Inside the background_plage_horaire window (start and end given as hours:minutes),
		 * csv_split_nb_lines is used, defaulting to the BACKGROUND pack size. Outside that window,
		 * the ULTRA_FAST pack size is returned, with bounds built by DateUtils.dateAt from those
		 * hours and minutes.
		 */
		public static int getNbSplitLines() {
			JSONObject bulk_config = GetterUtil.getJson(get(Key.bulk_reception));
			JSONObject plage_horaire = GetterUtil.getJson(bulk_config, BACKGROUND_PLAGE_HORRAIRE);
			if (plage_horaire.has(START) && plage_horaire.has(END)) {
				try {
					String startTime[] = GetterUtil.getString(plage_horaire, START).split(":");
					String endTime[] = GetterUtil.getString(plage_horaire, END).split(":");
					Date now = new Date();

					Date start = DateUtils.dateAt(GetterUtil.getInt(startTime[0]), GetterUtil.getInt(startTime[1]));
					Date end = DateUtils.dateAt(GetterUtil.getInt(endTime[0]), GetterUtil.getInt(endTime[1]));

					if (now.before(start) || now.after(end)) {
						return BulkParams.PackSize.ULTRA_FAST.packSize;
					}

				} catch (Exception e) {
					Log_Dev.general.w(BulkReception.class, "getNbSplitLines", "Mauvais format : " + plage_horaire.toString());
				}
			}
			return GetterUtil.getInt(bulk_config, CSV_SPLIT_NB_LINES, BulkParams.PackSize.BACKGROUND.packSize);
		}
	}

	/**
	 * Caches whether API logging (api_lmb in the logs block) is on, and posts a LOG_LMB_ACTIVATION
	 * message through the main-looper handler when that state may have changed.
	 */
	public static class Logs {

		static final String API_LMB = "api_lmb";

		/**
		 * True only while the first Logs instance of the process is being built; sent as arg2, 1
		 * or 0.
		 */
		private static boolean init = true;

		private static Logs logs, oldLog;

		private boolean apiLmb;

		static void clear(){
			oldLog = logs;//Permet de savoir au prochain appel si on a changé d'état
			logs = null;
		}

		private Logs(){
			JSONObject json = GetterUtil.getJson(get(Key.logs));
			this.apiLmb = GetterUtil.getBoolean(json, API_LMB);
			// Posts when there is no previous state and logging is on, or when either the previous
			// or the new state is on; two consecutive off states post nothing. Example: old on and
			// new off posts with false.
			if((oldLog == null && apiLmb) || (oldLog != null && (apiLmb || oldLog.apiLmb))){
				Message msg = Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.EDI,  LOG_LMB_ACTIVATION, init ? 1 : 0, apiLmb);
				RoverCashMessageService.getInstance().post(msg);
			}
			init = false;
		}

		/**
		 * Turns logging off in memory and writes api_lmb false back into the stored config;
		 * isApiLmbActive must have built the instance first.
		 */
		public static void stop(){
			Logs.logs.apiLmb = false;
			JSONObject configAPK = RoverCashVariableInstance.CONFIG_APK.get();
			JSONObject  log = GetterUtil.getJson(get(Key.logs));
			Utils.JSONUtils.put(log, API_LMB, false);
			Utils.JSONUtils.put(configAPK, Key.logs.name(), log);
			RoverCashVariableInstance.CONFIG_APK.set(configAPK);
		}

		/**
		 * Built lazily; after reset, the next call rebuilds it and may post a change message.
		 */
		public static boolean isApiLmbActive(){
			if(logs == null){
				logs = new Logs();
			}
			return logs.apiLmb;
		}

	}

	/**
	 * Backup settings from the sauvegardes block, read once on first access and kept in a static
	 * instance for later calls.
	 */
	public static class Sauvegardes {
		private static final String CONTENT_TYPE = "content_type";
		private static final String DESTINATION = "destination";

		public static final fr.zalritia.core.appHealth.archives.backup.Sauvegardes.ContentType DEFAULT_CONTENT_TYPE = fr.zalritia.core.appHealth.archives.backup.Sauvegardes.ContentType.partial;
		public static final fr.zalritia.core.appHealth.archives.backup.Sauvegardes.Destination DEFAULT_DESTINATION = fr.zalritia.core.appHealth.archives.backup.Sauvegardes.Destination.clients_rc;

		private static Sauvegardes save;

		String content_type, destination;

		Sauvegardes(){
			JSONObject json = GetterUtil.getJson(get(Key.sauvegardes));
			this.content_type = GetterUtil.getString(json, CONTENT_TYPE);
			this.destination = GetterUtil.getString(json, DESTINATION);
		}

		public static String getContentType() {
			if(save == null){
				save = new Sauvegardes();
			}
			return save.content_type;
		}

		public static String getDestination() {
			if(save == null){
				save = new Sauvegardes();
			}
			return save.destination;
		}
	}

	/**
	 * Each constant's name is the exact JSON key that get looks up, so renaming one changes which
	 * config entry is read.
	 */
	public enum Key {
		serveur_gl,
		serveur_cap,
		ref_interne_ug_pve,
		mode_apk,
		timeouts,
		daemons,
		sauvegardes,
		CCMPA,
		CCMPB,
		CCMRA,
		CCMRC,
		logs,
		NO_SSO,
		Statut_client,
		lib_points_fid,
		lib_points_fid_statutaires,
		SEARCH_ARTICLE_LOCAL,
		live_controle_ventes,
		NO_AFFICHEUR,
        active_stat_visite,
		bulk_reception;

	}

}
