/*
 * Shows and hides the soft keyboard through InputMethodManager, retries showing it on the main
 * looper, detects the keyboard closing from layout changes, and tells whether an editor action
 * counts as an Enter press. Views passed to showKeyboard are remembered weakly in a shared static
 * list. hideKeyboard(Activity) hides the keyboard for each of them and then empties the list, so
 * showing on one view and hiding from an activity pair up through that list. The keyboard-closing
 * detector stays attached to the root view's tree observer until remove is called.
 */
package fr.zalritia.commons.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KeyboardUtils {

    /**
     * Views the keyboard was shown for; the references are weak so a tracked view can still be
     * collected, after which get() returns null.
     */
    private static List<WeakReference> focusView = new ArrayList<>();

    /**
     * Any exception, for example from a null context or view, is swallowed, so the call then
     * simply does nothing.
     */
    public static void hideKeyboard(Context ctx, View view) {
        try {
            InputMethodManager inputManager = (InputMethodManager) ctx
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        catch (Exception e) {
        }
    }

    public static void hideKeyboardGlobal(Activity ctx) {
        InputMethodManager inputManager = (InputMethodManager) ctx
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        View v = ctx.getCurrentFocus();
        // When nothing has focus, the window's decor view supplies the window token.
        inputManager.hideSoftInputFromWindow((null == v ? ctx.getWindow().getDecorView() : v)
                .getWindowToken(), 0);
    }

    /**
     * Runs 5 ms later on the main looper, so it acts on whatever has focus at that moment; with
     * nothing focused it does nothing.
     */
    public static void hideKeyboardAll(final Activity activity) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (activity.getCurrentFocus() != null) {
                    inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }, 5);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
        // A reference whose view was collected yields null, and the resulting NullPointerException
        // is caught so the loop goes on to the next view.
        for (WeakReference w : focusView) {
            try {
                inputManager.hideSoftInputFromWindow(((View) w.get()).getWindowToken(), 0);
            }
            catch (NullPointerException npe) {

            }
        }
        // The list is replaced rather than cleared, so every tracked view is forgotten after one
        // hide.
        focusView = new ArrayList<>();
    }

    /**
     * Registers the view at most once, comparing by identity, then returns whether the input
     * method accepted the show request; it also returns false when no InputMethodManager is
     * available.
     */
    public static boolean showKeyboard(Context ctx, final View view) {
        boolean found = false;
        for (WeakReference r : focusView) {
            if (r.get() == view) {
                found = true;
                break;
            }
        }
        if (!found) {
            focusView.add(new WeakReference(view));
        }

        InputMethodManager inputManager = (InputMethodManager) ctx
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            return inputManager.showSoftInput(view, 0);
        } else {
            return false;
        }

    }

    /**
     * Vérifie à intervales régulière si le clavier a bien été affiché, et retente si besoin.
     */
    public static void showKeyboardAsync(final Context ctx, final View view) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            final Context context = ctx;
            int nbRetry = 0;
            int delay = 25;

            @Override
            public void run() {
                view.requestFocus();
                execute();
            }

            private void execute() {
                if (!showKeyboard(context, view)) {
                    if (nbRetry < 10) {
                        System.err.println("RETRY");
                        nbRetry++;
                        // delay is doubled before it is used, so retries come 50, 100, 200 ms and
                        // so on after the previous try; after 10 failed retries, the last waiting
                        // 25600 ms, it stops silently. Reposting this reruns run, so focus is
                        // requested again on each attempt.
                        handler.postDelayed(this, delay += delay);
                    }
                }
            }
        }, 5);
    }

    public static class CheckKeyboardHides {
        private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
        /**
         * Starts at the largest int so the first layout only records a height and never fires the
         * listener.
         */
        private int lastHeight = Integer.MAX_VALUE;
        private EditText editText;

        public interface OnKeyboardHidesListener {
            void onKeyboardHides();
        }

        private CheckKeyboardHides(final EditText editText, final OnKeyboardHidesListener onKeyboardHidesListener) {
            this.editText = editText;
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Layouts that happen while the field lacks focus return early and leave
                    // lastHeight unchanged.
                    if (!editText.hasFocus()) {
                        return;
                    }

                    Rect r = new Rect();
                    editText.getRootView().getWindowVisibleDisplayFrame(r);
                    // r will be populated with the coordinates of your view that area still visible
                    int visibleHeight = r.height();
                    // A visible frame taller than at the previous focused layout is read as the
                    // keyboard closing; for example, a frame going from 900 to 1600 px fires the
                    // listener once.
                    if (visibleHeight > lastHeight) {
                        onKeyboardHidesListener.onKeyboardHides();
                    }
                    lastHeight = visibleHeight;
                }
            };
            editText.getRootView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }

        /**
         * Must be called to detach the listener from the root view's observer; otherwise it stays
         * registered.
         */
        public void remove() {
            if (editText == null) {
                return;
            }
            editText.getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    public static CheckKeyboardHides setOnKeyboardHidesListener(EditText editText, CheckKeyboardHides.OnKeyboardHidesListener listener) {
        return new CheckKeyboardHides(editText, listener);
    }

    public static boolean pressedEnter(int actionId, KeyEvent event) {
        // IME_ACTION_DONE counts even with a null event; otherwise only a key-down of Enter or
        // numpad Enter counts, so the matching key-up is not reported a second time.
        return (actionId == EditorInfo.IME_ACTION_DONE || pressedEnterPhysical(event));
    }

    public static boolean pressedEnterPhysical(KeyEvent event) {
        return (event != null
                && event.getAction() == KeyEvent.ACTION_DOWN
                && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER));
    }

    /**
     * Determine si le clavier qui est déclanché est un clavier virtuel ou physique.
     */
    public static boolean isSoftKeyboard(int inputType) {
        // bit 2 : saisie par clavier virtuel
        return (inputType & 2) == 2;
    }
}
