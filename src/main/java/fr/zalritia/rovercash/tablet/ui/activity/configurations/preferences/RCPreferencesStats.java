/*
 * Builds the statistics objectives window as two blocks of choice lists, one for daily goals and
 * one for monthly goals. Each block has three lines, for tickets, customers and margins. Every
 * line is made by goal, which offers twenty values that are multiples of a step chosen per
 * variable. The chosen value is stored in the integer RoverCash variable of the line.
 */
package fr.zalritia.rovercash.tablet.ui.activity.configurations.preferences;

import android.app.Activity;

import fr.zalritia.commons.activities.configurationsNew.ConfigurationVariableBlocWindow;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.configComponants.ConfigBloc;
import fr.zalritia.commons.activities.configurationsNew.configComponants.ConfigLine;
import fr.zalritia.commons.activities.configurationsNew.configComponants.ConfigSpinnerLine;
import fr.zalritia.commons.activities.configurationsNew.configVariables.ConfigVariable;
import fr.zalritia.commons.activities.configurationsNew.configVariables.ConfigVariableString;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.rovercash.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Statistics objectives: the daily and monthly goals (tickets, customers, margins) that the
 * statistics screen compares the sales with.
 */
public class RCPreferencesStats extends ConfigurationVariableBlocWindow {

    public RCPreferencesStats(Activity activity, ConfigurationWindowManager windowManager, int windowIndex) {
        // The objectives title names the window, and windowIndex is passed on as given.
        super(activity, R.string.config_pref_objectifs, windowManager, windowIndex, null);
    }

    @Override
    protected List<ConfigBloc> getConfigBlocs() {
        // Daily goals: tickets and customers in steps of 1, margins in steps of 50.
        List<ConfigLine> jour = new ArrayList<>();
        jour.add(goal(R.string.config_pref_objectif_tickets, RoverCashVariableInstance.GOAL_NB_TIC_DAYLY, 1));
        jour.add(goal(R.string.config_pref_objectif_clients, RoverCashVariableInstance.GOAL_NB_CLIENTS_DAYLY, 1));
        // With a step of 50 the choices run 50, 100, …, 1000.
        jour.add(goal(R.string.config_pref_objectif_marges, RoverCashVariableInstance.GOAL_MARGES_DAYLY, 50));
        List<ConfigLine> mois = new ArrayList<>();
        // Monthly goals use larger steps: 20 for tickets (20 to 400), 10 for customers (10 to 100)
        // and 1000 for margins (1000 to 20000).
        mois.add(goal(R.string.config_pref_objectif_tickets, RoverCashVariableInstance.GOAL_NB_TIC_MENSUAL, 20));
        mois.add(goal(R.string.config_pref_objectif_clients, RoverCashVariableInstance.GOAL_NB_CLIENTS_MENSUAL, 10));
        mois.add(goal(R.string.config_pref_objectif_marges, RoverCashVariableInstance.GOAL_MARGES_MENSUAL, 1000));
        List<ConfigBloc> list = new ArrayList<>();
        list.add(new ConfigBloc<>(activity.getResources().getString(R.string.config_pref_objectifs_jour), jour));
        list.add(new ConfigBloc<>(activity.getResources().getString(R.string.config_pref_objectifs_mois), mois));
        return list;
    }

    /** A choice among twenty steps of the given size. */
    private ConfigLine goal(int lib, RoverCashVariable<Integer> variable, int step) {
        // The list always has twenty entries, step times 1 to step times 20; a step of 1 gives 1
        // to 20.
        List<ConfigVariable> values = new ArrayList<>();
        for (int i = 1; i <= 20; i++) {
            // Each entry uses the same string as its label and its value, for example "150" for
            // the third step of 50.
            values.add(new ConfigVariableString(String.valueOf(i * step), String.valueOf(i * step)));
        }
        // The spinner writes the selected value to the given variable.
        return new ConfigSpinnerLine(lib, variable, values);
    }
}
