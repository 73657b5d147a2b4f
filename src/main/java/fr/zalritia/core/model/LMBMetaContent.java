package fr.zalritia.core.model;

import android.os.Parcel;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Line of a model with content (LMBMetaModelWithContent), kept in the content table of its model.
 */
public abstract class LMBMetaContent extends LMBMetaModel {

    public LMBMetaContent() {
        super();
    }

    public LMBMetaContent(HashMap<String, Object> datas) {
        super(datas);
    }

    public LMBMetaContent(JSONObject json) {
        super(json);
    }

    protected LMBMetaContent(Parcel in) {
        super(in);
    }
}
