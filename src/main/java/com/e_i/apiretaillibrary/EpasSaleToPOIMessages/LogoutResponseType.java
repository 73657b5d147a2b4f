/*
 * Logout reply bound to XML that carries one Response element marked required; nothing in this
 * class checks that it is present, so getResponse can return null.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LogoutResponseType", propOrder = {
        "response"
})
public class LogoutResponseType {

    @XmlElement(name = "Response", required = true)
    public ResponseType response;

    public ResponseType getResponse() {
        return response;
    }

    public void setResponse(ResponseType value) {
        this.response = value;
    }

}
