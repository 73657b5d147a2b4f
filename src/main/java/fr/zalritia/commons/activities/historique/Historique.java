package fr.zalritia.commons.activities.historique;

import android.app.Activity;
import android.content.Intent;

import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.model.document.LMDocument;

/**
 * Opens the app's history screen (ActivityBridge), for the sales or in assistance mode where a
 * sale can be sent again to the back office.
 */
public class Historique {

    public static final String MODE_ASSISTANCE = "mode_assistance";
    public static final String SELECTED_DOC_TYPE = "selected_doc_type";

    public static void open(Activity activity, LMDocument.DocTypes docType) {
        Intent intent = new Intent(activity, ActivityBridge.getInstance().getHistoriqueActivity());
        intent.putExtra(SELECTED_DOC_TYPE, docType.name());
        activity.startActivity(intent);
    }

    public static void openVenteAssistance(Activity activity) {
        Intent intent = new Intent(activity, ActivityBridge.getInstance().getHistoriqueActivity());
        intent.putExtra(SELECTED_DOC_TYPE, LMDocument.DocTypes.tic.name());
        intent.putExtra(MODE_ASSISTANCE, true);
        activity.startActivity(intent);
    }
}
