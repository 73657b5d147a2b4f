package fr.zalritia.commons.maintenance;

import android.app.Activity;
import android.view.View;

/**
 * A tool of the maintenance menu (TestMenuActivity): the menu shows its view in place of the list
 * until back is pressed.
 */
public abstract class TestWindow {

    protected Activity activity;

    public TestWindow(Activity activity) {
        this.activity = activity;
    }

    public abstract View getView();
}
