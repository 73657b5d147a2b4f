/*
 * Names the three sound actions, StartSound, StopSound and SetDefaultVolume, and converts between
 * each constant and its XML string.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SoundActionEnumeration")
@XmlEnum
public enum SoundActionEnumeration {
    @XmlEnumValue("StartSound")

    START_SOUND("StartSound"),
    @XmlEnumValue("StopSound")

    STOP_SOUND("StopSound"),
    @XmlEnumValue("SetDefaultVolume")

    SET_DEFAULT_VOLUME("SetDefaultVolume");
    
    private final String value;

    SoundActionEnumeration(String value) {
        this.value = value;
    }

    public String value() {
        return this.value;
    }

    /**
     * Compares the argument exactly against each value. For example, fromValue("StopSound")
     * returns STOP_SOUND, while a name that is not listed, including null, throws an
     * IllegalArgumentException.
     */
    public static SoundActionEnumeration fromValue(String value) {
        for (SoundActionEnumeration soundActionEnumeration : values()) {
            if (soundActionEnumeration.value.equals(value)) {
                return soundActionEnumeration;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
