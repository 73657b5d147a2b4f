/*
 * Holds one piece of output content for a printer or display as a JAXB-bound object with field
 * access, so JAXB reads and writes the public fields directly and the accessors serve only Java
 * callers. The propOrder fixes the child element order as PredefinedContent, OutputText,
 * OutputXHTML, then OutputBarcode, while OutputFormat is carried as an attribute. None of the
 * setters checks that the filled element matches the chosen format.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This content is intended for the output device (Printer or Display)
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OutputContentType", propOrder = {"predefinedContent", "outputText", "outputXHTML", "outputBarcode"})
public class OutputContentType {

    @XmlElement(name = "PredefinedContent")
    public PredefinedContentType predefinedContent;
    @XmlElement(name = "OutputText")
    public List<OutputTextType> outputText;
    // A byte array is marshalled by JAXB as base64 text inside the OutputXHTML element.
    @XmlElement(name = "OutputXHTML")
    public byte[] outputXHTML;
    @XmlElement(name = "OutputBarcode")
    public OutputBarcodeType outputBarcode;
    // Plain text, such as the string from OutputFormatEnumeration.value(); the setter accepts any
    // value, and a null leaves the attribute out when marshalling.
    @XmlAttribute(name = "OutputFormat", required = true)
    public String outputFormat;

    public OutputBarcodeType getOutputBarcode() {
        return outputBarcode;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    // Creates the list on first call and returns the live list, so with no setter callers add
    // lines through it; an empty list produces no OutputText elements.
    public List<OutputTextType> getOutputText() {
        if (outputText == null) {
            outputText = new ArrayList<OutputTextType>();
        }
        return this.outputText;
    }

    public byte[] getOutputXHTML() {
        return outputXHTML;
    }

    public PredefinedContentType getPredefinedContent() {
        return predefinedContent;
    }

    public void setOutputBarcode(OutputBarcodeType outputBarcode) {
        this.outputBarcode = outputBarcode;
    }

    public void setOutputFormat(String value) {
        this.outputFormat = value;
    }

    public void setOutputXHTML(byte[] value) {
        this.outputXHTML = value;
    }

    public void setPredefinedContent(PredefinedContentType predefinedContent) {
        this.predefinedContent = predefinedContent;
    }

}
