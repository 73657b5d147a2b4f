/*
 * Row model for users_permissions that links a seller to a permission with a string value.
 * Instances come from a data map, a parcel or the four-value constructor, while the static
 * getPermissionValue skips the model and returns the raw row, matched through the permissions
 * table by the permission's reference instead of its id.
 */
package fr.zalritia.core.model;

import android.database.DatabaseUtils;
import android.os.Parcel;

import java.util.HashMap;

import fr.zalritia.core.database.QueryExecutor;

/**
 * A permission given to a seller (users_permissions) with its value: "1"/"0" for rights, an
 * amount or a list for the others (see LMBPermission.Permission).
 */
public class LMBUserPermission extends LMBMetaModel {
    public static final String SQL_TABLE = "users_permissions";
    public static final String PRIMARY = "id";
    public static final String ID_VENDEUR = "id_vendeur";
    public static final String ID_PERMISSION = "id_permission";
    public static final String VALUE = "value";

    public LMBUserPermission() {
        super();
    }

    public LMBUserPermission(HashMap<String, Object> datas) {
        super(datas);
    }

    public LMBUserPermission(Long id, Long idPermission, Long idVendeur, String value) {
        super();
        // Only a positive id is stored, so null, 0 or a negative id leaves the key column unset;
        // the other three columns are set even when their values are null.
        if (id != null && id > 0) {
            setData(PRIMARY, id);
        }
        setData(ID_PERMISSION, idPermission);
        setData(ID_VENDEUR, idVendeur);
        setData(VALUE, value);
    }

    protected LMBUserPermission(Parcel in) {
        super(in);
    }

    /** The row (with "value") of a seller's permission by its reference; null when not given. */
    public static HashMap<String, Object> getPermissionValue(long idVendeur, String refPermission) {
        // The join lets a caller pass only the reference; a null reference becomes an empty string
        // before escaping. Selecting up.* puts id, id_vendeur, id_permission and value in the
        // returned map.
        return QueryExecutor.rawSelectOne("SELECT up.* FROM " + SQL_TABLE + " up JOIN permissions p ON p.id_permission = up.id_permission"
                + " WHERE up.id_vendeur = " + idVendeur + " AND p.ref_permission = " + DatabaseUtils.sqlEscapeString(refPermission == null ? "" : refPermission));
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
        return new String[]{PRIMARY, ID_VENDEUR, ID_PERMISSION, VALUE};
    }

    public String getValue() {
        return getDataAsString(VALUE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LMBUserPermission> CREATOR = new Creator<LMBUserPermission>() {
        @Override
        public LMBUserPermission createFromParcel(Parcel in) {
            return new LMBUserPermission(in);
        }

        @Override
        public LMBUserPermission[] newArray(int size) {
            return new LMBUserPermission[size];
        }
    };
}
