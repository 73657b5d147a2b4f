package fr.zalritia.commons.activities;

import android.os.Bundle;

import fr.zalritia.commons.ui.RCFragmentActivity;

/**
 * Activity shown as a popup above the screen that opened it: a touch outside does not close it,
 * only its own buttons or back do.
 */
public abstract class RCPopupActivity extends RCFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);
    }
}
