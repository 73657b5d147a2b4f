package fr.zalritia.core.model;

import android.os.Parcel;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Model of a business object (clients) read and written through its table like any LMBMetaModel.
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
}
