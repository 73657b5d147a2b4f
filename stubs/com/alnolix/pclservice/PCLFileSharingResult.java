/* Stand-in for the terminal maker's PCL service SDK (outside code): results of file sharing requests. */
package com.alnolix.pclservice;

public enum PCLFileSharingResult {
    PCLFileSharingResultOk,
    PCLFileSharingResultFailed
}
