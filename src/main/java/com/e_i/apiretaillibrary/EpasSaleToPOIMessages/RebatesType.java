package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RebatesType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="RebatesType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.nexo.org/epas}TotalRebate" minOccurs="0"/>
 *         &lt;element name="RebateLabel" type="{http://www.nexo.org/epas}ma300Type" minOccurs="0"/>
 *         &lt;element ref="{http://www.nexo.org/epas}SaleItemRebate" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RebatesType", propOrder = {
                "totalRebate",
                "rebateLabel",
                "saleItemRebate"
        })
public class RebatesType {

        // TotalRebate, RebateLabel and SaleItemRebate are all optional, and propOrder fixes their
        // output order whichever of them are set.
        @XmlElement(name = "TotalRebate")
        public BigDecimal totalRebate;
        // A locally declared element held as a plain String; no length or content check is made
        // here.
        @XmlElement(name = "RebateLabel")
        public String rebateLabel;
        // Repeated SaleItemRebate elements, one per entry, in list order. There is no setter; add
        // entries through getSaleItemRebate().
        @XmlElement(name = "SaleItemRebate")
        public List<SaleItemRebateType> saleItemRebate;

        /**
         * Gets the value of the totalRebate property.
         *
         * @return possible object is
         * {@link BigDecimal }
         */
        public BigDecimal getTotalRebate() {
                return totalRebate;
        }

        /**
         * Sets the value of the totalRebate property.
         *
         * @param value allowed object is
         *              {@link BigDecimal }
         */
        public void setTotalRebate(BigDecimal value) {
                this.totalRebate = value;
        }

        /**
         * Gets the value of the rebateLabel property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getRebateLabel() {
                return rebateLabel;
        }

        /**
         * Sets the value of the rebateLabel property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setRebateLabel(String value) {
                this.rebateLabel = value;
        }

        /**
         * Gets the value of the saleItemRebate property.
         *
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the saleItemRebate property.
         *
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getSaleItemRebate().add(newItem);
         * </pre>
         *
         *
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link SaleItemRebateType }
         */
        public List<SaleItemRebateType> getSaleItemRebate() {
                // Lazy creation keeps this getter from returning null. The field may still be null
                // after reading a message without SaleItemRebate.
                if (saleItemRebate == null) {
                        saleItemRebate = new ArrayList<SaleItemRebateType>();
                }
                return this.saleItemRebate;
        }

}
