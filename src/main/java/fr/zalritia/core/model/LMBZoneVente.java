/*
 * Sales-zone model stored in magasins_zones_ventes, keyed by id_zone_vente with a reference and a
 * label, and carried between components as a Parcelable. Static helpers give the default zone id
 * from a configuration variable and look up a zone's label by id.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;

public class LMBZoneVente extends LMBMetaModel{

    public static final String EVT_MODEL_NAME = "zone_vente";
    public static final String SQL_TABLE = "magasins_zones_ventes";

    public static final String PRIMARY = "id_zone_vente";

    public static final String REF_INTERNE = "ref_interne";
    public static final String LIB = "lib";

    public LMBZoneVente() {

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
    public String getEvtModelName() {
        return EVT_MODEL_NAME;
    }

    @Override
    public String[] getDBModel(){
        return new String[]{PRIMARY, REF_INTERNE, LIB};
    }

    public static long getDefautId(){
        // Comes from the configuration variable, not from the table.
        return RoverCashVariableInstance.DEFAUT_ID_ZONE_VENTE.get();
    }

    public static String getLibelleZone(long id_zone){
        // Whatever rawSelectValue returns for an unknown id is passed through unchanged.
        return QueryExecutor.rawSelectValue(" SELECT " + LIB + " FROM " + SQL_TABLE + " WHERE " + PRIMARY + " = " + id_zone);
    }

    @Override
    public String toString() {
        // toString gives the label instead of the object identity.
        return getDataAsString(LIB);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    private LMBZoneVente(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<LMBZoneVente> CREATOR = new Parcelable.Creator<LMBZoneVente>() {
        @Override
        public LMBZoneVente createFromParcel(Parcel in) {
            return new LMBZoneVente(in);
        }

        @Override
        public LMBZoneVente[] newArray(int size) {
            return new LMBZoneVente[size];
        }
    };
}
