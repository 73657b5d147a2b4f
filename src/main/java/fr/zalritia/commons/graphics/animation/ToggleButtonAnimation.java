/*
 * Custom on/off switch view: a circle slides horizontally while two stacked background views
 * crossfade, and isToggled holds the state. User clicks go through onClick, which ignores input
 * while any animation runs, flips the state, logs it through Log_User and calls the
 * OnButtonToggledListener. setToggled, setToggledWithoutAnimation, toggle and initToggled change
 * the state from code, some with animation and some without, and some with notification. Each of
 * these paths also rewrites the content description suffix with the localised on or off word.
 */
package fr.zalritia.commons.graphics.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.logger.Log_User;

public class ToggleButtonAnimation extends LinearLayout implements View.OnClickListener {

    private boolean isToggled;

    /**
     * toggleCircle slides; backgroundOn and backgroundOff are stacked and shown by alpha.
     */
    View toggleCircle, backgroundOn, backgroundOff;
    private ObjectAnimator objectLeft;
    private ObjectAnimator objectRight;
    /**
     * True from the start of a crossfade until the fading-out background finishes; onClick drops
     * clicks meanwhile.
     */
    private Boolean crossfadeRunning = false;

    RelativeLayout layout;

    private Log_User.Element element;
    private Object[] params;

    private String ON;
    private String OFF;

    /**
     * No-op default, so the listener can be called without a null check until another one is set.
     */
    private OnButtonToggledListener OnButtonToggled = new OnButtonToggledListener() {
        public void OnButtonToggled(ToggleButtonAnimation button, boolean isToggled) {
        }
    };

    /**
     * params are logged after the new state on each user click; changes made from code do not log
     * them.
     */
    public void setAction(Log_User.Element element, Object... params) {
        this.element = element;
        this.params = params;
    }

    public Log_User.Element getAction(){
         return element;
    }


    public void setOnToggledListener(OnButtonToggledListener onButtonToggled) {
        OnButtonToggled = onButtonToggled;
    }


    public void enableToggle() {
        layout.setOnClickListener(this);
    }

    public void disableToggle() {
        layout.setOnClickListener(null);
    }


    /**
     * Replaces the toggle handler, so clicks no longer change the state until enableToggle or
     * setEnabled(true) is called.
     */
    public void setOnClick(View.OnClickListener listener) {
        layout.setOnClickListener(listener);
    }

    /**
     * Clicks show msg as a toast instead of toggling.
     */
    public void disableToggle(final Activity activity, final String msg) {
        layout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                RCToast.makeText(activity, msg, Toast.LENGTH_SHORT);
            }
        });
    }

    int toggleWidth;

    public ToggleButtonAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        String LAYOUT_INFLATER_SERVICE = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.p_toggle_button_layout, this, true);

        // The optional backgroundOff and backgroundOn attributes name drawables, looked up by name
        // in the app's package; when an attribute is absent, the layout's own background stays.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ToggleButton);

        String resourceNameLeft = typedArray.getString(R.styleable.ToggleButton_backgroundOff);
        String resourceNameRight = typedArray.getString(R.styleable.ToggleButton_backgroundOn);

        // Recycled only after both strings are read, since a recycled TypedArray must not be used
        // again.
        typedArray.recycle();

        backgroundOff = findViewById(R.id.p_background_off);
        backgroundOn = findViewById(R.id.p_background_on);
        toggleCircle = findViewById(R.id.p_toggle_circle);
        layout = (RelativeLayout) findViewById(R.id.layout);

        if (resourceNameLeft != null) {
            int resIdLeft = getResources().getIdentifier(resourceNameLeft, "drawable", context.getPackageName());
            backgroundOff.setBackground(ContextCompat.getDrawable(getContext(), resIdLeft));
        }
        if (resourceNameRight != null) {
            int resIdRight = getResources().getIdentifier(resourceNameRight, "drawable", context.getPackageName());
            backgroundOn.setBackground(ContextCompat.getDrawable(getContext(), resIdRight));
        }


        layout.setOnClickListener(this);

        toggleWidth = getResources().getDimensionPixelSize(R.dimen.toggle_width);

        // Off sits at x = 5 px and on at 55% of toggle_width; with a width of 100 px the circle
        // travels between 5 and 55.
        objectLeft = ObjectAnimator.ofFloat(toggleCircle, "x", toggleWidth * 0.55f, 5);
        objectLeft.setDuration(250);
        objectRight = ObjectAnimator.ofFloat(toggleCircle, "x", 5, toggleWidth * 0.55f);
        objectRight.setDuration(250);
    }

    public ToggleButtonAnimation(Context context) {
        this(context, null);
    }


    /**
     * background2 starts fully transparent and fades in while background1 fades out; only
     * background1's end listener clears crossfadeRunning. Neither view is hidden, only made
     * transparent.
     */
    private void crossfadeViews(final View background1, final View background2, int duration) {
        crossfadeRunning = true;
        background2.setAlpha(0f);
        background2.setVisibility(View.VISIBLE);
        background2.animate()
                .alpha(1f)
                .setDuration(duration) // Durée d'animation
                .setListener(null);

        background1.animate()
                .alpha(0f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        crossfadeRunning = false;
                    }
                });
    }


    public void setState() {
        setState(true);
    }

    /**
     * Shows the current isToggled with the slide animated and the backgrounds switched at zero
     * duration. Unlike onClick, it does not log.
     */
    public void setState(boolean withListener) {
        if (this.isInEditMode()) {
            return;
        }
        if (isToggled) {
            // The animators are shared. A duration set here stays for later start() calls
            // that do not set their own, until it is set again.
            objectRight.setDuration(250).start();
            crossfadeViews(backgroundOff, backgroundOn, 0);
            setSufixContentDescriptor(true);
        } else {
            crossfadeViews(backgroundOn, backgroundOff, 0);
            objectLeft.setDuration(250).start();
            setSufixContentDescriptor(false);
        }
        if (withListener) {
            OnButtonToggled.OnButtonToggled(this, isToggled);
        }
    }

    /**
     * The backgrounds switch at once; the slide is posted to the main looper with zero duration,
     * so the circle jumps after the current message finishes.
     */
    public void setStateWithoutAnimation(boolean withListener) {
        if (this.isInEditMode()) {
            return;
        }
        if (isToggled) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The zero duration is kept by the shared animator until another duration is
                    // set.
                    objectRight.setDuration(0).start();
                }
            });
            backgroundOn.setAlpha(1f);
            backgroundOn.setVisibility(View.VISIBLE);
            backgroundOff.setAlpha(0f);
            setSufixContentDescriptor(true);

        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    objectLeft.setDuration(0).start();
                }
            });
            backgroundOff.setAlpha(1f);
            backgroundOff.setVisibility(View.VISIBLE);
            backgroundOn.setAlpha(0f);

            setSufixContentDescriptor(false);
        }
        if (withListener) {
            OnButtonToggled.OnButtonToggled(this, isToggled);
        }
    }


    @Override
    public void onClick(View view) {
        // A running animation or a disabled view drops the click, so the state cannot change
        // mid-animation.
        if (objectLeft.isRunning() || objectRight.isRunning() || crossfadeRunning) {
            return;
        }
        if (!isEnabled()) {
            return;
        }
        if (isToggled) {
            // The 400 ms crossfade outlasts the 250 ms slide, so crossfadeRunning blocks clicks
            // for the longer span.
            objectLeft.setDuration(250).start();
            crossfadeViews(backgroundOn, backgroundOff, 400);
            isToggled = false;
            setSufixContentDescriptor(false);
        } else {
            objectRight.setDuration(250).start();
            crossfadeViews(backgroundOff, backgroundOn, 400);
            isToggled = true;
            setSufixContentDescriptor(true);
        }
        // Logging and the listener both see the state after the flip.
        logToogle();
        OnButtonToggled.OnButtonToggled(this, isToggled);
    }

    /**
     * Puts the new state first, then the params from setAction: params {"a", 3} with the switch
     * turned on give {true, "a", 3}. Without an element, nothing is logged.
     */
    private void logToogle() {
        if (element != null) {
            if (params != null && params.length != 0) {
                Object[] newParams = new Object[params.length + 1];
                newParams[0] = isToggled;
                int i = 1;
                for (Object o : params) {
                    newParams[i] = o;
                    i++;
                }
                Log_User.logToggle(element, newParams);
            } else {
                Object[] stateParams = new Object[1];
                stateParams[0] = isToggled;
                Log_User.logToggle(element, stateParams);
            }
        }
    }

    /**
     * Strips an existing on or off suffix so repeated calls do not stack them, then appends the
     * current one; does nothing while there is no content description.
     */
    private void setSufixContentDescriptor(boolean isON) {
        if (getContentDescription() != null) {
            String value = getContentDescription().toString();
            if (value.endsWith("_" + getON())) {
                value = value.substring(0, value.length() - 3);
            } else if (value.endsWith("_" + getOFF())) {
                value = value.substring(0, value.length() - 4);
            }
            if (isON) {
                setContentDescription(value + "_" + getON());
            } else {
                setContentDescription(value + "_" + getOFF());
            }
        }
    }

    /**
     * Loaded lazily on first use and cached for later calls.
     */
    private String getON() {
        if (ON == null) {
            ON = CommonsCore.getResourceString(getContext(), R.string.on);
        }
        return ON;
    }

    private String getOFF() {
        if (OFF == null) {
            OFF = CommonsCore.getResourceString(getContext(), R.string.off);
        }
        return OFF;
    }

    public boolean isToggled() {
        return isToggled;
    }

    /**
     * Does nothing when the value is unchanged, so the listener only fires on a real change.
     */
    public void setToggled(boolean activated) {
        if (activated != isToggled) {
            this.isToggled = activated;
            setState();
        }
    }

    public void setToggledWithoutAnimation(boolean activated, boolean withListener) {
        if (activated != isToggled) {
            this.isToggled = activated;
            setStateWithoutAnimation(withListener);
        }
    }

    public void setToggled(boolean activated, boolean withListener) {
        if (activated != isToggled) {
            this.isToggled = activated;
            setState(withListener);
        }
    }

    /**
     * Disabled draws at 45% opacity and clears the click handler; enabling puts back the toggle
     * handler, replacing any handler set by setOnClick or the toast form of disableToggle.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        layout.setAlpha(enabled ? 1 : 0.45f);
        if (enabled) {
            enableToggle();
        } else {
            disableToggle();
        }
    }

    /**
     * Sets the state without comparing it to the old one and without calling the listener; the
     * slide runs with whatever duration its animator last had.
     */
    public void initToggled(boolean toggled) {
        this.isToggled = toggled;
        if (isToggled) {
            objectRight.start();
            crossfadeViews(backgroundOff, backgroundOn, 0);
            setSufixContentDescriptor(true);
        } else {
            crossfadeViews(backgroundOn, backgroundOff, 0);
            objectLeft.start();
            setSufixContentDescriptor(false);
        }
    }

    /**
     * Flips the state and notifies through setState, but unlike onClick it does not log.
     */
    public void toggle() {
        if (!isEnabled()) {
            return;
        }
        this.isToggled = !isToggled;
        setState();
    }

    public static interface OnButtonToggledListener {
        void OnButtonToggled(ToggleButtonAnimation button, boolean isToggled);
    }

}
