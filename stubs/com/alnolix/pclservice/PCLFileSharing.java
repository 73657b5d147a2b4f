/*
 * Stand-in for the terminal maker's PCL file sharing (outside code: file transfer with the
 * terminal). It keeps its started state; with no terminal link, starting fails and listing or
 * downloading finds nothing.
 */
package com.alnolix.pclservice;

import android.content.Context;

public class PCLFileSharing {

    public interface PCLFileSharingOnStart { void onStart(PCLFileSharingResult result); }
    public interface PCLFileSharingOnStop { void onStop(PCLFileSharingResult result); }
    public interface PCLFileSharingOnList { void onList(TeliumFile[] files); }
    public interface PCLFileSharingOnDownload { void onDownload(PCLFileSharingResult result); }

    private static final PCLFileSharing INSTANCE = new PCLFileSharing();
    private boolean started_;

    public static PCLFileSharing getSharedInstance() {
        return INSTANCE;
    }

    public String currentState() {
        return started_ ? "STARTED" : "STOPPED";
    }

    public boolean isStarted() {
        return started_;
    }

    public void startAndLaunchDoUpdate(Context context, String pairingFile, int tcpPort, PCLFileSharingOnStart onStart) {
        started_ = false; // no terminal to share files with
        onStart.onStart(PCLFileSharingResult.PCLFileSharingResultFailed);
    }

    public void stop(PCLFileSharingOnStop onStop) {
        started_ = false;
        onStop.onStop(PCLFileSharingResult.PCLFileSharingResultOk);
    }

    public void list(String path, PCLFileSharingOnList onList) {
        onList.onList(new TeliumFile[0]);
    }

    public void download(String path, String destination, PCLFileSharingOnDownload onDownload) {
        onDownload.onDownload(PCLFileSharingResult.PCLFileSharingResultFailed);
    }
}
