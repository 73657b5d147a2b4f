/*
 * Collects information about the terminal as a JAXB-bound object: a required timestamp and
 * software block, then optional terminal data and status, marshalled in that order per propOrder.
 * Accessors pass the nested objects through without copying, so changes to a returned
 * POIStatusType show up here.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/*Information about the POI Terminal.
• DateTime: Date and time of status. Format ISO 8601
• POISoftware : POI software information
• POITerminalData : Terminal Information
• POIStatus : Status of the POI
*/
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "POISystemDataType", propOrder = {
    "dateTime",
    "poiSoftware",
    "poiTerminalData",
    "poiStatus"})
public class POISystemDataType {

    // @XmlSchemaType makes JAXB write the calendar in xs:dateTime lexical form. Fields left
    // undefined in the XMLGregorianCalendar, such as the timezone, are omitted from the text.
    @XmlElement(name = "DateTime", required = true)
    @XmlSchemaType(name = "dateTime")
    public XMLGregorianCalendar dateTime;
    // Points to a POISoftwareType whose four attributes are all declared required.
    @XmlElement(name = "POISoftware", required = true)
    public POISoftwareType poiSoftware;
    @XmlElement(name = "POITerminalData")
    public POITerminalDataType poiTerminalData;
    // Optional nested status; when present, its Boolean flags can still be null.
    @XmlElement(name = "POIStatus")
    public POIStatusType poiStatus;


    public XMLGregorianCalendar getDateTime() {
        return dateTime;
    }

    /*
        * POI software information
        */
    public POISoftwareType getPOISoftware() {
        return poiSoftware;
    }

    public POIStatusType getPOIStatus() {
        return poiStatus;
    }

    /*
    * Terminal Information
    */
    public POITerminalDataType getPOITerminalData() {
        return poiTerminalData;
    }

    /*
 * Time of status. Format ISO 8601
 */
    public void setDateTime(XMLGregorianCalendar value) {
        this.dateTime = value;
    }


    public void setPOISoftware(POISoftwareType value) {
        this.poiSoftware = value;
    }

    public void setPOIStatus(POIStatusType poiStatus) {
        this.poiStatus = poiStatus;
    }

    public void setPOITerminalData(POITerminalDataType value) {
        this.poiTerminalData = value;
    }

}
