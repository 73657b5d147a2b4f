/*
 * Reloads a document from the id and class carried by the launching intent. It then shows, inside
 * a single fragment zone, a list of print options that the subclass supplies. Picking the receipt
 * or till-ticket option replaces the zone's content with the matching fragment, and those
 * fragments call onBack to bring the option list back. The fragment manager and the options
 * fragment are assigned only once the asynchronous document load has finished, so option clicks
 * and onBack depend on that load having completed.
 */
package fr.zalritia.commons.popup.print;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.RCPopupActivity;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.PrintTicketRecuFragment;
import fr.zalritia.commons.utils.DocActionUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.document.LMDocument;

import java.util.List;

public abstract class PrintTicketPopupActivity extends RCPopupActivity implements PrintTicketPrintingFragment.OnBackListener {

    private static final String ID_DOCUMENT = "id_document";
    private static final String CLASS_DOCUMENT = "class_document";

    /**
     * The document travels as its key plus its Class, which is Serializable. The activity class to
     * launch is looked up through ActivityBridge, so the concrete subclass is chosen there.
     */
    public static void open(Activity activity, LMDocument doc) {
        Intent popupIntent = new Intent(activity, ActivityBridge.getInstance().getPrintTicketPopupActivity());
        popupIntent.putExtra(ID_DOCUMENT, doc.getKeyValue());
        popupIntent.putExtra(CLASS_DOCUMENT, doc.getClass());
        activity.startActivity(popupIntent);
    }

    protected ViewGroup fragmentZone;
    private PrintTicketOptionsFragment printTicketOptionsFragment;
    private PrintTicketPrintingFragment printTicketPrintingFragment;
    private PrintTicketRecuFragment printTicketRecuFragment;
    protected FragmentManager fragmentManager;
    protected LMDocument document;

    /**
     * Subclasses may supply another layout, but it needs a view with id fragment_zone, which
     * onCreate looks up and every fragment transaction targets.
     */
    protected Integer getLayoutId() {
        return R.layout.layout_print_ticket_popup;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        fragmentZone = findViewById(R.id.fragment_zone);
        loadDocument();
    }

    private void loadDocument() {
        // The HUD is dismissed only in the innermost callback, after the options fragment is in
        // place.
        LMBSVProgressHUD loading = new LMBSVProgressHUD(this).showInView(500);
        Bundle bundle = getIntent().getExtras();
        Class clazz = (Class) bundle.getSerializable(CLASS_DOCUMENT);
        // The document is re-read from the database rather than passed through the intent. This
        // instance is the one the option listeners hand to the receipt and ticket fragments, while
        // the options fragment gets the one returned by the loading callback.
        document = (LMDocument) UIFront.getById(new LMBSimpleSelectById(clazz, bundle.getLong(ID_DOCUMENT)));
        DocActionUtils.loadDocument(this, document, new DocActionUtils.OnDocumentLoading() {
            @Override
            public void onDocumentLoaded(LMDocument doc) {
                LMDocument.initClientDoc(doc, new Runnable() {
                    @Override
                    public void run() {
                        // The fragment transaction and the HUD dismissal are posted to the UI
                        // thread, whatever thread initClientDoc runs its callback on.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragmentManager = getSupportFragmentManager();
                                printTicketOptionsFragment = new PrintTicketOptionsFragment(doc, getLstOptionPrint());
                                fragmentManager.beginTransaction().replace(R.id.fragment_zone, printTicketOptionsFragment).commit();
                                loading.dismiss();
                            }
                        });
                    }
                });
            }
        });
    }

    protected OptionPrint getOptionRecu() {
        return new OptionPrint(getLayoutInflater(),
                ContextCompat.getDrawable(this, R.drawable.dollar_coin),
                CommonsCore.getResourceString(this, R.string.recu_de_paiement),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both printing fragments are created lazily on the first click and reused
                        // afterwards, so going back to the list and picking the same option shows
                        // the same instance again.
                        if (printTicketRecuFragment == null) {
                            printTicketRecuFragment = new PrintTicketRecuFragment(document);
                        }
                        fragmentManager.beginTransaction().replace(R.id.fragment_zone, printTicketRecuFragment).commit();
                    }
                });
    }

    protected OptionPrint getOptionTicket() {
        return new OptionPrint(getLayoutInflater(),
                ContextCompat.getDrawable(this, R.drawable.printing),
                CommonsCore.getResourceString(this, R.string.ticket_de_caisse),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log_User.logClick(Log_User.Element.PUPUP_IMPRESSION_TICKET_DE_CAISSE);
                        if (printTicketPrintingFragment == null) {
                            printTicketPrintingFragment = new PrintTicketPrintingFragment(document);
                        }
                        fragmentManager.beginTransaction().replace(R.id.fragment_zone, printTicketPrintingFragment).commit();
                    }
                });
    }

    /**
     * Decides which options appear and in what order; the list is passed to the options fragment
     * once the document has loaded.
     */
    protected abstract List<OptionPrint> getLstOptionPrint();

    //Rappelé par les fragments lorsqu'on clique sur le bouton retour :
    //on revient à l'écran de choix des options d'impression.
    @Override
    public void onBack() {
        fragmentManager.beginTransaction().replace(R.id.fragment_zone, printTicketOptionsFragment).commit();
        // The cast assumes fragmentZone's parent is a ConstraintLayout. The height is set back to
        // WRAP_CONTENT so the option list is sized by its own content.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) fragmentZone.getLayoutParams();
        params.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        fragmentZone.setLayoutParams(params);
    }

}
