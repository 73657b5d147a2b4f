/*
 * Logout request whose only content is the optional MaintenanceAllowed attribute.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LogoutRequestType")
public class LogoutRequestType {

    @XmlAttribute(name = "MaintenanceAllowed")
    public Boolean maintenanceAllowed;

    /**
     * Unboxes to a primitive, so an absent attribute (null field) reads as false; the field stays
     * null and is not written back out.
     */
    public boolean isMaintenanceAllowed() {
        if (maintenanceAllowed == null) {
            return false;
        } else {
            return maintenanceAllowed;
        }
    }

    public void setMaintenanceAllowed(Boolean value) {
        this.maintenanceAllowed = value;
    }

}
