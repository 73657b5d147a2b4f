/*
 * Login reply bound to XML: a required Response element followed by an optional POISystemData
 * element, written in that order as set by propOrder.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LoginResponseType", propOrder = {
        "response",
        "poiSystemData"
})
public class LoginResponseType {

    @XmlElement(name = "Response", required = true)
    public ResponseType response;
    // Not marked required, so this is null when the reply carries no POISystemData element, and
    // callers must check before use.
    @XmlElement(name = "POISystemData")
    public POISystemDataType poiSystemData;

    public POISystemDataType getPOISystemData() {
        return poiSystemData;
    }

    public void setPOISystemData(POISystemDataType value) {
        this.poiSystemData = value;
    }

    public ResponseType getResponse() {
        return response;
    }

    public void setResponse(ResponseType value) {
        this.response = value;
    }

}
