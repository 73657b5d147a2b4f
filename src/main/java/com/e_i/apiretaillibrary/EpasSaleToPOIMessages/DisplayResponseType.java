/*
 * Binds the XML type DisplayResponseType, which holds a list of OutputResult elements marked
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
@XmlType(name = "DisplayResponseType")
public class DisplayResponseType {

    @XmlElement(name = "OutputResult", required = true)
    public List<OutputResultType> outputResult;

    /**
     * The list is created on the first call, so this getter never returns null and callers add
     * results to the returned list directly.
     */
    public List<OutputResultType> getOutputResult() {
        if (outputResult == null) {
            outputResult = new ArrayList<OutputResultType>();
        }
        return this.outputResult;
    }

}
