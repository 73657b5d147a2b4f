/*
 * Adapts the shared configuration window manager to a phone screen, where the activity's header
 * image, footer text and back arrow stand in for parts of the manager's own layout. The
 * configuration menu (menuConfig) and the manager view take turns on screen. setCurrentView fades
 * the menu out and the manager in when a window is opened from the menu, and otherwise cross-fades
 * only the window container. showDefaut reverses this and restores the menu title and a back arrow
 * that finishes the activity. The view fields are looked up in initOtherContent and stay null
 * until it has run.
 */
package fr.zalritia.commons.activities.phone.configuration;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.WindowManagerButton;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.commons.activities.phone.LMBPhoneActivity;
import fr.zalritia.commons.graphics.animation.AnimationUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.logger.Log_User;

import java.util.List;

public class PhoneConfigurationWindowManager extends ConfigurationWindowManager {

    /**
     * The configuration menu shown while no window is open; it is faded against managerView rather
     * than kept beside it.
     */
    private final ViewGroup menuConfig;
    /**
     * Row shown only when more than one button is added; hidden for zero or one.
     */
    private ViewGroup headerContainer;
    private ViewGroup container;

    PhoneConfigurationWindowManager(LMBPhoneActivity activity, ViewGroup currentContainer, ViewGroup menuConfig) {
        super(activity, currentContainer);
        this.menuConfig = menuConfig;
    }

    @Override
    protected void initOtherContent() {
        // These lookups fill the fields that addButtons and setCurrentView use, so those methods
        // depend on this having run first.
        this.headerContainer = mainLayout.findViewById(R.id.header_container);
        this.container = mainLayout.findViewById(R.id.config_menu_fragment_layout);
        // buttonsContainer is an inherited field, filled here from the phone layout.
        this.buttonsContainer = mainLayout.findViewById(R.id.window_manager_button_container);
    }

    /**
     * Back navigation goes through the activity's arrow; the cast holds because the constructor
     * only accepts an LMBPhoneActivity.
     */
    @Override
    protected void setOnBackListener(View.OnClickListener listener) {
        ((LMBPhoneActivity) activity).setBackArrowListener(listener);
    }

    @Override
    public void showButtons() {
        buttonsContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideButtons() {
        buttonsContainer.setVisibility(View.GONE);
    }

    @Override
    protected int getManagerLayoutResId() {
        return R.layout.phone_configuration_window_manager;
    }

    @Override
    protected void addButtons(List<WindowManagerButton> buttons) {
        // For one button labelled "Save", the footer shows "Save" at size 15 and the header row is
        // hidden. For three buttons, the footer is hidden and three buttons go in the header row.
        // For an empty list, both footer and header row are hidden.
        if(buttons.size() == 1) {
            ((LMBPhoneActivity) activity).setFooterText(buttons.get(0).getLib());
            ((LMBPhoneActivity) activity).setFooterTextListener(buttons.get(0).getListener());
            ((LMBPhoneActivity) activity).setFooterTextSize(15);
            headerContainer.setVisibility(View.GONE);
        } else{
            ((LMBPhoneActivity) activity).hideFooter();
            if (buttons.size() > 1) {
                headerContainer.setVisibility(View.VISIBLE);
                // Buttons from an earlier call are removed so repeated calls do not stack them.
                buttonsContainer.removeAllViews();
                for (WindowManagerButton button : buttons) {
                    View buttonView = getButtonView(button);
                    // Each click is wrapped in a PerformedClickListener tagged with CONFIGURATION
                    // and the label plus " trace". Its performClick forwards to the button's own
                    // listener.
                    buttonView.setOnClickListener(new PerformedClickListener(Log_User.Element.CONFIGURATION, button.getLib() + " trace") {
                        @Override
                        public void performClick(View v) {
                            button.getListener().onClick(v);
                        }
                    });
                    buttonsContainer.addView(buttonView);
                }
            } else {
                headerContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inflates without attaching so the caller adds it. The background must be a StateListDrawable
     * whose first child is a GradientDrawable. That child takes the button's colour, or
     * RCCommons.getColor() when the colour id is -1.
     */
    private View getButtonView(WindowManagerButton button) {
        TextView buttonView = (TextView) inflater.inflate(R.layout.window_manager_button, buttonsContainer, false);
        buttonView.setText(button.getLib());
        // mutate() gives this button its own drawable state, so recolouring does not change other
        // buttons inflated from the same layout.
        StateListDrawable bgDrawable = (StateListDrawable) buttonView.getBackground().mutate();
        DrawableContainer.DrawableContainerState dcs2 = (DrawableContainer.DrawableContainerState) bgDrawable.getConstantState();
        if (dcs2 != null) {
            GradientDrawable gradientDrawable;
            Drawable[] drawableItems2 = dcs2.getChildren();
            // Only the first state's shape is recoloured; the other states keep their layout
            // colours.
            gradientDrawable = (GradientDrawable) drawableItems2[0];
            ((GradientDrawable) gradientDrawable.mutate()).setColor(ContextCompat.getColor(activity, button.getColorId() != -1 ? button.getColorId() : RCCommons.getColor()));
        }
        return buttonView;
    }

    /**
     * Only the first header button is used, shown as the activity's right header image; an empty
     * list hides that image.
     */
    private void addHeaderButton(List<WindowManagerButton> headerButtons) {
        if (!headerButtons.isEmpty()) {
            ((LMBPhoneActivity) activity).setHeaderRightImageDrawable(headerButtons.get(0).getDrawableResId(), true);
            ((LMBPhoneActivity) activity).setHeaderRightImgListener(new PerformedClickListener(Log_User.Element.CONFIGURATION, headerButtons.get(0).getLib()) {
                @Override
                public void performClick(View v) {
                    // The listener is read at click time and null-checked, so a header button
                    // without one just shows its image.
                    View.OnClickListener listener = headerButtons.get(0).getListener();
                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            });
        } else {
            ((LMBPhoneActivity) activity).hideHeaderImgRight();
        }
    }

    @Override
    protected void setCurrentView(ConfigurationWindow window, int profondeur) {
        // Leaving the visible menu: the menu fades out, then the window is swapped in and the
        // manager fades in. The header button is set whenever a window is swapped in.
        if(menuConfig.getVisibility() == View.VISIBLE) {
            AnimationUtils.fadeOut(menuConfig, 250, new Runnable() {
                @Override
                public void run() {
                    container.removeAllViews();
                    container.addView(window.getView());
                    addHeaderButton(window.getHeaderButtons());
                    // The manager view is made visible explicitly before its fade in starts.
                    managerView.setVisibility(View.VISIBLE);
                    AnimationUtils.fadeIn(managerView, 250, new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            });
        }else {
            // When a window is already shown, only the container animates, and the content is
            // replaced in the listener's out() callback rather than at once.
            AnimationUtils.fadeInAndOut(container, 250, new AnimationUtils.FadeInOutListener() {
                @Override
                public void out() {
                    container.removeAllViews();
                    container.addView(window.getView());
                    addHeaderButton(window.getHeaderButtons());
                }
            });
        }
    }

    @Override
    protected void showDefaut() {
        // The depth is reset at once, before the 250 ms fade and the menu restore finish.
        currentProfondeur = -1;
        AnimationUtils.fadeOut(managerView, 250, new Runnable() {
            @Override
            public void run() {

                ((LMBPhoneActivity) activity).hideHeaderImgRight();
                ((LMBPhoneActivity) activity).hideFooter();
                ((LMBPhoneActivity) activity).setBackArrowListener(v -> activity.finish());
                ((LMBPhoneActivity) activity).setActivityTitle(CommonsCore.getResourceString(activity, R.string.menu_conf));
                AnimationUtils.fadeIn(menuConfig, 250, new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        });
    }

    @Override
    protected void setTitle(String title) {
        ((LMBPhoneActivity) activity).setActivityTitle(title);
    }

    @Override
    protected boolean menuAlwaysVisible() {
        // On phone the menu is never kept beside a window; setCurrentView and showDefaut swap
        // them.
        return false;
    }
}
