/*
 * Holds three mobile-device identifiers, IMEI, IMSI and MSISDN, as XML attributes, with plain
 * accessors around public fields.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SensitiveMobileDataType")
public class SensitiveMobileDataType {
    @XmlAttribute(name = "IMEI")
    public String imei;
    @XmlAttribute(name = "IMSI")
    public String imsi;
    /**
     * MSISDN is the only attribute marked required, yet the setter and getter still accept and
     * return null. Callers must make sure it is set.
     */
    @XmlAttribute(name = "MSISDN", required = true)
    public String msisdn;

    public String getIMEI() {
        return this.imei;
    }

    public void setIMEI(String imei) {
        this.imei = imei;
    }

    public String getIMSI() {
        return this.imsi;
    }

    public void setIMSI(String imsi) {
        this.imsi = imsi;
    }

    public String getMSISDN() {
        return this.msisdn;
    }

    public void setMSISDN(String msisdn) {
        this.msisdn = msisdn;
    }
}
