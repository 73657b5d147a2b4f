/*
 * Looks up licence-controlled feature switches and limits in the licences_fonctionnalites table,
 * and also serves as the database model and Parcelable for that table's rows. Each feature is a
 * static constant in a nested holder class, wrapping its reference key. Calling get() on a
 * constant first checks a static cache for its type; on a miss it selects the valeur column for
 * that key. The result is cached only while a database is open. Boolean features also return true
 * whenever a lazily computed override is set, which happens for a demo profile or when
 * DebugHolder.AF.isMyTablette() holds. clear and clearAll drop cached answers so the next get()
 * runs the lookup again.
 */
package fr.zalritia.core.model.licencesFonctionnalites;

import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.profile.ProfileHolder;

import java.util.HashMap;

public class Fonctionnalites<T> extends LMBMetaModel {


    /**
     * Reference key compared with ref_licence_fonctionnalite in the lookup query; it is also the
     * only field this class writes to and reads from a Parcel.
     */
    String key;

    Fonctionnalites(String key){
        this.key = key;
    }

    /**
     * Removes the key from both type caches, because the same key string could be cached in
     * either; removing an absent key does nothing.
     */
    public static void clear(String key){
        BooleanFonctionnalite.fonctionnalitesCache.remove(key);
        IntegerFonctionnalite.fonctionnalitesCache.remove(key);
    }

    /**
     * Replaces both caches and resets the override to null, so the demo-profile and device check
     * is evaluated again on the next boolean lookup.
     */
    public static void clearAll(){
        BooleanFonctionnalite.fonctionnalitesCache = new HashMap<>();
        IntegerFonctionnalite.fonctionnalitesCache = new HashMap<>();
        force=null;
    }

    /**
     * Memoized override, where null means not computed yet; once set it stays fixed until
     * clearAll().
     */
    private static Boolean force;
    private static boolean forceLicenceOk(){
        if(force==null){
            // True when the active profile is a demo or when DebugHolder.AF.isMyTablette() returns
            // true; the null check on getActive() guards the isDemo() call.
            force = (ProfileHolder.getActive() != null && ProfileHolder.getActive().isDemo()) || DebugHolder.AF.isMyTablette();
        }
        return force;
    }

    /**
     * Returns the stored valeur for the key, or 0 without querying when no database is open;
     * sqlEscapeString quotes and escapes the key so it is embedded in the SQL as a literal.
     */
    public static int getLicenceFonctionnalite(String licenceKey){
        if(DatabaseMaster.getInstance().getDatabase() != null) {
            String queryLicence = "SELECT " + VALEUR + " FROM " + SQL_TABLE +
                    " WHERE " + REF_LICENCE_FONCTIONNALITE + " = " + DatabaseUtils.sqlEscapeString(licenceKey);
            return QueryExecutor.rawSelectInt(queryLicence);
        }
        return 0;
    }


    /**
     * Nested holders group the feature constants by area; each constant is built with the
     * package-private constructors, so new features are declared here.
     */
    public static class clients{
        public static final BooleanFonctionnalite clientCarac = new BooleanFonctionnalite("clients.caracs");;
        public static final BooleanFonctionnalite clientCategories = new BooleanFonctionnalite("clients.categories");;
        public static final BooleanFonctionnalite optIn = new BooleanFonctionnalite("clients.optin");;
    }

    public static class catalogue{
        public static final BooleanFonctionnalite pieceJointe = new BooleanFonctionnalite("catalogue.pj");
        public static final BooleanFonctionnalite declinaisons = new BooleanFonctionnalite("catalogue.declinaisons");
        public static final BooleanFonctionnalite liaisons = new BooleanFonctionnalite("catalogue.effets_liaisons");
        public static final BooleanFonctionnalite catalogueCaracs = new BooleanFonctionnalite("catalogue.caracs");
        public static final BooleanFonctionnalite articleInconnu = new BooleanFonctionnalite("catalogue.article_inconnu");
        public static final BooleanFonctionnalite gestionRfid = new BooleanFonctionnalite("catalogue.epc_rfid");
        public static final BooleanFonctionnalite preparation = new BooleanFonctionnalite("catalogue.preparation");
        public static final BooleanFonctionnalite ordrePreparation = new BooleanFonctionnalite("catalogue.ordre_preparation");
        public static final BooleanFonctionnalite avisClient = new BooleanFonctionnalite("catalogue.avis_clients");
    }

    public static class caisse{
        public static final BooleanFonctionnalite gestionCaisse = new BooleanFonctionnalite("caisse.gestion_avancee_controle");
        public static final BooleanFonctionnalite caisseOuvertureFermeture = new BooleanFonctionnalite("caisse.ouverture_fermeture");
    }

    public static class stock{
        public static final BooleanFonctionnalite gestionStock = new BooleanFonctionnalite("stock.gestion_stock");
        public static final BooleanFonctionnalite gestionInventaires = new BooleanFonctionnalite("stock.gestion_inventaires");
        public static final BooleanFonctionnalite dateReapprovisionnement= new BooleanFonctionnalite("stock.date_reappro");
        public static final BooleanFonctionnalite ajustementStock= new BooleanFonctionnalite("stock.ajustement_stock");
    }

    public static class documents{
        public static final BooleanFonctionnalite devis = new BooleanFonctionnalite("devis.gestion_devis_enregistrement");
        public static final BooleanFonctionnalite commande = new BooleanFonctionnalite("cdc.gestion_cdc_enregistrement");
    }

    public static class encaissement{
        public static final BooleanFonctionnalite paiementSecurite = new BooleanFonctionnalite("paiement.securite_minmax");
        public static final BooleanFonctionnalite multiDevise = new BooleanFonctionnalite("encaissement.multi_devise");
    }

    public static class limit{
        public static final IntegerFonctionnalite nbArticle= new IntegerFonctionnalite("limit.nb_articles");
        public static final IntegerFonctionnalite nbClient= new IntegerFonctionnalite("limit.nb_clients");
        public static final IntegerFonctionnalite nbVentesTotal= new IntegerFonctionnalite("limit.nb_ventes_total");
        public static final IntegerFonctionnalite nbVentesMois= new IntegerFonctionnalite("limit.nb_ventes_mois");
    }

    public static class materiel{
        public static final BooleanFonctionnalite terminalPaiement = new BooleanFonctionnalite("encaissement.tpe");
        public static final BooleanFonctionnalite afficheurClient = new BooleanFonctionnalite("materiel.afficheur_client");
        public static final BooleanFonctionnalite imprimanteCheque = new BooleanFonctionnalite("materiel.imprimante_cheque");
    }

    public static class stats{
        public static final BooleanFonctionnalite objectifs = new BooleanFonctionnalite("stats.objectifs");
        public static final BooleanFonctionnalite details= new BooleanFonctionnalite("stats.details");
    }

    public static class tarifs{
        public static final BooleanFonctionnalite multiTarif = new BooleanFonctionnalite("tarif.multi_tarifs");
        public static final BooleanFonctionnalite tarifsPromotions = new BooleanFonctionnalite("tarifs.promotions");
    }

    public static class ticket{
        public static final BooleanFonctionnalite ticketDemat = new BooleanFonctionnalite("ticket.demat_mail");
        public static final BooleanFonctionnalite ticketSansPrix = new BooleanFonctionnalite("ticket.sans_prix");
    }

    public static class vendeur{
        public static final BooleanFonctionnalite vendeurAssignation = new BooleanFonctionnalite("vendeur.assignation");
        public static final BooleanFonctionnalite vendeurAssignationLignes = new BooleanFonctionnalite("vendeur.assignation_lignes");
        public static final BooleanFonctionnalite vendeurHistorique = new BooleanFonctionnalite("vendeur.historique_actions");

    }

    public static class vente{
        public static final BooleanFonctionnalite miseEnAttente = new BooleanFonctionnalite("vente.mise_en_attente");
        public static final BooleanFonctionnalite animationsMarketing = new BooleanFonctionnalite("marketing.am");
        public static final BooleanFonctionnalite gestionRemiseLigne = new BooleanFonctionnalite("vente.remise_ligne");
        public static final BooleanFonctionnalite gestionRemiseGlobale = new BooleanFonctionnalite("vente.remise_globale");
        public static final BooleanFonctionnalite gestionCodeRemise = new BooleanFonctionnalite("vente.code_remise");
        public static final BooleanFonctionnalite offert = new BooleanFonctionnalite("vente.produit_offert");
        public static final BooleanFonctionnalite commandeTable = new BooleanFonctionnalite("vente.a_table");
        public static final BooleanFonctionnalite commandeAirkitchen = new BooleanFonctionnalite("vente.commandes");
        public static final BooleanFonctionnalite transfertPanier = new BooleanFonctionnalite("vente.transfert_panier");
        public static final BooleanFonctionnalite retourDepuisTicket = new BooleanFonctionnalite("retour.depuis_ticket");

    }



    /**
     * Switch-style feature whose get() combines the licence value, the global override and its own
     * forceTrue flag.
     */
    public static class BooleanFonctionnalite extends Fonctionnalites<Boolean>{

        /**
         * Shared by every boolean feature and keyed by the feature key, so two constants with the
         * same key share one cached answer.
         */
        static HashMap<String, Boolean> fonctionnalitesCache = new HashMap<>();

        /**
         * When true, get() returns true whatever the licence says; the one-argument constructor
         * leaves it false.
         */
        boolean forceTrue = false;

        BooleanFonctionnalite(String key){
            this(key, false);
        }
        BooleanFonctionnalite(String key, boolean forceTrue){
            super(key);
            this.forceTrue = forceTrue;
        }

        public boolean get(){
            // A cached answer is returned without re-checking the override or the database, so a
            // cached false stays false until clear or clearAll runs.
            if(fonctionnalitesCache.containsKey(key)){
                return fonctionnalitesCache.get(key);
            }
            boolean fonc = getValue(key);
            // For example, a valeur of 0 with forceTrue false gives false, while the same row with
            // forceLicenceOk() true gives true.
            boolean res = fonc || forceTrue;
            // With no database open the answer is not cached, so a later call after the database
            // opens performs a real lookup instead of reusing the fallback false.
            if(DatabaseMaster.getInstance().getDatabase() != null) {
                fonctionnalitesCache.put(key, res);
            }
            return res;
        }

        /**
         * The override short-circuits before any query; otherwise only a valeur of exactly 1
         * counts as active, so 0 or 2 both give false.
         */
        private static boolean getValue(String key){
            if(forceLicenceOk()){
                return true;
            }
            return getLicenceFonctionnalite(key) == 1;
        }
    }

    /**
     * Numeric limit feature; unlike the boolean type it ignores the demo/device override and
     * returns the stored value unchanged.
     */
    public static class IntegerFonctionnalite extends Fonctionnalites<Integer> {

        static HashMap<String, Integer> fonctionnalitesCache = new HashMap<>();


        IntegerFonctionnalite(String key){
            super(key);
        }

        public int get(){
            if(fonctionnalitesCache.containsKey(key)){
                return fonctionnalitesCache.get(key);
            }
            // Evaluates to 0 when no database is open, and that fallback value is then left
            // uncached by the check below.
            int res = getLicenceFonctionnalite(key);
            if(DatabaseMaster.getInstance().getDatabase() != null) {
                fonctionnalitesCache.put(key, res);
            }
            return res;
        }
    }




    /*****************************************   BDD   **************************************************/
    public Fonctionnalites(HashMap<String, Object> buffer) {
        super(buffer);
    }
    public Fonctionnalites() {
        super();
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String[] getDBModel() {
        // Column list for this model; PRIMARY comes first, matching getKeyName().
        return new String[] {PRIMARY, REF_LICENCE_FONCTIONNALITE, VALEUR, DESCRIPTION, DATE_LAST_MAJ};
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's fields are written first and the key last; the Parcel constructor reads
        // them back in that same order.
        super.writeToParcel(dest, flags);
        dest.writeString(this.key);
    }

    /**
     * Reads only the key string, so the parcel must be positioned where that string was written.
     */
    public void readFromParcel(Parcel in) {
        this.key = in.readString();
    }

    /**
     * Restores the parent's state first, then the key, mirroring writeToParcel.
     */
    protected Fonctionnalites(Parcel in) {
        super(in);
        this.key = in.readString();
    }

    /**
     * Always rebuilds a plain Fonctionnalites, so a parcelled Boolean or Integer subclass comes
     * back as the base type with just its key restored.
     */
    public static final Parcelable.Creator<Fonctionnalites> CREATOR = new Parcelable.Creator<Fonctionnalites>() {
        @SuppressWarnings("unchecked")
        @Override
        public Fonctionnalites createFromParcel(Parcel source) {
            return new Fonctionnalites(source);
        }

        @Override
        public Fonctionnalites[] newArray(int size) {
            return new Fonctionnalites[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }




    public static final String SQL_TABLE = "licences_fonctionnalites";

    public static final String PRIMARY = "id_licence_fonctionnalite";
    public static final String REF_LICENCE_FONCTIONNALITE = "ref_licence_fonctionnalite";
    /**
     * IntegerFonctionnalite returns this column as a raw number, while BooleanFonctionnalite
     * treats only 1 as on.
     */
    public static final String VALEUR = "valeur"; //0 inactive ; 1 active
    public static final String DESCRIPTION = "description";
    public static final String DATE_LAST_MAJ = "date_last_maj";

}
