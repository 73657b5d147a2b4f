package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for InputUpdateType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="InputUpdateType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="MessageReference" type="{http://www.nexo.org/ws/types/v1.0/common}MessageReferenceType"/>
 *         &lt;element name="OutputContent" type="{http://www.nexo.org/ws/types/v1.0/common}OutputContentType"/>
 *         &lt;element name="MenuEntry" type="{http://www.nexo.org/ws/types/v1.0/common}MenuEntryType" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="OutputSignature" type="{http://www.w3.org/2001/XMLSchema}base64Binary" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="MinLength" type="{http://www.w3.org/2001/XMLSchema}positiveInteger" />
 *       &lt;attribute name="MaxLength" type="{http://www.w3.org/2001/XMLSchema}positiveInteger" />
 *       &lt;attribute name="MaxDecimalLength" type="{http://www.w3.org/2001/XMLSchema}positiveInteger" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InputUpdateType", propOrder = {
    "messageReference",
    "outputContent",
    "menuEntry",
    "outputSignature"
})
public class InputUpdateType {

    // MessageReference and OutputContent are both required in the schema, but null is accepted
    // here and only schema validation would catch it.
    @XmlElement(name = "MessageReference", required = true)
    public MessageReferenceType messageReference;
    @XmlElement(name = "OutputContent", required = true)
    public OutputContentType outputContent;
    // Left null when no MenuEntry is present. Read it through getMenuEntry() rather than the field
    // to avoid a null check.
    @XmlElement(name = "MenuEntry")
    public List<MenuEntryType> menuEntry;
    // Carried as base64 text in XML and held here as decoded bytes. The setter and getter pass the
    // same array without copying, so changing that array later changes this object.
    @XmlElement(name = "OutputSignature")
    public byte[] outputSignature;
    // The three length limits are independent of each other. Nothing here checks that minLength
    // does not exceed maxLength, or that any of them is positive. A null value means the attribute
    // is omitted.
    @XmlAttribute(name = "MinLength")
    public BigInteger minLength;
    @XmlAttribute(name = "MaxLength")
    public BigInteger maxLength;
    @XmlAttribute(name = "MaxDecimalLength")
    public BigInteger maxDecimalLength;

    /**
     * Gets the value of the maxDecimalLength property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getMaxDecimalLength() {
        return maxDecimalLength;
    }

    /**
     * Gets the value of the maxLength property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getMaxLength() {
        return maxLength;
    }

    /**
     * Gets the value of the menuEntry property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the menuEntry property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getMenuEntry().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link MenuEntryType }
     * 
     * 
     */
    public List<MenuEntryType> getMenuEntry() {
        // The list is created on first call, so this getter never returns null. The field itself
        // stays null until then, or until unmarshalling fills it.
        if (menuEntry == null) {
            menuEntry = new ArrayList<MenuEntryType>();
        }
        // Returns the live list, so entries added or removed by callers appear in the next
        // marshal, in list order.
        return this.menuEntry;
    }

    /**
     * Gets the value of the messageReference property.
     * 
     * @return
     *     possible object is
     *     {@link MessageReferenceType }
     *     
     */
    public MessageReferenceType getMessageReference() {
        return messageReference;
    }

    /**
     * Gets the value of the minLength property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getMinLength() {
        return minLength;
    }

    /**
     * Gets the value of the outputContent property.
     * 
     * @return
     *     possible object is
     *     {@link OutputContentType }
     *     
     */
    public OutputContentType getOutputContent() {
        return outputContent;
    }

    /**
     * Gets the value of the outputSignature property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getOutputSignature() {
        return outputSignature;
    }

    /**
     * Sets the value of the maxDecimalLength property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setMaxDecimalLength(BigInteger value) {
        this.maxDecimalLength = value;
    }

    /**
     * Sets the value of the maxLength property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setMaxLength(BigInteger value) {
        this.maxLength = value;
    }

    /**
     * Sets the value of the messageReference property.
     * 
     * @param value
     *     allowed object is
     *     {@link MessageReferenceType }
     *     
     */
    public void setMessageReference(MessageReferenceType value) {
        this.messageReference = value;
    }

    /**
     * Sets the value of the minLength property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setMinLength(BigInteger value) {
        this.minLength = value;
    }

    /**
     * Sets the value of the outputContent property.
     * 
     * @param value
     *     allowed object is
     *     {@link OutputContentType }
     *     
     */
    public void setOutputContent(OutputContentType value) {
        this.outputContent = value;
    }

    /**
     * Sets the value of the outputSignature property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setOutputSignature(byte[] value) {
        this.outputSignature = value;
    }

}
