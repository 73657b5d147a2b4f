package fr.zalritia.commons.graphics.view.fillField;

/** One side of a SelectorFillFieldLine: its label, and what choosing it does. */
public abstract class SelectorField implements Comparable<SelectorField> {

    private final String label;

    public SelectorField(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /** Called when this side is chosen. */
    public abstract void onSelected();

    @Override
    public int compareTo(SelectorField other) {
        return label.compareTo(other.label);
    }

    @Override
    public String toString() {
        return label;
    }
}
