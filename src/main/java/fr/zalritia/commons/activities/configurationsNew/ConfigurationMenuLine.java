/*
 * A menu entry of one of two kinds. A window-backed entry takes its title and activity from the
 * window. An activity entry is given its title, host activity and the activity class to start.
 * onClick logs the click, then makes the window current in its manager or starts the activity. TAG
 * names let a caller find an entry by a string passed in from elsewhere.
 */
package fr.zalritia.commons.activities.configurationsNew;

import android.app.Activity;
import android.content.Intent;

import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.core.logger.Log_User;

/**
 * An entry of the configuration menu: it shows its window in the window manager, or starts an
 * activity. A tag lets another screen open the configuration on this entry.
 */
public class ConfigurationMenuLine {

    public enum TAG {
        SAUVEGARDES, ETAT_CONNECTEURS;

        /**
         * Unlike valueOf, a null or unknown name gives null instead of throwing.
         */
        public static TAG get(String name) {
            if (name != null) {
                for (TAG tag : values()) {
                    if (tag.name().equals(name)) {
                        return tag;
                    }
                }
            }
            return null;
        }
    }

    private final ConfigurationWindow window;
    private final TAG tag;
    private final Log_User.Element element;
    private final int titleId;
    private final Activity activity;
    private final Class activityToStart;

    public ConfigurationMenuLine(ConfigurationWindow window, Log_User.Element element) {
        this(window, null, element);
    }

    public ConfigurationMenuLine(ConfigurationWindow window, TAG tag, Log_User.Element element) {
        this.window = window;
        this.tag = tag;
        this.element = element;
        // The window must not be null: the title resource and the host activity are both read from
        // it.
        this.titleId = window.getLibResId();
        this.activity = window.getActivity();
        this.activityToStart = null;
    }

    public ConfigurationMenuLine(int titleId, Activity activity, Class activityToStart, Log_User.Element element) {
        this.window = null;
        this.tag = null;
        this.element = element;
        this.titleId = titleId;
        this.activity = activity;
        this.activityToStart = activityToStart;
    }

    public String getTitle() {
        // titleId has to be a string resource, or getString throws.
        return activity.getString(titleId);
    }

    public int getTitleID() {
        return titleId;
    }

    public TAG getTag() {
        return tag;
    }

    public boolean isError() {
        // Always false for this class.
        return false;
    }

    /** A line that starts an activity can be tapped again while selected. */
    public boolean isAlwaysClickable() {
        return window == null;
    }

    public void onClick() {
        // The click is logged first, so an entry with neither a window nor a class to start only
        // logs.
        Log_User.logClick(element);
        if (window != null) {
            window.getWindowManager().setCurrentWindow(window);
        } else if (activityToStart != null) {
            activity.startActivity(new Intent(activity, activityToStart));
        }
    }
}
