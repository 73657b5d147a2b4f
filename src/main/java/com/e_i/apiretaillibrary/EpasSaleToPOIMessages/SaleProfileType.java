package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlType;

/**
 * Uses FIELD access, so any default a getter supplies never reaches the written XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SaleProfileType", propOrder = {
    "serviceProfiles"
})
public class SaleProfileType {

    // @XmlList writes every entry as one whitespace-separated text value, so ["A", "B"] becomes "A
    // B". An entry that contains a space therefore reads back as two entries.
    @XmlElement(name = "ServiceProfiles")
    @XmlList
    public List<String> serviceProfiles;
    @XmlAttribute(name = "GenericProfile")
    public String genericProfile;

    /**
     * Gets the value of the genericProfile property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGenericProfile() {
        // The "Standard" default exists only in this getter. The field stays null, so a null
        // GenericProfile is left out of the XML rather than written as "Standard".
        if (genericProfile == null) {
            return "Standard";
        } else {
            return genericProfile;
        }
    }

    /**
     * Gets the value of the serviceProfiles property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the serviceProfiles property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getServiceProfiles().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getServiceProfiles() {
        // Reading through the getter replaces a null list with an empty one, so a plain read
        // changes the field.
        if (serviceProfiles == null) {
            serviceProfiles = new ArrayList<String>();
        }
        return this.serviceProfiles;
    }

    /**
     * Sets the value of the genericProfile property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGenericProfile(String value) {
        this.genericProfile = value;
    }

}
