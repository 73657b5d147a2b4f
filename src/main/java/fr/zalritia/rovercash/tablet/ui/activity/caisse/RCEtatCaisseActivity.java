/*
 * Hosts the shared till state screen inside the tablet frame. getContentLayout obtains the
 * OperationCaisseActivity and keeps it in a field, and the lifecycle calls, activity results and
 * back key are forwarded to it. The activity closes itself only when the shared screen reports
 * that back had nothing left to go back to.
 */
package fr.zalritia.rovercash.tablet.ui.activity.caisse;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.activities.caisse.activity.OperationCaisseActivity;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.LMBTabletActivity;

/**
 * Tablet host of the shared till state screen, opened while the terminal is open: synthesis,
 * deposits, withdrawals, control and closing.
 */
public class RCEtatCaisseActivity extends LMBTabletActivity {

    /**
     * Null until getContentLayout runs, which is why resume and pause test it.
     */
    private OperationCaisseActivity operationCaisseActivity;

    @Override
    public String getPageTitle() {
        return String.valueOf(R.string.operations_de_caisse);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        // Obtained through OperationCaisseActivity.get and kept, so the later forwards reach the
        // same screen that built the layout.
        operationCaisseActivity = OperationCaisseActivity.get(this);
        return operationCaisseActivity.getContentLayout(inflater, container);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check lets resume or pause arrive before the layout has been built without
        // anything being forwarded.
        if (operationCaisseActivity != null) operationCaisseActivity.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (operationCaisseActivity != null) operationCaisseActivity.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        operationCaisseActivity.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean executeOnBackPressed() {
        // The screen closes once the shared screen has no previous window left.
        if (!operationCaisseActivity.onBackPressed()) {
            finish();
        }
        return true;
    }
}
