package fr.zalritia.core.model.animationMarketing;

import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fr.zalritia.core.animationMarketing.AMConditionsEnum;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.utils.GetterUtil;

import fr.zalritia.core.model.LMBMetaModel;

/**
 * A condition of a campaign (am_conditions): its type (am_conditions_types), parameters and group.
 */
public class AMCondition extends LMBMetaModel {
    public static final String SQL_TABLE = "am_conditions";
    public static final String PRIMARY = "id_am_condition";
    public static final String ID_AM_CONDITION_TYPE = "id_am_condition_type";
    public static final String ID_AM_CONDITION_GROUPE = "id_am_condition_groupe";
    public static final String PARAMS = "params";
    public static final String UUID = "uuid";

    private static final Map<Long, AMConditionsEnum> TYPES = new ConcurrentHashMap<>();

    public AMCondition() {
        super();
    }

    public AMCondition(HashMap<String, Object> datas) {
        super(datas);
    }

    protected AMCondition(Parcel in) {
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
        return new String[]{PRIMARY, ID_AM_CONDITION_TYPE, ID_AM_CONDITION_GROUPE, PARAMS, UUID};
    }

    /**
     * The kind of condition of a condition type id (its ref_am_condition_type); null when the
     * type is unknown here.
     */
    public static AMConditionsEnum get(Long idConditionType) {
        if (idConditionType == null) {
            return null;
        }
        AMConditionsEnum known = TYPES.get(idConditionType);
        if (known != null) {
            return known;
        }
        String ref = QueryExecutor.rawSelectValue("SELECT ref_am_condition_type FROM am_conditions_types WHERE id_am_condition_type = " + idConditionType);
        try {
            AMConditionsEnum type = AMConditionsEnum.valueOf(ref);
            TYPES.put(idConditionType, type);
            return type;
        } catch (Exception e) {
            return null;
        }
    }

    public AMConditionsEnum getType() {
        return get(getDataAsLong(ID_AM_CONDITION_TYPE));
    }

    public org.json.JSONObject getParamsJson() {
        return GetterUtil.getJson(getData(PARAMS));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AMCondition> CREATOR = new Creator<AMCondition>() {
        @Override
        public AMCondition createFromParcel(Parcel in) {
            return new AMCondition(in);
        }

        @Override
        public AMCondition[] newArray(int size) {
            return new AMCondition[size];
        }
    };
}
