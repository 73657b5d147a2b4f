/*
 * The tablet variant plugs the configuration menu layout and list into a
 * TabletConfigurationWindowManager over the right-hand container. Once the menu lines exist,
 * initMoreContent opens the line at currentIndex, clamped to the list. The manager's hooks share
 * views looked up in initOtherContent. addButtons rebuilds the window's button bar, setCurrentView
 * swaps in the window's view and the back arrow, and hideButtons and showButtons toggle the bar.
 */
package fr.zalritia.commons.activities.configurationsNew;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.logger.Log_User;

import java.util.List;

/**
 * Tablet settings screen: the menu stays on the left and the selected window is shown on the right,
 * under a title bar holding the window's buttons. The line chosen at start (currentIndex) is opened
 * at once. The account window has no place in the tablet menu.
 */
public abstract class TabletConfigurationMenuFragment extends ConfigurationMenuFragment {

    public TabletConfigurationMenuFragment(RCFragmentActivity activityHost) {
        super(activityHost);
    }

    @Override
    protected int getResLayoutId() {
        return R.layout.configuration_menu_fragment;
    }

    @Override
    protected int getListViewResId() {
        return R.id.configuration_menu_list;
    }

    @Override
    protected ConfigurationWindowManager initWindowManager() {
        // The container is looked up in mainLayout, so the fragment layout must be inflated before
        // this is called.
        return new TabletConfigurationWindowManager(activity, mainLayout.findViewById(R.id.configuration_window_manager_container));
    }

    @Override
    protected void initMoreContent() {
        if (lines != null && !lines.isEmpty()) {
            initWindow(Math.min(currentIndex, lines.size() - 1));
        }
    }

    @Override
    protected ConfigurationWindow getCompteWindow(Activity activity, ConfigurationWindowManager windowManager) {
        // Null leaves the account window out of the tablet menu.
        return null;
    }

    /**
     * Right-hand part of the tablet settings screen: title, back arrow below the root window,
     * window buttons and the window's own view.
     */
    public static class TabletConfigurationWindowManager extends ConfigurationWindowManager {

        private ViewGroup container;
        private TextView title;
        private View back;

        public TabletConfigurationWindowManager(Activity activity, ViewGroup layout) {
            super(activity, layout);
        }

        @Override
        protected void initOtherContent() {
            // These fields stay null until this runs, and setCurrentView, setTitle,
            // setOnBackListener and the button methods all rely on them.
            container = mainLayout.findViewById(R.id.config_menu_fragment_layout);
            title = mainLayout.findViewById(R.id.window_manager_title);
            back = mainLayout.findViewById(R.id.window_manager_back);
            buttonsContainer = mainLayout.findViewById(R.id.window_manager_button_container);
        }

        @Override
        protected int getManagerLayoutResId() {
            return R.layout.tablet_configuration_window_manager;
        }

        @Override
        protected void addButtons(List<WindowManagerButton> buttons) {
            // Clearing first keeps the previous window's buttons from piling up with the new ones.
            buttonsContainer.removeAllViews();
            for (final WindowManagerButton button : buttons) {
                TextView buttonView = (TextView) inflater.inflate(R.layout.window_manager_button, buttonsContainer, false);
                buttonView.setText(button.getLib());
                // Tint is applied only when the button layout gives a background. mutate gives
                // this view its own drawable state, so the tint does not spread to other buttons.
                // A colour id of -1 falls back to the app colour.
                if (buttonView.getBackground() != null) {
                    buttonView.getBackground().mutate().setTint(ContextCompat.getColor(activity,
                            button.getColorId() != -1 ? button.getColorId() : RCCommons.getColor()));
                }
                buttonView.setOnClickListener(new PerformedClickListener(Log_User.Element.CONFIGURATION, button.getLib() + " trace") {
                    @Override
                    public void performClick(View v) {
                        // A button without a listener is still logged but does nothing else.
                        if (button.getListener() != null) {
                            button.getListener().onClick(v);
                        }
                    }
                });
                buttonsContainer.addView(buttonView);
            }
        }

        @Override
        protected void setCurrentView(ConfigurationWindow newWindow, int index) {
            container.removeAllViews();
            // getView is called each time a window becomes current, so a window that builds its
            // view on demand rebuilds it here.
            container.addView(newWindow.getView());
            // Below the root window the title bar offers a way back up.
            back.setVisibility(index > 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        protected void setTitle(String lib) {
            title.setText(lib);
        }

        @Override
        protected void setOnBackListener(View.OnClickListener listener) {
            // Each call replaces the back listener set for the previous window.
            back.setOnClickListener(listener);
        }

        @Override
        public void hideButtons() {
            buttonsContainer.setVisibility(View.GONE);
        }

        @Override
        public void showButtons() {
            buttonsContainer.setVisibility(View.VISIBLE);
        }
    }
}
