package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PerformedTransactionType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="PerformedTransactionType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.nexo.org/epas}Response"/>
 *         &lt;element ref="{http://www.nexo.org/epas}SaleData" minOccurs="0"/>
 *         &lt;element ref="{http://www.nexo.org/epas}POIData"/>
 *         &lt;element ref="{http://www.nexo.org/epas}PaymentResult" minOccurs="0"/>
 *         &lt;element ref="{http://www.nexo.org/epas}LoyaltyResult" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="ReversedAmount" type="{http://www.nexo.org/epas}amountType" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PerformedTransactionType", propOrder = {
        "response",
        "saleData",
        "poiData",
        "paymentResult",
        "loyaltyResult"
})
public class PerformedTransactionType {

    // Response and POIData are required and surround the optional SaleData. propOrder fixes that
    // sequence on output, so reordering the fields alone has no effect. Nothing here rejects null
    // in the required ones.
    @XmlElement(name = "Response", required = true)
    public ResponseType response;
    @XmlElement(name = "SaleData")
    public SaleDataType saleData;
    // The field is poiData while the accessors are getPOIData and setPOIData. With field access,
    // JAXB binds by the field and the element name given here, so the accessor names do not affect
    // the XML.
    @XmlElement(name = "POIData", required = true)
    public POIDataType poiData;
    // Optional; null leaves PaymentResult out.
    @XmlElement(name = "PaymentResult")
    public PaymentResultType paymentResult;
    // Repeated LoyaltyResult elements, one per entry, in list order. There is no setter; add
    // entries through getLoyaltyResult().
    @XmlElement(name = "LoyaltyResult")
    public List<LoyaltyResultType> loyaltyResult;
    // Optional attribute; null omits it. The BigDecimal scale is kept in the output, so 5.00 is
    // written as "5.00", not "5".
    @XmlAttribute(name = "ReversedAmount")
    public BigDecimal reversedAmount;

    /**
     * Gets the value of the response property.
     *
     * @return possible object is
     * {@link ResponseType }
     */
    public ResponseType getResponse() {
        return response;
    }

    /**
     * Sets the value of the response property.
     *
     * @param value allowed object is
     *              {@link ResponseType }
     */
    public void setResponse(ResponseType value) {
        this.response = value;
    }

    /**
     * Gets the value of the saleData property.
     *
     * @return possible object is
     * {@link SaleDataType }
     */
    public SaleDataType getSaleData() {
        return saleData;
    }

    /**
     * Sets the value of the saleData property.
     *
     * @param value allowed object is
     *              {@link SaleDataType }
     */
    public void setSaleData(SaleDataType value) {
        this.saleData = value;
    }

    /**
     * Gets the value of the poiData property.
     *
     * @return possible object is
     * {@link POIDataType }
     */
    public POIDataType getPOIData() {
        return poiData;
    }

    /**
     * Sets the value of the poiData property.
     *
     * @param value allowed object is
     *              {@link POIDataType }
     */
    public void setPOIData(POIDataType value) {
        this.poiData = value;
    }

    /**
     * Gets the value of the paymentResult property.
     *
     * @return possible object is
     * {@link PaymentResultType }
     */
    public PaymentResultType getPaymentResult() {
        return paymentResult;
    }

    /**
     * Sets the value of the paymentResult property.
     *
     * @param value allowed object is
     *              {@link PaymentResultType }
     */
    public void setPaymentResult(PaymentResultType value) {
        this.paymentResult = value;
    }

    /**
     * Gets the value of the loyaltyResult property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the loyaltyResult property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLoyaltyResult().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link LoyaltyResultType }
     */
    public List<LoyaltyResultType> getLoyaltyResult() {
        // Created on first access, so the getter never returns null. The field may still be null
        // after reading a message without LoyaltyResult.
        if (loyaltyResult == null) {
            loyaltyResult = new ArrayList<>();
        }
        return this.loyaltyResult;
    }

    /**
     * Gets the value of the reversedAmount property.
     *
     * @return possible object is
     * {@link BigDecimal }
     */
    public BigDecimal getReversedAmount() {
        return reversedAmount;
    }

    /**
     * Sets the value of the reversedAmount property.
     *
     * @param value allowed object is
     *              {@link BigDecimal }
     */
    public void setReversedAmount(BigDecimal value) {
        this.reversedAmount = value;
    }

}
