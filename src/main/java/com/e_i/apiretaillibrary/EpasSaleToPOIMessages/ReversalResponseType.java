/*
 * JAXB binding of a reversal response: a required Response element followed, in propOrder
 * sequence, by an optional POIData element. Both are public fields that JAXB binds directly; the
 * getters and setters only pass them through.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReversalResponseType", propOrder = {
    "response",
    "poiData"
})
public class ReversalResponseType {

    @XmlElement(name = "Response", required = true)
    public ResponseType response;
    @XmlElement(name = "POIData")
    public POIDataType poiData;

    public ResponseType getResponse() {
        return response;
    }

    public void setResponse(ResponseType value) {
        this.response = value;
    }

    public POIDataType getPoiData() {
        return poiData;
    }

    public void setPoiData(POIDataType value) {
        this.poiData = value;
    }

}
