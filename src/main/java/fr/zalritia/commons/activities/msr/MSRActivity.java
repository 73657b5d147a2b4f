/*
 * Shows a waiting screen while a magnetic stripe reader sends card data as key events. The
 * characters go into two buffers and are handed to a listener when "=" arrives. start stores the
 * listener in a static field and launches the activity. onMsrRead clears that field before calling
 * it, and onDestroy clears it too, so each start delivers at most one result.
 */
package fr.zalritia.commons.activities.msr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.msr.MSRManager;
import fr.zalritia.tpe.utils.Utils;

public class MSRActivity extends Activity {

    private static MSRManager.ReaderListener listener;

    public static String SKIP_REFRESH_ONRESUME = "SKIP_REFRESH_ONRESUME";

    public static void start(Activity parent, MSRManager.ReaderListener listener) {
        // When the reader is inactive, nothing is stored and no screen opens.
        if (!MSRManager.isActive())
            return;
        // Marks the calling activity's own intent before launching.
        parent.getIntent().putExtra(SKIP_REFRESH_ONRESUME, true);
        Log_Dev.msr.i(MSRManager.class, "start");
        MSRActivity.listener = listener;
        parent.startActivity(new Intent(parent, MSRActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lmb_svprogresshud);
        ((TextView) findViewById(R.id.waitloadingtextview)).setText(CommonsCore.getResourceString(this, R.string.inserez_carte));
    }

    private String msrValue = "";

    private String msrValue2 = "";

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first buffer collects each key's display label and the second collects its Unicode
        // character. Each buffer keeps only the last 19 characters, so a 20th character drops the
        // oldest one.
        String next = String.valueOf(event.getDisplayLabel());
        // The "=" terminator is never appended. If both readings of one key are "=", the second
        // onMsrRead call finds the listener already cleared and only logs a warning.
        if (next.equals("=")) {
            onMsrRead();
        } else {
            msrValue = msrValue + next;
            while (msrValue.length() > 19)
                msrValue = msrValue.substring(1);
        }

        next = String.valueOf((char) event.getUnicodeChar());
        if (next.equals("=")) {
            onMsrRead();
        } else {
            msrValue2 = msrValue2 + next;
            while (msrValue2.length() > 19)
                msrValue2 = msrValue2.substring(1);
        }

        return super.onKeyDown(keyCode, event);
    }

    private void onMsrRead() {
        if (listener != null) {
            Log_Dev.msr.i(MSRManager.class, "onMsrRead");
            // The listener is cleared before it is invoked so the result is delivered only once.
            MSRManager.ReaderListener tmp = listener;
            listener = null;
            tmp.onMSRRead(msrValue, msrValue2);
            finish();
        } else {
            Log_Dev.msr.w(MSRActivity.class, "onMsrRead", "while listener is null\n" + Utils.getLogStack());
        }
    }

    /**
     * Closes the screen without calling the listener; onDestroy then clears it.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        if (listener != null) {
            Log_Dev.msr.i(MSRManager.class, "stop");
            listener = null;
        }
        super.onDestroy();
    }
}
