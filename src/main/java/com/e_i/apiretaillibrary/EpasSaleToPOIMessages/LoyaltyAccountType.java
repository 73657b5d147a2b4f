/*
 * Names a loyalty account by its identifier element, with an optional LoyaltyBrand attribute. The
 * identifier object is the same type that loyalty data entries use.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LoyaltyAccountType", propOrder = {
        "loyaltyAccountID"
})
public class LoyaltyAccountType {

    @XmlElement(name = "LoyaltyAccountID", required = true)
    public LoyaltyAccountIDType loyaltyAccountID;
    // Optional attribute with no default, so the getter returns null when it is absent.
    @XmlAttribute(name = "LoyaltyBrand")
    public String loyaltyBrand;

    public LoyaltyAccountIDType getLoyaltyAccountID() {
        return loyaltyAccountID;
    }

    public void setLoyaltyAccountID(LoyaltyAccountIDType value) {
        this.loyaltyAccountID = value;
    }

    public String getLoyaltyBrand() {
        return loyaltyBrand;
    }

    public void setLoyaltyBrand(String value) {
        this.loyaltyBrand = value;
    }

}
