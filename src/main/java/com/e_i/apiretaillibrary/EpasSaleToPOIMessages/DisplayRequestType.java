/*
 * Binds the XML type DisplayRequestType, which holds a list of DisplayOutput elements marked
 * required. The list is read and changed through the getter.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DisplayRequestType")
public class DisplayRequestType {

    @XmlElement(name = "DisplayOutput", required = true)
    public List<DisplayOutputType> displayOutput;

    /**
     * The list is created on the first call, so this getter never returns null and callers add
     * outputs to the returned list in place.
     */
    public List<DisplayOutputType> getDisplayOutput() {
        if (displayOutput == null) {
            displayOutput = new ArrayList<DisplayOutputType>();
        }
        return this.displayOutput;
    }

}
