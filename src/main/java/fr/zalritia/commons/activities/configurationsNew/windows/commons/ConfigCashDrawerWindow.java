/*
 * Shows the cash drawer currently held by TerminalCaisseHolder and offers a button that opens the
 * drawer-choice popup. txtTiroir is created in getView and reused by refresh. The popup's callback
 * calls refresh, which reads the holder again and rewrites that text.
 */
package fr.zalritia.commons.activities.configurationsNew.windows.commons;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.WindowManagerButton;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.commons.activities.popup.SwitchDevicePopup;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.model.terminalCaisse.LMBTiroirCaisse;

/**
 * The cash drawer used by a shared till: the current one, and the choice of another.
 */
public class ConfigCashDrawerWindow extends ConfigurationWindow {

    /**
     * Null until getView runs, so refresh does nothing before then.
     */
    private TextView txtTiroir;

    public ConfigCashDrawerWindow(Activity activity, ConfigurationWindowManager windowManager, int profondeur) {
        super(activity, R.string.tiroir_caisse, windowManager, profondeur);
        // The button is added in the constructor, so the manager has it even before the view is
        // built.
        addButton(new WindowManagerButton(activity.getString(R.string.config_tiroir_choisir),
                v -> SwitchDevicePopup.TiroirsCaisse.build(activity).open(activity, o -> refresh())));
    }

    @Override
    public View getView() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        txtTiroir = new TextView(activity);
        layout.addView(txtTiroir);
        // Fills the new text view straight away.
        refresh();
        return layout;
    }

    /**
     * This is an overload, not the refresh(int) of ConfigurationWindow, so only this class's own
     * calls reach it.
     */
    private void refresh() {
        if (txtTiroir != null) {
            // hasTiroir is checked before getTiroirCaisse. With no drawer the text is a single
            // dash.
            LMBTiroirCaisse tiroir = TerminalCaisseHolder.getInstance().hasTiroir() ? TerminalCaisseHolder.getInstance().getTiroirCaisse() : null;
            txtTiroir.setText(tiroir != null ? tiroir.getDisplayableRefInterne() : "-");
        }
    }
}
