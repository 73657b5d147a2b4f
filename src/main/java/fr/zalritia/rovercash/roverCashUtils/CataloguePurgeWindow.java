package fr.zalritia.rovercash.roverCashUtils;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.LMBPurgeTask;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;

/**
 * Purge of the catalogue ordered by the back office (message 11): its "delete" extra is the
 * order's full_delete value, 1 for a full purge (categories and brands too). The purge asks the
 * back office for the catalogue again, then the application restarts.
 */
public class CataloguePurgeWindow extends RCFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText(R.string.purge_catalogue_en_cours);
        FrameLayout frame = new FrameLayout(this);
        frame.addView(message);
        setContentView(frame);
        boolean fullDelete = getIntent().getIntExtra("delete", 0) == 1;
        new LMBPurgeTask(RoverCashProfile.getActiveProfile(), fullDelete, new LMBPurgeTask.OnCataloguePurgeTaskListener() {
            @Override
            public void onPurgeBegin() {
            }

            @Override
            public void onPurgeEnded() {
                CommonsCore.restartApp(CataloguePurgeWindow.this);
            }
        }).execute();
    }

    @Override
    protected boolean executeOnBackPressed() {
        // The purge runs to its end.
        return true;
    }
}
