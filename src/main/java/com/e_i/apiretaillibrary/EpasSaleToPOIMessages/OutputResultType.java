/*
 * Reports the outcome of an output request as a JAXB-bound object: a Response element plus Device
 * and InfoQualify attributes. Field access means JAXB fills the public fields directly, and the
 * accessors only pass values through.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OutputResultType", propOrder = {"response"})
public class OutputResultType {

    // The required flags shape the schema only; the setters below do no checking, so a null is
    // stored unchanged.
    @XmlElement(name = "Response", required = true)
    public ResponseType response;
    @XmlAttribute(name = "Device", required = true)
    public String device;
    @XmlAttribute(name = "InfoQualify", required = true)
    public String infoQualify;

    public String getDevice() {
        return device;
    }

    public String getInfoQualify() {
        return infoQualify;
    }

    public ResponseType getResponse() {
        return response;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setInfoQualify(String infoQualify) {
        this.infoQualify = infoQualify;
    }

    public void setResponse(ResponseType response) {
        this.response = response;
    }

}
