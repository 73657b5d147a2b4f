/*
 * Models one row of the historique_events_actions table, which describes a kind of history event
 * by its reference key, its event type, a label and an active flag. Rows are cached in a static
 * map keyed by reference. The map is loaded on first access and reloaded while it is empty.
 * isActif(HistoriqueAction) looks an action up by its enum name and treats a missing row as
 * inactive. RefEventAction maps each reference name to the history class that renders it and to
 * the HistoType whose SQL table stores it.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LMBHistoEventAction extends LMBMetaModel implements Parcelable {

    public static String REF_HISTO_EVENT_ACTION = "ref_histo_event_action";
    public static String REF_TYPE_EVENT = "ref_type_event";
    public static String LIB = "lib";
    public static String TAG_LIB = "tag_lib";
    public static String ACTIF = "actif";

    public static final String SQL_TABLE = "historique_events_actions";

    /**
     * Rebuilds instances through the private Parcel constructor, which hands all reading to
     * LMBMetaModel.
     */
    public static final Creator<LMBHistoEventAction> CREATOR = new Creator<LMBHistoEventAction>() {
        @Override
        public LMBHistoEventAction createFromParcel(Parcel source) {
            return new LMBHistoEventAction(source);
        }

        @Override
        public LMBHistoEventAction[] newArray(int size) {
            return new LMBHistoEventAction[size];
        }
    };

    public LMBHistoEventAction() {
        super();
    }

    public LMBHistoEventAction(HashMap<String, Object> args) {
        super(args);
    }

    @Override
    public String getEvtModelName() {
        return SQL_TABLE;
    }

    @Override
    public int getIdRefType() {
        return 0;
    }

    public String getRefEventAction() {
        return getDataAsString(REF_HISTO_EVENT_ACTION);
    }

    public String getRefTypeEvent() {
        return getDataAsString(REF_TYPE_EVENT);
    }

    /**
     * Enum valueOf matches the stored ref_type_event case-sensitively, so only "vendeur" or
     * "systeme" succeed; any other text throws IllegalArgumentException and a null value throws
     * NullPointerException.
     */
    public HistoType getHistoType() {
        return HistoType.valueOf(getRefTypeEvent());
    }

    /**
     * The stored reference must equal a constant name exactly, for example "USER_LOGIN", or
     * valueOf throws.
     */
    public RefEventAction getEventAction() {
        return RefEventAction.valueOf(getRefEventAction());
    }

    @Override
    public String[] getDBModel() {
        // Columns this model reads and writes, with the key column first.
        return new String[]{REF_HISTO_EVENT_ACTION, REF_TYPE_EVENT, LIB, TAG_LIB, ACTIF};
    }

    @Override
    public String getKeyName() {
        return REF_HISTO_EVENT_ACTION;
    }

    @Override
    public Map<String, Object> getParams() {
        // No extra query parameters; a new empty map is returned on each call.
        return new HashMap<>(0);
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    public String getLibelle() {
        return getDataAsString(LIB);
    }

    @Override
    public String toString() {
        return getLibelle();
    }

    public boolean isActif() {
        // Only the value 1 counts as active; any other value reads as inactive.
        return getDataAsInt(ACTIF) == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adds no fields of its own, so the parcel holds only what the parent writes, which is
        // what the private constructor reads back.
        super.writeToParcel(dest, flags);
    }

    private LMBHistoEventAction(Parcel in) {
        super(in);
    }

    /**
     * Each constant carries the SQL table of the history class that stores events of that type.
     */
    public enum HistoType {

        vendeur(LMBHistoVendeur.SQL_TABLE),
        systeme(LMBHistoSysteme.SQL_TABLE);

        private final String sqlTable;

        HistoType(String sqlTable) {
            this.sqlTable = sqlTable;
        }

        public String getSQLTable() {
            return this.sqlTable;
        }

    }

    /**
     * Constants built with the one-argument constructor default to HistoType.vendeur, so only the
     * four built with systeme are system events. Several constants share a class: SAVE_GENERATED
     * and SAVE_SENT both use HistoSystemSauvegarde, which tells them apart by its own
     * getRefEventAction.
     */
    public enum RefEventAction {

        PANIER_DELETE(LMBHistoVente.HistoPanierDelete.class),
        PANIER_DELETE_LINE(LMBHistoVente.HistoPanierLineDelete.class),
        PANIER_DOWNGRADE_QTE_LINE(LMBHistoVente.HistoPanierQteDowngrade.class),
        PANIER_UPDATE_PU_LINE(LMBHistoVente.HistoPanierPuLineUpdate.class),
        PANIER_UPDATE_TVA_LINE(LMBHistoVente.HistoPanierTvaLineUpdate.class),
        REGLEMENT_ANNULATION(LMBHistoVente.HistoReglementAnnulation.class),
        TIROIR_CAISSE_OUVERTURE(LMBHistoVendeur.HistoTiroirCaisseOuverture.class),
        PANIER_UPDATE_VENDEUR_LINE(LMBHistoVente.HistoPanierVendeurLineUpdate.class),
        PANIER_UPDATE_TARIF_LINE(LMBHistoVente.HistoPanierTarifLineUpdate.class),
        PANIER_UPDATE_TARIF(LMBHistoVente.HistoPanierTarifUpdate.class),
        PANIER_UPDATE_REMISE_LINE(LMBHistoVente.HistoPanierRemiseLineUpdate.class),
        PANIER_UPDATE_REMISE_GLOBALE(LMBHistoVente.HistoPanierRemiseGlobaleUpdate.class),
        SUPERVISEUR_INTERVENTION(LMBHistoSuperviseur.class),
        COMMANDE_TRANSFERT_TABLE(LMBHistoCommande.HistoCommandeTransfertTable.class),
        PANIER_ATTENTE_REPRISE(LMBHistoVente.HistoPanierAttenteReprise.class),
        SOLDE_CARTE_CADEAU_CONSULT(LMBHistoVendeur.HistoSoldeCarteCadeau.class),
        SOLDE_CARTE_CASHLESS_CONSULT(LMBHistoVendeur.HistoSoldeCarteCashless.class),
        SOLDE_PORTE_MONNAIE_CONSULT(LMBHistoVendeur.HistoSoldePorteMonnaie.class),
        USER_LOGIN(LMBHistoVendeur.class),
        USER_DECONNEXION(LMBHistoVendeur.class),
        TPV_OUVERTURE(LMBHistoVendeur.class),
        TPV_CLOTURE(LMBHistoVendeur.class),
        MAJ_APK(LMBHistoSysteme.HistoSystemMajApk.class, HistoType.systeme),
        LAUNCH_APP(LMBHistoSysteme.HistoSystemLaunchApp.class, HistoType.systeme),
        SAVE_GENERATED(LMBHistoSysteme.HistoSystemSauvegarde.class, HistoType.systeme),
        SAVE_SENT(LMBHistoSysteme.HistoSystemSauvegarde.class, HistoType.systeme);

        public Class classHisto;
        public HistoType type;

        /**
         * The bound limits these constants to LMBHistoAbstract subclasses; the two-argument form
         * accepts a raw Class.
         */
        RefEventAction(Class<? extends LMBHistoAbstract> classHisto) {
            this(classHisto, HistoType.vendeur);
        }

        RefEventAction(Class classHisto, HistoType type) {
            this.classHisto = classHisto;
            this.type = type;
        }

    }

    /**
     * Cache keyed by ref_histo_event_action and shared by every caller; it stays null until the
     * first load.
     */
    private static HashMap<String, LMBHistoEventAction> eventActions = null;

    private static void load() {
        // A new map replaces the old one, so a map returned by an earlier call keeps its previous
        // contents.
        eventActions = new HashMap<>();
        List<LMBHistoEventAction> eventActionList = UIFront.getListOf(new LMBSimpleSelect<>(LMBHistoEventAction.class));
        for (LMBHistoEventAction eventAction : eventActionList) {
            // If two rows share a reference, the later row overwrites the earlier one.
            eventActions.put(eventAction.getRefEventAction(), eventAction);
        }
    }

    public static boolean isActif(HistoriqueAction element) {
        // Uses the enum constant name as the key, so table references must match the constant
        // names exactly.
        LMBHistoEventAction eventAction = getByRef(element.refEventAction.name());
        if (eventAction != null) {
            return eventAction.isActif();
        }
        return false;
    }

    public static LMBHistoEventAction getByRef(String refEvt) {
        // Returns null for an unknown reference, just as get would.
        return getEventActions().getOrDefault(refEvt, null);
    }

    // Loaded from the database on first access, or again while the cache is empty
    public static HashMap<String, LMBHistoEventAction> getEventActions() {
        // If the table has no rows, the map stays empty and every call runs the query again.
        if (eventActions == null || eventActions.isEmpty()) {
            load();
        }
        return eventActions;
    }

}
