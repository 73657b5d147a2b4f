/*
 * Lists the three sound formats, SoundRef, MessageRef and Text, each paired with its XML string.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SoundFormatEnumeration")
@XmlEnum
public enum SoundFormatEnumeration {
    @XmlEnumValue("SoundRef")
    SOUND_REF("SoundRef"),
    @XmlEnumValue("MessageRef")

    MESSAGE_REF("MessageRef"),
    @XmlEnumValue("Text")

    TEXT("Text");
    
    private final String value;

    SoundFormatEnumeration(String value) {
        this.value = value;
    }

    public String value() {
        return this.value;
    }

    /**
     * Looks the string up by exact match; for example, "Text" gives TEXT. Any other string, or
     * null, throws an IllegalArgumentException naming the input.
     */
    public static SoundFormatEnumeration fromValue(String value) {
        for (SoundFormatEnumeration soundFormatEnumeration : values()) {
            if (soundFormatEnumeration.value.equals(value)) {
                return soundFormatEnumeration;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
