package fr.zalritia.core.model;

import android.content.ContentValues;
import android.os.Parcel;

import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.utils.GetterUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Model whose columns are also kept in fields of the same name (id_pays, nom_complet, actif...):
 * loadMetaObject copies the data into the fields, and the fields go back into the data when the
 * model is written.
 */
public abstract class LMBMetaObject extends LMBMetaModel {

    public LMBMetaObject() {
        super();
    }

    public LMBMetaObject(HashMap<String, Object> datas) {
        super(datas);
    }

    public LMBMetaObject(JSONObject json) {
        super(json);
    }

    protected LMBMetaObject(Parcel in) {
        super(in);
    }

    /** The field of a column, in this class or a parent below LMBMetaObject; null when none. */
    private Field fieldOf(String name) {
        Class<?> c = getClass();
        while (c != null && c != LMBMetaObject.class) {
            try {
                Field field = c.getDeclaredField(name);
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    return field;
                }
            } catch (NoSuchFieldException ignored) {
            }
            c = c.getSuperclass();
        }
        return null;
    }

    /** Copies the data of each column into its field. */
    public void loadMetaObject() {
        for (String col : getDBModel()) {
            if (hasData(col)) {
                loadField(col);
            }
        }
    }

    /** A value set under a column's name reaches its field too, as rows read into a bare model (list rows) are. */
    @Override
    public LMBMetaModel setData(String key, Object value) {
        super.setData(key, value);
        if (key != null && hasData(key)) {
            loadField(key);
        }
        return this;
    }

    private void loadField(String col) {
        Field field = fieldOf(col);
        if (field == null) {
            return;
        }
        Object value = getData(col);
        Class<?> type = field.getType();
        try {
            if (type == String.class) {
                field.set(this, value == null ? null : GetterUtil.getString(value));
            } else if (type == long.class || type == Long.class) {
                field.set(this, GetterUtil.getLong(value, type == long.class ? -1L : null));
            } else if (type == int.class || type == Integer.class) {
                field.set(this, GetterUtil.getInt(value, -1));
            } else if (type == boolean.class || type == Boolean.class) {
                field.set(this, GetterUtil.getBoolean(value, false));
            } else if (type == BigDecimal.class) {
                field.set(this, GetterUtil.getBigDecimal(value));
            } else if (type == double.class) {
                field.set(this, GetterUtil.getDouble(value));
            } else if (type == Date.class) {
                field.set(this, GetterUtil.getDate(value));
            }
        } catch (Exception ignored) {
        }
    }

    /** Copies each column's field back into the data. */
    protected void saveMetaObject() {
        for (String col : getDBModel()) {
            Field field = fieldOf(col);
            if (field == null) {
                continue;
            }
            try {
                Object value = field.get(this);
                if (value instanceof Date) {
                    value = LMBDateFormatters.getFormatterForRequest().format((Date) value);
                } else if (value instanceof Boolean) {
                    // stored as the app's client queries read it (actif = 'true')
                    value = value.toString();
                }
                if (value != null || hasData(col)) {
                    datas.put(col, value);
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public ContentValues getContentValues() {
        saveMetaObject();
        return super.getContentValues();
    }
}
