/* Stand-in for the Brother label printer SDK (com.brother.sdk.lmprinter), not served by Maven Central: printer models. */
package com.brother.sdk.lmprinter;

public enum PrinterModel {
    QL_820NWB
}
