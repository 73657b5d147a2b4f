/*
 * Activity that logs its saved state and finishes immediately in onCreate, so no screen is shown.
 */
package fr.zalritia.tpe;

import android.app.Activity;
import android.os.Bundle;

import fr.zalritia.tpe.utils.logging.Log_Dev;

public class UsbActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log_Dev.i(UsbActivity.this.getClass(), "onCreate", "" + savedInstanceState);
        super.onCreate(savedInstanceState);
        finish();
    }
}
