/*
 * A configuration page built from blocs. getView stacks the view of each bloc from getConfigBlocs
 * in a vertical layout inside a ScrollView. getConfigBlocs is called again on every getView, so
 * each display gets new bloc views. The Appium id is only stored and returned.
 */
package fr.zalritia.commons.activities.configurationsNew;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.activities.configurationsNew.configComponants.ConfigBloc;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;

import java.util.List;

/**
 * A configuration page made of blocs of variable rows (getConfigBlocs), one under the other.
 */
public abstract class ConfigurationVariableBlocWindow extends ConfigurationWindow {

    private final Appium.AppiumId appiumId;

    public ConfigurationVariableBlocWindow(Activity activity, int libResId, ConfigurationWindowManager windowManager, int profondeur, Appium.AppiumId appiumId) {
        super(activity, libResId, windowManager, profondeur);
        this.appiumId = appiumId;
    }

    public Appium.AppiumId getAppiumId() {
        return appiumId;
    }

    protected abstract List<ConfigBloc> getConfigBlocs();

    @Override
    public View getView() {
        // A ScrollView takes a single child, so the blocs go into an inner vertical layout.
        ScrollView scroll = new ScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        for (ConfigBloc bloc : getConfigBlocs()) {
            // createView binds the bloc to this activity and builds its rows at once.
            content.addView(bloc.createView(activity));
        }
        scroll.addView(content);
        return scroll;
    }
}
