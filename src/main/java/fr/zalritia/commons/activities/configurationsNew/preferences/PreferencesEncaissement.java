/*
 * Base for the payment preferences window. It fixes the window title and test id, and offers
 * ready-made blocs. Each bloc binds one toggle to a RoverCashVariableInstance setting under a
 * localized title. Which blocs appear, and in what order, is left to subclasses, since this class
 * is abstract and does not build the bloc list itself.
 */
package fr.zalritia.commons.activities.configurationsNew.preferences;

import android.app.Activity;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationVariableBlocWindow;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.configComponants.ConfigBloc;
import fr.zalritia.commons.activities.configurationsNew.configComponants.ConfigLine;
import fr.zalritia.commons.activities.configurationsNew.configComponants.ConfigToggleLine;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;

import java.util.ArrayList;
import java.util.List;

public abstract class PreferencesEncaissement extends ConfigurationVariableBlocWindow {

    public PreferencesEncaissement(Activity activity, ConfigurationWindowManager windowManager, int windowIndex) {
        // The title resource and the Appium id passed here identify this window in the preferences
        // menu and in UI tests.
        super(activity, R.string.encaissement, windowManager, windowIndex, Appium.AppiumId.CONFIG_PREFERENCES_BTN_ENCAISSEMENT);
    }

    protected ConfigBloc getEncaissementLibre(){
        ConfigToggleLine configLine = new ConfigToggleLine(activity, R.string.active_encaissement_libre, RoverCashVariableInstance.CAISSE_ENCAISSEMENT_LIBRE_ACTIVE);
        // The single toggle line is passed directly, without wrapping it in a list as
        // getGestionAvoirs does.
        return new ConfigBloc<>(activity.getResources().getString(R.string.encaissement_libre), configLine);
    }

    protected ConfigBloc getGestionAvoirs() {
        List<ConfigLine> lines = new ArrayList<>();
        // This toggle controls whether a credit note is generated for walk-in customers, stored in
        // ENCAISSEMENT_GENERER_AVOIR_CLIENT_COMPTOIR.
        lines.add(new ConfigToggleLine(activity, R.string.config_pref_activer_generer_avoir_client_comptoir, RoverCashVariableInstance.ENCAISSEMENT_GENERER_AVOIR_CLIENT_COMPTOIR));
        return new ConfigBloc<>(activity.getResources().getString(R.string.config_gestion_avoirs), lines);
    }

    protected ConfigBloc getAutoValidation(){
        // This toggle is bound to ENCAISSEMENT_AUTO_VALIDATE_PAYMENT, which is the setting for
        // automatically validating a fully paid sale.
        ConfigToggleLine configLine = new ConfigToggleLine(activity, R.string.config_cloture_vente_complete, RoverCashVariableInstance.ENCAISSEMENT_AUTO_VALIDATE_PAYMENT);
        return new ConfigBloc<>(activity.getResources().getString(R.string.config_cloture_vente), configLine);
    }

    protected ConfigBloc getGestionCaisse(){
        // This toggle is bound to ENCAISSEMENT_CONTROLE_ESPECES_DETAILLE, which turns on the
        // detailed cash check.
        ConfigToggleLine configLine = new ConfigToggleLine(activity, R.string.config_controle_espece_destaille, RoverCashVariableInstance.ENCAISSEMENT_CONTROLE_ESPECES_DETAILLE);
        return new ConfigBloc<>(activity.getResources().getString(R.string.config_gestion_caisse), configLine);
    }
}
