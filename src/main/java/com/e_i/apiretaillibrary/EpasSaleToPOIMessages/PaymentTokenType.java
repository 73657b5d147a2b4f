package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for PaymentTokenType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="PaymentTokenType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="TokenRequestedType" use="required" type="{http://www.nexo.org/epas}PaymentTokenEnumeration" />
 *       &lt;attribute name="TokenValue" use="required" type="{http://www.nexo.org/epas}ma50Type" />
 *       &lt;attribute name="ExpiryDateTime" type="{http://www.w3.org/2001/XMLSchema}dateTime" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PaymentTokenType")
public class PaymentTokenType {

    /**
     * Both attributes are marked required, but nothing in this class enforces that, and a null
     * field is not rejected here. Enumerated TokenRequestedType is a plain String that accepts any
     * text.
     */
    @XmlAttribute(name = "TokenRequestedType", required = true)
    public String tokenRequestedType;
    @XmlAttribute(name = "TokenValue", required = true)
    public String tokenValue;
    /**
     * Optional; null omits the attribute. XMLGregorianCalendar keeps the timezone field as given
     * rather than converting it.
     */
    @XmlAttribute(name = "ExpiryDateTime")
    public XMLGregorianCalendar expiryDateTime;

    /**
     * Gets the value of the tokenRequestedType property.
     *
     */
    public String getTokenRequestedType() {
        return tokenRequestedType;
    }

    /**
     * Sets the value of the tokenRequestedType property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setTokenRequestedType(String value) {
        this.tokenRequestedType = value;
    }

    /**
     * Gets the value of the tokenValue property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getTokenValue() {
        return tokenValue;
    }

    /**
     * Sets the value of the tokenValue property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setTokenValue(String value) {
        this.tokenValue = value;
    }

    /**
     * Gets the value of the expiryDateTime property.
     *
     * @return possible object is
     * {@link XMLGregorianCalendar }
     */
    public XMLGregorianCalendar getExpiryDateTime() {
        // Returns the stored calendar itself. XMLGregorianCalendar is mutable, so changes made by
        // the caller alter this token.
        return expiryDateTime;
    }

    /**
     * Sets the value of the expiryDateTime property.
     *
     * @param value allowed object is
     *              {@link XMLGregorianCalendar }
     */
    public void setExpiryDateTime(XMLGregorianCalendar value) {
        this.expiryDateTime = value;
    }

}
