package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AlgorithmIdentifier complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AlgorithmIdentifier"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Parameter" type="{http://www.nrf-arts.org/IXRetail/namespace/}ParameterType" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="Algorithm" use="required" type="{http://www.nrf-arts.org/IXRetail/namespace/}AlgorithmEnumeration" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlgorithmIdentifier", propOrder = {
    "parameter"
})
public class AlgorithmIdentifier {

    /**
     * <p>Description:
     * The name of the algorithm.
     * 
     */
    @XmlAttribute(name = "Algorithm", required = true)
    public String algorithm;

    /**
     * <p>Description:
     * The algorithm parameter.
     * 
     */
    @XmlElement(name = "Parameter")
    public ParameterType parameter;

    /**
     * Gets the value of the algorithm property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAlgorithm() {
        // Plain text although the schema type is AlgorithmEnumeration;
        // AlgorithmEnumeration.value() gives the exact text to store.
        return algorithm;
    }

    /**
     * Gets the value of the parameter property.
     * 
     * @return
     *     possible object is
     *     {@link ParameterType }
     *     
     */
    public ParameterType getParameter() {
        // Optional element; null when absent.
        return parameter;
    }

    /**
     * Sets the value of the algorithm property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAlgorithm(String value) {
        // Written as the Algorithm attribute with no check against the enumeration, including the
        // trailing space of "id-ukpt-wrap ".
        this.algorithm = value;
    }

    /**
     * Sets the value of the parameter property.
     * 
     * @param value
     *     allowed object is
     *     {@link ParameterType }
     *     
     */
    public void setParameter(ParameterType value) {
        // null leaves out the Parameter element.
        this.parameter = value;
    }

}
