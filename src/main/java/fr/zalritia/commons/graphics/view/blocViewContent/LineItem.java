package fr.zalritia.commons.graphics.view.blocViewContent;

import fr.zalritia.commons.graphics.view.fillField.FillFieldLine;

/** A field of a bloc row, with its share of the row's width (0: as wide as its content). */
public class LineItem {
    final FillFieldLine fieldLine;
    final int weight;

    public LineItem(FillFieldLine fieldLine) {
        this(fieldLine, 1);
    }

    public LineItem(FillFieldLine fieldLine, int weight) {
        this.fieldLine = fieldLine;
        this.weight = weight;
    }

    public FillFieldLine getFieldLine() {
        return fieldLine;
    }
}
