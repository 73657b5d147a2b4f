package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds a single optional element. A non-null instance with a null StatementReference is written
 * as an empty element with no children.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SaleToIssuerDataType", propOrder = {
    "statementReference"
})
public class SaleToIssuerDataType {

    @XmlElement(name = "StatementReference")
    public String statementReference;

    /**
     * Gets the value of the statementReference property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStatementReference() {
        return statementReference;
    }

    /**
     * Sets the value of the statementReference property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStatementReference(String value) {
        this.statementReference = value;
    }

}
