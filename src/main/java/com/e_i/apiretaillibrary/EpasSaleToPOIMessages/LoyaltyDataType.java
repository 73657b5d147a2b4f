/*
 * One loyalty data entry: an optional reference to an earlier card acquisition, an optional
 * account identifier and an optional amount, written in that order. All three elements are
 * optional, so any getter can return null, and none of them builds a default.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LoyaltyDataType", propOrder = {
        "cardAcquisitionReference",
        "loyaltyAccountID",
        "loyaltyAmount"
})
public class LoyaltyDataType {

    @XmlElement(name = "CardAcquisitionReference")
    public TransactionIdentificationType cardAcquisitionReference;
    @XmlElement(name = "LoyaltyAccountID")
    public LoyaltyAccountIDType loyaltyAccountID;
    @XmlElement(name = "LoyaltyAmount")
    public LoyaltyAmountType loyaltyAmount;

    public TransactionIdentificationType getCardAcquisitionReference() {
        return cardAcquisitionReference;
    }

    public void setCardAcquisitionReference(TransactionIdentificationType value) {
        this.cardAcquisitionReference = value;
    }

    public LoyaltyAccountIDType getLoyaltyAccountID() {
        return loyaltyAccountID;
    }

    public void setLoyaltyAccountID(LoyaltyAccountIDType value) {
        this.loyaltyAccountID = value;
    }

    // The amount object carries its own currency and unit attributes alongside the decimal value.
    public LoyaltyAmountType getLoyaltyAmount() {
        return loyaltyAmount;
    }

    public void setLoyaltyAmount(LoyaltyAmountType value) {
        this.loyaltyAmount = value;
    }

}
