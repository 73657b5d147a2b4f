/*
 * Binds the XML type AmountsRespType, whose currency and authorized amount are read and written as
 * XML attributes through the public fields. AuthorizedAmount is marked required, while Currency
 * may be absent and leave its field null.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AmountsRespType")
public class AmountsRespType {

    @XmlAttribute(name = "Currency")
    public String currency;
    /**
     * BigDecimal keeps the decimal amount exact, scale included, so 12.30 stays 12.30.
     */
    @XmlAttribute(name = "AuthorizedAmount", required = true)
    public BigDecimal authorizedAmount;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String value) {
        this.currency = value;
    }

    public BigDecimal getAuthorizedAmount() {
        return authorizedAmount;
    }

    public void setAuthorizedAmount(BigDecimal value) {
        this.authorizedAmount = value;
    }

}
