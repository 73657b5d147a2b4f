/*
 * Reacts to the outcomes of a document validation on behalf of an activity. A short payment shows
 * an error popup; a request for a signature opens a signature popup, attaches the drawn bitmap to
 * the document and builds a new validation process with this same listener. A validated document
 * shows the end of sale on the customer display and passes through Encaissement, whose completion
 * callback returns to endClassToLaunch unless the configuration disconnects at end of sale, then
 * closes the activity.
 */
package fr.zalritia.commons.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.encaissement.displayDatas.Encaissement;
import fr.zalritia.commons.activities.phone.popup.FinishVentePopup;
import fr.zalritia.commons.afficheur.AfficheurManager;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.SignaturePopup;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.process.DocValidationProcess;

public class SimpleDocValidationListener extends DocValidationProcess.OnDocValidation {

    private Activity activity;
    private Class endClassToLaunch;

    public SimpleDocValidationListener(Activity activity, Class endClassToLaunch) {
        this.activity = activity;
        this.endClassToLaunch = endClassToLaunch;
    }

    @Override
    public void onDocTropPercu() {

    }

    @Override
    public void onDocNotPayed() {
        MessagePopupNice warn = new MessagePopupNice(CommonsCore.getResourceString(activity, R.string.paid_less_than_to_pay),
                CommonsCore.getResourceString(activity, R.string.header_popup_erreur));
        warn.show(activity);
    }

    @Override
    public void onDocValidated(LMDocument doc) {
        AfficheurManager.getINSTANCE().AfficherFinVente(activity);
        // activity must be an RCFragmentActivity because of this cast; onEndDocValidated is passed
        // as the completion callback.
        Encaissement.onDocValidated((RCFragmentActivity) activity, doc, null, new FinishVentePopup(activity), new Runnable() {
            @Override
            public void run() {
                onEndDocValidated(doc);
            }
        });
    }

    protected void onEndDocValidated(LMDocument doc){
        Boolean disconnect = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.DECONNECT_FIN_VENTE);
        boolean isNote = doc.isNote();

        // The next screen opens when disconnecting is off, or for a note whatever the setting;
        // only a non-note with disconnecting on skips it.
        if (!disconnect || isNote) {
            Intent intent = new Intent(activity, endClassToLaunch);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
        // The activity finishes in every case, reporting RESULT_OK.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    @Override
    public void onRequestSignature(final LMDocument doc) {
        SignaturePopup popup = new SignaturePopup(new SignaturePopup.OnSignatureValidated() {
            @Override
            public void onSignatureValidated(Bitmap signature) {
                doc.attachSignature(signature);
                // The signed document goes through validation again, and this listener receives
                // its outcomes.
                new DocValidationProcess(activity, doc, SimpleDocValidationListener.this);
            }
        });
        popup.show(activity);
    }

}
