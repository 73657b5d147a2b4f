/*
 * Configuration variable typed as a JSON array, with conversion, default and consistency checks
 * all delegated to JSONArrayUtils.
 */
package fr.zalritia.core.config.variable.definition;

import org.json.JSONArray;

/**
 * Variable dont la valeur est un tableau JSON (vide par défaut).
 */
public class RoverCashJsonArrayVariable extends RoverCashVariable<JSONArray> {

	public RoverCashJsonArrayVariable(String key, RoverCashScope scope) {
		super(key, scope, JSONArray.class);
	}

	@Override
	public JSONArray getDefaultValue() {
		return JSONArrayUtils.castValue(null);
	}

	@Override
	public JSONArray castValue(Object o) {
		return JSONArrayUtils.castValue(o);
	}

	@Override
	public boolean isConsistent(Object o) {
		// Null counts as consistent; other values are judged by JSONArrayUtils.
		return o == null || JSONArrayUtils.isConsistent(o);
	}
}
