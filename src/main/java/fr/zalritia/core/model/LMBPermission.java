/*
 * Maps rows of the permissions table to model objects and pairs them with a fixed enum catalogue
 * of permission references. Each enum constant carries a label resource, a display category, a
 * value type, a default value and a minimum licence. Lookups go through UIFront, either by id, as
 * the full list, or by the ref_permission column. The enum's get() passes its constant name as
 * that reference, so constant names must match stored ref_permission values, and isBigDecimal
 * resolves a row's reference back to a constant to read its type. The enum also converts
 * permission lists to and from JSON arrays of objects keyed "perm_col_name".
 */
package fr.zalritia.core.model;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.RoverCashLicense.Licences;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.remise.VenteCodeRemise;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A row keyed by id_permission whose column values live in the base class's data map and are read
 * through getDataAsString.
 */
public class LMBPermission extends LMBMetaModel implements Parcelable {

    public static final String SQL_TABLE = "permissions";
    public static final String PRIMARY = "id_permission";

    public static final String LIB = "lib";
    public static final String DESCRIPTION = "description";
    public static final String REF_PERMISSION = "ref_permission";

    public LMBPermission() {
    }

    /**
     * Wraps an existing column map, such as one loaded by UIFront, without adding or checking any
     * columns.
     */
    public LMBPermission(HashMap<String, Object> data) {
        super(data);
    }

    public static List<LMBPermission> getAllPermission() {
        return UIFront.getListOf(LMBPermission.class);
    }

    public static LMBPermission getPermissionById(Long id) {
        return UIFront.getById(LMBPermission.class, id);
    }

    /**
     * Finds the single row whose ref_permission equals the given name, or returns null.
     */
    @Nullable
    public static LMBPermission getPermissionByName(String name) {
        // A null, empty or whitespace-only name returns null before any query runs, and nothing is
        // logged.
        if (StringUtils.isBlank(name)) return null;
        // sqlEscapeString wraps the name in single quotes and doubles any quotes inside it, so it
        // can be joined into the condition as a SQL string literal.
        String escapedName = DatabaseUtils.sqlEscapeString(name);
        LMBPermission p = UIFront.get(LMBPermission.class, LMBPermission.REF_PERMISSION + " = " + escapedName);
        // A missing row is logged as a warning on the seller log channel, and null is still
        // returned to the caller.
        if (p == null) {
            Log_Dev.vendeur.w(LMBPermission.class, "getPermissionByName", "Permission inexistante : " + name, false);
        }
        return p;
    }

    public enum PermSpeGL {
        SPEC_CCM_ALLOW_VIEW_COMMANDE
    }

    /**
     * Display groups for permissions, each holding a string resource id for its label and an ordre
     * value that runs from 0 to 12 in declaration order.
     */
    public enum PermissionCategory {
        GENERAL(R.string.general, 0),
        TERMINAUX(R.string.terminaux, 1),
        ARTICLES_CLIENTS(R.string.articles_clients, 2),
        EDITION_LIGNE_ARTICLE(R.string.edition_ligne_article, 3),
        REMISES(R.string.remises, 4),
        RETOUR_ARTICLES(R.string.retour_d_article, 5),
        PANIER(R.string.panier, 6),
        ENCAISSEMENT(R.string.encaissement, 7),
        DEVIS_COMMANDES(R.string.devis_commandes, 8),
        OPERATIONS_CAISSE(R.string.operations_de_caisse, 9),
        STATISTIQUES_VENTE(R.string.statistiques_vente, 10),
        INTERFACES(R.string.interfaces, 11),
        COMPTE_VENDEUR(R.string.compte_vendeur, 12),
        ;

        int categLib = 0;
        int ordre = 0;

        PermissionCategory(int categLib, int ordre) {
            this.categLib = categLib;
            this.ordre = ordre;
        }

        /**
         * Resolves the label resource through CommonsCore using the caller's context.
         */
        public String getCategLib(Context context) {
            return CommonsCore.getResourceString(context, this.categLib);
        }

        public int getOrdre() {
            return ordre;
        }
    }

    /**
     * valueOf throws IllegalArgumentException when the stored reference matches no Permission
     * constant, and that case yields false. For example, "perm_vente_montant_max" maps to
     * BigDecimal and gives true, while "perm_caisse_gestion" maps to Boolean and gives false.
     */
    public boolean isBigDecimal() {
        try {
            return LMBPermission.Permission.valueOf(getRefPermission()).getType() == BigDecimal.class;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Each constant name is the ref_permission value stored in the table. Constants built without
     * a type are Boolean with default "1". Typed constants set their own default: "[]" for the
     * String ones, "ALL" for the VenteCodeRemise one, and "" for the BigDecimal amounts. Constants
     * given a licence argument require rc_plus, and the rest require decouverte.
     */
    public enum Permission {

        perm_admin_clients(R.string.user_right_create_edit_client, PermissionCategory.ARTICLES_CLIENTS),
        perm_admin_articles(R.string.user_right_create_edit_article, PermissionCategory.ARTICLES_CLIENTS),
        perm_modifier_ligne(R.string.user_right_edit_lib_article, PermissionCategory.EDITION_LIGNE_ARTICLE),
        perm_ajouter_commentaire_ligne(R.string.user_right_edit_commentaire_vente, PermissionCategory.EDITION_LIGNE_ARTICLE),
        perm_modifier_prix_ligne(R.string.user_right_edit_price_article, PermissionCategory.EDITION_LIGNE_ARTICLE),
        perm_modifer_tva_ligne(R.string.user_right_edit_tva, PermissionCategory.EDITION_LIGNE_ARTICLE),
        perm_supprimer_ligne_servie(R.string.user_right_delete_line_served, PermissionCategory.EDITION_LIGNE_ARTICLE),
        perm_edit_client_from_categ(R.string.user_right_edit_lib_article, PermissionCategory.ARTICLES_CLIENTS, String.class, "[]"),
        perm_confidential_client_from_categ(R.string.user_right_confidential_client_from_categ, PermissionCategory.ARTICLES_CLIENTS, String.class, "[]"),
        perm_remiser_ligne(R.string.perm_remise, PermissionCategory.REMISES, VenteCodeRemise.class, "ALL"),
        perm_enregistrer_retour(R.string.user_right_create_retour_ticket, PermissionCategory.RETOUR_ARTICLES),
        perm_enregistrer_retour_libre(R.string.user_right_create_retour_libre, PermissionCategory.RETOUR_ARTICLES),
        perm_enregistrer_retour_degrade(R.string.user_right_create_retour_degrade, PermissionCategory.RETOUR_ARTICLES),
        perm_enregistrer_retour_hors_delai(R.string.user_right_create_retour_hors_delai, PermissionCategory.RETOUR_ARTICLES),
        perm_retour_montant_max(R.string.perm_retour_montant_max, PermissionCategory.RETOUR_ARTICLES, BigDecimal.class, ""),
        perm_retour_difference_montant_max(R.string.perm_retour_difference_montant_max, PermissionCategory.RETOUR_ARTICLES, BigDecimal.class, ""),
        perm_remboursement_reglement(R.string.user_right_create_autoriser_remboursement, PermissionCategory.RETOUR_ARTICLES),
        perm_depasser_montant_max_remboursement(R.string.user_right_depasser_montant_maximum_remboursement, PermissionCategory.RETOUR_ARTICLES, Licences.rc_plus),
        use_mode_non_autorise_remboursement(R.string.user_right_use_mode_non_autorise_remboursement, PermissionCategory.RETOUR_ARTICLES),
        perm_mise_en_attente_vente(R.string.user_right_mise_en_attente_vente, PermissionCategory.PANIER),
        perm_reduire_qte_ligne_vente(R.string.user_right_reduire_qte_ligne_vente, PermissionCategory.PANIER, Licences.rc_plus),
        perm_supprimer_ligne_vente(R.string.user_right_supprimer_ligne_vente, PermissionCategory.PANIER, Licences.rc_plus),
        perm_supprimer_ticket(R.string.user_right_supprimer_tickets, PermissionCategory.PANIER),
        perm_edit_vendeur_ligne_vente(R.string.perm_modif_vendeur_ligne, PermissionCategory.PANIER),
        perm_nostock_forcer_vente(R.string.user_right_force_vente_rupture_stock, PermissionCategory.PANIER),
        perm_edit_current_bdp(R.string.user_right_edit_current_bdp, PermissionCategory.PANIER),
        perm_annulation_reglement(R.string.user_right_autoriser_annulation_reglement, PermissionCategory.ENCAISSEMENT),
        perm_impression_duplicata(R.string.user_right_autoriser_impression_duplicata, PermissionCategory.ENCAISSEMENT),
        perm_vente_montant_max(R.string.user_right_vente_montant_max_autorise, PermissionCategory.ENCAISSEMENT, BigDecimal.class, ""),
        perm_depasser_montant_max_reglement(R.string.user_right_depasser_montant_maximum_reglement, PermissionCategory.ENCAISSEMENT, Licences.rc_plus),
        use_mode_non_autorise_rendu_monnaie(R.string.user_right_use_mode_non_autorise_rendu_monnaie, PermissionCategory.ENCAISSEMENT),
        perm_entregistrer_commande_client(R.string.user_right_use_autoriser_enregistrement_commande, PermissionCategory.DEVIS_COMMANDES, Licences.rc_plus),
        perm_entregistrer_devis_client(R.string.user_right_use_autoriser_enregistrement_devis, PermissionCategory.DEVIS_COMMANDES, Licences.rc_plus),
        perm_caisse_gestion(R.string.user_right_open_close_caisse, PermissionCategory.OPERATIONS_CAISSE),
        perm_ouvrir_tiroir_caisse(R.string.perm_ouvrir_tiroir_caisse, PermissionCategory.OPERATIONS_CAISSE),
        perm_visualiser_montants_caisse(R.string.user_right_visualiser_montants_caisse, PermissionCategory.OPERATIONS_CAISSE),
        perm_consulte_historique_operation_caisse(R.string.user_right_consulter_operation_de_caisse, PermissionCategory.OPERATIONS_CAISSE),
        perm_correction_operation_caisse(R.string.user_right_corriger_operation_de_caisse, PermissionCategory.OPERATIONS_CAISSE),
        perm_caisse_apport_externe(R.string.user_right_ajout_fonds_externes, PermissionCategory.OPERATIONS_CAISSE),
        perm_caisse_apport_transfert_caisse(R.string.user_right_apport_transfert_caisse, PermissionCategory.OPERATIONS_CAISSE),
        perm_caisse_apport_retrait_bancaire(R.string.user_right_apport_retrait_bancaire, PermissionCategory.OPERATIONS_CAISSE),
        perm_caisse_prelevement_transfert_caisse(R.string.user_right_prelevement_transfert_caisse, PermissionCategory.OPERATIONS_CAISSE),
        perm_caisse_prelevement_remise_bancaire(R.string.user_right_prelevement_remise_bancaire, PermissionCategory.OPERATIONS_CAISSE),
        perm_caisse_prelevement_achat(R.string.user_right_prelevement_achat, PermissionCategory.OPERATIONS_CAISSE),
        perm_caisse_prelevement_externe(R.string.user_right_prelevement_fonds_externes, PermissionCategory.OPERATIONS_CAISSE),
        perm_caisse_controle_libre(R.string.user_right_controle_caisse_libre, PermissionCategory.OPERATIONS_CAISSE),
        perm_statistiques_ca(R.string.user_right_see_stats_ca, PermissionCategory.STATISTIQUES_VENTE),
        perm_statistiques_marges(R.string.user_right_see_stats_marges, PermissionCategory.STATISTIQUES_VENTE),
        perm_acces_catalogue(R.string.user_right_acces_catalogue, PermissionCategory.INTERFACES),
        perm_acces_annuaire_clients(R.string.user_right_acces_annuaire, PermissionCategory.INTERFACES),
        perm_acces_operation_caisse(R.string.user_right_acces_operation_caisse, PermissionCategory.INTERFACES),
        perm_historique_ventes(R.string.user_right_see_histo, PermissionCategory.INTERFACES),
        perm_acces_creances_clients(R.string.user_right_acces_creances_clients, PermissionCategory.INTERFACES),
        perm_acces_etat_stocks(R.string.user_right_acces_etat_stocks, PermissionCategory.INTERFACES),
        perm_acces_inventaire(R.string.user_right_acces_inventaire, PermissionCategory.INTERFACES),
        perm_statistiques_ventes(R.string.user_right_acces_statistiques, PermissionCategory.INTERFACES),
        perm_acces_sauvegardes(R.string.user_right_acces_sauvegardes, PermissionCategory.INTERFACES),
        perm_admin_config(R.string.user_right_acces_config, PermissionCategory.INTERFACES),
        perm_degrade_use_avoir_client(R.string.user_right_utiliser_avoirs_degrade, PermissionCategory.ENCAISSEMENT),
        perm_modification_password(R.string.user_right_modification_mdp, PermissionCategory.COMPTE_VENDEUR),
        perm_modification_avatar(R.string.user_right_modification_avatar, PermissionCategory.COMPTE_VENDEUR),
        perm_intervenir_superviseur(R.string.user_right_intervenir_superviseur, PermissionCategory.COMPTE_VENDEUR, Licences.rc_plus);

        int libPermission = 0;
        PermissionCategory category;
        Class type;
        /**
         * Stays "1" for every constructor except the one taking a default value, which overwrites
         * it after delegating.
         */
        String defaultValue = "1";  //Sous forme d'Objet java, sous forme de texte si type n'est pas Boolean
        /**
         * Every constructor chain ends in the five-argument constructor, which assigns the licence
         * explicitly.
         */
        Licences licence = Licences.decouverte;
        /**
         * A mutable flag on a shared enum constant, so a change made through setActivated is seen
         * by every user of that constant in the process.
         */
        boolean isActivated;

        /**
         * Each constructor delegates until it reaches the five-argument one, which sets all the
         * fields except defaultValue.
         */
        Permission(int libPermission, PermissionCategory category) {
            this(libPermission, category, true);
        }

        Permission(int libPermission, PermissionCategory category, Licences licence) {
            this(libPermission, category, licence, true);
        }

        /**
         * Fixes the type to Boolean and the licence to decouverte.
         */
        Permission(int libPermission, PermissionCategory category, boolean isActivated) {
            this(libPermission, category, Boolean.class, Licences.decouverte, isActivated);
        }

        Permission(int libPermission, PermissionCategory category, Licences licence, boolean isActivated) {
            this(libPermission, category, Boolean.class, licence, isActivated);
        }

        /**
         * The assignment has to follow this(...), because a delegating call must come first. The
         * value it writes replaces the "1" set by the field initialiser.
         */
        Permission(int libPermission, PermissionCategory category, Class type, String defaultValue) {
            this(libPermission, category, type, Licences.decouverte, true);
            this.defaultValue = defaultValue;
        }

        Permission(String args, int libPermission, PermissionCategory category, Class type, Licences licence) {
            this(libPermission, category, type, licence, true);
        }


        Permission(int libPermission, PermissionCategory category, Class type, Licences licence, boolean isActivated) {
            this.libPermission = libPermission;
            this.category = category;
            this.type = type;
            this.licence = licence;
            this.isActivated = isActivated;
        }

        /**
         * Loads the database row for this constant by name. It returns null and logs a warning
         * when the table has no such reference.
         */
        public LMBPermission get() {
            return LMBPermission.getPermissionByName(name());
        }

        /**
         * Builds a fresh set of every constant name, for example one containing
         * "perm_admin_clients", so callers can test membership by string.
         */
        public static HashSet<String> getHashSetEnums() {
            HashSet<String> result = new HashSet<>();
            for (Permission p : Permission.values()) {
                result.add(p.name());
            }
            return result;
        }

        public String getLibPermission(Context context) {
            return CommonsCore.getResourceString(context, this.libPermission);
        }

        public PermissionCategory getCategory() {
            return category;
        }

        public Class getType() {
            return type;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        /**
         * Access is granted when the current licence is at least the required one, or
         * unconditionally when ApplicationTemplate.isGL() is true.
         */
        public boolean isLicenceSuffisante() {
            return RoverCashLicense.getInstance().isHigherThanOrEqual(this.licence) || ApplicationTemplate.isGL();
        }

        public boolean isActivated() {
            return isActivated;
        }

        public void setActivated(boolean activated) {
            isActivated = activated;
        }

        /**
         * Emits one object per permission, in list order, holding only its reference under
         * "perm_col_name". Any exception from put is swallowed and the object is appended anyway.
         * Under org.json, a null reference leaves that object empty.
         */
        public static JSONArray toJsonDetail(List<LMBPermission> permissions){
            JSONArray res = new JSONArray();
            for(LMBPermission permission : permissions){
                JSONObject json = new JSONObject();
                try {
                    json.put("perm_col_name", permission.getRefPermission());
                } catch (Exception e){}
                res.put(json);
            }

            return res;
        }

        /**
         * Reverses toJsonDetail. Elements that lack "perm_col_name", are not objects, or name no
         * constant are printed and skipped, so the result can be shorter than the input. For
         * example, entries "perm_caisse_gestion" and "x" yield only perm_caisse_gestion.
         */
        public static List<Permission> fromJSONArray(JSONArray permissions_col) {
            List<Permission> permissions = new ArrayList<>();
            for(int i=0; i<permissions_col.length(); i++) {
                try {
                    permissions.add(Permission.valueOf(permissions_col.getJSONObject(i).getString("perm_col_name")));
                } catch (JSONException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            return permissions;
        }

    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    public String getLib() {
        return getDataAsString(LIB);
    }

    public String getRefPermission() {
        return getDataAsString(REF_PERMISSION);
    }

    public void setDescription(String description) { setData(DESCRIPTION, description); }

    /**
     * Fixed model name "permission" returned to the base class's event handling.
     */
    @Override
    public String getEvtModelName() {
        return "permission";
    }

    /**
     * Returns the reference code rather than the label, so a display or log of the object shows
     * the enum-style name.
     */
    @Override
    public String toString() {
        return getDataAsString(REF_PERMISSION);
    }

    /**
     * Lists the columns written for this model, without the primary key, which getKeyName supplies
     * separately.
     */
    @Override
    public String[] getDBModel() {
        List<String> model = new ArrayList<>(Arrays.asList(REF_PERMISSION, LIB, DESCRIPTION));
        return model.toArray(new String[model.size()]);
    }

    /**
     * Rebuilds instances from a parcel through the private constructor, which reads whatever the
     * base class's parcel constructor expects.
     */
    public static final Creator<LMBPermission> CREATOR = new Creator<LMBPermission>() {
        @Override
        public LMBPermission createFromParcel(Parcel source) {
            return new LMBPermission(source);
        }

        @Override
        public LMBPermission[] newArray(int size) {
            return new LMBPermission[size];
        }
    };

    private LMBPermission(Parcel in) {
        super(in);
    }
}
