/*
 * Base of the rows bound to a RoverCashVariable: subclasses read its current value through
 * getvalue and report each value they set to the listener registered with setOnVariableUpdated.
 */
package fr.zalritia.commons.activities.configurationsNew.configComponants;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;

/**
 * A configuration row bound to a variable; listener is told each value the row sets.
 */
public abstract class ConfigVariableLine extends ConfigLine {

    public interface OnVariableUpdated {
        void onUpdated(Object value);
    }

    /**
     * Stays null when built with the label-only constructor; getvalue then returns null.
     */
    protected RoverCashVariable variable;
    protected OnVariableUpdated listener;

    public ConfigVariableLine(int lib, RoverCashVariable variable) {
        super(lib);
        this.variable = variable;
    }

    public ConfigVariableLine(String lib) {
        super(lib);
    }

    public ConfigVariableLine(String lib, RoverCashVariable variable) {
        super(lib);
        this.variable = variable;
    }

    public Object getvalue() {
        return variable == null ? null : MappingManager.getInstance().getVariableValue(variable);
    }

    /**
     * Returns this so the listener can be set in the same expression that builds the line.
     */
    public ConfigVariableLine setOnVariableUpdated(OnVariableUpdated listener) {
        this.listener = listener;
        return this;
    }

    public OnVariableUpdated getOnVariableUpdated() {
        return listener;
    }
}
