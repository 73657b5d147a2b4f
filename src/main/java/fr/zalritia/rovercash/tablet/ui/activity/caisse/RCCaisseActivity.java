/*
 * Hosts the shared cash register screen inside the tablet frame. A Caisse.CaisseActivity is built
 * with the activity and kept for its whole life. The frame's layout, the resume, pause and
 * activity results, and the back key are all forwarded to it. In return, the shared screen drives
 * the frame's back button and reaches this activity through getParentActivity.
 */
package fr.zalritia.rovercash.tablet.ui.activity.caisse;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.activities.caisse.activity.Caisse;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.LMBTabletActivity;

/**
 * Tablet host of the shared cash register screen (opening of the till and its operations).
 */
public class RCCaisseActivity extends LMBTabletActivity {

    /**
     * Built when the activity is constructed, so it exists before getContentLayout and every
     * lifecycle forward. The listener shows or hides the frame's back button whenever the shared
     * screen asks.
     */
    private final Caisse.CaisseActivity caisseActivity = new Caisse.CaisseActivity(new Caisse.CaisseActivity.OnChangeScreenBackButtonListener() {
        @Override
        public void onChangeScreenBackButton(boolean visible) {
            if (visible) {
                showBackButton();
            } else {
                hideBackButton();
            }
        }
    }) {
        // Gives the shared screen this activity as its parent, so it works on the tablet frame and
        // not on an activity of its own.
        @Override
        public RCFragmentActivity getParentActivity() {
            return RCCaisseActivity.this;
        }
    };

    @Override
    public String getPageTitle() {
        return String.valueOf(R.string.operations_de_caisse);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        return caisseActivity.getContentLayout(inflater, container);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded after super.onResume, so the shared screen resumes once the frame has resumed;
        // onPause below keeps the same order.
        caisseActivity.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        caisseActivity.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        caisseActivity.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean executeOnBackPressed() {
        // The shared screen decides what back does, and true tells the frame the key is handled,
        // so this activity does not finish here.
        caisseActivity.onBackPressed();
        return true;
    }
}
