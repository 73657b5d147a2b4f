package fr.zalritia.rovercash;

import fr.zalritia.core.config.variable.VariableValueManager;

/**
 * The application's default variable values: those of the core.
 */
public class RCVariableValueManager extends VariableValueManager {
}
