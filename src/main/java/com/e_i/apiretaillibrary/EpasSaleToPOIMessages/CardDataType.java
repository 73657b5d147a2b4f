/*
 * Holds a card data block for XML binding, with six optional child elements and five attributes
 * read and written directly through public fields by JAXB. Single-valued properties have plain
 * getter and setter pairs. The four list properties have only a lazy getter, which creates an
 * empty list on first call and returns that live list, so callers fill a list by adding to the
 * returned reference.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access JAXB binds each non-static, non-transient field, so the getters and setters
 * are not used during marshalling or unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CardDataType", propOrder = {
    "protectedCardData",
    "sensitiveCardData",
    "allowedProductCode",
    "allowedProduct",
    "paymentToken",
    "customerOrder"
})
public class CardDataType {

    @XmlElement(name = "ProtectedCardData")
    public ContentInformationType protectedCardData;
    @XmlElement(name = "SensitiveCardData")
    public SensitiveCardDataType sensitiveCardData;
    @XmlElement(name = "AllowedProductCode")
    public List<String> allowedProductCode;
    @XmlElement(name = "AllowedProduct")
    public List<AllowedProductType> allowedProduct;
    @XmlElement(name = "PaymentToken")
    public PaymentTokenType paymentToken;
    @XmlElement(name = "CustomerOrder")
    public List<CustomerOrderType> customerOrder;
    // A List-typed attribute is written as one space-separated attribute value, so entries "A" and
    // "B" become EntryMode="A B".
    @XmlAttribute(name = "EntryMode")
    public List<String> entryMode;
    @XmlAttribute(name = "CardCountryCode")
    public String cardCountryCode;
    @XmlAttribute(name = "PaymentBrand")
    public String paymentBrand;
    @XmlAttribute(name = "MaskedPAN")
    public String maskedPAN;
    @XmlAttribute(name = "PaymentAccountRef")
    public String paymentAccountRef;

    // Returns the same list on every call once it is created, never null; entries added here are
    // what gets marshalled, since no setter exists for this property.
    public List<AllowedProductType> getAllowedProduct() {
        if (allowedProduct == null) {
            allowedProduct = new ArrayList();
        }
        return this.allowedProduct;
    }

    // Same lazy pattern as getAllowedProduct: an absent element yields an empty list, not null.
    public List<String> getAllowedProductCode() {
        if (allowedProductCode == null) {
            allowedProductCode = new ArrayList();
        }
        return this.allowedProductCode;
    }

    public String getCardCountryCode() {
        return cardCountryCode;
    }

    // Lazily created live list; an unmarshalled message with no CustomerOrder elements gives an
    // empty list here while the field itself stays null until this call.
    public List<CustomerOrderType> getCustomerOrder() {
        if (customerOrder == null) {
            customerOrder = new ArrayList();
        }
        return this.customerOrder;
    }

    // Lazily created live list backing the space-separated EntryMode attribute.
    public List<String> getEntryMode() {
        if (entryMode == null) {
            entryMode = new ArrayList();
        }
        return this.entryMode;
    }

    public String getMaskedPAN() {
        return maskedPAN;
    }

    public String getPaymentAccountRef() {
        return paymentAccountRef;
    }

    public String getPaymentBrand() {
        return paymentBrand;
    }

    public PaymentTokenType getPaymentToken() {
        return paymentToken;
    }

    public ContentInformationType getProtectedCardData() {
        return protectedCardData;
    }

    public SensitiveCardDataType getSensitiveCardData() {
        return sensitiveCardData;
    }

    public void setCardCountryCode(String value) {
        this.cardCountryCode = value;
    }

    public void setMaskedPAN(String value) {
        this.maskedPAN = value;
    }

    public void setPaymentAccountRef(String value) {
        this.paymentAccountRef = value;
    }

    public void setPaymentBrand(String value) {
        this.paymentBrand = value;
    }

    public void setPaymentToken(PaymentTokenType value) {
        this.paymentToken = value;
    }

    public void setProtectedCardData(ContentInformationType value) {
        this.protectedCardData = value;
    }

    public void setSensitiveCardData(SensitiveCardDataType value) {
        this.sensitiveCardData = value;
    }

}
