/*
 * A configuration row made of a label and an edit button. Tapping the button logs the click with
 * the label, then calls setCurrent(null) on the configuration window given to the constructor.
 */
package fr.zalritia.commons.activities.configurationsNew.configComponants;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.logger.Log_User;

public class ConfigButtonLine extends ConfigLine {

    private ConfigurationWindow configWindow;

    public ConfigButtonLine(int lib, ConfigurationWindow configWindow) {
        super(lib);
        this.configWindow = configWindow;
    }

    @Override
    public View createView(Activity activity) {
        // Tab mode and the other mode use separate layouts, and both must contain the label and
        // button ids used below.
        View view = activity.getLayoutInflater().inflate(CommonsCore.isTabMode() ? R.layout.config_button_line : R.layout.p_config_button_line, null, false);
        ((TextView) view.findViewById(R.id.config_button_lib)).setText(getLib(activity));
        // Tags the label with an Appium id carrying the label text, so UI automation can find it.
        Appium.setId(view.findViewById(R.id.config_button_lib), Appium.AppiumId.CONFIG_OPTION_LABEL, getLib(activity));
        view.findViewById(R.id.config_button_edt).setOnClickListener(new LMOnClickListener(Log_User.Element.CONFIG_PREF_GENERALE_CONFIG_CLIENT, getLib(activity)) {
            @Override
            public void onClickDone(View v) {
                configWindow.setCurrent(null);
            }
        });
        return view;
    }
}
