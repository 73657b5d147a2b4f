/*
 * Catches the back key before the input method sees it, so the action given to setOnBackPressed
 * runs even while the soft keyboard is open.
 */
package fr.zalritia.commons.ui.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

/** The connection page's layout: a back key pressed while typing (before the keyboard takes it) runs onBackPressed. */
public class ConnexionLayout extends LinearLayout {

    private Runnable onBackPressed;

    public ConnexionLayout(Context context) {
        this(context, null);
    }

    public ConnexionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBackPressed(Runnable onBackPressed) {
        this.onBackPressed = onBackPressed;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Only the key's release runs the action, so one press runs it once; with no action set,
        // nothing runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onBackPressed != null) {
            onBackPressed.run();
        }
        // The key is not consumed here: it still reaches the keyboard and the window.
        return super.dispatchKeyEventPreIme(event);
    }
}
