package fr.zalritia.core.model.animationMarketing;

import android.os.Parcel;

import java.util.HashMap;

import fr.zalritia.core.model.LMBMetaModel;

/**
 * A group of effects of a campaign (am_effets_groupes), applied when the condition groups it names
 * (conditions_groupe) hold, in its order (ordre).
 */
public class AMEffetGroupe extends LMBMetaModel {
    public static final String SQL_TABLE = "am_effets_groupes";
    public static final String PRIMARY = "id_am_effet_groupe";
    public static final String ID_AM = "id_am";
    public static final String CONDITIONS_GROUPE = "conditions_groupe";
    public static final String ORDRE = "ordre";
    public static final String UUID = "uuid";

    public AMEffetGroupe() {
        super();
    }

    public AMEffetGroupe(HashMap<String, Object> datas) {
        super(datas);
    }

    protected AMEffetGroupe(Parcel in) {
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
        return new String[]{PRIMARY, ID_AM, CONDITIONS_GROUPE, ORDRE, UUID};
    }

    public long getIdAM() {
        return getDataAsLong(ID_AM);
    }

    public int getOrdre() {
        return getDataAsInt(ORDRE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AMEffetGroupe> CREATOR = new Creator<AMEffetGroupe>() {
        @Override
        public AMEffetGroupe createFromParcel(Parcel in) {
            return new AMEffetGroupe(in);
        }

        @Override
        public AMEffetGroupe[] newArray(int size) {
            return new AMEffetGroupe[size];
        }
    };
}
