package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Three repeatable string elements, one optional element and several attributes. On output the
 * elements appear in propOrder sequence.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransactionConditionsType", propOrder = {
        "allowedPaymentBrand",
        "acquirerID",
        "allowedLoyaltyBrand",
        "forceEntryMode"
})
public class TransactionConditionsType {

    // The three lists stay null until their getter is first called or JAXB fills them while
    // unmarshalling.
    @XmlElement(name = "AllowedPaymentBrand")
    public List<String> allowedPaymentBrand;
    @XmlElement(name = "AcquirerID")
    public List<String> acquirerID;
    @XmlElement(name = "AllowedLoyaltyBrand")
    public List<String> allowedLoyaltyBrand;
    @XmlElement(name = "ForceEntryMode")
    public String forceEntryMode;
    @XmlAttribute(name = "DebitPreferredFlag")
    public Boolean debitPreferredFlag;
    @XmlAttribute(name = "LoyaltyHandling")
    public String loyaltyHandling;
    @XmlAttribute(name = "CustomerLanguage")
    public String customerLanguage;
    @XmlAttribute(name = "ForceOnlineFlag")
    public Boolean forceOnlineFlag;
    @XmlAttribute(name = "MerchantCategoryCode")
    public String merchantCategoryCode;

    /**
     * Gets the value of the allowedPaymentBrand property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the allowedPaymentBrand property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAllowedPaymentBrand().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     */
    public List<String> getAllowedPaymentBrand() {
        // Creating the list here means callers never get null and can add to it in place. An empty
        // list marshals to no elements, the same as an absent one.
        if (allowedPaymentBrand == null) {
            allowedPaymentBrand = new ArrayList<>();
        }
        return this.allowedPaymentBrand;
    }

    /**
     * Gets the value of the acquirerID property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the acquirerID property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAcquirerID().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     */
    public List<String> getAcquirerID() {
        if (acquirerID == null) {
            acquirerID = new ArrayList<>();
        }
        return this.acquirerID;
    }

    /**
     * Gets the value of the allowedLoyaltyBrand property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the allowedLoyaltyBrand property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAllowedLoyaltyBrand().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     */
    public List<String> getAllowedLoyaltyBrand() {
        if (allowedLoyaltyBrand == null) {
            allowedLoyaltyBrand = new ArrayList<>();
        }
        return this.allowedLoyaltyBrand;
    }

    public String getForceEntryMode() {
        return forceEntryMode;
    }

    /**
     * Sets the value of the forceEntryMode property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setForceEntryMode(String value) {
        this.forceEntryMode = value;
    }

    /**
     * Gets the value of the debitPreferredFlag property.
     *
     * @return possible object is
     * {@link Boolean }
     */
    public boolean isDebitPreferredFlag() {
        // Unset reads as false, but the field keeps null, so the attribute is still omitted on
        // output. Through this getter an unset flag looks the same as an explicit false.
        if (debitPreferredFlag == null) {
            return false;
        } else {
            return debitPreferredFlag;
        }
    }

    /**
     * Sets the value of the debitPreferredFlag property.
     *
     * @param value allowed object is
     *              {@link Boolean }
     */
    public void setDebitPreferredFlag(Boolean value) {
        this.debitPreferredFlag = value;
    }

    /**
     * Gets the value of the loyaltyHandling property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getLoyaltyHandling() {
        // Unset reads as "Forbidden"; the field is not written, so LoyaltyHandling stays absent
        // when marshalled.
        if (loyaltyHandling == null) {
            return "Forbidden";
        } else {
            return loyaltyHandling;
        }
    }

    /**
     * Sets the value of the loyaltyHandling property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLoyaltyHandling(String value) {
        this.loyaltyHandling = value;
    }

    /**
     * Gets the value of the customerLanguage property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCustomerLanguage() {
        return customerLanguage;
    }

    /**
     * Sets the value of the customerLanguage property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCustomerLanguage(String value) {
        this.customerLanguage = value;
    }

    /**
     * Gets the value of the forceOnlineFlag property.
     *
     * @return possible object is
     * {@link Boolean }
     */
    public boolean isForceOnlineFlag() {
        // The same null-as-false rule as DebitPreferredFlag applies here.
        if (forceOnlineFlag == null) {
            return false;
        } else {
            return forceOnlineFlag;
        }
    }

    /**
     * Sets the value of the forceOnlineFlag property.
     *
     * @param value allowed object is
     *              {@link Boolean }
     */
    public void setForceOnlineFlag(Boolean value) {
        this.forceOnlineFlag = value;
    }

    /**
     * Gets the value of the merchantCategoryCode property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getMerchantCategoryCode() {
        return merchantCategoryCode;
    }

    /**
     * Sets the value of the merchantCategoryCode property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setMerchantCategoryCode(String value) {
        this.merchantCategoryCode = value;
    }

    // Reads the fields, not the getters, so untouched lists and unset attributes print as null
    // rather than their getter defaults.
    @Override
    public String toString() {
        return "TransactionConditionsType{" +
                "allowedPaymentBrand=" + allowedPaymentBrand +
                ", acquirerID=" + acquirerID +
                ", allowedLoyaltyBrand=" + allowedLoyaltyBrand +
                ", forceEntryMode=" + forceEntryMode +
                ", debitPreferredFlag=" + debitPreferredFlag +
                ", loyaltyHandling='" + loyaltyHandling + '\'' +
                ", customerLanguage='" + customerLanguage + '\'' +
                ", forceOnlineFlag=" + forceOnlineFlag +
                ", merchantCategoryCode='" + merchantCategoryCode + '\'' +
                '}';
    }
}
