/*
 * Shows the payment fragment for the document currently held by DocHolder and closes with
 * VALIDATE_REGLEMENT_CODE once payment is settled. Every data change, whether from the fragment, a
 * child payment popup's result or a resume, refreshes the fragment and then recomputes which
 * buttons are visible. The popup ends in four ways: the validate button (which saves the document
 * first), the fragment's own validation, automatic closing when the document is paid and the
 * auto-validate setting is on, and back or the close cross. All four report the same result code.
 */
package fr.zalritia.commons.activities.encaissement.paymentPopup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.RCPopupActivity;
import fr.zalritia.commons.activities.encaissement.displayDatas.Encaissement;
import fr.zalritia.commons.activities.encaissement.displayDatas.EncaissementReglementFragment;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.popup.payments.PaymentAddedListener;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.document.LMDocument;

import java.util.Map;

public class PopupEncaissement extends RCPopupActivity {
    /**
     * Boolean extra; when true, the close cross stays visible even after payments have been added.
     */
    public static final String FORCE_CLOSE = "force_close";
    /**
     * Boolean extra choosing whether the fragment works toward closing the document (CLOTURATION)
     * or plain validation (VALIDATION, the default).
     */
    public static final String CLOTURATION_INTENT = "cloturation_intent";
    public static final int VALIDATE_REGLEMENT_CODE = 778;

    public static void open(Activity act, int requestCode) {
        // A primitive boolean cannot be null, so this resolves to the Map overload and opens the
        // popup with no extras.
        open(act, requestCode, null);
    }

    public static void open(Activity act, int requestCode, boolean forceClose){
        Intent intent = new Intent(act, PopupEncaissement.class);
        intent.putExtra(FORCE_CLOSE, forceClose);
        act.startActivityForResult(intent, requestCode);
    }

    public static void open(Activity act, int requestCode, Map<String, String> intentExtras){
        Intent intent = new Intent(act, PopupEncaissement.class);
        if(intentExtras != null){
            for(String key : intentExtras.keySet()) {
                // Every entry becomes a String extra.
                intent.putExtra(key, intentExtras.get(key));
            }
        }
        act.startActivityForResult(intent, requestCode);
    }

    private PaymentAddedListener onPaymentAddedListener;
    private View cross;
    private View validate;
    private EncaissementReglementFragment fragmentReglement;
    private LMDocument document;
    /**
     * Refreshes the fragment first so refreshContent decides button visibility from its updated
     * state.
     */
    private OnDataRefresh onDataRefresh = new OnDataRefresh() {
        @Override
        public void onDataRefresh(LMBRefreshData refreshData) {
            fragmentReglement.refresh();
            refreshContent();
        }
    };

    private EncaissementReglementFragment.ValidateDocumentListener docValidationListener = () -> {
        setResult();
        finish();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_encaissement_document);
        Intent intent = getIntent();
        // The popup works on the shared current document, not on one passed in the intent.
        document = DocHolder.getInstance().getCurrentDoc();

        cross = findViewById(R.id.img_close_popup);
        cross.setOnClickListener(v->{
            onBackPressed();
        });

        FrameLayout fragZoneReglement = findViewById(R.id.encaissement_ticket_reglement_fragment);
        EncaissementReglementFragment.DocIntention docIntention = intent.getBooleanExtra(CLOTURATION_INTENT, false) ? EncaissementReglementFragment.DocIntention.CLOTURATION : EncaissementReglementFragment.DocIntention.VALIDATION;
        onPaymentAddedListener = new Encaissement.PaymentAddedListenerFinal(onDataRefresh);
        fragmentReglement = new EncaissementReglementFragment(this, fragZoneReglement, docIntention, onDataRefresh, docValidationListener, onPaymentAddedListener);
        fragmentReglement.show();

        validate = findViewById(R.id.btn_validate_popup);
        validate.setOnClickListener(v->{
            // Saving before finishing makes sure the caller sees the stored document when it
            // handles the result.
            document.doSaveOrUpdate();
            setResult();
            finish();
        });

        refreshContent();
    }

    private void refreshContent(){
        // When the auto-validate setting is on, the popup finishes as soon as the document is
        // paid, even before the user clicks validate.
        boolean allReglementDone = document.isPaid();
        if(RoverCashVariableInstance.ENCAISSEMENT_AUTO_VALIDATE_PAYMENT.get() && allReglementDone){
            setResult();
            finish();
        }

        validate.setVisibility(allReglementDone ? View.VISIBLE : View.GONE);

        boolean forceClose = getIntent().getBooleanExtra(FORCE_CLOSE, false);
        // The cross is shown only before any payment is recorded, or when FORCE_CLOSE was passed.
        // This keeps a partly paid document from being dismissed by accident.
        cross.setVisibility(document.getReglementList().isEmpty() || forceClose ? View.VISIBLE : View.GONE);
    }
    @Override
    protected void onResume() {
        super.onResume();
        fragmentReglement.refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the payment popups are handled and passed to the payment listener here;
        // only unrecognised results go to the parent. The refresh runs in both cases.
        if(!PopupAbstractPayActivity.manageActivityResult(getActivity(), DocHolder.getInstance().getCurrentDoc(), requestCode, resultCode, data, onPaymentAddedListener)){
            super.onActivityResult(requestCode, resultCode, data);
        }
        fragmentReglement.refresh();
        refreshContent();
    }

    @Override
    protected boolean executeOnBackPressed() {
        // Back presses report the same result code as validation, so callers cannot tell the two
        // apart by that code.
        setResult();
        return false;
    }

    private void setResult(){
        setResult(VALIDATE_REGLEMENT_CODE);
    }
}
