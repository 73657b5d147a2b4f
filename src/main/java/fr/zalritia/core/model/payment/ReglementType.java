package fr.zalritia.core.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.R;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.document.LMDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each instance is one reglements_types row: a payment type with its ref, label, abbreviation,
 * direction and active flag. A static cache shared by the whole process holds these rows three
 * ways, as a list, by id and by ref. Lookups that miss reload the full table, and update and
 * delete keep the three structures in step. The ref is resolved to a ReglementsTypes constant
 * whose reglementManager answers the drawer, availability and sale-status questions.
 */
public class ReglementType extends LMBMetaModel {
    public static final String PRIMARY = "id_reglement_type";
    public static final String REF_REGLEMENT_TYPE = "ref_reglement_type";
    public static final String LIB = "lib";
    public static final String ABREV = "abrev";
    public static final String DIRECTION = "direction";
    public static final String ACTIF = "actif";
    public static final String INFOS_SUPP = "infos_supp";
    public static final String SQL_TABLE = "reglements_types";

    private static boolean loading;
    /**
     * The list and the two maps must describe the same set of rows; update, delete, clear and
     * loadFromDatabase change all three together.
     */
    private static List<ReglementType> reglementTypes = new ArrayList<>();
    private static HashMap<Long, ReglementType> reglementTypeByID = new HashMap<>();
    private static HashMap<String, ReglementType> reglementTypeByRef = new HashMap<>();

    /**
     * Caches the ref resolved from the row data, so later changes to REF_REGLEMENT_TYPE are not
     * seen once it is set.
     */
    private ReglementsTypes refReglementType;

    @Override
    public String getEvtModelName() {
        return "reglement_type";
    }

    /**
     * An unknown ref resolves to AVOID_NPE instead of null, so callers such as mustOpenDrawer can
     * use reglementManager without a null check.
     */
    public ReglementsTypes getReglementTypes() {
        if (refReglementType == null) {
            try {
                refReglementType = ReglementsTypes.valueOf(getDataAsString(REF_REGLEMENT_TYPE));
            } catch (IllegalArgumentException e) {
                refReglementType = ReglementsTypes.AVOID_NPE;
            }
        }
        return refReglementType;
    }

    /**
     * Not cached, and any unrecognised direction value counts as entrant.
     */
    public Direction getDirection() {
        try {
            return Direction.valueOf(getDataAsString(DIRECTION));
        } catch (IllegalArgumentException e) {
            return Direction.entrant;
        }
    }

    public boolean isHorsCaisse() {
        return getReglementTypes().horsCaisse;
    }

    public int getActif() {
        return getDataAsInt(ACTIF);
    }

    public boolean isEntrant() {
        return getDirection() == Direction.entrant;
    }

    public boolean isAvailable() {
        return getReglementTypes().modeSCO;
    }

    /**
     * The type only applies when its direction matches the operation: entrant for an encaissement,
     * sortant otherwise. For example, isEncaissement true on a sortant type returns an invisible
     * status. When the terminal does not manage the mode, the status is unavailable and names the
     * terminal's opening mode.
     */
    public ReglementsTypes.StatutForVente getStatutForVente(LMDocument doc, boolean isEncaissement, ReglementParamsManager paramsManager, ReglementMode mode) {
        boolean isEncaissementEntrant = isEncaissement && isEntrant();
        boolean isEncaissementSortant = !isEncaissement && !isEntrant();
        if (isEncaissementEntrant || isEncaissementSortant) {
            if (TerminalCaisseHolder.getInstance().manageReglementMode(mode)) {
                return getReglementTypes().reglementManager.getStatutForVente(doc, paramsManager, mode);
            } else {
                return ReglementsTypes.StatutForVente.getStatutUnavailable(R.string.encaissement_mode_ouverture_inexistant, TerminalCaisseHolder.getInstance().getTerminalModeOuverture().getLib());
            }
        } else {
            return ReglementsTypes.StatutForVente.getStatutInvisible(-1);
        }
    }

    public boolean isActifLMB() {
        // Any positive ACTIF counts as active, whereas getActif returns the raw value.
        return getDataAsInt(ACTIF) > 0;
    }

    public String getLibelle() {
        return getDataAsString(LIB);
    }

    public String getRefReglementType() {
        return getDataAsString(REF_REGLEMENT_TYPE);
    }

    public String getAbrev() {
        return getDataAsString(ABREV);
    }

    public boolean mustOpenDrawer() {
        return getReglementTypes().reglementManager.mustOpenDrawer();
    }

    public enum Direction {
        entrant,
        sortant
    }

    public boolean needDrawer() {
        return getReglementTypes().reglementManager.needDrawer();
    }

    public ReglementType() {
        super();
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String[] getDBModel() {
        // INFOS_SUPP is declared but is not among the columns mapped here.
        return new String[]{PRIMARY, REF_REGLEMENT_TYPE, LIB, ABREV, DIRECTION, ACTIF};
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public int getIdRefType() {
        return 69;
    }

    public int getDrawableID() {
        return getReglementTypes().getDrawableID();
    }

    /**
     * These checks test the manager class, so every ref that shares a manager class gives the same
     * answer.
     */
    public boolean isEspeces() {
        return getReglementTypes().reglementManager instanceof ReglementsTypes.EspeceManager;
    }

    public boolean isCheque() {
        return getReglementTypes().reglementManager instanceof ReglementsTypes.ChequeManager;
    }

    public boolean isRenduCheque() {
        return getReglementTypes().reglementManager instanceof ReglementsTypes.ChequeRenduManager;
    }

    public boolean isAvoir() {
        return getReglementTypes().reglementManager instanceof ReglementsTypes.AvoirManager;
    }

    public boolean isCard() {
        return getReglementTypes().reglementManager instanceof ReglementsTypes.CardManager;
    }

    public boolean isTitreRestaurant() {
        return getReglementTypes().reglementManager instanceof ReglementsTypes.TitreRestauManager;
    }

    public boolean isChequeCadeau() {
        return getReglementTypes().reglementManager instanceof ReglementsTypes.ChequeCadeauManager;
    }

    public boolean isGenerositeClient() {
        return getReglementTypes().reglementManager instanceof ReglementsTypes.GenerositeClientManager;
    }

    private boolean is(ReglementsTypes referenceReglementType) {
        return getReglementTypes() == referenceReglementType;
    }

    /**
     * True as soon as one ReglementMode linked to this type's id is active.
     */
    public boolean hasReglementModeActivated() {
        for (ReglementMode reglementMode : ReglementMode.getAllWithReglementTypeID(getKeyValue())) {
            if (reglementMode.isActifLMB()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasReglementModeConfigActivated() {
        for (ReglementMode reglementMode : ReglementMode.getAllWithReglementTypeID(getKeyValue())) {
            if (reglementMode.isConfigReglementActivated()) {
                return true;
            }
        }
        return false;
    }

    /**
     * get(id) may reload the whole table on a miss before replacing the entry. The old entry is
     * removed from the list and the ref map, and the new one is then written to all three
     * structures, overwriting the id entry.
     */
    public static void update(ReglementType readyInstance) {
        ReglementType previous = get(readyInstance.getKeyValue());
        reglementTypes.remove(previous);
        if (previous != null) reglementTypeByRef.remove(previous.getRefReglementType());
        reglementTypes.add(readyInstance);
        reglementTypeByRef.put(readyInstance.getRefReglementType(), readyInstance);
        reglementTypeByID.put(readyInstance.getKeyValue(), readyInstance);
    }

    /**
     * The id must be in the cache, because the entry found for it is dereferenced without a null
     * check.
     */
    public static void delete(Long id_reglement_type) {
        ReglementType toRemove = reglementTypeByID.get(id_reglement_type);
        reglementTypes.remove(toRemove);
        reglementTypeByID.remove(toRemove.getKeyValue());
        reglementTypeByRef.remove(toRemove.getRefReglementType());
    }

    /**
     * Ids of zero or less return null without touching the database; any other miss reloads the
     * whole table, and an id that is still absent returns null.
     */
    public static ReglementType get(long id) {
        if (id <= 0) return null;
        if (!reglementTypeByID.containsKey(id))
            loadFromDatabase();
        return reglementTypeByID.get(id);
    }

    /**
     * Refs for which ReglementsTypes.get returns null are rejected before the cache is checked or
     * reloaded.
     */
    public static ReglementType get(String ref) {
        ReglementsTypes refType = ReglementsTypes.get(ref);
        if (refType == null) return null;
        if (!reglementTypeByRef.containsKey(ref))
            loadFromDatabase();
        return reglementTypeByRef.get(ref);
    }

    /**
     * Looks up by the constant's name, and falls back to the entrant variant only for tr and tv.
     */
    public static ReglementType get(ReglementsTypes referenceReglementType) {
        ReglementType reglementType = get(referenceReglementType.name());
        if (reglementType == null) {
            // On capte le reglement entrant en cas où le reglement sortant n'est pas configuré dans le paramètre
            if (referenceReglementType == ReglementsTypes.tr) {
                reglementType = get(ReglementsTypes.tr_entrant);
            } else if (referenceReglementType == ReglementsTypes.tv) {
                reglementType = get(ReglementsTypes.tv_entrant);
            }
        }
        return reglementType;
    }

    /**
     * Reloads only when the list is empty, and returns the cached list itself, so callers see
     * later changes made to it.
     */
    public static List<ReglementType> get() {
        if (reglementTypes.isEmpty()) loadFromDatabase();
        return reglementTypes;
    }

    public static List<Long> getEntrantsActifID() {
        List<Long> idsReglementsType = new ArrayList<>();
        // Iterates over a copy of the shared list, so update or delete calls made while looping do
        // not affect the iteration.
        for (ReglementType reglementType : new ArrayList<>(get())) {
            if (reglementType.isEntrant() && reglementType.isActifLMB())
                idsReglementsType.add(reglementType.getKeyValue());
        }
        return idsReglementsType;
    }

    public static List<ReglementType> getEntrantsActif() {
        List<ReglementType> reglementsType = new ArrayList<>();
        for (ReglementType reglementType : get()) {
            if (reglementType.isEntrant() && reglementType.isActifLMB())
                reglementsType.add(reglementType);
        }
        return reglementsType;
    }

    public static void clear() {
        reglementTypes.clear();
        reglementTypeByID.clear();
        reglementTypeByRef.clear();
    }

    /**
     * Synchronized so that two reloads cannot interleave; the caches are cleared first and stay
     * empty until the query returns.
     */
    public static synchronized void loadFromDatabase() {
        try {
            clear();
            List<? extends LMBMetaModel> newReglementType = UIFront.getListOf(ReglementType.class);
            // The list reference is replaced, so lists handed out earlier by get() keep the old
            // rows.
            reglementTypes = ((List<ReglementType>) newReglementType);
            if (reglementTypes != null) {
                // An empty table also triggers a reload of the ReglementMode cache.
                if (reglementTypes.isEmpty()) {
                    loading = false;
                    ReglementMode.loadFromDatabase();
                } else {
                    for (ReglementType rt : reglementTypes) {
                        reglementTypeByID.put(rt.getKeyValue(), rt);
                        reglementTypeByRef.put(rt.getRefReglementType(), rt);
                    }
                }
            }
        } catch (Exception e) {
            // A failure is only printed, which can leave the caches cleared or partly filled.
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when no esp_entrant type is found.
     */
    public static long getEspeceEntrantID() {
        ReglementType rt = getEspeceEntrant();
        return rt == null ? -1 : rt.getKeyValue();
    }

    public static ReglementType getEspeceEntrant() {
        return get(ReglementsTypes.esp_entrant.name());
    }

    public static long getEspeceSortantID() {
        ReglementType rt = getEspeceSortant();
        return rt == null ? -1 : rt.getKeyValue();
    }

    public static ReglementType getEspeceSortant() {
        return get(ReglementsTypes.esp_sortant.name());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Writes -1 when the ref has not been resolved yet, otherwise the enum ordinal, so both
        // sides need the same ReglementsTypes constant order.
        dest.writeInt(this.refReglementType == null ? -1 : this.refReglementType.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected ReglementType(Parcel in) {
        super(in);
        int tmpRefReglementType = in.readInt();
        // -1 restores an unresolved ref, which getReglementTypes resolves again on first use.
        this.refReglementType = tmpRefReglementType == -1 ? null : ReglementsTypes.values()[tmpRefReglementType];
    }

    public static final Parcelable.Creator<ReglementType> CREATOR = new Parcelable.Creator<ReglementType>() {
        @Override
        public ReglementType createFromParcel(Parcel source) {
            return new ReglementType(source);
        }

        @Override
        public ReglementType[] newArray(int size) {
            return new ReglementType[size];
        }
    };

    /**
     * Creates a row that is active, with ACTIF set to 1, from the given enum values and labels,
     * and inserts it into the database straight away.
     */
    public static ReglementType createForNoLMB(ReglementsTypes refReglementType, Direction direction, String abrev, String lib) {
        ReglementType rt = new ReglementType();
        rt.setData(REF_REGLEMENT_TYPE, refReglementType);
        rt.setData(DIRECTION, direction);
        rt.setData(ACTIF, 1);
        rt.setData(ABREV, abrev);
        rt.setData(LIB, lib);
        QueryExecutor.insert(rt);
        return rt;
    }
}
