/*
 * Turns each user action on the app's screens into a one-line French message, which goes to the
 * Android console and, as a JSON record, to the trace method inherited from ELKLogger. A caller
 * passes an Element constant: its Ecran gives the screen title and a LogType, and a Methode
 * constant formats the action from the element's label and any extra parameters. Nothing is built
 * unless the LogType passes getState, which reads a static map of levels loaded lazily from the
 * LOG_USER_STATE configuration variable. setState edits that map and writes all of it back to the
 * same variable, and resetLogState rebuilds it.
 */
package fr.zalritia.core.logger;

import android.util.Log;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Permet de logger les interactions de l'utilisateur.
 * Les logs sont écrites en console et transmises au logger ELK.
 */
public class Log_User extends ELKLogger implements fr.zalritia.tpe.utils.logging.Log_User.ILog_User {

    /**
     * Prefix of every console tag. LogType.toString appends the constant name to it, so an entry
     * filed under VENTE goes to Logcat with the tag LM_USER_LOG_VENTE.
     */
    private static final String LOG_LM = "LM_USER_LOG";
    /**
     * Index name returned by getIndex, the ELKLogger override further down. It is the only one of
     * these four constants that is public.
     */
    public static final String LOG_USER_INDEX = "rc_logs_user";
    /**
     * Keys that generateFileLogTrace adds to the JSON object it gets from getLogJson. MESSAGE
     * holds the full French text. TYPE holds the bare LogType name, e.g. VENTE, without the
     * LM_USER_LOG_ prefix used for the console tag.
     */
    private static final String MESSAGE = "message";
    private static final String TYPE = "log_type";

    /**
     * Screens an action can belong to. Each constant pairs the title printed after "Ecran :" in
     * every message with the LogType that decides, through getState, whether actions on that
     * screen are logged at all. Moving a screen to another LogType therefore puts all of its
     * elements under a different on/off switch. This class reads only getName and getType, so the
     * constant names here never reach the logs or the configuration.
     */
    public enum Ecran {
        CONFIG("Configuration", LogType.CONFIGURATION),
        /**
         * Statistics is filed under VENTE rather than under a category of its own, so the sales
         * switch silences it. STATISTIQUES_SWITCH_MENU is the one element that points at this
         * screen.
         */
        STATISTIQUES("Statistiques", LogType.VENTE),
        MAINTENANCE("Maintenance", LogType.CONFIGURATION),
        CONFIG_COMPTE("Configuration Compte Rovercash", LogType.CONFIGURATION),
        CONFIG_INFO_ENTREPRISE("Configuration informations entreprise",  LogType.CONFIGURATION),
        CONFIG_SAUVEGARDE("Configuration sauvegarde", LogType.CONFIGURATION),
        CONFIG_HISTO_VENDEUR("Configuration Etat du connecteur", LogType.CONFIGURATION),
        CONFIG_PREF_GENERALE("Configuration Préférence générales", LogType.CONFIGURATION),
        CONFIG_CATALOGUE("Configuration Catalogue", LogType.CONFIGURATION),
        /**
         * CATALOGUE and ACCUEIL_CATALOGUE are the two screens filed under GESTION_CATALOGUE. The
         * ACCUEIL_CATALOGUE_* elements further down name ACCUEIL as their screen, so they follow
         * the GENERAL switch, not this one.
         */
        CATALOGUE("Catalogue", LogType.GESTION_CATALOGUE),
        CONFIG_TICKET_CAISSE("Configuration Ticket de caisse", LogType.CONFIGURATION),
        CONFIG_PERIPHERIQUE("Configuration Périphériques", LogType.CONFIGURATION),
        /**
         * Terminal configuration screens sit under CONFIGURATION. No screen in this enum uses
         * LogType.TPE. That type is reached only through the interface log method, which files
         * every call under TPE without looking at the screen's type.
         */
        CONFIG_TPE("Configuration Terminal de paiement", LogType.CONFIGURATION),
        CONFIG_TPE_IDENTIFICATION_POPUP("Configuration Terminal de paiement / Identification Popup", LogType.CONFIGURATION),
        CONFIG_TPE_AJOUT_POPUP("Configuration Terminal de paiement / Identification Popup", LogType.CONFIGURATION),
        /**
         * PERMISSION and PERMISSION_UTILISATEUR print the same title, Permission, but are filtered
         * under GENERAL and VENDEUR. They can be switched on and off separately while looking
         * identical in the output.
         */
        PERMISSION("Permission", LogType.GENERAL),
        PERMISSION_UTILISATEUR("Permission", LogType.VENDEUR),
        CONFIG_PERIF_RFID("Configuration Périphérique RFID", LogType.CONFIGURATION),
        CONFIG_MODULES("Configuration Modules", LogType.CONFIGURATION),
        CONFIG_CERTIFICATION("Configuration Certification", LogType.CONFIGURATION),
        CONFIG_MODE_DEMO("Configuration Mode démonstration", LogType.CONFIGURATION),
        CONFIG_A_PROPOS("Configuration A propos de RoverCash", LogType.CONFIGURATION),
        /**
         * CLIENT groups the customer screens. Available credits, the directory, creation, editing,
         * the customer sheet and its advantages, the loyalty card popup, customer search and card
         * balance lookup all share this one switch.
         */
        CREANCES_CLIENTS("Avoirs disponibles", LogType.CLIENT),
        ENCAISSEMENT_LIBRE("Encaissement Libre", LogType.VENTE),
        ANNUAIRE_CLIENT("Annuaire Client", LogType.CLIENT),
        CREATION_CLIENT("Creation client", LogType.CLIENT),
        CREATION_CLIENT_RAPIDE("Creation client rapide", LogType.CLIENT),
        EDITION_CLIENT("Edition client", LogType.CLIENT),
        POPUP_INFO_CLIENT("Popup information supplémentaire client", LogType.CLIENT),
        CLIENT("Client", LogType.CLIENT),
        ACCUEIL_CLIENT("Accueil Client", LogType.CLIENT),
        COMMANDE("Commande", LogType.VENTE),
        POPUP_PRISE_COMMANDE("Popup prise de commande", LogType.VENTE),
        POPUP_RADIO_NICE("Popup radio", LogType.VENTE),
        CLIENT_ANNUAIRE("Clients - Annuaire", LogType.CLIENT),
        FICHE_CLIENT("Fiche client", LogType.CLIENT),
        FICHE_CLIENT_AVANTAGES("Fiche client avantages", LogType.CLIENT),
        /**
         * FICHE_ARTICLE and POPUP_ARTICLE_INCONNU are the only screens under ARTICLE.
         * POPUP_ARTICLE_DECLINE_VALIDER also names FICHE_ARTICLE, so the same switch governs it.
         */
        FICHE_ARTICLE("Fiche article", LogType.ARTICLE),
        FICHE_COMMANDE("Fiche commande", LogType.VENTE),
        POPUP_ACTIVITY("Abstraction des nouvelles popup", LogType.GENERAL),
        POPUP_CLASSIQUE("Popup", LogType.GENERAL),
        POPUP_ARTICLE_INCONNU("Popup article inconnu", LogType.ARTICLE),
        POPUP_CARTE_FIDELITE("Carte fidélité", LogType.CLIENT),
        POPUP_GESTION_CONFIG("Popup gestion config", LogType.CONFIGURATION),
        POPUP_SELECT_MULTI_CAT("Pupup de selection de categorie", LogType.GENERAL),
        POPUP_MULTI_CHECK_CHOICE("Pupup de selection multiple", LogType.GENERAL),
        POPUP_TPE("Popup tpe", LogType.VENTE),
        POPUP_PAYMENT("Popup payment", LogType.VENTE),
        POPUP_YES_NO("Popup yes no", LogType.GENERAL),
        POPUP_IDENTIFY_DEVICE("Popup Identify Device", LogType.CONFIGURATION),
        POPUP_SWITCH_DEVICE("Popup switch device", LogType.CONFIGURATION),
        POPUP_SWITCH_VENDEUR("Popup switch vendeur", LogType.CONFIGURATION),
        POPUP_SWITCH_ZONE("Popup switch zone", LogType.CONFIGURATION),
        POPUP_INPUT_NICE("Input Popup Nice", LogType.GENERAL),
        POPUP_SELECT_DEVICE("Select Device Popup", LogType.CONFIGURATION),
        /**
         * The cash-check popup and the cash-check screen are filed under VENTE. Drawer operations
         * (OPERATION_CAISSE, POPUP_OUVRIR_CAISSE) use TIROIR_CAISSE, so the two areas are switched
         * separately.
         */
        POPUP_CONTROLE_CAISSE("Contrôle caisse Popup", LogType.VENTE),
        CONTROLE_CAISSE("Contrôle caisse", LogType.VENTE),
        /**
         * Many elements from other areas name ACCUEIL: the global home, back and reboot actions,
         * the catalogue home taps and the AK home buttons. Turning GENERAL off silences all of
         * them, even those that act on sales or the catalogue.
         */
        ACCUEIL("Accueil", LogType.GENERAL),
        ACCUEIL_CATALOGUE("Accueil Catalogue", LogType.GESTION_CATALOGUE),
        ACCUEIL_PANIER("Accueil Vente", LogType.VENTE),
        ACCUEIL_DEVIS("Accueil Devis", LogType.VENTE),
        ACCUEIL_COMMANDE("Accueil Commande", LogType.VENTE),
        ACCUEIL_PANIER_LINE("Accueil Ligne de vente", LogType.VENTE),
        ATTRIBUTION_VENDEUR("Attribution vendeur", LogType.VENTE),
        ATTRIBUTION_ZONE("Attribution zone", LogType.VENTE),
        PANIER_EN_ATTENTE("Accueil Panier en attente", LogType.VENTE),
        VENTE_OPTION("Accueil Option de vente", LogType.VENTE),
        POPUP_COUPON("Popup Coupon", LogType.VENTE),
        POPUP_AVOIR("Popup avoir", LogType.VENTE),
        VENTE_RECOVER("Accueil Récupérer un panier", LogType.VENTE),
        VENTE_TRANSFERT("Accueil Transferer un panier", LogType.VENTE),
        CONSULSTATION_SOLDE_CARTE("Consultation solde carte", LogType.CLIENT),
        ETAT_SYSTEME("Etat Système", LogType.GENERAL),
        ETAT_CONNECTEUR("Etat connecteur", LogType.CONFIGURATION),
        /**
         * START covers the entry screens: LOGIN, LAUNCH_APP and ACOUNT_CREATION.
         */
        LOGIN("Login", LogType.START),
        OPERATION_CAISSE("Operation de caisse", LogType.TIROIR_CAISSE),
        ETAT_DES_STOCKS("Etat des stocks", LogType.GENERAL),
        INVENTAIRE("Inventaires", LogType.VENTE),
        INVENTAIRE_VALIDATION("Validation inventaire", LogType.VENTE),
        /**
         * VENDEUR covers this seller account screen and PERMISSION_UTILISATEUR.
         */
        COMPTE_VENDEUR("Mon compte vendeur", LogType.VENDEUR),
        ADD_REMISE("Ajouter remise", LogType.VENTE),
        ANIMATION_MARKETING("Animation Marketing", LogType.VENTE),
        HISTORIQUE_VENTE("Historique des vente", LogType.VENTE),
        RETOUR_ARTICLE("Retour article", LogType.RETOUR_ARTICLE),
        MENU("Menu", LogType.GENERAL),
        PANIER("Panier", LogType.VENTE),
        ENCAISSEMENT("Encaissement", LogType.VENTE),
        INFORMATION_ENTEPRISE("Informations sur votre entreprise", LogType.GENERAL),

        POPUP_PREPARATION("Préparation", LogType.VENTE),
        POPUP_CCM("Popup CCM", LogType.VENTE),
        POPUP_EDIT_LINE("Popup Edition ligne d'article", LogType.VENTE),
        DOCS_AVANT_VENTE("Documents avant vente", LogType.VENTE),
        DETAILS_DOCS_AVANT_VENTE("Détails documents avant vente", LogType.VENTE),
        ACCUEIL_DOCS("Accueil docs", LogType.VENTE),

        DEVIS("Devis", LogType.VENTE),
        POPUP_OUVRIR_CAISSE("Popup demande d'ouverture caisse", LogType.TIROIR_CAISSE),
        SCO("Sco", LogType.VENTE),
        HORIZONTAL_SELECTOR_COMPOUND_VIEW("Selecteur horizontal", LogType.GENERAL),
        /**
         * AGENDA is the only screen filed under the AGENDA type, and every AGENDA_* element points
         * at it.
         */
        AGENDA("Agenda", LogType.AGENDA),
        /**
         * IMPRESSION covers the ticket printing screen, the two ticket-choice popups and the print
         * history. HISTORIQUE_IMPRESSION prints its title in capitals.
         */
        IMPRESSION_TICKET("Impression des tickets", LogType.IMPRESSION),
        POPUP_CHOIX_TYPE_TICKET("Popup type ticket", LogType.IMPRESSION),
        POPUP_CHOIX_NOMBRE_TICKET("Popup nbr impression ticket", LogType.IMPRESSION),
        HISTORIQUE_IMPRESSION("IMPRESSION DES TICKETS", LogType.IMPRESSION),
        TEST_MENU("Test Menu Screen", LogType.GENERAL),
        CYCLE_DE_COMMANDE("Cycle de commande", LogType.VENTE),
        LAUNCH_APP("Launcher", LogType.START),
        ACOUNT_CREATION("Création d'un compte ", LogType.START),
        RECHERCHE_CLIENT("Recherche client", LogType.CLIENT),
        TABLES("Tables", LogType.VENTE),
        HISTORIQUE_COMMANDE("Historique des commande", LogType.VENTE),
        PARTAGE_DE_NOTES("Partage de notes", LogType.VENTE);

        /**
         * Set once by the constructor and read through the getters. Nothing in this class assigns
         * them again.
         */
        private String name;
        private LogType type;

        Ecran(String nameEcran, LogType typeEcran) {
            name = nameEcran;
            type = typeEcran;
        }

        public String getName() {
            return name;
        }

        public LogType getType() {
            return type;
        }
    }

    /**
     * Every control whose use can be logged, given as a label plus the screen it sits on. Tap,
     * long-tap and toggle messages quote the label, and typed-entry messages use it as the field
     * name; page-opening messages do not print it. The screen gives the title and, through its
     * LogType, the switch that filters the entry. The block comments in the list only group
     * constants for reading. Filtering follows the Ecran passed to each constructor, so
     * CONFIG_TPE_* entries are logged under CONFIGURATION and the POPUP_TPE entries under VENTE.
     */
    public enum Element {
        /**
         * Labels repeat freely: Valider appears here and on many other screens. The screen title
         * placed before the action text is what tells such entries apart, e.g. Ecran : Popup
         * article inconnu > Tap sur "Valider".
         */
        POPUP_ARTICLE_INCONNU_CLICK_VALIDATE("Valider", Ecran.POPUP_ARTICLE_INCONNU),
        CHECK_CAISSE_IGNORER("Ignorer", Ecran.CONTROLE_CAISSE),
        CHECK_CAISSE_CONTROLER("Valider", Ecran.CONTROLE_CAISSE),

        /*                           LAUNCHER ACTIVITY                         */
        LAUNCHER_CLICK_GRATUIT("Gratuit", Ecran.LAUNCH_APP),
        /**
         * Launcher choices are filed under START through LAUNCH_APP, so they are logged whenever
         * START has level 1 in the level map.
         */
        LAUNCHER_CLICK_PAYANT("Payant", Ecran.LAUNCH_APP),
        LAUNCHER_CLICK_TO_DISPLAY_DROPDOWN("Display dropdown", Ecran.LAUNCH_APP),
        LAUNCHER_CLICK_TO_SELCT_TERMINAL("Selectionner terminal", Ecran.LAUNCH_APP),

        /*                           ACOUNT CREATION ACTIVITY                         */
        ACOUNT_CREATION_CLICK_I_HAVE_ACCOUNT("J'ai déjà un compte, me connecter", Ecran.ACOUNT_CREATION),
        ACOUNT_CREATION_VALIDATE("Créer mon compte", Ecran.ACOUNT_CREATION),
        ACOUNT_CREATION_RENVOYER_LIEN("Renvoyer le lien", Ecran.ACOUNT_CREATION),
        ACOUNT_CREATION_ANNULER("Annuler", Ecran.ACOUNT_CREATION),
        ACOUNT_CREATION_NOT_CONFIRME_ANNULATION("Non", Ecran.ACOUNT_CREATION),
        ACOUNT_CREATION_CONFIRME_ANNULTION("Oui, annuler", Ecran.ACOUNT_CREATION),

        /**
         * Names ACCUEIL, so this tap carries the title Accueil and is filtered under GENERAL.
         */
        ACCUEIL_COMMANDES_EN_COURS("Commandes en cours", Ecran.ACCUEIL),

        /* CHECK CAISSE ----- POPUP */
        POPUP_CHECK_CAISSE_IGNORER("Ignorer", Ecran.POPUP_CONTROLE_CAISSE),
        /**
         * These four name POPUP_CONTROLE_CAISSE, titled Contrôle caisse Popup. That title keeps
         * them apart in the output from the CHECK_CAISSE_* pair above, which names the plain
         * CONTROLE_CAISSE screen. Both screens are filtered under VENTE.
         */
        POPUP_CHECK_CAISSE_CONTROLER("Valider", Ecran.POPUP_CONTROLE_CAISSE),
        POPUP_CHECK_CAISSE_CANCEL("Annuler", Ecran.POPUP_CONTROLE_CAISSE),
        POPUP_CHECK_CAISSE_SELECT_PAYLIF_REFUND_ITEM("Selectionner lyfpay refund", Ecran.POPUP_CONTROLE_CAISSE),

        /* MENU DE TEST ---- ATELIER */
        TEST_MENU_PARAMETRE_CAISSE("Paramètres Caisse", Ecran.TEST_MENU),
        /**
         * Test menu entries all use TEST_MENU, titled Test Menu Screen and filtered under GENERAL.
         */
        TEST_MENU_TEST_USB("Test usb", Ecran.TEST_MENU),
        TEST_MENU_TEST_SYNTESE_VENTE("Test Synthèse des ventes", Ecran.TEST_MENU),
        TEST_MENU_TEST_LAUNCH_CSV_SAUVGARDE("CSV Sauvegarde", Ecran.TEST_MENU),
        TEST_MENU_TEST_REFRESH("Refresh", Ecran.TEST_MENU),
        TEST_MENU_TEST_LANCER("Lancer", Ecran.TEST_MENU),

        /*                           CYCLE DE COMMANDE ACTIVITY                         */
        CYCLE_DE_COMMANDE_CLICK_SUIVANT("Suivant", Ecran.CYCLE_DE_COMMANDE),
        /**
         * Order-cycle steps all point at CYCLE_DE_COMMANDE and are filtered under VENTE, so
         * turning sales logging off also hides each step of the order cycle.
         */
        CYCLE_DE_COMMANDE_CLICK_PRECEDENT("Precedent", Ecran.CYCLE_DE_COMMANDE),
        CYCLE_DE_COMMANDE_CLICK_ENLEVEMENT_MAGASIN("Magasin disable", Ecran.CYCLE_DE_COMMANDE),
        CYCLE_DE_COMMANDE_CLICK_ENLEVEMENT_A_DOMICILE("Domicile disable", Ecran.CYCLE_DE_COMMANDE),
        CYCLE_DE_COMMANDE_CLICK_EFFACER("Effacer", Ecran.CYCLE_DE_COMMANDE),
        CYCLE_DE_COMMANDE_CLICK_ENCAISSER_ACOMPTE("Encaisser l'acompte", Ecran.CYCLE_DE_COMMANDE),
        CYCLE_DE_COMMANDE_CLICK_ENVOYER("Envoyer", Ecran.CYCLE_DE_COMMANDE),
        CYCLE_DE_COMMANDE_CLICK_PRINT("Imprimer", Ecran.CYCLE_DE_COMMANDE),
        CYCLE_DE_COMMANDE_CLICK_TERMINER("Terminer", Ecran.CYCLE_DE_COMMANDE),
        CYCLE_DE_COMMANDE_CLICK_LIVRER("Livrer", Ecran.CYCLE_DE_COMMANDE),

        /*                           CREANCES CLIENTS ACTIVITY                         */
        CREANCES_CLIENTS_MONTANT_MAX("Montant max", Ecran.CREANCES_CLIENTS),
        CREANCES_CLIENTS_MONTANT_MIN("Montant min", Ecran.CREANCES_CLIENTS),
        CREANCES_CLIENTS_PERIODE("Période", Ecran.CREANCES_CLIENTS),

        /*                           DEVIS ACTIVITY                         */
        DEVIS_GENERATE_DEVIS("Générer devis", Ecran.DEVIS),
        DEVIS_GENERATE_DEVIS_PERIODE("Période", Ecran.DEVIS),
        DEVIS_GENERATE_DEVIS_ITEM_EXPEND_ACTION("Fléche bas", Ecran.DEVIS),
        DEVIS_GENERATE_DEVIS_ITEM_CONSULT("Consulter", Ecran.DEVIS),

        POPUP_RADIO_ITEM_SELECTED("Choisir", Ecran.POPUP_RADIO_NICE),
        POPUP_RADIO_CROSS("CROSS", Ecran.POPUP_RADIO_NICE),
        POPUP_RADIO_VALIDATE("Valider", Ecran.POPUP_RADIO_NICE),

        /**
         * Generic element attached to CONFIG, so it always carries the Configuration title and
         * follows the CONFIGURATION switch, whatever screen the caller is actually on.
         */
        AUTRE("AUTRE", Ecran.CONFIG),

        /* LOGIN SCREEN */
        LOGIN_INFO("Information", Ecran.LOGIN),
        LOGIN_INFO_CAISSE("Information sur la caisse", Ecran.LOGIN),
        LOGIN_VENDEUR("Veudeur", Ecran.LOGIN),
        LOGIN_MDP_OUBLIE("Mot de passe oublié ?", Ecran.LOGIN),
        LOGIN_IDENTIFIANT("Identifiant", Ecran.LOGIN),
        LOGIN_MOT_DE_PASSE("Mot de passe", Ecran.LOGIN),
        LOGIN_IDENTIFICATION_MANUELLE("Identification manuelle", Ecran.LOGIN),
        LOGIN_CONNEXION("Connexion", Ecran.LOGIN),
        LOGIN_CREATE_ACOUNT("Créer un compte", Ecran.LOGIN),
        LOGIN_ACCESS_DEMO("Accéder à la démo", Ecran.LOGIN),
        LOGIN_VALIDER_IDENTIFIANTS("Valider identifiants", Ecran.LOGIN),
        LOGIN_SE_CONNECTER("Se connecter", Ecran.LOGIN),
        LOGIN_SAISIR_IDENTIFIANT("Saisir vos identifiants", Ecran.LOGIN),
        LOGIN_RETOUR("Retour", Ecran.LOGIN),
        LOGIN_MODE_SCO("Mode SCO", Ecran.LOGIN),

        /* ETAT SYSTEME */
        ETAT_SYSTEME_CROSS("Croix", Ecran.ETAT_SYSTEME),
        /**
         * System-state entries name ETAT_SYSTEME, which is filed under GENERAL, while the
         * connector-state entries further down use ETAT_CONNECTEUR under CONFIGURATION.
         */
        ETAT_SYSTEME_LINE_EN_COURS("En cours", Ecran.ETAT_SYSTEME),
        ETAT_SYSTEME_NOT_ACQUITED("Non acquitté", Ecran.ETAT_SYSTEME),
        ETAT_SYSTEME_LINE_NOT_SEND("Lignes non envoyées", Ecran.ETAT_SYSTEME),
        ETAT_SYSTEME_SAVE_STATE("État des sauvegardes", Ecran.ETAT_SYSTEME),
        ETAT_SYSTEME_CONNECTEUR_STATE("État du connecteur", Ecran.ETAT_SYSTEME),
        ETAT_SYSTEME_EXPAND("Expand...", Ecran.ETAT_SYSTEME),

        /* MENU CONFIGURATION */
        CONFIGURATION_RETOUR("Retour", Ecran.CONFIG),
        /**
         * Configuration menu entries name CONFIG, titled Configuration, whatever sub-page they
         * open. The peripheral entries that follow name CONFIG_PERIPHERIQUE instead, which changes
         * the title but not the CONFIGURATION switch.
         */
        CONFIGURATION("Configuration", Ecran.CONFIG),
        CONFIGURATION_MENU_CLICK_COMPTE_RC("Compte RoverCash", Ecran.CONFIG),
        CONFIGURATION_MENU_CLICK_ENTREPRISE("Informations entreprise", Ecran.CONFIG),
        CONFIGURATION_MENU_CLICK_SAUVEGARDE("Sauvegardes", Ecran.CONFIG),
        CONFIGURATION_MENU_CLICK_ETAT_CONNECTEUR("Etat du connecteur", Ecran.CONFIG),
        CONFIGURATION_MENU_CLICK_HISTORY("Historique vendeur", Ecran.CONFIG),
        CONFIGURATION_MENU_CLICK_PREFERENCES("Préférences générales", Ecran.CONFIG),
        CONFIGURATION_MENU_CLICK_PREFERENCES_DISPLAY_FORMAT_FR("Format Fr", Ecran.CONFIG),
        CONFIGURATION_MENU_CLICK_PREFERENCES_DISPLAY_FORMAT_EN("Format En", Ecran.CONFIG),
        CONFIGURATION_MENU_CLICK_CATALOGUE("Catalogue", Ecran.CONFIG),
        CONFIGURATION_MENU_CLICK_BADGES_NFC("Badges utilisateurs", Ecran.CONFIG),
        CONFIGURATION_MENU_CLICK_PERIPHERIQUES("Périphériques", Ecran.CONFIG),
        CONFIGURATION_MENU_CLICK_RFID("Périphérique RFID", Ecran.CONFIG),
        CONFIGURATION_MENU_CLICK_MODULE("Modules", Ecran.CONFIG),
        CONFIGURATION_MENU_CLICK_CERTIFICATION("Certification", Ecran.CONFIG),
        CONFIGURATION_MENU_CLICK_DEMO("Mode démonstration", Ecran.CONFIG),
        CONFIGURATION_MENU_CLICK_ABOUT_RC("A propos de RoverCash", Ecran.CONFIG),
        CONFIGURATION_MENU_CLICK_PAD("Pad", Ecran.CONFIG),
        CONFIGURATION_MENU_CLICK_DISCOVER("Découvrir", Ecran.CONFIG),
        CONFIGURATION_MENU_CLICK_ENCLOSE("Clôturer", Ecran.CONFIG),
        CONFIGURATION_MENU_CLICK_REINSTAL("Réinstaller", Ecran.CONFIG),
        CONFIGURATION_MENU_CLICK_PERIPHERIQUES_DELETE_PRINTER("Supprimer", Ecran.CONFIG_PERIPHERIQUE),
        CONFIGURATION_MENU_CLICK_PERIPHERIQUES_SWITCH_PRINTER("Changer", Ecran.CONFIG_PERIPHERIQUE),
        CONFIGURATION_MENU_CLICK_PERIPHERIQUES_VALIDATE("Valider", Ecran.CONFIG_PERIPHERIQUE),
        CONFIGURATION_MENU_CLICK_PERIPHERIQUES_CANCEL("Annuler", Ecran.CONFIG_PERIPHERIQUE),
        CONFIGURATION_MENU_CLICK_PERIPHERIQUES_MORE_DETAILS("Plus de détails", Ecran.CONFIG_PERIPHERIQUE),
        CONFIGURATION_MENU_CLICK_PERIPHERIQUES_EDIT_PRINTER_NAME("Stylo", Ecran.CONFIG_PERIPHERIQUE),
        CONFIGURATION_MENU_CLICK_PERIPHERIQUES_LAUNCH_PRINTER_TEST("Lancer une impression de test", Ecran.CONFIG_PERIPHERIQUE),
        CONFIGURATION_MENU_CLICK_PERIPHERIQUES_DEFINE_PRINTER("Définir", Ecran.CONFIG_PERIPHERIQUE),
        CONFIGURATION_MENU_CLICK_PERIPHERIQUES_ADD_DISPLAY("Ajouter un afficheur", Ecran.CONFIG_PERIPHERIQUE),
        CONFIGURATION_MENU_CLICK_PERIPHERIQUES_DELETE_DISPLAY("Supprimer un afficheur", Ecran.CONFIG_PERIPHERIQUE),
        CONFIGURATION_MENU_CLICK_PERIPHERIQUES_VALIDATE_QRCODE_OR_BARCODE("Valider scan", Ecran.CONFIG_PERIPHERIQUE),
        CONFIGURATION_MENU_CLICK_PERIPHERIQUES_CAMERA_SCAN("Lancer la camera", Ecran.CONFIG_PERIPHERIQUE),
        CONFIGURATION_MENU_CLICK_CERTIFICATION_SHOW_FILES("Voir les fichiers", Ecran.CONFIG_PERIPHERIQUE),

        CONFIG_ETAT_CONNECTEUR_CLICK("Voir", Ecran.ETAT_CONNECTEUR),
        CONFIG_ETAT_CONNECTEUR_RENVOIE_DONNEES("Renvoi des données", Ecran.ETAT_CONNECTEUR),
        CONFIG_ETAT_CONNECTEUR_ASSISTANCE_VENTES("Assistance ventes", Ecran.ETAT_CONNECTEUR),
        CONFIG_ETAT_CONNECTEUR_SEND_LOGS("Envoyer les logs par mail", Ecran.ETAT_CONNECTEUR),
        CONFIG_ETAT_CONNECTEUR_SEND_DATA_COPY("Envoyer une copie des données", Ecran.ETAT_CONNECTEUR),
        CONFIG_ETAT_CONNECTEUR_VALIDATE("Valider", Ecran.ETAT_CONNECTEUR),

        /**
         * Example with a Boolean: logToggle(CONFIG_TPE_TOGGLE_ACTIVE, false) gives Ecran :
         * Configuration Terminal de paiement > Clique sur le toggle "Actif" passage à false,
         * logged while CONFIGURATION has level 1.
         */
        CONFIG_TPE_TOGGLE_ACTIVE("Actif", Ecran.CONFIG_TPE),
        CONFIG_TPE_CLICK_TO_CLOSE_LOADING("Close loading", Ecran.CONFIG_TPE),
        CONFIG_TPE_CLICK_STYLO("Stylo", Ecran.CONFIG_TPE),
        CONFIG_TPE_CLICK_TO_CONTINU("Continuer", Ecran.CONFIG_TPE),
        CONFIG_TPE_CLICK_TO_CANCEL("Annuler", Ecran.CONFIG_TPE),
        CONFIG_TPE_CLICK_NAME("Nom", Ecran.CONFIG_TPE),
        CONFIG_TPE_VALIDATE_NAME("Valider", Ecran.CONFIG_TPE),
        CONFIG_TPE_CLICK_IDENTIFY("Identifier ce périphérique", Ecran.CONFIG_TPE),
        CONFIG_TPE_VALIDATE_IDENTIFY("Valider", Ecran.CONFIG_TPE_IDENTIFICATION_POPUP),
        CONFIG_TPE_TOGGLE_CONTROLE_CHEQUE("Autoriser le contrôle de chèque", Ecran.CONFIG_TPE),
        CONFIG_TPE_CLICK_INITIALISER("Initialiser", Ecran.CONFIG_TPE),
        CONFIG_TPE_CLICK_SUPPRIMER("Supprimer", Ecran.CONFIG_TPE),
        CONFIG_TPE_VALIDATE_SUPPRIMER("Valider suppression", Ecran.CONFIG_TPE),
        CONFIG_TPE_CLICK_ADD("Ajouter un terminal", Ecran.CONFIG_TPE),
        CONFIG_TPE_CLICK_CHANGE_DEFAULT_TERMINAL("Changer de terminal par defaut", Ecran.CONFIG_TPE),
        CONFIG_TPE_SCANNER("Scanner", Ecran.CONFIG_TPE),
        CONFIG_TPE_CLICK_SAVE_LMB("Savegarder sur le BackOffice", Ecran.CONFIG_TPE),

        /**
         * The terminal-adding steps name CONFIG_TPE_AJOUT_POPUP, a separate screen constant that
         * is also filed under CONFIGURATION.
         */
        CONFIG_TPE_ADD_CLICK_BLUETOOTH("Bluetooth", Ecran.CONFIG_TPE_AJOUT_POPUP),
        CONFIG_TPE_ADD_CLICK_NETWORK("Réseau", Ecran.CONFIG_TPE_AJOUT_POPUP),
        CONFIG_TPE_ADD_CLICK_USB("USB", Ecran.CONFIG_TPE_AJOUT_POPUP),
        CONFIG_TPE_ADD_CLICK_INTEGRE("Intégré", Ecran.CONFIG_TPE_AJOUT_POPUP),
        CONFIG_TPE_ADD_CLICK_NOT_CONNECTED("Non connecté", Ecran.CONFIG_TPE_AJOUT_POPUP),
        CONFIG_TPE_ADD_SELECTED_BLUETOOTH_DEVICE("TPE Bluetooth séléctionné", Ecran.CONFIG_TPE_AJOUT_POPUP),
        CONFIG_TPE_ADD_SELECTED_USB_DEVICE("TPE USB séléctionné", Ecran.CONFIG_TPE_AJOUT_POPUP),
        CONFIG_TPE_ADD_SELECTED_TPE_TYPE("TPE séléctionné", Ecran.CONFIG_TPE_AJOUT_POPUP),
        CONFIG_TPE_ADD_CLICK_BLUETOOTH_APPAIRER("Appairer en bluetooth", Ecran.CONFIG_TPE_AJOUT_POPUP),
        CONFIG_TPE_CONFIG_INGENICO_TYPE_SELECTED("Ingenico", Ecran.CONFIG_TPE_AJOUT_POPUP),
        CONFIG_TPE_CONFIG_INGENICOC3_CLICK_INIT_END("Valider", Ecran.CONFIG_TPE_AJOUT_POPUP),
        CONFIG_TPE_CONFIG_INGENICOC3_SELECTED_TERMINALIP("Terminal IP", Ecran.CONFIG_TPE_AJOUT_POPUP),
        CONFIG_TPE_CONFIG_INGENICOC3_VALIDATE_AXIS_INFOS("Axis info", Ecran.CONFIG_TPE_AJOUT_POPUP),


        CONFIG_IMPRIMANTES_CLICK_SAVE_LMB("Sauvegarder sur le BackOffice", Ecran.CONFIG_PERIPHERIQUE),
        CONFIG_IMPRIMANTES_CLICK_EDIT_NAME("Modifier le nom de l'imprimante", Ecran.CONFIG_PERIPHERIQUE),
        CONFIG_IMPRIMANTES_CLICK_CONNEXION("Connexion à l'imprimante", Ecran.CONFIG_PERIPHERIQUE),
        CONFIG_IMPRIMANTES_CLICK_EDIT_IDENTIFY("Modifier l'identification de l'imprimante", Ecran.CONFIG_PERIPHERIQUE),
        CONFIG_IMPRIMANTES_CLICK_OPEN_DRAWER_ACTION("Ouvrir menu d'action", Ecran.CONFIG_PERIPHERIQUE),
        CONFIG_IMPRIMANTES_CLICK_MODIFY_PRINTER_SETTING("Modifier les paramêtres l'imprimante", Ecran.CONFIG_PERIPHERIQUE),
        CONFIG_IMPRIMANTES_VALIDATE_IDENTIFY("Valider l'identification de l'imprimante", Ecran.CONFIG_PERIPHERIQUE),
        CONFIG_IMPRIMANTES_CLICK("Click", Ecran.CONFIG_PERIPHERIQUE),
        CONFIG_IMPRIMANTE_TOGGLE_AFFICHEUR("Imprimnate avec afficheur", Ecran.CONFIG_PERIPHERIQUE),
        CONFIG_IMPRIMANTE_TOGGLE_TIROIR_CAISSE("Imprimante avec tiroir caisse", Ecran.CONFIG_PERIPHERIQUE),
        CONFIG_IMPRIMANTE_TOGGLE_LECTURE_CHEQUE("Imprimante lecteure de cheques", Ecran.CONFIG_PERIPHERIQUE),
        CONFIG_IMPRIMANTE_TOGGLE_IMRESSION_CHEQUE("Imprimante impression de cheques", Ecran.CONFIG_PERIPHERIQUE),
        CONFIG_IMPRIMANTE_TOGGLE_LIASSE("Imprimante gestion liasse", Ecran.CONFIG_PERIPHERIQUE),

        //Tiroir caisse
        CONFIG_TIROIR_CAISSE_CLICK_EDIT_LIB("Modification de nom du tiroir caisse", Ecran.CONFIG_PERIPHERIQUE),
        /**
         * Cash drawer, pole and coin machine settings all name CONFIG_PERIPHERIQUE, titled
         * Configuration Périphériques.
         */
        CONFIG_TIROIR_CAISSE_CLICK_IDENTIFICATION("Identification du tiroir caisse", Ecran.CONFIG_PERIPHERIQUE),
        CONFIG_TIROIR_CAISSE_CLICK_CHANGE_DEFAULT("Changement de tiroir caisse par défaut", Ecran.CONFIG_PERIPHERIQUE),
        CONFIG_TIROIR_CAISSE_CLICK_SELECTED_DEFAULT("Selection du tiroir caisse", Ecran.CONFIG_PERIPHERIQUE),
        CONFIG_TIROIR_CAISSE_VALIDATE_IDENTIFY("Valider", Ecran.CONFIG_PERIPHERIQUE),

        // Pole
        CONFIG_POLE_CLICK_IDENTIFICATION("Identification du pole de périphérique", Ecran.CONFIG_PERIPHERIQUE),
        CONFIG_POLE_CLICK_CHANGE_DEFAULT("Changement de pole de périphérique par défaut", Ecran.CONFIG_PERIPHERIQUE),
        CONFIG_POLE_CLICK_SELECTED_DEFAULT("Selection du pole de périphérique", Ecran.CONFIG_PERIPHERIQUE),
        CONFIG_POLE_VALIDATE_IDENTIFY("Valider", Ecran.CONFIG_PERIPHERIQUE),

        // Monnayeur
        CONFIG_MONNAYEUR_CLICK_EDIT_LIB("Modification de nom du monnayeur", Ecran.CONFIG_PERIPHERIQUE),


        CONFIG_SAUVEGARDE_GENERER("Generer une sauvegarde", Ecran.CONFIG_TPE_AJOUT_POPUP),

        //ELEMENT WINDOW
        CONFIG_ELEMENT_WINDOW_CLICK_CONFIGURE("Configurer", Ecran.CONFIG),
        CONFIG_ELEMENT_WINDOW_CLICK_PAD("Configurer", Ecran.CONFIG),

        /**
         * These labels end with a colon, so the setting itself must come from the parameters. With
         * a Boolean first, logToggle(CONFIG_TOGGLE_LINE, true) gives Clique sur le toggle
         * "Configuration :" passage à true, and any name passed after the Boolean is dropped. With
         * the name first, the generic list is used instead: Clique sur le toggle "Configuration :"
         * followed by the name and true joined by " / ".
         */
        CONFIG_VARIABLE_CHECK_LINE("Configuration :", Ecran.CONFIG),
        CONFIG_TOGGLE_LINE("Configuration :", Ecran.CONFIG),
        CONFIG_SPINNER_LINE("Selection :", Ecran.CONFIG),
        CONFIG_INTERVAL_TIME_LINE("Intervalle", Ecran.CONFIG),
        CONFIG_NUMBER_LINE("Config Nombre", Ecran.CONFIG),
        /**
         * Typed-entry example: logSaisie(CONFIG_NUMBER_LINE_CA_HT_DAYLY, x), with x rendered as
         * 1500, gives Saisie "1500" dans le champ "Chiffre d'affaires HT quotidien" under the
         * Configuration title.
         */
        CONFIG_NUMBER_LINE_CA_HT_DAYLY("Chiffre d'affaires HT quotidien", Ecran.CONFIG),
        CONFIG_NUMBER_LINE_CA_TTC_DAYLY("Chiffre d'affaires TTC quotidien", Ecran.CONFIG),
        CONFIG_NUMBER_LINE_MARGES_DAYLY("Marges quotidien", Ecran.CONFIG),
        CONFIG_NUMBER_LINE_NB_TIC_DAYLY("Nombre de tickets quotidien", Ecran.CONFIG),
        CONFIG_NUMBER_LINE_NB_CLIENT_DAYLY("Acquisition de clients quotidien", Ecran.CONFIG),
        CONFIG_NUMBER_LINE_CA_HT_MENSUAL("Chiffre d'affaires HT mensuel", Ecran.CONFIG),
        CONFIG_NUMBER_LINE_CA_TTC_MENSUAL("Chiffre d'affaires TTC mensuel", Ecran.CONFIG),
        CONFIG_NUMBER_LINE_MARGES_MENSUAL("Marges mensuel", Ecran.CONFIG),
        CONFIG_NUMBER_LINE_NB_TIC_MENSUAL("Nombre de tickets mensuel", Ecran.CONFIG),
        CONFIG_NUMBER_LINE_NB_CLIENTS_MENSUAL("Acquisition de clients mensuel", Ecran.CONFIG),
        CONFIG_TOGGLE_LINE_OTHER_TARIF("Autre tarif à afficher sur l'application", Ecran.CONFIG),
        CONFIG_LANGUAGE_SPINNER_COUNTRY("Pays :", Ecran.CONFIG),
        CONFIG_LANGUAGE_SPINNER_LANGUAGE("Langage :", Ecran.CONFIG),
        CONFIG_LANGUAGE_SPINNER_DEVISE("Devise par défaut :", Ecran.CONFIG),
        CONFIG_LANGUAGE_SPINNER_TVA("Taux de TVA par défaut :", Ecran.CONFIG),
        CONFIG_LANGUAGE_ADD_TAUX("Ajouter un nouveau taux", Ecran.CONFIG),
        CONFIG_LANGUAGE_EDIT_TVA("Modifier TVA", Ecran.CONFIG),

        CONFIG_BADGE_SEARCH("Rechercher un badge", Ecran.CONFIG),
        CONFIG_BADGE_CLEAR_SEARCH("Effacer la saisie de recherche", Ecran.CONFIG),
        CONFIG_BADGE_USER_SEARCH("Rechercher un utilisateur", Ecran.CONFIG),
        CONFIG_BADGE_CLICK_ADD("Appairer le badge", Ecran.CONFIG),
        CONFIG_BADGE_CLICK_REMOVE("Désappairer le badge", Ecran.CONFIG),
        CONFIG_BADGE_CONFIRM_REMOVE("Confirmer la désactivation", Ecran.CONFIG),

        CONFIG_RFID_ADD("Ajouter un périphérique RFID", Ecran.CONFIG),
        CONFIG_RFID_DELETE("Ajouter un périphérique RFID", Ecran.CONFIG),

        CONFIG_MODULES_SWITCH_MENU("Sous menu", Ecran.CONFIG),
        CONFIG_MODULES_MORE_INFO("Plus d'infos", Ecran.CONFIG),
        CONFIG_MODULES_ADD("Ajouter", Ecran.CONFIG),
        CONFIG_MODULES_PARAMETER("Paramétrer", Ecran.CONFIG),

        CONFIG_CERTIFICATION_GENERATE("Générer une archive fiscale",Ecran.CONFIG),
        CONFIG_CERTIFICATION_EXPORT("Exporter les fichiers",Ecran.CONFIG),
        CONFIG_CERTIFICATION_VERIF("Verifier signature",Ecran.CONFIG),
        CONFIG_CERTIFICATION_SIGN("SIGNER UN CONTENU",Ecran.CONFIG),
        CONFIG_CERTIFICATION_FORCE_GRAND_TOTAL_QTD("Grand Total Quotidien (+1 jour)",Ecran.CONFIG),
        CONFIG_CERTIFICATION_FORCE_GRAND_TOTAL_MENSUEL("Grand Total Mensuel (+1 mois)",Ecran.CONFIG),
        CONFIG_CERTIFICATION_FORCE_GRAND_TOTAL_ANNUAL("Grand Total Exercice (+1 année)", Ecran.CONFIG),

        CONFIG_DEMO_LAUNCH("Lancer le mode démonstration", Ecran.CONFIG),
        CLICK_DEMO_LAUNCH("Ouvrir une base de démonstration", Ecran.CONFIG),

        CONFIG_APPLY_AND_RESTART("Application de la nouvelle configuration", Ecran.CONFIG),
        /**
         * Shares the label Sous menu with CONFIG_MODULES_SWITCH_MENU. The title (Statistiques or
         * Configuration) and the switch (VENTE or CONFIGURATION) tell the two apart.
         */
        STATISTIQUES_SWITCH_MENU("Sous menu", Ecran.STATISTIQUES),

        /**
         * PopUp selection multiple de categorie
         */
        PUPUP_VALIDATE_MULTI_CAT_SELECTED("VALIDER", Ecran.POPUP_SELECT_MULTI_CAT),
        /**
         * The two multi-selection popups use the same three labels. Only their screen titles
         * differ, and both are filtered under GENERAL.
         */
        PUPUP_SELECT_CAT("Selectionner", Ecran.POPUP_SELECT_MULTI_CAT),
        PUPUP_CROSS_MULTI_CAT_SELECTION("Cross", Ecran.POPUP_SELECT_MULTI_CAT),


        PUPUP_VALIDATE_CHOICES_SELECTED("VALIDER", Ecran.POPUP_MULTI_CHECK_CHOICE),
        PUPUP_SELECT_CHOICE("Selectionner", Ecran.POPUP_MULTI_CHECK_CHOICE),
        PUPUP_CROSS_MULTI_CHECK_CHOICE_SELECTION("Cross", Ecran.POPUP_MULTI_CHECK_CHOICE),

        /*                                    PERMISSION ACTIVITY                                 */
        CLICK_PERMISSION_GRANTED("Valider",Ecran.PERMISSION),
        CLICK_PERMISSION_DENIED("Annuler",Ecran.PERMISSION),

        /* PERMISSION UTILISATEUR */
        CLICK_PERMISSION_UTILISATEUR("Annuler", Ecran.PERMISSION_UTILISATEUR),

        /* POPUP TPE */
        INGENICOC3_VALIDATE_INPUT_C3("Popup Valider", Ecran.POPUP_TPE),
        /**
         * The terminal popup entries name POPUP_TPE, which is filed under VENTE. They do not
         * follow the TPE type, which only the interface log method uses.
         */
        INGENICOC3_VALIDATE_QUESTION_C3("Question Valider", Ecran.POPUP_TPE),
        INGENICOC3_VALIDATE_PINPAD_C3("PinPad Valider", Ecran.POPUP_TPE),
        INGENICOC3_VALIDATE_SIGNATURE_C3("Signature valider", Ecran.POPUP_TPE),

        /*                              PAYMENT POPUP                                       */
        POPUP_PAYMENT_DEVICE_CLICK_MANUEL("Manuel", Ecran.POPUP_PAYMENT),
        /**
         * Payment popup entries name POPUP_PAYMENT and follow the VENTE switch. Yes/No
         * confirmations are separate constants, so the chosen answer is recorded by which element
         * is logged.
         */
        POPUP_PAYMENT_DEVICE_CLICK_ANNULER("Annuler", Ecran.POPUP_PAYMENT),
        POPUP_PAYMENT_DEVICE_CLICK_ANNULER_YES("Oui", Ecran.POPUP_PAYMENT),
        POPUP_PAYMENT_DEVICE_CLICK_ANNULER_NO("Non", Ecran.POPUP_PAYMENT),
        POPUP_PAYMENT_DEVICE_CLICK_CLOSE("Close", Ecran.POPUP_PAYMENT),
        POPUP_PAYMENT_DEVICE_CLICK_BACK("Retour", Ecran.POPUP_PAYMENT),
        POPUP_PAYMENT_DEVICE_VALIDATE_BACK("Valider retour", Ecran.POPUP_PAYMENT),

        POPUP_PAYMENT_CARTE_CADEAU_CLICK_VALIDER("Carte cadeau Valider", Ecran.POPUP_PAYMENT),
        POPUP_PAYMENT_CARTE_BANCAIRE_CLICK_VALIDER("Carte bancaise valider", Ecran.POPUP_PAYMENT),
        POPUP_PAYMENT_MOBILE_MONEY_CLICK_VALIDER("Mobile money valider", Ecran.POPUP_PAYMENT),
        POPUP_PAYMENT_GARVIMEX_CLICK_VALIDER("Garvimex valider", Ecran.POPUP_PAYMENT),
        POPUP_PAYMENT_ALIPAY_WECHAT_CLICK_VALIDER("Alipay/Wechat valider", Ecran.POPUP_PAYMENT),
        POPUP_PAYMENT_ALIPAY_WECHAT_BARCODE_SCANNED("Alipay/Wechat scanner", Ecran.POPUP_PAYMENT),

        POPUP_PAYMENT_CROSS("Cross", Ecran.POPUP_PAYMENT),
        POPUP_PAYMENT_VALIDER("Valider", Ecran.POPUP_PAYMENT),
        POPUP_PAYMENT_DEVISE("Devise", Ecran.POPUP_PAYMENT),
        POPUP_PAYMENT_DEVISE_RENDU("Devise rendu", Ecran.POPUP_PAYMENT),
        POPUP_PAYMENT_TROP_PERCU("Trop percu", Ecran.POPUP_PAYMENT),
        POPUP_PAYMENT_MONTANT("Montant", Ecran.POPUP_PAYMENT),
        POPUP_PAYMENT_DEVISE_RECU("Devise reçu en", Ecran.POPUP_PAYMENT),
        POPUP_PAYMENT_DEVISE_TROP_PERCU("Devise trop perçu en", Ecran.POPUP_PAYMENT),

        POPUP_PAYMENT_ESPECES_CHECK_TROP_PERCU("Trop perçu /", Ecran.POPUP_PAYMENT),
        POPUP_PAYMENT_ESPECES_MONTANT_SUGGERER("Montant suggéré",Ecran.POPUP_PAYMENT),
        POPUP_PAYMENT_ESPECES_CHOISIR_DEVISE_PERCU("Choisir devise perçu", Ecran.POPUP_PAYMENT),
        POPUP_PAYMENT_ESPECES_CHOISIR_DEVISE_RECU("Choisir devise reçu", Ecran.POPUP_PAYMENT),
        POPUP_PAYMENT_ESPECES_SAISI_MONTANT("Saisi du montant reçu", Ecran.POPUP_PAYMENT),
        POPUP_PAYMENT_ESPECES_DEVISE("Choix de la devise", Ecran.POPUP_PAYMENT),

        POPUP_PAYMENT_LIFPAY("Validate LifPay", Ecran.POPUP_PAYMENT),

        /*Encaisseemnt*/

        ENCAISSEMENT_REMISE_FIDELITE("Utiliser la remise fidélité", Ecran.POPUP_PAYMENT),
        /**
         * Despite the ENCAISSEMENT prefix, these name POPUP_PAYMENT, so their title is Popup
         * payment, not Encaissement. Both screens are filtered under VENTE.
         */
        ENCAISSEMENT_ESPECES_SAISIE("Especes",Ecran.POPUP_PAYMENT),
        ENCAISSEMENT_MONNAYEUR_REMBOURSER("Rembourser", Ecran.POPUP_PAYMENT),
        ENCAISSEMENT_MONNAYEUR_VALIDER("Valider", Ecran.POPUP_PAYMENT),
        ENCAISSEMENT_MONNAYEUR_CONTINUER("Continuer",Ecran.POPUP_PAYMENT),
        ENCAISSEMENT_MONNAYEUR_ANNULER("Annuler",Ecran.POPUP_PAYMENT),
        ENCAISSEMENT_MONNAYEUR_MONTANT_REMBOURSEMENT("Montant à rembourser", Ecran.POPUP_PAYMENT),
        ENCAISSEMENT_MONNAYEUR_MONTANT_PAIEMENT("Montant à payer", Ecran.POPUP_PAYMENT),

        POPUP_IDENTIFY_CLIENT_CLICK_COF("Identification COF", Ecran.POPUP_PAYMENT),
        POPUP_IDENTIFY_CLIENT_CLICK_GAX("Identification GAX", Ecran.POPUP_PAYMENT),

        /**
         * Device identification steps name POPUP_IDENTIFY_DEVICE and are filtered under
         * CONFIGURATION, not under a sales or terminal type.
         */
        POPUP_IDENTIFY_DEVICE_SCAN_QR_CODE("Scan QR Code", Ecran.POPUP_IDENTIFY_DEVICE),
        POPUP_IDENTIFY_DEVICE_SCAN_BARCODE("Scan Code Barre", Ecran.POPUP_IDENTIFY_DEVICE),
        POPUP_IDENTIFY_DEVICE_IDENTIFY_NFC("Identification NFC", Ecran.POPUP_IDENTIFY_DEVICE),
        POPUP_IDENTIFY_DEVICE_CLICK_GENERATE_QR_CODE("Génération QR Code", Ecran.POPUP_IDENTIFY_DEVICE),
        POPUP_IDENTIFY_DEVICE_CLICK_GENERATE_BARCODE("Génération Code Barre", Ecran.POPUP_IDENTIFY_DEVICE),
        POPUP_IDENTIFY_DEVICE_CROSS("Fermeture de la popup", Ecran.POPUP_IDENTIFY_DEVICE),

        POPUP_SWITCH_DEVICE_CROSS("Fermeture de la popup", Ecran.POPUP_SWITCH_DEVICE),
        POPUP_SWITCH_DEVICE("Ouverture de la popup",Ecran.POPUP_SWITCH_DEVICE),
        POPUP_SWITCH_DEVICE_CLICK_ON_ITEM("Selectionner un appareil", Ecran.POPUP_SWITCH_DEVICE),

        POPUP_SWITCH_VENDEUR_CLICK_ON_ITEM("Selectionner un vendeur", Ecran.POPUP_SWITCH_VENDEUR),
        POPUP_SWITCH_ZONE_CLICK_ON_ITEM("Selectionner une zone", Ecran.POPUP_SWITCH_ZONE),

        POPUP_SELECT_DEVICE_VALIDATE("Selection du périphérique",Ecran.POPUP_SELECT_DEVICE),
        POPUP_SELECT_DEVICE_CROSS("Fermeture de la popup" ,Ecran.POPUP_SELECT_DEVICE),

        /* POPUP COUPON */
        POPUP_COUPON_DELETE("Supprimer", Ecran.POPUP_COUPON),
        POPUP_COUPON_VALIDATE_DELETE("Valider", Ecran.POPUP_COUPON),
        POPUP_CLASSIQUE_CROSS("Cross", Ecran.POPUP_CLASSIQUE),
        POPUP_CLASSIQUE_VALIDER("Valider", Ecran.POPUP_CLASSIQUE),

        POPUP_INPUT_NICE_CROSS("Fermeture de la popup", Ecran.POPUP_INPUT_NICE),
        POPUP_INPUT_NICE_VALIDATE("Valider", Ecran.POPUP_INPUT_NICE),

        /**
         * The labels name button positions (Left, Right), so the message records which side was
         * tapped, not its wording.
         */
        POPUP_YES_NO_CANCEL("Left", Ecran.POPUP_YES_NO),
        POPUP_YES_NO_VALIDATE("Right", Ecran.POPUP_YES_NO),

        POPUP_CARTE_SAISIR_NUMERO_FID("Saisir le numéro de fidélité", Ecran.POPUP_CARTE_FIDELITE),
        POPUP_CARTE_SCANNER("Scanner", Ecran.POPUP_CARTE_FIDELITE),
        POPUP_CARTE_LIRE_CARTE_COF("Lire carte COF", Ecran.POPUP_CARTE_FIDELITE),
        POPUP_CARTE_LIRE_PISTE("Lecture Piste", Ecran.POPUP_CARTE_FIDELITE),
        POPUP_CARTE_CROSS("Cross", Ecran.POPUP_CARTE_FIDELITE),
        POPUP_CARTE_VALIDER("Valider", Ecran.POPUP_CARTE_FIDELITE),

        POPUP_GESTION_CONFIG_CROSS("Cross", Ecran.POPUP_GESTION_CONFIG),
        POPUP_GESTION_CONFIG_DELETE("Supprimer", Ecran.POPUP_GESTION_CONFIG),
        POPUP_GESTION_CONFIG_SAVE("Enregistrer", Ecran.POPUP_GESTION_CONFIG),


        /*                          CONFIG CATALOGUE ACTIVITY                          */
        CONFIG_CATALOGUE_CLICK_ADD_BRAND("Ajouter une marque", Ecran.CONFIG_CATALOGUE),
        CONFIG_CATALOGUE_CLICK_MODIFY_BRAND("Modifier une marque", Ecran.CONFIG_CATALOGUE),

        /* CONFIG_PREF_GENERALE_ACTIVITY */
        CONFIG_PREF_GENERALE_CONFIG_CLIENT("Configurer",Ecran.CONFIG_PREF_GENERALE),
        CONFIG_PREF_GENERALE_CONFIG_CLIENT_EDIT_CAT_CLIENT("Editer la catégorie de clients",Ecran.CONFIG_PREF_GENERALE),
        CONFIG_PREF_GENERALE_CONFIG_CLICK_ADD_CARAC_CLIENT("Ajouter caractéristique client", Ecran.CONFIG_PREF_GENERALE),
        CONFIG_PREF_GENERALE_CONFIG_CLIENT_ASK_REMOVE_CARAC_CLIENT("Supprimer la caractéristique client ?", Ecran.CONFIG_PREF_GENERALE),
        CONFIG_PREF_GENERALE_CONFIG_CLIENT_UPDATE_CARAC_CLIENT("Modifier la caractéristique client", Ecran.CONFIG_PREF_GENERALE),
        CONFIG_PREF_GENERALE_CONFIG_CAT_ARTICLE_CLICK_TO_ADD("Ajouter",Ecran.CONFIG_PREF_GENERALE),

        CONFIG_PREF_GENERALE_CONFIG_CLIENT_CLICK_TO_EDIT_CAT_ARTICLE("Editer la catégorie d'article",Ecran.CONFIG_PREF_GENERALE),
        POPUP_OUVRIR_CAISSE_CHOIX("Choix", Ecran.POPUP_OUVRIR_CAISSE),
        LOGIN_VENDEUR_CLICK_CONNECTION("Connection", Ecran.LOGIN),

        /* PANIER */
        PANIER_CLICK_ENCAISSER("Encaisser", Ecran.ACCUEIL_PANIER),
        /**
         * Basket toolbar actions name ACCUEIL_PANIER, titled Accueil Vente, and follow the VENTE
         * switch.
         */
        PANIER_CLICK_RAPPEL("Rappel", Ecran.ACCUEIL_PANIER),
        PANIER_CLICK_REMISE("Remise", Ecran.ACCUEIL_PANIER),
        PANIER_CLICK_REMISE_GLOBALE("Remise globale", Ecran.ACCUEIL_PANIER),
        PANIER_CLICK_REMISER_LIGNES("Remiser glines", Ecran.ACCUEIL_PANIER),
        PANIER_CLICK_ANIMATION_MARKETING("Animation Marketing", Ecran.ACCUEIL_PANIER),
        PANIER_CLICK_ANNULER_DOCUMENT("Annuler", Ecran.ACCUEIL_PANIER),
        PANIER_CLICK_OPTIONS("Option", Ecran.ACCUEIL_PANIER),
        PANIER_CLICK_FAVORIS("Favoris", Ecran.ACCUEIL_PANIER),
        PANIER_CLICK_MENU("Menu", Ecran.ACCUEIL_PANIER),
        PANIER_CLICK_BACK("Retour", Ecran.ACCUEIL_PANIER),
        PANIER_CLICK_SCANNER("Scanner", Ecran.ACCUEIL_PANIER),
        PANIER_CLICK_CARTE_FIDELITE("Carte fidelite", Ecran.ACCUEIL_PANIER),
        PANIER_CLICK_CLIENT_LYFPAY("Client LyfPay", Ecran.ACCUEIL_PANIER),
        PANIER_CLICK_RECHERCHER_CLIENT("Rechercher client", Ecran.ACCUEIL_PANIER),
        PANIER_CLICK_CLIENT("Client", Ecran.ACCUEIL_PANIER),
        PANIER_CLICK_TRANSPORT("Transport", Ecran.ACCUEIL_PANIER),
        PANIER_CLICK_PANIER_VIDE("Panier vide", Ecran.ACCUEIL_PANIER),
        PANIER_CLICK_PLAN("Plan", Ecran.ACCUEIL_PANIER),

        /* EXPAND ARTICLE LIST */
        PANIER_ARTICLE_EXPAND_CLICK_PREFERENCE("Préférence", Ecran.ACCUEIL_PANIER_LINE),
        /**
         * Per-line basket actions use ACCUEIL_PANIER_LINE, titled Accueil Ligne de vente, which
         * keeps them apart in the output from the toolbar entries above.
         */
        PANIER_ARTICLE_EXPAND_CLICK_DETAILS("Details", Ecran.ACCUEIL_PANIER_LINE),
        PANIER_ARTICLE_EXPAND_CLICK_SUPPRIMER("Supprimer", Ecran.ACCUEIL_PANIER_LINE),
        PANIER_ARTICLE_EXPAND_CLICK_EDITER("Editer", Ecran.ACCUEIL_PANIER_LINE),
        PANIER_ARTICLE_EXPAND_CLICK_OFFERT("Offert", Ecran.ACCUEIL_PANIER_LINE),
        PANIER_ARTICLE_EXPAND_CLICK_SERIALS("Numéro de série", Ecran.ACCUEIL_PANIER_LINE),
        PANIER_ARTICLE_EXPAND_CLICK_REMISE("Remise", Ecran.ACCUEIL_PANIER_LINE),
        PANIER_ARTICLE_EXPAND_CLICK_RETOUR("Retour", Ecran.ACCUEIL_PANIER_LINE),
        PANIER_ARTICLE_EXPAND_CLICK_MOINS("Moins", Ecran.ACCUEIL_PANIER_LINE),
        PANIER_ARTICLE_EXPAND_CLICK_PLUS("Plus", Ecran.ACCUEIL_PANIER_LINE),
        PANIER_ARTICLE_EXPAND_CLICK_CADEAU("Offert", Ecran.ACCUEIL_PANIER_LINE),
        PANIER_ARTICLE_EXPAND_EDIT_QTE_VALIDATE("Quantité", Ecran.ACCUEIL_PANIER_LINE),
        PANIER_LINE_DISMISS("Suppression", Ecran.ACCUEIL_PANIER_LINE),
        PANIER_LINE_CLICK("Ligne", Ecran.ACCUEIL_PANIER_LINE),
        PANIER_LINES_DRAG_MOVED("Drag", Ecran.ACCUEIL_PANIER_LINE),

        /*Fragment popup si l'utilisateur a valider des article en rupture*/
        PANIER_FRAGMENT_CLICK_BACK("Retour", Ecran.ACCUEIL_PANIER),
        PANIER_FRAGMENT_VALIDER_RUPTURE_STOCK("Article en rupture de stock : valider", Ecran.ACCUEIL_PANIER), // L'utilisateur a bien ete notifie qu'il y a des articles en rupture de stock et a valider

        /* VENTE */
        PANIER_FRAGMENT_ATTRIBUTION_VENTE_CLICK_VALIDER("Valider", Ecran.ATTRIBUTION_VENDEUR),
        /**
         * Seller assignment names ATTRIBUTION_VENDEUR, while zone assignment names
         * ATTRIBUTION_ZONE. Both are filtered under VENTE.
         */
        PANIER_FRAGMENT_ATTRIBUTION_VENTE_CLICK_VALIDER_VENDEUR("Valider venderu", Ecran.ATTRIBUTION_VENDEUR),
        PANIER_FRAGMENT_ATTRIBUTION_VENTE_CLICK_RECHERCHE_VENDEUR("Recherche vendeur", Ecran.ATTRIBUTION_VENDEUR),
        PANIER_FRAGMENT_ATTRIBUTION_VENTE_SPINNER_VENDEUR_SELECTED("Vendeur séléctionné", Ecran.ATTRIBUTION_VENDEUR),
        PANIER_FRAGMENT_ATTRIBUTION_ZONE_SPINNER_ZONE_SELECTED("Zone séléctionnée", Ecran.ATTRIBUTION_ZONE),
        PANIER_FRAGMENT_ATTRIBUTION_VENTE_SPINNER_ALL_LINES_SELECTED("Vendeur séléctionné pour toutes les lignes", Ecran.ATTRIBUTION_VENDEUR),
        PANIER_FRAGMENT_ATTRIBUTION_ZONE_SPINNER_ALL_LINES_SELECTED("Zone séléctionnée pour toutes les lignes", Ecran.ATTRIBUTION_ZONE),

        /* OPTION ECRAN */
        PANIER_FRAGMENT_OPTIONS_CLICK_CREATION_CLIENT("Creation client", Ecran.VENTE_OPTION),
        PANIER_FRAGMENT_OPTIONS_CLICK_CREATION_CLIENT_RAPIDE("Creation client rapide", Ecran.VENTE_OPTION),
        PANIER_FRAGMENT_OPTIONS_CLICK_RETIRER_CLIENT("Retirer client", Ecran.VENTE_OPTION),
        PANIER_FRAGMENT_OPTIONS_CLICK_SAISIE_LIBRE_CLIENT("Saisie libre du client", Ecran.VENTE_OPTION),
        PANIER_FRAGMENT_OPTIONS_CLICK_AJOUTER_LIGNE_INFO("Ajouter ligne d'ingo", Ecran.VENTE_OPTION),

        PANIER_FRAGMENT_OPTIONS_CLICK_TRANSFORMER_EN_DEVIS("Transformer en devis", Ecran.VENTE_OPTION),
        PANIER_FRAGMENT_OPTIONS_CLICK_TRANSFORMER_EN_COMMANDE("Transformer en commande", Ecran.VENTE_OPTION),
        PANIER_FRAGMENT_OPTIONS_CLICK_TRANSFORMER_EN_BLC("Transformer en bon de livraison", Ecran.VENTE_OPTION),
        PANIER_FRAGMENT_OPTIONS_CLICK_TRANSFORMER_EN_VENTE("Transformer en vente", Ecran.VENTE_OPTION),
        PANIER_FRAGMENT_OPTIONS_CLICK_ASSIGNER_VENDEUR("Assigner vendeur", Ecran.VENTE_OPTION),
        PANIER_FRAGMENT_OPTIONS_CLICK_MODIFIER_ZONE_VENTE("Modifier zone vente", Ecran.VENTE_OPTION),
        PANIER_FRAGMENT_OPTIONS_CLICK_ABANDONNER_VENTE("Abandonner la vente", Ecran.VENTE_OPTION),

        PANIER_FRAGMENT_OPTIONS_CLICK_TRANSFERER_PANIER("Transferer le panier", Ecran.VENTE_OPTION),
        PANIER_FRAGMENT_OPTIONS_CLICK_RECUPERER_PANIER("Récupérer le panier", Ecran.VENTE_OPTION),
        PANIER_FRAGMENT_OPTIONS_CLICK_METTRE_EN_ATTENTE("Mettre en attente", Ecran.VENTE_OPTION),

        PANIER_FRAGMENT_OPTIONS_SPINNER_TARIFS_SELECTED("Tarif séléctionné", Ecran.VENTE_OPTION),

        /* OPTIONS SUR UN DEVIS OU UNE COMMANDE */
        PANIER_FRAGMENT_OPTIONS_DEVIS_CLICK_COPIER_DEVIS("Copier ce devis", Ecran.VENTE_OPTION),
        PANIER_FRAGMENT_OPTIONS_DEVIS_CLICK_GENERER_COMMANDE("Générer commande client", Ecran.VENTE_OPTION),
        PANIER_FRAGMENT_OPTIONS_DEVIS_CLICK_DOCUMENTS_ASSOCIES("Documents_associés", Ecran.VENTE_OPTION),
        PANIER_FRAGMENT_OPTIONS_DEVIS_CLICK_GENERER_VENTE("Générer vente", Ecran.VENTE_OPTION),
        PANIER_FRAGMENT_OPTIONS_DEVIS_CLICK_ACCEPTER_DEVIS("Accepter devis", Ecran.VENTE_OPTION),
        PANIER_FRAGMENT_OPTIONS_DEVIS_CLICK_GENERER_DEVIS("Générer devis", Ecran.VENTE_OPTION),
        PANIER_FRAGMENT_OPTIONS_DEVIS_CLICK_QUITTER_DEVIS_COMMANDE("Quitter", Ecran.VENTE_OPTION),

        PANIER_FRAGMENT_OPTIONS_DEVIS_CLICK_DEVIS_PRET("Devis prêt", Ecran.VENTE_OPTION),
        PANIER_FRAGMENT_OPTIONS_DEVIS_CLICK_DEVIS_ACCEPTER("Devis -", Ecran.VENTE_OPTION),

        PANIER_FRAGMENT_OPTIONS_CLICK_ACTION("Boutton action", Ecran.VENTE_OPTION),
        PANIER_FRAGMENT_ENVOYER_DOC("Envoyer le document (LOGO)", Ecran.VENTE_OPTION),
        PANIER_FRAGMENT_IMPRIMER_DOC("Imprimer le document (LOGO)", Ecran.VENTE_OPTION),

        PANIER_EN_ATTENTE_CLICK_ABANDON("Abandonner", Ecran.PANIER_EN_ATTENTE),
        PANIER_EN_ATTENTE_CLICK_RAPPEL("Rappel", Ecran.PANIER_EN_ATTENTE),
        PANIER_EN_ATTENTE_CLICK_METTRE_EN_ATTENTE("Mettre en attente", Ecran.PANIER_EN_ATTENTE),
        PANIER_EN_ATTENTE_CLICK_RETOUR("Retour", Ecran.PANIER_EN_ATTENTE),

        /* ENCAISSEMENT LIBRE */
        ENCAISSEMENT_LIBRE_LIB("Encaissment libre", Ecran.ENCAISSEMENT_LIBRE),
        /**
         * Several values in one typed entry are joined without a leading space:
         * logSaisie(ENCAISSEMENT_LIBRE_PRIX, a, b), rendered as 12.50 and EUR, gives Saisie "12.50
         * / EUR" dans le champ "Prix".
         */
        ENCAISSEMENT_LIBRE_QTE("Qté", Ecran.ENCAISSEMENT_LIBRE),
        ENCAISSEMENT_LIBRE_PRIX("Prix", Ecran.ENCAISSEMENT_LIBRE),
        ENCAISSEMENT_LIBRE_ADD("Ajouter", Ecran.ENCAISSEMENT_LIBRE),

        /* POPUP PREPARATION */
        POPUP_PREPARATION_CARAC("Caractéristiques", Ecran.POPUP_PREPARATION),

        /* POPUP CCM */
        POPUP_CCM_ENCAISSER_ACCOMPTE("Encaisser accompte", Ecran.POPUP_CCM),
        POPUP_CCM_RENDRE_ACCOMPTE("Rendre accompte", Ecran.POPUP_CCM),
        POPUP_CCM_REMBOURSER_COMMANDE("Rembourser commande", Ecran.POPUP_CCM),
        POPUP_CCM_ACCOMPTE_MONTANT("Montant acompte", Ecran.POPUP_CCM),
        POPUP_CCM_ACCOMPTE_POURCENT("Pourcent acompte", Ecran.POPUP_CCM),
        POPUP_CCM_CROSS("Cross", Ecran.POPUP_CCM),

        /* ACCUEIL */
        ACCUEIL_CLICK_BACK("Retour", Ecran.ACCUEIL),

        /* CATEGORIE */
        ACCUEIL_CATALOGUE_CLICK_ARIANE_CATEGORIE("Catégorie", Ecran.ACCUEIL),
        ACCUEIL_CATALOGUE_CLICK_ARIANE_SOUS_CATEGORIE("Sous-catégorie", Ecran.ACCUEIL),
        ACCUEIL_CATALOGUE_CLICK_RACCOURCI("Raccourci", Ecran.ACCUEIL),

        ACCUEIL_CATALOGUE_CLICK_MENU_ACCUEIL("Accueil", Ecran.ACCUEIL),
        ACCUEIL_CATALOGUE_CLICK_MENU_TICKET_CAISSE("Ticket caisse", Ecran.ACCUEIL),
        ACCUEIL_CATALOGUE_CLICK_MENU_TICKET_CADEAU("Ticket cadeau", Ecran.ACCUEIL),
        ACCUEIL_CATALOGUE_CLICK_MENU_CARTE_CADEAU("Carte cadeau", Ecran.ACCUEIL),
        ACCUEIL_CATALOGUE_CLICK_MENU_SOLDE_CARTE("Solde carte", Ecran.ACCUEIL),

        /* RETOUR ARTICLE MENU */
        ACCUEIL_CATALOGUE_CLICK_MENU_RETOUR_ARTICLE("Retour article", Ecran.ACCUEIL),

        /* COUPON */
        ACCUEIL_CATALOGUE_CLICK_MENU_COUPON("Coupon", Ecran.ACCUEIL),

        /* CATEGORIE */
        ACCUEIL_CATALOGUE_CLICK_CATEGORIE("Catégorie", Ecran.ACCUEIL),

        /**
         * Like the other ACCUEIL_CATALOGUE_* entries, these name ACCUEIL, so their title is
         * Accueil and GENERAL, not GESTION_CATALOGUE, controls them.
         */
        ACCUEIL_CATALOGUE_CLICK_CODE_BARRE_SCANNER("Scanner", Ecran.ACCUEIL),
        ACCUEIL_CATALOGUE_CLICK_SEARCH_BAR("Barre de recherche", Ecran.ACCUEIL),
        ACCUEIL_CATALOGUE_SAISIE_SEARCH_BAR("Barre de recherche", Ecran.ACCUEIL),
        ACCUEIL_CATALOGUE_CLICK_CLEAR_SEARCH_BAR("Croix barre de recherche", Ecran.ACCUEIL),

        ACCUEIL_CATALOGUE_CLICK_DOCUMENT("Document", Ecran.ACCUEIL),
        ACCUEIL_CATALOGUE_CLICK_HISTORIQUE("Historique", Ecran.ACCUEIL),
        ACCUEIL_CATALOGUE_CLICK_CLIENT("Client", Ecran.ACCUEIL),
        ACCUEIL_CATALOGUE_CLICK_FICHE_CLIENT("Fiche client", Ecran.ACCUEIL),
        ACCUEIL_CATALOGUE_CLICK_ARTICLE("Article", Ecran.ACCUEIL),
        ACCUEIL_CATALOGUE_CLICK_AJOUTER_ARTICLE("Ajouter", Ecran.ACCUEIL),

        ACCUEIL_CATALOGUE_NB_COUVERT("Couverts", Ecran.ACCUEIL),

        /**
         * Long-press example: logLongClick(ACCUEIL_CATALOGUE_LONG_CLICK_ARTICLE, r), with r
         * rendered as REF1, gives Long Tap sur "Article REF1". The same label with logClick gives
         * the Tap sur wording instead.
         */
        ACCUEIL_CATALOGUE_LONG_CLICK_ARTICLE("Article", Ecran.ACCUEIL),

        ACCUEIL_RETOUR("Retour", Ecran.ACCUEIL),

        /* ACCUEIL DEVIS */
        ACCUEIL_DEVIS_REFUSER("Refuser", Ecran.ACCUEIL_DEVIS),
        ACCUEIL_DEVIS_ANNULER("Annuler", Ecran.ACCUEIL_DEVIS),
        ACCUEIL_DEVIS_ACCEPTER("Accepter", Ecran.ACCUEIL_DEVIS),

        /* Accueil AK */
        ACCUEIL_AK_COMMANDE_A_EMPORTER("Commande à emporter", Ecran.ACCUEIL),
        /**
         * Home-screen AK buttons also name ACCUEIL and follow GENERAL.
         */
        ACCUEIL_AK_COMMANDE_A_LIVRE("Commande à livrer", Ecran.ACCUEIL),
        ACCUEIL_AK_NOUVELLE_VENTE("Nouvelle vente", Ecran.ACCUEIL),
        ACCUEIL_AK_PLACER_SUR_TABLE("Placer sur la table", Ecran.ACCUEIL),
        ACCUEIL_AK_COMMANDES("Commandes", Ecran.ACCUEIL),
        ACCUEIL_AK_A_EMPORTER("A emporter", Ecran.ACCUEIL),
        ACCUEIL_AK_A_LIVRER("A livrer", Ecran.ACCUEIL),
        ACCUEIL_AK_VENTES("Ventes", Ecran.ACCUEIL),
        ACCUEIL_AK_TABLES("Tables", Ecran.ACCUEIL),
        ACCUEIL_AK_MENU("Menu", Ecran.ACCUEIL),
        ACCUEIL_AK_VENDEUR("Vendeur", Ecran.ACCUEIL),
        ACCUEIL_AK_HOME("Accueil", Ecran.ACCUEIL),
        ACCUEIL_AK_ICON("Icon de l'application", Ecran.ACCUEIL),


        ACCUEIL_PANIER_ENVOYER("Envoyer", Ecran.ACCUEIL_PANIER),
        ACCUEIL_PANIER_RENVOYER("Renvoyer", Ecran.ACCUEIL_PANIER),
        ACCUEIL_PANIER_PRINT_ADDITION("Imprimer l'addition", Ecran.ACCUEIL_PANIER),

        COMMANDE_NOUVELLE_COMMANDE("Nouvelle commande",Ecran.COMMANDE),
        COMMANDE_RETOUR("Retour", Ecran.COMMANDE),

        POPUP_PRISE_COMMANDE_MENU("Menu",Ecran.POPUP_PRISE_COMMANDE),
        POPUP_PRISE_COMMANDE_CLIENT("Recherche de client",Ecran.POPUP_PRISE_COMMANDE),
        POPUP_PRISE_COMMANDE_CLIENT_LOGO("Logo client",Ecran.POPUP_PRISE_COMMANDE),
        POPUP_PRISE_COMMANDE_TELEPHONE("Téléphone",Ecran.POPUP_PRISE_COMMANDE),
        POPUP_PRISE_COMMANDE_ADDRESSE("Adresse de livraison",Ecran.POPUP_PRISE_COMMANDE),
        POPUP_PRISE_COMMANDE_CP("Code Postale", Ecran.POPUP_PRISE_COMMANDE),
        POPUP_PRISE_COMMANDE_VILLE("Ville", Ecran.POPUP_PRISE_COMMANDE),
        POPUP_PRISE_COMMANDE_NB_COUVERT("Nombre de couverts", Ecran.POPUP_PRISE_COMMANDE),
        POPUP_PRISE_COMMANDE_DATE("Date",Ecran.POPUP_PRISE_COMMANDE),
        POPUP_PRISE_COMMANDE_HEURE("Heure", Ecran.POPUP_PRISE_COMMANDE),
        POPUP_PRISE_COMMANDE_VALIDER("Valider",Ecran.POPUP_PRISE_COMMANDE),
        POPUP_PRISE_COMMANDE_ANNULER("Annuler",Ecran.POPUP_PRISE_COMMANDE),

        /* ACCUEIL POPUP DECONNECTION */
        POPUP_DECONNECTION_VALIDATE("Valider deconnection", Ecran.ACCUEIL),

        /* POPUP LISTE TELEPHONE FICHE CLIENT */
        POPUP_PHONE_LISTE_CLICK_BACK("Retour",Ecran.VENTE_OPTION),

        /**
         * Finishing an order names ACCUEIL_PANIER, while finishing a sale names ENCAISSEMENT. Both
         * fall under VENTE but carry different titles.
         */
        ENCAISSEMENT_CLICK_TERMINER_COMMANDE("Terminer commande", Ecran.ACCUEIL_PANIER),
        ENCAISSEMENT_CLICK_TERMINER_VENTE("Terminer vente", Ecran.ENCAISSEMENT),
        ENCAISSEMENT_CLICK_BACK("Retour", Ecran.ENCAISSEMENT),

        ENCAISSEMENT_REGLEMENT_LINE_CLICK_REMOVE_REMISE_FIDELITE("Supprimer remise fidélité", Ecran.ENCAISSEMENT),
        ENCAISSEMENT_REGLEMENT_LINE_CLICK_REMOVE("Supprimer ligne de reglement", Ecran.ENCAISSEMENT),
        ENCAISSEMENT_REGLEMENT_LINE_CLICK_VALIDATE_REMOVE("Valider suppression ligne de reglement", Ecran.ENCAISSEMENT),
        ENCAISSEMENT_CLICK_VALIDATE_ERROR_SOLDE("Valider erreur solde", Ecran.ENCAISSEMENT),

        ENCAISSEMENT_CLICK_REGLEMENT("Reglement", Ecran.ENCAISSEMENT),
        ENCAISSEMENT_CLICK_GRID_REGLEMENTS_BACK("Retour reglement", Ecran.ENCAISSEMENT),
        ENCAISSEMENT_CLICK_GRID_REGLEMENTS("Reglement", Ecran.ENCAISSEMENT),


        ENCAISSEMENT_CHOIX_DEVISE("Devise", Ecran.ENCAISSEMENT),
        ENCAISSEMENT_ASSOCIER_CLIENT("Associer un client", Ecran.ENCAISSEMENT),
        ENCAISSEMENT_DISSOCIER_CLIENT("Dissocier un client", Ecran.ENCAISSEMENT),
        ENCAISSEMENT_CLICK_CLIENT_ASSOCIATED("Client associé", Ecran.ENCAISSEMENT),

        ENCAISSEMENT_CHANGER_TIROIR_CAISSE("Changer de tiroir caisse", Ecran.ENCAISSEMENT),
        ENCAISSEMENT_CHANGER_TICKETS_OPTIONS("Options ticket", Ecran.ENCAISSEMENT),
        ENCAISSEMENT_CHANGER_TICKETS_PRINTER("Changement d'imprimante", Ecran.ENCAISSEMENT),
        ENCAISSEMENT_CHANGER_TICKETS_SCAN_PRINTER("Scanner une imprimante", Ecran.ENCAISSEMENT),
        ENCAISSEMENT_CHANGER_TICKETS_SEARCH_PRINTER("Rechercher une imprimante", Ecran.ENCAISSEMENT),

        //POPUP_ENCAISSEMENT
        TEST_IMPRESSION_POPUP_CHECK("Checkbox test impression",Ecran.ENCAISSEMENT),
        TEST_IMPRESSION_POPUP_SPINNER_QNT("selectionner quantité à imprimer",Ecran.ENCAISSEMENT),
        TEST_IMPRESSION_POPUP_VALIDER("Valider",Ecran.ENCAISSEMENT),
        TEST_IMPRESSION_POPUP_CROSS("Cross",Ecran.ENCAISSEMENT),
        TEST_IMPRESSION_POPUP_DOCUMENT_COURANT("Utiliser le document courant",Ecran.ENCAISSEMENT),


        /* ANNUAIRE */
        ANNUAIRE_ADD_CLIENT("Ajouter un client", Ecran.ANNUAIRE_CLIENT),
        ANNUAIRE_OPEN_COMMANDES_CLIENT("Commandes client", Ecran.ANNUAIRE_CLIENT),
        ANNUAIRE_OPEN_HISTORIQUE_CLIENT("Historique client", Ecran.ANNUAIRE_CLIENT),
        ANNUAIRE_MODIFIER_FICHE_CLIENT("Modifier fiche client", Ecran.ANNUAIRE_CLIENT),
        ANNUAIRE_AVANTAGES_CLIENT("Avantages client", Ecran.ANNUAIRE_CLIENT),

        ANNUAIRE_CLICK_LIFPAY("LyfPay",Ecran.ANNUAIRE_CLIENT),
        PAIEMENT_CHEQUE_CLICK_MANUEL("Cheque manuel", Ecran.ENCAISSEMENT),
        PAIEMENT_CHEQUE_CLICK_VALIDATE("Cheque valider", Ecran.ENCAISSEMENT),
        PAIEMENT_CLICK_VALIDATE("Clique sur valider", Ecran.ENCAISSEMENT),

        /* BAR MENU */
        BAR_MENU_SELECTOR_CLICK_ITEM("Item menu", Ecran.MENU),

        /* RFID */
        RFID_BUTTON_CLICK("RFID", Ecran.MENU),

        /* REMISE */
        REMISES_CLICK_AFFICHES_REMISES_A_AUTORISATION("Afficher remises soumise a autorisation", Ecran.ADD_REMISE),
        REMISES_CLICK_AJOUTER_REMISE("Ajouter", Ecran.ADD_REMISE),
        REMISES_CLICK_CODE_REMISE("Code remise", Ecran.ADD_REMISE),
        REMISES_SAISIE_VALEUR_CODE_REMISE("Input", Ecran.ADD_REMISE),

        /* ANIMATION MARKETING */
        ANIMATION_MARKTING_CLICK_COUPON("Coupon",Ecran.ANIMATION_MARKETING),
        ANIMATION_MARKTING_CLICK_SHOW_COUPON("Show coupon",Ecran.ANIMATION_MARKETING),
        ANIMATION_MARKETING_CLICK_APPLIQUER_ANIMATIONS("Appliquer", Ecran.ANIMATION_MARKETING),
        ANIMATION_MARKETING_CLICK_ANIMATION("Animation", Ecran.ANIMATION_MARKETING),

        /* COMMANDE */
        COMMANDE_CLICK_VALIDER("Valider",Ecran.ACCUEIL_COMMANDE),
        COMMANDE_CLICK_OPTIONS("Options", Ecran.ACCUEIL_COMMANDE),
        COMMANDE_CLICK_COMMANDE_LIVRAISON("Commmandes livraison", Ecran.ACCUEIL_COMMANDE),

        /*SOLDE CARTE */
        CONSULTATION_SOLDE_CARTE("Consultation du solde", Ecran.CONSULSTATION_SOLDE_CARTE),
        CONSULTATION_SOLDE_CARTE_CLICK_PROSODIE("Prosodie", Ecran.CONSULSTATION_SOLDE_CARTE),
        CONSULTATION_SOLDE_CARTE_CLICK_IMPRIMER("Imprimer", Ecran.CONSULSTATION_SOLDE_CARTE),
        CONSULTATION_SOLDE_CARTE_CLICK_RETOUR("Retour", Ecran.CONSULSTATION_SOLDE_CARTE),
        CONSULTATION_SOLDE_CARTE_CLICK_SCAN("Scanner", Ecran.CONSULSTATION_SOLDE_CARTE),


        /* RECUPERER PANIER  */
        RECOVER_PANIER_CLICK_SCANNER("Scanner", Ecran.VENTE_RECOVER),
        RECOVER_PANIER_CLICK_VALIDER("Valider", Ecran.VENTE_RECOVER),

        /* TRANSFERT PANIER  */
        TRANSFERT_PANIER_VALIDATE_TRANSFERT("Valider", Ecran.VENTE_RECOVER),

        POPUP_AVOIR_SCANNER("Scanner", Ecran.VENTE_RECOVER),
        POPUP_AVOIR_VALIDER("Valider", Ecran.VENTE_RECOVER),

        /* POPUP COUPON SCREEN  */
        POPUP_COUPON_SCAN("Image code barre", Ecran.POPUP_COUPON),
        POPUP_COUPON_COUPON("Utilisation d'un coupon", Ecran.POPUP_COUPON),
        POPUP_COUPON_VALIDATE("Valider", Ecran.POPUP_COUPON),
        POPUP_COUPON_SAISIE("Saisie du coupon", Ecran.POPUP_COUPON),

        //ecran popup


        PUPUP_IMPRESSION_TICKET_DE_CAISSE("Ticket de caisse", Ecran.POPUP_CHOIX_TYPE_TICKET),
        PUPUP_IMPRESSION_TICKET_DE_CADEAU("Ticket de cadeau", Ecran.POPUP_CHOIX_TYPE_TICKET),
        POPUP_CHOIX_TYPE_TICKET_CROSS("Fermer", Ecran.POPUP_CHOIX_TYPE_TICKET),

        PUPUP_IMPRESSION_NOMBRE_TICKET("Imprimer", Ecran.POPUP_CHOIX_NOMBRE_TICKET),
        PUPUP_IMPRESSION_NOMBRE_TICKET_CROSS("Fermer", Ecran.POPUP_CHOIX_NOMBRE_TICKET),


        /* OPERATION CAISSE */

        CAISSE_CLICK_RETOUR("Retour", Ecran.OPERATION_CAISSE),
        /**
         * Drawer operations name OPERATION_CAISSE and follow the TIROIR_CAISSE switch, separately
         * from sales.
         */
        CAISSE_CLICK_TYPE_REGLEMENT("Type reglement", Ecran.OPERATION_CAISSE),

        CAISSE_FERMETURE_TOGGLE_SIMPLIFIE("Apport simplifié", Ecran.OPERATION_CAISSE),
        CAISSE_FERMETURE_TOGGLE_DETAILLE("Apport détaillé", Ecran.OPERATION_CAISSE),
        CAISSE_FERMETURE_VALIDATE_FOND_CAISSE("Fond de caisse Valider", Ecran.OPERATION_CAISSE),

        CAISSE_OUVERTURE_CLICK_NOUVEAU_FOND_CAISSE("Ajouter des fonds", Ecran.OPERATION_CAISSE),
        CAISSE_OUVERTURE_CLICK_PRELEVER_FOND_CAISSE("Prélever des fonds", Ecran.OPERATION_CAISSE),
        CAISSE_OUVERTURE_CLICK_CONTROLER_FOND_CAISSE("Controler les fonds", Ecran.OPERATION_CAISSE),
        CAISSE_CLICK_CONSULTER_HISTORIQUE_CAISSE("Consulter historique de la caisse", Ecran.OPERATION_CAISSE),
        CAISSE_OUVERTURE_CLICK_MODE_OUVERTURE("Ouvrir le tiroir",Ecran.OPERATION_CAISSE),
        CAISSE_OUVERTURE_CLICK_MODE_FERMETURE("Fermer le tiroir",Ecran.OPERATION_CAISSE),
        CAISSE_OUVERTURE_CLICK_VALIDER("Valider",Ecran.OPERATION_CAISSE),
        CAISSE_OUVERTURE_CLICK_IGNORER("Ignorer",Ecran.OPERATION_CAISSE),
        CAISSE_OUVERTURE_CLICK_NEXT("Next",Ecran.OPERATION_CAISSE),

        CAISSE_APPORT_CLICK_IGNORER("Ignorer", Ecran.OPERATION_CAISSE),
        CAISSE_APPORT_CLICK_VALIDATE("Valider", Ecran.OPERATION_CAISSE),
        CAISSE_CLICK_ADD_MONEY("Ajout", Ecran.OPERATION_CAISSE),
        CAISSE_CLICK_ADD_BILLET("Billet", Ecran.OPERATION_CAISSE),
        CAISSE_CLICK_ADD_PIECE("Pièce", Ecran.OPERATION_CAISSE),
        CAISSE_CHOOSE_APPORT_TYPE("Type d'apport", Ecran.OPERATION_CAISSE),
        CAISSE_VALIDATE_APPORT("Valider cet apport", Ecran.OPERATION_CAISSE),
        CAISSE_CHECK_IMPRESSION("Impression", Ecran.OPERATION_CAISSE),
        CAISSE_CONTROLE_BUTTON("Bouton controle de caisse", Ecran.OPERATION_CAISSE),
        CAISSE_VALIDATE_CONTROLE("Valider ce contrôle", Ecran.OPERATION_CAISSE),
        CAISSE_CLICK_ADD_CHEQUE("Ajout chèque", Ecran.OPERATION_CAISSE),
        CAISSE_CLICK_SCAN_CHEQUE("Scanner chèque", Ecran.OPERATION_CAISSE),
        CAISSE_CLICK_REMOVE_CHEQUE("Suppression chèque", Ecran.OPERATION_CAISSE),
        CAISSE_CLICK_IGNORER("Ignorer cette étape", Ecran.OPERATION_CAISSE),
        CAISSE_CONTROLE_CHEQUE_SELECT_TYPE("Selection de tout les cheques de type", Ecran.OPERATION_CAISSE),
        CAISSE_CONTROLE_CHEQUE_UNSELECT_TYPE("Dé-selection de tout les cheques de type", Ecran.OPERATION_CAISSE),
        CAISSE_CONTROLE_CHEQUE_SELECT_ALL("Tout sélectionner", Ecran.OPERATION_CAISSE),

        CAISSE_CONTROLE_CLICK_MOTIF("Clique sur le bouton motif", Ecran.OPERATION_CAISSE),
        CAISSE_CONTROLE_CLICK_SYNTHESE("Clique sur le bouton Synthèse", Ecran.OPERATION_CAISSE),
        CAISSE_CONTROLE_CLICK_CHANGER_TIROIR_CAISSE("Changer de tiroire caisse", Ecran.OPERATION_CAISSE),
        CAISSE_CONTROLE_CLICK_ANNULER("Annuler", Ecran.OPERATION_CAISSE),
        CAISSE_CONTROLE_CLICK_SYNTESE("Synthese", Ecran.OPERATION_CAISSE),
        CAISSE_CONTROLE_CLICK_TYPE_REGLEMENT("Type reglement", Ecran.OPERATION_CAISSE),

        //POPUP choix prélévement
        POPUP_CHOIX_TYPE_PRELEVEMENT_VALIDATE("Valider", Ecran.OPERATION_CAISSE),
        POPUP_CHOIX_TYPE_PRELEVEMENT_CROSS("Cross", Ecran.OPERATION_CAISSE),

        /* MON COMPTE VENDEUR */
        COMPTE_VENDEUR_CLICK_SAVE_PASSWORD("Enregistrer", Ecran.COMPTE_VENDEUR),
        COMPTE_VENDEUR_SAISIE_NEW_PASSWORD("Saisie du nouveau mot de passe", Ecran.COMPTE_VENDEUR),
        COMPTE_VENDEUR_SAISIE_CONFIRM_PASSWORD("Confirmation du nouveau mot de passe", Ecran.COMPTE_VENDEUR),
        COMPTE_VENDEUR_CLICK_NEW_AVATAR("Selection d'un nouvel avatar", Ecran.COMPTE_VENDEUR),
        COMPTE_VENDEUR_CLICK_MENU("Clique sur un onglet de la page compte vendeur", Ecran.COMPTE_VENDEUR),

        /* CATALOGUE ACTIVITY */
        CATALOGUE_CLICK_AJOUTER_ARTICLE("Ajouter article", Ecran.CATALOGUE),
        CATALOGUE_CLICK_FICHE_ARTICLE("Fiche article", Ecran.CATALOGUE),
        CATALOGUE_RECHERCHE_PRESS_ENTER("Recherche par libellé", Ecran.CATALOGUE),
        CATALOGUE_RECHERCHE_CLICK_CLEAR("Croix recherche", Ecran.CATALOGUE),
        CATALOGUE_CLICK_ARTICLES_PANIER("X articles", Ecran.CATALOGUE),
        CATALOGUE_CLICK_SCANNER("Scanner", Ecran.CATALOGUE),
        CATALOGUE_CLICK_SORT_FILTER("Filtre de tri", Ecran.CATALOGUE),
        CATALOGUE_CLICK_MENU_DROITE("Menu", Ecran.CATALOGUE),
        CATALOGUE_CLICK_TRI("Tri", Ecran.CATALOGUE),
        CATALOGUE_CLICK_NEW_ARTICLE("Nouvel article", Ecran.CATALOGUE),
        CATALOGUE_CLICK_APPLIQUER_FILTRES("Appliquer les filtres", Ecran.CATALOGUE),
        CATALOGUE_CLICK_SUPPRIMER_FILTRES_MARQUES("Supprimer le filtre marque", Ecran.CATALOGUE),
        CATALOGUE_CLICK_APPLIQUER_FILTRES_MARQUES("Appliquer le filtre marque", Ecran.CATALOGUE),
        CATALOGUE_CLICK_FILTRE("Filtre", Ecran.CATALOGUE),
        CATALOGUE_CLICK_CATEGORIE("Categorie", Ecran.CATALOGUE),
        CATALOGUE_TOGGLE_BRAND("Selection marque", Ecran.CATALOGUE),
        CATALOGUE_RECHERCHE_TERME("Recherche d'article avec le terme ", Ecran.CATALOGUE),

        /* CLICKS COMMUNS */
        GLOBAL_CLICK_MENU("Menu", Ecran.MENU),
        /**
         * Global home, back and reboot actions name ACCUEIL, while the menu entries below name
         * MENU. All of them are filtered under GENERAL.
         */
        GLOBAL_CLICK_HOME("Accueil", Ecran.ACCUEIL),
        GLOBAL_CLICK_BACK("Retour", Ecran.ACCUEIL),
        GLOBAL_VALIDATE_REBOOT_APP("Redémarrer l'application", Ecran.ACCUEIL),

        GLOBAL_MENU_CLICK_ENCAISSEMENT("Encaissement", Ecran.MENU),
        GLOBAL_MENU_CLICK_AGENDA("Agenda", Ecran.MENU),
        GLOBAL_MENU_CLICK_RETOUR_ARTICLE("Retour article", Ecran.MENU),
        GLOBAL_MENU_CLICK_CLIENTS("Clients", Ecran.MENU),
        GLOBAL_MENU_CLICK_VENDEUR("Vendeur", Ecran.MENU),

        GLOBAL_MENU_CLICK_CATALOGUE("Catalogue", Ecran.MENU),
        GLOBAL_MENU_CLICK_DOCUMENTS_AVANT_VENTE("Click & collect", Ecran.MENU),
        GLOBAL_MENU_CLICK_DEVIS("Devis", Ecran.MENU),
        GLOBAL_MENU_CLICK_ETAT_CAISSE("Operation de caisse", Ecran.MENU),

        GLOBAL_MENU_CLICK_HISTORIQUE_VENTES("Historique des ventes", Ecran.MENU),
        GLOBAL_MENU_CLICK_HISTORIQUE_COMMANDES("Historique des commandes", Ecran.MENU),
        GLOBAL_MENU_CLICK_HISTORIQUE_BLC("Historique des blc", Ecran.MENU),
        GLOBAL_MENU_CLICK_CREANCES_CLIENTS("Créances clients", Ecran.MENU),
        GLOBAL_MENU_CLICK_HISTO_IMPRESSION("Historique d'impression", Ecran.MENU),

        GLOBAL_MENU_CLICK_STOCKS("Etat des stocks", Ecran.MENU),
        GLOBAL_MENU_CLICK_INVENTAIRES("Inventaires", Ecran.MENU),
        GLOBAL_MENU_CLICK_STATISTIQUES("Statistiques", Ecran.MENU),

        GLOBAL_MENU_CLICK_SAUVEGARDES("Sauvegarde", Ecran.MENU),
        GLOBAL_MENU_CLICK_COMPTE_USER("Mon compte vendeur", Ecran.MENU),
        GLOBAL_MENU_CLICK_CONFIGURATION("Configuration", Ecran.MENU),
        GLOBAL_MENU_CLICK_ASSISTANCE("Assistance", Ecran.MENU),
        GLOBAL_MENU_CLICK_ETAT_SYSTEME("Etat système", Ecran.MENU),
        GLOBAL_MENU_CLICK_MODE_SCO("Mode SCO", Ecran.MENU),
        GLOBAL_MENU_CLICK_DECONNECTION("Deconnection", Ecran.MENU),


        /* ETAT DES STOCKS */
        STOCK_DISPLAY_POS("Afficher les stocks positifs", Ecran.ETAT_DES_STOCKS),
        STOCK_DISPLAY_NEG("Afficher les stocks négatifs", Ecran.ETAT_DES_STOCKS),
        STOCK_DISPLAY_ZERO("Afficher les stocks à 0", Ecran.ETAT_DES_STOCKS),


        /* INVENTAIRE */
        INVENTAIRE_DISPLAY_INIT("Afficher les initialisations", Ecran.INVENTAIRE),
        INVENTAIRE_DISPLAY_AJUSTEMENT("Afficher les ajustements", Ecran.INVENTAIRE),
        INVENTAIRE_DISPLAY_NOUVEl_INVENTAIRE("Nouvel inventaire", Ecran.INVENTAIRE),
        INVENTAIRE_DISPLAY_PARTIEL("Afficher les partiels", Ecran.INVENTAIRE),
        INVENTAIRE_DISPLAY_COMPLETE("Afficher les complets", Ecran.INVENTAIRE),
        INVENTAIRE_DISPLAY_DETAILS("Clique sur la ligne ", Ecran.INVENTAIRE),
        INVENTAIRE_DISPLAY_DETAILS_INVENTAIRE_RETOUR("Retour", Ecran.INVENTAIRE),

        /* INVENTAIRE DE VALIDATION */
        INVENTAIRE_DISPLAY_FOR_VALIDATION("Menu marque et categorie ", Ecran.INVENTAIRE_VALIDATION),

        INVENTAIRE_DISPLAY_FOR_VALIDATION_QNT_LESS("Moins", Ecran.INVENTAIRE_VALIDATION),
        INVENTAIRE_DISPLAY_FOR_VALIDATION_QNT_MORE("Plus", Ecran.INVENTAIRE_VALIDATION),
        INVENTAIRE_DISPLAY_FOR_VALIDATION_VALIDATE("Valider cet inventaire ", Ecran.INVENTAIRE_VALIDATION),
        INVENTAIRE_DISPLAY_FOR_VALIDATION_CANCEL("Annuler", Ecran.INVENTAIRE_VALIDATION),

        INVENTAIRE_DISPLAY_FOR_VALIDATION_SORT_MENU("Trier", Ecran.INVENTAIRE_VALIDATION),
        INVENTAIRE_DISPLAY_FOR_VALIDATION_SORT_BY_BRAND("Trier par marqrue", Ecran.INVENTAIRE_VALIDATION),
        INVENTAIRE_DISPLAY_FOR_VALIDATION_SORT_BY_CATEGORY("Trier par categorie", Ecran.INVENTAIRE_VALIDATION),
        INVENTAIRE_DISPLAY_FOR_VALIDATION_SORT_BY_INSERTION("Trier par ordre d'inseriton ", Ecran.INVENTAIRE_VALIDATION),

        INVENTAIRE_DISPLAY_FOR_VALIDATION_QUANTITY("Quantité", Ecran.INVENTAIRE_VALIDATION),
        INVENTAIRE_DISPLAY_FOR_VALIDATION_CATEGORY("Categorie", Ecran.INVENTAIRE_VALIDATION),
        INVENTAIRE_DISPLAY_FOR_VALIDATION_BRAND("Marque", Ecran.INVENTAIRE_VALIDATION),

        INVENTAIRE_DISPLAY_FOR_VALIDATION_SELECT_BRANDCAT("Selectionner", Ecran.INVENTAIRE_VALIDATION),
        INVENTAIRE_DISPLAY_FOR_VALIDATION_DESELECT_BRANDCAT("Deselectionner", Ecran.INVENTAIRE_VALIDATION),

        INVENTAIRE_DISPLAY_FOR_VALIDATION_ARROW_ARTICLE("fléche de l'article", Ecran.INVENTAIRE_VALIDATION),

        INVENTAIRE_DISPLAY_FOR_VALIDATION_DELETE_ARTICLE("Supression de l'article", Ecran.INVENTAIRE_VALIDATION),
        INVENTAIRE_DISPLAY_FOR_VALIDATION_DETAILS_ARTICLE("details article", Ecran.INVENTAIRE_VALIDATION),
        INVENTAIRE_DISPLAY_FOR_VALIDATION_CLICK_TO_EXPEND_ARTICLE("l'article", Ecran.INVENTAIRE_VALIDATION),
        INVENTAIRE_DISPLAY_FOR_VALIDATION_INVENTAIRE_LINE_QNT("Quantité de l'article", Ecran.INVENTAIRE_VALIDATION),

        /* HISTORIQUE VENTE */
        HISTORIQUE_VENTE_LINE("Ligne", Ecran.HISTORIQUE_VENTE),
        /**
         * Sales history line actions name HISTORIQUE_VENTE, titled Historique des vente, under
         * VENTE.
         */
        HISTORIQUE_VENTE_LINE_ENVOYER("Envoyer", Ecran.HISTORIQUE_VENTE),
        HISTORIQUE_VENTE_LINE_CONSULTER("Consulter", Ecran.HISTORIQUE_VENTE),
        HISTORIQUE_VENTE_LINE_IMPRIMER("Imprimer", Ecran.HISTORIQUE_VENTE),
        HISTORIQUE_VENTE_LINE_RETOUR("Rembourser", Ecran.HISTORIQUE_VENTE),
        HISTORIQUE_VENTE_LINE_PAYER("Payer", Ecran.HISTORIQUE_VENTE),

        HISTORIQUE_VENTE_SYNTHESE_IMPRESSION("Synthèse impression", Ecran.HISTORIQUE_VENTE),
        HISTORIQUE_VENTE_EXPORT_CSV("Export", Ecran.HISTORIQUE_VENTE),
        HISTORIQUE_VENTE_SYNTHESE_PAR("Synthèse par", Ecran.HISTORIQUE_VENTE),
        HISTORIQUE_VENTE_VENDEUR_PAR("Vendeur", Ecran.HISTORIQUE_VENTE),
        HISTORIQUE_VENTE_PERIODE("Période", Ecran.HISTORIQUE_VENTE),
        HISTORIQUE_VENTE_REFERENCE("Référence", Ecran.HISTORIQUE_VENTE),
        HISTORIQUE_VENTE_ASSISTANCE("Assistance vente", Ecran.HISTORIQUE_VENTE),

        /* Ligne d'article */
        ARTICLE_PHOTO("Photo article", Ecran.CONFIG_CATALOGUE),
        /**
         * Article line parts name CONFIG_CATALOGUE, so they carry the Configuration Catalogue
         * title and follow the CONFIGURATION switch.
         */
        ARTICLE_PRIX("Prix article", Ecran.CONFIG_CATALOGUE),
        ARTICLE_BAG("Logo magasin article", Ecran.CONFIG_CATALOGUE),
        ARTICLE_LINE("Ligne article", Ecran.CONFIG_CATALOGUE),

        /**
         * AK basket buttons, and the AK options below, name ACCUEIL_PANIER, so they share the
         * title and switch of the basket toolbar.
         */
        PANIER_AK_NEXT("Suivant", Ecran.ACCUEIL_PANIER),
        PANIER_AK_RECALL("Rappel", Ecran.ACCUEIL_PANIER),
        PANIER_AK_SERVI("Servi", Ecran.ACCUEIL_PANIER),
        PANIER_AK_SEND("Envoyer", Ecran.ACCUEIL_PANIER),

        /* AK OPTION */
        VENTE_OPTION_AK_CHANGER_TABLE("Changer de table", Ecran.ACCUEIL_PANIER),
        VENTE_OPTION_AK_VOIR_TARIFS("Voir les tarifs", Ecran.ACCUEIL_PANIER),
        VENTE_OPTION_AK_TRANSFERER_COMMANDE("Transferer commande", Ecran.ACCUEIL_PANIER),
        VENTE_OPTION_AK_SELECTIONNER_ARTICLE("Sélectionner article", Ecran.ACCUEIL_PANIER),

        /* POPUP EDIT LIGNE ARTICLE */
        POPUP_EDIT_LINE_QUANTITE("Quantité", Ecran.POPUP_EDIT_LINE),
        /**
         * Edit-line fields are meant for logSaisie, so the label appears as the quoted field name,
         * e.g. Saisie "2" dans le champ "Quantité" under Popup Edition ligne d'article.
         */
        POPUP_EDIT_LINE_PRIX("Prix", Ecran.POPUP_EDIT_LINE),
        POPUP_EDIT_LINE_TVA("TVA", Ecran.POPUP_EDIT_LINE),
        POPUP_EDIT_LINE_COMMENTAIRE("Commentaire", Ecran.POPUP_EDIT_LINE),
        POPUP_EDIT_LINE_LIB("Libellé", Ecran.POPUP_EDIT_LINE),
        POPUP_EDIT_LINE_DESIGNATION("Désignation", Ecran.POPUP_EDIT_LINE),
        POPUP_EDIT_LINE_SN("Numéro de série", Ecran.POPUP_EDIT_LINE),
        POPUP_EDIT_LINE_NUM_INDIVIDUEL("Numéro individuel", Ecran.POPUP_EDIT_LINE),
        POPUP_EDIT_LINE_REMARQUE("Remarque", Ecran.POPUP_EDIT_LINE),
        POPUP_EDIT_LINE_VALIDER("Valider", Ecran.POPUP_EDIT_LINE),
        POPUP_EDIT_LINE_ANNULER("Annuler", Ecran.POPUP_EDIT_LINE),
        POPUP_EDIT_LINE_RETOUR("Retour", Ecran.POPUP_EDIT_LINE),

        /* ENTREPRISE ACTIVITY */
        INFO_ENTREPRISE_NOM("Nom de votre entreprise", Ecran.INFORMATION_ENTEPRISE),
        /**
         * Company information fields name INFORMATION_ENTEPRISE, which is filed under GENERAL, not
         * CONFIGURATION.
         */
        INFO_ENTREPRISE_ADRESSE("Adresse", Ecran.INFORMATION_ENTEPRISE),
        INFO_ENTREPRISE_CODE_POSTALE("Code postal", Ecran.INFORMATION_ENTEPRISE),
        INFO_ENTREPRISE_VILLE("Ville", Ecran.INFORMATION_ENTEPRISE),
        INFO_ENTREPRISE_PAYS("Pays", Ecran.INFORMATION_ENTEPRISE),
        INFO_ENTREPRISE_TELEPHONE("Téléphone", Ecran.INFORMATION_ENTEPRISE),
        INFO_ENTREPRISE_EMAIL("Adresse email", Ecran.INFORMATION_ENTEPRISE),
        INFO_ENTREPRISE_SITE_INTERNET("Site internet", Ecran.INFORMATION_ENTEPRISE),

        INFO_ENTREPRISE_SIREN("SIREN", Ecran.INFORMATION_ENTEPRISE),
        INFO_ENTREPRISE_APE("Code APE", Ecran.INFORMATION_ENTEPRISE),
        INFO_ENTREPRISE_NUM_TVA("Numéro de TVA Intracom.", Ecran.INFORMATION_ENTEPRISE),

        INFO_ENTREPRISE_PLUS_TARD("Je le ferai plus tard", Ecran.INFORMATION_ENTEPRISE),
        INFO_ENTREPRISE_VALIDER("Valider", Ecran.INFORMATION_ENTEPRISE),
        INFO_ENTREPRISE_RETOUR("Retour", Ecran.INFORMATION_ENTEPRISE),

        /* FICHE CLIENT */
        FICHE_CLIENT_TYPE("Type", Ecran.FICHE_CLIENT),
        /**
         * Customer sheet fields follow CLIENT. For example, logSaisie(FICHE_CLIENT_VILLE, v), with
         * v rendered as Lyon, gives Ecran : Fiche client > Saisie "Lyon" dans le champ "Ville".
         */
        FICHE_CLIENT_CATEGORIE("Catégorie", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_FORME_JURIDIQUE("Forme juridique", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_RAISON_SOCIALE("Raison sociale", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_SIREN("Siren", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_CIVILITE("Civilité", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_NOM("Nom", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_PRENOM("Prénom", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_DATE_BIRTHDAY("Date de naissance", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_PAYS("Pays", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_CP_VILLE("CP/Ville", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_CP("CP", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_VILLE("Ville", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_ADRESSE_VOIE("Voie", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_ADRESSE("Adresse", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_ADRESSE_NUMERO("Numéro", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_COMPLETMENT_UN("Complément 1", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_COMPLEMENT_DEUX("Complément ", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_MOBILE("Mobile", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_TEL_FIXE("Tel. fixe", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_EMAIL("E-mail", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_OPTIN("Opt-in", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_OPTOUT("Opt-out", Ecran.FICHE_CLIENT),

        FICHE_CLIENT_OPTIN_ADRESSE("Opt-in Adresse", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_OPTIN_TEL("Opt-in Téléphone", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_OPTIN_EMAIL("Opt-in Email", Ecran.FICHE_CLIENT),

        FICHE_CLIENT_NUM_CARTE("N° de carte", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_ADHESION_FID("Adhésion Fid", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_CARTE_DEMAT("Carte démat", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_ACTIV_CONFID("Activer la confidentialité", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_PIECE_IDENTITE("Piece d'identité", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_VALIDER("Valider", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_EDITER("Editer", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_OPTIONS("Options", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_ARCHIVER("Archiver", Ecran.FICHE_CLIENT),
        FICHE_CLIENT_DESARCHIVER("Desarchiver", Ecran.FICHE_CLIENT),

        FIDELITE_FRAGMENT_EDITER_NUMERO("Editer numéro de compte fidélité", Ecran.FICHE_CLIENT),

        /* AVANTAGE CLIENT */
        FICHE_CLIENT_AVANTAGES_CLICK_MODIFIER("Modifier", Ecran.FICHE_CLIENT_AVANTAGES),
        FICHE_CLIENT_AVANTAGES_CLICK_DATE("Editer numéro de compte fidélité", Ecran.FICHE_CLIENT_AVANTAGES),

        /* RECHERCHE CLIENT */
        CLIENT_ANNUAIRE_RECHERCHE_CLIENT("Recherche d'un client",Ecran.CLIENT_ANNUAIRE),
        /**
         * Directory search entries name CLIENT_ANNUAIRE, titled Clients - Annuaire, under CLIENT.
         */
        CLIENT_ANNUAIRE_CLEAR("Clear recherche", Ecran.CLIENT_ANNUAIRE),
        CLIENT_ANNUAIRE_RESULTAT_RECHERCHE_RETOUR("Retour à la recherche", Ecran.CLIENT_ANNUAIRE),
        CLIENT_ANNUAIRE_CARTE_CLIENT("Carte client", Ecran.CLIENT_ANNUAIRE),
        CLIENT_ANNUAIRE_RECHERCHE_AVANCEE("Recherche avancée", Ecran.CLIENT_ANNUAIRE),
        CLIENT_ANNUAIRE_NOUVEAU_CLIENT("Nouveau client", Ecran.CLIENT_ANNUAIRE),
        CLIENT_ANNUAIRE_OPTION("Option", Ecran.CLIENT_ANNUAIRE),
        CLIENT_ANNUAIRE_CLIENT("Client", Ecran.CLIENT_ANNUAIRE),
        CLIENT_ANNUAIRE_FICHE_COMPLETE("Fiche complete", Ecran.CLIENT_ANNUAIRE),

        CLIENT_ANNUAIRE_SELECTIONNER("Selectionner", Ecran.CLIENT_ANNUAIRE),

        CLIENT_ANNUAIRE_RECHERCHE_CLIENT_NOM("Recherche nom", Ecran.CLIENT_ANNUAIRE),
        CLIENT_ANNUAIRE_RECHERCHE_CLIENT_PRENOM("Recherche prenom", Ecran.CLIENT_ANNUAIRE),
        CLIENT_ANNUAIRE_RECHERCHE_CLIENT_EMAIL("Recherche mail", Ecran.CLIENT_ANNUAIRE),
        CLIENT_ANNUAIRE_RECHERCHE_CLIENT_TELEPHONE("Recherche telephone", Ecran.CLIENT_ANNUAIRE),
        CLIENT_ANNUAIRE_RECHERCHE_CLIENT_CODEPOSTAL("Recherche code_postal", Ecran.CLIENT_ANNUAIRE),
        CLIENT_ANNUAIRE_RECHERCHE_CLIENT_VILLE("Recherche ville", Ecran.CLIENT_ANNUAIRE),
        CLIENT_ANNUAIRE_RECHERCHE_CLIENT_NUMERO("Recherche numero", Ecran.CLIENT_ANNUAIRE),

        /* TICKET */
        ENCAISSEMENT_IMPRIMER_TICKET("Imprimer un ticket de caisse", Ecran.ENCAISSEMENT),
        /**
         * Ticket, invoice and receipt actions at checkout name ENCAISSEMENT and follow VENTE, not
         * the IMPRESSION type used by the printing screens.
         */
        ENCAISSEMENT_IMPRIMER_LIASSE("Impression liasse", Ecran.ENCAISSEMENT),
        ENCAISSEMENT_IMPRIMER_TICKET_LIASSE("Imprimer un ticket liasse", Ecran.ENCAISSEMENT),
        ENCAISSEMENT_IMPRIMER_TICKET_SANS_DETAIL("Imprimer un ticket de caisse sans detail", Ecran.ENCAISSEMENT),
        ENCAISSEMENT_IMPRIMER_TICKET_CADEAU("Imprimer un ticket cadeau", Ecran.ENCAISSEMENT),
        ENCAISSEMENT_IMPRIMER_RECU("Imprimer le(s) reçu(s) de paiement", Ecran.ENCAISSEMENT),

        ENCAISSEMENT_GENERER_FACTURE("Générer une facture", Ecran.ENCAISSEMENT),
        ENCAISSEMENT_IMPRIMER_FACTURE("Imprimer une facture", Ecran.ENCAISSEMENT),
        ENCAISSEMENT_ENVOI_TICKET("Envoi du ticket par mail", Ecran.ENCAISSEMENT),
        ENCAISSEMENT_BON_FABRICATION_TICKET("Imprimer un bon de fabrication", Ecran.ENCAISSEMENT),
        ENCAISSEMENT_ENVOI_FACTURE("Envoi d'une facture par mail", Ecran.ENCAISSEMENT),
        ENCAISSEMENT_OPTION_TICKET("Option du ticket de caisse", Ecran.ENCAISSEMENT),
        ENCAISSEMENT_CHANGE_TC("Changer de tiroir caisse",Ecran.ENCAISSEMENT),

        /* CREATION CLIENT RAPIDE */
        CREATION_CLIENT_RAPIDE_NOM("Nom", Ecran.CREATION_CLIENT_RAPIDE),
        /**
         * Quick customer creation fields name CREATION_CLIENT_RAPIDE, under CLIENT.
         */
        CREATION_CLIENT_RAPIDE_PRENOM("Prénom", Ecran.CREATION_CLIENT_RAPIDE),
        CREATION_CLIENT_RAPIDE_TELEPHONE("Téléphone", Ecran.CREATION_CLIENT_RAPIDE),
        CREATION_CLIENT_RAPIDE_EMAIL("Email", Ecran.CREATION_CLIENT_RAPIDE),
        CREATION_CLIENT_RAPIDE_VALIDER("Valider",Ecran.CREATION_CLIENT_RAPIDE),
        CREATION_CLIENT_RETOUR("Retour", Ecran.CREATION_CLIENT_RAPIDE),

        CLIENT_CREATION_CLIENT("Création client", Ecran.CLIENT),
        CLIENT_RETOUR("Retour",Ecran.CLIENT),

        CLIENT_RECHERCHE_CLICK_CLIENT_NEW("Nouveau client", Ecran.RECHERCHE_CLIENT),
        CLIENT_RECHERCHE_CLICK_RETOUR("Retour", Ecran.RECHERCHE_CLIENT),
        CLIENT_RECHERCHE_CLICK_CARD("Carte fidélité", Ecran.RECHERCHE_CLIENT),
        CLIENT_RECHERCHE_CLICK_ETENDRE("Etendre recherche",Ecran.RECHERCHE_CLIENT),

        ACCUEIL_CLIENT_REMOVE("Supprimer le client", Ecran.ACCUEIL_CLIENT),
        ACCUEIL_CLIENT_RETOUR("Retour",Ecran.ACCUEIL_CLIENT),
        ACCUEIL_CLIENT_SAISIE_NOM_PRENOM("Saisie libre du client", Ecran.ACCUEIL_CLIENT),
        ACCUEIL_CLIENT_SAISIE_NOM_PRENOM_VALIDE("Valide", Ecran.ACCUEIL_CLIENT),
        ACCUEIL_CLIENT_RECHERCHE("Recherche d'un client", Ecran.ACCUEIL_CLIENT),
        ACCUEIL_CLIENT_CREATION("Création", Ecran.ACCUEIL_CLIENT),

        POPUP_ACTIVITY_CROSS("Fermer", Ecran.POPUP_ACTIVITY),

        POPUP_INFO_CLIENT_VALIDER("Valider",Ecran.POPUP_INFO_CLIENT),
        POPUP_INFO_CLIENT_NOM("Nom", Ecran.POPUP_INFO_CLIENT),
        POPUP_INFO_CLIENT_PRENOM("Prénom", Ecran.POPUP_INFO_CLIENT),
        POPUP_INFO_CLIENT_NUMERO_PIECE_IDENTITE("Numéro de piece d'identité", Ecran.POPUP_INFO_CLIENT),
        POPUP_INFO_CLIENT_DATE_DELIVRANCE("Date de délivrance", Ecran.POPUP_INFO_CLIENT),
        POPUP_INFO_CLIENT_NUMERO_SECONDE_PIECE_IDENTITE("Numéro de seconde pièce d'identité", Ecran.POPUP_INFO_CLIENT),
        POPUP_INFO_CLIENT_DATE_DEUXIEME_DELIVRANCE("Date de délivrance (2)", Ecran.POPUP_INFO_CLIENT),
        POPUP_INFO_CLIENT_PAYS("Pays", Ecran.POPUP_INFO_CLIENT),
        POPUP_INFO_CLIENT_PIECE_IDENTITE("Pièce d'identité", Ecran.POPUP_INFO_CLIENT),

        /* FICHE ARTICLE */
        FICHE_ARTICLE_MARQUE("Marque",Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_MARQUE_ADD("Ajouter une marque", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_CATEGORIE("Categorie", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_CATEGORIE_ADD("Ajouter une categorie", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_LIBELLE("Valider", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_TVA("TVA appliqué", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_PRIX_TTC("Prix TTC", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_PRIX_HT("Prix HT", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_PRIX_VARIABLE("Le prix de cet article est variable", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_CODE_BARRE("Code à barres", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_REFERENCE_INTERNE("Référence interne", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_DESCRIPTION_ARTICLE("Description de l'article", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_CARACS("Caractéristiques", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_CARACS_ADD("Ajouter caractéristique", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_GESTION_STOOK("Gestion du stock", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_GESTION_TRACABILITE("Gestion de la traçabilité", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_GESTION_DECLINAISON("Gestion des déclinaisons", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_GESTION_PREPARATION("Gestion de preparation", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_GESTION_CARACS_PERSO("Gestion des caractéristiques personnalisable", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_ADD_PHOTO("Ajouter une photo", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_ADD_PHOTO_GALERIE("Ajouter depuis la galerie",Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_REMOVE_PHOTO("Supprimer la photo",Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_FAVORIS("Favoris", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_DECLINAISON("Déclinaison", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_EDITER_MENU("Editer le menu",Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_COMPO_MENU("Définir la composition du menu", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_ZONE_PREPARATION("Zone de préparation", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_ORDRE_SERVICE("Ordre de service", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_RETOUR("Retour", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_VALIDER("Valider", Ecran.FICHE_ARTICLE),
        FICHE_ARTICLE_PRINT("Impression code barre",Ecran.FICHE_ARTICLE),

        /* ARTICLE DECLINE Popup */
        POPUP_ARTICLE_DECLINE_VALIDER("Valider", Ecran.FICHE_ARTICLE),

        /* FICHE COMMANDE */
        FICHE_COMMANDE_MODE_ENLEVEMENT("Mode d'enlevement", Ecran.FICHE_COMMANDE),
        FICHE_COMMANDE_STOCK("Stocke", Ecran.FICHE_COMMANDE),
        FICHE_COMMANDE_NOTE("Information complémentaire", Ecran.FICHE_COMMANDE),
        FICHE_COMMANDE_ADRESSE("Adresse", Ecran.FICHE_COMMANDE),
        FICHE_COMMANDE_CODE_POSTAL("Code postal", Ecran.FICHE_COMMANDE),
        FICHE_COMMANDE_VILLE("Ville", Ecran.FICHE_COMMANDE),
        FICHE_COMMANDE_TELEPHONE("Téléphone", Ecran.FICHE_COMMANDE),
        FICHE_COMMANDE_MODE_TRANSPORT("Mode de transport",Ecran.FICHE_COMMANDE),
        FICHE_COMMANDE_STOCK_DEPART("Stock de départ", Ecran.FICHE_COMMANDE),

        TABLES_AK_TABLES("Table", Ecran.TABLES),
        /**
         * Table and room actions name TABLES, filed under VENTE.
         */
        TABLES_AK_LOCK("Lock", Ecran.TABLES),
        TABLES_AK_SALLES("Salle", Ecran.TABLES),

        AK_NOTE_SHARING_NB_COUVERT("Update nb couvert", Ecran.PARTAGE_DE_NOTES),
        AK_COMMANDES_ACTION("Gestion des commandes", Ecran.CLIENT_ANNUAIRE),

        /* PARTAGE DE NOTES */
        AK_PARTAGE_NOTE_BOUTON_MOINS("Bouton Moins",Ecran.PARTAGE_DE_NOTES),
        /**
         * Bill-splitting buttons name PARTAGE_DE_NOTES under VENTE.
         */
        AK_PARTAGE_NOTE_BOUTON_PLUS("Bouton Plus",Ecran.PARTAGE_DE_NOTES),
        AK_PARTAGE_NOTE_BOUTON_TERMINER("Bouton Terminer",Ecran.PARTAGE_DE_NOTES),
        AK_PARTAGE_NOTE_PART_BOUTON_ENCAISSER("Part - Bouton Encaisser",Ecran.PARTAGE_DE_NOTES),

        /* Retour article */
        RETOUR_ARTICLE_RETOURNER("Retourner", Ecran.HISTORIQUE_VENTE),
        /**
         * The article-return entries name HISTORIQUE_VENTE, so they are titled Historique des
         * vente and filtered under VENTE.
         */
        RETOUR_ARTICLE_RETOURNER_TOUT("Retourner tout", Ecran.HISTORIQUE_VENTE),
        RETOUR_ARTICLE_RETOUR("Retour", Ecran.HISTORIQUE_VENTE),
        RETOUR_ARTICLE_CODE_BARRE("Code barre", Ecran.HISTORIQUE_VENTE),
        RETOUR_ARTICLE_VALIDER("Valider", Ecran.HISTORIQUE_VENTE),
        RETOUR_ARTICLE_SCANNER("Scanner", Ecran.HISTORIQUE_VENTE),

        /* Documents avant ventes  */

        DOCS_AVANT_VENTE_DOC_MENU("Doc menu", Ecran.DOCS_AVANT_VENTE),
        /**
         * Pre-sale document actions name DOCS_AVANT_VENTE under VENTE. The detail-view actions
         * below use DETAILS_DOCS_AVANT_VENTE, which gives them a separate title.
         */
        DOCS_AVANT_VENTE_DOC_STATUS("Doc status", Ecran.DOCS_AVANT_VENTE),
        DOCS_AVANT_VENTE_BARRE_RECHERCHE("Barre de recherche", Ecran.DOCS_AVANT_VENTE),
        DOCS_AVANT_VENTE_SYNTHESE_REGLEMENTS("Synthèse règlements", Ecran.DOCS_AVANT_VENTE),
        DOCS_AVANT_VENTE_GERER("Gérer", Ecran.DOCS_AVANT_VENTE),
        DOCS_AVANT_VENTE_IMPRIMER("Imprimer", Ecran.DOCS_AVANT_VENTE),
        DOCS_AVANT_VENTE_ENVOYER("Envoyer", Ecran.DOCS_AVANT_VENTE),


        /* Details d'un documents avant ventes */
        DETAILS_DOCS_AVANT_VENTE_IMPRIMER("Imprimer", Ecran.DETAILS_DOCS_AVANT_VENTE),
        DETAILS_DOCS_AVANT_VENTE_ANNULER("Refuser/Annuler", Ecran.DETAILS_DOCS_AVANT_VENTE),
        DETAILS_DOCS_AVANT_VENTE_MODIFIER("Modifier", Ecran.DETAILS_DOCS_AVANT_VENTE),
        DETAILS_DOCS_AVANT_VENTE_ACCEPTER("Accepter", Ecran.DETAILS_DOCS_AVANT_VENTE),
        DETAILS_DOCS_AVANT_VENTE_MODIF_ADRESSE("Modifier adresse", Ecran.DETAILS_DOCS_AVANT_VENTE),
        DETAILS_DOCS_AVANT_VENTE_COMPLETER_REGLEMENT("Completer règlement", Ecran.DETAILS_DOCS_AVANT_VENTE),
        DETAILS_DOCS_AVANT_VENTE_PREPARER_LIVRER("Accepter/Préparer/Livrer", Ecran.DETAILS_DOCS_AVANT_VENTE),
        DETAILS_DOCS_AVANT_VENTE_LIVRER("Livrer", Ecran.DETAILS_DOCS_AVANT_VENTE),
        DETAILS_DOCS_AVANT_VENTE_VALIDER_LIVRAISON("Valider livraison", Ecran.DETAILS_DOCS_AVANT_VENTE),
        DETAILS_DOCS_AVANT_VENTE_SCANNER("Scanner", Ecran.DETAILS_DOCS_AVANT_VENTE),
        DETAILS_DOCS_AVANT_VENTE_TRAITER("Traiter", Ecran.DETAILS_DOCS_AVANT_VENTE),
        DETAILS_DOCS_AVANT_VENTE_CLICK_ITEM("item", Ecran.DETAILS_DOCS_AVANT_VENTE),
        DETAILS_DOCS_AVANT_VENTE_REMBOURSER("Rembourser",Ecran.DETAILS_DOCS_AVANT_VENTE),
        DETAILS_DOCS_AVANT_VENTE_CONTENU("Contenu de la commande", Ecran.DETAILS_DOCS_AVANT_VENTE),
        DETAILS_DOCS_AVANT_VENTE_DOCS_ASSOCIES("Documents associés", Ecran.DETAILS_DOCS_AVANT_VENTE),

        /* Accueil docs */
        ACCUEIL_DOCS_CLICK_DOC_ITEM("Document", Ecran.ACCUEIL_DOCS),

        DEVIS_BARRE_RECHERCHE("Barre de recherche", Ecran.DOCS_AVANT_VENTE),

        /* SCO */
        SCO_RECHERCHE_ARTICLE("Barre de recherche", Ecran.SCO),

        /* SCO_FRAGMENT_PRINT */
        SCO_FRAGMENT_PRINT_PRINT("Impression", Ecran.SCO),
        SCO_FRAGMENT_PRINT_SEND("Envoie", Ecran.SCO),

        HORIZONTAL_SELECTOR_CLICK_LEFT("Bouton de gauche", Ecran.HORIZONTAL_SELECTOR_COMPOUND_VIEW),
        /**
         * Horizontal selector arrows name HORIZONTAL_SELECTOR_COMPOUND_VIEW under GENERAL, so the
         * message names the selector, not the screen hosting it.
         */
        HORIZONTAL_SELECTOR_CLICK_RIGHT("Bouton de droite", Ecran.HORIZONTAL_SELECTOR_COMPOUND_VIEW),

        AGENDA_CHANGEMENT_VUE_JOUR_SEMAINE("Changement vue jour/semaine", Ecran.AGENDA),
        AGENDA_CLICK_NOUVEL_EVENEMENT("Ouverture popup nouvel événement", Ecran.AGENDA),
        AGENDA_SCROLL_VUE("Changement de vue via scroll horizontal", Ecran.AGENDA),
        AGENDA_CLICK_OPEN_EVENEMENT_JOUR("Ouverture événémént depuis la vue du jour", Ecran.AGENDA),
        AGENDA_CLICK_OPEN_EVENEMENT_SEMAINE("Ouverture événémént depuis la vue de la semaine", Ecran.AGENDA),
        AGENDA_CLICK_JOUR_VUE_SEMAINE("Ouverture d'un jour depuis la vue semaine", Ecran.AGENDA),
        AGENDA_CALENDRIER_CHANGEMENT_DE_DATE("Click sur une date du calendrier", Ecran.AGENDA),
        AGENDA_CALENDRIER_CHANGEMENT_DE_MOIS("Click ou scroll changement de mois du calendrier", Ecran.AGENDA),
        AGENDA_CLICK_MODIFIER_EVENEMENT("Modificatoin d'un événement", Ecran.AGENDA),
        AGENDA_CLICK_SUPPRIMER_EVENEMENT("Suppression d'un événement", Ecran.AGENDA),
        AGENDA_POPUP_EVENEMENT_DISMISS("Dismiss de la popup de création/modification d'événement", Ecran.AGENDA),
        AGENDA_POPUP_EVENEMENT_VALIDATE("Validation de la popup de création/modification d'événement", Ecran.AGENDA),
        AGENDA_POPUP_EVENEMENT_CLICK_SELECTED_TIME("Heure selectionnée", Ecran.AGENDA),
        AGENDA_POPUP_EVENEMENT_CLICK_SELECTED_DATE("Date selectionnée", Ecran.AGENDA),

        HISTORIQUE_COMMANDE_CLICK_MENU_ENCAISSER_ACCOMPTE("Menu encaisser acompte",Ecran.HISTORIQUE_COMMANDE),
        /**
         * Order history menu entries name HISTORIQUE_COMMANDE, filed under VENTE.
         */
        HISTORIQUE_COMMANDE_CLICK_MENU_RENDRE_ACCOMPTE("Menu rendre acompte", Ecran.HISTORIQUE_COMMANDE),
        HISTORIQUE_COMMANDE_CLICK_MENU_REMBOURSER_COMMANDE("Menu rembourser commande", Ecran.HISTORIQUE_COMMANDE),

        IMPRESSION_BTN_REIMPRIMER("Réimprimer", Ecran.IMPRESSION_TICKET),

        /**
         *    FILTRE DES TICKETS TAB
         */

        IMPRESSION_DES_TICKETS_APPLIQUER_LES_FILTRES("Appliquer les filtres", Ecran.HISTORIQUE_IMPRESSION),
        /**
         * Print history filters name HISTORIQUE_IMPRESSION and follow the IMPRESSION switch.
         */
        IMPRESSION_DES_TICKETS_FILTRE_CHECKED("check", Ecran.HISTORIQUE_IMPRESSION),
        IMPRESSION_DES_TICKETS_PERIODE("Période", Ecran.HISTORIQUE_IMPRESSION),
        IMPRESSION_DES_TICKETS_FILTER_SEARCH("Filtrer la recherche", Ecran.HISTORIQUE_IMPRESSION);


        /**
         * Final, unlike the Ecran fields. Every formatter reads name through getName except the
         * page-opening one.
         */
        private final String name;
        private final Ecran ecran;

        Element(String nameElement, Ecran ecranRef){
            name = nameElement;
            ecran = ecranRef;
        }

        public String getName(){
            return name;
        }

        public Ecran getEcran(){
            return ecran;
        }
    }

    /**
     * Kind of action being logged. Each constant owns one formatter instance, created with the
     * enum and shared by every call, and getMessage only forwards to it. A new kind therefore
     * needs its own GetMessageForMethode class, a constant here and a matching logX shortcut like
     * those further down.
     */
    public enum Methode {
        CLIQUE(new GetMessageForMethodeClique()),
        LONG_CLIQUE(new GetMessageForMethodeLongClique()),
        TOGGLE(new GetMessageForMethodeToggle()),
        OPEN_PAGE(new GetMessageForMethodeOpenPage()),
        SAISIE(new GetMessageForMethodeSaisir())
        ;

        private GetMessageForMethode getMessageForMethode;

        <T extends GetMessageForMethode> Methode(T methodeInterface) {
            // Any GetMessageForMethode implementation is accepted. The type parameter only bounds
            // the argument, and the field keeps it as the interface type.
            getMessageForMethode = methodeInterface;
        }

        /**
         * Forwards element and params unchanged, so null or empty params and null entries are
         * handled by getDisplayableParams inside the formatter. element must be non-null; log
         * checks this before calling.
         */
        public String getMessage(Element element, Object[] params){
            return getMessageForMethode.getMessage(element, params);
        }

    }

    /**
     * Type de Log. Permet de filtrer les logs qui seront affichées
     */
    public enum LogType {
        /**
         * Filtering categories. Their name() strings are the keys under log_types_levels in the
         * LOG_USER_STATE configuration and the log_type value of each JSON record. Renaming a
         * constant orphans its saved level, and the renamed type then takes default_level on the
         * next load. getLogs returns them in this declaration order.
         */
        START, GENERAL, VENTE, CLIENT, CONFIGURATION, GESTION_CATALOGUE, RETOUR_ARTICLE, VENDEUR, TPE, ARTICLE, TIROIR_CAISSE, AGENDA, IMPRESSION;

        /**
         * Computed when the enum is initialised. Every constant here uses the no-argument
         * constructor, so all of them hold the value DebugHolder.isDebugOrStaging returned at that
         * moment, and no code in this class changes it later. Both log methods decide through
         * getState and the level map.
         */
        boolean isActif;

        LogType() {
            isActif = DebugHolder.isDebugOrStaging();
        }

        LogType(boolean actif) {
            isActif = actif;
        }

        public boolean isActif() {
            return isActif;
        }

        /**
         * Overrides toString only. name() still returns the bare constant name, which is what the
         * level map and the JSON records use. This string is the Logcat tag, e.g.
         * LM_USER_LOG_CONFIGURATION.
         */
        public String toString(){
            return LOG_LM + "_" + name();
        }
    };


    /**
     * Formatter contract shared by the Methode constants. The default body joins the label and the
     * parameter text with a space. getDisplayableParams already starts its text with a space when
     * there are parameters and returns an empty string when there are none.
     */
    private interface GetMessageForMethode {
        default String getMessage(Element element, Object[] params) {
            return element.getName() + " " + getDisplayableParams(params);
        }
    }

    private static class GetMessageForMethodeClique implements GetMessageForMethode {
        /**
         * Tap message: the label and the parameters sit inside one pair of quotes, the parameters
         * joined by " / " after a space. With label Encaisser and parameters rendered as 3 and
         * 12.00, the result is Tap sur "Encaisser 3 / 12.00".
         */
        @Override
        public String getMessage(Element element, Object[] params){
            return "Tap sur \"" + element.getName() + getDisplayableParams(params) + "\"";
        }
    }

    private static class GetMessageForMethodeLongClique implements GetMessageForMethode{
        /**
         * Same layout as the tap message with a Long Tap prefix. logLongClick is its only
         * shortcut.
         */
        @Override
        public String getMessage(Element element, Object[] params){
            return "Long Tap sur \"" + element.getName() + getDisplayableParams(params) + "\"";
        }
    }

    private static class GetMessageForMethodeOpenPage implements GetMessageForMethode {
        /**
         * Builds the text from the parameters only, without the element's label, so the element
         * matters here only for its screen title and its LogType. With one parameter rendered as
         * Panier, the text is Ouverture de la page followed by two spaces and Panier. One space
         * ends the literal and the other starts the joined parameters.
         */
        @Override
        public String getMessage(Element element, Object[] params){
            return "Ouverture de la page " + getDisplayableParams(params);
        }
    }

    private static class GetMessageForMethodeSaisir implements GetMessageForMethode {
        /**
         * Passes false so the joined parameters carry no leading space inside the quotes, e.g.
         * Saisie "abc" dans le champ "Nom". With no parameters the quotes stay empty: Saisie ""
         * dans le champ "Nom".
         */
        @Override
        public String getMessage(Element element, Object[] params){
            return "Saisie \"" + getDisplayableParams(params, false) + "\" dans le champ \"" + element.getName() + "\"";
        }
    }

    private static class GetMessageForMethodeToggle implements GetMessageForMethode {
        @Override
        public String getMessage(Element element, Object[] params){
            // The label is always quoted. When params is null or empty, the message stops after
            // the closing quote, with no state appended.
            String message = "Clique sur le toggle \"" + element.getName() + "\"";
            if(params != null && params.length > 0){
                // A Boolean first argument is written as passage à true or passage à false, and
                // any further arguments are dropped. For example,
                // logToggle(CONFIG_TPE_TOGGLE_ACTIVE, false, "x") gives Clique sur le toggle
                // "Actif" passage à false.
                if(params[0] instanceof Boolean){
                    message += " passage à " + (((Boolean) params[0]) ? "true" : "false");
                }
                else {
                    // Any other first argument falls back to the generic list of every parameter,
                    // leading space included, placed after the closing quote.
                    message += getDisplayableParams(params);
                }
            }
            return message;
        }
    }

    /**
     * Index name for this logger, overriding the ELKLogger method. It is the same for every record
     * this class emits.
     */
    @Override
    public String getIndex() {
        return LOG_USER_INDEX;
    }


    /**
     * Delegates to getState, which can trigger the first, lazy load of the level map from
     * configuration.
     */
    private static boolean isActive(LogType type) {
        return getState(type);
    }

    /**
     * Shortcut for log with CLIQUE. The parameters are optional details appended to the label.
     * With none, the message holds just the quoted label.
     */
    public static void logClick(Element element, Object... params){
        log(element, Methode.CLIQUE, params);
    }

    /**
     * Shortcut for log with LONG_CLIQUE, with the same parameter handling as logClick.
     */
    public static void logLongClick(Element element, Object... params){
        log(element, Methode.LONG_CLIQUE, params);
    }

    /**
     * Shortcut for log with SAISIE. The parameters are the typed value or values, printed inside
     * quotes without a leading space and joined by " / " when there are several.
     */
    public static void logSaisie(Element element, Object... params){
        log(element, Methode.SAISIE, params);
    }

    /**
     * Shortcut for log with TOGGLE. Pass the new state as a Boolean first argument to get the
     * passage à true/false wording.
     */
    public static void logToggle(Element element, Object... params){
        log(element, Methode.TOGGLE, params);
    }

    /**
     * Shortcut for log with OPEN_PAGE. The element's label is not printed, so the page name must
     * be passed in the parameters if it should appear.
     */
    public static void logOpenPage(Element element, Object... params){
        log(element, Methode.OPEN_PAGE, params);
    }

    /**
     * Entry point for this class's own Element values. It returns silently for a null element,
     * then checks the type of the element's screen with getState before doing any other work.
     * While a type is disabled, each call costs one map lookup, plus the load on first use. When
     * the type is enabled, the method builds one message, writes it to Logcat and sends a JSON
     * copy through a new Log_User instance.
     */
    public static void log(Element element, Methode methode, Object... params){
        if(element == null){
            return;
        }
        // The type comes from the element's Ecran, not from the element. For example,
        // PANIER_CLICK_ENCAISSER names ACCUEIL_PANIER, which is filed under VENTE, so this call
        // logs only while VENTE has level 1.
        if(isActive(element.getEcran().getType())) {
            // Layout: Vendeur : <full name> => Ecran : <screen title> > <action text>. For
            // PANIER_CLICK_ENCAISSER with no parameters, that gives Vendeur : <full name> => Ecran
            // : Accueil Vente > Tap sur "Encaisser". The seller name is read from VendeurHolder on
            // each call, and only after the type has passed the check.
            String message = "Vendeur : " + VendeurHolder.getCurrentVendeur().getNomComplet() + " => ";
            message += "Ecran : " + element.getEcran().getName() + " > ";
            message += methode.getMessage(element, params);
            // Console copy at INFO level, tagged with the LogType's toString, e.g.
            // LM_USER_LOG_VENTE. generateConsoleLogTrace returns the text unchanged.
            Log.i(element.getEcran().getType().toString(), generateConsoleLogTrace(message));
            // A new instance is created for each entry, because this method is static while trace,
            // inherited from ELKLogger, is an instance method. The record holds log_type and
            // message on top of whatever getLogJson provides.
            new Log_User().trace(generateFileLogTrace(element.getEcran().getType(), message));
        }
    }

    /**
     * Interface implementation for the terminal package's own Element and Methode types. It
     * repeats the steps of the static log but always files the entry under LogType.TPE, whatever
     * screen the element reports, so only the TPE level controls these entries. The screen title
     * and the action text come from that package's types.
     */
    @Override
    public void log(fr.zalritia.tpe.utils.logging.Log_User.Element element, fr.zalritia.tpe.utils.logging.Log_User.Methode methode, Object... params) {
        if(element == null){
            return;
        }
        // Only the TPE level is checked. For example, with TPE at 0 and CONFIGURATION at 1, every
        // call to this method is dropped, even for configuration screens.
        if(isActive(LogType.TPE)) {
            String message = "Vendeur : " + VendeurHolder.getCurrentVendeur().getNomComplet() + " => ";
            message += "Ecran : " + element.getEcran().getName() + " > ";
            message += methode.getMessage(element, params);
            // The tag here is always LM_USER_LOG_TPE, and the JSON record's log_type is always
            // TPE.
            Log.i(LogType.TPE.toString(), generateConsoleLogTrace(message));
            new Log_User().trace(generateFileLogTrace(LogType.TPE, message));
        }
    }

    /**
     * Returns the message unchanged. It keeps the console text as a separate step from the JSON
     * form built by generateFileLogTrace.
     */
    private static String generateConsoleLogTrace(String message) {
        return message;
    }

    /**
     * Builds the record sent to trace. It starts from getLogJson, then sets log_type to the bare
     * LogType name (VENTE, not LM_USER_LOG_VENTE) and message to the full text. JSONObject.put
     * replaces any value already stored under those two keys.
     */
    private static JSONObject generateFileLogTrace(LogType logType, String message) {
        JSONObject fileLog = getLogJson();
        try {
            fileLog.put(TYPE, logType.name());
            fileLog.put(MESSAGE, message);
        } catch (JSONException e) {
            // A JSONException is printed and swallowed, and the object is still returned, possibly
            // missing one or both keys, so this step does not propagate the failure to the log
            // call.
            e.printStackTrace();
        }
        return fileLog;
    }

    /**
     * Variant used for tap, long-tap, toggle and default messages. The result starts with a space
     * when non-empty, so it can follow the label directly.
     */
    private static String getDisplayableParams(Object[] params){
        return getDisplayableParams(params, true);
    }
    /**
     * Renders the parameter array as display text. A null or empty array gives an empty string.
     * Otherwise each entry becomes a string: null entries become the word null, and the others go
     * through GetterUtil.getString with error passed as the second argument. The pieces are then
     * joined with " / ". For {a, null}, with a rendered as A, the result is " A / null", or "A /
     * null" when isCLicks is false.
     */
    private static String getDisplayableParams(Object[] params, boolean isCLicks){
        String text = "";
        if(params != null && params.length != 0) {
            List<String> builder = new ArrayList<>();
            for (Object param : params) {
                // Null entries are written out, so their place in the list stays visible: {null,
                // b} with b rendered as x gives null / x.
                if(param == null) {
                    builder.add("null");
                }
                else {
                    builder.add(GetterUtil.getString(param, "error"));
                }
            }
            // StringUtils.join places the separator only between elements, so a single parameter
            // yields no separator at all.
            text = (isCLicks ? " " : "") + StringUtils.join(builder, " / ");
        }
        return text;
    }

    /**
     * Level per LogType name, kept in memory. It stays null until the first getLogState call or a
     * resetLogState. After that it holds one entry for each LogType whose level could be read.
     * Every log call shares it, and setState both edits it and writes it back to configuration.
     */
    private static HashMap<String, Integer> logState = null;
    /**
     * Drops the current map and rebuilds it from the LOG_USER_STATE variable, so a change to that
     * configuration takes effect without a restart. For example,
     * {"default_level":1,"log_types_levels":{"VENTE":0,"AGENDA":2}} gives VENTE 0, AGENDA 2 and 1
     * for the other eleven types, so getState is false only for VENTE and AGENDA.
     */
    public static void resetLogState(){
        logState = new HashMap<>();
        JSONObject config = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.LOG_USER_STATE);
        // Level for every type not listed under log_types_levels. 1 is passed as the default, so
        // unlisted types are active when the configuration has no default_level.
        int defaultLevel = GetterUtil.getInt(config, "default_level", 1);
        // Per-type overrides keyed by the exact LogType name. A key that is not an exact constant
        // name, such as lowercase vente, is never looked up and so has no effect.
        JSONObject logTypesLevel = GetterUtil.getJson(config, "log_types_levels");
        for (LogType logType: LogType.values()) {
            try {
                // has and get look up the exact name() string. The stored value goes through
                // GetterUtil.getInt, so the map holds one Integer per type that succeeds.
                logState.put(logType.name(), logTypesLevel.has(logType.name()) ? GetterUtil.getInt(logTypesLevel.get(logType.name())) : defaultLevel);
            } catch (JSONException e) {
                // On a JSONException the type is skipped rather than given the default, so
                // getState later reports it inactive because its key is absent.
                e.printStackTrace();
            }
        }
    }
    /**
     * Builds the map on first use with the same steps as resetLogState. Later calls return the
     * shared instance without rereading configuration, so a change made to LOG_USER_STATE outside
     * setState is seen only after resetLogState.
     */
    private static HashMap<String, Integer> getLogState(){
        // Only a null map triggers a load. A map that ends up empty because every type failed is
        // kept as it is and not rebuilt.
        if(logState == null){
            logState = new HashMap<>();
            JSONObject config = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.LOG_USER_STATE);
            int defaultLevel = GetterUtil.getInt(config, "default_level", 1);
            JSONObject logTypesLevel = GetterUtil.getJson(config, "log_types_levels");
            for (LogType logType : LogType.values()) {
                try {
                    logState.put(logType.name(), logTypesLevel.has(logType.name()) ? GetterUtil.getInt(logTypesLevel.get(logType.name())) : defaultLevel);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return logState;
    }

    // Un type est actif uniquement si son niveau vaut 1
    public static boolean getState(@Nonnull LogType logType){
        // Forces the lazy load if needed. A type missing from the map, which happens when reading
        // its level failed, counts as inactive rather than falling back to default_level.
        HashMap<String, Integer> states = getLogState();
        // The map's Integer is unboxed for the comparison, so levels such as 0, 2 or -1 all mean
        // off.
        return states != null && states.containsKey(logType.name()) && states.get(logType.name()) == 1;
    }

    /**
     * Switches one type on (level 1) or off (level 0) in the shared map, loading the map first if
     * needed, then saves the whole map. The next log call sees the change at once, and it is also
     * written to configuration. For example, after the load shown for resetLogState,
     * setState(AGENDA, true) turns AGENDA from 2 into 1 and saves every type's current level,
     * VENTE still at 0.
     */
    public static void setState(@Nonnull LogType logType, boolean active){
        HashMap<String, Integer> states = getLogState();
        states.put(logType.name(), active ? 1 : 0);
        // Saved right after each change. The map in memory is not reread, so it stays the working
        // copy for later calls.
        saveLogState();
    }

    /**
     * Only setState calls this, after getLogState has run, so logState is non-null here.
     */
    private static void saveLogState(){
        // Saves the whole in-memory map under log_types_levels with one key per LogType name and
        // the level as value, e.g. {"log_types_levels":{"START":1,"VENTE":0,...}}. The object
        // holds no default_level key.
        JSONObject config = new JSONObject();
        try {
            // new JSONObject(Map) copies each entry into the JSON object, so later edits to the
            // map do not alter the object being saved.
            config.put("log_types_levels", new JSONObject(logState));
        } catch (JSONException e) {
            // On failure the exception is printed, and an object without log_types_levels is still
            // saved.
            e.printStackTrace();
        }
        // Writes to the same configuration variable that resetLogState and the first getLogState
        // read.
        MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.LOG_USER_STATE, config);
    }

    /**
     * All LogType constants in declaration order, START first and IMPRESSION last. Arrays.asList
     * gives a fixed-size list over a fresh array from values(): add and remove throw
     * UnsupportedOperationException, and set changes only this list.
     */
    public static List<LogType> getLogs(){
        return Arrays.asList(LogType.values());
    }

}
