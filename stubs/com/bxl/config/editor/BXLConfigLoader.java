/* Stand-in for the Bixolon BXL config library (com.bxl.config), not served by Maven Central: the printer configuration loader, held but unused by the app. */
package com.bxl.config.editor;

public class BXLConfigLoader {
}
