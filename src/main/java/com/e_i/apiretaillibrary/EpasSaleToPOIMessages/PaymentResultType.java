package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PaymentResultType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="PaymentResultType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.nexo.org/epas}PaymentInstrumentData" minOccurs="0"/>
 *         &lt;element ref="{http://www.nexo.org/epas}AmountsResp" minOccurs="0"/>
 *         &lt;element ref="{http://www.nexo.org/epas}Instalment" minOccurs="0"/>
 *         &lt;element ref="{http://www.nexo.org/epas}CurrencyConversion" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="{http://www.nexo.org/epas}CapturedSignature" minOccurs="0"/>
 *         &lt;element ref="{http://www.nexo.org/epas}ProtectedSignature" minOccurs="0"/>
 *         &lt;element ref="{http://www.nexo.org/epas}PaymentAcquirerData" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="PaymentType" type="{http://www.nexo.org/epas}PaymentTypeEnumeration" default="Normal" />
 *       &lt;attribute name="CustomerLanguage" type="{http://www.nexo.org/epas}LanguageCodeType" />
 *       &lt;attribute name="ValidityDate" type="{http://www.w3.org/2001/XMLSchema}date" />
 *       &lt;attribute name="AuthenticationMethod" type="{http://www.nexo.org/epas}AuthenticationMethodEnumeration" />
 *       &lt;attribute name="MerchantOverrideFlag" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *       &lt;attribute name="OnlineFlag" type="{http://www.w3.org/2001/XMLSchema}boolean" default="true" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PaymentResultType", propOrder = {
        "paymentInstrumentData",
        "amountsResp",
        "instalment",
        "currencyConversion",
        "capturedSignature",
        "protectedSignature",
        "paymentAcquirerData"
})
public class PaymentResultType {

    // Access is FIELD, so JAXB reads and writes these public fields directly and never calls the
    // getters or setters. Defaults supplied by the getters below therefore never reach the XML.
    // Each field name must match its propOrder entry exactly, or JAXB rejects the class when the
    // context is built.
    @XmlElement(name = "PaymentInstrumentData")
    public PaymentInstrumentDataType paymentInstrumentData;
    @XmlElement(name = "AmountsResp")
    public AmountsRespType amountsResp;
    @XmlElement(name = "Instalment")
    public InstalmentType instalment;
    // A repeated element: each list entry is written as its own CurrencyConversion element, in
    // list order. There is no setter, so callers add entries through getCurrencyConversion().
    @XmlElement(name = "CurrencyConversion")
    public List<CurrencyConversionType> currencyConversion;
    @XmlElement(name = "CapturedSignature")
    public CapturedSignatureType capturedSignature;
    @XmlElement(name = "ProtectedSignature")
    public ContentInformationType protectedSignature;
    @XmlElement(name = "PaymentAcquirerData")
    public PaymentAcquirerDataType paymentAcquirerData;
    // Enumerated attributes are held as plain Strings, so any text is accepted and written
    // unchanged. PaymentTypeEnumeration.value() gives the allowed spellings.
    @XmlAttribute(name = "PaymentType")
    public String paymentType;
    @XmlAttribute(name = "CustomerLanguage")
    public String customerLanguage;
    // Kept as the raw attribute text, not parsed as a date, so a malformed value is neither
    // rejected nor normalised here.
    @XmlAttribute(name = "ValidityDate")
    public String validityDate;
    // A List bound to an attribute is written as one attribute holding the entries joined by
    // spaces. An entry that contains a space would come back as two entries when read.
    @XmlAttribute(name = "AuthenticationMethod")
    public List<String> authenticationMethod;
    // Boolean wrappers rather than boolean, so that null can mean the attribute was absent. The
    // is-getters map null to the schema defaults.
    @XmlAttribute(name = "MerchantOverrideFlag")
    public Boolean merchantOverrideFlag;
    @XmlAttribute(name = "OnlineFlag")
    public Boolean onlineFlag;

    /**
     * Gets the value of the paymentInstrumentData property.
     *
     * @return possible object is
     * {@link PaymentInstrumentDataType }
     */
    public PaymentInstrumentDataType getPaymentInstrumentData() {
        return paymentInstrumentData;
    }

    /**
     * Sets the value of the paymentInstrumentData property.
     *
     * @param value allowed object is
     *              {@link PaymentInstrumentDataType }
     */
    public void setPaymentInstrumentData(PaymentInstrumentDataType value) {
        this.paymentInstrumentData = value;
    }

    /**
     * Gets the value of the amountsResp property.
     *
     * @return possible object is
     * {@link AmountsRespType }
     */
    public AmountsRespType getAmountsResp() {
        return amountsResp;
    }

    /**
     * Sets the value of the amountsResp property.
     *
     * @param value allowed object is
     *              {@link AmountsRespType }
     */
    public void setAmountsResp(AmountsRespType value) {
        this.amountsResp = value;
    }

    /**
     * Gets the value of the instalment property.
     *
     * @return possible object is
     * {@link InstalmentType }
     */
    public InstalmentType getInstalment() {
        return instalment;
    }

    /**
     * Sets the value of the instalment property.
     *
     * @param value allowed object is
     *              {@link InstalmentType }
     */
    public void setInstalment(InstalmentType value) {
        this.instalment = value;
    }

    /**
     * Gets the value of the currencyConversion property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the currencyConversion property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCurrencyConversion().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CurrencyConversionType }
     */
    public List<CurrencyConversionType> getCurrencyConversion() {
        // Created on first access, so callers never see null. A message read without any
        // CurrencyConversion element keeps the field null until this getter is called.
        if (currencyConversion == null) {
            currencyConversion = new ArrayList<>();
        }
        return this.currencyConversion;
    }

    /**
     * Gets the value of the capturedSignature property.
     *
     * @return possible object is
     * {@link CapturedSignatureType }
     */
    public CapturedSignatureType getCapturedSignature() {
        return capturedSignature;
    }

    /**
     * Sets the value of the capturedSignature property.
     *
     * @param value allowed object is
     *              {@link CapturedSignatureType }
     */
    public void setCapturedSignature(CapturedSignatureType value) {
        this.capturedSignature = value;
    }

    /**
     * Gets the value of the protectedSignature property.
     *
     * @return possible object is
     * {@link ContentInformationType }
     */
    public ContentInformationType getProtectedSignature() {
        return protectedSignature;
    }

    /**
     * Sets the value of the protectedSignature property.
     *
     * @param value allowed object is
     *              {@link ContentInformationType }
     */
    public void setProtectedSignature(ContentInformationType value) {
        this.protectedSignature = value;
    }

    /**
     * Gets the value of the paymentAcquirerData property.
     *
     * @return possible object is
     * {@link PaymentAcquirerDataType }
     */
    public PaymentAcquirerDataType getPaymentAcquirerData() {
        return paymentAcquirerData;
    }

    /**
     * Sets the value of the paymentAcquirerData property.
     *
     * @param value allowed object is
     *              {@link PaymentAcquirerDataType }
     */
    public void setPaymentAcquirerData(PaymentAcquirerDataType value) {
        this.paymentAcquirerData = value;
    }

    /**
     * Gets the value of the paymentType property.
     *
     */
    public String getPaymentType() {
        // Null means the attribute was absent, so the schema default "Normal" is returned. The
        // field itself stays null, so marshalling still omits the attribute.
        if (paymentType == null) {
            return "Normal";
        } else {
            return paymentType;
        }
    }

    /**
     * Sets the value of the paymentType property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPaymentType(String value) {
        this.paymentType = value;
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
     * Gets the value of the validityDate property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getValidityDate() {
        return validityDate;
    }

    /**
     * Sets the value of the validityDate property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setValidityDate(String value) {
        this.validityDate = value;
    }

    /**
     * Gets the value of the authenticationMethod property.
     *
     */
    public List<String> getAuthenticationMethod() {
        // Same lazy creation as the element lists: never returns null, and callers add entries
        // through the returned list because there is no setter.
        if (authenticationMethod == null) {
            authenticationMethod = new ArrayList<>();
        }
        return authenticationMethod;
    }

    /**
     * Gets the value of the merchantOverrideFlag property.
     *
     */
    public boolean isMerchantOverrideFlag() {
        // An absent attribute reads as false, the schema default for MerchantOverrideFlag.
        if (merchantOverrideFlag == null) {
            return false;
        } else {
            return merchantOverrideFlag;
        }
    }

    /**
     * Sets the value of the merchantOverrideFlag property.
     *
     * @param value allowed object is
     *              {@link Boolean }
     */
    public void setMerchantOverrideFlag(Boolean value) {
        this.merchantOverrideFlag = value;
    }

    /**
     * Gets the value of the onlineFlag property.
     *
     */
    public boolean isOnlineFlag() {
        // An absent attribute reads as true, not false, because the schema default for OnlineFlag
        // differs from that of MerchantOverrideFlag. As a result, setOnlineFlag(null) makes this
        // return true.
        if (onlineFlag == null) {
            return true;
        } else {
            return onlineFlag;
        }
    }

    /**
     * Sets the value of the onlineFlag property.
     *
     * @param value allowed object is
     *              {@link Boolean }
     */
    public void setOnlineFlag(Boolean value) {
        this.onlineFlag = value;
    }

}
