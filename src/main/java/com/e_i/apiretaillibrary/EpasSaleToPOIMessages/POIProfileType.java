/*
 * Holds terminal profile settings as a JAXB-bound object: a GenericProfile attribute with a
 * fallback value and a ServiceProfiles element holding a list of names.
 */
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
 * Parametres generaux (GenericProfile et ServiceProfiles)
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "POIProfileType", propOrder = {"serviceProfiles"})
public class POIProfileType {

    // @XmlList writes all entries into one ServiceProfiles element separated by whitespace, so a
    // name containing a space reads back as two entries.
    @XmlElement(name = "ServiceProfiles")
    @XmlList
    public List<String> serviceProfiles;
    @XmlAttribute(name = "GenericProfile")
    public String genericProfile;

    // Returns "Standard" for a null field without storing it, so the attribute stays absent when
    // marshalling while Java callers still see "Standard".
    public String getGenericProfile() {
        if (genericProfile == null) {
            return "Standard";
        } else {
            return genericProfile;
        }
    }

    // Creates the list lazily and returns it live; with no setter, callers change profiles through
    // this list.
    public List<String> getServiceProfiles() {
        if (serviceProfiles == null) {
            serviceProfiles = new ArrayList<String>();
        }
        return this.serviceProfiles;
    }

    public void setGenericProfile(String value) {
        this.genericProfile = value;
    }

}
