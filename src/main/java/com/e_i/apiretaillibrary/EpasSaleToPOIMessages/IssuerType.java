package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for IssuerType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="IssuerType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="RelativeDistinguishedName" type="{http://www.nexo.org/ws/types/v1.0/common}RelativeDistinguishedNameType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IssuerType", propOrder = {
    "relativeDistinguishedName"
})
public class IssuerType {

    // Required, and the schema gives no minOccurs, so it expects at least one entry. The lazy
    // getter can still yield an empty list, and nothing here rejects that. List order is the
    // element order in the XML.
    @XmlElement(name = "RelativeDistinguishedName", required = true)
    public List<RelativeDistinguishedNameType> relativeDistinguishedName;

    /**
     * Gets the value of the relativeDistinguishedName property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the relativeDistinguishedName property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getRelativeDistinguishedName().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link RelativeDistinguishedNameType }
     * 
     * 
     */
    public List<RelativeDistinguishedNameType> getRelativeDistinguishedName() {
        // The list is created on first call so callers can add entries without a null check. The
        // field stays null until then, or until unmarshalling fills it.
        if (relativeDistinguishedName == null) {
            relativeDistinguishedName = new ArrayList<RelativeDistinguishedNameType>();
        }
        return this.relativeDistinguishedName;
    }

}
