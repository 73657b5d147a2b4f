/*
 * Hosts an inventory detail screen inside the tablet activity shell by handing layout, barcode
 * results and back presses to an InventaireDetailActivity helper. The helper is built in
 * getContentLayout with a camera listener that starts a barcode scan, so onActivityResult and
 * executeOnBackPressed depend on getContentLayout having run first.
 */
package fr.zalritia.rovercash.tablet.ui.activity.inventaire;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.activities.inventaire.InventaireDetailActivity;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.LMBTabletActivity;

public class RCInventaireDetailActivity extends LMBTabletActivity {

    private InventaireDetailActivity inventairesDetailActivity;
    private final View.OnClickListener cameraListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestBarcodeScan();
        }
    };

    public RCInventaireDetailActivity() {
        super();
    }

    @Override
    protected Class getPreviousClassActivity() {
        return null;
    }

    @Override
    public String getPageTitle() {
        return String.valueOf(R.string.titre_inventaire);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup parent) {
        hideMenuButton();
        setBackActionIsBack();
        // The helper is kept in a field because later scan results and back presses must reach
        // this same instance.
        inventairesDetailActivity = new InventaireDetailActivity(this, cameraListener);
        return inventairesDetailActivity.getContentLayout(inflater, parent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // code de requête du scanner de codes-barres
            case 49374:
                // Only a successful scan with a non-null SCAN_RESULT extra reaches the helper; a
                // cancelled scan is dropped without any message.
                if (resultCode == RESULT_OK) {
                    String contents = data.getStringExtra("SCAN_RESULT");

                    if (contents != null) {
                        inventairesDetailActivity.onScanSucces(contents);
                    }
                }
                break;
            default:
                // Any other request code is left to the parent activity.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected boolean executeOnBackPressed() {
        // Back is always delegated to the helper, and true is reported to the base class in every
        // case.
        inventairesDetailActivity.onBackPressed();
        return true;
    }

}
