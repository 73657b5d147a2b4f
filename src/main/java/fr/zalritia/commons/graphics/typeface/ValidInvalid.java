package fr.zalritia.commons.graphics.typeface;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import fr.zalritia.commons.R;

/** A mark telling whether something is right: a green check, or a red padlock. */
public class ValidInvalid extends AppCompatImageView {

    public ValidInvalid(Context context) {
        this(context, null);
    }

    public ValidInvalid(Context context, AttributeSet attrs) {
        super(context, attrs);
        setValid(false);
    }

    public void setValid(boolean valid) {
        setImageResource(valid ? R.drawable.security_ok_full : R.drawable.security_echec_full);
    }
}
