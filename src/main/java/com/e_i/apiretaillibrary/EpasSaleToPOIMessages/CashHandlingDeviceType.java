/*
 * Describes one cash handling device for XML binding: its list of coin or bill counts, an OK flag
 * and a currency. The list is created lazily by its getter and filled through the returned
 * reference.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CashHandlingDeviceType", propOrder = {
    "coinsOrBills"
})
public class CashHandlingDeviceType {

    // Each entry becomes one CoinsOrBills element, in list order.
    @XmlElement(name = "CoinsOrBills", required = true)
    public List<CoinsOrBillsType> coinsOrBills;
    // A primitive boolean has no null state, so the attribute is always written and defaults to
    // false in a newly created object.
    @XmlAttribute(name = "CashHandlingOKFlag", required = true)
    public boolean cashHandlingOKFlag;
    @XmlAttribute(name = "Currency", required = true)
    public String currency;

    // Never returns null; there is no setter, so callers add entries to this live list.
    public List<CoinsOrBillsType> getCoinsOrBills() {
        if (coinsOrBills == null) {
            coinsOrBills = new ArrayList();
        }
        return this.coinsOrBills;
    }

    public String getCurrency() {
        return currency;
    }

    public boolean isCashHandlingOKFlag() {
        return cashHandlingOKFlag;
    }

    public void setCashHandlingOKFlag(boolean value) {
        this.cashHandlingOKFlag = value;
    }

    public void setCurrency(String value) {
        this.currency = value;
    }

}
