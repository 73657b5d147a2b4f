/*
 * Abstract base for models that own an ordered list of lines: a subclass names the content table
 * and turns each JSON row into a line through fromJsonObject, while this class keeps the lines in
 * an in-memory list for reading, appending and removal. Every constructor only forwards to
 * LMBMetaModel, so the list starts empty whatever data builds the model, and lines have to be
 * added afterwards.
 */
package fr.zalritia.core.model;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Model holding lines (LINE) kept in a content table keyed by the model's key
 * (getContentTableName).
 */
public abstract class LMBMetaModelWithContent<LINE extends LMBMetaContent> extends LMBMetaModel {

    protected List<LINE> contentList = new ArrayList<>();

    public LMBMetaModelWithContent() {
        super();
    }

    public LMBMetaModelWithContent(HashMap<String, Object> datas) {
        super(datas);
    }

    public LMBMetaModelWithContent(JSONObject json) {
        super(json);
    }

    protected LMBMetaModelWithContent(Parcel in) {
        super(in);
    }

    public abstract String getContentTableName();

    /**
     * Builds one line from a row of the content table.
     */
    public abstract LINE fromJsonObject(JSONObject json);

    public List<LINE> getContentList() {
        return contentList;
    }

    public void setContentList(List<LINE> lines) {
        // Null becomes an empty list so the size, emptiness and lookup methods never meet a null
        // list; a non-null list is kept by reference, so later changes made through the caller's
        // list show here.
        this.contentList = lines != null ? lines : new ArrayList<>();
    }

    public int getContentSize() {
        return contentList.size();
    }

    public int getSize() {
        return contentList.size();
    }

    public boolean isEmpty() {
        return contentList.isEmpty();
    }

    public LINE getLine(int index) {
        return contentList.get(index);
    }

    public void addLine(LINE line) {
        contentList.add(line);
    }

    protected boolean removeLine(LINE line) {
        return contentList.remove(line);
    }
}
