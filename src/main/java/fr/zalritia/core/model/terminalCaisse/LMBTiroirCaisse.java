/*
 * Models one cash drawer row of tiroir_caisses on top of LMBMetaModel's key/value data. It exposes
 * the drawer through the device and identification interfaces, so it can be listed and chosen like
 * the till's other devices. Most getters read the data map, but setOpen also writes caisse_ouverte
 * straight to the table when the drawer has a key. Opening and closing settings come from the JSON
 * in params, fetched again on each call, with a default for each missing or unreadable key. The
 * nested PreferencesComptage and PreferencesControle wrap sub-objects of that JSON, and CREATOR
 * rebuilds drawers from a Parcel through the protected constructor.
 */
package fr.zalritia.core.model.terminalCaisse;

import android.os.Parcel;

import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.device.DeviceIdentification;
import fr.zalritia.core.device.DeviceWithStatut;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.core.printer.WithIdentification;
import fr.zalritia.core.utils.GetterUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A cash drawer (tiroir_caisses): open or closed, and its settings (params) for opening and
 * closing (counts asked, cash brought in or taken out and to which drawer), counting methods and
 * printing.
 */
public class LMBTiroirCaisse extends LMBMetaModel implements WithLmUuid, DeviceWithStatut, WithIdentification {

    /**
     * Column names of tiroir_caisses; getDBModel lists them, with UUID_LM, as the columns this
     * model reads and writes.
     */
    public static final String SQL_TABLE = "tiroir_caisses";
    public static final String PRIMARY = "id_tiroir_caisse";
    public static final String LIB = "lib";
    public static final String REF_INTERNE = "ref_interne";
    public static final String ACTIF = "actif";
    public static final String CAISSE_OUVERTE = "caisse_ouverte";
    public static final String PARAMS = "params";
    public static final String IDENTIFICATION = "identification";
    public static final String IDENTIFICATION_TYPE = "identification_type";

    /** Whether a step (count, cash in or out) is skipped, offered or required. */
    public enum CaisseControleMode {
        non, optionnelle, obligatoire;

        /**
         * Maps a stored name to a mode by exact, case-sensitive enum name. Null, empty or unknown
         * values yield def instead of throwing: "obligatoire" gives obligatoire, while
         * "Obligatoire" gives def.
         */
        static CaisseControleMode get(String name, CaisseControleMode def) {
            try {
                return valueOf(name);
            } catch (Exception e) {
                return def;
            }
        }
    }

    /** At closing, what is typed: the amount taken out, or the float left in the drawer. */
    public enum PrelevementPreferences {
        total, saisie_fonds_laisse
    }

    /** The drawer used when the shop has none set up. */
    public static final LMBTiroirCaisse CAISSE_DEFAULT = createDefault();

    /**
     * Built once at class load with key 1, active and closed, and with no params or identification
     * set.
     */
    private static LMBTiroirCaisse createDefault() {
        LMBTiroirCaisse caisse = new LMBTiroirCaisse();
        caisse.setKeyValue(1);
        caisse.setData(LIB, "Caisse");
        caisse.setData(REF_INTERNE, "TR-1");
        caisse.setData(ACTIF, 1);
        caisse.setData(CAISSE_OUVERTE, 0);
        return caisse;
    }

    public LMBTiroirCaisse() {
        super();
    }

    public LMBTiroirCaisse(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBTiroirCaisse(Parcel in) {
        super(in);
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String[] getDBModel() {
        // PARAMS holds the settings JSON that every settings getter below reads through params().
        return new String[]{PRIMARY, LIB, REF_INTERNE, ACTIF, CAISSE_OUVERTE, PARAMS, IDENTIFICATION, IDENTIFICATION_TYPE, UUID_LM};
    }

    @Override
    public String getEvtModelName() {
        return "tiroir_caisse";
    }

    @Override
    public LMBUUID.ID_TYPE getTypeObjectIdForLmUuid() {
        return LMBUUID.ID_TYPE.ID_TYPE_TIROIR_CAISSE;
    }

    public String getLib() {
        return getDataAsString(LIB);
    }

    public String getRefInterne() {
        return getDataAsString(REF_INTERNE);
    }

    /** The reference, the label when it has none. */
    public String getDisplayableRefInterne() {
        // isEmpty is called directly on the reference, so getDataAsString must give a non-null
        // string; with ref "" and lib "Caisse" the result is "Caisse".
        String ref = getRefInterne();
        return ref.isEmpty() ? getLib() : ref;
    }

    public boolean isOpen() {
        return getDataAsBoolean(CAISSE_OUVERTE, false);
    }

    /** Opens or closes the drawer and writes it. */
    public void setOpen(boolean open) {
        // The in-memory value is set first, so isOpen reflects the change even when nothing is
        // written to the table.
        setData(CAISSE_OUVERTE, open ? 1 : 0);
        // A key of 0 or less means the drawer has no stored row, so only memory changes. The
        // UPDATE touches only caisse_ouverte and leaves other unsaved changes unwritten.
        if (getKeyValue() > 0) {
            QueryExecutor.rawQuery("UPDATE " + SQL_TABLE + " SET " + CAISSE_OUVERTE + " = " + (open ? 1 : 0) + " WHERE " + PRIMARY + " = " + getKeyValue());
        }
    }

    public String getIdentification() {
        return getDataAsString(IDENTIFICATION);
    }

    public DeviceIdentification.DeviceIdentificationType getIdentificationType() {
        // An empty type gives null (no identification), while a name that is not a
        // DeviceIdentificationType constant gives UNKNOWN rather than failing.
        String type = getDataAsString(IDENTIFICATION_TYPE);
        try {
            return type.isEmpty() ? null : DeviceIdentification.DeviceIdentificationType.valueOf(type);
        } catch (IllegalArgumentException e) {
            return DeviceIdentification.DeviceIdentificationType.UNKNOWN;
        }
    }

    @Override
    public void setIdentification(DeviceIdentification identification) {
        // Only the identification's value is kept here; its type is stored separately by
        // setIdentificationType.
        setData(IDENTIFICATION, identification == null ? null : identification.getValue());
    }

    @Override
    public void setIdentificationType(DeviceIdentification.DeviceIdentificationType identificationType) {
        // Stored by enum name so getIdentificationType can read it back with valueOf.
        setData(IDENTIFICATION_TYPE, identificationType == null ? null : identificationType.name());
    }

    @Override
    public String getIdentificationValue() {
        return getIdentification();
    }

    /**
     * The name, device name and label of the interfaces all show the drawer's lib.
     */
    @Override
    public String getName() {
        return getLib();
    }

    @Override
    public String getDeviceName() {
        return getLib();
    }

    @Override
    public String getLabel() {
        return getLib();
    }

    /**
     * Both UUID spellings return the same lm uuid.
     */
    @Override
    public String getUUID() {
        return getLmUuid();
    }

    @Override
    public String getUuid() {
        return getLmUuid();
    }

    @Override
    public long getIdObject() {
        return getKeyValue();
    }

    /** The drawer assigned to this till. */
    @Override
    public boolean isFavori() {
        // Compared by key rather than by reference, since the holder's drawer may be another
        // instance of the same row; false when the till has no drawer.
        LMBTiroirCaisse current = TerminalCaisseHolder.getInstance().getTiroirCaisse();
        return current != null && current.getKeyValue() == getKeyValue();
    }

    /** A drawer needs no set-up to be used. */
    @Override
    public boolean setUtilisable() {
        return true;
    }

    /** Choosing a drawer changes only the till's assignment, not the drawer itself. */
    @Override
    public void saveDevice() {
    }

    /*
     *  Settings
     */

    private JSONObject params() {
        // Read from the data map on each call with nothing cached, so a change to params shows in
        // the next getter call.
        return GetterUtil.getJson(getData(PARAMS));
    }

    private CaisseControleMode mode(String key, CaisseControleMode def) {
        // The mode's stored name comes from params; a missing or unknown value falls back to def
        // through CaisseControleMode.get.
        return CaisseControleMode.get(GetterUtil.getString(params(), key), def);
    }

    /**
     * All four steps default to optionnelle, meaning offered but not forced.
     */
    public CaisseControleMode getOuvertureControleMode() {
        return mode("ouverture_controle", CaisseControleMode.optionnelle);
    }

    public CaisseControleMode getOuvertureApportMode() {
        return mode("ouverture_apport", CaisseControleMode.optionnelle);
    }

    public CaisseControleMode getFermetureControleMode() {
        return mode("fermeture_controle", CaisseControleMode.optionnelle);
    }

    public CaisseControleMode getFermeturePrelevementMode() {
        return mode("fermeture_prelevement", CaisseControleMode.optionnelle);
    }

    public PrelevementPreferences getFermeturePrelevementPreferences() {
        try {
            // A missing or unknown preference makes valueOf throw, and the result falls back to
            // total.
            return PrelevementPreferences.valueOf(GetterUtil.getString(params(), "fermeture_prelevement_preferences"));
        } catch (Exception e) {
            return PrelevementPreferences.total;
        }
    }

    public boolean isImpressionTicketSynthese() {
        return GetterUtil.getBoolean(params(), "impression_ticket_synthese", false);
    }

    /** Drawer the cash taken out at closing goes to; -1 when none. */
    public long getTiroirCaisseTransfertFermetureID() {
        return GetterUtil.getLong(params(), "id_tiroir_caisse_transfert_fermeture", -1L);
    }

    /** Drawer the opening float comes from; -1 when none. */
    public long getTiroirCaisseTransfertOuvertureID() {
        return GetterUtil.getLong(params(), "id_tiroir_caisse_transfert_ouverture", -1L);
    }

    /** Drawer the cash taken out goes to; -1 when none. */
    public long getTiroirCaissePrelevementID() {
        return GetterUtil.getLong(params(), "id_tiroir_caisse_prelevement", -1L);
    }

    /** Drawer the cash brought in comes from; -1 when none. */
    public long getTiroirCaisseApportID() {
        return GetterUtil.getLong(params(), "id_tiroir_caisse_apport", -1L);
    }

    /**
     * Both default to true, so cash in and cash out are allowed unless params turns them off.
     */
    public boolean apportDisponible() {
        return GetterUtil.getBoolean(params(), "apport_disponible", true);
    }

    public boolean prelevementDisponible() {
        return GetterUtil.getBoolean(params(), "prelevement_disponible", true);
    }

    private String libOf(long idTiroir) {
        // Ids of 0 or less, such as the -1 default of the id getters, give an empty label without
        // a query; otherwise the label is looked up by key in tiroir_caisses.
        return idTiroir > 0 ? GetterUtil.getString(QueryExecutor.rawSelectValue("SELECT " + LIB + " FROM " + SQL_TABLE + " WHERE " + PRIMARY + " = " + idTiroir)) : "";
    }

    public String getLibCaisseApportDestination() {
        return libOf(getTiroirCaisseApportID());
    }

    public String getLibCaissePrelevementDestination() {
        return libOf(getTiroirCaissePrelevementID());
    }

    /**
     * A new wrapper is built on each call from comptage_especes; vouchers use
     * comptage_cheques_cadeaux with the same keys.
     */
    public PreferencesComptage getPreferencesComptageEspeces() {
        return new PreferencesComptage(GetterUtil.getJson(params(), "comptage_especes"));
    }

    public PreferencesComptage getPreferencesComptageChequeCadeau() {
        return new PreferencesComptage(GetterUtil.getJson(params(), "comptage_cheques_cadeaux"));
    }

    public PreferencesControle getPreferencesControle() {
        return new PreferencesControle(GetterUtil.getJson(params(), "controle"));
    }

    @Override
    public String toString() {
        return getLib();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds a drawer from a Parcel so it can travel in Android intents and bundles.
     */
    public static final Creator<LMBTiroirCaisse> CREATOR = new Creator<LMBTiroirCaisse>() {
        @Override
        public LMBTiroirCaisse createFromParcel(Parcel in) {
            return new LMBTiroirCaisse(in);
        }

        @Override
        public LMBTiroirCaisse[] newArray(int size) {
            return new LMBTiroirCaisse[size];
        }
    };

    /**
     * How a kind of payment is counted: detailed (by note, coin or item), quick (a total), and which
     * is offered first.
     */
    public static class PreferencesComptage {
        public static final String DETAILLE = "detaille";
        public static final String RAPIDE = "rapide";

        /**
         * The sub-object of params this wrapper reads, held as given.
         */
        private final JSONObject json;

        PreferencesComptage(JSONObject json) {
            this.json = json;
        }

        /**
         * Both counting ways default to true when their key is absent.
         */
        public boolean hasSaisieDetaille() {
            return GetterUtil.getBoolean(json, "saisie_detaillee", true);
        }

        public boolean hasSaisieRapide() {
            return GetterUtil.getBoolean(json, "saisie_rapide", true);
        }

        /**
         * An empty or absent favourite counts as detailed.
         */
        public String getMethodeFavorie() {
            String favori = GetterUtil.getString(json, "methode_favorie");
            return favori.isEmpty() ? DETAILLE : favori;
        }

        public boolean isSaisieDetailleFavori() {
            // Detailed comes first only when it is offered and either quick is not offered or the
            // favourite is detailed. For example, detailed on, quick off and favourite rapide
            // gives true, while detailed off always gives false.
            return hasSaisieDetaille() && (!hasSaisieRapide() || DETAILLE.equals(getMethodeFavorie()));
        }

        /** Both ways are offered. */
        public boolean canChoose() {
            return hasSaisieDetaille() && hasSaisieRapide();
        }
    }

    /** Kinds of payment that must be counted at opening, closing, or any count. */
    public static class PreferencesControle {
        private final JSONObject json;

        PreferencesControle(JSONObject json) {
            this.json = json;
        }

        /**
         * Reads a JSON array of ids under key and converts it to a list of longs through
         * GetterUtil.
         */
        private List<Long> ids(String key) {
            JSONArray array = GetterUtil.getJsonArray(json, key);
            return GetterUtil.arrayAsLongs(array);
        }

        /**
         * Payment type ids whose count is required at opening; the next two getters give those for
         * closing and for free counts.
         */
        public List<Long> getIdReglementsTypesObligatoireControleOuverture() {
            return ids("obligatoires_ouverture");
        }

        public List<Long> getIdReglementsTypesObligatoireControleFermeture() {
            return ids("obligatoires_fermeture");
        }

        public List<Long> getIdReglementsTypesObligatoireControleLibre() {
            return ids("obligatoires_libre");
        }
    }
}
