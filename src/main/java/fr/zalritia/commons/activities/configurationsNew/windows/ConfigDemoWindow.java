/*
 * Builds a page with one button whose tap starts DemoStartActivity through the window's activity;
 * nothing else is shown or kept.
 */
package fr.zalritia.commons.activities.configurationsNew.windows;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configuration.DemoStartActivity;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;

/**
 * The demonstration mode: starts the demo shop (DemoStartActivity).
 */
public class ConfigDemoWindow extends ConfigurationWindow {

    public ConfigDemoWindow(Activity activity, int libResId, ConfigurationWindowManager windowManager) {
        super(activity, libResId, windowManager);
    }

    @Override
    public View getView() {
        // A fresh layout and button are made on each call, so no view state carries over between
        // builds.
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button lancer = new Button(activity);
        lancer.setText(R.string.config_demo_lancer);
        // The intent carries no extras, and the configuration activity stays under the new one.
        lancer.setOnClickListener(v -> activity.startActivity(new Intent(activity, DemoStartActivity.class)));
        layout.addView(lancer);
        return layout;
    }
}
