package fr.zalritia.rovercash.tablet.ui.activity.clickAndCollect;

import android.widget.LinearLayout;

/**
 * Detail of a document (an order received, a document before sale): print and resend.
 */
public class DetailDocActivity extends GestionDocumentAbstractActivity {

    @Override
    protected void addActions(LinearLayout actions) {
    }
}
