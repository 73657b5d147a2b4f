package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for InputResponseType complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="InputResponseType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="OutputResult" type="{http://www.nexo.org/ws/types/v1.0/common}OutputResultType" minOccurs="0"/&gt;
 *         &lt;element name="InputResult" type="{http://www.nexo.org/ws/types/v1.0/common}InputResultType"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InputResponseType", propOrder = {
    "outputResult",
    "inputResult"
})
public class InputResponseType {

    // Optional in the schema, so this is null when the response carries no OutputResult. Check it
    // before use.
    @XmlElement(name = "OutputResult")
    public OutputResultType outputResult;
    // Marked required, yet nothing here stops it being null. JAXB only rejects a missing value
    // when a schema is attached for validation. propOrder writes OutputResult before this element,
    // whatever order the fields are declared in.
    @XmlElement(name = "InputResult", required = true)
    public InputResultType inputResult;

    /**
     * Gets the value of the inputResult property.
     *
     * @return possible object is {@link InputResultType }
     *
     */
    public InputResultType getInputResult () {
        return inputResult;
    }

    /**
     * Gets the value of the outputResult property.
     *
     * @return possible object is {@link OutputResultType }
     *
     */
    public OutputResultType getOutputResult () {
        return outputResult;
    }

    /**
     * Sets the value of the inputResult property.
     *
     * @param value allowed object is {@link InputResultType }
     *
     */
    public void setInputResult (InputResultType value) {
        this.inputResult = value;
    }

    /**
     * Sets the value of the outputResult property.
     *
     * @param value allowed object is {@link OutputResultType }
     *
     */
    public void setOutputResult (OutputResultType value) {
        this.outputResult = value;
    }
}
