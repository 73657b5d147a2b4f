package fr.zalritia.commons.activities.configurationsNew.configVariables;

/**
 * One value a configuration variable can take, with the label shown for it. It equals the stored
 * value it stands for, so a line can tell which choice is the current one.
 */
public abstract class ConfigVariable<T> {

    public final String lib;

    protected ConfigVariable(String lib) {
        this.lib = lib;
    }

    public abstract T getValue();

    @Override
    public boolean equals(Object o) {
        if (o instanceof ConfigVariable) {
            o = ((ConfigVariable<?>) o).getValue();
        }
        return getValue() == null ? o == null : getValue().equals(o);
    }

    @Override
    public int hashCode() {
        return getValue() == null ? 0 : getValue().hashCode();
    }

    @Override
    public String toString() {
        return lib;
    }
}
