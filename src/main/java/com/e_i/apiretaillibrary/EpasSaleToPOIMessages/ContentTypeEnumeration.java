/*
 * Lists the allowed content type strings for XML binding, where the XmlEnumValue text is what
 * appears in XML. Each constant also stores that same text, so value() returns it and fromValue()
 * maps text back to a constant.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ContentTypeEnumeration")
@XmlEnum
public enum ContentTypeEnumeration {

    @XmlEnumValue("id-data")
    ID_DATA("id-data"),
    @XmlEnumValue("id-signedData")
    ID_SIGNED_DATA("id-signedData"),
    @XmlEnumValue("id-envelopedData")
    ID_ENVELOPED_DATA("id-envelopedData"),
    @XmlEnumValue("id-digestedData")
    ID_DIGESTED_DATA("id-digestedData"),
    @XmlEnumValue("id-encryptedData")
    ID_ENCRYPTED_DATA("id-encryptedData"),
    @XmlEnumValue("id-ct-authData")
    ID_CT_AUTH_DATA("id-ct-authData");
    /**
     * Holds the XML text for the constant, matching its XmlEnumValue annotation.
     */
    private final String value;

    ContentTypeEnumeration(String v) {
        value = v;
    }

    /**
     * Scans the constants in order and compares with case-sensitive equals; any text with no exact
     * match, including null, throws IllegalArgumentException with that input as the message.
     */
    public static ContentTypeEnumeration fromValue(String v) {
        for (ContentTypeEnumeration c: ContentTypeEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

    public String value() {
        return value;
    }

}
