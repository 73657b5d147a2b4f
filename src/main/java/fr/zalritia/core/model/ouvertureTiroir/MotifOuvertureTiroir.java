/*
 * Models a reason for opening the cash drawer as a row of tiroir_caisse_motifs_ouverture. Its
 * reference, label, order, active flag and system flag sit in the LMBMetaModel data map. Instances
 * come from a column map or a Parcel, and the getters read that same map.
 */
package fr.zalritia.core.model.ouvertureTiroir;

import android.os.Parcel;

import java.util.HashMap;

import fr.zalritia.core.model.LMBMetaModel;

/**
 * A reason for opening the cash drawer outside a payment (tiroir_caisse_motifs_ouverture).
 * System reasons are used by the application itself and not offered to the user.
 */
public class MotifOuvertureTiroir extends LMBMetaModel {
    public static final String SQL_TABLE = "tiroir_caisse_motifs_ouverture";
    public static final String PRIMARY = "id_motif_ouverture_caisse";
    public static final String REF_MOTIF_OUVERTURE_CAISSE = "ref_motif_ouverture_caisse";
    public static final String LIB = "lib";
    public static final String ORDRE = "ordre";
    public static final String ACTIF = "actif";
    public static final String SYSTEME = "systeme";

    public MotifOuvertureTiroir() {
        super();
    }

    public MotifOuvertureTiroir(HashMap<String, Object> datas) {
        super(datas);
    }

    protected MotifOuvertureTiroir(Parcel in) {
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
        // These are the columns the base model stores and reads; ordre and actif are kept here but
        // have no getter in this class.
        return new String[]{PRIMARY, REF_MOTIF_OUVERTURE_CAISSE, LIB, ORDRE, ACTIF, SYSTEME};
    }

    public String getRefMotifOuvertureCaisse() {
        return getDataAsString(REF_MOTIF_OUVERTURE_CAISSE);
    }

    public String getLib() {
        return getDataAsString(LIB);
    }

    /**
     * Only the value 1 makes a system reason; 0 or any other number gives false, e.g. systeme = 2
     * yields false.
     */
    public boolean isSysteme() {
        return getDataAsInt(SYSTEME) == 1;
    }

    @Override
    public String toString() {
        // The label is the display text, so a reason shows by its label in lists and pickers that
        // rely on toString.
        return getLib();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MotifOuvertureTiroir> CREATOR = new Creator<MotifOuvertureTiroir>() {
        @Override
        public MotifOuvertureTiroir createFromParcel(Parcel in) {
            return new MotifOuvertureTiroir(in);
        }

        @Override
        public MotifOuvertureTiroir[] newArray(int size) {
            return new MotifOuvertureTiroir[size];
        }
    };
}
