package fr.zalritia.core.utils.activity;

/**
 * Activity that hands its life events to the ActivityListeners added to it.
 */
public interface ActivityListenable {
    android.app.Activity getActivity();

    void addActivityListener(ActivityListener listener);

    void removeActivityListener(ActivityListener listener);
}
