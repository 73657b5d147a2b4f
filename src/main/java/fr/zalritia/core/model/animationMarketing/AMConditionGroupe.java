package fr.zalritia.core.model.animationMarketing;

import android.os.Parcel;

import java.util.HashMap;

import fr.zalritia.core.model.LMBMetaModel;

/**
 * A group of conditions of a campaign (am_conditions_groupes): the campaign applies when all the
 * conditions of one of its groups hold.
 */
public class AMConditionGroupe extends LMBMetaModel {
    public static final String SQL_TABLE = "am_conditions_groupes";
    public static final String PRIMARY = "id_am_condition_groupe";
    public static final String ID_AM = "id_am";
    public static final String UUID = "uuid";

    public AMConditionGroupe() {
        super();
    }

    public AMConditionGroupe(HashMap<String, Object> datas) {
        super(datas);
    }

    protected AMConditionGroupe(Parcel in) {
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
        return new String[]{PRIMARY, ID_AM, UUID};
    }

    public long getIdAM() {
        return getDataAsLong(ID_AM);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AMConditionGroupe> CREATOR = new Creator<AMConditionGroupe>() {
        @Override
        public AMConditionGroupe createFromParcel(Parcel in) {
            return new AMConditionGroupe(in);
        }

        @Override
        public AMConditionGroupe[] newArray(int size) {
            return new AMConditionGroupe[size];
        }
    };
}
