/*
 * Holds one denomination count for XML binding, as two required attributes and no child elements,
 * which is why the type declares no propOrder.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CoinsOrBillsType")
public class CoinsOrBillsType {

    /**
     * BigInteger allows any count with no overflow.
     */
    @XmlAttribute(name = "Number", required = true)
    public BigInteger number;
    /**
     * BigDecimal keeps the exact decimal text, so "0.50" unmarshals with scale 2 rather than as a
     * rounded binary value.
     */
    @XmlAttribute(name = "UnitValue", required = true)
    public BigDecimal unitValue;

    public BigInteger getNumber() {
        return number;
    }

    public BigDecimal getUnitValue() {
        return unitValue;
    }

    public void setNumber(BigInteger value) {
        this.number = value;
    }

    public void setUnitValue(BigDecimal value) {
        this.unitValue = value;
    }

}
