package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for InputType complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="InputType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="ConfirmedFlag" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/&gt;
 *         &lt;element name="FunctionKey" type="{http://www.nexo.org/ws/types/v1.0/common}FunctionKeyType" minOccurs="0"/&gt;
 *         &lt;element name="TextInput" type="{http://www.nexo.org/ws/types/v1.0/common}TextInputType" minOccurs="0"/&gt;
 *         &lt;element name="DigitInput" type="{http://www.nexo.org/ws/types/v1.0/common}DigitInputType" minOccurs="0"/&gt;
 *         &lt;element name="Password" type="{http://www.nexo.org/ws/types/v1.0/common}ContentInformationType" minOccurs="0"/&gt;
 *         &lt;element name="MenuEntryNumber" type="{http://www.nexo.org/ws/types/v1.0/common}PositiveInteger99Type" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="InputCommand" use="required" type="{http://www.nexo.org/ws/types/v1.0/common}InputCommandType" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InputType", propOrder = {
    "confirmedFlag",
    "functionKey",
    "textInput",
    "digitInput",
    "password",
    "menuEntryNumber"
})
public class InputType {

    // Required attribute kept as raw text. Nothing here checks it against the schema's command
    // values, and no element below is tied to a particular command.
    @XmlAttribute(name = "InputCommand", required = true)
    public String inputCommand;
    // This is a Boolean rather than a boolean, so an absent element stays null and is not read as
    // false.
    @XmlElement(name = "ConfirmedFlag")
    public Boolean confirmedFlag;
    @XmlElement(name = "FunctionKey")
    public String functionKey;
    @XmlElement(name = "TextInput")
    public String textInput;
    // Kept as a String, so leading zeros survive. For example, "0042" stays four characters
    // instead of becoming 42.
    @XmlElement(name = "DigitInput")
    public String digitInput;
    // The password is held as a ContentInformationType object, not as plain text.
    @XmlElement(name = "Password")
    public ContentInformationType password;
    // No range check is done here. A value outside what the schema allows is still marshalled, and
    // only schema validation would reject it.
    @XmlElement(name = "MenuEntryNumber")
    public BigInteger menuEntryNumber;

    /**
     * Gets the value of the digitInput property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getDigitInput () {
        return digitInput;
    }

    /**
     * Gets the value of the functionKey property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getFunctionKey () {
        return functionKey;
    }

    /**
     * Gets the value of the inputCommand property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getInputCommand () {
        return inputCommand;
    }

    /**
     * Gets the value of the menuEntryNumber property.
     *
     * @return possible object is {@link BigInteger }
     *
     */
    public BigInteger getMenuEntryNumber () {
        return menuEntryNumber;
    }

    /**
     * Gets the value of the password property.
     *
     * @return possible object is {@link ContentInformationType }
     *
     */
    public ContentInformationType getPassword () {
        return password;
    }

    /**
     * Gets the value of the textInput property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getTextInput () {
        return textInput;
    }

    /**
     * Gets the value of the confirmedFlag property.
     *
     * @return possible object is {@link Boolean }
     *
     */
    public Boolean isConfirmedFlag () {
        // Returns the wrapper itself. Using it directly in an if or with ! throws
        // NullPointerException when the element was absent. Boolean.TRUE.equals(isConfirmedFlag())
        // avoids that.
        return confirmedFlag;
    }

    /**
     * Sets the value of the confirmedFlag property.
     *
     * @param value allowed object is {@link Boolean }
     *
     */
    public void setConfirmedFlag (Boolean value) {
        this.confirmedFlag = value;
    }

    /**
     * Sets the value of the digitInput property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setDigitInput (String value) {
        this.digitInput = value;
    }

    /**
     * Sets the value of the functionKey property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setFunctionKey (String value) {
        this.functionKey = value;
    }

    /**
     * Sets the value of the inputCommand property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setInputCommand (String value) {
        this.inputCommand = value;
    }

    /**
     * Sets the value of the menuEntryNumber property.
     *
     * @param value allowed object is {@link BigInteger }
     *
     */
    public void setMenuEntryNumber (BigInteger value) {
        this.menuEntryNumber = value;
    }

    /**
     * Sets the value of the password property.
     *
     * @param value allowed object is {@link ContentInformationType }
     *
     */
    public void setPassword (ContentInformationType value) {
        this.password = value;
    }

    /**
     * Sets the value of the textInput property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setTextInput (String value) {
        this.textInput = value;
    }
}
