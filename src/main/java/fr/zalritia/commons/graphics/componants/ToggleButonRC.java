/*
 * A LinearLayout that inflates a toggle switch with an optional label. It reads the initial label
 * and state from the ToggleButonRC XML attributes. A tap anywhere on the layout flips the switch.
 * The state lives in the inner ToggleButtonAnimation: the methods forward to it, and the state
 * setters make no call when the state already matches. disable first removes the layout's click
 * listener, then disables the toggle itself.
 */
package fr.zalritia.commons.graphics.componants;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.animation.ToggleButtonAnimation;
import fr.zalritia.core.logger.Log_User;

/**
 * Un bouton avec un switch avec toutes les disgressions...
 *
 */
public class ToggleButonRC extends LinearLayout {


    private ToggleButtonAnimation toggle;
    private TextView textView;
    /**
     * Holds only the text read from XML; the setText methods update the TextView but not this
     * field.
     */
    String text;

    public ToggleButonRC(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this layout puts the inflated children inside it, which is what lets the
        // findViewById calls below find them.
        inflater.inflate(R.layout.toggle_button_rc, this, true);

        toggle = findViewById(R.id.toggle_button);
        textView = findViewById(R.id.toggle_text);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ToggleButonRC, 0, 0);
        boolean value = false;
        // The finally block makes sure the TypedArray is recycled even when reading an attribute
        // throws.
        try {
            text = typedArray.getString(R.styleable.ToggleButonRC_text);
            value = typedArray.getBoolean(R.styleable.ToggleButonRC_value, false);
        } finally {
            typedArray.recycle();
        }

        // The label is made visible only for non-empty text; otherwise it keeps the visibility set
        // in the layout.
        if (text != null && !text.isEmpty()){
            textView.setVisibility(VISIBLE);
            textView.setText(text);
        }

        toggle.setToggled(value);
        // Until setOnToggleListener is called, toggling reaches a listener that does nothing.
        toggle.setOnToggledListener(dummyToggleListener);

        ToggleButonRC.this.setOnClickListener(clickListener);
    }

    public void setText(String txt){
        textView.setText(txt);
    }

    public void setText(int resId){
        textView.setText(resId);
    }

    public void disable(Activity currentActivity, String reason){
        ToggleButonRC.this.setOnClickListener(null);
        toggle.disableToggle(currentActivity, reason);
    }

    public void setToggle(boolean value){
        // For example, setToggle(true) on a switch already on makes no call to the toggle.
        if (this.isToggle() != value){
            toggle.setToggled(value);
        }
    }

    public void setToggleWithoutAnimation(boolean value){
        // Defaults withAction to true.
        setToggleWithoutAnimation(value, true);
    }

    public void setToggleWithoutAnimation(boolean value, boolean withAction){
        if (this.isToggle() != value){
            toggle.setToggledWithoutAnimation(value, withAction);
        }
    }

    public void setAction(Log_User.Element element, Object ... args){
        toggle.setAction(element, args);
    }

    public ToggleButtonAnimation getToggle() {
        return toggle;
    }

    public boolean isToggle() {
        return toggle.isToggled();
    }

    public void setOnToggleListener(ToggleButtonAnimation.OnButtonToggledListener listener){
        toggle.setOnToggledListener(listener);
    }

    /**
     * Sets the logged element before the listener, the same as setAction with no extra arguments.
     */
    public void setOnToggleListener(ToggleButtonAnimation.OnButtonToggledListener listener, Log_User.Element element){
        toggle.setAction(element);
        toggle.setOnToggledListener(listener);
    }

    private ToggleButtonAnimation.OnButtonToggledListener dummyToggleListener = new ToggleButtonAnimation.OnButtonToggledListener() {
        @Override
        public void OnButtonToggled(ToggleButtonAnimation toggleAnim, boolean bOn) {

        }
    };

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            toggle.toggle();
        }
    };

}
