package com.alnolix.fr.jc3api;

/**
 * A C3 TLV tag with its value. The tag is either a known JC3ApiC3Tags entry or a raw tag string
 * (then getTag() is null).
 */
public class JC3ApiC3TagValue {
    private final JC3ApiC3Tags tag_;
    private final String tagStr_;
    private final String value_;

    public JC3ApiC3TagValue(JC3ApiC3Tags tag, String value) {
        tag_ = tag;
        tagStr_ = tag.getTag();
        value_ = value;
    }

    public JC3ApiC3TagValue(String tag, String value) {
        tag_ = null;
        tagStr_ = tag;
        value_ = value;
    }

    public JC3ApiC3Tags getTag() {
        return tag_;
    }

    public String getTagStr() {
        return tagStr_;
    }

    public String getValue() {
        return value_;
    }
}
