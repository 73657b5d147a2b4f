/*
 * Empty JAXB binding of the EnvelopedDataType schema type; it maps no child elements or
 * attributes.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EnvelopedDataType")
public class EnvelopedDataType {
}
