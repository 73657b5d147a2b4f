/*
 * Declares the application's settings as public static constants, each a RoverCashVariable or
 * subclass holding a storage key, an optional scope (GLOBAL, ENTREPRISE or USER) and a default.
 * Anonymous subclasses override the default, validation, conversion, editability or change hook
 * where a setting needs it. Several change hooks call into singletons such as Legislation,
 * TerminalCaisseHolder, DeviseHolder, TicketModelManager and RoverCashLicense. TimeInterval is a
 * small value-and-unit holder with its own JSON form, and DureeConservationDoc gives the four
 * DUREE_CONSERVER settings a shared default. The static methods at the end collect the settings by
 * reflection over this class and an optional child class from ActivityBridge, then filter them by
 * scope or look one up by key.
 */
package fr.zalritia.core.config.variable.instance;

import android.os.Build;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.CoreInjector;
import fr.zalritia.core.GL.CCM.CCMActionsType;
import fr.zalritia.core.R;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.appHealth.archives.archiveNF.NFLastArchiveInfos;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.variable.datas.ConfigAPK;
import fr.zalritia.core.config.variable.datas.InformationEnseigne;
import fr.zalritia.core.config.variable.datas.UniversalSearchEncaissementFunction;
import fr.zalritia.core.config.variable.definition.RoverCashJsonArrayVariable;
import fr.zalritia.core.config.variable.definition.RoverCashScope;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.connecteurs.esb2.synchro_catalogue_new.CatalogueMode;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBPays;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.remise.VenteCodeRemise;
import fr.zalritia.core.model.terminalCaisse.TerminalCaisseEvent;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.printer.ticket_modele.ConfigImpressionTicketModeles;
import fr.zalritia.core.printer.ticket_modele.ConfigImpressionTicketParams;
import fr.zalritia.core.printer.ticket_modele.TicketModelManager;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.util.Objects;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields initialize in textual order the first time any member of this class is touched.
 * Every eager default below is computed once at that moment and kept for the life of the process.
 * That includes the resource-string lookups, the ApplicationTemplate.isGL() checks, the
 * android.os.Build fields and the random UUID given to CURRENT_DEVICE_UUID. If one of those
 * initializers throws, Java marks the class as failed and every later access to it throws as well.
 * Defaults that must follow live state are computed in getDefaultValue overrides instead, which
 * run on each call.
 */
public class RoverCashVariableInstance {

	/**
	 * The first constructor argument is the storage key, and getRoverCashVariableByKey matches on
	 * that string, not on the Java field name. Renaming a key changes which setting a key lookup
	 * finds; renaming the field does not. When a scope is passed, it decides which of the scope
	 * filter methods at the end returns the setting.
	 */
	public static final RoverCashVariable._String GL_CAPITAL = new RoverCashVariable._String("gl_capital", "217 404 572");
	public static final RoverCashVariable._String GL_RCS = new RoverCashVariable._String("gl_rcs", "572 062 594");
	public static final RoverCashVariable._String GL_VILLE_IMMAT = new RoverCashVariable._String("gl_ville_immat", "Paris");


	/**
	 * Activation du mode self checkout
	 */
	public static final RoverCashVariable._Boolean MODE_SCO = new RoverCashVariable._Boolean("mode_self_checkout", RoverCashScope.ENTREPRISE, false);
	public static final RoverCashVariable._Boolean START_MODE_SCO = new RoverCashVariable._Boolean("demarrage_mode_sco", RoverCashScope.ENTREPRISE, false);
	public static final RoverCashVariable._Boolean OPTION_PREPA_2_COLONNES = new RoverCashVariable._Boolean("option_prepa_nb_colonnes");

	/**
	 * The default is the enum constant's name, so renaming ApplicationTemplate.RC_TEMPLATE changes
	 * this default string.
	 */
	public static final RoverCashVariable._String APPLICATION_TEMPLATE = new RoverCashVariable._String("application_template", RoverCashScope.GLOBAL, ApplicationTemplate.RC_TEMPLATE.name());

	/**
	 * Donnée spécifique à la mutu
	 */
	public static final RoverCashVariable._String ID_MUTU = new RoverCashVariable._String("ID_MUTU",RoverCashScope.ENTREPRISE);

	public static final RoverCashVariable._String INSTANCE_TYPE = new RoverCashVariable._String("INSTANCE_TYPE", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable._String ID_LM = new RoverCashVariable._String("ID_LM", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable._String UUID_RC = new RoverCashVariable._String("UUID_RC", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable._String REF_GROUPE_INSTANCE = new RoverCashVariable._String("REF_GROUPE_INSTANCE",RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable._String REF_PARTENAIRE = new RoverCashVariable._String("REF_PARTENAIRE",RoverCashScope.ENTREPRISE);

	public static final RoverCashVariable._Boolean HAS_NF_FOR_APP = new RoverCashVariable._Boolean("has_nf_for_app", RoverCashScope.GLOBAL) {
			@Override
			public Boolean getDefaultValue() {
		// The default is asked of the injector's variable value manager on every call rather than
		// fixed at class load, so it follows whatever that manager reports when the default is
		// requested.
		return CoreInjector.get().getVariableValueManager().manageNF();
	    }
	};

	public static final RoverCashVariable._Boolean ROVERCASH_ELM_LICENSE_ACTIVATED = new RoverCashVariable._Boolean("rovercash_elm_license_activated",RoverCashScope.GLOBAL);
	public static final RoverCashVariable._Boolean ROVERCASH_KNOX_LICENSE_ACTIVATED = new RoverCashVariable._Boolean("rovercash_knox_license_activated",RoverCashScope.GLOBAL);
	public static final RoverCashVariable._Boolean ROVERCASH_STRATEGIE_SECURITE_ACTIVE = new RoverCashVariable._Boolean("rovercash_strategie_securite_active",RoverCashScope.GLOBAL);

    public static final RoverCashVariable._Long ID_TERMINAL = new RoverCashVariable._Long("id_terminal", RoverCashScope.GLOBAL, -1l);
	public static final RoverCashVariable._String ROVERCASH_ID_CLIENT = new RoverCashVariable._String("id_client", RoverCashScope.GLOBAL);
	public static final RoverCashVariable._String ROVERCASH_EMAIL_CLIENT = new RoverCashVariable._String("email_client", RoverCashScope.GLOBAL);
	public static final RoverCashVariable._String ROVERCASH_MD5_MDP_CLIENT = new RoverCashVariable._String("mdp_client", RoverCashScope.GLOBAL);
	public static final RoverCashVariable._String ROVERCASH_ID_CLIENT_LICENCE = new RoverCashVariable._String("id_client_licence", RoverCashScope.GLOBAL);
	public static final RoverCashVariable._String ROVERCASH_ID_LICENCE_FORMULE = new RoverCashVariable._String("id_licence_formule", RoverCashScope.GLOBAL);
	public static final RoverCashVariable._String LAST_CONNECTION_DATE = new RoverCashVariable._String("last_connection_date", RoverCashScope.GLOBAL);
	public static final RoverCashVariable._Long DAY_COUNT_UNTIL_LAST_CONNECTION = new RoverCashVariable._Long("day_count_until_last_connection");
	public static final RoverCashVariable._String SYNCHRO_LAST_DATE = new RoverCashVariable._String("synchro_last_day", RoverCashScope.GLOBAL);
	public static final RoverCashVariable._Long SYNCHRO_LIMITE_DAY = new RoverCashVariable._Long("synchro_limite_day", RoverCashScope.GLOBAL, 0l);
	public static final RoverCashVariable._Boolean SYNCHRO_LIMITE_DAY_REACHED = new RoverCashVariable._Boolean("synchro_limite_day_reached", RoverCashScope.GLOBAL);

	public static final RoverCashVariable._Boolean PAD_MASTER_SERVICE = new RoverCashVariable._Boolean("pad_master_service");
	public static final RoverCashVariable._Integer CLIENT_SERVEUR_PORT = new RoverCashVariable._Integer("client_serveur_port", RoverCashScope.GLOBAL, -1);
	public static final RoverCashVariable._Integer DAYS_BEFORE_STOP_POST_TICKET = new RoverCashVariable._Integer("days_before_stop_post_ticket", RoverCashScope.ENTREPRISE, 2);
	/**
	 * The default joins Build.BRAND, Build.MODEL and Build.ID with single spaces. It is
	 * concatenated once at class initialization and then stays fixed for the process.
	 */
	public static final RoverCashVariable._String PAD_SERVICE_LIB = new RoverCashVariable._String("pad_service_lib", Build.BRAND +" "+ Build.MODEL +" "+Build.ID);
	public static final RoverCashVariable._String CURRENT_LANGUAGE_ISO = new RoverCashVariable._String("current_language_iso", RoverCashScope.GLOBAL);
	public static final RoverCashVariable._String SESSION_VENDEUR = new RoverCashVariable._String("session_vendeur",RoverCashScope.GLOBAL);
	public static final RoverCashVariable._Integer PROFILE_NB_CONNECTION = new RoverCashVariable._Integer("profile_nb_connection");
	public static final RoverCashVariable._Boolean FORCE_SERIALS_CONSISTENCY = new RoverCashVariable._Boolean("force_serials_consistency", RoverCashScope.GLOBAL);
	public static final RoverCashVariable._String OPEN_CHASIER_PARAM = new RoverCashVariable._String("open_chasier_param", "open_chaiser_on_esp");

	public static final RoverCashVariable._String ROVERCASH_SCREEN_MODE = new RoverCashVariable._String("rovercash_screen_mode", RoverCashScope.GLOBAL) {
		@Override
		public boolean isConsistent(Object value) {
			// The base check must pass first, and the && stops before value.toString() is reached
			// when it fails. The candidate value is then used as the regular-expression pattern
			// and each literal mode name as the text. For a plain name, the check therefore passes
			// only when the value equals one of the two mode names.
			return super.isConsistent(value) && ("rovercash_tablet".matches(value.toString()) || "rovercash_phone".matches(value.toString()));
		}
	};
	/**
	 * Declared with the generic RoverCashVariable<Long> type, so callers see only base-class
	 * members even though the object is a _Long with a -1 default.
	 */
	public static final RoverCashVariable<Long> ENCAISSEMENT_LIBRE_TVA = new RoverCashVariable._Long("encaissement_libre_tva", -1l);

	public static final RoverCashVariable._String DEFAUT_TVA = new RoverCashVariable._String("defaut_tva"){
		@Override
		public String getDefaultValue() {
			// The rate comes from the variable value manager at call time and is passed through
			// GetterUtil.getFloat. It is wrapped into a TVA tax by LMBTaxe.newTVA and returned as
			// that tax's JSON text. The default is therefore a JSON object string, not a bare
			// number.
			float tva = CoreInjector.get().getVariableValueManager().getDefautTvaValue();
			return LMBTaxe.toJSONObject(LMBTaxe.newTVA(GetterUtil.getFloat(tva))).toString();
		}

		@Override
		public boolean isConsistent(Object value) {
			if(super.isConsistent(value)) {
				// A blank value is accepted as it is, and anything else must parse as a JSON
				// object. For example, "" and "{}" pass, while "20" or "[1]" make the JSONObject
				// constructor throw, so the check returns false.
				if (StringUtils.isBlank(String.valueOf(value)))
					return true;
				else {
					try {
						new JSONObject(String.valueOf(value));
						return true;
					} catch (JSONException e) {
						return false;
					}
				}
			}
			return false;
		}
	};
	public static final RoverCashVariable._Long DEFAUT_ID_TARIF = new RoverCashVariable._Long("id_tarif", 1L) {
		@Override
		public Long getDefaultValue() {
			// This override returns 1 no matter what the constructor received, so editing the
			// constructor's 1L alone would not change the default.
			return 1L;
		}
	};
	public static final RoverCashVariable._Boolean APP_HAS_BEEN_RESETED = new RoverCashVariable._Boolean("app_has_been_reseted", RoverCashScope.GLOBAL);
	public static final RoverCashVariable._Boolean CANAL_HAS_BEEN_RESETED = new RoverCashVariable._Boolean("canal_has_been_reseted");
	public static final RoverCashVariable._Boolean CATALOGUE_AS_BEEN_RESTED = new RoverCashVariable._Boolean("catalogue_as_been_reseted", RoverCashScope.GLOBAL);
	/**
	 * JSON array settings use RoverCashJsonArrayVariable with an explicit scope. MODULES is
	 * GLOBAL, while the basket and payment shortcut lists just below are ENTREPRISE.
	 */
	public static final RoverCashVariable<JSONArray> MODULES = new RoverCashJsonArrayVariable("modules", RoverCashScope.GLOBAL);
	public static final RoverCashVariable<JSONArray> PANIER_RACOURCIS = new RoverCashJsonArrayVariable("panier_racourcis", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable<JSONArray> PANIER_SCAN_RAPIDE = new RoverCashJsonArrayVariable("panier_scan_rapide", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable<JSONArray> PAIMENT_SCAN_RAPIDE = new RoverCashJsonArrayVariable("paiement_scan_rapide", RoverCashScope.ENTREPRISE) {
		@Override
		public void onValueSet(JSONArray oldValue, Object value) {
			// Whenever the quick-scan payment list is assigned,
			// UniversalSearchEncaissementFunction.load() runs so the search functions are rebuilt
			// after the change.
			UniversalSearchEncaissementFunction.load();
		}
	};
	public static final RoverCashVariable._Boolean GESTION_PAIEMENT_QR_CODE_UNIVERSEL = new RoverCashVariable._Boolean("gestion_paiement_qr_code_universel");


	public static final RoverCashVariable._String APP_SYNC_MODE = new RoverCashVariable._String("app_sync_mode", "app_sync_mode_synchronised"){
		@Override
		public boolean isConsistent(Object value) {
			if(super.isConsistent(value)){
				// Once the base check passes, only the three listed sync mode names are accepted.
				// Any other string, including an empty one, is rejected.
				return StringArrayUtils.isInArray(value.toString(), new String[]{"app_sync_mode_synchronised", "app_sync_mode_synchronising_blocking", "app_sync_mode_synchronising_not_blocking"});
			}
			return false;
		}
	};
	public static final RoverCashVariable<JSONArray> TPV_PAIRED_DEVICES = new RoverCashJsonArrayVariable("tpv_paired_devices", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable._String TPV_FAVORI = new RoverCashVariable._String("tpv_favori");

	public static final RoverCashVariable._String LMB_VERSION = new RoverCashVariable._String("lmb_version");
	public static final RoverCashVariable._String ROVERCASH_VERSION = new RoverCashVariable._String("rovercash_version", RoverCashScope.GLOBAL);
	public static final RoverCashVariable._Boolean APP_NEED_CONFIG_REBOOT = new RoverCashVariable._Boolean("app_need_config_reboot");

    /*
    COMPANY / MAGASIN
     */
	public static final RoverCashVariable._String COMPANY_NAME = new RoverCashVariable.NF_String("informations_entreprise_nom", CommonsCore.getResourceString(R.string.config_mon_magasin)) {
		// canBeEdit is false while the active profile is the LMB one. The same override recurs on
		// most company, shop and display settings below, so all of them report themselves
		// non-editable under that profile.
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	/**
	 * The anonymous subclass has an empty body, so unlike its neighbours it does not override
	 * canBeEdit and is not tied to the LMB profile check.
	 */
	public static final RoverCashVariable._String COMPANY_FORME_JURIDIQUE = new RoverCashVariable.NF_String("informations_entreprise_code_forme_juridique") {
	};
	/**
	 * The default is the not-filled resource string, read through CommonsCore once at class
	 * initialization. Several identity fields below share the same resource.
	 */
	public static final RoverCashVariable._String COMPANY_ADDRESS = new RoverCashVariable.NF_String("informations_entreprise_text_adresse", CommonsCore.getResourceString(R.string.non_renseigne_masc)) {
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	public static final RoverCashVariable._String COMPANY_CP = new RoverCashVariable.NF_String("informations_entreprise_code_postal") {
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	public static final RoverCashVariable._String COMPANY_CITY = new RoverCashVariable.NF_String("informations_entreprise_ville") {
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	/**
	 * The default country text is FRANCE. The hook below compares plain strings, so any textual
	 * difference, even in case or spacing, counts as a change of country.
	 */
	public static final RoverCashVariable._String COMPANY_COUNTRY = new RoverCashVariable.NF_String("informations_entreprise_pays", "FRANCE") {
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}

        @Override
        public void onValueSet(String oldValue, Object value) {
			// The incoming value is turned into a string before the comparison, and nothing is
			// traced when it equals the old one. A null oldValue never equals a non-null new
			// string, so the first assignment from null is traced as a change.
			String newValue = GetterUtil.getString(value);
			if(!newValue.equals(oldValue)) {
				// The norm name is read before refreshInstance and again after it, so the trace
				// receives the norm on each side of the refresh.
				String oldNorme = Legislation.getInstance().getNormeName();
				Legislation.refreshInstance();
				String newNorme = Legislation.getInstance().getNormeName();
				// Passes both country texts and both norm names to JetNF so the change of country
				// is recorded.
				JetNF.tracerJetChangerPays(oldValue, newValue, oldNorme, newNorme);
			}
			// The base hook runs last, after the legislation refresh and the trace. It also runs
			// when the country text did not change.
			super.onValueSet(oldValue, value);
        }
    };
	/**
	 * Built as a plain _String, unlike the NF_String address and phone fields around it, while
	 * still refusing edits under the LMB profile.
	 */
	public static final RoverCashVariable._String COMPANY_WEBSITE = new RoverCashVariable._String("informations_entreprise_url") {
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	public static final RoverCashVariable._String COMPANY_PHONE = new RoverCashVariable.NF_String("informations_entreprise_tel") {
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	public static final RoverCashVariable._String COMPANY_MAIL = new RoverCashVariable._String("informations_entreprise_email") {
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};

	/**
	 * Uses the same default resource string as COMPANY_NAME. Both are resolved through CommonsCore
	 * once, when the class initializes.
	 */
	public static final RoverCashVariable._String MAGASIN_NAME = new RoverCashVariable.NF_String("informations_magasin_lib", CommonsCore.getResourceString(R.string.config_mon_magasin)) {
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	public static final RoverCashVariable._String MAGASIN_SIRET = new RoverCashVariable.NF_String("informations_magasin_siret", CommonsCore.getResourceString(R.string.non_renseigne_masc)) {
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	public static final RoverCashVariable._String MAGASIN_ADDRESS = new RoverCashVariable.NF_String("informations_magasin_text_adresse", CommonsCore.getResourceString(R.string.non_renseigne_masc)) {
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	public static final RoverCashVariable._String MAGASIN_CP = new RoverCashVariable.NF_String("informations_magasin_code_postal") {
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	public static final RoverCashVariable._String MAGASIN_CITY = new RoverCashVariable.NF_String("informations_magasin_ville") {
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	public static final RoverCashVariable._String MAGASIN_COUNTRY = new RoverCashVariable.NF_String("informations_magasin_pays", "FRANCE") {
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	public static final RoverCashVariable._String MAGASIN_PHONE = new RoverCashVariable.NF_String("informations_magasin_tel") {
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	public static final RoverCashVariable._String MAGASIN_MAIL = new RoverCashVariable._String("informations_magasin_email",  CommonsCore.getResourceString(R.string.non_renseigne_masc)) {
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	public static final RoverCashVariable._String MAGASIN_LOGO = new RoverCashVariable._String("informations_magasin_logo") {
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	public static final RoverCashVariable._String COMPANY_SIRET = new RoverCashVariable.NF_String("informations_entreprise_siret", CommonsCore.getResourceString(R.string.non_renseigne_masc)) {
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	public static final RoverCashVariable._String COMPANY_TVA = new RoverCashVariable.NF_String("informations_entreprise_tva_intra", CommonsCore.getResourceString(R.string.non_renseigne_masc)) {
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	public static final RoverCashVariable._String COMPANY_APE = new RoverCashVariable.NF_String("informations_entreprise_code_activite", CommonsCore.getResourceString(R.string.non_renseigne_masc)) {
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	/**
	 * These three company settings have no canBeEdit override, so the LMB-profile check used by
	 * their neighbours does not apply to them.
	 */
	public static final RoverCashVariable._String AVOIR_NOTE = new RoverCashVariable._String("informations_entreprise_avoir_note");
	public static final RoverCashVariable._String COMPANY_LOGO = new RoverCashVariable._String("informations_entreprise_logo");
	public static final RoverCashVariable._String COMPANY_CODE_CENTRE_PROFIT = new RoverCashVariable._String("informations_entreprise_code_centre_profit");

	/*
	Caisse
	 */
	public static final RoverCashVariable._String CAISSE_LIBELLE = new RoverCashVariable._String("terminal_libelle");
	/**
	 * Stored as a string under its own key. CURRENT_CAISSE_ID further down is a separate _Long
	 * setting with a different key.
	 */
	public static final RoverCashVariable._String CAISSE_ID = new RoverCashVariable._String("terminal_id");
	public static final RoverCashVariable._String CAISSE_REF_INTERNE = new RoverCashVariable._String("terminal_ref_interne");
	public static final RoverCashVariable._String MAGASIN_REF_INTERNE = new RoverCashVariable._String("informations_magasin_ref_interne");

	/**
	 * Dans le cas d'une synchro MYLMB, permet de savoir qu'elle methode de numerotation utiliser
	 */
	public static final RoverCashVariable._String INFO_REGLE_NUMEROTATION = new RoverCashVariable._String("informations_regle_numerotation", "lmb");

	/**
	 * Both fidelity conversion lists are JSON array settings in ENTREPRISE scope, so
	 * getRoverCashEntrepriseVariables returns them.
	 */
	public static final RoverCashVariable<JSONArray> FIDELITY_CONVERSION_ARRAY = new RoverCashJsonArrayVariable("fidelite_consommation_reduction_immediate", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable<JSONArray> FIDELITY_CUSTOM_CONVERSION_ARRAY = new RoverCashJsonArrayVariable("fidelite_custom_consommation_reduction_immediate", RoverCashScope.ENTREPRISE);

	/**
	 * Private JSON-object setting type shared by the four DUREE_CONSERVER settings, so their
	 * default is defined in one place. Its VALUE and UNIT names are the same strings that
	 * TimeInterval uses as JSON keys.
	 */
	private static class DureeConservationDoc extends RoverCashVariable._JSONObject {
		public static final String VALUE = "value";
		public static final String UNIT = "unit";

		public DureeConservationDoc(String key) {
			super(key);
		}

		@Override
		public JSONObject getDefaultValue() {
			// A new object is built on each call, so a caller that modifies the returned default
			// does not affect later defaults. The result holds value 12 and unit month.
			JSONObject obj = new JSONObject();
			try {
				obj.put(VALUE, 12);
				obj.put(UNIT, "month");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}

	}

	/**
	 * Mutable pair of an integer amount and a Unit that converts to and from a JSON object with
	 * value and unit keys. The _TimeInterval settings below receive instances of it as defaults.
	 */
	public static class TimeInterval {
		public static final String VALUE = "value";
		public static final String UNIT = "unit";

		/**
		 * Both fields are package-private, so code in this package can assign them directly
		 * without the setters.
		 */
		int value;
		RoverCashVariableInstance.TimeInterval.Unit unit;

		public TimeInterval(JSONObject json) {
			// The amount is read with 0 passed as the fallback argument to GetterUtil.getInt.
			this.value = GetterUtil.getInt(json, VALUE, 0);
			try {
				// Unit.valueOf needs the exact constant name. An unknown or absent unit, or any
				// exception while reading it, leaves the unit as days. Example:
				// {"value":3,"unit":"year"} gives 3 year, while {"value":3,"unit":"weeks"} gives 3
				// days.
				this.unit = Unit.valueOf(GetterUtil.getString(json, UNIT));
			} catch (Exception e) {
				unit = Unit.days;
			}
		}

		/**
		 * Takes the unit exactly as given, with none of the days fallback used by the other two
		 * constructors.
		 */
		public TimeInterval(int value, Unit unit) {
			this.value = value;
			this.unit = unit;
		}

		public TimeInterval(int value, String unit) {
			this.value = value;
			try {
				// Same rule as the JSON constructor: a string that is not a Unit constant name, or
				// a null one, becomes days.
				this.unit = Unit.valueOf(unit);
			} catch (Exception e) {
				this.unit = Unit.days;
			}
		}

		public void setValue(int value) {
			this.value = value;
		}

		public void setUnit(Unit unit) {
			this.unit = unit;
		}

		public int getValue() {
			return value;
		}

		public Unit getUnit() {
			return unit;
		}

		public JSONObject toJSON() {
			JSONObject result = new JSONObject();
			try {
				result.put(VALUE, this.value);
				// The unit is written by its constant name, which is what Unit.valueOf reads back.
				// toJSON and the JSON constructor therefore round-trip: new TimeInterval(30,
				// Unit.days) becomes {"value":30,"unit":"days"} and parses back to 30 days.
				result.put(UNIT, this.unit.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		public String toString() {
			// Returns the JSON text, so concatenation or logging shows the same form that toJSON
			// produces.
			return toJSON().toString();
		}

		/**
		 * The constant names are the serialized unit strings. Renaming or removing one makes JSON
		 * that holds the old name fall back to days when read through the constructors.
		 */
		public enum Unit {
				year,
				mounth,
				days,
				minutes
		}

		public static boolean isConsistent(Object value) {
			try {
				JSONObject json = new JSONObject(value.toString());
				// The value's text must parse as a JSON object containing both keys, but their
				// types are not checked. For example, {"value":"x","unit":"weeks"} passes. Text
				// that is not a JSON object prints a stack trace and yields false.
				return json.has(UNIT) && json.has(VALUE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	public static final RoverCashVariable._Long CURRENT_CAISSE_ID = new RoverCashVariable._Long("current_caisse_id");
	/**
	 * Both newest-item delays default to a TimeInterval of 30 days, created once at class
	 * initialization, and both refuse edits under the LMB profile.
	 */
	public static final RoverCashVariable._TimeInterval CLIENT_NEWEST_DELAY = new RoverCashVariable._TimeInterval("delai_new_client", new TimeInterval(30, TimeInterval.Unit.days)){
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	public static final RoverCashVariable._TimeInterval ARTICLE_NEWEST_DELAY = new RoverCashVariable._TimeInterval("delai_new_article", new TimeInterval(30, TimeInterval.Unit.days)){
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	/**
	 * The stock id and the currency id default to 1. The client category id gets no default
	 * argument.
	 */
	public static final RoverCashVariable._Long DEFAULT_STOCK_ID = new RoverCashVariable._Long("default_stock_id", 1l);
	public static final RoverCashVariable._Long DEFAULT_CATEGORIE_CLIENT_ID = new RoverCashVariable._Long("default_categorie_client_id");
	public static final RoverCashVariable._Long CURRENT_CAISSE_DEVISE_ID = new RoverCashVariable._Long("current_caisse_devise_id", 1l);

	/**
	 * Etat de la caisse.
	 * Les valeurs possible sont : -1 (Fermee) et 1 (Ouverte)
	 */
	public static final RoverCashVariable._String CAISSE_STATE  = new RoverCashVariable._String("caisse_state"){
		@Override
		public void onValueSet(String oldValue, Object value) {
			// The base hook runs first and a TerminalCaisseEvent is created afterwards, so every
			// call of this hook produces one event after the base handling.
			super.onValueSet(oldValue, value);
			TerminalCaisseEvent.create();
		}

		@Override
		public String getDefaultValue() {
			// The default is "-1" under the LMB profile and "1" otherwise. The profile is checked
			// on each call, so the default follows profile changes.
			return ProfileHolder.isActiveProfileLMB() ? "-1" : "1";
		}

		@Override
		public boolean isConsistent(Object value) {
			if(super.isConsistent(value)){
				// Only the exact strings "-1" and "1" pass. Values such as "0", "01" or an empty
				// string are rejected.
				return StringArrayUtils.isInArray(value.toString(), new String[]{"-1", "1"});
			}
			return false;
		}
	};

	/**
	 * Generic setting typed with the TypeTPV enum class, with the default, the conversion and the
	 * change hook all supplied by the overrides below.
	 */
	public static final RoverCashVariable<TerminalCaisseHolder.TypeTPV> TYPE_TPV = new RoverCashVariable<TerminalCaisseHolder.TypeTPV>("type_tpv", RoverCashScope.ENTREPRISE, TerminalCaisseHolder.TypeTPV.class) {
		@Override
		public TerminalCaisseHolder.TypeTPV getDefaultValue() {
			return TerminalCaisseHolder.TypeTPV.fixe;
		}

		@Override
		public TerminalCaisseHolder.TypeTPV castValue(Object value) {
			try{
				// The value is turned into a string and matched against TypeTPV constant names
				// exactly. Any failure, such as an unknown name or a case mismatch, returns the
				// fixe default instead of throwing.
				return TerminalCaisseHolder.TypeTPV.valueOf(GetterUtil.getString(value));
			}catch (Exception e){
				return getDefaultValue();
			}
		}

		@Override
		public void onValueSet(TerminalCaisseHolder.TypeTPV oldValue, Object value) {
			// TerminalCaisseHolder receives the cast value before the base hook runs, so an
			// unreadable value pushes fixe into the holder.
			TerminalCaisseHolder.getInstance().setCaissePartage(castValue(value));
			super.onValueSet(oldValue, value);
		}
	};
	/**
	 * Typed as JSONArray through the generic class rather than RoverCashJsonArrayVariable, so its
	 * default and conversion come only from the overrides below.
	 */
	public static final RoverCashVariable<JSONArray> TIROIRS_CAISSES_ASSOCIES = new RoverCashVariable<JSONArray>("tiroirs_caisses_associes", RoverCashScope.ENTREPRISE, JSONArray.class) {
		@Override
		public JSONArray getDefaultValue() {
			// The default lists every id_tiroir_caisse in the tiroir_caisses table and is queried
			// anew each time it is requested. An empty table gives an empty array.
			return new JSONArray(QueryExecutor.rawSelectLongs("SELECT id_tiroir_caisse FROM tiroir_caisses"));
		}

		@Override
		public JSONArray castValue(Object value) {
			try{
				// If GetterUtil.getJsonArray throws, the fallback is getDefaultValue, which runs
				// the database query above.
				return GetterUtil.getJsonArray(value);
			}catch (Exception e){
				return getDefaultValue();
			}
		}

		@Override
		public void onValueSet(JSONArray oldValue, Object value) {
			// The holder's associated drawer list is replaced with the converted array before the
			// base hook runs, on every assignment.
			TerminalCaisseHolder.getInstance().setListTCAssocies(castValue(value));
			super.onValueSet(oldValue, value);
		}
	};
	public static final RoverCashVariable<TerminalCaisseHolder.PurgeTC> PURGE_TC = new RoverCashVariable<TerminalCaisseHolder.PurgeTC>("purge_tc", RoverCashScope.ENTREPRISE, TerminalCaisseHolder.PurgeTC.class) {
		@Override
		public TerminalCaisseHolder.PurgeTC getDefaultValue() {
			return TerminalCaisseHolder.PurgeTC.none;
		}

		@Override
		public TerminalCaisseHolder.PurgeTC castValue(Object value) {
			// Same pattern as TYPE_TPV: the exact constant name is required, and any failure
			// yields none. This setting has no onValueSet override, so no holder is notified.
			String data = GetterUtil.getString(value);
			try{
				return TerminalCaisseHolder.PurgeTC.valueOf(data);
			}catch (Exception e){
				return getDefaultValue();
			}
		}
	};

	/**
	 * Id du mode d'ouverture active de la caisse
	 */
	public static final RoverCashVariable._Long CURRENT_TERMINAL_MODE_OUVERTURE_ID = new RoverCashVariable._Long("current_terminal_mode_ouverture_id");
	/**
	 * Date de l'ouverture de la caisse
	 */
	public static final RoverCashVariable._String CAISSE_STATE_DATE = new RoverCashVariable._String("caisse_state_date");

	/**
	 * Indique si la synchro du catalogue est terminee pour l'esclave
	 */
	public static final RoverCashVariable._Boolean SYNCHRO_ESCLAVE_FINISH = new RoverCashVariable._Boolean("synchro_catalogue_esclave_finish", RoverCashScope.GLOBAL, true);

	public static final RoverCashVariable<ConfigImpressionTicketParams> IMPRESSION_TICKET_PARAMS = new RoverCashVariable<ConfigImpressionTicketParams>("impression_ticket_params", RoverCashScope.ENTREPRISE, ConfigImpressionTicketParams.class) {
		@Override
		public boolean isConsistent(Object value) {
			// Every value is reported consistent. Bad input is absorbed later, when castValue
			// falls back to a fresh default.
			return true;
		}

		@Override
		public ConfigImpressionTicketParams getDefaultValue() {
			return new ConfigImpressionTicketParams();
		}

		@Override
		public ConfigImpressionTicketParams castValue(Object value) {
			// Conversion order: an existing params object is returned as it is, a JSONObject is
			// wrapped directly, and anything else is turned into a string and parsed. Any
			// exception during parsing or construction gives a new default
			// ConfigImpressionTicketParams.
			if(value instanceof ConfigImpressionTicketParams)
				return ((ConfigImpressionTicketParams) value);
			else if(value instanceof JSONObject){
				return new ConfigImpressionTicketParams((JSONObject) value);
			}
			else{
				try {
					return new ConfigImpressionTicketParams(new JSONObject(GetterUtil.getString(value)));
				} catch (Exception e) {
					return getDefaultValue();
				}
			}
		}
	};

	/**
	 * Converts values the same way as IMPRESSION_TICKET_PARAMS, for the ticket model
	 * configuration, and adds a change hook.
	 */
	public static final RoverCashVariable<ConfigImpressionTicketModeles> IMPRESSION_TICKET_MODELES = new RoverCashVariable<ConfigImpressionTicketModeles>("impression_ticket_modeles", RoverCashScope.ENTREPRISE, ConfigImpressionTicketModeles.class) {
		@Override
		public boolean isConsistent(Object value) {
			return true;
		}

		@Override
		public ConfigImpressionTicketModeles getDefaultValue() {
			return new ConfigImpressionTicketModeles();
		}

		@Override
		public ConfigImpressionTicketModeles castValue(Object value) {
			if(value instanceof ConfigImpressionTicketModeles)
				return ((ConfigImpressionTicketModeles) value);
			else if(value instanceof JSONObject){
				return new ConfigImpressionTicketModeles((JSONObject) value);
			}
			else{
				try {
					return new ConfigImpressionTicketModeles(new JSONObject(GetterUtil.getString(value)));
				} catch (Exception e) {
					return getDefaultValue();
				}
			}
		}

		@Override
		public void onValueSet(ConfigImpressionTicketModeles oldValue, Object value) {
			// The hook only calls TicketModelManager.getInstance().init(); no other handling is
			// done on assignment.
			TicketModelManager.getInstance().init();
		}
	};

	public static final RoverCashVariable._Boolean ACTIVE_NOTIFICATIONS = new RoverCashVariable._Boolean("active_notifications", true){
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	public static final RoverCashVariable._Boolean ACTIVE_AGENDA = new RoverCashVariable._Boolean("active_agenda");
	/**
	 * USER scope. In this class, exactly five settings use it: these two hour settings,
	 * ACTIVE_SOUNDS, ENCAISSEMENT_AUTO_VALIDATE_PAYMENT and
	 * ENCAISSEMENT_CONTROLE_ESPECES_DETAILLE. They are what getRoverCashUserVariables finds here.
	 */
	public static final RoverCashVariable._String JOURNEE_HEURE_DEBUT = new RoverCashVariable._String("stats_journee_heure_debut ", RoverCashScope.USER,"00 : 00");
	public static final RoverCashVariable._String JOURNEE_HEURE_FIN = new RoverCashVariable._String("stats_journee_heure_fin", RoverCashScope.USER,"24 : 00");
	public static final RoverCashVariable._Boolean ACTIVE_SOUNDS = new RoverCashVariable._Boolean("active_sounds", RoverCashScope.USER, true);
	public static final RoverCashVariable._Integer DISPLAY_TARIF_CATALOGUE = new RoverCashVariable._Integer("display_tarif_catalogue"){
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	public static final RoverCashVariable._Boolean ACTIVE_HISTORIQUE_VENDEUR = new RoverCashVariable._Boolean("active_historique_vendeur");
	public static final RoverCashVariable._Boolean ACTIVE_COULEURS = new RoverCashVariable._Boolean("active_couleurs", true){
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	public static final RoverCashVariable._String DISPLAY_CATALOGUE_NAVIGATION = new RoverCashVariable._String("display_catalogue_navigation", "active_icones"){
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};

	public static final RoverCashVariable._Boolean ENCAISSEMENT_GENERER_AVOIR_CLIENT_COMPTOIR = new RoverCashVariable._Boolean("encaissement_generer_avoir_client_comptoir", RoverCashScope.ENTREPRISE, true);
	public static final RoverCashVariable._Boolean ALLOW_CREATE_CLIENT_RAPID = new RoverCashVariable._Boolean("allow_create_client_rapid"){
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};

	public static final RoverCashVariable._JSONObject AVOIR_CLIENT_DUREE_VALIDITE = new RoverCashVariable._JSONObject("avoir_client_duree_validite") {
		@Override
		public JSONObject getDefaultValue() {
			// Built fresh on each call with value 1 and unit year. That is the same shape
			// TimeInterval reads, and year is a Unit constant name.
			JSONObject obj = new JSONObject();
			try {
				obj.put("value", 1);
				obj.put("unit", "year");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}
	};
	public static final RoverCashVariable._Boolean ENCAISSEMENT_AUTO_VALIDATE_PAYMENT = new RoverCashVariable._Boolean("encaissement_auto_validate_payment", RoverCashScope.USER, true);
	/**
	 * The default takes ApplicationTemplate.isGL() once at class initialization, so a template
	 * chosen later does not change it. The same holds for the other isGL-based constructor
	 * defaults below.
	 */
	public static final RoverCashVariable._Boolean ENCAISSEMENT_CONTROLE_ESPECES_DETAILLE = new RoverCashVariable._Boolean("encaissement_controle_especes_detaille", RoverCashScope.USER, ApplicationTemplate.isGL());

	public static final RoverCashVariable._Boolean CAISSE_ENCAISSEMENT_LIBRE_ACTIVE = new RoverCashVariable._Boolean("caisse_encaissement_libre_active", RoverCashScope.ENTREPRISE, true);

	public static final RoverCashVariable._Boolean CLIENT_GESTION_OPTIN = new RoverCashVariable._Boolean("client_gestion_optin");
	public static final RoverCashVariable._Boolean CLIENT_GESTION_OPTOUT = new RoverCashVariable._Boolean("client_gestion_optout");
	/*
	 * RoverCash - Affichage client
	 */
	public static final RoverCashVariable._String RC_AFFICHEUR = new RoverCashVariable._String("rc_afficheur", RoverCashScope.ENTREPRISE);
	/**
	 * The customer display's default text is computed on each call from the terminal and profile
	 * state.
	 */
	public static final RoverCashVariable._JSONObject AFFICHEUR_CLIENT = new RoverCashVariable._JSONObject("afficheur_client") {
		@Override
		public JSONObject getDefaultValue() {
			JSONObject obj = new JSONObject();
			try {
				// The terminal is treated as closed only when it is not open and the LMB profile
				// is active, and that selects the closed message for the first line. Otherwise the
				// waiting message is used, so a closed terminal under another profile still shows
				// the waiting text.
				boolean isTpvClose = !TerminalCaisseHolder.getInstance().isTerminalOpen() && ProfileHolder.isActiveProfileLMB();
				int idTextLine = isTpvClose ? R.string.line_displayer_caisse_closed : R.string.line_displayer_waiting_msg;
				obj.put("text_line_1", CommonsCore.getResourceString(idTextLine));
				obj.put("text_line_2", "");
				obj.put("url_image_small", "");
				obj.put("url_image_large", "");
			} catch (Exception e) {}
			// Any exception while filling is swallowed, so the returned object may hold only the
			// keys put before the failure, or none.
			return obj;
		}
	};
	public static final RoverCashVariable._String AFFICHEUR_CLIENT_LOGO_SMALL = new RoverCashVariable._String("afficheur_client_logo_small");
	public static final RoverCashVariable._String AFFICHEUR_CLIENT_LOGO_LARGE = new RoverCashVariable._String("afficheur_client_logo_large");

	/**
	 * Determine si on affiche l'article parent si une declinaison est selectionnee
	 */
	public static final RoverCashVariable._String AFFICHAGE_DECLINAISON_ARTICLE = new RoverCashVariable._String("affichage_declinaison_article", "rovercash_affichage_article_parent"){
				@Override
				public boolean canBeEdit() {
					return !ProfileHolder.isActiveProfileLMB();
				}
			};

	/**
	 * Refuses edits under the LMB profile and accepts only four reference display modes, the none
	 * mode being the default.
	 */
	public static final RoverCashVariable._String ROVERCASH_AFFICHAGE_REFERENCE_MODE = new RoverCashVariable._String("rovercash_affichage_reference_mode", "rovercash_affichage_reference_none"){
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
		@Override
		public boolean isConsistent(Object value) {
			// Uses the same pattern-against-literal matching as the screen mode: the value, read
			// as a regular expression, must fully match one of the four mode names.
			return super.isConsistent(value) && (
			      "rovercash_reference_fabricant".matches(value.toString())
			   || "rovercash_reference_interne".matches(value.toString())
			   || "rovercash_reference_lmb".matches(value.toString())
			   || "rovercash_affichage_reference_none".matches(value.toString()));
		}
	};

	public static final RoverCashVariable._String ROVERCASH_FICHE_ARTICLE_PHOTO_DISPLAY = new RoverCashVariable._String("rovercash_fiche_article_photo_display", "fiche_article_display_portrait"){
		@Override
		public boolean isConsistent(Object value) {
			return super.isConsistent(value) && (
			      "fiche_article_display_portrait".matches(value.toString())
			   || "fiche_article_display_square".matches(value.toString()));
			}
	};

	/**
	 * Two catalogue display choices are accepted, miniature being the default, and the setting
	 * refuses edits under the LMB profile.
	 */
	public static final RoverCashVariable._String CATALOGUE_PREF_DISPLAY = new RoverCashVariable._String("catalogue_pref_display", "catalogue_pref_display_miniature"){
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}

		@Override
		public boolean isConsistent(Object value) {
			return super.isConsistent(value) && (
			      "catalogue_pref_display_miniature".matches(value.toString())
			   || "catalogue_pref_display_liste".matches(value.toString()));
			}
	};

	public static final RoverCashVariable._String DATE_FORMATTER = new RoverCashVariable._String("date_formatter", "french_formatter"){
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};

	public static final RoverCashVariable._String ROVERCASH_DATE_DISPLAY = new RoverCashVariable._String("rovercash_date_display", "rovercash_date_or_time");

	public static final RoverCashVariable._String ROVERCASH_CRENEAUX_DISPLAY = new RoverCashVariable._String("rovercash_creneaux_display", "rovercash_creneaux_demi_heure");

	/**
	 * The default is RoverCashConfigConstants.ID_FRANCE. The hook below uses the old and new ids
	 * to load LMBPays rows for their labels.
	 */
	public static final RoverCashVariable._Long ROVERCASH_ID_COUNTRY = new RoverCashVariable._Long("rovercash_country", RoverCashScope.GLOBAL, RoverCashConfigConstants.ID_FRANCE){
		@Override
		public void onValueSet(Long oldValue, Object value) {
			Long newValue = GetterUtil.getLong(value);
			// Objects.equals treats two nulls as equal and a null against a number as different,
			// so only a real change of id reaches the lookups and the trace.
			if(!Objects.equals(newValue, oldValue)) {
				// Both ids are loaded through UIFront.getById, only to obtain the country labels
				// passed to JetNF.
				LMBPays oldPays = (LMBPays) UIFront.getById(new LMBSimpleSelectById(LMBPays.class, oldValue.longValue()));
				LMBPays newPays = (LMBPays) UIFront.getById(new LMBSimpleSelectById(LMBPays.class, newValue.longValue()));
				String oldLib = oldPays.getLib();
				// As in COMPANY_COUNTRY, the norm name is captured on each side of
				// Legislation.refreshInstance so that both reach the trace.
				String oldNorme = Legislation.getInstance().getNormeName();
				Legislation.refreshInstance();
				String newNorme = Legislation.getInstance().getNormeName();
				JetNF.tracerJetChangerPays(oldLib, newPays.getLib(), oldNorme, newNorme);
			}
			// The base hook runs after the trace, and also when the id did not change.
			super.onValueSet(oldValue, value);
		}
	};

	/**
	 * The thousands separator defaults to a single space, and DECIMAL_SEPARATOR below defaults to
	 * a comma. Both refuse edits under the LMB profile.
	 */
	public static final RoverCashVariable._String LOCAL_MILLIER_SEPARATOR = new RoverCashVariable._String("local_millier_separator", " "){
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};

	public static final RoverCashVariable._String LOCAL_DECIMAL_SEPARATOR = new RoverCashVariable._String("local_decimal_separator", ","){
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};

	public static final RoverCashVariable._Float GOAL_CA_HT_DAYLY = new RoverCashVariable._Float("goal_ca_ht_dayly", 416.67f);
	public static final RoverCashVariable._Float GOAL_CA_HT_MENSUAL = new RoverCashVariable._Float("goal_ca_ht_mensual", 8333.34f);
	public static final RoverCashVariable._Float GOAL_CA_TTC_DAYLY = new RoverCashVariable._Float("goal_ca_ttc_dayly", 500f);
	public static final RoverCashVariable._Float GOAL_CA_TTC_MENSUAL = new RoverCashVariable._Float("goal_ca_ttc_mensual", 10000f);
	public static final RoverCashVariable._Integer GOAL_MARGES_DAYLY = new RoverCashVariable._Integer("goal_marges_dayly", 200);
	public static final RoverCashVariable._Integer GOAL_MARGES_MENSUAL = new RoverCashVariable._Integer("goal_marges_mensual", 4000);
	public static final RoverCashVariable._Integer GOAL_NB_CLIENTS_DAYLY = new RoverCashVariable._Integer("goal_nb_clients_dayly", 2);
	public static final RoverCashVariable._Integer GOAL_NB_CLIENTS_MENSUAL = new RoverCashVariable._Integer("goal_nb_clients_mensual", 40);
	public static final RoverCashVariable._Integer GOAL_NB_TIC_DAYLY = new RoverCashVariable._Integer("goal_nb_tic_dayly", 5);
	public static final RoverCashVariable._Integer GOAL_NB_TIC_MENSUAL = new RoverCashVariable._Integer("goal_nb_tic_mensual", 100);



	public static final RoverCashVariable._Integer BUILD_CONFIG = new RoverCashVariable._Integer("build_config", RoverCashScope.GLOBAL, 0);

	public static final RoverCashVariable._String ROVERCASH_CATALOGUE_MODE_NAVIGATION = new RoverCashVariable._String("rovercash_catalogue_mode_navigation"){
		@Override
		public String getDefaultValue() {
			// The default is chosen on each call from ApplicationTemplate.isGL(): icon navigation
			// under that template, category navigation otherwise. Both values are in the accepted
			// list below.
			return ApplicationTemplate.isGL() ? "rovercash_catalogue_mode_navigation_icones" : "rovercash_catalogue_mode_navigation_categs";
		}

		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}

		@Override
		public boolean isConsistent(Object value) {
			// Five navigation modes are accepted, using the same pattern-against-literal matching
			// as the other choice settings.
			return super.isConsistent(value) && (
			      "rovercash_catalogue_mode_navigation_categs".matches(value.toString())
			   || "rovercash_catalogue_mode_navigation_favoris".matches(value.toString())
			   || "rovercash_catalogue_mode_navigation_icones".matches(value.toString())
			   || "rovercash_catalogue_mode_navigation_horizontal".matches(value.toString())
			   || "rovercash_catalogue_mode_navigation_dossier".matches(value.toString())
			);
		}
	};
	public static final RoverCashVariable._String ROVERCASH_ARTICLE_IMAGE_SIZE = new RoverCashVariable._String("rovercash_article_image_size"){
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}

		@Override
		public String getDefaultValue() {
			// On each call, isGL() selects the no-image mode, otherwise small images. Both
			// defaults are among the six accepted sizes.
			return ApplicationTemplate.isGL() ? "rovercash_no_article_image" : "rovercash_article_image_size_small";
		}

		@Override
		public boolean isConsistent(Object value) {
			return super.isConsistent(value) && (
			      "rovercash_no_article_image".matches(value.toString())
			   || "rovercash_article_image_size_very_small".matches(value.toString())
			   || "rovercash_article_image_size_small".matches(value.toString())
			   || "rovercash_article_image_size_medium".matches(value.toString())
			   || "rovercash_article_image_size_big".matches(value.toString())
			   || "rovercash_article_image_size_very_big".matches(value.toString())
			);
		}
	};
	public static final RoverCashVariable._Integer ROVERCASH_ARTICLE_LIBELLE_NUM_LIGN = new RoverCashVariable._Integer("rovercash_article_libelle_num_lign", 2){
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	/**
	 * Two truncation modes are accepted, and the default truncates in the middle.
	 */
	public static final RoverCashVariable._String ROVERCASH_ARTICLE_LIBELLE_TRUNCATE = new RoverCashVariable._String("rovercash_article_libelle_truncate", "rovercash_article_libelle_truncate_middle"){
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}

		@Override
		public boolean isConsistent(Object value) {
			return super.isConsistent(value) && (
			   "rovercash_article_libelle_truncate_end".matches(value.toString())
			|| "rovercash_article_libelle_truncate_middle".matches(value.toString())
			);
		}
	};
	/**
	 * The default is the negation of isGL() taken at class initialization, so stock display starts
	 * enabled only when that check was false.
	 */
	public static final RoverCashVariable._Boolean ROVERCASH_ARTICLE_DISPLAY_STOCK_ACTIVE = new RoverCashVariable._Boolean("rovercash_article_display_stock_active", !ApplicationTemplate.isGL()){
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	public static final RoverCashVariable._Boolean ROVERCASH_ARTICLE_DISPLAY_ADD_TO_CART_ACTIVE = new RoverCashVariable._Boolean("rovercash_article_display_add_to_cart_active", true){
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	public static final RoverCashVariable._Boolean ROVERCASH_ARTICLE_DISPLAY_STAR_ACTIVE = new RoverCashVariable._Boolean("rovercash_article_display_star_active"){
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};

	public static final RoverCashVariable._Long NOMBRE_TABLE_MIN_DIRECT_AFFICHAGE = new RoverCashVariable._Long("nombre_table_min_direct_affichage", 0L);
	public static final RoverCashVariable._String DOC_VENTE_PREF = new RoverCashVariable._String("doc_vente_pref", "doc_vente_pref_devis");
	public static final RoverCashVariable._Boolean VALIDATION_COMMANDE_SIGNATURE_OBLIGATOIRE = new RoverCashVariable._Boolean("validation_commande_signature_obligatoire");

	public static final RoverCashVariable._Boolean ACCUEIL_DISPLAY_SEARCH = new RoverCashVariable._Boolean("accueil_display_search", true);

	public static final RoverCashVariable._Boolean ASK_SIGNATURE_FOR_COMMANDES = new RoverCashVariable._Boolean("ask_signature_for_commandes", true);
	public static final RoverCashVariable._String PARTENAIRE_LOGO = new RoverCashVariable._String("partenaire_logo");
	public static final RoverCashVariable._String PARTENAIRE_TEXT = new RoverCashVariable._String("partenaire_texte");

	public static final RoverCashVariable._JSONObject PARTENAIRE_JSON = new RoverCashVariable._JSONObject("partenaire_json", RoverCashScope.GLOBAL, null);

	public static final RoverCashVariable._JSONObject INIT_NB_VENTE_JOURNEE = new RoverCashVariable._JSONObject("init_nb_vente_journee", RoverCashScope.ENTREPRISE, null);

	public static final RoverCashVariable._Boolean NF_PUBKEY_SENT = new RoverCashVariable._Boolean("nf_pubkey_sent", RoverCashScope.GLOBAL);

	public static final RoverCashVariable._Boolean LOGS_SAUVEGARDE = new RoverCashVariable._Boolean("logs_sauvegarde", RoverCashScope.GLOBAL, false);

	/*
		PAD MASTER RELATED
	 */
	public static final RoverCashVariable<JSONArray> PAD_REGISTERED_PADS = new RoverCashJsonArrayVariable("pad_registered_pads", RoverCashScope.GLOBAL);
	public static final RoverCashVariable<JSONArray> PAD_UNREGISTERED_PADS = new RoverCashJsonArrayVariable("pad_unregistered_pads", RoverCashScope.GLOBAL);
	public static final RoverCashVariable<JSONArray> PAD_REGISTERED_MASTERS = new RoverCashJsonArrayVariable("pad_registered_masters", RoverCashScope.GLOBAL);

	/**
	 * Favoris - monnayeur
	 */
	public static final RoverCashVariable<String> FAVORIS_MONNAYEUR = new RoverCashVariable._String("monnayeur_fav");

	/**
	 * Favoris - etiquette printer
	 */
	public static final RoverCashVariable<String> FAVORIS_ETIQUETTE_PRINTER = new RoverCashVariable._String("favoris_etiquette_printer");

	/*
	 * Image - Panier
	 */
	public static final RoverCashVariable._Boolean PANIER_IMAGE_ACTIVATED = new RoverCashVariable._Boolean("panier_image_activated", ApplicationTemplate.isGL()){
		// Basket image display defaults to isGL() and basket favourites below to its negation,
		// both fixed at class initialization. Exactly one of the two therefore starts enabled.
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};
	public static final RoverCashVariable._String PANIER_IMAGE_FOND = new RoverCashVariable._String("panier_image_fond");

	public static final RoverCashVariable._Boolean PANIER_FAVORIS_ACTIVATED = new RoverCashVariable._Boolean("panier_favoris_activated", !ApplicationTemplate.isGL()){
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};

	/**
	 * Affichage des image : module pad master - catalogue
	 */
	public static final RoverCashVariable._Boolean PAD_CATALOGUE_IMAGE_ACTIVATED = new RoverCashVariable._Boolean("pad_catalogue_image_activated");

	/**
	 * Gestion des couleur : module pad master - catalogue
	 */
	public static final RoverCashVariable._Boolean PAD_CATALOGUE_GESTION_COULEUR = new RoverCashVariable._Boolean("pad_catalogue_gestion_couleur");


	public static final RoverCashVariable._Boolean PANIER_AK_DISPLAY_CATEG_CONDENSE = new RoverCashVariable._Boolean("panier_display_categ_condense");
	public static final RoverCashVariable._Long PANIER_DEFAULT_CATEG = new RoverCashVariable._Long("panier_default_categ", 0L);

	/**
	 * UUID unique pour le device
	 */
	public static final RoverCashVariable._String CURRENT_DEVICE_UUID = new RoverCashVariable._String("current_device_uuid", UUID.randomUUID().toString());

	public static final RoverCashVariable._String DEFAULT_VENTE_TYPE = new RoverCashVariable._String("defaut_vente_type"){
		@Override
		public String getDefaultValue() {
			// The default sale type is asked of the variable value manager on each call.
			return CoreInjector.get().getVariableValueManager().getDefaultVenteType();
		}
	};

	public static final RoverCashVariable._Boolean AJOUT_ARTICLE_REPRENDRE_DECLINAISONS = new RoverCashVariable._Boolean("ajout_article_reprendre_declinaison", true);
	public static final RoverCashVariable._Boolean AJOUT_ARTICLE_REPRENDRE_PERSONNALISATION = new RoverCashVariable._Boolean("ajout_article_reprendre_personnalisation", true);
	public static final RoverCashVariable._Long ZONE_PREPARATION_FAVORI = new RoverCashVariable._Long("zone_preparation_favori");

	public static final RoverCashVariable._String FAVORIS_PRINTER = new RoverCashVariable._String("favoris_printer");

	public static final RoverCashVariable._Integer GLOBAL_UPDATES = new RoverCashVariable._Integer("global_update_level", RoverCashScope.GLOBAL, -1);
	public static final RoverCashVariable._Integer ENTREPRISE_UPDATES = new RoverCashVariable._Integer("entreprise_update_level", 5);

	public static final RoverCashVariable._Boolean EPC_SEARCH_MODE = new RoverCashVariable._Boolean("epc_search_mode", true);
	public static final RoverCashVariable._Boolean SHOW_HEADER_MODE = new RoverCashVariable._Boolean("show_header_mode", !ApplicationTemplate.isGL());

	public static final RoverCashVariable._Boolean VENDEUR_POPUP_SEARCH_ACTIVATED = new RoverCashVariable._Boolean("vendeur_popup_search_activated");
	public static final RoverCashVariable._Boolean READ_CLIENT_CARD_FIDELITE = new RoverCashVariable._Boolean("client_card_fidelite", true);

	// COFI
	public static final RoverCashVariable._Boolean READ_CLIENT_CARD_COFINOGA = new RoverCashVariable._Boolean("client_card_cofinoga", false);
	public static final RoverCashVariable._String LICENCE_LMB = new RoverCashVariable._String("licence_lmb", RoverCashScope.GLOBAL);

	public static final RoverCashVariable<JSONArray> AM_SORT_BY = new RoverCashJsonArrayVariable("am_sort_by", RoverCashScope.ENTREPRISE);

	public static final RoverCashVariable._String DOCUMENT_ACTIF = new RoverCashVariable._String("document_actif");
	/**
	 * The default is the name of the TTC calculation mode from LMDocument.MODE_CALCUL, taken at
	 * class initialization.
	 */
	public static final RoverCashVariable._String DOCUMENT_BASE_CALCUL = new RoverCashVariable._String("document_base_calcul", LMDocument.MODE_CALCUL.TTC.toString());

	public static final RoverCashVariable._String MODE_OUVERTURE_AURORISES = new RoverCashVariable._String("modes_ouverture_autorises", "ALL");

	public static final RoverCashVariable._String CURRENT_ID_AGENDA = new RoverCashVariable._String("current_id_agenda", "");

	public static final RoverCashVariable._JSONObject LOCK_PLAN_TABLE = new RoverCashVariable._JSONObject("lock_plan_table"){
		@Override
		public JSONObject  getDefaultValue() {
			JSONObject object = new JSONObject();
			try {
				// The default is a fresh object with isLock false. If the put failed, the
				// swallowed exception would leave the object empty.
				object.put("isLock", false);
			}catch (Exception ignore){}
			return object;
		}
	};

	public static final RoverCashVariable._JSONObject LOGIN_NFC = new RoverCashVariable._JSONObject("login_nfc");
	public static final RoverCashVariable._JSONObject LOGIN_PISTE = new RoverCashVariable._JSONObject("login_piste");
	public static final RoverCashVariable._JSONObject LOGIN_PISTE_GL = new RoverCashVariable._JSONObject("login_piste_gl");

	public static final RoverCashVariable._Boolean LIVRAISON_COMMANDE_RAPIDE = new RoverCashVariable._Boolean("livraison_commande_rapide", true);

	/**
	 * Variable indiquant si les articles seront recherches dans LMB.
	 */
	public static final RoverCashVariable._Boolean CATALOGUE_SEARCH_LMB = new RoverCashVariable._Boolean("ws_article_acces_from_rc"){
		@Override
		public boolean canBeEdit() {
			return !ProfileHolder.isActiveProfileLMB();
		}
	};

	/**
	 * JSON array setting built on the generic class with overrides, so a stored value that does
	 * not parse comes back as an empty array.
	 */
	public static final RoverCashVariable<JSONArray> IDENTIFICATION_CLIENT_GAX_BIN = new RoverCashVariable<JSONArray>("identification_client_gax_bin", RoverCashScope.ENTREPRISE, JSONArray.class){
		@Override
		public JSONArray getDefaultValue() {
			return new JSONArray();
		}

		@Override
		public JSONArray castValue(Object json) {
			try {
				// A null value gives an empty array, and anything else is turned into text and
				// parsed. Text that is not a JSON array prints a trace and also gives an empty
				// array, so every return path yields a non-null array.
				if(json != null) {
					return new JSONArray(json.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return new JSONArray();
		}
	};

	public static final RoverCashVariable._JSONObject VENTE_RETOUR_DELAI_MAX = new RoverCashVariable._JSONObject("vente_retour_delai_max"){
		@Override
		public JSONObject getDefaultValue() {
			JSONObject object = new JSONObject();
			try {
				object.put("value", 1);
				// The default is built fresh on each call with value 1 and unit day, and
				// exceptions while filling it are ignored.
				object.put("unit", "day");
			} catch (Exception ignore){}
			return object;
		}
	};

//	<editor-fold defaultstate="collapsed" desc="Information Enseigne">
	public static final RoverCashVariable<InformationEnseigne> INFORMATION_ENSEIGNE = new RoverCashVariable<InformationEnseigne>("informations_enseigne", RoverCashScope.ENTREPRISE, InformationEnseigne.class) {

		@Override
		public InformationEnseigne getDefaultValue() {
			return new InformationEnseigne();
		}

		@Override
		public InformationEnseigne castValue(Object value) {
			// An InformationEnseigne is returned unchanged. Any other value goes through
			// GetterUtil.getJson and the InformationEnseigne JSON constructor.
			if(value instanceof InformationEnseigne) {
				return (InformationEnseigne) value;
			} else {
				return new InformationEnseigne(GetterUtil.getJson(value));
			}
		}

		@Override
		public Object formatForSave(Object value) {
			// The value is converted first and then saved as its JSON, so an InformationEnseigne
			// object and raw JSON are stored in the same form.
			return castValue(value).getJson();
		}

		@Override
		public boolean isConsistent(Object value) {
			// Every value is accepted, and castValue decides what it becomes.
			return true;
		}
	};
//	</editor-fold>

//	<editor-fold defaultstate="collapsed" desc="CATALOGUE_MODE">
	public static final RoverCashVariable<CatalogueMode> CATALOGUE_MODE = new RoverCashVariable<CatalogueMode>("catalogue_mode", RoverCashScope.ENTREPRISE, CatalogueMode.class) {
		@Override
		public CatalogueMode getDefaultValue() {
			Log_Dev.init.d(RoverCashVariableInstance.class, "CATALOGUE_MODE.castValue", "Recuperation de la valeur par defaut du CATALOGUE_MODE");
			// Logs the lookup, then returns CatalogueMode.getLastEsclaveCatalogueMode() under the
			// LMB profile and a new CatalogueMode otherwise. The profile is checked on each call.
			return ProfileHolder.isActiveProfileLMB() ? CatalogueMode.getLastEsclaveCatalogueMode() : new CatalogueMode();
		}

		@Override
		public CatalogueMode castValue(Object value) {
			// A CatalogueMode is returned as it is, a JSONObject goes through fromJson, and
			// anything else is turned into a string and parsed first.
			if(value instanceof CatalogueMode) {
				return (CatalogueMode) value;
			} else if (value instanceof JSONObject) {
				return CatalogueMode.fromJson((JSONObject) value);
			} else {
				try {
					return CatalogueMode.fromJson(new JSONObject(GetterUtil.getString(value)));
				} catch (JSONException e) {
					e.printStackTrace();
					Log_Dev.init.w(RoverCashVariableInstance.class, "CATALOGUE_MODE.castValue", e.getMessage());
					// On a JSON parse error, the exception is printed and logged as a warning, and
					// the profile-dependent default is returned. Malformed JSON text therefore
					// yields the default instead of an exception.
					return getDefaultValue();
				}
			}

		}
	};
//	</editor-fold>

	public static final RoverCashVariable<Boolean> DEMANDER_SIGNATURE_CLIENT = new RoverCashVariable._Boolean("demander_signature_client", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable<Boolean> IDENTIFICATION_BADGE_ACTIF = new RoverCashVariable._Boolean("identification_badge_actif ", RoverCashScope.ENTREPRISE, true);

	//	<editor-fold defaultstate="collapsed" desc="Gestion Commande CLient">
	public static final RoverCashVariable<Boolean> IMPOSER_PAIEMENT_ACOMPTE = new RoverCashVariable._Boolean("imposer_paiement_acompte", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable<BigDecimal> IMPOSER_PAIEMENT_ACOMPTE_VALUE = new RoverCashVariable._BigDecimal("imposer_paiement_acompte_value", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable<Long> DEFAULT_MODE_TRANSPORT_COMMANDES_CLIENTS = new RoverCashVariable._Long("default_mode_transport_commandes_clients", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable<JSONArray> MODE_TRANSPORT_COMMANDES_CLIENTS = new RoverCashJsonArrayVariable("mode_transport_commandes_clients", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable<Long> DEFAULT_STOCKS_DEPART_COMMANDES_CLIENTS = new RoverCashVariable._Long("default_stocks_depart_commandes_clients", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable<JSONArray> STOCKS_DEPART_COMMANDES_CLIENTS = new RoverCashJsonArrayVariable("stocks_depart_commandes_clients", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable<JSONArray> STOCKS_VISIBLE = new RoverCashJsonArrayVariable("stocks_visible", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable<Boolean> TRAITER_COMMANDES_A_EMPORTER = new RoverCashVariable._Boolean("traiter_commandes_a_emporter", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable<Boolean> TRAITER_COMMANDES_A_LIVRER = new RoverCashVariable._Boolean("traiter_commandes_a_livrer", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable<Long> MAGASIN_ID = new RoverCashVariable._Long("informations_magasin_id", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable<Boolean> HISTORIQUE_COMMANDES_CLIENTS = new RoverCashVariable._Boolean("historique_commandes_clients", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable<Boolean> ENREGISTRER_NOUVELLE_COMMANDES_CLIENTS = new RoverCashVariable._Boolean("enregistrer_nouvelles_commandes_clients", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable<Boolean> NOUVEAUX_PANIERS_AS_COMMANDES_CLIENTS = new RoverCashVariable._Boolean("nouveaux_paniers_as_commandes_clients", RoverCashScope.ENTREPRISE, false);

	/**
	 * utilisation maximum disque sauvegarde pieces comptables
	 */
	public static final RoverCashVariable<Integer> SYSTEM_PIECES_MAX_DISK_USAGE = new RoverCashVariable<Integer>("system_pieces_max_disk_usage",RoverCashScope.GLOBAL, Integer.class) {

		@Override
		public Integer getDefaultValue() {
			// The default of 10000 comes only from this override, and stored values are converted
			// by IntegerUtils.castValue.
			return 10000;
		}

		@Override
		public Integer castValue(Object value) {
			return IntegerUtils.castValue(value);
		}
	};

	/**
	 * age minimum pour permettre creation client compte fidelite
	 */
	public static final RoverCashVariable._Long AGE_CLIENT_MIN_YEARS = new RoverCashVariable._Long("age_client_fid_years", 15L);
	/**
	 * demander une piece d'identite lors d'un encaissement simple
	 */
	public static final RoverCashVariable._Boolean COMPTA_ASK_PJ_IDENTITE_REGLEMENT = new RoverCashVariable._Boolean("compta_ask_pj_identite_reglement");
	/**
	 * appliquer reglementation fr pour reglement
	 */
	public static final RoverCashVariable._Boolean COMPTA_APPLIQUER_REGLEMENTATION_FR_REGLEMENT = new RoverCashVariable._Boolean("compta_appliquer_reglementation_fr_reglement");
	/**
	 * souhaite t'on etre assujettie anti blanchiment
	 */
	public static final RoverCashVariable._Boolean COMPTA_ASSUJETTIE_ANTI_BLANCHIMENT = new RoverCashVariable._Boolean("compta_assujettie_anti_blanchiment");
	/**
	 * deconnecter apres chaque vente
	 */
	public static final RoverCashVariable._Boolean DECONNECT_FIN_VENTE = new RoverCashVariable._Boolean("deconnect_fin_vente");

	/**
	 * Est-ce que les libelles doivent etre sans accent et sans charactere spacial ?
	 * Egalement utiliser pour la synchro catalogue
	 */
	public static final RoverCashVariable._Boolean SYNCHRO_LIB_ASCII = new RoverCashVariable._Boolean("synchro_lib_ascii", RoverCashScope.ENTREPRISE) {
		@Override
		public Boolean getDefaultValue() {
			// This override makes the default true; the constructor call passes no default.
			return true;
		}
	};
	//	</editor-fold>

	/*
	ESB LOGS LEVEL
	 */
	public static final RoverCashVariable._JSONObject LOG_DEV_PRIORITY_LEVEL = new RoverCashVariable._JSONObject("log_dev_priority_level", RoverCashScope.GLOBAL);
	public static final RoverCashVariable._JSONObject LOG_USER_STATE = new RoverCashVariable._JSONObject("log_user_priority_level", RoverCashScope.GLOBAL);
	public static final RoverCashVariable._JSONObject LOG_KPI_STATE = new RoverCashVariable._JSONObject("log_kpi_priority_level", RoverCashScope.GLOBAL);
	public static final RoverCashVariable._JSONObject LOG_SENDING_PARAMS = new RoverCashVariable._JSONObject("log_sending_params", RoverCashScope.GLOBAL);
	public static final RoverCashVariable._JSONObject ELK_AUTHENTIFICATION = new RoverCashVariable._JSONObject("ELK_authentification", RoverCashScope.GLOBAL);
	public static final RoverCashVariable._JSONObject DECONNECT_TIMEOUT = new RoverCashVariable._JSONObject("deconnect_timeout", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable._JSONObject DELAI_SAUVEGARDE_ECHEC_ALERTER = new RoverCashVariable._JSONObject("delai_sauvegarde_echec_alerter", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable._JSONObject DELAI_SAUVEGARDE_ECHEC_BLOQUER = new RoverCashVariable._JSONObject("delai_sauvegarde_echec_bloquer", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable._JSONObject DELAI_SYNCHRO_ECHEC_ALERTER = new RoverCashVariable._JSONObject("delai_synchro_echec_alerter",RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable._JSONObject DELAI_SYNCHRO_ECHEC_BLOQUER = new RoverCashVariable._JSONObject("delai_synchro_echec_bloquer", RoverCashScope.ENTREPRISE);
	/**
	 * ENTREPRISE-scope JSON setting with a null default whose change hook clears two caches.
	 */
	public static final RoverCashVariable._JSONObject CONFIG_APK = new RoverCashVariable._JSONObject("config_apk", RoverCashScope.ENTREPRISE, null){
		@Override
		public void onValueSet(JSONObject oldValue, Object value) {
			super.onValueSet(oldValue, value);
			Log_Dev.configuration.i(RoverCashVariableInstance.class, "CONFIG_APK#onValueSet", "On clear les maps");
			// After the base hook, ConfigAPK is reset and the CCMActionsType maps are cleared, so
			// neither keeps entries built from the previous configuration.
			ConfigAPK.reset();
			CCMActionsType.clear();
		}
	};

	public static final RoverCashVariable<Boolean> MIGRATION_ANDROID_11_DONE = new RoverCashVariable._Boolean("migration_android_11", RoverCashScope.GLOBAL, false);

	public static final RoverCashVariable<VenteCodeRemise.TypeDefaut> CODE_REMISE_TYPE_DEFAUT = new RoverCashVariable<VenteCodeRemise.TypeDefaut>("code_remise_type_defaut", RoverCashScope.ENTREPRISE, VenteCodeRemise.TypeDefaut.class) {

		@Override
		public VenteCodeRemise.TypeDefaut getDefaultValue() {
			return VenteCodeRemise.TypeDefaut.unitaires;
		}

		@Override
		public VenteCodeRemise.TypeDefaut castValue(Object value) {
			VenteCodeRemise.TypeDefaut type;
			try {
				// The exact TypeDefaut constant name is required, and any failure gives unitaires.
				type = VenteCodeRemise.TypeDefaut.valueOf(GetterUtil.getString(value));
			} catch (Exception e) {
				type = getDefaultValue();
			}
			return type;
		}

		@Override
		public boolean isConsistent(Object value) {
			// This check does not call the base isConsistent. It accepts exactly the TypeDefaut
			// constant names and rejects everything else, including empty or null values, because
			// valueOf throws and the catch returns false.
			try {
				VenteCodeRemise.TypeDefaut.valueOf(GetterUtil.getString(value));
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	};

	public static final RoverCashVariable._Long LAST_ID_MESSAGE_1 = new RoverCashVariable._Long("last_id_message_1", 0l);
	public static final RoverCashVariable._Long LAST_ID_MESSAGE_2 = new RoverCashVariable._Long("last_id_message_2", 0l);
	public static final RoverCashVariable._Long LAST_ID_MESSAGE_3 = new RoverCashVariable._Long("last_id_message_3", 0l);


	//	<editor-fold defaultstate="collapsed" desc="Variable lyfpay">
	public static final RoverCashVariable._Boolean LYFPAY_ACTIF = new RoverCashVariable._Boolean("lyfpay_actif", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable._Boolean LYFPAY_GESTION_CLIENT = new RoverCashVariable._Boolean("lyfpay_gestion_identification_client", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable._String LYFPAY_UUID = new RoverCashVariable._String("lyfpay_uuid_pos", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable._String LYFPAY_SHARED_KEY = new RoverCashVariable._String("lyfpay_skey_pos", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable<Boolean> LYFPAY_ACCEPT_TRD = new RoverCashVariable._Boolean("lyfpay_accept_trd", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable<Boolean> LYFPAY_ACCEPT_ALIPAY = new RoverCashVariable._Boolean("lyfpay_accept_alipay", RoverCashScope.ENTREPRISE);
//	</editor-fold>

	//	<editor-fold defaultstate="collapsed" desc="Variable Porte Monnaie">
	public static final RoverCashVariable._Boolean PORTE_MONNAIE_ACTIF = new RoverCashVariable._Boolean("lmb_porte_monnaie_actif", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable._BigDecimal PORTE_MONNAIE_MONTANT_MAXIMUM_TRANSACTION_CREDIT = new RoverCashVariable._BigDecimal("lmb_porte_monnaie_montant_maximum_transaction_credit");
	public static final RoverCashVariable._BigDecimal PORTE_MONNAIE_MONTANT_MAXIMUM_TRANSACTION_DEBIT = new RoverCashVariable._BigDecimal("lmb_porte_monnaie_montant_maximum_transaction_debit");
	public static final RoverCashVariable._BigDecimal PORTE_MONNAIE_SOLDE_MINIMUM = new RoverCashVariable._BigDecimal("lmb_porte_monnaie_solde_minimum");
	public static final RoverCashVariable._BigDecimal PORTE_MONNAIE_SOLDE_MAXIMUM = new RoverCashVariable._BigDecimal("lmb_porte_monnaie_solde_maximum");
//	</editor-fold>

	public static final RoverCashVariable._Long DATE_FIRST_SAVE = new RoverCashVariable._Long("date_first_save", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable._String DATE_LAST_OPEN = new RoverCashVariable._String("date_last_open", RoverCashScope.GLOBAL);
	public static final RoverCashVariable._String DATE_LAST_LOGIN = new RoverCashVariable._String("date_last_login", RoverCashScope.GLOBAL);
	/**
	 * The default licence is the decouverte constant's name.
	 */
	public static final RoverCashVariable._String LICENCE = new RoverCashVariable._String("licence", RoverCashScope.GLOBAL, RoverCashLicense.Licences.decouverte.toString()){
		@Override
		public void onValueSet(String oldValue, Object value) {
			super.onValueSet(oldValue, value);
			// After the base hook, the new value's string is passed to
			// RoverCashLicense.refreshLicense, so the licence singleton is refreshed on each
			// assignment.
			RoverCashLicense.getInstance().refreshLicense(GetterUtil.getString(value));
		}
	};

	public static final RoverCashVariable._JSONObject PENDING_EVENT = new RoverCashVariable._JSONObject("pending_event", RoverCashScope.ENTREPRISE, null);
	public static final RoverCashVariable._JSONObject BULK_MANAGER_PARAMS = new RoverCashVariable._JSONObject("bulk_manager_params", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable._JSONObject SYNCHRO_BULK_HOLDER = new RoverCashVariable._JSONObject("synchro_bulk_holder", RoverCashScope.GLOBAL);

	public static final RoverCashVariable<JSONObject> LAST_ARCHIVE_PERIODE = new RoverCashVariable._JSONObject("last_archive_periode", RoverCashScope.GLOBAL){
		@Override
		public JSONObject getDefaultValue() {
			JSONObject object = new JSONObject();
			// The default is a fresh object whose NFLastArchiveInfos.DATE entry is the current
			// time, formatted with the request formatter. Two reads of the default can therefore
			// differ.
			Utils.JSONUtils.put(object, NFLastArchiveInfos.DATE, LMBDateFormatters.getFormatterForRequest().format(new Date()));
			return object;
		}
	};


	public static final RoverCashVariable<Boolean> GESTION_MOTIFS_RETOUR = new RoverCashVariable._Boolean("gestion_motifs_retour", true);

	public static final RoverCashVariable<Boolean> RC_AFF_HIDE_MENU_ASSISTANCE_LM = new RoverCashVariable._Boolean("RC_AFF_HIDE_MENU_ASSISTANCE_LM", false);


	public static final RoverCashVariable<Boolean> ZONE_VENTE_ACTIF = new RoverCashVariable._Boolean("zone_vente_actif", false);
	public static final RoverCashVariable<Boolean> ZONE_VENTE_LIGNE_ACTIF = new RoverCashVariable._Boolean("zone_vente_ligne_actif", false);
	public static final RoverCashVariable<Long> DEFAUT_ID_ZONE_VENTE = new RoverCashVariable._Long("defaut_id_zone_vente", -1l);

	public static final RoverCashVariable<Boolean> HISTORIQUE_BLC = new RoverCashVariable._Boolean("historique_blc", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable<Boolean> ENREGISTER_NOUVEAUX_BLC = new RoverCashVariable._Boolean("enregistrer_nouveaux_blc", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable<Boolean> DEMANDER_SIGNATURE_BLC = new RoverCashVariable._Boolean("demander_signature_blc", RoverCashScope.ENTREPRISE);
	public static final RoverCashVariable<String> NOUVEAUX_PANIERS_AS_VALUE = new RoverCashVariable._String("nouveaux_panier_as_value", RoverCashScope.ENTREPRISE);
	/**
	 * The four retention settings share DureeConservationDoc, so each defaults to value 12 with
	 * unit month, and none overrides canBeEdit.
	 */
	public static final RoverCashVariable._JSONObject DUREE_CONSERVER_VENTES = new DureeConservationDoc("duree_conserver_ventes");
	public static final RoverCashVariable._JSONObject DUREE_CONSERVER_BLC = new DureeConservationDoc("duree_conserver_blc");
	public static final RoverCashVariable._JSONObject DUREE_CONSERVER_COMMANDES = new DureeConservationDoc("duree_conserver_commandes");
	public static final RoverCashVariable._JSONObject DUREE_CONSERVER_DEVIS = new DureeConservationDoc("duree_conserver_devis");

	// POURBOIRE
	public static final RoverCashVariable<Boolean> COMPTA_POURBOIRE_ACTIF = new RoverCashVariable._Boolean("COMPTA_pourboire_actif", false);
	public static final RoverCashVariable<String> COMPTA_POURBOIRE_ARTICLE = new RoverCashVariable._String("COMPTA_pourboire_article", "A-200000-00001");

	// DON
	public static final RoverCashVariable<Boolean> COMPTA_DON_ACTIF = new RoverCashVariable._Boolean("COMPTA_don_actif", false);
	public static final RoverCashVariable<String> COMPTA_DON_ARTICLE = new RoverCashVariable._String("COMPTA_don_article", "A-200000-00002");

	public static final RoverCashVariable._Boolean SYNCHRO_CLIENT = new RoverCashVariable._Boolean("synchro_client", RoverCashScope.ENTREPRISE, true);
	public static final RoverCashVariable._Boolean ACCES_CLIENTS_BO = new RoverCashVariable._Boolean("ws_client_acces_from_rc", RoverCashScope.ENTREPRISE, false);
	public static final RoverCashVariable._Boolean CLIENT_USE_BDD_TIERS = new RoverCashVariable._Boolean("CLIENT_use_bdd_tiers", RoverCashScope.ENTREPRISE, false);
	public static final RoverCashVariable._JSONObject CLIENT_BDD_SERVEUR_CONFIG = new RoverCashVariable._JSONObject("CLIENT_bdd_serveur_config");
	public static final RoverCashVariable._Boolean FID_USE_FIDELITE_TIERS = new RoverCashVariable._Boolean("FID_use_fidelite_tiers", RoverCashScope.ENTREPRISE, false);
	public static final RoverCashVariable._JSONObject FID_FID_SERVEUR_CONFIG = new RoverCashVariable._JSONObject("FID_fid_serveur_config");

	/**
	 * The cast gives the null the Integer type, so the constructor taking a default value is the
	 * one called, and the default is null.
	 */
	public static final RoverCashVariable._Integer ID_FIDELITY_PROGRAMME = new RoverCashVariable._Integer("id_fidelity_programme", (Integer) null);

	/**
	 * Declared with the concrete RoverCashJsonArrayVariable type, so callers can use that
	 * subclass's members without a cast.
	 */
	public static final RoverCashJsonArrayVariable DEVISES_ENCAISSEMENT = new RoverCashJsonArrayVariable("devises_encaissement", RoverCashScope.ENTREPRISE);

	public static final RoverCashVariable._Long DEVISE_ENCAISSEMENT_DEFAUT = new RoverCashVariable._Long("devise_encaissement_defaut", (Long)null){
		@Override
		public void onValueSet(Long oldValue, Object value) {
			// DeviseHolder is reset before the base hook runs, on every assignment, with no
			// comparison against oldValue.
			DeviseHolder.reset();
			super.onValueSet(oldValue, value);
		}
	};

	/**
	 * Retourne par reflexion toutes les RoverCashVariable declarees en static dans cette classe
	 * et dans la classe fille fournie par l'ActivityBridge.
	 */
	public static List<RoverCashVariable> getRoverCashVariables(){
		List<RoverCashVariable> f = new ArrayList<>();

		List<Field> validFields = new ArrayList<>();
		// getDeclaredFields returns the fields declared by this class whatever their access, but
		// not inherited fields or those of nested classes. The constants inside TimeInterval and
		// DureeConservationDoc are therefore not scanned.
		validFields.addAll(Arrays.asList(fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.class.getDeclaredFields()));

		// ActivityBridge may supply a child class declaring extra settings. When it returns null,
		// only this class is scanned. Reading that class's static fields initializes it if it has
		// not been initialized yet.
		Class variableInstance = ActivityBridge.getInstance().getVariableInstanceChildClass();
		if(variableInstance != null){
			validFields.addAll(Arrays.asList(variableInstance.getDeclaredFields()));
		}

		// Java reflection guarantees no field order, so the only order the result keeps is this
		// class's fields before the child class's.
		for (Field field : validFields) {
			try {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers)) {
					// Only static fields whose current value is a RoverCashVariable are kept;
					// instance fields, other statics and fields holding null are skipped. An
					// IllegalAccessException, for instance on a private field of the child class,
					// silently skips that field.
					if(field.get(null) instanceof RoverCashVariable)
						f.add((RoverCashVariable)field.get(null));
				}
			} catch (IllegalAccessException e) {}
		}

		// A new list is built by reflection on every call, with nothing cached, so each scope
		// filter and each key lookup repeats the whole scan.
		return f;
	}

	public static List<RoverCashVariable> getRoverCashUserVariables() {
		List<RoverCashVariable> result = new ArrayList<>();
		List<RoverCashVariable> variables = getRoverCashVariables();
		for (RoverCashVariable variable : variables) {
			// Scope is compared by identity with the enum constant. A setting built without a
			// scope argument is included only if its getScope returns USER.
			if (variable.getScope() == RoverCashScope.USER) {
				result.add(variable);
			}
		}
		return result;
	}

	public static List<RoverCashVariable> getRoverCashGlobalVariables() {
		List<RoverCashVariable> result = new ArrayList<>();
		List<RoverCashVariable> variables = getRoverCashVariables();
		for (RoverCashVariable variable : variables) {
			// Same filter for GLOBAL scope, over a fresh reflective scan.
			if (variable.getScope() == RoverCashScope.GLOBAL) {
				result.add(variable);
			}
		}
		return result;
	}

	public static List<RoverCashVariable> getRoverCashEntrepriseVariables() {
		List<RoverCashVariable> result = new ArrayList<>();
		List<RoverCashVariable> variables = getRoverCashVariables();
		for (RoverCashVariable variable : variables) {
			// Same filter for ENTREPRISE scope, over a fresh reflective scan.
			if (variable.getScope() == RoverCashScope.ENTREPRISE) {
				result.add(variable);
			}
		}
		return result;
	}


	public static RoverCashVariable getRoverCashVariableByKey(String key){
		List<RoverCashVariable> variables = getRoverCashVariables();
		for (int i = 0, length = variables.size(); i < length; i++) {
			RoverCashVariable variable = variables.get(i);
			// Linear scan that returns the first setting whose key equals the argument.
			// StringUtils.equals is null-safe, so a null key matches only a setting whose key is
			// null. When two settings share a key, the first one met is returned, which puts this
			// class's fields ahead of the child class's.
			if (StringUtils.equals(variable.getKey(), key))
				return variable;
		}
		// No matching key gives null, so a caller has to check the result before using it.
		return null;
	}
}
