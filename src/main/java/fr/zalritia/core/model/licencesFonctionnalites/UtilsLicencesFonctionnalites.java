/*
 * Writes the value column of the licences_fonctionnalites table so that each feature key and limit
 * matches the tier of the current licence. The public entry points take the database from the
 * DatabaseMaster singleton and then call private helpers in a fixed order. The set helpers write 1
 * to the flags they enable, plus that tier's limits. The reset helpers write 0 to flags, and the
 * starter reset also writes the lowest limits. Several keys, such as limit.nb_articles, are
 * written by more than one helper, so the last helper called decides the stored value. Every
 * helper issues plain UPDATE statements, so a key with no existing row is skipped rather than
 * inserted.
 */
package fr.zalritia.core.model.licencesFonctionnalites;

import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.database.DatabaseMaster;

/**
 * Holds only static methods and no fields; every call reads and writes the shared database
 * directly.
 */
public class UtilsLicencesFonctionnalites {

    /**
     * Applies the current licence's tiers cumulatively: a tier turns on its own keys and those of
     * each lower tier. When resetAll is false, keys of higher tiers keep whatever value they
     * already hold. For example, moving from a plus licence to a starter one with resetAll false
     * leaves the plus flags at 1. A licence value matching none of the cases changes nothing,
     * since the switch has no default branch.
     */
    public static void setFoncionnalitesDependingOnLicence(boolean resetAll){
        SQLiteDatabase db = DatabaseMaster.getInstance().getDatabase();
        // Switching on an enum throws NullPointerException if getLicense returns null, before any
        // statement runs.
        switch (RoverCashLicense.getInstance().getLicense()){
            // Lowest tier: no set helper runs, so with resetAll false the table is left exactly as
            // it was.
            case decouverte:
                // All three resets run. Starter flags go to 0, vendeur.nombre_max goes to 1, and
                // the starter limits drop to 100 and 2500.
                if(resetAll) {
                    resetLicencesFonctionnalitesStarter(db);
                    resetLicencesFonctionnalitesStandard(db);
                    resetLicencesFonctionnalitesPlus(db);
                }
                break;
            case ak_starter:
            case rc_starter:
                UtilsLicencesFonctionnalites.setLicencesFonctionnalitesStarter(db);
                // The resets run after the starter set, so for any key both helpers list, the
                // reset's 0 is the value that remains.
                if(resetAll) {
                    resetLicencesFonctionnalitesStandard(db);
                    resetLicencesFonctionnalitesPlus(db);
                }
                break;
            case ak_standard:
            case rc_standard:
            case oem:
                // Order matters here: starter writes 1000 to limit.nb_articles and
                // limit.nb_clients, then standard overwrites both with 10000, which is what
                // remains for these licences.
                UtilsLicencesFonctionnalites.setLicencesFonctionnalitesStarter(db);
                UtilsLicencesFonctionnalites.setLicencesFonctionnalitesStandard(db);
                // Only the plus tier sits above these licences, so it is the only one reset.
                if(resetAll) {
                    resetLicencesFonctionnalitesPlus(db);
                }
                break;
            case ak_plus:
            case rc_plus:
                // Trace of limit.nb_articles for these licences: 1000 from starter, 10000 from
                // standard, then 0 from plus, so the stored value ends at 0. No reset is needed
                // because every tier is applied.
                UtilsLicencesFonctionnalites.setLicencesFonctionnalitesStarter(db);
                UtilsLicencesFonctionnalites.setLicencesFonctionnalitesStandard(db);
                UtilsLicencesFonctionnalites.setLicencesFonctionnalitesPlus(db);
                break;
        }

    }

    /**
     * Writes the same values as the plus branch above without consulting the licence, ending with
     * limit.nb_articles and limit.nb_clients at 0. No reset runs, so it only ever sets.
     */
    public static void setFonctionnalitesMax(){
        SQLiteDatabase db = DatabaseMaster.getInstance().getDatabase();
        UtilsLicencesFonctionnalites.setLicencesFonctionnalitesStarter(db);
        UtilsLicencesFonctionnalites.setLicencesFonctionnalitesStandard(db);
        UtilsLicencesFonctionnalites.setLicencesFonctionnalitesPlus(db);

    }



    /**
     * Restores the starter keys to their values for a licence without that tier: flags at 0,
     * vendeur.nombre_max at 1, and fixed limits. The four statements touch disjoint keys, so their
     * order does not change the result.
     */
    private static void resetLicencesFonctionnalitesStarter(SQLiteDatabase db) {
        String sql =  "UPDATE licences_fonctionnalites SET valeur = 0 WHERE " +
                "ref_licence_fonctionnalite = 'vente.mise_en_attente' OR " +
                "ref_licence_fonctionnalite = 'vente.code_remise' OR " +
                "ref_licence_fonctionnalite = 'ticket.demat_mail' OR " +
                "ref_licence_fonctionnalite = 'vendeur.auth_badge' OR " +
                "ref_licence_fonctionnalite = 'stats.mobile_rapport' OR " +
                "ref_licence_fonctionnalite = 'stats.export_compta' OR " +
                "ref_licence_fonctionnalite = 'caisse.ouverture_fermeture' OR " +
                "ref_licence_fonctionnalite = 'materiel.afficheur_client'";
        // execSQL runs one statement and returns nothing, so the number of matched rows is not
        // checked. An SQL error surfaces as an exception, and earlier statements in the method
        // stay applied unless a caller's transaction rolls them back.
        db.execSQL(sql);

        sql =  "UPDATE licences_fonctionnalites SET valeur = 1 WHERE " +
                "ref_licence_fonctionnalite = 'vendeur.nombre_max'";
        db.execSQL(sql);

        // limit.nb_ventes_mois gets the same 100 as the article and client limits here, while
        // setLicencesFonctionnalitesStarter writes 0 to it and to limit.nb_ventes_total.
        sql =  "UPDATE licences_fonctionnalites SET valeur = 100 WHERE " +
                "ref_licence_fonctionnalite = 'limit.nb_articles' OR " +
                "ref_licence_fonctionnalite = 'limit.nb_clients' OR " +
                "ref_licence_fonctionnalite = 'limit.nb_ventes_mois'";
        db.execSQL(sql);

        // limit.nb_ventes_total gets 2500 only here; every other helper that lists it writes 0.
        sql =  "UPDATE licences_fonctionnalites SET valeur = 2500 WHERE " +
                "ref_licence_fonctionnalite = 'limit.nb_ventes_total'";
        db.execSQL(sql);

    }

    /**
     * Writes 0 to every flag of the standard tier in one statement. No limits are touched, so
     * limit.nb_articles and limit.nb_clients keep whatever value they already hold.
     */
    private static void resetLicencesFonctionnalitesStandard(SQLiteDatabase db) {
        String sql =  "UPDATE licences_fonctionnalites SET valeur = 0 WHERE " +
                "ref_licence_fonctionnalite = 'vente.produit_offert' OR " +
                "ref_licence_fonctionnalite = 'ticket.sans_prix' OR " +
                "ref_licence_fonctionnalite = 'ticket.personnalisation' OR " +
                "ref_licence_fonctionnalite = 'retour.depuis_ticket' OR " +
                "ref_licence_fonctionnalite = 'retour.controle' OR " +
                "ref_licence_fonctionnalite = 'marketing.fidelite' OR " +
                "ref_licence_fonctionnalite = 'marketing.fidelite_personnalise' OR " +
                "ref_licence_fonctionnalite = 'marketing.am' OR " +
                "ref_licence_fonctionnalite = 'catalogue.caracs' OR " +
                "ref_licence_fonctionnalite = 'catalogue.declinaisons' OR " +
                "ref_licence_fonctionnalite = 'catalogue.compo_simples' OR " +
                "ref_licence_fonctionnalite = 'catalogue.effets_liaisons' OR " +
                "ref_licence_fonctionnalite = 'catalogue.tracabilite' OR " +
                "ref_licence_fonctionnalite = 'catalogue.pj' OR " +
                "ref_licence_fonctionnalite = 'tarif.prix_avances_poids' OR " +
                "ref_licence_fonctionnalite = 'tarif.multi_tarifs' OR " +
                "ref_licence_fonctionnalite = 'tarifs.promotions' OR " +
                "ref_licence_fonctionnalite = 'stock.gestion_stock' OR " +
                "ref_licence_fonctionnalite = 'stock.ajustement_stock' OR " +
                "ref_licence_fonctionnalite = 'stock.gestion_inventaires' OR " +
                "ref_licence_fonctionnalite = 'clients.categories' OR " +
                "ref_licence_fonctionnalite = 'clients.optin' OR " +
                "ref_licence_fonctionnalite = 'vendeur.deconnexion_auto' OR " +
                "ref_licence_fonctionnalite = 'vendeur.assignation' OR " +
                "ref_licence_fonctionnalite = 'vendeur.assignation_lignes' OR " +
                "ref_licence_fonctionnalite = 'vendeur.permissions_simples' OR " +
                "ref_licence_fonctionnalite = 'stats.details' OR " +
                "ref_licence_fonctionnalite = 'stats.comparaison' OR " +
                "ref_licence_fonctionnalite = 'stats.requeteur_vente' OR " +
                "ref_licence_fonctionnalite = 'caisse.gestion_avancee_controle' OR " +
                "ref_licence_fonctionnalite = 'encaissement.tpe' OR " +
                "ref_licence_fonctionnalite = 'materiel.afficheur_message' OR " +
                "ref_licence_fonctionnalite = 'materiel.balance' OR " +
                "ref_licence_fonctionnalite = 'vente.a_table'";
        db.execSQL(sql);

    }

    /**
     * Writes 0 to every flag of the plus tier. Its key list also includes vente.code_remise, which
     * the starter helpers write too, so when both run the later call decides that key.
     */
    private static void resetLicencesFonctionnalitesPlus(SQLiteDatabase db) {
        String sql =  "UPDATE licences_fonctionnalites SET valeur = 0 WHERE " +
                "ref_licence_fonctionnalite = 'vente.code_remise' OR " +
                "ref_licence_fonctionnalite = 'vente.motifs_abandon' OR " +
                "ref_licence_fonctionnalite = 'vente.transfert_panier' OR " +
                "ref_licence_fonctionnalite = 'retour.motifs' OR " +
                "ref_licence_fonctionnalite = 'encaissement.multi_devise' OR " +
                "ref_licence_fonctionnalite = 'paiement.securite_minmax' OR " +
                "ref_licence_fonctionnalite = 'paiement.remboursement_initial' OR " +
                "ref_licence_fonctionnalite = 'marketing.am_avancee' OR " +
                "ref_licence_fonctionnalite = 'catalogue.article_inconnu' OR " +
                "ref_licence_fonctionnalite = 'catalogue.personnalisation' OR " +
                "ref_licence_fonctionnalite = 'catalogue.compo_avancees' OR " +
                "ref_licence_fonctionnalite = 'catalogue.epc_rfid' OR " +
                "ref_licence_fonctionnalite = 'catalogue.avis_clients' OR " +
                "ref_licence_fonctionnalite = 'stock.date_reappro' OR " +
                "ref_licence_fonctionnalite = 'clients.caracs' OR " +
                "ref_licence_fonctionnalite = 'clients.aide_saisie' OR " +
                "ref_licence_fonctionnalite = 'vendeur.permissions_avancees' OR " +
                "ref_licence_fonctionnalite = 'vendeur.historique_actions' OR " +
                "ref_licence_fonctionnalite = 'stats.objectifs' OR " +
                "ref_licence_fonctionnalite = 'materiel.imprimante_cheque' OR " +
                "ref_licence_fonctionnalite = 'materiel.scanner_rfid_panier' OR " +
                "ref_licence_fonctionnalite = 'materiel.portique_rfid' OR " +
                "ref_licence_fonctionnalite = 'materiel.supervision_centrale' OR " +
                "ref_licence_fonctionnalite = 'devis.gestion_devis_enregistrement' OR " +
                "ref_licence_fonctionnalite = 'cdc.gestion_cdc_enregistrement' OR " +
                "ref_licence_fonctionnalite = 'cdc.click_n_collect_livraison' OR " +
                "ref_licence_fonctionnalite = 'si.ext_catalogue' OR " +
                "ref_licence_fonctionnalite = 'si.ext_clients' OR " +
                "ref_licence_fonctionnalite = 'si.ext_controle_retour' OR " +
                "ref_licence_fonctionnalite = 'si.ext_fidelite' OR " +
                "ref_licence_fonctionnalite = 'si.ext_users' OR " +
                "ref_licence_fonctionnalite = 'si.ext_sso' OR " +
                "ref_licence_fonctionnalite = 'vente.commandes'";
        db.execSQL(sql);

    }

    /**
     * Enables the starter flags and sets the starter limits. It is called first in every branch
     * that sets tiers, so the standard and plus helpers can overwrite the limit keys after it.
     */
    private static void setLicencesFonctionnalitesStarter(SQLiteDatabase db) {
        String sql =  "UPDATE licences_fonctionnalites SET valeur = 1 WHERE " +
                "ref_licence_fonctionnalite = 'vente.mise_en_attente' OR " +
                "ref_licence_fonctionnalite = 'vente.code_remise' OR " +
                "ref_licence_fonctionnalite = 'ticket.demat_mail' OR " +
                "ref_licence_fonctionnalite = 'vendeur.auth_badge' OR " +
                "ref_licence_fonctionnalite = 'stats.mobile_rapport' OR " +
                "ref_licence_fonctionnalite = 'stats.export_compta' OR " +
                "ref_licence_fonctionnalite = 'caisse.ouverture_fermeture' OR " +
                "ref_licence_fonctionnalite = 'materiel.afficheur_client'";
        db.execSQL(sql);

        // vendeur.nombre_max is set to 3 here. setLicencesFonctionnalitesStandard also lists this
        // key and writes 1 to it, and it runs after this helper in every caller that calls both.
        sql =  "UPDATE licences_fonctionnalites SET valeur = 3 WHERE " +
                "ref_licence_fonctionnalite = 'vendeur.nombre_max'";
        db.execSQL(sql);

        sql =  "UPDATE licences_fonctionnalites SET valeur = 1000 WHERE " +
                "ref_licence_fonctionnalite = 'limit.nb_articles' OR " +
                "ref_licence_fonctionnalite = 'limit.nb_clients'";
        db.execSQL(sql);

        // The two sales limits get 0 here, where the reset helper writes 100 and 2500. No higher
        // tier writes these two keys again, so this value stays for starter, standard and plus
        // licences.
        sql =  "UPDATE licences_fonctionnalites SET valeur = 0 WHERE " +
                "ref_licence_fonctionnalite = 'limit.nb_ventes_mois' OR " +
                "ref_licence_fonctionnalite = 'limit.nb_ventes_total'";
        db.execSQL(sql);
    }

    /**
     * Enables the standard flags with value 1 and raises the article and client limits. Callers
     * run it after the starter helper so its limits replace the starter ones.
     */
    private static void setLicencesFonctionnalitesStandard(SQLiteDatabase db) {
        String sql =  "UPDATE licences_fonctionnalites SET valeur = 1 WHERE " +
                "ref_licence_fonctionnalite = 'vente.produit_offert' OR " +
                "ref_licence_fonctionnalite = 'ticket.sans_prix' OR " +
                "ref_licence_fonctionnalite = 'ticket.personnalisation' OR " +
                "ref_licence_fonctionnalite = 'retour.depuis_ticket' OR " +
                "ref_licence_fonctionnalite = 'retour.controle' OR " +
                "ref_licence_fonctionnalite = 'marketing.fidelite' OR " +
                "ref_licence_fonctionnalite = 'marketing.fidelite_personnalise' OR " +
                "ref_licence_fonctionnalite = 'marketing.am' OR " +
                "ref_licence_fonctionnalite = 'catalogue.caracs' OR " +
                "ref_licence_fonctionnalite = 'catalogue.compo_simples' OR " +
                "ref_licence_fonctionnalite = 'catalogue.effets_liaisons' OR " +
                "ref_licence_fonctionnalite = 'catalogue.tracabilite' OR " +
                "ref_licence_fonctionnalite = 'catalogue.pj' OR " +
                "ref_licence_fonctionnalite = 'tarif.prix_avances_poids' OR " +
                "ref_licence_fonctionnalite = 'tarif.multi_tarifs' OR " +
                "ref_licence_fonctionnalite = 'tarifs.promotions' OR " +
                "ref_licence_fonctionnalite = 'stock.gestion_stock' OR " +
                "ref_licence_fonctionnalite = 'stock.ajustement_stock' OR " +
                "ref_licence_fonctionnalite = 'stock.gestion_inventaires' OR " +
                "ref_licence_fonctionnalite = 'clients.categories' OR " +
                "ref_licence_fonctionnalite = 'clients.optin' OR " +
                "ref_licence_fonctionnalite = 'vendeur.nombre_max' OR " +
                "ref_licence_fonctionnalite = 'vendeur.deconnexion_auto' OR " +
                "ref_licence_fonctionnalite = 'vendeur.assignation' OR " +
                "ref_licence_fonctionnalite = 'vendeur.assignation_lignes' OR " +
                "ref_licence_fonctionnalite = 'vendeur.permissions_simples' OR " +
                "ref_licence_fonctionnalite = 'stats.details' OR " +
                "ref_licence_fonctionnalite = 'stats.comparaison' OR " +
                "ref_licence_fonctionnalite = 'stats.requeteur_vente' OR " +
                "ref_licence_fonctionnalite = 'caisse.gestion_avancee_controle' OR " +
                "ref_licence_fonctionnalite = 'encaissement.tpe' OR " +
                "ref_licence_fonctionnalite = 'materiel.afficheur_message' OR " +
                "ref_licence_fonctionnalite = 'materiel.balance' OR " +
                "ref_licence_fonctionnalite = 'vente.a_table'";
        db.execSQL(sql);

        // 10000 replaces the 1000 written by the starter helper. For a plus licence it is then
        // replaced by 0 in setLicencesFonctionnalitesPlus.
        sql =  "UPDATE licences_fonctionnalites SET valeur = 10000 WHERE " +
                "ref_licence_fonctionnalite = 'limit.nb_articles' OR " +
                "ref_licence_fonctionnalite = 'limit.nb_clients'";
        db.execSQL(sql);
    }

    /**
     * Enables the plus flags, including vente.code_remise again, and writes 0 to the article and
     * client limits as its final step.
     */
    private static void setLicencesFonctionnalitesPlus(SQLiteDatabase db) {
        String sql =  "UPDATE licences_fonctionnalites SET valeur = 1 WHERE " +
                "ref_licence_fonctionnalite = 'vente.code_remise' OR " +
                "ref_licence_fonctionnalite = 'vente.motifs_abandon' OR " +
                "ref_licence_fonctionnalite = 'vente.transfert_panier' OR " +
                "ref_licence_fonctionnalite = 'retour.motifs' OR " +
                "ref_licence_fonctionnalite = 'encaissement.multi_devise' OR " +
                "ref_licence_fonctionnalite = 'paiement.securite_minmax' OR " +
                "ref_licence_fonctionnalite = 'paiement.remboursement_initial' OR " +
                "ref_licence_fonctionnalite = 'marketing.am_avancee' OR " +
                "ref_licence_fonctionnalite = 'catalogue.article_inconnu' OR " +
                "ref_licence_fonctionnalite = 'catalogue.compo_avancees' OR " +
                "ref_licence_fonctionnalite = 'catalogue.epc_rfid' OR " +
                "ref_licence_fonctionnalite = 'catalogue.avis_clients' OR " +
                "ref_licence_fonctionnalite = 'stock.date_reappro' OR " +
                "ref_licence_fonctionnalite = 'clients.caracs' OR " +
                "ref_licence_fonctionnalite = 'clients.aide_saisie' OR " +
                "ref_licence_fonctionnalite = 'vendeur.permissions_avancees' OR " +
                "ref_licence_fonctionnalite = 'vendeur.historique_actions' OR " +
                "ref_licence_fonctionnalite = 'stats.objectifs' OR " +
                "ref_licence_fonctionnalite = 'materiel.imprimante_cheque' OR " +
                "ref_licence_fonctionnalite = 'materiel.scanner_rfid_panier' OR " +
                "ref_licence_fonctionnalite = 'materiel.portique_rfid' OR " +
                "ref_licence_fonctionnalite = 'materiel.supervision_centrale' OR " +
                "ref_licence_fonctionnalite = 'devis.gestion_devis_enregistrement' OR " +
                "ref_licence_fonctionnalite = 'cdc.gestion_cdc_enregistrement' OR " +
                "ref_licence_fonctionnalite = 'cdc.click_n_collect_livraison' OR " +
                "ref_licence_fonctionnalite = 'si.ext_catalogue' OR " +
                "ref_licence_fonctionnalite = 'si.ext_clients' OR " +
                "ref_licence_fonctionnalite = 'si.ext_controle_retour' OR " +
                "ref_licence_fonctionnalite = 'si.ext_fidelite' OR " +
                "ref_licence_fonctionnalite = 'si.ext_users' OR " +
                "ref_licence_fonctionnalite = 'si.ext_sso' OR " +
                "ref_licence_fonctionnalite = 'vente.commandes'";
        db.execSQL(sql);

        // This runs last in both the plus branch and setFonctionnalitesMax, so 0 is the value
        // those paths leave for limit.nb_articles and limit.nb_clients. What 0 means is decided by
        // the code that reads these keys.
        sql =  "UPDATE licences_fonctionnalites SET valeur = 0 WHERE " +
                "ref_licence_fonctionnalite = 'limit.nb_articles' OR " +
                "ref_licence_fonctionnalite = 'limit.nb_clients'";
        db.execSQL(sql);
    }
}
