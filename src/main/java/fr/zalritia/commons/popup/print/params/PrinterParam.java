package fr.zalritia.commons.popup.print.params;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** One printer setting in the settings popup: its view, the value shown, and where it is applied. */
public abstract class PrinterParam {

    public interface EditionListener {
        void onParamEdited(Object value);
    }

    protected final Context context;
    protected final String label;
    public final EditionListener editionListener;

    protected PrinterParam(Context context, String label, EditionListener editionListener) {
        this.context = context;
        this.label = label;
        this.editionListener = editionListener;
    }

    public abstract View generateView(ViewGroup container);

    /** The value as shown now. */
    public abstract Object getValue();
}
