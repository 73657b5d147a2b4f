/*
 * Adapts a GarnoTec Nexo terminal to the app's PaymentDevice contract by turning each request into
 * a chain of asynchronous calls on one shared GarnoTecNexo. Because this object is the handler
 * given to the library, every callback arrives here, is logged, and is forwarded to
 * currentHandler. That field holds the anonymous handler built for the current request, which
 * decides the next call in the chain and reports the outcome through getHandler(). Initialisation
 * runs connect then login and reports success, while debit and credit run connect, login, pay or
 * refund, logout and disconnect. currentHandler must be set before connect is called, or the first
 * callbacks go to the previous handler.
 */
package fr.zalritia.tpe.garnoTec;

import android.app.Activity;

import com.garnotec.nexo.api.ErrorEvent;
import com.garnotec.nexo.api.NexoResponseResult;
import com.garnotec.nexo.api.GarnoTecNexo;
import com.garnotec.nexo.api.GarnoTecNexoHandler;
import com.garnotec.nexo.api.GarnoTecNexoProvider;
import com.garnotec.nexo.api.GarnoTecNexoSettings;
import com.garnotec.nexo.display.DisplayNexoResponse;
import com.garnotec.nexo.login.LoginNexoResponse;
import com.garnotec.nexo.logout.LogoutNexoResponse;
import com.garnotec.nexo.payment.PaymentNexoResponse;
import com.garnotec.nexo.reversal.ReversalNexoResponse;

import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.PaymentDeviceType;
import fr.zalritia.tpe.utils.logging.Log_Dev;

/**
 * Terminal adapter for the GarnoTec Nexo API. Each operation runs as a chain of callbacks: connect,
 * login, the operation itself, then logout and disconnect.
 */
public class NexoGarnoTec extends PaymentDevice implements GarnoTecNexoHandler {

    /**
     * Created on the first call to get() and reused afterwards, so every connection shares one
     * GarnoTecNexo whose callbacks all arrive on this object.
     */
    private GarnoTecNexo garnoTecNexo;
    /**
     * Target of every forwarded callback, replaced at the start of each request; while it is null,
     * callbacks are only logged. Any callback still pending from an earlier request is delivered
     * to whichever handler is stored here at that moment.
     */
    private GarnoTecNexoHandler currentHandler;

    /**
     * The device type is fixed, so every instance registers with the superclass as a GARNOTEC
     * terminal.
     */
    public NexoGarnoTec() {
        super(PaymentDeviceType.GARNOTEC);
    }

    /**
     * Only the connection address from the superclass is used here; the activity and pos arguments
     * play no part in the chain.
     */
    @Override
    protected void startExecuteInitialisation(Activity mainActivityLink, String pos) {
        // Assigned before connect so that onConnectionCompleted reaches the init handler, which
        // then continues with login.
        currentHandler = getInitHandler();
        get().connect(getAddress());
    }

    @Override
    protected void startExecuteTransaction(Activity mainActivityLink, PayCodes.PaymentOperation paymentOperation, long toPay, Currency currency, String contexte, String transactionData, Extra[] extra) {
        // Only debit and credit can be run, so the switch in the payment handler meets no other
        // operation.
        if(paymentOperation == PayCodes.PaymentOperation.DEBIT || paymentOperation == PayCodes.PaymentOperation.CREDIT){
            // The cast keeps only the low 32 bits of the long amount, so an amount above
            // 2147483647 does not reach the terminal unchanged.
            currentHandler = getPaymentHandler(paymentOperation, (int)toPay);
            get().connect(getAddress());
        }else{
            // Any other operation fails at once, and no connection is opened.
            getHandler().error("Opération impossible");
        }
    }

    /**
     * Lazy accessor for the shared GarnoTecNexo. Passing this as the handler is what sends every
     * callback through the forwarding methods below.
     */
    private GarnoTecNexo get(){
        // Built once with fixed settings strings, so settings given later have no effect on the
        // cached instance.
        if(garnoTecNexo == null){
            garnoTecNexo = GarnoTecNexoProvider.INSTANCE.getGarnoTecNexo(new GarnoTecNexoSettings("serviceId", "saleId", "operatorId"), this);
        }
        return garnoTecNexo;
    }

    /**
     * Each override below logs the event and then passes it unchanged to currentHandler, so what
     * happens next depends on which handler was installed by the last request.
     */
    @Override
    public void onConnectionCompleted(boolean b) {
        Log_Dev.i(NexoGarnoTec.class, "onConnectionCompleted", "" + b);
        if(currentHandler != null) {
            currentHandler.onConnectionCompleted(b);
        }
    }

    @Override
    public void onLoginCompleted(LoginNexoResponse loginNexoResponse, ErrorEvent errorEvent) {
        Log_Dev.i(NexoGarnoTec.class, "onLoginCompleted", "");
        if(currentHandler != null) {
            currentHandler.onLoginCompleted(loginNexoResponse, errorEvent);
        }
    }

    @Override
    public void onLogoutCompleted(LogoutNexoResponse logoutNexoResponse, ErrorEvent errorEvent) {
        Log_Dev.i(NexoGarnoTec.class, "onLogoutCompleted", "");
        if(currentHandler != null) {
            currentHandler.onLogoutCompleted(logoutNexoResponse, errorEvent);
        }
    }

    @Override
    public void onPaymentCompleted(PaymentNexoResponse paymentNexoResponse, ErrorEvent errorEvent) {
        Log_Dev.i(NexoGarnoTec.class, "onPaymentCompleted", "");
        if(currentHandler != null) {
            currentHandler.onPaymentCompleted(paymentNexoResponse, errorEvent);
        }
    }

    @Override
    public void onDisconnectionCompleted(boolean b) {
        Log_Dev.i(NexoGarnoTec.class, "onDisconnectionCompleted", "");
        if(currentHandler != null) {
            currentHandler.onDisconnectionCompleted(b);
        }
    }

    @Override
    public void onDisplayCompleted(DisplayNexoResponse displayNexoResponse, ErrorEvent errorEvent) {
        Log_Dev.i(NexoGarnoTec.class, "onDisplayCompleted", "");
        if(currentHandler != null) {
            currentHandler.onDisplayCompleted(displayNexoResponse, errorEvent);
        }
    }

    /**
     * The init handler ignores this event, whereas the payment handler reports an error and logs
     * out if the session is still connected.
     */
    @Override
    public void onError(ErrorEvent errorEvent) {
        Log_Dev.i(NexoGarnoTec.class, "onError", "");
        if(currentHandler != null) {
            currentHandler.onError(errorEvent);
        }
    }

    @Override
    public void onPaymentAborted(boolean b, ErrorEvent errorEvent) {
        Log_Dev.i(NexoGarnoTec.class, "onPaymentAborted", "");
        if(currentHandler != null) {
            currentHandler.onPaymentAborted(b, errorEvent);
        }
    }

    @Override
    public void onRefundCompleted(PaymentNexoResponse paymentNexoResponse, ErrorEvent errorEvent) {
        Log_Dev.i(NexoGarnoTec.class, "onRefundCompleted", "");
        if(currentHandler != null) {
            currentHandler.onRefundCompleted(paymentNexoResponse, errorEvent);
        }
    }

    @Override
    public void onReversalAborted(boolean b, ErrorEvent errorEvent) {
        Log_Dev.i(NexoGarnoTec.class, "onReversalAborted", "");
        if(currentHandler != null) {
            currentHandler.onReversalAborted(b, errorEvent);
        }
    }

    @Override
    public void onReversalCompleted(ReversalNexoResponse reversalNexoResponse, ErrorEvent errorEvent) {
        Log_Dev.i(NexoGarnoTec.class, "onReversalCompleted", "");
        if(currentHandler != null) {
            currentHandler.onReversalCompleted(reversalNexoResponse, errorEvent);
        }
    }

    /**
     * The init chain stops after login: it never calls logout or disconnect, so the session stays
     * open once success has been reported. Only the connection, login and display callbacks act;
     * the rest are left empty.
     */
    private GarnoTecNexoHandler getInitHandler(){
        return new GarnoTecNexoHandler() {
            @Override
            public void onConnectionCompleted(boolean b) {
                // A failed connection ends the chain with an error, and login is only attempted
                // after a successful connect.
                if(b){
                    get().login();
                }else{
                    getHandler().error("Echec de connexion");
                }
            }

            @Override
            public void onLoginCompleted(LoginNexoResponse loginNexoResponse, ErrorEvent errorEvent) {
                // Success depends only on the error event being null; the login response itself is
                // not inspected.
                if(errorEvent == null){
                    getHandler().success(null);
                }else{
                    getHandler().error("Echec du login :" + errorEvent);
                }
            }

            @Override
            public void onLogoutCompleted(LogoutNexoResponse logoutNexoResponse, ErrorEvent errorEvent) {

            }

            @Override
            public void onPaymentCompleted(PaymentNexoResponse paymentNexoResponse, ErrorEvent errorEvent) {

            }

            @Override
            public void onDisconnectionCompleted(boolean b) {

            }

            @Override
            public void onDisplayCompleted(DisplayNexoResponse response, ErrorEvent errorEvent) {
                Log_Dev.i(NexoGarnoTec.class, "getInitHandler#onDisplayCompleted", "Display demandé");
                // Only the response is null-checked here, so a response whose output text is null
                // still reaches displayMessage, unlike in the payment handler.
                if(response != null) {
                    Log_Dev.i(NexoGarnoTec.class, "getInitHandler#onDisplayCompleted", response.toString());
                    getHandler().displayMessage(response.getOutputText());
                }else{
                    Log_Dev.w(NexoGarnoTec.class, "getInitHandler#onDisplayCompleted", "Réponse null");

                }
            }

            @Override
            public void onError(ErrorEvent errorEvent) {

            }

            @Override
            public void onPaymentAborted(boolean b, ErrorEvent errorEvent) {

            }

            @Override
            public void onRefundCompleted(PaymentNexoResponse paymentNexoResponse, ErrorEvent errorEvent) {

            }

            @Override
            public void onReversalAborted(boolean b, ErrorEvent errorEvent) {

            }

            @Override
            public void onReversalCompleted(ReversalNexoResponse reversalNexoResponse, ErrorEvent errorEvent) {

            }
        };
    }

    /**
     * The operation and the amount are captured by the anonymous handler and read later, when
     * login completes.
     */
    private GarnoTecNexoHandler getPaymentHandler(PayCodes.PaymentOperation paymentOperation, int toPay){
        return new GarnoTecNexoHandler() {
            @Override
            public void onConnectionCompleted(boolean b) {
                if(b){
                    get().login();
                }else{
                    getHandler().error("Echec de connexion");
                }
            }

            @Override
            public void onLoginCompleted(LoginNexoResponse loginNexoResponse, ErrorEvent errorEvent) {
                // A non-null ErrorEvent means login failed, and the chain stops here: it
                // disconnects without a logout.
                if(errorEvent == null){
                    // Login succeeded, so the requested operation now starts on the same session.
                    Log_Dev.i(NexoGarnoTec.class, "getPaymentHandler#onLoginCompleted", "Lancement paiement "+toPay);
                    // The first argument is a random transaction identifier
                    switch (paymentOperation){
                        case DEBIT:
                            get().pay(""+(Math.random() * 5000), toPay, "");
                            break;
                        case CREDIT:
                            get().refund(""+(Math.random() * 5000), toPay);
                            break;
                    }
                }else{
                    // The failure is reported first, and no payment callback follows, so the only
                    // remaining callback is onDisconnectionCompleted.
                    getHandler().error("Echec du login :" + errorEvent);
                    get().disconnect();
                }
            }

            @Override
            public void onLogoutCompleted(LogoutNexoResponse logoutNexoResponse, ErrorEvent errorEvent) {
                // Logout is followed by disconnect whatever the logout result, closing the chain
                // begun in startExecuteTransaction.
                Log_Dev.i(NexoGarnoTec.class, "onLogoutCompleted", "Logout réussis");
                get().disconnect();
            }

            @Override
            public void onPaymentCompleted(PaymentNexoResponse paymentNexoResponse, ErrorEvent errorEvent) {
                // The error event is checked before the response, so a response that arrives
                // together with an error is ignored. If both are null the outcome is an error with
                // an empty message. Whatever the branch, logout follows, which in turn leads to
                // disconnect.
                if (errorEvent != null) {
                    String paymentNexoResponseText = String.valueOf(errorEvent);
                    Log_Dev.i(NexoGarnoTec.class, "getPaymentHandler#onPaymentCompleted", "Error : " + paymentNexoResponseText);
                    getHandler().error("");
                } else if (paymentNexoResponse != null) {
                    if (paymentNexoResponse.getResult() == NexoResponseResult.SUCCESS) {
                        Log_Dev.i(NexoGarnoTec.class, "getPaymentHandler#onPaymentCompleted", paymentNexoResponse.toString());
                        getHandler().success(null);
                    } else {
                        // A non-success result is reported using the text of the response's error
                        // condition.
                        getHandler().error(paymentNexoResponse.getErrorCondition().toString());
                    }
                } else {
                    getHandler().error("");
                }
                get().logout();
            }

            @Override
            public void onDisconnectionCompleted(boolean b) {
                // Last step of the chain; the outcome has already been reported, so the result is
                // only logged.
                Log_Dev.i(NexoGarnoTec.class, "onDisconnectionCompleted", "Déconnexion réussis");
            }

            @Override
            public void onDisplayCompleted(DisplayNexoResponse response, ErrorEvent errorEvent) {
                Log_Dev.i(NexoGarnoTec.class, "getPaymentHandler#onDisplayCompleted", "Display demandé");

                // Both the response and its output text must be present before anything is shown
                // on the app side.
                if(response != null && response.getOutputText() != null){
                    Log_Dev.i(NexoGarnoTec.class, "getPaymentHandler#onDisplayCompleted", response.toString());
                    getHandler().displayMessage(response.getOutputText());
                }else{
                    Log_Dev.w(NexoGarnoTec.class, "getPaymentHandler#onDisplayCompleted", "Réponse null");
                }
            }

            // The error is reported to the app before any clean-up is attempted.
            @Override
            public void onError(ErrorEvent errorEvent) {
                String reversalNexoResponseText = String.valueOf(errorEvent);
                Log_Dev.e(NexoGarnoTec.class, "getPaymentHandler#onError", "Erreur : "+reversalNexoResponseText);
                getHandler().error("");
                // Not connected any more: logging out would only fail again with NOT_CONNECTED.
                if (get().isConnected()) get().logout();
            }

            // An error event takes priority; without one, a true flag means the payment was
            // aborted and is reported as a cancellation, and a false flag is reported as an error.
            // Logout follows in every case.
            @Override
            public void onPaymentAborted(boolean b, ErrorEvent errorEvent) {
                if (errorEvent != null) {
                    String reversalNexoResponseText = String.valueOf(errorEvent);
                    Log_Dev.i(NexoGarnoTec.class, "getPaymentHandler#onPaymentAborted", "Erreur : "+reversalNexoResponseText);
                    getHandler().error("");
                } else {
                    if (b) {
                        Log_Dev.i(NexoGarnoTec.class, "getPaymentHandler#onPaymentAborted", "Annulation du paiement en cours");
                        getHandler().cancel();
                    } else {
                        Log_Dev.e(NexoGarnoTec.class, "getPaymentHandler#onPaymentAborted", "Erreur inconnue");
                        getHandler().error("");
                    }
                }
                get().logout();
            }

            // Mirrors onPaymentCompleted for the refund started in the CREDIT case: error event
            // first, then the response result, then an empty error if both are missing, and always
            // logout.
            @Override
            public void onRefundCompleted(PaymentNexoResponse response, ErrorEvent errorEvent) {
                if (errorEvent != null) {
                    String reversalNexoResponseText = String.valueOf(errorEvent);
                    Log_Dev.i(NexoGarnoTec.class, "getPaymentHandler#onRefundCompleted", "Error : " + reversalNexoResponseText);
                    getHandler().error("");
                } else if (response != null) {
                    if (response.getResult() == NexoResponseResult.SUCCESS) {
                        Log_Dev.i(NexoGarnoTec.class, "getPaymentHandler#onRefundCompleted", response.toString());
                        getHandler().success(null);
                    } else {
                        getHandler().error(response.getErrorCondition().toString());
                    }
                } else {
                    getHandler().error("");
                }
                get().logout();
            }

            // Handled like onPaymentAborted: a true flag without an error becomes a cancellation,
            // and every branch ends with logout.
            @Override
            public void onReversalAborted(boolean b, ErrorEvent errorEvent) {
                if (errorEvent != null) {
                    String reversalNexoResponseText = String.valueOf(errorEvent);
                    Log_Dev.i(NexoGarnoTec.class, "getPaymentHandler#onReversalAborted", "Erreur : "+reversalNexoResponseText);
                    getHandler().error("");
                } else {
                    if (b) {
                        Log_Dev.i(NexoGarnoTec.class, "getPaymentHandler#onReversalAborted", "Annulation du paiement en cours");
                        getHandler().cancel();
                    } else {
                        Log_Dev.e(NexoGarnoTec.class, "getPaymentHandler#onReversalAborted", "Erreur inconnue");
                        getHandler().error("");
                    }
                }
                get().logout();
            }

            // Same order of checks as the payment and refund results: error event, then response
            // result, then an empty error, followed by logout so the session is closed through
            // onLogoutCompleted.
            @Override
            public void onReversalCompleted(ReversalNexoResponse response, ErrorEvent errorEvent) {
                if (errorEvent != null) {
                    String reversalNexoResponseText = String.valueOf(errorEvent);
                    Log_Dev.i(NexoGarnoTec.class, "getPaymentHandler#onReversalCompleted", "Error : "+reversalNexoResponseText);
                    getHandler().error("");
                } else if (response != null) {
                    if (response.getResult() == NexoResponseResult.SUCCESS) {
                        Log_Dev.i(NexoGarnoTec.class, "getPaymentHandler#onReversalCompleted", response.toString());
                        getHandler().success(null);
                    } else {
                        getHandler().error(response.getErrorCondition().toString());
                    }
                } else {
                    getHandler().error("");
                }
                get().logout();
            }
        };
    }
}
