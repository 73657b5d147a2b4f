/*
 * Shows a short confirmation message as a centred custom Toast. After a delay, 700 ms by default,
 * it runs the end callback set through setOnEnd and cancels the toast. If the activity is already
 * finishing, no toast is shown and the callback runs at once. The callback is optional; with none
 * set, only the toast appears.
 */
package fr.zalritia.commons.popup;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.activities.encaissement.displayDatas.Encaissement;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.DisplayUtils;

public class ValidationPopup implements Encaissement.PopupDocValidated {

    private final Activity context;
    private final String msg;
    /**
     * Milliseconds before the end step runs: 700 with the two-argument constructor.
     */
    private final int delay;
    /**
     * Read only when the end step runs, so setOnEnd may be called after show() as long as it comes
     * before the delay ends.
     */
    private Runnable callback;

    public ValidationPopup(Activity context, String msg){
        this(context, msg, 700);
    }

    public ValidationPopup(Activity context, String msg, int displayTime){
        this.context = context;
        this.msg = msg;
        this.delay = displayTime;
    }

    @Override
    public void show() {
        Log_Dev.popup.i(ValidationPopup.class, "show", "Affichage validation popup");

        // A finishing activity gets no toast, but the callback still runs so the caller's flow
        // continues.
        if(context.isFinishing()){
            if(callback != null){
                callback.run();
            }
            return;
        }

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        LinearLayout v_layout = (LinearLayout) inflater.inflate(R.layout.doc_validated_toast, null, false);

        TextView message = (TextView) v_layout.findViewById(R.id.message);
        message.setText(msg);
        // Colours the message with the colour resource RCCommons.getColor() returns.
        message.setTextColor(ContextCompat.getColor(context, RCCommons.getColor()));

        Toast toast = new Toast(context);
        toast.setView(v_layout);
        // LENGTH_SHORT caps how long the toast lasts; the end step's cancel() hides it sooner when
        // the delay is shorter.
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        // The end step, built with the delay. In call(), the callback runs first and the toast is
        // cancelled after it.
        new DisplayUtils.Callback(delay) {
            @Override
            public void call() {
                Log_Dev.general.i(ValidationPopup.class, "show#call", "consume callback : "+(ValidationPopup.this.callback!=null));
                if(ValidationPopup.this.callback != null){
                    ValidationPopup.this.callback.run();
                }
                if(!ValidationPopup.this.context.isFinishing() || !ValidationPopup.this.context.isDestroyed())
                    toast.cancel();
            }
        };
    }

    @Override
    public void setOnEnd(Runnable callback) {
        this.callback = callback;
    }

}
