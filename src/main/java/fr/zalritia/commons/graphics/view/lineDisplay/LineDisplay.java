package fr.zalritia.commons.graphics.view.lineDisplay;

import android.app.Activity;
import android.view.View;

/** A row of a settings list: its label and the view the subclass builds. */
public abstract class LineDisplay {

    protected final String lib;

    public LineDisplay(String lib) {
        this.lib = lib;
    }

    public String getLib() {
        return lib;
    }

    public abstract View generateView(Activity activity);

    /** Shows new values in the row already built. */
    public void refresh(Object... objects) {
    }
}
