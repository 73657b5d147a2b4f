package fr.zalritia.commons.activities.configurationsNew;

import android.view.View;

/**
 * A button a configuration window puts in the manager's bar (or the phone footer, or as a header
 * image): its label, its action, and optionally its colour and image.
 */
public class WindowManagerButton {

    private final String lib;
    private final View.OnClickListener listener;
    private int colorId = -1;
    private int drawableResId = 0;

    public WindowManagerButton(String lib, View.OnClickListener listener) {
        this.lib = lib;
        this.listener = listener;
    }

    public WindowManagerButton(String lib, View.OnClickListener listener, int colorId) {
        this(lib, listener);
        this.colorId = colorId;
    }

    public WindowManagerButton setDrawableResId(int drawableResId) {
        this.drawableResId = drawableResId;
        return this;
    }

    public String getLib() {
        return lib;
    }

    public View.OnClickListener getListener() {
        return listener;
    }

    /** @return the colour resource of the button, -1 for the app colour. */
    public int getColorId() {
        return colorId;
    }

    public int getDrawableResId() {
        return drawableResId;
    }
}
