package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AlgorithmEnumeration.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="AlgorithmEnumeration"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="id-retail-cbc-mac"/&gt;
 *     &lt;enumeration value="id-retail-cbc-mac-sha-256"/&gt;
 *     &lt;enumeration value="id-ukpt-wrap "/&gt;
 *     &lt;enumeration value="id-dukpt-wrap"/&gt;
 *     &lt;enumeration value="des-ede3-ecb"/&gt;
 *     &lt;enumeration value="des-ede3-cbc"/&gt;
 *     &lt;enumeration value="id-sha256"/&gt;
 *     &lt;enumeration value="sha256WithRSAEncryption"/&gt;
 *     &lt;enumeration value="rsaEncryption"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 * 
 */
@XmlType(name = "AlgorithmEnumeration")
@XmlEnum
public enum AlgorithmEnumeration {

    @XmlEnumValue("id-retail-cbc-mac")
    ID_RETAIL_CBC_MAC("id-retail-cbc-mac"),
    @XmlEnumValue("id-retail-cbc-mac-sha-256")
    ID_RETAIL_CBC_MAC_SHA_256("id-retail-cbc-mac-sha-256"),
    /**
     * The value text ends with a space, and fromValue needs that trailing space to match.
     */
    @XmlEnumValue("id-ukpt-wrap ")
    ID_UKPT_WRAP("id-ukpt-wrap "),
    @XmlEnumValue("id-dukpt-wrap")
    ID_DUKPT_WRAP("id-dukpt-wrap"),
    @XmlEnumValue("des-ede3-ecb")
    DES_EDE_3_ECB("des-ede3-ecb"),
    @XmlEnumValue("des-ede3-cbc")
    DES_EDE_3_CBC("des-ede3-cbc"),
    @XmlEnumValue("id-sha256")
    ID_SHA_256("id-sha256"),
    @XmlEnumValue("sha256WithRSAEncryption")
    SHA_256_WITH_RSA_ENCRYPTION("sha256WithRSAEncryption"),
    @XmlEnumValue("rsaEncryption")
    RSA_ENCRYPTION("rsaEncryption");
    private final String value;

    AlgorithmEnumeration(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * The match is exact and case-sensitive; a null or unknown text throws
     * IllegalArgumentException.
     */
    public static AlgorithmEnumeration fromValue(String v) {
        for (AlgorithmEnumeration c: AlgorithmEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
