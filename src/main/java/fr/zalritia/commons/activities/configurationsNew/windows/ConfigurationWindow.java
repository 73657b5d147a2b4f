package fr.zalritia.commons.activities.configurationsNew.windows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.WindowManagerButton;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the configuration, shown by a ConfigurationWindowManager at its depth (profondeur:
 * 0 for a page of the menu, 1 and more for the pages opened from it). Its title is its lib, its
 * content getView, and it offers buttons to the manager.
 */
public abstract class ConfigurationWindow {

    protected Activity activity;
    protected LayoutInflater inflater;
    protected ConfigurationWindowManager windowManager;
    private final int libResId;
    private final int profondeur;
    private final List<WindowManagerButton> buttons = new ArrayList<>();
    private final List<WindowManagerButton> headerButtons = new ArrayList<>();

    public ConfigurationWindow(Activity activity, int libResId, ConfigurationWindowManager windowManager) {
        this(activity, libResId, windowManager, 0);
    }

    public ConfigurationWindow(Activity activity, int libResId, ConfigurationWindowManager windowManager, int profondeur) {
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
        this.windowManager = windowManager;
        this.libResId = libResId;
        this.profondeur = profondeur;
    }

    public abstract View getView();

    public Activity getActivity() {
        return activity;
    }

    public ConfigurationWindowManager getWindowManager() {
        return windowManager;
    }

    public String getLib() {
        return libResId != 0 ? activity.getString(libResId) : null;
    }

    public int getLibResId() {
        return libResId;
    }

    public int getProfondeur() {
        return profondeur;
    }

    public List<WindowManagerButton> getButtons() {
        return buttons;
    }

    public void addButton(WindowManagerButton button) {
        buttons.add(button);
    }

    public List<WindowManagerButton> getHeaderButtons() {
        return headerButtons;
    }

    public void addHeaderButton(WindowManagerButton button) {
        headerButtons.add(button);
    }

    /** Shows this window in its manager. */
    public void setCurrent(Object origin) {
        windowManager.setCurrentWindow(this);
    }

    /** @return true to leave the window, false when it handled the back press itself. */
    public boolean goBack() {
        return true;
    }

    public void refresh(int code) {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
