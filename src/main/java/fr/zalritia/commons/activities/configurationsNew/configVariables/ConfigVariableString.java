package fr.zalritia.commons.activities.configurationsNew.configVariables;

/**
 * A text value of a configuration variable (a key such as "rovercash_date_and_time") and its label.
 */
public class ConfigVariableString extends ConfigVariable<String> {

    private final String value;

    public ConfigVariableString(String value, String lib) {
        super(lib);
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
