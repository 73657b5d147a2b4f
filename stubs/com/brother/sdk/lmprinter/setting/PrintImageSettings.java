/* Stand-in for the Brother label printer SDK: settings common to image prints. */
package com.brother.sdk.lmprinter.setting;

public interface PrintImageSettings {

    enum Orientation {Portrait, Landscape}
}
