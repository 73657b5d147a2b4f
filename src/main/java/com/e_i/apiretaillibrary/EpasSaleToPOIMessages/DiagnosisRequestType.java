/*
 * Binds the XML type DiagnosisRequestType, with the POI identifier and the host diagnosis flag as
 * optional XML attributes mapped to the public fields.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DiagnosisRequestType")
public class DiagnosisRequestType {

    @XmlAttribute(name = "POIID")
    public String poiid;
    @XmlAttribute(name = "HostDiagnosisFlag")
    public Boolean hostDiagnosisFlag;

    public String getPoiid() {
        return poiid;
    }

    public void setPoiid(String value) {
        this.poiid = value;
    }

    /**
     * An absent attribute leaves the field null, and this getter reads null as false, so a caller
     * never receives a null.
     */
    public boolean isHostDiagnosisFlag() {
        return hostDiagnosisFlag != null && hostDiagnosisFlag;
    }

    public void setHostDiagnosisFlag(Boolean value) {
        this.hostDiagnosisFlag = value;
    }

}
