/* Stand-in for the Seiko Instruments thermal printer SDK: the event that ends a search. */
package com.seikoinstruments.sdk.thermalprinter;

public class PrinterEvent {
}
