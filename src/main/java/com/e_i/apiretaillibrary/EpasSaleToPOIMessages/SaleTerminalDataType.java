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
 * propOrder writes SaleCapabilities before SaleProfile, and swapping the entries swaps their order
 * in the output. The two attributes are not part of that order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SaleTerminalDataType", propOrder = {
    "saleCapabilities",
    "saleProfile"
})
public class SaleTerminalDataType {

    // This list is joined by whitespace in the same way as ServiceProfiles, so its entries must
    // not contain spaces. Null means the element is omitted.
    @XmlElement(name = "SaleCapabilities")
    @XmlList
    public List<String> saleCapabilities;
    // The nested profile may be null. Its GenericProfile default only applies once a
    // SaleProfileType exists.
    @XmlElement(name = "SaleProfile")
    public SaleProfileType saleProfile;
    @XmlAttribute(name = "TerminalEnvironment")
    public String terminalEnvironment;
    @XmlAttribute(name = "TotalsGroupID")
    public String totalsGroupID;

    /**
     * Gets the value of the saleCapabilities property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the saleCapabilities property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSaleCapabilities().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getSaleCapabilities() {
        // The getter creates the list on first use. There is no setter, so callers add entries to
        // the returned live list.
        if (saleCapabilities == null) {
            saleCapabilities = new ArrayList<String>();
        }
        return this.saleCapabilities;
    }

    /**
     * Gets the value of the saleProfile property.
     * 
     * @return
     *     possible object is
     *     {@link SaleProfileType }
     *     
     */
    public SaleProfileType getSaleProfile() {
        // Unlike getSaleCapabilities, this getter never creates the object, so a caller must check
        // for null before reading the profile.
        return saleProfile;
    }

    /**
     * Gets the value of the terminalEnvironment property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTerminalEnvironment() {
        return terminalEnvironment;
    }

    /**
     * Gets the value of the totalsGroupID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTotalsGroupID() {
        return totalsGroupID;
    }

    /**
     * Sets the value of the saleProfile property.
     * 
     * @param value
     *     allowed object is
     *     {@link SaleProfileType }
     *     
     */
    public void setSaleProfile(SaleProfileType value) {
        // Keeps the caller's object itself, so later changes to that object show up here too.
        this.saleProfile = value;
    }

    /**
     * Sets the value of the terminalEnvironment property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTerminalEnvironment(String value) {
        this.terminalEnvironment = value;
    }

    /**
     * Sets the value of the totalsGroupID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTotalsGroupID(String value) {
        this.totalsGroupID = value;
    }

}
