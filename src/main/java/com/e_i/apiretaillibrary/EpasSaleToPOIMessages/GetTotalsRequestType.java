/*
 * JAXB binding of GetTotalsRequestType with a single optional TotalFilter child element, reached
 * through the public field or its getter and setter; a null field leaves the element out.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetTotalsRequestType")
public class GetTotalsRequestType {

    @XmlElement(name = "TotalFilter")
    public TotalFilterType totalFilter;

    public TotalFilterType getTotalFilter() {
        return totalFilter;
    }

    public void setTotalFilter(TotalFilterType value) {
        this.totalFilter = value;
    }

}
