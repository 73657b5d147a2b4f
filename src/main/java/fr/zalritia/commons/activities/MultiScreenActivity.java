/*
 * Hosts a stack of ScreenActivity screens in one container of the given RCFragmentActivity and
 * shows only the top one. getContentLayout must be called first: it inflates the layout, runs
 * initContent, places getMainScreen at index 0, and draws it without resume callbacks.
 * setCurrentScreen pauses the top screen and pushes a new one; previousWindow pauses the top
 * screen and pops it, returning false once the stack is empty. Menu and back buttons and the page
 * title are forwarded to the activity only when it is an AbstractTabletActivity.
 */
package fr.zalritia.commons.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.zalritia.commons.AbstractTabletActivity;
import fr.zalritia.commons.R;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.core.logger.Log_Dev;

import org.apache.commons.lang3.StringUtils;

public abstract class MultiScreenActivity {
    protected RCFragmentActivity activity;
    protected LayoutInflater inflater;

    /**
     * Index of the top screen in screens. It becomes -1 after the main screen is popped.
     */
    private int currentScreen = 0;
    /**
     * Fixed capacity: at most five screens, the main one included, can be stacked.
     */
    private ScreenActivity[] screens = new ScreenActivity[5];

    private ViewGroup secondScreen;
    protected View loading;
    protected TextView txtLoading;

    public MultiScreenActivity(RCFragmentActivity activity) {
        this.activity = activity;
    }

    public final View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        this.inflater = inflater;

        View view = inflater.inflate(R.layout.multi_screen_layout_activity, container, false);
        secondScreen = view.findViewById(R.id.second_screen_container);

        loading = view.findViewById(R.id.loading);
        txtLoading = view.findViewById(R.id.txt_progress);

        // Runs before getMainScreen is called.
        initContent();

        screens[currentScreen] = getMainScreen();
        // first=true skips onResume and onRefresh for the initial draw.
        refreshCurrent(true);

        return view;
    }

    public void initContent(){}

    protected abstract ScreenActivity getMainScreen();

    public Activity getActivity() {
        return activity;
    }

    public LayoutInflater getLayoutInflater(){
        return inflater;
    }

    public void setCurrentScreen(ScreenActivity currentScreen){
        setCurrentScreen(currentScreen, null);
    }

    /**
     * A non-blank title takes precedence over the pushed screen's own title for this display.
     */
    public void setCurrentScreen(ScreenActivity currentScreen, String title){
        getCurrentScreen().onPause();
        this.currentScreen++;
        this.screens[this.currentScreen] = currentScreen;

        Log_Dev.general.i(getClass(), "setCurrentScreen", currentScreen.getClass().getSimpleName() + " " + currentScreen.getTitle());

        // The container is hidden during the swap; refreshCurrent makes it visible again.
        this.secondScreen.setVisibility(View.INVISIBLE);
        refreshCurrent(false, title);
    }

    protected void refreshCurrent() {
        refreshCurrent(false);
    }

    private void refreshCurrent(boolean first) {
        refreshCurrent(first, null);
    }

    /**
     * Menu and back buttons follow the top screen's canGoBack. The container is emptied and
     * refilled from getView. For the page title, the argument comes first, then the screen's
     * title; when both are blank, the activity keeps its previous title.
     */
    private void refreshCurrent(boolean first, String title) {
        ScreenActivity current = this.screens[this.currentScreen];

        if(current.canGoBack()){
            showMenuButton();
            showBackButton();
        }else{
            hideMenuButton();
            hideBackButton();
        }

        this.secondScreen.removeAllViews();
        this.secondScreen.addView(current.getView(inflater, this.secondScreen));
        this.secondScreen.setVisibility(View.VISIBLE);

        if (!first) {
            current.onResume();
            current.onRefresh();
        }

        if(activity instanceof AbstractTabletActivity){
            if(StringUtils.isNotBlank(title)) {
                ((AbstractTabletActivity) activity).setPageTitle(title);
            }else if (StringUtils.isNotBlank(getCurrentScreen().getTitle())){
                ((AbstractTabletActivity) activity).setPageTitle(getCurrentScreen().getTitle());
            }
        }
    }

    public ScreenActivity getCurrentScreen(){
        // Returns null once the stack has been emptied (index -1).
        if(currentScreen >= 0){
            return this.screens[this.currentScreen];
        }
        return null;
    }

    public boolean previousWindow(){
        if(getCurrentScreen() == null){
            return false;
        }
        getCurrentScreen().onPause();

        // Example: at index 1 the index drops to 0, the main screen is redrawn and true is
        // returned. At index 0 it drops to -1, the container stays hidden and false is returned.
        currentScreen--;

        this.secondScreen.setVisibility(View.INVISIBLE);
        if(currentScreen == -1){
            return false;
        }
        refreshCurrent(false);
        return true;
    }

    public void setLoading(boolean isLoading){
        loading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    public void setLoadingText(String text){
        txtLoading.setText(text);
    }

    /**
     * When the top screen cannot go back, or its own onBackPressed handles the press, true is
     * returned and the stack is left as is. Otherwise the top screen is popped.
     */
    public boolean onBackPressed() {
        if(currentScreen < 0){
            return previousWindow();
        }
        if(!getCurrentScreen().canGoBack() || getCurrentScreen().onBackPressed()) {
            return true;
        }else{
            return previousWindow();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(getCurrentScreen() != null) {
            getCurrentScreen().onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onResume() {
        // Resumes only the top screen. Screens below it stay paused.
        screens[currentScreen].onResume();
    }

    public void onPause() {
        if(currentScreen != -1) {
            screens[currentScreen].onPause();
        }
    }

    public String getString(int resId){
        return activity.getString(resId);
    }

    public void showMenuButton(){
        if(activity instanceof AbstractTabletActivity){
            ((AbstractTabletActivity) activity).showMenuButton();
        }
    }

    public void showBackButton(){
        if(activity instanceof AbstractTabletActivity){
            ((AbstractTabletActivity) activity).showBackButton();
        }
    }

    public void hideBackButton(){
        if(activity instanceof AbstractTabletActivity){
            ((AbstractTabletActivity) activity).hideBackButton();
        }
    }

    public void hideMenuButton(){
        if(activity instanceof AbstractTabletActivity){
            ((AbstractTabletActivity) activity).hideMenuButton();
        }
    }
}
