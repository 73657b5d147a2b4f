/*
 * Base of the screens that show one document. A caller builds an intent with getIntent, which
 * carries the document's key and type string. getContentLayout reads them back, maps the type to a
 * model class and loads the document. Then it stacks the header, the standard lines, the total and
 * a row of actions in a scrolling column. The row always starts with print and resend, and then
 * each subclass appends its own buttons through addActions. DetailDocActivity adds none, and
 * GestionLivraisonActivity adds the delivery mode.
 */
package fr.zalritia.rovercash.tablet.ui.activity.clickAndCollect;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.zalritia.commons.popup.print.PrintTicketPopupActivity;
import fr.zalritia.commons.utils.DocActionUtils;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBFacture;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.LMBTabletActivity;

/**
 * Management of one document given by its id and type in the intent (selected_doc_id,
 * selected_doc_type): its header, its lines and total, then the actions of the screen.
 */
public abstract class GestionDocumentAbstractActivity extends LMBTabletActivity {

    /**
     * Intent key for the document's type string, read back by getDocClass.
     */
    public static final String SELECTED_DOC_TYPE = "selected_doc_type";

    /**
     * Set in getContentLayout, and null if no document matches the intent; getPageTitle and the
     * subclasses read it.
     */
    protected LMDocument document;

    /** Opens the management of a document. */
    public static void startDocManagementFor(Activity activity, LMDocument doc) {
        activity.startActivity(getIntent(activity, DetailDocActivity.class, doc));
    }

    /**
     * Both extras written here must be read back by getContentLayout. The type string has to be
     * the name of a DocTypes constant, for example "cdc", which later loads an LMBCommande.
     */
    protected static Intent getIntent(Activity activity, Class<? extends GestionDocumentAbstractActivity> screen, LMDocument doc) {
        Intent intent = new Intent(activity, screen);
        intent.putExtra(DocumentUtils.SELECTED_DOC_ID, doc.getKeyValue());
        intent.putExtra(SELECTED_DOC_TYPE, doc.getDocTypeString());
        return intent;
    }

    private static Class<? extends LMDocument> getDocClass(String type) {
        // With no type in the intent, the document is looked up as a sale.
        if (type == null) return LMBVente.class;
        // valueOf needs the exact constant name, so a string that names no DocTypes constant makes
        // it throw. A constant other than cdc, blc, fac and dev falls back to LMBVente.
        switch (LMDocument.DocTypes.valueOf(type)) {
            case cdc: return LMBCommande.class;
            case blc: return LMBBlc.class;
            case fac: return LMBFacture.class;
            case dev: return LMBDevis.class;
            default: return LMBVente.class;
        }
    }

    /** Adds the screen's own actions under the document. */
    protected abstract void addActions(LinearLayout actions);

    @Override
    public String getPageTitle() {
        // Gives an empty title while the document is not loaded or was not found.
        return document != null ? document.getNiceId() : "";
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        setBackActionIsBack();
        // A missing id extra gives -1, which is passed to getById as is.
        document = UIFront.getById(getDocClass(getIntent().getStringExtra(SELECTED_DOC_TYPE)), getIntent().getLongExtra(DocumentUtils.SELECTED_DOC_ID, -1));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // With no document found, the screen holds only the "no document" text, with no actions
        // and no scroll view.
        if (document == null) {
            layout.addView(text(getString(R.string.aucun_document)));
            return layout;
        }
        layout.addView(text(document.getNiceId() + "  " + LMBDateDisplay.getDisplayableDate(document.getCreationDate())
                + "  " + document.getDisplayableStatut(this)));
        layout.addView(text(LMBClient.getDisplayableName(document.getClient())));
        // Only standard lines are listed, each as "quantity x label", for example "2 x Baguette".
        // Lines of any other kind are skipped.
        for (Object line : document.getDocLines()) {
            if (line instanceof LMBDocLineStandard) {
                LMBDocLineStandard docLine = (LMBDocLineStandard) line;
                layout.addView(text(docLine.getQuantity().toPlainString() + " x " + docLine.getLibelle()));
            }
        }
        layout.addView(text(LMBPriceDisplay.getDisplayablePriceWithDevise(document.getMontantTTC())));
        LinearLayout actions = new LinearLayout(this);
        actions.addView(button(R.string.imprimer, v -> PrintTicketPopupActivity.open(this, document)));
        actions.addView(button(R.string.renvoyer, v -> DocActionUtils.resendTicket(this, document)));
        // Called after the two shared buttons, so a subclass's actions always come after print and
        // resend in the same row.
        addActions(actions);
        layout.addView(actions);
        // The column is wrapped in a ScrollView so that a long list of lines can be scrolled.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        return scroll;
    }

    protected TextView text(String value) {
        TextView text = new TextView(this);
        text.setText(value);
        // The padding values are pixels, because setPadding does not convert units.
        text.setPadding(16, 8, 16, 8);
        return text;
    }

    protected Button button(int label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        return button;
    }

    @Override
    protected boolean executeOnBackPressed() {
        finish();
        return true;
    }
}
