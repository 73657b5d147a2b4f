package fr.zalritia.commons.graphics.view.blocViewContent;

/** The outcome of checking a form: ok, or the field that is wrong and its message. */
public class SaveResult {
    public final boolean ok;
    public final String errorLib;
    public final String fieldName;

    public SaveResult() {
        this(true, null, null);
    }

    public SaveResult(boolean ok, String errorLib, String fieldName) {
        this.ok = ok;
        this.errorLib = errorLib;
        this.fieldName = fieldName;
    }
}
