/*
 * Binds the XML type DisplayOutputType: one output to show. The content is a required child
 * element, while the device and the information qualifier are required attributes.
 * ResponseRequiredFlag is an optional attribute, and the public fields hold all four values for
 * JAXB.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DisplayOutputType")
public class DisplayOutputType {

    /**
     * The content is a nested element rather than an attribute, so it can carry structured data of
     * its own type.
     */
    @XmlElement(name = "OutputContent", required = true)
    public OutputContentType outputContent;
    @XmlAttribute(name = "Device", required = true)
    public String device;
    @XmlAttribute(name = "InfoQualify", required = true)
    public String infoQualify;
    @XmlAttribute(name = "ResponseRequiredFlag")
    public Boolean responseRequiredFlag;

    public OutputContentType getOutputContent() {
        return outputContent;
    }

    public void setOutputContent(OutputContentType value) {
        this.outputContent = value;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String value) {
        this.device = value;
    }

    public String getInfoQualify() {
        return infoQualify;
    }

    public void setInfoQualify(String value) {
        this.infoQualify = value;
    }

    /**
     * A missing ResponseRequiredFlag leaves the field null, and this getter reads that as false.
     * The setter accepts null to remove the attribute again.
     */
    public boolean isResponseRequiredFlag() {
        return responseRequiredFlag != null && responseRequiredFlag;
    }

    public void setResponseRequiredFlag(Boolean value) {
        this.responseRequiredFlag = value;
    }

}
