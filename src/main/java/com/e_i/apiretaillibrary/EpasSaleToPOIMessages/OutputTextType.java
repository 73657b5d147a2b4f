package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * One line of text for a printer or display. The text is the element body; every formatting
 * setting is an optional attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OutputTextType", propOrder = {"value"})
public class OutputTextType {

    // With @XmlValue, JAXB allows only attributes beside this field; adding an element field makes
    // the class fail to bind.
    @XmlValue
    public String value;
    @XmlAttribute(name = "Font")
    public String font;
    @XmlAttribute(name = "CharacterStyle")
    public String characterStyle;
    // Height and width are Strings, not numbers, so any token passes through unchecked.
    @XmlAttribute(name = "CharacterHeight")
    public String characterHeight;
    @XmlAttribute(name = "CharacterWidth")
    public String characterWidth;
    @XmlAttribute(name = "Color")
    public String color;
    @XmlAttribute(name = "Alignment")
    public String alignment;
    // Integer wrappers are used so that null leaves the attribute out of the XML; this holds for
    // CharacterSet, StartRow and StartColumn.
    @XmlAttribute(name = "CharacterSet")
    public Integer characterSet;
    @XmlAttribute(name = "StartRow")
    public Integer startRow;
    @XmlAttribute(name = "StartColumn")
    public Integer startColumn;
    @XmlAttribute(name = "EndOfLineFlag")
    public Boolean endOfLineFlag;

    public String getAlignment() {
        return alignment;
    }

    public String getCharacterHeight() {
        return characterHeight;
    }

    public Integer getCharacterSet() {
        return characterSet;
    }

    public String getCharacterStyle() {
        return characterStyle;
    }

    public String getCharacterWidth() {
        return characterWidth;
    }

    public String getColor() {
        return color;
    }

    public String getFont() {
        return font;
    }

    public Integer getStartColumn() {
        return startColumn;
    }

    public Integer getStartRow() {
        return startRow;
    }

    public String getValue() {
        return value;
    }

    // A missing EndOfLineFlag reads as true, the documented default. The field stays null, so
    // marshalling still omits the attribute; only this getter applies the default.
    public boolean isEndOfLineFlag() {
        if (endOfLineFlag == null) {
            return true;
        } else {
            return endOfLineFlag;
        }
    }
    /*
     * Alignment of the line.
     */

    public void setAlignment(String value) {
        this.alignment = value;
    }
    /*
     * Character height of the text line.
     */

    public void setCharacterHeight(String value) {
        this.characterHeight = value;
    }
    /*
     * Character set used to output the Text value.
     */

    public void setCharacterSet(Integer value) {
        this.characterSet = value;
    }
    /*
     * How the character should be displayed.
     */

    public void setCharacterStyle(String value) {
        this.characterStyle = value;
    }
    /*
     * Character width of the text line.
     */

    public void setCharacterWidth(String value) {
        this.characterWidth = value;
    }
    /*
     * Specifies the color of the text.
     */

    public void setColor(String value) {
        this.color = value;
    }

    /*
     * True indicates that this is the end of the row regardless of the column e.g.
     * StartColumn=”40” StartRow=”10” EndOfLineFlag=”true”. Default: True
     */

    public void setEndOfLineFlag(Boolean value) {
        // Passing null restores the implicit true default seen through isEndOfLineFlag.
        this.endOfLineFlag = value;
    }
    /*
     * POI specific font. Default will be used if not specified.
     */

    public void setFont(String value) {
        this.font = value;
    }
    /*
     * Specifies the starting column.
     */

    public void setStartColumn(Integer value) {
        this.startColumn = value;
    }

    /*
     * Specifies the starting row.
     */

    public void setStartRow(Integer value) {
        this.startRow = value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
