package fr.zalritia.commons.activities.launch;

/**
 * A page of the onboarding (LaunchActivity) that follows the activity's back, pause and resume.
 */
public interface OnBoardingActivityListener {

    default void onBackPressed() {
    }

    default void onPause() {
    }

    default void onResume() {
    }
}
