/*
 * Row model of a loyalty programme: a label, an active flag, the number of decimals used for
 * points, and two JSON-encoded rules. The rule getters parse the stored JSON on every call and
 * pick the rule class by the ref_regle string. They pass its params to that class's fromParams. An
 * unknown reference gives null, which FideliteUtils turns into zero points earned or zero value
 * spent. Accounts take their point decimals from here.
 */
package fr.zalritia.core.model.fidelity;

import android.os.Parcel;

import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.fidelity.FidelityAcquisitionRules.AcquisitionCategArticle;
import fr.zalritia.core.model.fidelity.FidelityAcquisitionRules.AcquisitionExclu;
import fr.zalritia.core.model.fidelity.FidelityAcquisitionRules.AcquisitionReduction;
import fr.zalritia.core.model.fidelity.FidelityAcquisitionRules.FideliteAcquisitionRule;
import fr.zalritia.core.model.fidelity.FidelityConsumptionRules.ConsumptionBon;
import fr.zalritia.core.model.fidelity.FidelityConsumptionRules.ConsumptionRemise;
import fr.zalritia.core.model.fidelity.FidelityConsumptionRules.FideliteConsumptionRule;
import fr.zalritia.core.utils.GetterUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A loyalty programme (fidelite_programmes): how its customers earn points (regle_acquisition)
 * and spend them (regle_consommation), each rule kept as JSON {"ref_regle", "params"}.
 */
public class LMBFideliteProgramme extends LMBMetaModel {

    public static final String SQL_TABLE = "fidelite_programmes";
    public static final String PRIMARY = "id_fid_programme";
    public static final String LIB = "lib";
    public static final String ACTIF = "actif";
    public static final String NB_DECIMALES = "nb_decimales";
    public static final String REGLE_ACQUISITION = "regle_acquisition";
    public static final String REGLE_CONSOMMATION = "regle_consommation";

    public LMBFideliteProgramme() {
        super();
    }

    public LMBFideliteProgramme(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBFideliteProgramme(Parcel in) {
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
        return new String[]{PRIMARY, LIB, ACTIF, NB_DECIMALES, REGLE_ACQUISITION, REGLE_CONSOMMATION};
    }

    public String getLibProgramme() {
        return getDataAsString(LIB);
    }

    public boolean isActif() {
        // true is passed as the fallback for a missing actif value.
        return getDataAsBoolean(ACTIF, true);
    }

    /** Decimals of the points (0 when not set). */
    public int getNbDecimals() {
        // Math.max clamps a negative setting to 0, so -2 gives 0 and the scale accounts apply to
        // points is never negative.
        return Math.max(0, getDataAsInt(NB_DECIMALES, 0));
    }

    /** How the customers earn points; null when the programme has no such rule. */
    public FideliteAcquisitionRule getAcquisitionRule() {
        // The JSON is parsed again on each call, so callers get a freshly built rule each time.
        JSONObject regle = GetterUtil.getJson(getData(REGLE_ACQUISITION));
        String ref = GetterUtil.getString(regle, "ref_regle");
        // ref must be non-null here, since a switch on a null String throws NullPointerException.
        switch (ref) {
            case AcquisitionReduction.REF_PAR_EURO:
                return AcquisitionReduction.fromParams(GetterUtil.getJson(regle, "params"));
            case AcquisitionExclu.REF_PAR_EURO_EXCLU:
                return AcquisitionExclu.fromParams(GetterUtil.getJson(regle, "params"));
            case AcquisitionCategArticle.REF_CATEG_ARTICLE:
                // The category rule is the one case whose params are read as a JSON array rather
                // than an object.
                return AcquisitionCategArticle.fromParams(GetterUtil.getJsonArray(regle, "params"));
            default:
                return null;
        }
    }

    /** How the customers spend points; null when the programme has no such rule. */
    public FideliteConsumptionRule getConsumptionRule() {
        // Parsed the same way as the acquisition rule, with the same need for a non-null ref; only
        // the voucher and discount references are recognised.
        JSONObject regle = GetterUtil.getJson(getData(REGLE_CONSOMMATION));
        String ref = GetterUtil.getString(regle, "ref_regle");
        switch (ref) {
            case ConsumptionBon.REF_REDUCTION:
                return ConsumptionBon.fromParams(GetterUtil.getJson(regle, "params"));
            case ConsumptionRemise.REF_REMISE:
                return ConsumptionRemise.fromParams(GetterUtil.getJson(regle, "params"));
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        // Any display built on toString shows the programme's label.
        return getLibProgramme();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LMBFideliteProgramme> CREATOR = new Creator<LMBFideliteProgramme>() {
        @Override
        public LMBFideliteProgramme createFromParcel(Parcel in) {
            return new LMBFideliteProgramme(in);
        }

        @Override
        public LMBFideliteProgramme[] newArray(int size) {
            return new LMBFideliteProgramme[size];
        }
    };
}
