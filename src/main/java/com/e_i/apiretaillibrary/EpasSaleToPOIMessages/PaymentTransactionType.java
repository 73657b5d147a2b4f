package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PaymentTransactionType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="PaymentTransactionType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.nexo.org/epas}AmountsReq"/>
 *         &lt;element ref="{http://www.nexo.org/epas}OriginalPOITransaction" minOccurs="0"/>
 *         &lt;element ref="{http://www.nexo.org/epas}TransactionConditions" minOccurs="0"/>
 *         &lt;element ref="{http://www.nexo.org/epas}SaleItem" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PaymentTransactionType", propOrder = {
        "amountsReq",
        "originalPOITransaction",
        "transactionConditions",
        "saleItem"
})
public class PaymentTransactionType {

    // AmountsReq is the only required element and comes first. The propOrder list, not the order
    // of these fields, decides element order on output. Nothing here rejects a null amountsReq.
    @XmlElement(name = "AmountsReq", required = true)
    public AmountsReqType amountsReq;
    // Optional; null leaves OriginalPOITransaction out of the output.
    @XmlElement(name = "OriginalPOITransaction")
    public OriginalPOITransactionType originalPOITransaction;
    @XmlElement(name = "TransactionConditions")
    public TransactionConditionsType transactionConditions;
    // Repeated SaleItem elements, one per entry, in list order. There is no setter; fill the list
    // through getSaleItem().
    @XmlElement(name = "SaleItem")
    public List<SaleItemType> saleItem;

    /**
     * Gets the value of the amountsReq property.
     *
     * @return possible object is
     * {@link AmountsReqType }
     */
    public AmountsReqType getAmountsReq() {
        return amountsReq;
    }

    /**
     * Sets the value of the amountsReq property.
     *
     * @param value allowed object is
     *              {@link AmountsReqType }
     */
    public void setAmountsReq(AmountsReqType value) {
        this.amountsReq = value;
    }

    /**
     * Gets the value of the originalPOITransaction property.
     *
     * @return possible object is
     * {@link OriginalPOITransactionType }
     */
    public OriginalPOITransactionType getOriginalPOITransaction() {
        return originalPOITransaction;
    }

    /**
     * Sets the value of the originalPOITransaction property.
     *
     * @param value allowed object is
     *              {@link OriginalPOITransactionType }
     */
    public void setOriginalPOITransaction(OriginalPOITransactionType value) {
        this.originalPOITransaction = value;
    }

    /**
     * Gets the value of the transactionConditions property.
     *
     * @return possible object is
     * {@link TransactionConditionsType }
     */
    public TransactionConditionsType getTransactionConditions() {
        return transactionConditions;
    }

    /**
     * Sets the value of the transactionConditions property.
     *
     * @param value allowed object is
     *              {@link TransactionConditionsType }
     */
    public void setTransactionConditions(TransactionConditionsType value) {
        this.transactionConditions = value;
    }

    /**
     * Gets the value of the saleItem property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the saleItem property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSaleItem().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SaleItemType }
     */
    public List<SaleItemType> getSaleItem() {
        // Lazy creation keeps this getter from ever returning null. After unmarshalling a message
        // with no SaleItem elements the field may still be null, so read it through the getter
        // rather than the field.
        if (saleItem == null) {
            saleItem = new ArrayList<>();
        }
        return this.saleItem;
    }

}
