package com.alnolix.fr.jc3api;

/**
 * Value formats of C3 TLV tags (checked by JC3ApiC3Tags.isFormatValid with the JC3ApiUtils
 * isX tests of the same name).
 */
public enum JC3ApiC3TagFormats {
    FORMAT_a("a"),
    FORMAT_as("as"),
    FORMAT_an("an"),
    FORMAT_anp("anp"),
    FORMAT_ans("ans"),
    FORMAT_ansc("ansc"),
    FORMAT_b("b"),
    FORMAT_c("c"),
    FORMAT_n("n"),
    FORMAT_nlp("nlp"),
    FORMAT_nrp("nrp"),
    FORMAT_ns("ns"),
    FORMAT_p("p"),
    FORMAT_s("s"),
    FORMAT_z1("z1"),
    FORMAT_z2("z2");

    private final String label_;

    JC3ApiC3TagFormats(String label) {
        label_ = label;
    }

    public String getLabel() {
        return label_;
    }
}
