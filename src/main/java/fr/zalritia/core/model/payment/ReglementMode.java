/*
 * Models one payment mode stored in the reglements_modes table, and keeps a static cache of every
 * mode whose payment type exists in the database. Static lookups (by id, by payment type, by
 * direction, system modes) all go through get(), which fills the cache with loadFromDatabase. When
 * that table is empty outside the LMB and demo profiles, createForNoLMB inserts a default set and
 * the load runs again. Instance accessors read settings from the JSON in the params column, and
 * several of them keep the parsed value in a field; a few setters write that JSON back with a
 * direct UPDATE. update, delete and clear keep the list and the id map in step, and they reset the
 * GarviMex flag, which is derived from the cache.
 */
package fr.zalritia.core.model.payment;

import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.R;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.definition.RoverCashScope;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.LMBReglements;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementChequeCadeau;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.SQLUtils;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance wraps one row. The column constants below are the keys passed to setData/getData,
 * and getDBModel lists the columns that are persisted with the row.
 */
public class ReglementMode extends LMBMetaModel {

    public static final String SQL_TABLE = "reglements_modes";
    public static final String PRIMARY = "id_reglement_mode";
    public static final String LIB = "lib";
    public static final String ABREV = "abrev";
    public static final String SYSTEME = "systeme";
    public static final String ORDRE = "ordre";
    public static final String PARAMS = "params";
    public static final String INFOS_SUPP = "infos_supp";
    public static final String ACTIF = "actif";
    public static final String GROUPE = "groupe";
    /**
     * Holds the name of a RefModesSystem constant for system modes. getRefReglementMode parses it
     * back with valueOf, and getRenduMonnaie/getNonRendu query on it.
     */
    public static final String REF_REGLEMENT_MODE = "ref_reglement_mode";
    public static final String ID_REGLEMENT_TYPE = "id_reglement_type";
    /**
     * Not part of getDBModel. The value lives in the separate reglements_modes_groupes_rc table,
     * written by setGroupeRC and read lazily by getGroupRC.
     */
    public static final String GROUPE_RC = "groupe_rc";

    /**
     * Used by createForNoLMB to build a new row before it is inserted.
     */
    public ReglementMode() {}

    /**
     * Built lazily, and only when the type's manager implements HasParamManager; otherwise this
     * returns null, and callers such as getDrawableID pass that null on to the manager. It is
     * initialised once from the params JSON, so later changes to PARAMS on this instance are not
     * seen by it.
     */
    public ReglementParamsManager getReglementParamsManager() {
        if (paramsManager == null && hasParams()) {
            // The cast holds because hasParams() has just checked that the manager is a
            // HasParamManager.
            paramsManager = ((ReglementsTypes.HasParamManager) this.getReglementManager()).instanciateParamsManager();
            paramsManager.init(GetterUtil.getJson(getDataAsString(PARAMS)));
        }
        return paramsManager;
    }

    /**
     * Returns null for a missing or empty value, and for a value that matches no constant. For
     * example "r_mn" gives RefModesSystem.r_mn, while any other text raises in valueOf and gives
     * null.
     */
    public RefModesSystem getRefReglementMode() {
        String refReglementMode = getDataAsString(REF_REGLEMENT_MODE);
        if (refReglementMode == null || refReglementMode.isEmpty()) {
            return null;
        } else {
            try {
                return RefModesSystem.valueOf(refReglementMode);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Inserts the default modes used when no back-office data exists. The three outgoing modes are
     * created first, so their keys exist before they are added to the refund lists of the incoming
     * modes. Any exception makes this return false, which loadFromDatabase reads as "do not
     * reload"; rows inserted before the failure stay in the table.
     */
    public static boolean createForNoLMB() {
        try {
            //Rendu monnaie
            ReglementMode rendu_monnaie = createForNoLMB(true, RefModesSystem.r_mn, null, ReglementType.createForNoLMB(ReglementsTypes.esp_sortant, ReglementType.Direction.sortant, "RMON", "Rendu monnaie"));
            //Remboursement carte bancaire
            ReglementMode rb_cb = createForNoLMB(false, null, null, ReglementType.createForNoLMB(ReglementsTypes.cb_sortant, ReglementType.Direction.sortant, "RCB", "Remboursement Carte Bancaire"));
            //Génération d'un avoir
            ReglementMode crea_avoir = createForNoLMB(false, null, null, ReglementType.createForNoLMB(ReglementsTypes.crea_av_four, ReglementType.Direction.sortant, "CAV", "Génération d'un avoir"));

//            esp
            ReglementMode esp = createForNoLMB(false, null, null, ReglementType.createForNoLMB(ReglementsTypes.esp_entrant, ReglementType.Direction.entrant, "ESP", "Espèces"));
            // addModesRemboursement puts the three outgoing modes in both the return and the
            // overpayment lists and saves the row. addAutoriserTropPercu then edits params again
            // and saves a second time.
            addModesRemboursement(esp, rendu_monnaie, rb_cb, crea_avoir);
            esp.addAutoriserTropPercu();
//            cheq
            ReglementMode chq = createForNoLMB(false, null, null, ReglementType.createForNoLMB(ReglementsTypes.chq_entrant, ReglementType.Direction.entrant, "CHQ", "Chèque"));
            addModesRemboursement(chq, rendu_monnaie, rb_cb, crea_avoir);
            chq.addAutoriserTropPercu();
//            cb
            ReglementMode cb = createForNoLMB(false, null, new JSONObject("{\"types_carte\":[\"cb\"]}"), ReglementType.createForNoLMB(ReglementsTypes.cb_entrant, ReglementType.Direction.entrant, "CB", "Carte Bancaire"));
            addModesRemboursement(cb, rendu_monnaie, rb_cb, crea_avoir);
            cb.addAutoriserTropPercu();
//            fid_pts_entrant
            ReglementMode fid_pts_entrant = createForNoLMB(false, null, null, ReglementType.createForNoLMB(ReglementsTypes.fid_pts_entrant, ReglementType.Direction.entrant, "FID", "Points de fidélité"));
            addModesRemboursement(fid_pts_entrant, rendu_monnaie, rb_cb, crea_avoir);
            fid_pts_entrant.addAutoriserTropPercu();

            ReglementMode tr = createForNoLMB(false, null, null, ReglementType.createForNoLMB(ReglementsTypes.tr_entrant, ReglementType.Direction.entrant, "TR", "Ticket restaurant"));
            addModesRemboursement(tr, rendu_monnaie, rb_cb, crea_avoir);
            tr.addAutoriserTropPercu();
            ReglementMode kdo = createForNoLMB(false, null, null, ReglementType.createForNoLMB(ReglementsTypes.kdo_chq_entrant, ReglementType.Direction.entrant, "CC", "Chèque cadeau"));
            addModesRemboursement(kdo, rendu_monnaie, rb_cb, crea_avoir);
            kdo.addAutoriserTropPercu();
            ReglementMode tv = createForNoLMB(false, null, null, ReglementType.createForNoLMB(ReglementsTypes.tv_entrant, ReglementType.Direction.entrant, "TV", "Titre vacances"));
            addModesRemboursement(tv, rendu_monnaie, rb_cb, crea_avoir);
            tv.addAutoriserTropPercu();
            ReglementMode cl = createForNoLMB(false, null, null, ReglementType.createForNoLMB(ReglementsTypes.cl_entrant, ReglementType.Direction.entrant, "CL", "Cashless"));
            addModesRemboursement(cl, rendu_monnaie, rb_cb, crea_avoir);
            cl.addAutoriserTropPercu();

            /*
                SYSTEM REGLEMENT MODES
             */
            ReglementMode nrb_sortant = createForNoLMB(false, RefModesSystem.nrb_sortant, null, ReglementType.createForNoLMB(ReglementsTypes.nrb_sortant, ReglementType.Direction.sortant, "NR", "Non remboursement"));
            // The non-payment mode, paired with nrb_sortant as its refund mode, is created only
            // when the license handles CREATION_NON_PAIEMENT. nrb_sortant itself is inserted in
            // every case.
            if (RoverCashLicense.getInstance().hasToHandle(RoverCashLicense.Cas.CREATION_NON_PAIEMENT)) {
                ReglementMode non_paye = createForNoLMB(false, RefModesSystem.non_paye, null, ReglementType.createForNoLMB(ReglementsTypes.non_paye, ReglementType.Direction.entrant, "NP", "Non paiement"));
                addModesRemboursement(non_paye, nrb_sortant);
            }
            // The credit-use mode allows overpayment but gets no refund lists.
            ReglementMode av_cl = createForNoLMB(false, null, null, ReglementType.createForNoLMB(ReglementsTypes.usage_av_client, ReglementType.Direction.entrant, "UAV", "Avoir"));
            av_cl.addAutoriserTropPercu();

            /* Fin SYSTEM REGLEMENT MODES*/
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each mode in toAdd must already be inserted, because its key is what is stored in both
     * parameter lists. The target mode is saved once, after all keys are added.
     */
    private static void addModesRemboursement(ReglementMode mode, ReglementMode... toAdd) {
        for (ReglementMode mrb : toAdd) {
            mode.addModeRetourAutorise(mrb.getKeyValue());
            mode.addModeTropPercuAutorise(mrb.getKeyValue());
        }
        QueryExecutor.update(mode, false);
    }

    /**
     * The label defaults to the payment type's label.
     */
    public static ReglementMode createForNoLMB(boolean systeme, RefModesSystem ref, JSONObject infoSupp, ReglementType reglementType) {
        return createForNoLMB(systeme, ref, reglementType.getLibelle(), infoSupp, reglementType);
    }

    /**
     * Builds and inserts a row with actif 1, an empty groupe and systeme stored as 1 or 0. ref and
     * infoSupp are written only when non-null, and infoSupp goes into the PARAMS column. The
     * returned instance carries the key assigned by the insert, which addModesRemboursement relies
     * on.
     */
    public static ReglementMode createForNoLMB(boolean systeme, RefModesSystem ref, String lib, JSONObject infoSupp, ReglementType reglementType) {
        ReglementMode reglementMode = new ReglementMode();
        reglementMode.setData(ReglementMode.SYSTEME, systeme ? 1 : 0);
        reglementMode.setData(ReglementMode.LIB, lib);
        reglementMode.setData(ReglementMode.ABREV, reglementType.getAbrev());
        reglementMode.setData(ReglementMode.GROUPE, "");
        reglementMode.setData(ReglementMode.ID_REGLEMENT_TYPE, reglementType.getKeyValue());
        if (ref != null) {
            reglementMode.setData(ReglementMode.REF_REGLEMENT_MODE, ref.name());
        }
        reglementMode.setData(ReglementMode.ACTIF, 1);
        if (infoSupp != null) {
            reglementMode.setData(ReglementMode.PARAMS, infoSupp.toString());
        }
        QueryExecutor.insert(reglementMode);
        return reglementMode;
    }

    /**
     * get() returns this list itself, so every caller shares it. loadFromDatabase replaces the
     * list object, so a reference taken before a reload no longer follows the cache.
     */
    private static List<ReglementMode> reglementModes = new ArrayList<>();
    /**
     * Id lookup for get(long). It is filled at the end of loadFromDatabase, after filtering, and
     * kept in step by update and delete.
     */
    private static HashMap<Long, ReglementMode> reglementModeByID = new HashMap<>();
    /**
     * Guard against nested loads. While it is true, loadFromDatabase returns at once and leaves
     * the cache as it is, which may be empty right after the clear.
     */
    private static boolean isLoading = false;

    /**
     * Replaces the cached entry with the same key, or adds it if it is new. The GarviMex flag is
     * reset because it is derived from the cached modes.
     */
    public static void update(ReglementMode reglementMode) {
        // Reset first, because the flag is computed from the cached modes.
        GarviMex.reset();
        // A mode new to a loaded cache is added without reloading it: the modes of the same sync, not saved yet, stay.
        ReglementMode reglementModeOld = reglementModeByID.isEmpty() ? get(reglementMode.getKeyValue()) : reglementModeByID.get(reglementMode.getKeyValue());
        // When no old entry exists, remove(null) leaves the list unchanged, so the new mode is
        // simply appended.
        reglementModes.remove(reglementModeOld);
        reglementModes.add(reglementMode);
        reglementModeByID.put(reglementMode.getKeyValue(), reglementMode);
    }

    /**
     * An id not in the map removes nothing from either structure.
     */
    public static void delete(Long reglementModeID) {
        GarviMex.reset();
        ReglementMode reglementMode = reglementModeByID.get(reglementModeID);
        reglementModes.remove(reglementMode);
        reglementModeByID.remove(reglementModeID);
    }

    /**
     * Ids of zero or below return null without touching the cache. Any other id missing from the
     * map triggers a full reload, so repeated lookups of an unknown id reload the cache each time.
     */
    public static ReglementMode get(long reglementModeID) {
        if (reglementModeID <= 0) {
            return null;
        }
        if (!reglementModeByID.containsKey(reglementModeID)) {
            loadFromDatabase();
        }
        return reglementModeByID.get(reglementModeID);
    }

    /**
     * The payment type is looked up by the enum constant's name. If that type is absent, tr and tv
     * fall back to their _entrant variants. Otherwise the first cached mode of the type is
     * returned, in the groupe order of the load.
     */
    public static ReglementMode get(ReglementsTypes reglementsTypeRef) {
        ReglementType reglementType = ReglementType.get(reglementsTypeRef.name());
        if (reglementType == null) {
            if (reglementsTypeRef == ReglementsTypes.tr) {
                return get(ReglementsTypes.tr_entrant);
            } else if (reglementsTypeRef == ReglementsTypes.tv) {
                return get(ReglementsTypes.tv_entrant);
            }
            return null;
        }
        List<ReglementMode> rmList = getAllWithReglementTypeID(reglementType.getKeyValue());

        // Returns the first element, or falls through to null when the list is empty.
        for (ReglementMode rmMode : rmList) {
            return rmMode;
        }

        return null;
    }

    /**
     * Linear scan of the cache. It always returns a new list, which is empty when nothing matches.
     */
    public static List<ReglementMode> getAllWithReglementTypeID(long id_reglement_type) {
        List<ReglementMode> reglementModesMaybe = new ArrayList<>();
        for (ReglementMode reglementMode : get()) {
            if (reglementMode.getReglementTypeID() == id_reglement_type) {
                reglementModesMaybe.add(reglementMode);
            }
        }
        return reglementModesMaybe;
    }

    public static ReglementMode getFirstWithReglementTypeID(long id_reglement_type) {
        List<ReglementMode> reglementModesMaybe = getAllWithReglementTypeID(id_reglement_type);
        if (reglementModesMaybe.isEmpty()) return null;
        return reglementModesMaybe.get(0);
    }

    /**
     * Up to three loads, with Utils.sleep(5) after each load that stays empty. With an empty table
     * this gives three loads and three sleeps, then returns the empty shared list.
     */
    public static List<ReglementMode> get() {
        int nbTen = 0;
        while (reglementModes.isEmpty() && nbTen < 3) {
            nbTen++;
            loadFromDatabase();
            if (reglementModes.isEmpty()) {
                Utils.sleep(5);
            }
        }
        return reglementModes;
    }

    /**
     * A mode whose type is missing counts as entrant through getDirection. Under the SCO template,
     * a mode is kept only if isAvailable().
     */
    public static List<ReglementMode> get(ReglementType.Direction direction) {
        List<ReglementMode> selected = new ArrayList<>();
        for (ReglementMode reglementMode : get()) {
            if (reglementMode.getDirection() == direction) {
                if (!ApplicationTemplate.isSCO() || reglementMode.isAvailable()) {
                    selected.add(reglementMode);
                }
            }
        }
        return selected;
    }

    public static ReglementMode getEspecesEntrant() {
        return get(ReglementsTypes.esp_entrant);
    }

    public static ReglementMode getEspecesSortant() {
        return get(ReglementsTypes.esp_sortant);
    }

    public static ReglementMode getChequesEntrant() {
        return get(ReglementsTypes.chq_entrant);
    }

    public static ReglementMode getTR() {
        return get(ReglementsTypes.tr);
    }

    /**
     * Queries the table directly by ref column instead of using the cache, so the row is found
     * even if loadFromDatabase filtered it out. The value is quoted with sqlEscapeString.
     */
    public static ReglementMode getRenduMonnaie() {
        String refModeClause = DatabaseUtils.sqlEscapeString(RefModesSystem.r_mn.name());
        return UIFront.get(ReglementMode.class, REF_REGLEMENT_MODE + " = " + refModeClause, false);
    }

    public static ReglementMode getNonRendu() {
        String refModeClause = DatabaseUtils.sqlEscapeString(RefModesSystem.non_rendu_monnaie.name());
        return UIFront.get(ReglementMode.class, REF_REGLEMENT_MODE + " = " + refModeClause, false);
    }

    public static ReglementMode getCarteBancaireEntrant() {
        return get(ReglementsTypes.cb_entrant);
    }

    /**
     * getModeSysteme returns only modes whose systeme column is greater than 0. A mode of the
     * right type with systeme 0 gives null here.
     */
    public static ReglementMode getAvoirGeneration() {
        return getModeSysteme(ReglementsTypes.cavc);
    }

    public static ReglementMode getAvoirUse() {
        return getModeSysteme(ReglementsTypes.usage_av_client);
    }

    public static ReglementMode getNonRemboursement() {
        return getModeSysteme(ReglementsTypes.nrb_sortant);
    }

    public static ReglementMode getBonFidelite() {
        return getModeSysteme(ReglementsTypes.fid_chq_entrant);
    }

    public static ReglementMode getBonAchat() {
        return get(ReglementsTypes.bon_achat_entrant);
    }

    /**
     * Null when the payment type is unknown or none of its cached modes is flagged as a system
     * mode. Otherwise it returns the first flagged mode in cache order.
     */
    public static ReglementMode getModeSysteme(ReglementsTypes type) {
        ReglementType chequeType = ReglementType.get(type.name());
        if (chequeType == null) {
            return null;
        }

        for (ReglementMode mode : getAllWithReglementTypeID(chequeType.getKeyValue())) {
            if (mode.isSysteme()) {
                return mode;
            }
        }

        return null;
    }

    /**
     * Same as get(ReglementsTypes) without the tr/tv fallback.
     */
    public static ReglementMode getMode(ReglementsTypes type) {
        ReglementType chequeType = ReglementType.get(type.name());
        if (chequeType == null) {
            return null;
        }
        for (ReglementMode mode : getAllWithReglementTypeID(chequeType.getKeyValue())) {
            return mode;
        }

        return null;
    }

    /**
     * Empties both structures in place and resets the GarviMex flag.
     */
    public static void clear() {
        GarviMex.reset();
        ReglementMode.reglementModes.clear();
        ReglementMode.reglementModeByID.clear();
    }


    /**
     * Reloads the whole cache: it clears, reads every row ordered by groupe, drops the rows whose
     * type is missing, may insert defaults, then fills the id map.
     */
    public static void loadFromDatabase() {
        if (isLoading) return;
        isLoading = true;
        // Clearing first means the map stays empty until the end of the load, so get(long) calls
        // made meanwhile find nothing.
        ReglementMode.clear();
        ReglementMode.reglementModes = UIFront.getListOf(ReglementMode.class, "SELECT * FROM " + ReglementMode.SQL_TABLE + " ORDER BY " + ReglementMode.GROUPE, false);
        Log_Dev.reglement.i(ReglementMode.class, "loadFromDatabase", "Reglement en bdd : " + SQLUtils.format(reglementModes));

        //Retire les modes dont le type de règlement n'existe pas en base.
        for (int i = reglementModes.size() - 1; i >= 0; i--) {
            ReglementMode mode = reglementModes.get(i);
            if (!mode.hasReglementType()) {
                reglementModes.remove(mode);
            }
        }

        //Si aucun mode de paiement n'est défini, hors profil lmb et démo, on crée les modes par défaut puis on recharge.
        if (reglementModes.isEmpty() && !ProfileHolder.isActiveProfileLMB() && !ProfileHolder.isActiveProfileDemo()
            && createForNoLMB()) {
            // The payment types are reloaded because createForNoLMB inserted new ones. The guard
            // is lowered before recursing, since otherwise the nested call would return at once.
            ReglementType.loadFromDatabase();
            isLoading = false;
            loadFromDatabase();
            return;
        }

        // The map is built only after filtering, so it holds exactly the keys in the list.
        for (ReglementMode rm : reglementModes) {
            reglementModeByID.put(rm.getKeyValue(), rm);
        }
        Log_Dev.reglement.i(ReglementMode.class, "loadFromDatabase", "Reglement en cache : " + SQLUtils.format(reglementModes));
        isLoading = false;
    }

    /**
     * Checks the database directly rather than the ReglementType cache.
     */
    private boolean hasReglementType() {
        ReglementType reglementType = UIFront.getById(ReglementType.class, getReglementTypeID());
        return reglementType != null;
    }

    public long getReglementTypeID() {
        return getDataAsLong(ID_REGLEMENT_TYPE);
    }

    /**
     * The type is kept in a field after the first successful lookup. While it is missing, each
     * call logs a warning and, when info logging is on for reglement, records an exception for
     * crash reporting. The method then returns null: getReglementTypes dereferences that directly,
     * while isHorsCaisse, isEntrant and getDirection check for it.
     */
    public ReglementType getReglementType() {
        long reglementTypeID = getReglementTypeID();

        if (reglementType == null) {
            reglementType = ReglementType.get(reglementTypeID);
        }
        if (reglementType == null) {
            Log_Dev.reglement.w(ReglementMode.class, "getReglementType", "Pas de reglementType avec ID " + reglementTypeID);
            if (Log_Dev.reglement.i()) {
                CrashlyticsUtils.recordException(new Exception("ReglementMode '"+getLibelle()+"' ("+getKeyValue()+") : Pas de reglementType avec ID " + reglementTypeID));
            }
        }

        return reglementType;
    }

    public ReglementsTypes getReglementTypes() {
        return getReglementType().getReglementTypes();
    }

    //********* CHAMPS *******
    private ReglementType reglementType;
    /**
     * Taken lazily from the payment type's enum constant and kept for the life of the instance.
     */
    private ReglementsTypes.ReglementTypeManager reglementManager;
    private ReglementParamsManager paramsManager;

    public ReglementsTypes.ReglementTypeManager getReglementManager() {
        if (reglementManager == null) {
            reglementManager = getReglementType().getReglementTypes().reglementManager;
        }
        return reglementManager;
    }

    /**
     * Reads the base data first and the type second. This must match the order in writeToParcel.
     * The other cached fields are not parcelled and are rebuilt lazily.
     */
    protected ReglementMode(Parcel in) {
        super(in);
        reglementType = in.readParcelable(ReglementType.class.getClassLoader());
    }

    public static final Parcelable.Creator<ReglementMode> CREATOR = new Parcelable.Creator<ReglementMode>() {
        @Override
        public ReglementMode createFromParcel(Parcel in) {
            return new ReglementMode(in);
        }

        @Override
        public ReglementMode[] newArray(int size) {
            return new ReglementMode[size];
        }
    };

    @Override
    public int getIdRefType() {
        return 70;
    }

    public String getGroup() {
        return getDataAsString(GROUPE);
    }
    public String getLibelle() {
        return getDataAsString(LIB);
    }

    public String getAbrev() {
        return getDataAsString(ABREV);
    }

    public int getSysteme() {
        return getDataAsInt(SYSTEME);
    }

    public int getActif() {
        return getDataAsInt(ACTIF);
    }

    /**
     * True only when both the mode's actif column is positive and its payment type is active.
     */
    public boolean isActifLMB() {
        return getDataAsInt(ACTIF) > 0 && getReglementType().isActifLMB();
    }

    public int getOrdre() {
        return getDataAsInt(ORDRE);
    }

    @Override
    public String getSQLTable() {
        return ReglementMode.SQL_TABLE;
    }

    @Override
    public String getEvtModelName() {
        return "reglement_mode";
    }

    /**
     * GROUPE_RC and INFOS_SUPP are not listed, so they are not stored in this table through the
     * model.
     */
    @Override
    public String[] getDBModel() {
        return new String[]{ReglementMode.PRIMARY, ReglementMode.REF_REGLEMENT_MODE, ReglementMode.LIB, ReglementMode.ABREV, ReglementMode.GROUPE, ReglementMode.ID_REGLEMENT_TYPE, ReglementMode.PARAMS, ReglementMode.ACTIF, ReglementMode.SYSTEME, ReglementMode.ORDRE};
    }

    @Override
    public String toString() {
        return getLibelle();
    }

    @Override
    public String getKeyName() {
        return ReglementMode.PRIMARY;
    }

    /**
     * False when the type is missing.
     */
    public boolean isHorsCaisse() {
        if(getReglementType() == null) {
            return false;
        }
        return getReglementType().isHorsCaisse();
    }

    public boolean isSysteme() {
        return getSysteme() > 0;
    }

    public boolean isAvailable() {
        return reglementType.isAvailable();
    }

    /**
     * Decides whether getReglementParamsManager builds a manager.
     */
    public boolean hasParams() {
        return this.getReglementManager() instanceof ReglementsTypes.HasParamManager;
    }

    /**
     * A missing type counts as entrant, so isSortant is false in that case.
     */
    public boolean isEntrant() {
        ReglementType reglementType = getReglementType();
        if (reglementType == null) {
            return true;
        }
        return reglementType.isEntrant();
    }

    public boolean isSortant() {
        return !isEntrant();
    }

    /**
     * Uses the type enum's manager directly, together with the possibly null params manager.
     */
    public boolean isRemovableFromReglements() {
        return getReglementType().getReglementTypes().reglementManager.isRemovableFromReglements(this.getReglementParamsManager());
    }

    /**
     * Uses the manager's drawable when it is positive, and otherwise the payment type's own
     * drawable.
     */
    public int getDrawableID() {
        int drawableID = getReglementManager().getDrawableID(this.getReglementParamsManager());
        if (drawableID > 0) {
            return drawableID;
        } else {
            return getReglementType().getDrawableID();
        }
    }

    /**
     * Read by getOuvertureMode, which falls back to validation_montant.
     */
    public enum OuvertureTiroirCaisseMode {
        selection_mode,
        validation_montant
    }

    /**
     * Selects which "always allowed" flag can make setMontantMaxOnCurrentVente do nothing.
     */
    public enum TypeMontantMax {
        Normal,
        Retour,
        TropPercu
    }

    /**
     * Stored by name in REF_REGLEMENT_MODE. Renaming a constant stops stored rows from matching it
     * in valueOf and in the ref queries.
     */
    public enum RefModesSystem {
        r_mn,
        non_rendu_monnaie,
        ua_clt,
        ca_clt,
        non_paye,
        nrb_sortant,
        chq_fidelite
    }

    public ReglementType.Direction getDirection() {
        if (getReglementType() == null) {
            return ReglementType.Direction.entrant;
        }
        return getReglementType().getDirection();
    }

//*****************Paramètres*****************//

    public static final String PARAM_DEVISES_AUTORISEES = "devises_autorisees";

    public static final String PARAM_RENDU_RAPIDE_TROP_PERCU = "rendu_rapide_trop_percu";

    public static final String PARAM_CONFIRMATION_RENDU_RAPIDE_TROP_PERCU = "confirmation_rendu_rapide_trop_percu";

    public static final String PARAM_AUTORISER_TROP_PERCU = "autoriser_trop_percu";

    public static final String PARAM_CONTROLE_NUMERO_TITRE = "controle_numero_titre";

    public static final String PARAM_MAX_AMOUNT = "montant_max";

    public static final String PARAM_ALWAYS_ALLOWED_FOR_RETURN = "always_allowed_for_return";
    public static final String PARAM_ALWAYS_ALLOWED_FOR_OVERPAYMENT = "always_allowed_for_overpayment";
    public static final String PARAM_MIN_AMOUNT = "montant_min";

    public static final String PARAM_BLOQUER_MONTANT_SUPERIEUR_RESTANT_DU = "bloquer_montant_superieur_restant_du";

    public static final String PARAM_MODES_REMBOURSEMENT_RETOUR = "modes_rembours_retour";
    public static final String PARAM_MODES_REMBOURSEMENT_TROP_PERCU = "modes_rembours_trop_percu";
    public static final String PARAM_MODE_REGLEMENT_INCOMPATIBLE = "mode_reglement_incompatible";
    public static final String PARAM_OUVERTURE_TIROIR_CAISSE = "ouverture_tiroir_caisse";
    public static final String PARAM_NEED_ALERT = "montant_alerte";
    public static final String PARAM_NEED_ALERT_RENFORCE = "montant_alerte2";

    public static final String PARAM_NEED_INFO = "montant_need_info_client";

    public static final String PARAM_NEED_INFO_RENFORCE = "montant_need_info_client_renforce";

    /**
     * These amounts are parsed lazily from PARAMS and never refreshed. When a key is absent the
     * result is null, which is also the "not loaded" marker, so the JSON is parsed again on every
     * call.
     */
    private BigDecimal minAmt;
    private BigDecimal maxAmt;
    private BigDecimal needInfoAmt;

    private BigDecimal needInfoRenforce;

    private BigDecimal needAlertAmt;

    private BigDecimal needAlertRenforce;
    /**
     * Cached list of incompatible modes. Unlike the refund getters, it is returned as is, without
     * a copy.
     */
    private List<ReglementMode> getModeReglementIncompatible;
    private List<ReglementMode> modeReglementRetour;
    private List<ReglementMode> modeReglementRemboursement;
    private List<LMBDevise> devisesAutorisees;
    /**
     * Created once by getConfigReglementActivated.
     */
    private ConfigActivated configActivated;

    /**
     * For example, params {"montant_need_info_client": 150} give 150. If the key is absent, the
     * result is null.
     */
    public BigDecimal getMontantNeed() {
        if (needInfoAmt == null) {
            needInfoAmt = GetterUtil.getBigDecimal(GetterUtil.getJson(getDataAsString(PARAMS)), ReglementMode.PARAM_NEED_INFO, null);
        }
        return needInfoAmt;
    }

    public BigDecimal getMontantRenforced() {
        if (needInfoRenforce == null) {
            needInfoRenforce = GetterUtil.getBigDecimal(GetterUtil.getJson(getDataAsString(PARAMS)), ReglementMode.PARAM_NEED_INFO_RENFORCE, null);
        }
        return needInfoRenforce;
    }

    public BigDecimal getMontantNeedAlert() {
        if (needAlertAmt == null) {
            needAlertAmt = GetterUtil.getBigDecimal(GetterUtil.getJson(getDataAsString(PARAMS)), ReglementMode.PARAM_NEED_ALERT, null);
        }
        return needAlertAmt;
    }

    public BigDecimal getMontantRenforcedAlert() {
        if (needAlertRenforce == null) {
            needAlertRenforce = GetterUtil.getBigDecimal(GetterUtil.getJson(getDataAsString(PARAMS)), ReglementMode.PARAM_NEED_ALERT_RENFORCE, null);
        }
        return needAlertRenforce;
    }

    /**
     * Copies every field of the source into a new JSONObject and lets the type's manager build the
     * matching Reglement.
     */
    public Reglement getReglement(LMBReglements source) {
        return getReglementType().getReglementTypes().reglementManager.getReglement(this, new JSONObject(source.getAllDatas()));
    }

    /**
     * Only the integer 1 counts. An absent key defaults to 0, and any other value gives false.
     */
    public boolean isAlwaysAllowedForOverPayment() {
        return GetterUtil.getInt(GetterUtil.getJson(getDataAsString(PARAMS)), PARAM_ALWAYS_ALLOWED_FOR_OVERPAYMENT, 0) == 1;
    }

    public boolean isAlwaysAllowedForReturn() {
        return GetterUtil.getInt(GetterUtil.getJson(getDataAsString(PARAMS)), PARAM_ALWAYS_ALLOWED_FOR_RETURN, 0) == 1;
    }

    /**
     * Pairs the current document id with a maximum amount set for that sale.
     */
    private Pair<Long, BigDecimal> montantMaxForCurrentVente;
    public BigDecimal getReglementModeMontantMax(){
        if(maxAmt == null){
            Log_Dev.reglement.i(getClass(), "getReglementModeMontantMax", "Params : "+getDataAsString(PARAMS));
            maxAmt = GetterUtil.getBigDecimal(GetterUtil.getJson(getDataAsString(PARAMS)), PARAM_MAX_AMOUNT, null);
        }
        return maxAmt;
    }

    public BigDecimal getMontantMaxForCurrentVente(){
        // The override applies only while DocHolder's current id matches the one recorded when it
        // was set. After the sale changes, the params maximum is used again.
        if(montantMaxForCurrentVente != null && montantMaxForCurrentVente.first == DocHolder.getInstance().getCurrentId()){
            Log_Dev.reglement.i(getClass(), "getMontantMaxForCurrentVente", "Montant max "+montantMaxForCurrentVente.second);
            return montantMaxForCurrentVente.second;
        }
        return getReglementModeMontantMax();
    }

    /**
     * Set le montant max pour ce règlement sur la vente en cours.
     * Attention cela ne prend pas en compte le champ PARAM_MAX_AMOUNT.
     * Sans effet pour un retour ou un trop perçu si le mode y est toujours autorisé.
     */
    public void setMontantMaxOnCurrentVente(BigDecimal montantMax, TypeMontantMax type){
        Log_Dev.reglement.i(getClass(), "setMontantMax", "Set du montant max du règlement "+getLibelle()+" montant "+montantMax+" type : "+type);
        if(type == TypeMontantMax.Retour && isAlwaysAllowedForReturn()) return;
        if(type == TypeMontantMax.TropPercu && isAlwaysAllowedForOverPayment()) return;
        this.montantMaxForCurrentVente = new Pair<>(DocHolder.getInstance().getCurrentId(), montantMax);
    }

    /**
     * The configured list is cached, but each call returns a fresh copy with the always-allowed
     * modes added. Callers may therefore change the result without altering the cache.
     */
    public List<ReglementMode> getModesRemboursementRetour() {
        if (modeReglementRetour == null) {
            modeReglementRetour = getModesInParams(PARAM_MODES_REMBOURSEMENT_RETOUR);
        }
        List<ReglementMode> remboursementRetour = new ArrayList<>(modeReglementRetour);
        return addModeRemboursementRetour(remboursementRetour);
    }

    /**
     * Scans every cached mode for the always-allowed-for-return flag and appends the ones not
     * already present, compared by key, in cache order. For example, configured [ESP] and flagged
     * [ESP, CB] give [ESP, CB].
     */
    private List<ReglementMode> addModeRemboursementRetour(List<ReglementMode> remboursementRetour) {
        List<ReglementMode> forceMode = new ArrayList<>();
        for (ReglementMode mode : ReglementMode.get()) {
            if (mode.isAlwaysAllowedForReturn()) {
                forceMode.add(mode);
            }
        }
        if (forceMode.isEmpty()) return remboursementRetour;

        for (ReglementMode mode : forceMode) {
            Log_Dev.reglement.d(ReglementMode.class, "addModeRemboursementRetour", "Try to add : " + mode.getLibelle());
            boolean alreadyIn = false;
            for (ReglementMode rm : remboursementRetour) {
                if (rm.getKeyValue() == mode.getKeyValue()) {
                    alreadyIn = true;
                    Log_Dev.reglement.d(ReglementMode.class, "addModeRemboursementRetour", "Il y a déjà " + mode.getLibelle());
                    break;
                }
            }
            if (!alreadyIn) {
                remboursementRetour.add(mode);
                Log_Dev.reglement.d(ReglementMode.class, "addModeRemboursementRetour", "Ajout de " + mode.getLibelle());
            }
        }
        return remboursementRetour;
    }

    /**
     * Null when montant_min is absent. Like the other amounts, it is re-parsed on each call until
     * a value is found.
     */
    public BigDecimal getMontantMin() {
        if (minAmt == null) {
            minAmt = GetterUtil.getBigDecimal(GetterUtil.getJson(getDataAsString(PARAMS)), PARAM_MIN_AMOUNT, null);
        }
        return minAmt;
    }

    /**
     * True only when the stored integer is exactly 1.
     */
    public boolean isBloquerMontantSuperieurRestantDu() {
        return GetterUtil.getInt(GetterUtil.getJson(getDataAsString(PARAMS)), PARAM_BLOQUER_MONTANT_SUPERIEUR_RESTANT_DU) == 1;

    }

    /**
     * Raw value of any params key, with no type conversion.
     */
    public Object getInParams(String id) {
        return Utils.JSONUtils.get(GetterUtil.getJson(getDataAsString(PARAMS)), id);
    }

    /**
     * Same pattern as getModesRemboursementRetour, using the overpayment list and the
     * always-allowed-for-overpayment flag.
     */
    public List<ReglementMode> getModesRemboursementTropPercu() {
        if (modeReglementRemboursement == null) {
            modeReglementRemboursement = getModesInParams(PARAM_MODES_REMBOURSEMENT_TROP_PERCU);
        }
        List<ReglementMode> remboursementTropPercu = new ArrayList<>(modeReglementRemboursement);
        return addModeRemboursementTropPercu(remboursementTropPercu);
    }

    private List<ReglementMode> addModeRemboursementTropPercu(List<ReglementMode> remboursementTropPercu) {
        List<ReglementMode> forceMode = new ArrayList<>();
        for (ReglementMode mode : ReglementMode.get()) {
            if (mode.isAlwaysAllowedForOverPayment()) {
                forceMode.add(mode);
            }
        }
        if (forceMode.isEmpty()) return remboursementTropPercu;

        for (ReglementMode mode : forceMode) {
            Log_Dev.reglement.d(ReglementMode.class, "addModeRemboursementTropPercu", "Try to add : " + mode.getLibelle());
            boolean alreadyIn = false;
            for (ReglementMode rm : remboursementTropPercu) {
                if (rm.getKeyValue() == mode.getKeyValue()) {
                    alreadyIn = true;
                    Log_Dev.reglement.d(ReglementMode.class, "addModeRemboursementTropPercu", "Il y a déjà " + mode.getLibelle());
                    break;
                }
            }
            if (!alreadyIn) {
                remboursementTropPercu.add(mode);
                Log_Dev.reglement.d(ReglementMode.class, "addModeRemboursementTropPercu", "Ajout de " + mode.getLibelle());
            }
        }
        return remboursementTropPercu;
    }

    /**
     * The raw value, possibly absent, is interpreted by BooleanUtils.castValue.
     */
    public boolean getAutoriserTropPercu() {
        Object value = Utils.JSONUtils.get(GetterUtil.getJson(getDataAsString(PARAMS)), PARAM_AUTORISER_TROP_PERCU);
        return RoverCashVariable.BooleanUtils.castValue(value);
    }

    /**
     * After both steps the key holds the plain integer 1, because the second put replaces the
     * array written by addModeAutorise. The row is then saved.
     */
    private void addAutoriserTropPercu() {
        addModeAutorise(ReglementMode.PARAM_AUTORISER_TROP_PERCU, 1);

        JSONObject json = GetterUtil.getJson(getDataAsString(PARAMS));
        Utils.JSONUtils.put(json, ReglementMode.PARAM_AUTORISER_TROP_PERCU, 1);
        setData(PARAMS, json.toString());
        QueryExecutor.update(this, false);
    }

    /**
     * When the key is absent, -1 is used, and get(long) returns null for ids of zero or below
     * without reloading.
     */
    public ReglementMode getRenduRapideTropPercu() {
        return ReglementMode.get(GetterUtil.getLong(GetterUtil.getJson(getDataAsString(PARAMS)), ReglementMode.PARAM_RENDU_RAPIDE_TROP_PERCU, -1L));
    }

    public boolean getConfirmationRenduRapide() {
        return RoverCashVariable.BooleanUtils.castValue(Utils.JSONUtils.get(GetterUtil.getJson(getDataAsString(PARAMS)), ReglementMode.PARAM_CONFIRMATION_RENDU_RAPIDE_TROP_PERCU));
    }

    /**
     * Changes params in memory only; the caller saves the row, as addModesRemboursement does.
     */
    private void addModeTropPercuAutorise(long idMode) {
        addModeAutorise(PARAM_MODES_REMBOURSEMENT_TROP_PERCU, idMode);
    }

    private void addModeRetourAutorise(long idMode) {
        addModeAutorise(PARAM_MODES_REMBOURSEMENT_RETOUR, idMode);
    }

    /**
     * Resolves each stored id through get(long). Ids that are unknown are logged and skipped, and
     * each such id triggers a cache reload. Duplicate ids give duplicate entries.
     */
    private List<ReglementMode> getModesInParams(String fieldName) {
        List<ReglementMode> tempModes = new ArrayList<>();
        JSONArray modeRemboursement = GetterUtil.getJsonArray(GetterUtil.getJson(getDataAsString(PARAMS)), fieldName);
        for (int i = 0; i < modeRemboursement.length(); i++) {
            long idMode = Utils.JSONUtils.getLong(modeRemboursement, i);
            ReglementMode reglementMode = get(idMode);
            if (reglementMode != null) {
                tempModes.add(reglementMode);
            } else {
                Log_Dev.reglement.e(ReglementMode.class, "getModesInParams", "Error get mode règlement with id : " + idMode + " > " + modeRemboursement.toString());
            }
        }
        return tempModes;
    }

    /**
     * Appends without checking for duplicates and only sets the data; nothing is written to the
     * database here. Lists already cached, such as modeReglementRetour, are not rebuilt.
     */
    private void addModeAutorise(String param, long idMode) {
        JSONObject json = GetterUtil.getJson(getDataAsString(PARAMS));
        JSONArray tempArray = GetterUtil.getJsonArray(json, param);
        Utils.JSONUtils.put(tempArray, idMode);
        Utils.JSONUtils.put(json, param, tempArray);
        setData(PARAMS, json.toString());
    }

    /**
     * True when the array is absent or empty, or when it contains "ALL" anywhere. For example,
     * ["3","ALL"] gives true, while ["3"] gives false.
     */
    public boolean isAllDevisesAutorisees() {
        boolean allDevisesAutorisee = false;
        try {
            JSONArray JSON = GetterUtil.getJsonArray(GetterUtil.getJson(getDataAsString(PARAMS)), PARAM_DEVISES_AUTORISEES);
            if (JSON.length() == 0) {
                allDevisesAutorisee = true;
            } else {
                for (int a = 0; a < JSON.length(); a++) {
                    String idDevise = GetterUtil.getString(JSON.get(a));
                    if ("ALL".equals(idDevise)) {
                        allDevisesAutorisee = true;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return allDevisesAutorisee;
    }

    /**
     * Cached after the first call. A "ALL" entry replaces whatever was gathered so far with all
     * active currencies. Ids that match no currency are skipped, and an empty array gives an empty
     * list, even though isAllDevisesAutorisees reports all for that case.
     */
    public List<LMBDevise> getDevisesAutorisees() {
        if (devisesAutorisees == null) {
            try {
                devisesAutorisees = new ArrayList<>();
                JSONArray JSON = GetterUtil.getJsonArray(GetterUtil.getJson(getDataAsString(PARAMS)), PARAM_DEVISES_AUTORISEES);
                for (int a = 0; a < JSON.length(); a++) {
                    String idDevise = GetterUtil.getString(JSON.get(a));
                    //Si mode toutes devises autorisées, on renvoie la liste de toutes les devises actives.
                    if (idDevise.equals("ALL")) {
                        devisesAutorisees = UIFront.getListOf(LMBDevise.class, "SELECT * FROM devises WHERE active = 1");
                        return devisesAutorisees;
                    } else {
                        LMBDevise devise = UIFront.getById(new LMBSimpleSelectById(LMBDevise.class, GetterUtil.getLong(idDevise)));
                        if (devise != null) {
                            devisesAutorisees.add(devise);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return devisesAutorisees;
    }

    /**
     * Replaces the array with ["ALL"], refreshes the cached currency list, and writes the new
     * PARAMS value straight to the row with a raw UPDATE quoted by sqlEscapeString.
     */
    public void setAllDevisesAutorisees() {
        devisesAutorisees = UIFront.getListOf(LMBDevise.class, "SELECT * FROM devises WHERE active = 1");
        JSONObject JSON = GetterUtil.getJson(getDataAsString(PARAMS));
        JSONArray array = new JSONArray();
        Utils.JSONUtils.put(array, "ALL");

        Utils.JSONUtils.put(JSON, PARAM_DEVISES_AUTORISEES, array);
        setData(PARAMS, JSON.toString());
        QueryExecutor.rawQuery("UPDATE " + ReglementMode.SQL_TABLE + " SET " + ReglementMode.PARAMS + " = " + DatabaseUtils.sqlEscapeString(JSON.toString()) + " WHERE " + ReglementMode.PRIMARY + " = " + getKeyValue());
    }

    /**
     * The list is built once from the params ids and then reused.
     */
    public List<ReglementMode> getModesReglementsIncompatibles() {
        if (getModeReglementIncompatible == null) {
            getModeReglementIncompatible = getModesInParams(PARAM_MODE_REGLEMENT_INCOMPATIBLE);
        }
        return getModeReglementIncompatible;
    }

    /**
     * Replaces types_cheqs with the names of the given operators; with no arguments it stores an
     * empty array. Saved with a raw UPDATE like the other setters.
     */
    public void setSupportedChequeCadeau(ReglementChequeCadeau.Operateurs... typesCheque) {
        JSONArray array = new JSONArray();
        for (ReglementChequeCadeau.Operateurs type : typesCheque) {
            Utils.JSONUtils.put(array, type.name());
        }

        JSONObject JSON = GetterUtil.getJson(getDataAsString(PARAMS));
        Utils.JSONUtils.put(JSON, "types_cheqs", array);

        setData(PARAMS, JSON.toString());
        QueryExecutor.rawQuery("UPDATE " + ReglementMode.SQL_TABLE + " SET " + ReglementMode.PARAMS + " = " + DatabaseUtils.sqlEscapeString(JSON.toString()) + " WHERE " + ReglementMode.PRIMARY + " = " + getKeyValue());
    }

    /**
     * The cheque flags that follow default to 0, so they are off when their key is absent.
     */
    public boolean getControleValiditeCheque() {
        return GetterUtil.getInt(GetterUtil.getJson(getDataAsString(PARAMS)), "controle_validite_cheque", 0) > 0;
    }

    public boolean getAutoriserForcageCheque() {
        return GetterUtil.getInt(GetterUtil.getJson(getDataAsString(PARAMS)), "autoriser_forcage_cheque", 0) > 0;
    }

    public String getMessageForcageCheque() {
        return GetterUtil.getString(GetterUtil.getJson(getDataAsString(PARAMS)), "message_forcage_cheque", "");
    }

    public String getMessageControleImpossible() {
        return GetterUtil.getString(GetterUtil.getJson(getDataAsString(PARAMS)), "message_controle_impossible", "");
    }

    /**
     * A missing or unknown value gives validation_montant.
     */
    public OuvertureTiroirCaisseMode getOuvertureMode() {
        try {
            return OuvertureTiroirCaisseMode.valueOf(GetterUtil.getString(GetterUtil.getJson(getDataAsString(PARAMS)), "ouverture_tiroir_caisse"));
        } catch (IllegalArgumentException | NullPointerException e) {
            return OuvertureTiroirCaisseMode.validation_montant;
        }
    }

    /**
     * True only for the integer 1.
     */
    public boolean controleNumeroTicket() {
        return GetterUtil.getInt(GetterUtil.getJson(getDataAsString(PARAMS)), PARAM_CONTROLE_NUMERO_TITRE) == 1;
    }

    public boolean getDemanderInfosCheque() {
        return GetterUtil.getInt(GetterUtil.getJson(getDataAsString(PARAMS)), "demander_infos_cheque", 0) > 0;
    }

    /**
     * Stores 1 or 0 and writes only the params column of this row.
     */
    public void setDemanderInfosCheque(boolean demander) {
        JSONObject JSON = GetterUtil.getJson(getDataAsString(PARAMS));
        Utils.JSONUtils.put(JSON, "demander_infos_cheque", demander ? 1 : 0);
        setData(PARAMS, JSON.toString());
        QueryExecutor.rawQuery("UPDATE " + ReglementMode.SQL_TABLE + " SET " + ReglementMode.PARAMS + " = " + DatabaseUtils.sqlEscapeString(JSON.toString()) + " WHERE " + ReglementMode.PRIMARY + " = " + getKeyValue());
    }

    public boolean getDemanderEcheance() {
        return GetterUtil.getInt(GetterUtil.getJson(getDataAsString(PARAMS)), "demander_echeance", 0) > 0;
    }

    /**
     * Defaults to 1, so with neither key present both connected and disconnected use are accepted
     * and both "only" checks are false.
     */
    public boolean getAcceptConnecte() {
        return GetterUtil.getInt(GetterUtil.getJson(getDataAsString(PARAMS)), "accepte_connecte", 1) > 0;
    }

    public boolean getAcceptDeconnecte() {
        return GetterUtil.getInt(GetterUtil.getJson(getDataAsString(PARAMS)), "accepte_deconnecte", 1) > 0;
    }

    /**
     * True when accepte_connecte is on and accepte_deconnecte is explicitly 0.
     */
    public boolean acceptConnecteOnly() {
        return getAcceptConnecte() && !getAcceptDeconnecte();
    }

    public boolean acceptDeconnecteOnly() {
        return !getAcceptConnecte() && getAcceptDeconnecte();
    }

    /**
     * How a value is entered. get() falls back to scan for null or unknown text, because
     * valueOf(null) also raises.
     */
    public enum TypeSaisie {
        manuel,
        scan;

        public static TypeSaisie get(String strType) {
            try {
                return valueOf(strType);
            } catch (Exception e) {
                return scan;
            }
        }
    }

    public ReglementMode.TypeSaisie getTypeSaisie() {
        return TypeSaisie.get(GetterUtil.getString(GetterUtil.getJson(getDataAsString(PARAMS)), "type_saisie"));
    }

    /**
     * Caches whether any cashless mode has "garvimex" as its operator. update, delete and clear
     * reset the cache so it is computed again.
     */
    public static class GarviMex {
        /**
         * Three states: null means not computed yet, and the result is kept until reset().
         */
        private static Boolean isActivated;

        public static boolean isActivated() {
            if (isActivated != null) {
                return isActivated;
            }
            // Iterates over a copy, so changes to the shared list during the scan cannot disturb
            // the loop.
            for (ReglementMode mode : new ArrayList<>(ReglementMode.get())) {
                //GarviMex est actif si un mode cashless a "garvimex" comme opérateur.
                if (mode.getReglementTypes() == ReglementsTypes.cl_entrant
                    && "garvimex".equals(mode.getDataAsString("operateurs"))) {
                    isActivated = true;
                    return true;
                }
            }
            isActivated = false;
            return false;
        }

        public static void reset() {
            isActivated = null;
        }
    }

    /**
     * Keeps the value in memory and upserts it into the side table, keyed by the mode id.
     */
    public void setGroupeRC(String groupeRC) {
        setData(GROUPE_RC, groupeRC);
        QueryExecutor.rawQuery("INSERT OR REPLACE INTO reglements_modes_groupes_rc (id_reglement_mode, groupe_rc) VALUES (" + getKeyValue() + ", " + DatabaseUtils.sqlEscapeString(groupeRC) + ")");
    }

    /**
     * The side table is queried only while the in-memory value is null.
     */
    public String getGroupRC() {
        if (getData(GROUPE_RC) == null) {
            setData(GROUPE_RC, QueryExecutor.rawSelectValue("SELECT groupe_rc FROM reglements_modes_groupes_rc WHERE id_reglement_mode = " + getKeyValue()));
        }
        return getDataAsString(GROUPE_RC);
    }

    /**
     * Writes the base data and then the type, in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeParcelable(reglementType, flags);
    }

    /**
     * The variable name is built from the type name in upper case plus the mode key. For example,
     * cb_entrant with key 12 gives "PAY_METH_CB_ENTRANT_IDMODE_12", in global scope.
     */
    public static class ConfigActivated extends RoverCashVariable<Boolean> {
        protected ReglementMode mode;

        public ConfigActivated(ReglementMode mode) {
            super("PAY_METH_" + mode.getReglementTypes().name().toUpperCase() + "_IDMODE_" + mode.getKeyValue(), RoverCashScope.GLOBAL, Boolean.class);
            this.mode = mode;
        }

        @Override
        public Boolean getDefaultValue() {
            return ReglementUtils.getDefaultActivated(mode);
        }

        /**
         * Under the GL template the stored value is ignored and the result comes from isActifLMB.
         */
        @Override
        public Boolean castValue(Object value) {
            if (ApplicationTemplate.isGL()) {
                return mode.isActifLMB();
            } else {
                return RoverCashVariable.BooleanUtils.castValue(value);
            }
        }
    }

    /**
     * Always true under the LMB profile. Otherwise it reads the mapped variable, whose default
     * comes from ReglementUtils.getDefaultActivated.
     */
    public boolean isConfigReglementActivated() {
        return ProfileHolder.isActiveProfileLMB() || MappingManager.getInstance().getVariableValue(getConfigReglementActivated());
    }

    /**
     * Created once through ReglementUtils and reused.
     */
    public RoverCashVariable<Boolean> getConfigReglementActivated() {
        if (configActivated == null) {
            configActivated = ReglementUtils.CreateReglementModeConfigActivated(this);
        }
        return configActivated;
    }

    /**
     * A mode whose configuration is not activated is reported as invisible with the "not active"
     * message. Otherwise the payment type decides, using this mode and its params manager.
     */
    public ReglementsTypes.StatutForVente getStatutForVente(LMDocument doc, boolean silent) {
        if (!isConfigReglementActivated()) {
            return ReglementsTypes.StatutForVente.getStatutInvisible(R.string.message_reglement_non_actif);
        }
        return getReglementType().getStatutForVente(doc, silent, this.getReglementParamsManager(), this);
    }

    /**
     * Writes through the cached variable, creating it first if needed.
     */
    public void setConfigReglementActivated(boolean activated) {
        getConfigReglementActivated().set(activated);
    }
}
