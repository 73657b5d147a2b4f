package fr.zalritia.commons.activities.configurationsNew.configComponants;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * One row of a configuration bloc: a label (a string resource or a text) and the view built for it.
 */
public abstract class ConfigLine {

    private final int libResId;
    private final String lib;

    public ConfigLine(int libResId) {
        this.libResId = libResId;
        this.lib = null;
    }

    public ConfigLine(String lib) {
        this.libResId = 0;
        this.lib = lib;
    }

    public String getLib(Context context) {
        return lib != null ? lib : (libResId != 0 ? context.getString(libResId) : "");
    }

    public abstract View createView(Activity activity);
}
