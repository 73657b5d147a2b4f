/*
 * Builds an administration panel for one marketplace module in a LinearLayout, clearing the layout
 * first. The panel holds the title, the activation state, an optional description, the parameter
 * rows, an optional configure button that opens the module's URL in LMBWebView, and a refresh
 * button. Outside the package and its subclasses the protected constructor is unreachable, so
 * panels come from getAdminFor, which returns null when the module or its ref module is null. The
 * refresh button calls MarketplaceConfig.refreshConfigs: a failure re-enables the button with a
 * toast, and a success runs onClose on the UI thread.
 */
package fr.zalritia.commons.activities.modules;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.LMBWebView;
import fr.zalritia.core.marketPlace.MarketplaceConfig;
import fr.zalritia.core.marketPlace.MarketplaceModule;
import fr.zalritia.core.marketPlace.modules.LMBModule;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Administration panel of a marketplace module inside the modules screen: its state, the
 * parameters this account has for it, a way to its page (where it is configured) and a refresh of
 * the configurations from the server. Only the modules the application knows (LMBModule.RefModules)
 * have one; getAdminFor returns null for the others. onClose runs when the panel is left after a
 * refresh, so the list shows the new state.
 */
public class ModuleAdminView {

    protected final Activity activity;
    protected final LinearLayout container;
    protected final MarketplaceModule module;
    /**
     * May be null; a successful refresh then changes nothing on screen.
     */
    protected final Runnable onClose;

    protected ModuleAdminView(Activity activity, LinearLayout container, MarketplaceModule module, Runnable onClose) {
        this.activity = activity;
        this.container = container;
        this.module = module;
        this.onClose = onClose;
    }

    public static ModuleAdminView getAdminFor(Activity activity, LinearLayout container, MarketplaceModule module, Runnable onClose) {
        // Both the module and its ref module must be non-null, because getParametresView looks up
        // the LMBModule by that ref.
        if (module == null || module.getRefModule() == null) {
            return null;
        }
        return new ModuleAdminView(activity, container, module, onClose);
    }

    /** Fills the container with the panel. */
    public void launchAdmin() {
        // The container is emptied first, so calling launchAdmin again rebuilds the panel instead
        // of stacking a second copy.
        container.removeAllViews();
        container.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(activity);
        title.setText(module.getLib());
        title.setTextSize(20);
        container.addView(title);

        TextView etat = new TextView(activity);
        // Only two states are shown, chosen by isActivated.
        etat.setText(module.isActivated() ? R.string.modules_activated : R.string.modules_line_activate);
        container.addView(etat);

        // A blank description adds no row at all, not an empty one.
        if (StringUtils.isNotBlank(module.getDescription())) {
            TextView description = new TextView(activity);
            description.setText(module.getDescription());
            container.addView(description);
        }

        container.addView(getParametresView());

        // Without a URL there is no configure button, and the refresh button follows the
        // parameters directly.
        if (StringUtils.isNotBlank(module.getUrl())) {
            Button configurer = new Button(activity);
            configurer.setText(R.string.module_admin_configurer);
            configurer.setOnClickListener(v -> LMBWebView.startForUrl(activity, module.getUrl()));
            container.addView(configurer);
        }

        Button actualiser = new Button(activity);
        actualiser.setText(R.string.module_admin_actualiser);
        actualiser.setOnClickListener(v -> {
            // The button is disabled while the refresh runs, so a second press cannot start
            // another refresh. Only a failure re-enables it; after a success the panel is left to
            // onClose.
            actualiser.setEnabled(false);
            MarketplaceConfig.refreshConfigs(new MarketplaceConfig.RefreshConfigListener() {
                @Override
                public void onFailed() {
                    // Each result is posted with runOnUiThread because the views and the Toast
                    // must be touched on the UI thread.
                    activity.runOnUiThread(() -> {
                        actualiser.setEnabled(true);
                        Toast.makeText(activity, R.string.module_admin_actualisation_impossible, Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onSucceed() {
                    activity.runOnUiThread(() -> {
                        if (onClose != null) {
                            onClose.run();
                        }
                    });
                }
            });
        });
        container.addView(actualiser);
    }

    /** The module's parameters for this account, one "key : value" row each. */
    protected View getParametresView() {
        LinearLayout parametres = new LinearLayout(activity);
        parametres.setOrientation(LinearLayout.VERTICAL);
        parametres.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LMBModule lmbModule = LMBModule.getModule(module.getRefModule());
        // A ref that LMBModule does not know yields an empty object, which leads to the "no
        // parameter" row.
        JSONObject config = lmbModule != null ? lmbModule.getConfig() : new JSONObject();
        // With an empty config this row is the only content, and the loop below adds nothing.
        if (config.length() == 0) {
            TextView vide = new TextView(activity);
            vide.setText(R.string.module_admin_aucun_parametre);
            parametres.addView(vide);
        }
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            TextView ligne = new TextView(activity);
            // Rows follow the order of JSONObject.keys. Values print through string concatenation:
            // a key "delai" holding 30 gives "delai : 30".
            ligne.setText(key + " : " + config.opt(key));
            parametres.addView(ligne);
        }
        return parametres;
    }
}
