/*
 * Binds four menu entry tag values to their XML strings. Each constant's name is its string in
 * upper snake case, so NonSelectableSubMenu becomes NON_SELECTABLE_SUB_MENU.
 */
package com.e_i.apiretaillibrary.EpasSaleToPOIMessages;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "MenuEntryTagEnumeration")
@XmlEnum
public enum MenuEntryTagEnumeration {

    @XmlEnumValue("Selectable")
    SELECTABLE("Selectable"),
    @XmlEnumValue("NonSelectable")
    NON_SELECTABLE("NonSelectable"),
    @XmlEnumValue("SubMenu")
    SUB_MENU("SubMenu"),
    @XmlEnumValue("NonSelectableSubMenu")
    NON_SELECTABLE_SUB_MENU("NonSelectableSubMenu");
    private final String value;

    MenuEntryTagEnumeration(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Runs a linear exact-match lookup over the four constants. Unmatched input, including null or
     * a different letter case, throws IllegalArgumentException carrying that input.
     */
    public static MenuEntryTagEnumeration fromValue(String v) {
        for (MenuEntryTagEnumeration c: MenuEntryTagEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
