/*
 * Keeps configuration windows in five depth slots (0 to 4) and shows one at a time.
 * setCurrentWindow destroys the shown window, stores the new one at its own depth, and rewires the
 * back control, buttons and title. It then notifies the listener with the depth-0 window's label.
 * A back press first lets the current window refuse, then steps to the window one level up or to
 * the default. The class also collects unique refresh codes, and subclasses supply the layout and
 * rendering.
 */
package fr.zalritia.commons.activities.configurationsNew;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class ConfigurationWindowManager {
    protected ViewGroup managerView;
    protected Activity activity;
    protected LinearLayout mainLayout;
    /**
     * -1 means no window shown yet; otherwise it is both the visible window's depth and its index
     * in windows.
     */
    protected int currentProfondeur = -1;
    protected ConfigurationWindow[] windows;
    protected LayoutInflater inflater;
    private List<Integer> refreshCodes;

    protected LinearLayout buttonsContainer;

    public static final int EVENT_REFRESH_CONFIG_LIST = 120;
    private EventListener eventListener;

    public interface EventListener{
        void notifyEvent(int eventCode, String activeLib);
    }

    public ConfigurationWindowManager(Activity activity, ViewGroup layout){
        this.activity = activity;
        this.managerView = layout;
        // This runs inside the constructor, so a subclass override of initOtherContent executes
        // before that subclass's own field initializers.
        managerView.addView(initView());
    }

    public void setOnEventListener(EventListener eventListener){
        this.eventListener = eventListener;
    }
    public void notifyEvent(int eventCode){
        if(eventListener != null){
            // Reads windows[0], so a depth-0 window must be stored before any event is sent.
            eventListener.notifyEvent(eventCode, GetterUtil.getString(windows[0].getLib()));
        }
    }

    private View initView(){
        // Five slots, so a window depth outside 0 to 4 throws ArrayIndexOutOfBoundsException in
        // setCurrentWindow.
        windows = new ConfigurationWindow[5];
        refreshCodes = new ArrayList<>();

        inflater = activity.getLayoutInflater();
        mainLayout = (LinearLayout) inflater.inflate(getManagerLayoutResId(), null, false);

        initOtherContent();

        return mainLayout;
    }

    protected void initOtherContent(){

    };

    protected abstract int getManagerLayoutResId();

    /**
     * Throws ArrayIndexOutOfBoundsException while currentProfondeur is still -1.
     */
    public ConfigurationWindow getCurrentWindow(){
        return windows[currentProfondeur];
    }

    public final void setCurrentWindow(ConfigurationWindow newWindow){
        // The shown window is destroyed even when it is the one being re-shown, as showDefaut does
        // at depth 0.
        if (currentProfondeur != -1) {
            windows[currentProfondeur].onDestroy();
        }
        // Rendered before currentProfondeur changes; windows deeper than the new one stay in the
        // array.
        setCurrentView(newWindow, newWindow.getProfondeur());
        currentProfondeur = newWindow.getProfondeur();
        windows[currentProfondeur] = newWindow;

        setOnBackListener(onBackListener);
        addButtons(newWindow.getButtons());
        setTitle(newWindow.getLib());
        notifyEvent(EVENT_REFRESH_CONFIG_LIST);
    }

    protected abstract void addButtons(List<WindowManagerButton> buttons);
    protected abstract void setCurrentView(ConfigurationWindow newWindow, int index);
    protected abstract void setTitle(String lib);
    protected abstract void setOnBackListener(View.OnClickListener listener);
    public abstract void hideButtons();
    public abstract void showButtons();

    protected void showDefaut() {
        setCurrentWindow(windows[0]);
    }

    public void onResume(){
        if(currentProfondeur >= 0 && windows != null && windows[currentProfondeur] != null){
            windows[currentProfondeur].onResume();
        }
    }

    // Returns true when no window handled the back press.
    public final boolean onBackPressed(){
        // With the default menuAlwaysVisible, a back press at depth 0 is not consumed.
        if(currentProfondeur < 0 || (menuAlwaysVisible() && currentProfondeur == 0)){
            return true;
        }

        ConfigurationWindow curWindow = windows[currentProfondeur];
        // false from goBack means the window handled the press itself, so the current window
        // stays.
        if(!curWindow.goBack()){
            return false;
        }

        // For example, depth 2 shows windows[1]. At depth 0, when the menu is not always visible,
        // newIndex is -1 and the default depth-0 window is re-shown.
        int newIndex = currentProfondeur - 1;
        if(newIndex >= 0){
            setCurrentWindow(windows[newIndex]);
        }else{
            showDefaut();
        }
        return false;
    }

    public void refreshCurrentWindow(int code){
        if(currentProfondeur >= 0){
            windows[currentProfondeur].refresh(code);
        }
    }

    protected boolean menuAlwaysVisible(){
        return true;
    }

    /**
     * Duplicate codes are ignored; getConfigRefreshCodes returns this same mutable list.
     */
    public void notifyConfigUpdate(int targetCode){
        if (!refreshCodes.contains(targetCode)) {
            refreshCodes.add(targetCode);
        }
    }

    public List<Integer> getConfigRefreshCodes() {
        return refreshCodes;
    }

    /**
     * Hides the soft keyboard first, then runs the same back logic and ignores its result.
     */
    private View.OnClickListener onBackListener = new PerformedClickListener(Log_User.Element.CONFIGURATION_RETOUR) {
        @Override
        public void performClick(View view) {
            KeyboardUtils.hideKeyboard(activity);
            onBackPressed();
        }
    };
}
