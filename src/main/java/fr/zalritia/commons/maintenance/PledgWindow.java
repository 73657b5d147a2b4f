/*
 * Runs a Pledg payment process against the mock configuration from a maintenance view and logs
 * every listener callback into a text view. getView inflates the layout, fills a client from fixed
 * values, and wires two buttons. Start builds a new process, keeps it in the process field and
 * starts it with a listener. Cancel calls cancel on whatever that field holds, so it acts on the
 * process created by the most recent start click and does nothing before the first one. Callback
 * messages are posted to the UI thread and placed above earlier ones, so the newest entry is at
 * the top.
 */
package fr.zalritia.commons.maintenance;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import fr.zalritia.commons.activities.encaissement.paymentPopup.PopupPayAlmaActivity;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.marketPlace.payment.pledg.PledgConfig;
import fr.zalritia.core.marketPlace.payment.pledg.PledgHttpRequest;
import fr.zalritia.core.marketPlace.payment.pledg.PledgPaymentRequest;
import fr.zalritia.core.model.clients.LMBClient;

import java.math.BigDecimal;
import java.util.Date;

public class PledgWindow extends TestWindow {

    /**
     * Written by the start handler and read by the cancel handler. It stays null until start is
     * first clicked, and each later start click replaces it.
     */
    private PledgHttpRequest.PledgPaymentProcess process;

    public PledgWindow(Activity activity) {
        super(activity);
    }

    @Override
    public View getView(){
        // The layout is inflated without a parent, because the caller receives the returned view
        // and decides where it is attached.
        View view = activity.getLayoutInflater().inflate(fr.zalritia.commons.R.layout.pledg_manager_window, null);
        // A single client instance is built here and captured by the start handler, so every
        // process started from this view gets these same details.
        final LMBClient client = new LMBClient();
        client.setPrenom("Jean");
        client.setNom("Dupont");
        client.setAdresse("1 rue de l'Exemple");
        client.setCp("00000");
        client.setVille("Exempleville");
        client.setMail("jean.dupont@mail.example");
        client.setTel1("0600000000");
        // The birth date is given as a fixed count of milliseconds since the epoch.
        client.setBirthday(new Date(510933332000L));
        client.setBirthCountry("France");
        client.setBirthCity("Exempleville");

        // Ties the inflated view to the client so the start handler can call isValid on the pair
        // before a process is created.
        final PopupPayAlmaActivity.PledgClientInfos infos = new PopupPayAlmaActivity.PledgClientInfos(view, client);

        final TextView txtMessage = view.findViewById(fr.zalritia.commons.R.id.txtMessage);
        final View btnStart = view.findViewById(fr.zalritia.commons.R.id.btnStart);
        View btnCancel = view.findViewById(fr.zalritia.commons.R.id.btnCancel);

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infos.isValid();
                // Each click builds a fresh process from the mock configuration, an amount of 50
                // as a BigDecimal, the client, the current document from DocHolder and the value
                // 3.
                final PledgHttpRequest.PledgPaymentProcess current = new PledgHttpRequest.PledgPaymentProcess(PledgConfig.mock(), new BigDecimal(50), client, DocHolder.getInstance().getNonNullCurrentDoc(), 3);
                // The field is set before start is called, so the cancel button can already reach
                // this process while it is being created.
                process = current;
                current.start(new PledgHttpRequest.PledgPaymentProcessListener() {
                    @Override
                    public Context getContext() {
                        // The context handed to the process is the hosting activity.
                        return activity;
                    }

                    @Override
                    public void onCreated(PledgPaymentRequest.PledgPaymentResult paymentResult) {
                        // The signature is logged first and the creation result second. Because
                        // each message goes above the previous text, the creation line ends up
                        // shown above the signature.
                        setMessage(current.getSignature());
                        setMessage("Création du paiement OK > "+paymentResult.backupResult);
                    }

                    @Override
                    public void onPaid(PledgPaymentRequest.PledgPaymentResult paymentResult) {
                        setMessage("Paiement OK");
                    }

                    @Override
                    public void onFailed(PledgHttpRequest.PledgResult paymentResult) {
                        setMessageError("onFailed", paymentResult);
                    }

                    @Override
                    public void onCancelled() {
                        setMessage("Annulation paiement OK");
                    }

                    @Override
                    public void onErrorCreatePayment(PledgHttpRequest.PledgResult paymentResult, int concernedPaymentPage) {
                        setMessageError("onErrorCreatePayment", paymentResult);
                    }

                    @Override
                    public void onErrorCancelPayment(PledgHttpRequest.PledgResult paymentResult, int concernedPaymentPage) {
                        setMessageError("onErrorCancelPayment", paymentResult);
                    }

                    // Shared by the three error callbacks. It logs the process signature, then one
                    // block with the callback name, the raw error, the error translated through
                    // the activity, and backupResult.
                    private void setMessageError(String nomErreur, PledgHttpRequest.PledgResult paymentResult){
                        setMessage(current.getSignature());
                        setMessage(nomErreur
                                +"\nMessage error : ["+paymentResult.getMessageError()+"]"
                                +"\nTranslated error : ["+paymentResult.getTranslatedError(activity)+"]"
                                +"\n"+paymentResult.backupResult);
                    }

                    // Uses runOnUiThread so the TextView is only touched on the UI thread,
                    // whichever thread the listener is called on. Each message is placed before
                    // the existing text and followed by a dashed line: after "A" then "B", the
                    // view reads "B", dashes, "A", dashes.
                    private void setMessage(final String message){
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                txtMessage.setText(message+"\n------------------------------------------------------------\n"+txtMessage.getText());
                            }
                        });
                    }
                });
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the first start click, process is null and the click does nothing.
                if(process != null){
                    process.cancel();
                }
            }
        });

        return view;
    }

}
