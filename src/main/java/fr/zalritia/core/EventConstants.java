/*
 * Holds shared string and int constants for events. The EVT_ strings are model names of the same
 * kind LMBPurgeTask returns from getEvtModelName, and the ID_REF_TYPE_ ints are codes of the kind
 * it returns from getIdRefType. Every member is a public static final field read directly by other
 * classes, and nothing here runs. Strings are lower-case words joined by underscores, some with a
 * dotted action suffix such as .update or .init_data. Banner comments group the early entries, but
 * later entries mix topics, so search the whole class before adding a value.
 */
package fr.zalritia.core;

/**
 * Only constants are declared, and no two EVT_ strings and no two ID_REF_TYPE_ ints shown here
 * share a value, so each name maps to one distinct event or type.
 */
public class EventConstants {

    //////////
    // Html //
    //////////

    public static final String EVT_DUMP_LOGS = "dump_logs";
    /**
     * sql.rawExec is the only value here with a capital letter after the dot, so it must be copied
     * exactly rather than built from the lower-case pattern.
     */
    public static final String EVT_SQL = "sql.rawExec";
    public static final String EVT_SCRIPT = "launch_script";


    ////////////
    // Ticket //
    ////////////

    public static final String EVT_MODEL_NAME_TICKET = "caisse_vente.email";
    /**
     * Shares the caisse_vente.email prefix with the ticket model name above; only the _facture
     * suffix tells the two apart.
     */
    public static final String EVT_MODEL_NAME_FACTURE = "caisse_vente.email_facture";
    /**
     * Pairs with EVT_TICKET_JSON (ticket_json) further down; both follow the name_json form.
     */
    public static final String EVT_FACTURE_JSON = "facture_json";

    ////////////
    // Config //
    ////////////

    public static final String EVT_CONFIG = "configuration.update";
    /**
     * The user root is also the whole value of EVT_VENDEUR, so this bulk CSV name differs from
     * that one only by its dotted suffix.
     */
    public static final String EVT_USER_BULK_UPDATE = "user.bulk_update_csv";

    public static final String EVT_FAST_PARAM_UPDATE = "bulk_fast_param.update";

    //////////////
    // Synchro //
    /////////////

    public static final String EVT_SYNC_INIT_DATA = "sync.init_data";
    /**
     * Despite INIT in its name, the value is sync.update; only the part after sync. separates it
     * from EVT_SYNC_INIT_DATA.
     */
    public static final String EVT_SYNC_INIT_UPDATE = "sync.update";

    /////////////
    // Caisses //
    ////////////

    public static final String EVT_CAISSE = "caisse_terminal";
    /**
     * The same entity also has the int code ID_REF_TYPE_TABLE, 62.
     */
    public static final String EVT_TABLE = "table";
    /**
     * tiroir_caisse is the bare prefix that the move, apport, prelevement, controle and
     * motif_ouverture names extend.
     */
    public static final String EVT_CAISSE_NEW = "tiroir_caisse";
    public static final String EVT_CAISSE_MOUV = "tiroir_caisse_move";

    public static final String EVT_TIROIR_CAISSE_APPORT = "tiroir_caisse_apport";
    public static final String EVT_TIROIR_CAISSE_PRELEMENT = "tiroir_caisse_prelevement";
    public static final String EVT_TIROIR_CAISSE_CONTROLE = "tiroir_caisse_controle";
    public static final String EVT_MOTIF_OUVERTURE_TIROIR = "tiroir_caisse_motif_ouverture";

    public static final String EVT_TICKET_MOTIF_DUPLICATA = "ticket_motif_duplicata";

    public static final String EVT_PERIPHERIQUE_IMPRIMANTE = "peripherique_imprimante";
    public static final String EVT_PERIPHERIQUE_IMPRIMANTE_ETIQUETTE = "peripherique_imprimante_etiquette";
    public static final String EVT_PERIPHERIQUE_MONNAYEUR = "peripherique_monnayeur";
    public static final String EVT_PERIPHERIQUE_TPE = "peripherique_tpe";
    /**
     * Unlike its neighbours, this value carries no peripherique_ prefix.
     */
    public static final String EVT_PERIPHERIQUE_CONFIG_MONETIQUE = "configuration_monetique";
    public static final String EVT_PERIPHERIQUE_POLE = "peripherique_pole";
    /**
     * pad also has no peripherique_ prefix.
     */
    public static final String EVT_PERIPHERIQUE_PAD = "pad";

    public static final String EVT_AFFICHEUR_CLIENT = "afficheur_client";

    /**
     * The live_maintenance names share one prefix and differ only by action: save, restore,
     * reinstall, restart and cloture.
     */
    public static final String EVT_LIVE_MAINTENANCE_SAVE = "live_maintenance.save";
    public static final String EVT_LIVE_MAINTENANCE_RESTORE = "live_maintenance.restore";
    public static final String EVT_LIVE_MAINTENANCE_REINSTALL = "live_maintenance.reinstall";
    public static final String EVT_LIVE_MAINTENANCE_RESTART = "live_maintenance.restart";
    public static final String EVT_LIVE_MAINTENANCE_CLOTURE = "live_maintenance.cloture";

    ///////////////
    // Catalogue //
    ///////////////

    public static final String EVT_PRODUCT = "article";
    public static final String EVT_COMMANDE = "commande";
    public static final String EVT_VENTE = "vente";

    public static final String EVT_CATALOGUE = "catalogue";
    public static final String EVT_AVIS_ARTICLE = "avis";
    public static final String EVT_BRAND = "marque";

    /**
     * The ID_REF_TYPE_ codes are listed out of numeric order (13 before 10, 67 before 66) and are
     * all distinct, so check every one before picking a new value; the highest shown is 73.
     */
    public static final int ID_REF_TYPE_TAXES_REGIME = 0;
    public static final int ID_REF_TYPE_ARTICLE_SIMPLE = 1;
    public static final int ID_REF_TYPE_CATEG_ARTICLE = 2;
    public static final int ID_REF_TYPE_CLIENT = 3;
    public static final int ID_REF_TYPE_COMMANDE = 6;
    public static final int ID_REF_TYPE_DOC_LINE = 7;
    public static final int ID_REF_TYPE_ARTICLE_CHILD = 8;
    public static final int ID_REF_TYPE_ARTICLE_PARENT = 11;

    public static final int ID_REF_TYPE_BRAND = 13;
    public static final int ID_REF_TYPE_CARAC_ARTICLE = 10;
    public static final int ID_REF_TYPE_SORTIE_STOCK_RAISON = 42;

    public static final int ID_REF_TYPE_STOCK = 16;
    public static final int ID_REF_TYPE_FOURNISSEUR = 20;
    public static final int ID_REF_TYPE_TARIFS = 22;
    public static final int ID_REF_TYPE_VENTE = 21;
    public static final int ID_REF_TYPE_VENDEUR = 26;
    public static final int ID_REF_TYPE_AVOIR = 28;

    public static final int ID_REF_TYPE_PIECES = 24;

    /**
     * These am_ names stand alone, separate from the dotted animation_marketing names further
     * down.
     */
    public static final String EVT_AM_LISTE = "am_liste";
    public static final String EVT_AM_CAMPAGNE = "am_campagne";
    public static final String EVT_AM_CONDITION_TYPE = "am_condition_type";
    public static final String EVT_AM_EFFET_TYPE = "am_effet_type";

    public static final String EVT_VENTE_CODE_REMISE = "code_remise";
    /**
     * Some event names sit beside their int codes like this: code_remise goes with 68,
     * compte_fidelite with 44 and programme_fidelite with 45.
     */
    public static final int ID_REF_TYPE_CODE_REMISE = 68;

    public static final String EVT_COMPTE_FIDELITE = "compte_fidelite";
    public static final int ID_REF_TYPE_COMPTE_FIDELITE = 44;

    public static final String EVT_PROGRAMME_FIDELITE = "programme_fidelite";
    public static final int ID_REF_TYPE_PROGRAMME_FIDELITE = 45;

    public static final String EVT_ANIMATION_MARKETING = "animation_marketing";
    /**
     * Three dotted variants share the animation_marketing root, which is also the whole value of
     * EVT_ANIMATION_MARKETING.
     */
    public static final String EVT_AM_PREREQUIS_UPDATE = "animation_marketing.update_prerequisites";
    public static final String EVT_AM_UNITAIRE_UPDATE = "animation_marketing.update";
    public static final String EVT_AM_BULK_UPDATE = "animation_marketing.bulk_update";

    public static final String EVT_UPDATE_AM_LISTE = "update_am_liste";
    public static final String EVT_UPDATE_AM_CLIENT_PERIODE = "am_client_periode.update";
    public static final String EVT_UPDATE_AM_COUPON = "am_coupon.update";
    /**
     * update_am_compteur and am_compteur.update are separate values; the NEW constant holds the
     * dotted form.
     */
    public static final String EVT_UPDATE_AM_COMPTEUR = "update_am_compteur";
    public static final String EVT_UPDATE_AM_COMPTEUR_NEW = "am_compteur.update";
    public static final String EVT_UPDATE_AM_COMPTEUR_INDIVIDUEL = "update_am_compteur_individuel";

    public static final String EVT_HISTO_FIDELITE = "histo_fidelite";

    public static final String EVT_MODE_LIVRAISON = "mode_livraison";

    public static final String EVT_VENTES_MOTIFS_ABANDON = "ventes_motifs_abandon";
    public static final String EVT_VENTES_MOTIFS_RETOUR = "ventes_motifs_retour";

    public static final String EVT_ZONE_VENTE = "zone_vente";
    public static final String EVT_SALLE = "salle";

    public static final String EVT_STOCK = "stock";
    public static final String EVT_BON_PREPARATION = "bon_preparation";

    public static final String EVT_FOURNISSEUR = "fournisseur";
    public static final String EVT_CLIENT = "client";
    public static final String EVT_PAIMENT_QR_CODE_UNIVERSEL = "paiement_scan_rapide";
    public static final String EVT_CONFIG_UNIVERSELLE = "panier_scan_rapide";

    public static final String EVT_MAGASIN = "magasin";
    public static final String EVT_REGLEMENT_MODE = "reglement_mode";
    public static final String EVT_REGLEMENT_TYPE = "reglement_type";
    /**
     * taxes and taxe differ by one letter, so a slip between EVT_TVA_V6 and EVT_TVA selects the
     * other event with no error.
     */
    public static final String EVT_TVA_V6 = "taxes";
    public static final String EVT_TVA = "taxe";

    public static final String EVT_SORTIE_STOCK = "sortie_stock";

    public static final String EVT_TARIFS = "tarif";

    public static final String EVT_VENDEUR = "user";
    public static final String EVT_CARAC = "caracteristique";
    public static final String EVT_DEVIS = "devis";
    /**
     * The value avoir_client belongs to EVT_AVOIR, while EVT_CLIENT_AVOIR holds plain avoir; match
     * by constant name, not by how the value reads.
     */
    public static final String EVT_AVOIR = "avoir_client";
    public static final String EVT_CLIENT_GL = "client_gl";
    public static final String EVT_ENSEIGNE = "enseigne.update";

    public static final String EVT_INVENTAIRE = "inventaire";
    public static final String EVT_LISTE_ARTICLE = "liste_article";

    public static final String EVT_PERMISSION = "permission";

    /**
     * art_categ and categorie_article are two separate values.
     */
    public static final String EVT_CATEG = "art_categ";
    public static final String EVT_CATEG_ARTICLE = "categorie_article";
    public static final String EVT_RAISON_SORTIE = "raison_sortie";

    public static final String EVT_RCP_FOURNISSEUR = "reception_fournisseur";
    public static final String EVT_CMD_FOURNISSEUR = "commande_fournisseur";

    public static final String EVT_FAVORIS = "articles_favoris";
    public static final String EVT_PAYS_FAVORIS = "pays_favoris";

    public static final String EVT_GROUPE_AND_ARTICLE = "groupe_and_article";
    public static final String EVT_CODE_BARRE_INDEX= "code_barre_index";
    public static final String EVT_PIECES_TYPES = "pieces_types";
    public static final String EVT_PREPARATION_ZONE = "preparation_zone";
    /**
     * preparation_zone pairs with code 58.
     */
    public static final int ID_REF_TYPE_PREPARATION_ZONE = 58;

    public static final int ID_REF_TYPE_AVIS_ARTICLE = 33;
    public static final int ID_REF_TYPE_CARAC_CLIENT = 34;

    public static final int ID_REF_TYPE_CMD_FOURNISSEUR = 39;
    public static final int ID_REF_TYPE_INVENTAIRE = 37;
    public static final int ID_REF_TYPE_LISTE_ARTICLE = 38;

    public static final int ID_REF_TYPE_CAMPAGNE_MARKETING = 64;
    public static final int ID_REF_TYPE_ANIMATION_MARKETING = 65;
    public static final int ID_REF_TYPE_AM_EFFET_TYPE = 67;
    public static final int ID_REF_TYPE_AM_CONDITION_TYPE = 66;

    public static final int ID_REF_TYPE_RCP_FOURNISSEUR = 40;

    public static final int ID_REF_TYPE_TVAS = 41;
    public static final int ID_REF_TYPE_SORTIE_STOCK = 43;

    public static final String EVT_PIECES = "pieces";

    public static final String EVT_HISTO_EVENT_VENDEUR = "historique_events_vendeur";
    public static final String EVT_HISTO_EVENT_ACTION = "historique_events_actions";
    public static final String EVT_HISTO_EVENT_SYSTEME = "historique_events_systeme";

    /**
     * This constant lacks the EVT_ prefix yet holds a value of the same form as the others.
     */
    public static final String HISTO_TIROIR_CAISSE_OUVERTURE = "histo_tiroir_caisse_ouverture";

    public static final String EVT_TAXES_REGIME = "taxes_regime";


    public static final int ID_REF_TYPE_PIECES_TYPES = 57;

    public static final String EVT_VALORISATION = "valorisation";

    public static final String EVT_CATALOGUE_LIAISON_TYPE = "catalogue_liaisons_type";
    public static final int ID_REF_TYPE_CATALOGUE_LIAISON_TYPE = 71;

    /**
     * Three init/update pairs follow, for catalogue_esclave, licences_esclave and
     * annuaire_esclave; each pair differs only in the init_ or update_ verb.
     */
    public static final String EVT_CATALOGUE_ESCLAVE_INIT = "catalogue_esclave.init_catalogue";
    public static final String EVT_CATALOGUE_ESCLAVE_UPDATE = "catalogue_esclave.update_catalogue";
    public static final String EVT_LICENCES_ESCLAVE_INIT = "licences_esclave.init_licences";
    public static final String EVT_LICENCES_ESCLAVE_UPDATE = "licences_esclave.update_licences";
    public static final String EVT_ANNUAIRE_ESCLAVE_INIT = "annuaire_esclave.init_annuaire";
    public static final String EVT_ANNUAIRE_ESCLAVE_UPDATE = "annuaire_esclave.update_annuaire";
    public static final String EVT_CAISSE_OUVERTURE_MODE = "caisses_terminaux_modes_ouverture";
    public static final int ID_REF_TYPE_HISTO_OUVERTURE = 73;

    /**
     * Certaines entités ont des identifiants spécifique dans les transferts d'infos entre Backoffice et Caisses, ajoutez les ici.
     */

    public static final String EVT_TICKET_JSON = "ticket_json";
    public static final String EVT_HISTORIQUE_IMPRESSION = "historique_impressions";
    public static final String EVT_DECLINAISON_GROUPE = "declinaison_groupe";
    /**
     * declinaison_groupe pairs with 46, as devise does with 72 below.
     */
    public static final int ID_REF_TYPE_DECLINAISON_GROUPE = 46;

    public static final int ID_REF_TYPE_REGLEMENT_TYPE = 69;
    public static final int ID_REF_TYPE_REGLEMENT_MODE = 70;
    public static final String EVT_TICKET_MODEL = "impression_ticket_modele";
    public static final String EVT_DEVISE = "devise";
    public static final int ID_REF_TYPE_DEVISE = 72;

    public static final int ID_REF_TYPE_LIVRAISON_MODE = 56;
    public static final int ID_REF_TYPE_MAGASIN = 55;
    public static final int ID_REF_TYPE_BON_PREPARATION = 54;

    public static final int ID_REF_TYPE_SALLE = 61;
    public static final int ID_REF_TYPE_TABLE = 62;

    public static final int ID_REF_TYPE_SALLE_COMPONENT_OBJECT = 63;

    public static final String EVT_TERMINAL_EVENT = "tpv_openclose_events";


    /**
     * Dotted like configuration.update in the Config group, but with the configuration_esb2 root.
     */
    public static final String EVT_CONFIGURATION_ESB2_UPDATE = "configuration_esb2.update";

    public static final String EVT_SALLE_COMPONENT_OBJECT = "plans_salles_composants";

    public static final String EVT_PROMOTION = "article_promotion";
    public static final String EVT_CENTRE_LICENCE = "centre_licence";
    /**
     * These three article. bulk actions extend the bare article value of EVT_PRODUCT.
     */
    public static final String EVT_ARTICLE_DELETE_PROMO = "article.bulk_delete_promotions";
    public static final String EVT_ARTICLE_DELETE = "article.bulk_delete";
    public static final String EVT_ARTICLE_BULK_UPDATE_STOCK = "article.bulk_update_stock";
    /**
     * close_terminal is a separate value from live_maintenance.cloture.
     */
    public static final String EVT_CLOTURE = "close_terminal";

    public static final String EVT_ARTICLE_EFFET = "article_effet";

    public static final String EVT_CLIENT_AVOIR = "avoir";

    public static final String EVT_LICENCE_FONCTIONNALITE = "licence_fonctionnalite";
}
