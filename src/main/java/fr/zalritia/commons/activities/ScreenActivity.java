package fr.zalritia.commons.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One screen of a MultiScreenActivity: its view is inflated from getResLayoutId the first time it
 * is shown and filled by initContent; it pushes the next screen with setCurrentScreen.
 */
public abstract class ScreenActivity<T extends MultiScreenActivity> extends ScreenViews {

    protected T multiScreenActivity;

    public ScreenActivity(T multiScreenActivity) {
        this.multiScreenActivity = multiScreenActivity;
    }

    protected abstract int getResLayoutId();

    protected abstract void initContent(View v);

    public String getTitle() {
        return null;
    }

    public View getView(LayoutInflater inflater, ViewGroup container) {
        initOrientation();
        if (screenView == null) {
            screenView = inflater.inflate(getResLayoutId(), container, false);
            initContent(screenView);
        }
        return screenView;
    }

    public T getMultiScreenActivity() {
        return multiScreenActivity;
    }

    public Activity getActivity() {
        return multiScreenActivity.getActivity();
    }

    public LayoutInflater getLayoutInflater() {
        return multiScreenActivity.getLayoutInflater();
    }

    public String getString(int resId) {
        return multiScreenActivity.getString(resId);
    }


    public void setCurrentScreen(ScreenActivity screen) {
        multiScreenActivity.setCurrentScreen(screen);
    }

    /** Shows or hides the loading layer of the activity over the screens. */
    public void setLoading(boolean isLoading) {
        multiScreenActivity.setLoading(isLoading);
    }

    /** Shows screen under the given title. */
    public void setCurrentScreen(ScreenActivity screen, String title) {
        multiScreenActivity.setCurrentScreen(screen, title);
    }

    /** A screen that cannot go back hides the back and menu buttons and keeps the back key. */
    public boolean canGoBack() {
        return true;
    }

    /** @return true when the screen handled the back press itself. */
    public boolean onBackPressed() {
        return false;
    }

    protected void onResume() {
    }

    /** Called each time the screen is built: a screen may lock the activity orientation here. */
    protected void initOrientation() {
    }

    protected void onPause() {
    }

    protected void onRefresh() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
