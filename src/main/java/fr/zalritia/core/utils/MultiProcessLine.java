/*
 * Holds one labelled step whose work is supplied as an OnProcessLaunched callback. launchProcess
 * hands the caller's ProcessCallback to that callback so it can report success or failure. state
 * starts at PAUSE, and nothing here changes it afterwards.
 */
package fr.zalritia.core.utils;

public class MultiProcessLine {

    public interface OnProcessLaunched{
        void onLaunchProcess(ProcessCallback cb);
    }

    public interface ProcessCallback{
        void onSuccess();

        void onFailed(String s, boolean silent);
    }

    public enum ProcessState{
        PAUSE,
        LAUNCHED,
        OK,
        FAILED
    }

    public String lib;
    public ProcessState state;
    public OnProcessLaunched onProcessLaunched;

    public MultiProcessLine(String lib, OnProcessLaunched onProcessLaunched) {
        this.lib = lib;
        this.state = ProcessState.PAUSE;
        this.onProcessLaunched = onProcessLaunched;
    }

    public void launchProcess(ProcessCallback cb){
        onProcessLaunched.onLaunchProcess(cb);
    }
}
