package fr.zalritia.commons.activities.encaissement.paymentPopup.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

/**
 * Content of the cash payment popup: the back key pressed while typing the amount received (the
 * keyboard is closing) takes the typed amount into account.
 */
public class EspecesLayout extends LinearLayout {

    private Runnable onBackPressed;

    public EspecesLayout(Context context) {
        super(context);
    }

    public EspecesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBackPressed(Runnable onBackPressed) {
        this.onBackPressed = onBackPressed;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onBackPressed != null) {
            onBackPressed.run();
        }
        return super.dispatchKeyEventPreIme(event);
    }
}
