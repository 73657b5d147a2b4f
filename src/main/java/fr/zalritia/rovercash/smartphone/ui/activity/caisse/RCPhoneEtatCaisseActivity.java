package fr.zalritia.rovercash.smartphone.ui.activity.caisse;

import android.content.Intent;

import fr.zalritia.commons.activities.caisse.activity.OperationCaisseActivity;
import fr.zalritia.commons.ui.RCFragmentActivity;

/**
 * Phone host of the shared till state screen, opened while the terminal is open.
 */
public class RCPhoneEtatCaisseActivity extends RCFragmentActivity {

    private final OperationCaisseActivity operationCaisseActivity = OperationCaisseActivity.get(this);

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, like the register screen, so the totals are current.
        setContentView(operationCaisseActivity.getContentLayout(getLayoutInflater(), null));
        operationCaisseActivity.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        operationCaisseActivity.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        operationCaisseActivity.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean executeOnBackPressed() {
        if (!operationCaisseActivity.onBackPressed()) {
            finish();
        }
        return true;
    }
}
