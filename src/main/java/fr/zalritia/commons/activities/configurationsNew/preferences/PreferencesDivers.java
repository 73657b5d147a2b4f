/*
 * Builds the miscellaneous preferences window as a list of blocs: date display mode, time-slot
 * size, start and end hours of the day, sounds, and optionally seller history. The slot bloc and
 * the day-period bloc are linked through the configBlocPeriodeJournee field. When the slot choice
 * changes, the period bloc's spinner lines are rebuilt from a time table made with the newly
 * configured slot mode. This relies on getPrefPeriodeJournee having run before the slot listener
 * fires, and getConfigBlocs builds both blocs together.
 */
package fr.zalritia.commons.activities.configurationsNew.preferences;

import android.app.Activity;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationVariableBlocWindow;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.configComponants.ConfigBloc;
import fr.zalritia.commons.activities.configurationsNew.configComponants.ConfigLine;
import fr.zalritia.commons.activities.configurationsNew.configComponants.ConfigSpinnerLine;
import fr.zalritia.commons.activities.configurationsNew.configComponants.ConfigToggleLine;
import fr.zalritia.commons.activities.configurationsNew.configComponants.ConfigVariableCheckLine;
import fr.zalritia.commons.activities.configurationsNew.configVariables.ConfigVariable;
import fr.zalritia.commons.activities.configurationsNew.configVariables.ConfigVariableString;
import fr.zalritia.commons.activities.historique.RCCreneaux;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;

import java.util.ArrayList;
import java.util.List;

public class PreferencesDivers extends ConfigurationVariableBlocWindow {

    /**
     * Holds the bloc created by getPrefPeriodeJournee, so the slot listener can swap its lines. It
     * stays null until that method runs.
     */
    private ConfigBloc configBlocPeriodeJournee;

    public PreferencesDivers(final Activity activity, ConfigurationWindowManager windowManager, int windowIndex) {
        super(activity, R.string.config_pref_divers, windowManager, windowIndex, Appium.AppiumId.CONFIG_PREFERENCES_BTN_DIVERS);
    }

    @Override
    protected final List<ConfigBloc> getConfigBlocs() {
        List<ConfigBloc> list = new ArrayList<>();
        list.add(getDatesPref());
        list.add(getPrefCreneaux());
        list.add(getPrefPeriodeJournee());
        list.add(getSoundsParams());
        if(Fonctionnalites.vendeur.vendeurHistorique.get()) {
            list.add(getHistoriqueVendeur());
        }
        return list;
    }

    protected ConfigBloc getDatesPref() {
        List<ConfigVariable> displayDateLines = new ArrayList<>();
        // The three choices are turned into check lines bound to ROVERCASH_DATE_DISPLAY. Each one
        // pairs a string value with its localized label.
        displayDateLines.add(new ConfigVariableString("rovercash_display_only_date", activity.getResources().getString(R.string.config_pref_display_only_date)));
        displayDateLines.add(new ConfigVariableString("rovercash_date_and_time", activity.getResources().getString(R.string.config_pref_display_date_hour)));
        displayDateLines.add(new ConfigVariableString("rovercash_date_or_time", activity.getResources().getString(R.string.config_pref_date_systeme)));

        return new ConfigBloc<>(
                activity.getResources().getString(R.string.config_pref_dates),
                ConfigVariableCheckLine.getConfigCheckLines(RoverCashVariableInstance.ROVERCASH_DATE_DISPLAY, displayDateLines)
        ).setRefreshOnChanged();
    }

    protected ConfigBloc getPrefCreneaux() {

        List<ConfigVariable> displayCreneauxLines = new ArrayList<>();
        // These choices are bound to ROVERCASH_CRENEAUX_DISPLAY, which the day-period spinners
        // depend on through the slot mode.
        displayCreneauxLines.add(new ConfigVariableString("rovercash_creneaux_heure", activity.getResources().getString(R.string.config_pref_creneaux_heure)));
        displayCreneauxLines.add(new ConfigVariableString("rovercash_creneaux_demi_heure", activity.getResources().getString(R.string.config_pref_creneaux_demi_heure)));
        displayCreneauxLines.add(new ConfigVariableString("rovercash_creneaux_quart", activity.getResources().getString(R.string.config_pref_creneaux_quart)));

        return new ConfigBloc<>(
                activity.getResources().getString(R.string.config_pref_creneaux),
                ConfigVariableCheckLine.getConfigCheckLines(RoverCashVariableInstance.ROVERCASH_CRENEAUX_DISPLAY, displayCreneauxLines)
        ).setRefreshOnChanged().setOnListener(new ConfigBloc.OnConfigUpdatedListener() {
            @Override
            public void onConfigUpdated() {
                // Replaces the period lines rather than editing them. This is needed because
                // getCreneauxList reads the slot mode again, so the spinner values change with the
                // new slot size. notifyChanged then lets the bloc redraw.
                configBlocPeriodeJournee.setConfigLines(getPrefPeriodeJourneeConfigLines());
                configBlocPeriodeJournee.notifyChanged();
            }
        });
    }

    protected ConfigBloc getPrefPeriodeJournee() {

        // The bloc is stored in the field as well as returned, so that the slot listener above can
        // reach it later.
        configBlocPeriodeJournee = new ConfigBloc<>(
                CommonsCore.getResourceString(activity, R.string.config_pref_heure_debut_fin),
                getPrefPeriodeJourneeConfigLines()
        );

        return configBlocPeriodeJournee;
    }

    private List<ConfigLine> getPrefPeriodeJourneeConfigLines(){
        List<ConfigLine> lines = new ArrayList<>();

        // A single list is shared by both spinners, so the start and end hours offer exactly the
        // same values.
        List<ConfigVariable> creneauxList = getCreneauxList();

        lines.add(new ConfigSpinnerLine(R.string.config_pref_heure_debut, RoverCashVariableInstance.JOURNEE_HEURE_DEBUT, creneauxList));
        lines.add(new ConfigSpinnerLine(R.string.config_pref_heure_fin, RoverCashVariableInstance.JOURNEE_HEURE_FIN, creneauxList));

        return lines;
    }

    protected List<ConfigVariable> getCreneauxList() {
        // The table is built from 0, 0 with the slot mode taken from the current configuration.
        // Each entry is then used both as the stored value and as its label.
        List<String> timeTable = RCCreneaux.creatTimeTable(0, 0, RCCreneaux.getCreneauxModeParConfig());
        List<ConfigVariable> configVariables = new ArrayList<>();
        for(String timeTableItem : timeTable){
            configVariables.add(new ConfigVariableString(timeTableItem, timeTableItem));
        }
        return configVariables;
    }

    protected ConfigBloc getSoundsParams() {
        List<ConfigLine> lines = new ArrayList<>();
        lines.add(new ConfigToggleLine(activity, R.string.active_sounds, RoverCashVariableInstance.ACTIVE_SOUNDS));
        // This bloc is created with an empty title.
        return new ConfigBloc<>("", lines);
    }

    protected ConfigBloc getNotificationsParams() {
        List<ConfigLine> lines = new ArrayList<>();
        // The notification label is the string resource formatted with the application name as its
        // argument.
        lines.add(new ConfigToggleLine(activity.getResources().getString(R.string.active_notifications, activity.getResources().getString(R.string.appname)), RoverCashVariableInstance.ACTIVE_NOTIFICATIONS));
        return new ConfigBloc<>("", lines);
    }

    protected ConfigBloc getHistoriqueVendeur() {
        List<ConfigLine> lines = new ArrayList<>();
        // The toggle is bound to ACTIVE_HISTORIQUE_VENDEUR. Its update listener forwards an event
        // to the window manager, so other windows can react.
        ConfigToggleLine toggleLine = new ConfigToggleLine(activity, R.string.active_historique_vendeur, RoverCashVariableInstance.ACTIVE_HISTORIQUE_VENDEUR);
        toggleLine.setOnVariableUpdated((o)-> {
            // Signale le changement d'état de l'historique vendeur
            windowManager.notifyEvent(120);
        });
        lines.add(toggleLine);
        return new ConfigBloc<>("", lines);
    }

}
