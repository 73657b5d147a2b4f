/*
 * Holds named text keys, plus a handful of fixed values, as public static final fields that other
 * code reads through the class name. Nothing here runs, holds mutable state or needs calls in a
 * set order. Most fields are String texts in lower snake case. Some hold value texts rather than
 * keys: separator characters, state codes, and option texts that extend a neighbouring key's text.
 * The rest are int, Long or Integer numbers. Java copies the values of the String and int fields
 * into every class that uses them, because they are compile-time constants, while the Long and
 * Integer fields are read at run time.
 */
package fr.zalritia.core.config.variable.instance;

/**
 * Declares no constructor, so Java supplies a public no-argument one, and the class is not final.
 * Every field is static, so an instance would carry no data and each field is read as
 * RoverCashConfigConstants.NAME.
 */
public class RoverCashConfigConstants {

    /**
     * Its text is upper case while most keys are lower case. String.equals and HashMap lookups are
     * case-sensitive, so "uuid_rc" would not match it. ID_MUTU, ID_LM, INSTANCE_TYPE,
     * REF_GROUPE_INSTANCE and REF_PARTENAIRE have the same upper-case form.
     */
    public static final String UUID_RC = "UUID_RC";
    /**
     * The text drops the _id ending that the identifier carries, so anything that lists or
     * searches keys by their text must look for current_categ_client.
     */
    public static final String CURRENT_CATEG_CLIENT_ID = "current_categ_client";
    public static final String CURRENT_DEVICE_UUID = "current_device_uuid";
    /**
     * The seven keys starting here, like ACTIVE_HISTORIQUE_VENDEUR further down, begin with
     * active_, so a startsWith("active_") test matches all eight and only equals tells them apart.
     */
    public static final String ACTIVE_ICONES = "active_icones";
    public static final String ACTIVE_SOUNDS = "active_sounds";
    public static final String ACTIVE_NOTIFICATIONS = "active_notifications";
    public static final String ACTIVE_LIBELLES = "active_libelles";
    public static final String ACTIVE_COULEURS = "active_couleurs";
    public static final String ACTIVE_IMAGES = "active_images";
    public static final String ACTIVE_AGENDA = "active_agenda";
    public static final String CURRENT_ID_AGENDA = "current_id_agenda";
    public static final String DEFAULT_STOCK_ID = "default_stock_id";
    public static final String DEFAULT_CATEGORIE_CLIENT_ID = "default_categorie_client_id";
    public static final String APPLICATION_TEMPLATE = "application_template";
    public static final String ROVERCASH_AFFICHAGE_ARTICLE_PARENT = "rovercash_affichage_article_parent";
    public static final String ROVERCASH_AFFICHAGE_ARTICLES_ENFANTS = "rovercash_affichage_articles_enfants";
    /**
     * The five size texts below begin with this key's text, so a startsWith test on
     * rovercash_article_image_size matches this key and all five of them.
     * ROVERCASH_ARTICLE_IMAGE_SIZE_NONE does not match, since its text reads
     * rovercash_no_article_image.
     */
    public static final String ROVERCASH_ARTICLE_IMAGE_SIZE = "rovercash_article_image_size";
    public static final String ROVERCASH_ARTICLE_IMAGE_SIZE_BIG = "rovercash_article_image_size_big";
    public static final String ROVERCASH_ARTICLE_IMAGE_SIZE_VERY_BIG = "rovercash_article_image_size_very_big";
    public static final String ROVERCASH_ARTICLE_IMAGE_SIZE_MEDIUM = "rovercash_article_image_size_medium";
    public static final String ROVERCASH_ARTICLE_IMAGE_SIZE_SMALL = "rovercash_article_image_size_small";
    public static final String ROVERCASH_ARTICLE_IMAGE_SIZE_VERY_SMALL = "rovercash_article_image_size_very_small";
    /**
     * The text here does not follow the identifier's wording, so compare through this constant
     * rather than with a text rebuilt from the name.
     */
    public static final String ROVERCASH_ARTICLE_IMAGE_SIZE_NONE = "rovercash_no_article_image";
    public static final String ROVERCASH_ARTICLE_LIBELLE_NUM_LIGN = "rovercash_article_libelle_num_lign";
    /**
     * rovercash_article_libelle_truncate is the start of the _END and _MIDDLE texts below, so a
     * prefix match on it covers all three, while equals keeps them apart.
     */
    public static final String ROVERCASH_ARTICLE_LIBELLE_TRUNCATE = "rovercash_article_libelle_truncate";
    public static final String ROVERCASH_ARTICLE_LIBELLE_TRUNCATE_END = "rovercash_article_libelle_truncate_end";
    public static final String ROVERCASH_ARTICLE_LIBELLE_TRUNCATE_MIDDLE = "rovercash_article_libelle_truncate_middle";
    public static final String ROVERCASH_ARTICLE_DISPLAY_ADD_TO_CART_ACTIVE = "rovercash_article_display_add_to_cart_active";
    public static final String ROVERCASH_ARTICLE_DISPLAY_STAR_ACTIVE = "rovercash_article_display_star_active";
    public static final String ROVERCASH_ARTICLE_DISPLAY_STOCK_ACTIVE = "rovercash_article_display_stock_active";
    public static final String ROVERCASH_MAX_RESULTS_TO_DISPLAY = "rovercash_max_results_to_display";
    public static final String ROVERCASH_COUNTRY = "rovercash_country";
    public static final String ROVERCASH_PROFILES = "rovercash_profiles";
    public static final String ROVERCASH_PHONE = "rovercash_phone";
    public static final String ROVERCASH_TABLET = "rovercash_tablet";
    public static final String ROVERCASH_LICENSE = "rovercash_license";
    public static final String ROVERCASH_KNOX_LICENSE_ACTIVATED = "rovercash_knox_license_activated";
    /**
     * rovercash_date_display is not a prefix of the three texts below. A test on rovercash_date_
     * would match this key along with DATE_OR_TIME and DATE_AND_TIME, but it would miss ONLY_DATE,
     * whose text begins rovercash_display_.
     */
    public static final String ROVERCASH_DATE_DISPLAY = "rovercash_date_display";
    public static final String ROVERCASH_DISPLAY_DATE_OR_TIME = "rovercash_date_or_time";
    public static final String ROVERCASH_DISPLAY_DATE_AND_TIME = "rovercash_date_and_time";
    public static final String ROVERCASH_DISPLAY_ONLY_DATE = "rovercash_display_only_date";
    /**
     * Each of the five navigation texts below is this key's text plus an underscore and a suffix,
     * so a prefix test on the key also catches them; use equals to tell the key from its five
     * companions.
     */
    public static final String ROVERCASH_CATALOGUE_MODE_NAVIGATION = "rovercash_catalogue_mode_navigation";
    public static final String ROVERCASH_CATALOGUE_MODE_NAVIGATION_ICONES = "rovercash_catalogue_mode_navigation_icones";
    public static final String ROVERCASH_CATALOGUE_MODE_NAVIGATION_DOSSIER = "rovercash_catalogue_mode_navigation_dossier";
    public static final String ROVERCASH_CATALOGUE_MODE_NAVIGATION_HORIZONTAL = "rovercash_catalogue_mode_navigation_horizontal";
    public static final String ROVERCASH_CATALOGUE_MODE_NAVIGATION_CATEGS = "rovercash_catalogue_mode_navigation_categs";
    public static final String ROVERCASH_CATALOGUE_MODE_NAVIGATION_FAVORIS = "rovercash_catalogue_mode_navigation_favoris";
    public static final String ROVERCASH_FICHE_ARTICLE_PHOTO_DISPLAY = "rovercash_fiche_article_photo_display";
    /**
     * rovercash_creneaux_display is not a prefix of the quart, demi_heure and heure texts, though
     * all four share rovercash_creneaux_. The heure text is also the tail of the demi_heure text,
     * so endsWith("_heure") is true for both.
     */
    public static final String ROVERCASH_CRENEAUX_DISPLAY = "rovercash_creneaux_display";
    public static final String ROVERCASH_CRENEAUX_QUART = "rovercash_creneaux_quart";
    public static final String ROVERCASH_CRENEAUX_DEMI_HEURE = "rovercash_creneaux_demi_heure";
    public static final String ROVERCASH_CRENEAUX_HEURE = "rovercash_creneaux_heure";
    public static final String ROVERCASH_SCREEN_MODE = "rovercash_screen_mode";
    public static final String ROVERCASH_ELM_LICENSE_ACTIVATED = "rovercash_elm_license_activated";
    public static final String ROVERCASH_VERSION = "rovercash_version";
    public static final String ROVERCASH_STRATEGIE_SECURITE_ACTIVE = "rovercash_strategie_securite_active";
    /**
     * These five texts carry no rovercash_ start, even though their identifiers do. id_client and
     * id_client_licence differ only by the trailing _licence, so startsWith("id_client") matches
     * both.
     */
    public static final String ROVERCASH_ID_CLIENT = "id_client";
    public static final String ROVERCASH_MDP_CLIENT = "mdp_client";
    public static final String ROVERCASH_EMAIL_CLIENT = "email_client";
    public static final String ROVERCASH_ID_CLIENT_LICENCE = "id_client_licence";
    public static final String ROVERCASH_ID_LICENCE_FORMULE = "id_licence_formule";

    /**
     * Only NONE shares this key's rovercash_affichage_reference_ start. FABRICANT, INTERNE and ERP
     * use rovercash_reference_ texts, and ERP's text ends with a word that differs from its
     * identifier, so look these up through the constants.
     */
    public static final String ROVERCASH_AFFICHAGE_REFERENCE_MODE = "rovercash_affichage_reference_mode";
    public static final String ROVERCASH_AFFICHAGE_REFERENCE_NONE = "rovercash_affichage_reference_none";
    public static final String ROVERCASH_AFFICHAGE_REFERENCE_FABRICANT = "rovercash_reference_fabricant";
    public static final String ROVERCASH_AFFICHAGE_REFERENCE_INTERNE = "rovercash_reference_interne";
    public static final String ROVERCASH_AFFICHAGE_REFERENCE_ERP = "rovercash_reference_lmb";

    public static final String DEFAUT_TVA = "defaut_tva";
    /**
     * This is a boxed Long rather than a primitive long, so it is not a compile-time constant and
     * callers read it at run time. Compare Long values with equals or after unboxing, not with ==,
     * which compares references. ID_ESPAGNE below is the same kind of field.
     */
    public static final Long ID_FRANCE = 77L;
    public static final Long ID_ESPAGNE = 69L;

    /**
     * The company keys from here share the informations_entreprise_ start, and the MAGASIN keys
     * below share informations_magasin_. AVOIR_NOTE, after the stock group, also begins
     * informations_entreprise_, so a prefix scan for company keys picks it up too.
     */
    public static final String COMPANY_NAME = "informations_entreprise_nom";
    public static final String COMPANY_PHONE = "informations_entreprise_tel";
    public static final String COMPANY_MAIL = "informations_entreprise_email";
    public static final String COMPANY_WEBSITE = "informations_entreprise_url";
    public static final String COMPANY_ADDRESS = "informations_entreprise_text_adresse";
    public static final String COMPANY_CP = "informations_entreprise_code_postal";
    public static final String COMPANY_CITY = "informations_entreprise_ville";
    public static final String COMPANY_COUNTRY = "informations_entreprise_pays";
    public static final String COMPANY_TVA = "informations_entreprise_tva_intra";
    public static final String COMPANY_APE = "informations_entreprise_code_activite";
    public static final String COMPANY_CODE_CENTRE_PROFIT = "informations_entreprise_code_centre_profit";
    public static final String COMPANY_SIRET = "informations_entreprise_siret";
    public static final String COMPANY_LOGO = "informations_entreprise_logo";
    public static final String COMPANY_FORME_JURIDIQUE = "informations_entreprise_code_forme_juridique";

    public static final String MAGASIN_ID = "informations_magasin_id";
    public static final String MAGASIN_REF_INTERNE = "informations_magasin_ref_interne";

    public static final String MAGASIN_NAME = "informations_magasin_lib";
    public static final String MAGASIN_PHONE = "informations_magasin_tel";
    public static final String MAGASIN_MAIL = "informations_magasin_email";
    public static final String MAGASIN_ADDRESS = "informations_magasin_text_adresse";
    public static final String MAGASIN_CP = "informations_magasin_code_postal";
    public static final String MAGASIN_CITY = "informations_magasin_ville";
    public static final String MAGASIN_COUNTRY = "informations_magasin_pays";
    public static final String MAGASIN_LOGO = "informations_magasin_logo";
    public static final String MAGASIN_SIRET = "informations_magasin_siret";
    public static final String SYNCHRO_CLIENT = "synchro_client";
    /**
     * The three texts below each extend app_sync_mode with a suffix, so
     * startsWith("app_sync_mode") is true for the key and all three. SYNCHRONISING_BLOCKING and
     * SYNCHRONISING_NOT_BLOCKING also share app_sync_mode_synchronising_, which SYNCHRONISED does
     * not.
     */
    public static final String APP_SYNC_MODE = "app_sync_mode";
    public static final String APP_SYNC_MODE_SYNCHRONISED = "app_sync_mode_synchronised";
    public static final String APP_SYNC_MODE_SYNCHRONISING_BLOCKING = "app_sync_mode_synchronising_blocking";
    public static final String APP_SYNC_MODE_SYNCHRONISING_NOT_BLOCKING = "app_sync_mode_synchronising_not_blocking";
    /**
     * The text reads synchro_last_day although the identifier ends in DATE, so searches of key
     * texts must use the text.
     */
    public static final String SYNCHRO_LAST_DATE = "synchro_last_day";
    public static final String GLOBAL_UPDATES_LEVEL = "global_update_level";
    public static final String RC_MODULE_UPDATE_LEVEL = "rc_module_update_level";
    public static final String AK_MODULE_UPDATE_LEVEL = "ak_module_update_level";
    public static final String ENTREPRISE_UPDATE_LEVEL = "entreprise_update_level";
    public static final String DAYS_BEFORE_STOP_POST_TICKET = "days_before_stop_post_ticket";
    public static final String IMPRESSION_TICKET_MODELES = "impression_ticket_modeles";
    public static final String IMPRESSION_TICKET_PARAMS = "impression_ticket_params";
    public static final String SYNCHRO_BULK_HOLDER = "synchro_bulk_holder";
    public static final String BULK_MANAGER_PARAMS = "bulk_manager_params";

    public static final String FRENCH_FORMATTER = "french_formatter";
    public static final String UK_FORMATTER = "uk_formatter";
    public static final String US_FORMATTER = "us_formatter";
    public static final String DATE_FORMATTER = "date_formatter";
    public static final String ENCAISSEMENT_AUTO_VALIDATE_PAYMENT = "encaissement_auto_validate_payment";
    public static final String SYSTEM_PIECES_MAX_DISK_USAGE = "system_pieces_max_disk_usage";
    public static final String FORCE_SERIALS_CONSISTENCY = "force_serials_consistency";

    /**
     * These are plain int compile-time constants, so their values are copied into calling classes
     * when those compile, and a change here reaches callers only once they are rebuilt. UNSET is
     * 0, which is also Java's default for an int field that is never assigned, so such a field
     * equals BUILD_CONFIG_UNSET until it is set. DEBUG and RELEASE are 1 and 2.
     */
    public static final int BUILD_CONFIG_UNSET = 0;
    public static final int BUILD_CONFIG_DEBUG = 1;
    public static final int BUILD_CONFIG_RELEASE = 2;
    public static final String BUILD_CONFIG = "build_config";

    /**
     * These two are key texts. The four constants after them hold the separator characters
     * themselves.
     */
    public static final String LOCAL_DECIMAL_SEPARATOR = "local_decimal_separator";
    public static final String LOCAL_MILLIER_SEPARATOR = "local_millier_separator";

    /**
     * These are one-character value texts. The FR pair is a comma for decimals and a plain space
     * for thousands; the EN pair is a dot for decimals and a comma for thousands. Applied to one
     * thousand two hundred thirty-four and a half, the FR pair gives 1 234,5 and the EN pair gives
     * 1,234.5. DECIMAL_SEPARATOR_FR and MILLIER_SEPARATOR_EN are equal strings, so a lone comma
     * cannot show which pair or role it came from.
     */
    public static final String DECIMAL_SEPARATOR_FR = ",";
    public static final String MILLIER_SEPARATOR_FR = " ";
    public static final String DECIMAL_SEPARATOR_EN = ".";
    public static final String MILLIER_SEPARATOR_EN = ",";

    /**
     * id_terminal_externe begins with id_terminal, so a prefix match on ID_TERMINAL's text also
     * catches ID_TERMINAL_EXTERNE; use equals to separate them. CAISSE_ID further down is a
     * different text, terminal_id.
     */
    public static final String ID_TERMINAL_EXTERNE = "id_terminal_externe";
    public static final String ID_TERMINAL = "id_terminal";
    public static final String ID_MUTU = "ID_MUTU";
    public static final String ID_LM = "ID_LM";

    /**
     * These five stock keys run from stock1 to stock5. The text for index n in 1..5 is "stock" +
     * n, so n = 3 gives stock3, while n = 6 gives a text that no constant here holds.
     */
    public static final String STOCK_1 = "stock1";
    public static final String STOCK_2 = "stock2";
    public static final String STOCK_3 = "stock3";
    public static final String STOCK_4 = "stock4";
    public static final String STOCK_5 = "stock5";


    public static final String STOCKS_VISIBLE = "stocks_visible";
    public static final String LOG_USER_PRIORITY_LEVEL = "log_user_priority_level";
    public static final String LOG_KPI_PRIORITY_LEVEL = "log_kpi_priority_level";
    public static final String LOG_DEV_PRIORITY_LEVEL = "log_dev_priority_level";
    public static final String LOG_SENDING_PARAMS = "log_sending_params";
    public static final String AVOIR_NOTE = "informations_entreprise_avoir_note";

    /**
     * DUREE_CONSERVER_VENTES, _BLC and _COMMANDES in this block, and DUREE_CONSERVER_DEVIS further
     * down, all begin duree_conserver_, so a prefix scan on it returns exactly those four.
     */
    public static final String DUREE_CONSERVER_VENTES = "duree_conserver_ventes";
    public static final String NO_SYNC_VENTES = "no_sync_ventes";
    public static final String HISTORIQUE_BLC = "historique_blc";
    public static final String DUREE_CONSERVER_BLC = "duree_conserver_blc";
    public static final String HISTORIQUE_COMMANDES_CLIENTS = "historique_commandes_clients";
    public static final String DUREE_CONSERVER_COMMANDES = "duree_conserver_commandes";
    public static final String ENREGISTRER_NOUVEAUX_BLC = "enregistrer_nouveaux_blc";
    public static final String DEMANDER_SIGNATURE_BLC = "demander_signature_blc";
    /**
     * The text is enregistrer_nouvelles_commandes_clients, with a plural word the identifier
     * lacks, so look it up through the constant.
     */
    public static final String ENREGISTRER_NOUVELLE_COMMANDES_CLIENTS = "enregistrer_nouvelles_commandes_clients";
    public static final String TRAITER_COMMANDES_A_EMPORTER = "traiter_commandes_a_emporter";
    public static final String TRAITER_COMMANDES_A_LIVRER = "traiter_commandes_a_livrer";
    public static final String MODE_TRANSPORT_COMMANDES_CLIENTS = "mode_transport_commandes_clients";
    public static final String STOCKS_DEPART_COMMANDES_CLIENTS = "stocks_depart_commandes_clients";
    public static final String NOUVEAUX_PANIERS_AS_COMMANDES_CLIENTS = "nouveaux_paniers_as_commandes_clients";
    public static final String NOUVEAUX_PANIERS_AS_VALUE = "nouveaux_panier_as_value";
    public static final String AJOUT_ARTICLE_REPRENDRE_PERSONNALISATION = "ajout_article_reprendre_personnalisation";
    public static final String AJOUT_ARTICLE_REPRENDRE_DECLINAISONS = "ajout_article_reprendre_declinaison";
    /**
     * The text is just id_tarif, without the defaut_ start that DEFAUT_TVA, DEFAUT_ID_ZONE_VENTE
     * and DEFAULT_VENTE_TYPE carry, so a scan for defaut_ keys misses it.
     */
    public static final String DEFAUT_ID_TARIF = "id_tarif";
    public static final String TPV_FAVORI = "tpv_favori";
    public static final String TIROIRS_CAISSES_ASSOCIES = "tiroirs_caisses_associes";
    public static final String DEFAUT_ID_ZONE_VENTE = "defaut_id_zone_vente";
    public static final String ZONE_VENTE_LIGNE_ACTIF = "zone_vente_ligne_actif";
    public static final String ZONE_VENTE_ACTIF = "zone_vente_actif";

    /**
     * MODE_SCO's text is mode_self_checkout and START_MODE_SCO's is demarrage_mode_sco, so the two
     * share no start and the SCO letters appear only in the second text.
     */
    public static final String MODE_SCO = "mode_self_checkout";
    public static final String START_MODE_SCO = "demarrage_mode_sco";
    public static final String GESTION_PAIEMENT_QR_CODE_UNIVERSEL ="gestion_paiement_qr_code_universel";

    /**
     * synchro_limite_day is a prefix of synchro_limite_day_reached, so startsWith on the first
     * matches both keys.
     */
    public static final String SYNCHRO_LIMITE_DAY = "synchro_limite_day";
    public static final String SYNCHRO_LIMITE_DAY_REACHED = "synchro_limite_day_reached";
    public static final String PRINT_ON_FAVORIS = "print_on_favoris";
    public static final String PRINT_TICKET_PARAMS = "print_ticket_params";

    /**
     * These texts start with terminal_ while the identifiers start with CAISSE_. CURRENT_CAISSE_ID
     * below uses current_caisse_id, which is a different text from CAISSE_ID's terminal_id.
     */
    public static final String CAISSE_LIBELLE = "terminal_libelle";
    public static final String CAISSE_ID = "terminal_id";
    /**
     * caisse_state is also the start of caisse_state_date, so only an exact equals test separates
     * the state key from its date key.
     */
    public static final String CAISSE_STATE = "caisse_state";
    public static final String CAISSE_STATE_DATE = "caisse_state_date";
    /**
     * These are value texts, not keys: open is "1" and closed is "-1". As Strings they match only
     * equal text, so the int 1 or " 1" with a leading space does not equal CAISSE_STATE_OPEN.
     * Integer.parseInt turns them into 1 and -1.
     */
    public static final String CAISSE_STATE_OPEN = "1";
    public static final String CAISSE_STATE_CLOSED = "-1";
    public static final String CAISSE_REF_INTERNE = "terminal_ref_interne";
    public static final String CAISSE_ENCAISSEMENT_LIBRE_ACTIVE = "caisse_encaissement_libre_active";
    public static final String ENCAISSEMENT_LIBRE_TVA = "encaissement_libre_tva";
    /**
     * favoris_printer and favoris_etiquette_printer share favoris_, while FAVORIS_MONNAYEUR's text
     * is monnayeur_fav, so a prefix scan on favoris_ misses it.
     */
    public static final String FAVORIS_PRINTER = "favoris_printer";
    public static final String FAVORIS_ETIQUETTE_PRINTER = "favoris_etiquette_printer";
    public static final String FAVORIS_MONNAYEUR = "monnayeur_fav";
    public static final String TICKET_PREF_VENDEUR = "ticket_pref_vendeur";
    /**
     * doc_vente_pref is the start of both doc_vente_pref_devis and doc_vente_pref_cmd, so prefix
     * tests on it match all three texts.
     */
    public static final String DOC_VENTE_PREF = "doc_vente_pref";
    public static final String DOC_VENTE_PREF_DEVIS = "doc_vente_pref_devis";
    public static final String DOC_VENTE_PREF_CMD = "doc_vente_pref_cmd";
    public static final String TYPE_TPV = "type_tpv";
    public static final String CURRENT_CAISSE_ID = "current_caisse_id";
    public static final String CURRENT_CAISSE_DEVISE_ID = "current_caisse_devise_id";
    public static final String CURRENT_TERMINAL_MODE_OUVERTURE_ID = "current_terminal_mode_ouverture_id";


    public static final String CATALOGUE_MODE = "catalogue_mode";

    public static final String ENCAISSEMENT_GENERER_AVOIR = "encaissement_generer_avoir";
    public static final String ENCAISSEMENT_GENERER_AVOIR_CLIENT_COMPTOIR = "encaissement_generer_avoir_client_comptoir";
    public static final String ENCAISSEMENT_CONTROLE_ESPECES_DETAILLE = "encaissement_controle_especes_detaille";
    public static final String DEVISES_ENCAISSEMENT = "devises_encaissement";
    public static final String DEVISE_ENCAISSEMENT_DEFAUT = "devise_encaissement_defaut";
    /**
     * The identifier says DEFAULT, but the text starts defaut_, which matches DEFAUT_TVA rather
     * than the default_ texts of DEFAULT_STOCK_ID and DEFAULT_CATEGORIE_CLIENT_ID.
     */
    public static final String DEFAULT_VENTE_TYPE="defaut_vente_type";
    public static final String SESSION_VENDEUR = "session_vendeur";
    public static final String DECONNECT_FIN_VENTE = "deconnect_fin_vente";
    public static final String DECONNECT_TIMEOUT = "deconnect_timeout";
    public static final String CLIENT_GESTION_OPTIN = "client_gestion_optin";
    public static final String CLIENT_GESTION_OPTOUT = "client_gestion_optout";

    /**
     * The text is delai_new_article, with its words in a different order from the identifier.
     * CLIENT_NEWEST_DELAY likewise maps to delai_new_client.
     */
    public static final String ARTICLE_NEWEST_DELAY = "delai_new_article";
    public static final String CLIENT_NEWEST_DELAY = "delai_new_client";;
    public static final String ALLOW_CREATE_CLIENT_RAPID = "allow_create_client_rapid";
    /**
     * These four texts begin with upper-case COMPTA_ followed by lower-case words. The compta_
     * keys further down begin in lower case, and String comparison is case-sensitive, so a scan
     * for compta_ finds only those three and none of these four.
     */
    public static final String COMPTA_DON_ACTIF = "COMPTA_don_actif";
    public static final String COMPTA_DON_ARTICLE = "COMPTA_don_article";
    public static final String COMPTA_POURBOIRE_ACTIF = "COMPTA_pourboire_actif";
    public static final String COMPTA_POURBOIRE_ARTICLE = "COMPTA_pourboire_article";

    public static final String ACCUEIL_DISPLAY_SEARCH = "accueil_display_search";
    public static final String AFFICHAGE_DECLINAISON_ARTICLE = "affichage_declinaison_article";


        public static final String IDENTIFICATION_BADGE_ACTIF = "identification_badge_actif ";

        public static final String CODE_REMISE_TYPE_DEFAUT = "code_remise_type_defaut";


    public static final String JOURNEE_HEURE_DEBUT = "stats_journee_heure_debut ";
    public static final String JOURNEE_HEURE_FIN = "stats_journee_heure_fin";
    public static final String INIT_NB_VENTE_JOURNEE = "init_nb_vente_journee";

    public static final String ACTIVE_HISTORIQUE_VENDEUR = "active_historique_vendeur";

    public static final String OPEN_CHASIER_ON_ESP = "open_chaiser_on_esp";

    public static final String LMB_VERSION = "lmb_version";

    public static final String SHOW_HEADER_MODE = "show_header_mode";

    public static final String IDENTIFICATION_CLIENT_GAX_BIN = "identification_client_gax_bin";
    // Module Cofinoga
    public static final String CLIENT_BDD_SERVEUR_CONFIG = "CLIENT_bdd_serveur_config";
    /**
     * Like CLIENT_BDD_SERVEUR_CONFIG above, these texts mix an upper-case start, CLIENT_ or FID_,
     * with lower-case words. equalsIgnoreCase would accept other casings, but equals will not.
     */
    public static final String FID_FID_SERVEUR_CONFIG = "FID_fid_serveur_config";
    public static final String CLIENT_USE_BDD_TIERS = "CLIENT_use_bdd_tiers";
    public static final String FID_USE_FIDELITE_TIERS = "FID_use_fidelite_tiers";
    public static final String READ_CLIENT_CARD_COFINOGA = "client_card_cofinoga";
    public static final String READ_CLIENT_CARD_FIDELITE = "client_card_fidelite";
    public static final String ASK_SIGNATURE_FOR_COMMANDES = "ask_signature_for_commandes";
    /**
     * imposer_paiement_acompte is a prefix of imposer_paiement_acompte_value, so only equals tells
     * the two keys apart.
     */
    public static final String IMPOSER_PAIEMENT_ACOMPTE = "imposer_paiement_acompte";
    public static final String IMPOSER_PAIEMENT_ACOMPTE_VALUE = "imposer_paiement_acompte_value";
    public static final String SYNCHRO_CATALOGUE_ESCLAVE_FINISH = "synchro_catalogue_esclave_finish";


    //Module FidelityProgramm
    public static final String FIDELITY_CONVERSION_ARRAY = "fidelite_consommation_reduction_immediate";
    /**
     * The custom text inserts custom_ after fidelite_, so the text above is not a prefix of it,
     * although both start with fidelite_. Neither text contains the identifiers' CONVERSION_ARRAY
     * wording.
     */
    public static final String FIDELITY_CUSTOM_CONVERSION_ARRAY = "fidelite_custom_consommation_reduction_immediate";
    public static final String AGE_CLIENT_FID_YEARS = "age_client_fid_years";
    public static final String ID_FIDELITY_PROGRAMME= "id_fidelity_programme";

    public static final String CONFIG_APK = "config_apk";

    //MESSAGES IDS
    public static final String LAST_ID_MESSAGE_1 = "last_id_message_1";
    /**
     * With LAST_ID_MESSAGE_1 above, these three keys are built as last_id_message_ plus a digit
     * from 1 to 3. Index 2 gives last_id_message_2, and an index above 3 names no constant here.
     */
    public static final String LAST_ID_MESSAGE_2 = "last_id_message_2";
    public static final String LAST_ID_MESSAGE_3 = "last_id_message_3";

    public static final String  LAST_CONNECTION_DATE = "last_connection_date";
    public static final String  DAY_COUNT_UNTIL_LAST_CONNECTION = "day_count_until_last_connection";

    /**
     * Both texts end in _has_been_reseted. CATALOGUE_AS_BEEN_RESTED at the end of the class uses
     * catalogue_as_been_reseted, so an endsWith("_has_been_reseted") test finds these two but not
     * that one.
     */
    public static final String CANAL_HAS_BEEN_RESETED = "canal_has_been_reseted";
    public static final String APP_HAS_BEEN_RESETED = "app_has_been_reseted";
    public static final String PROFILE_NB_CONNECTION = "profile_nb_connection";
    public static final String NF_PUBKEY_SENT = "nf_pubkey_sent";

    public static final String PAIMENT_SCAN_RAPIDE = "paiement_scan_rapide";
    public static final String PANIER_SCAN_RAPIDE = "panier_scan_rapide";

    public static final String PENDING_EVENT = "pending_event";
    public static final String CURRENT_LANGUAGE_ISO = "current_language_iso";
    public static final String LOCK_PLAN_TABLE = "lock_plan_table";
    /**
     * catalogue_pref_display starts both catalogue_pref_display_liste and
     * catalogue_pref_display_miniature, so prefix tests on the key match all three texts.
     */
    public static final String CATALOGUE_PREF_DISPLAY = "catalogue_pref_display";
    public static final String CATALOGUE_PREF_DISPLAY_LISTE = "catalogue_pref_display_liste";
    public static final String CATALOGUE_PREF_DISPLAY_MINIATURE = "catalogue_pref_display_miniature";

    public static final String SYNCHRO_LIB_ASCII = "synchro_lib_ascii";

    public static final String ELK_AUTHENTIFICATION = "ELK_authentification";

    public static final String COMMANDE_CLIENT = "commande_client";
    public static final String DATE_FIRST_SAVE = "date_first_save";
    public static final String DATE_LAST_OPEN = "date_last_open";
    public static final String DATE_LAST_LOGIN = "date_last_login";
    public static final String VENTE_COMPTOIR = "vente_comptoir";
    public static final String LIVRAISON_COMMANDE_RAPIDE = "livraison_commande_rapide";
    public static final String DUREE_CONSERVER_DEVIS = "duree_conserver_devis";
    public static final String LAST_ARCHIVE_PERIODE="last_archive_periode";

    public static final String PARTENAIRE_JSON = "partenaire_json";
    public static final String PARTENAIRE_LOGO = "partenaire_logo";
    public static final String PARTENAIRE_TEXTE = "partenaire_texte";
    public static  final String PANIER_RACOURCIS = "panier_racourcis";

    public static final String VALIDATION_COMMANDE_SIGNATURE_OBLIGATOIRE = "validation_commande_signature_obligatoire";
    /**
     * Each of the four texts here is delai_ + area + _echec_ + action, where the area is
     * sauvegarde or synchro and the action is alerter or bloquer. For example, synchro with
     * bloquer gives delai_synchro_echec_bloquer.
     */
    public static final String DELAI_SAUVEGARDE_ECHEC_ALERTER = "delai_sauvegarde_echec_alerter";
    public static final String DELAI_SAUVEGARDE_ECHEC_BLOQUER = "delai_sauvegarde_echec_bloquer";
    public static final String DELAI_SYNCHRO_ECHEC_ALERTER = "delai_synchro_echec_alerter";
    public static final String DELAI_SYNCHRO_ECHEC_BLOQUER = "delai_synchro_echec_bloquer";

    public static final String LICENCE_LMB = "licence_lmb";

    public static final String SAUVEGARDE_CONTENT_TYPE = "sauvegarde_content_type";
    public static final String LOGS_SAUVEGARDE = "logs_sauvegarde";

    public static final String COMPTA_ASK_PJ_IDENTITE_REGLEMENT = "compta_ask_pj_identite_reglement";
    public static final String COMPTA_APPLIQUER_REGLEMENTATION_FR_REGLEMENT = "compta_appliquer_reglementation_fr_reglement";
    public static final String COMPTA_ASSUJETTIE_ANTI_BLANCHIMENT = "compta_assujettie_anti_blanchiment";

    /**
     * All three texts end in _from_rc, and the first two begin with ws_, which their identifiers
     * do not show, so look them up through the constants.
     */
    public static final String CATALOGUE_SEARCH_LMB = "ws_article_acces_from_rc";
    public static final String ACCES_CLIENTS_BO = "ws_client_acces_from_rc";
    public static final String MODES_GROUP_FROM_RC = "modes_group_from_rc";

    //cofinoga tpv
    public static final String FICHE_ARTICLE_DISPLAY_SQUARE = "fiche_article_display_square";
    public static final String FICHE_ARTICLE_DISPLAY_PORTRAIT = "fiche_article_display_portrait";
    public static final String DEMANDER_SIGNATURE_CLIENT= "demander_signature_client";

    public static final String NOMBRE_TABLE_MIN_DIRECT_AFFICHAGE= "nombre_table_min_direct_affichage";

    public static final String DISPLAY_CATALOGUE_NAVIGATION = "display_catalogue_navigation";
    public static final String DISPLAY_TARIF_CATALOGUE= "display_tarif_catalogue";
    /**
     * This boxed Integer holds 0. Unlike the int codes above, it is not a compile-time constant,
     * so it is read at run time, and it unboxes to the int 0 when compared with an int or used in
     * arithmetic. It is a value rather than a key text.
     */
    public static final Integer DISPLAY_TARIF_PAR_DEFAUT = 0;

    //LYFPAY
    public static final String MODULE_LYFPAY_SHARED_KEY = "lyfpay_skey_pos";
    /**
     * All six texts in this group share one prefix, yet several word things differently from their
     * identifiers; the gestion text, for one, gains identification. Look them up through the
     * constants.
     */
    public static final String MODULE_LYFPAY_UUID = "lyfpay_uuid_pos";
    public static final String MODULE_LYFPAY_ACCEPT_TRD = "lyfpay_accept_trd";
    public static final String MODULE_LYFPAY_ACCEPT_ALIPAY = "lyfpay_accept_alipay";
    public static final String MODULE_LYFPAY_ACTIF = "lyfpay_actif";
    public static final String MODULE_LYFPAY_GESTION_CLIENT = "lyfpay_gestion_identification_client";

    public static final String MODULES = "modules";
    /**
     * login_piste is the start of login_piste_gl, so a prefix match on the first covers both keys.
     */
    public static final String LOGIN_PISTE = "login_piste";
    public static final String LOGIN_PISTE_GL = "login_piste_gl";

    public static final String HAS_NF_FOR_APP = "has_nf_for_app";


    public static final String INSTANCE_TYPE =  "INSTANCE_TYPE";

    //GL
    public static final String GL_RCS = "gl_rcs";
    public static final String GL_CAPITAL = "gl_capital";
    public static final String GL_VILLE_IMMAT = "gl_ville_immat";

    //Porte monnaie
    public static final String PORTE_MONNAIE_ACTIF = "lmb_porte_monnaie_actif";
    /**
     * These texts, like PORTE_MONNAIE_ACTIF's above, begin with a shared prefix that the
     * identifiers do not show. The two maximum-transaction texts differ only in their last word,
     * credit or debit.
     */
    public static final String PORTE_MONNAIE_MONTANT_MAXIMUM_TRANSACTION_CREDIT = "lmb_porte_monnaie_montant_maximum_transaction_credit";
    public static final String PORTE_MONNAIE_MONTANT_MAXIMUM_TRANSACTION_DEBIT = "lmb_porte_monnaie_montant_maximum_transaction_debit";
    public static final String PORTE_MONNAIE_SOLDE_MAXIMUM = "lmb_porte_monnaie_solde_maximum";
    public static final String PORTE_MONNAIE_SOLDE_MINIMUM = "lmb_porte_monnaie_solde_minimum";

    public static final String APP_NEED_CONFIG_REBOOT = "app_need_config_reboot";
    public static final String MIGRATION_ANDROID_11 = "migration_android_11";

    public static final String AVOIR_CLIENT_DUREE_VALIDITE = "avoir_client_duree_validite";
    public static final String REF_GROUPE_INSTANCE = "REF_GROUPE_INSTANCE";
    public static final String REF_PARTENAIRE = "REF_PARTENAIRE";
    /**
     * The text is option_prepa_nb_colonnes, so the digit in the identifier does not appear in it.
     */
    public static final String OPTION_PREPA_2_COLONNES = "option_prepa_nb_colonnes";
    /**
     * These two default_ texts end with the same words as the texts of
     * STOCKS_DEPART_COMMANDES_CLIENTS and MODE_TRANSPORT_COMMANDES_CLIENTS, so endsWith on either
     * of those texts also matches the default key.
     */
    public static final String DEFAULT_STOCKS_DEPART_COMMANDES_CLIENTS = "default_stocks_depart_commandes_clients";
    public static final String DEFAULT_MODE_TRANSPORT_COMMANDES_CLIENTS = "default_mode_transport_commandes_clients";

    public static final String GESTION_MOTIFS_RETOUR = "gestion_motifs_retour";
    public static final String VENTE_RETOUR_DELAI_MAX = "vente_retour_delai_max";

    //SCREEN CONFIG
    public static final String AFFICHEUR_CLIENT = "afficheur_client";
    public static final String AFFICHEUR_CLIENT_LOGO_LARGE = "afficheur_client_logo_large";
    public static final String AFFICHEUR_CLIENT_LOGO_SMALL = "afficheur_client_logo_small";
    public static final String RC_AFFICHEUR = "rc_afficheur";


    /**
     * This text, spelled with a c, differs from rovercash_license. It also occurs inside
     * licence_lmb, id_client_licence and id_licence_formule, so contains would match those as
     * well, and only equals singles out this key.
     */
    public static final String LICENCE = "licence";

    /**
     * The key text comes first, followed by two short value texts without any informations_ start.
     * Compare those two with equals.
     */
    public static final String INFO_REGLE_NUMEROTATION = "informations_regle_numerotation";
    public static final String INFO_REGLE_NUMEROTATION_LMB = "lmb";
    public static final String INFO_REGLE_NUMEROTATION_QUANTIEME = "quantieme";

    /**
     * All seven texts start pad_. pad_registered_ begins both PAD_REGISTERED_PADS and
     * PAD_REGISTERED_MASTERS, so a scan on it returns those two; pad_unregistered_pads does not
     * begin with it.
     */
    public static final String PAD_SERVICE_LIB= "pad_service_lib";
    public static final String PAD_MASTER_SERVICE = "pad_master_service";
    public static final String PAD_REGISTERED_PADS= "pad_registered_pads";
    public static final String PAD_UNREGISTERED_PADS= "pad_unregistered_pads";
    public static final String PAD_CATALOGUE_IMAGE_ACTIVATED= "pad_catalogue_image_activated";
    public static final String PAD_CATALOGUE_GESTION_COULEUR = "pad_catalogue_gestion_couleur";
    public static final String PAD_REGISTERED_MASTERS= "pad_registered_masters";

    public static final String EPC_SEARCH_MODE = "epc_search_mode";

    /**
     * These ten goal keys form a grid: each text is goal_ + measure + _dayly or _mensual, with the
     * measure one of ca_ttc, ca_ht, nb_clients, marges and nb_tic. For example, marges with
     * mensual gives goal_marges_mensual.
     */
    public static final String GOAL_CA_TTC_DAYLY = "goal_ca_ttc_dayly";
    public static final String GOAL_CA_HT_DAYLY = "goal_ca_ht_dayly";
    public static final String GOAL_CA_TTC_MENSUAL = "goal_ca_ttc_mensual";
    public static final String GOAL_CA_HT_MENSUAL = "goal_ca_ht_mensual";
    public static final String GOAL_NB_CLIENTS_DAYLY = "goal_nb_clients_dayly";
    public static final String GOAL_NB_CLIENTS_MENSUAL = "goal_nb_clients_mensual";
    public static final String GOAL_MARGES_DAYLY = "goal_marges_dayly";
    public static final String GOAL_MARGES_MENSUAL = "goal_marges_mensual";
    public static final String GOAL_NB_TIC_DAYLY = "goal_nb_tic_dayly";
    public static final String GOAL_NB_TIC_MENSUAL = "goal_nb_tic_mensual";

    //doc config
    public static final String DOCUMENT_ACTIF = "document_actif";
    public static final String DOCUMENT_BASE_CALCUL = "document_base_calcul";

    public static final String PURGE_TC = "purge_tc";
    public static final String AM_SORT_BY = "am_sort_by";

    public static final String LOGIN_NFC = "login_nfc";

    //TIROIR CAISSE
    public static final String OPEN_CHASIER_PARAM = "open_chasier_param";
    public static final String OPEN_CHASIER_ON_ALL = "open_chaiser_on_all";

    public static final String MODE_OUVERTURE_AURORISES = "modes_ouverture_autorises";
    public static final String TPV_PAIRED_DEVICES= "tpv_paired_devices";


    public static final String ZONE_PREPARATION_FAVORI = "zone_preparation_favori";

    public static final String PANIER_IMAGE_FOND = "panier_image_fond";
    public static final String PANIER_IMAGE_ACTIVATED = "panier_image_activated";
    public static final String PANIER_FAVORIS_ACTIVATED = "panier_favoris_activated";

    public static final String CLIENT_SERVEUR_PORT = "client_serveur_port";
    public static final String PANIER_DEFAULT_CATEG = "panier_default_categ";
    public static final String INFORMATION_ENSEIGNE = "informations_enseigne";
    /**
     * The text panier_display_categ_condense has no ak part, even though the identifier does, so
     * search by the text.
     */
    public static final String PANIER_AK_DISPLAY_CATEG_CONDENSE= "panier_display_categ_condense";

    /**
     * The text repeats the identifier exactly in upper case, like UUID_RC near the top, and it
     * matches only with that same casing.
     */
    public static final String RC_AFF_HIDE_MENU_ASSISTANCE_LM = "RC_AFF_HIDE_MENU_ASSISTANCE_LM";

    /**
     * The text reads catalogue_as_been_reseted, so the RESTED ending of the identifier does not
     * appear in it.
     */
    public static final String CATALOGUE_AS_BEEN_RESTED = "catalogue_as_been_reseted";
}
