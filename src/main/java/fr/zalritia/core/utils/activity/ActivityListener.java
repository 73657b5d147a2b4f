/*
 * Receives the life events of an activity and forwards each to the single listener set for it.
 * Setting a listener replaces the previous one; removing clears the slot only when the same
 * instance is given, so a stale listener cannot clear a newer one. Result, pause, stop and destroy
 * are forwarded; permissions, resume, new intent and back press do nothing here and can be
 * overridden.
 */
package fr.zalritia.core.utils.activity;

import android.content.Intent;

import nfc.NFC;

/**
 * Receives the life events of the activity it is added to (ActivityListenable) and hands each to
 * the listener set for it.
 */
public class ActivityListener implements NFC.ActivityListener {

    public interface OnActivityResultListener {
        /** True when the result is consumed, so that no other listener gets it. */
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface OnDestroyListener {
        void onFragmentDestroy();
    }

    public interface OnPauseListener {
        void onFragmentPause();
    }

    public interface OnStopListener {
        void onFragmentStop();
    }

    /**
     * One slot per event, so only the last listener set is called.
     */
    private OnActivityResultListener onActivityResultListener;
    private OnDestroyListener onDestroyListener;
    private OnPauseListener onPauseListener;
    private OnStopListener onStopListener;

    public void setOnActivityResultListener(OnActivityResultListener listener) {
        this.onActivityResultListener = listener;
    }

    public void setOnDestroyListener(OnDestroyListener listener) {
        this.onDestroyListener = listener;
    }

    public void removeOnDestroyListener(OnDestroyListener listener) {
        // Compared by identity, not equals.
        if (onDestroyListener == listener) {
            onDestroyListener = null;
        }
    }

    public void setOnPauseListener(OnPauseListener listener) {
        this.onPauseListener = listener;
    }

    public void removeOnPauseListener(OnPauseListener listener) {
        if (onPauseListener == listener) {
            onPauseListener = null;
        }
    }

    public void setOnStopListener(OnStopListener listener) {
        this.onStopListener = listener;
    }

    public void removeOnStopListener(OnStopListener listener) {
        if (onStopListener == listener) {
            onStopListener = null;
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // False when no listener is set, so the result is left unconsumed.
        return onActivityResultListener != null && onActivityResultListener.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * No action here; a subclass overrides it to react.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onPause() {
        if (onPauseListener != null) {
            onPauseListener.onFragmentPause();
        }
    }

    public void onResume() {
    }

    public void onStop() {
        if (onStopListener != null) {
            onStopListener.onFragmentStop();
        }
    }

    public void onDestroy() {
        if (onDestroyListener != null) {
            onDestroyListener.onFragmentDestroy();
        }
    }

    public void onNewIntent(Intent intent) {
    }

    /** True when the back press is consumed. */
    public boolean onBackPressed() {
        // By default the back press is not consumed.
        return false;
    }
}
