package fr.zalritia.commons.graphics.searchComponants;

import android.view.KeyEvent;

/** Receives a key before the keyboard does; true keeps it from the keyboard. */
public interface OnKeyPreIme {
    boolean onKeyPreIme(int keyCode, KeyEvent event);
}
