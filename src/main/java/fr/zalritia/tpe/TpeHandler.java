/*
 * Connects payment-operation code to a UI listener. Each prompt method logs its request, then
 * posts a Runnable to the main looper that passes the request and its Result callback to the
 * current UITpeListener. set installs an operation and a fresh OperationResult. signature,
 * success, error and cancel fill that result in before passing it to the OperationListener.
 * success, error and cancel also mark the handler as ended and clear the static
 * TRANSACTION_EN_COUR flag. If no listener is set, getListener substitutes an EmptyUITpeListener
 * that cancels every prompt.
 */
package fr.zalritia.tpe;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.tpe.operationResult.OperationListener;
import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.ui.UIBuiltIn;
import fr.zalritia.tpe.utils.DelayedForceClose;
import fr.zalritia.tpe.utils.LockableTask;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;

import java.util.List;

/**
 * Bound to the main looper, so every post and postDelayed below runs on the UI thread, whatever
 * thread calls the public methods.
 */
public class TpeHandler extends Handler {

    /**
     * Becomes true once success, error or cancel is called; read through hasEnded().
     */
    private boolean hasEnded = false;

    /**
     * UI side of the handler: each prompt method receives a PaymentDevice.Result that the
     * implementation completes with run or cancel to resume the caller.
     */
    public interface UITpeListener {
        Context getContext();

        void onInput(String message, String[] keys, String[] defaultValues, Integer[] types, PaymentDevice.Result<String[]> results);

        void onQuestion(String question, String txtYes, String txtNo, PaymentDevice.Result<Boolean> result);

        void onEditFile(String title, List<String> defaultFile, PaymentDevice.Result<List<String>> result);

        void onPinPad(String title, Integer inputType, int maxLength, boolean canClickNegativeValue, boolean canClickCommaParam, boolean canSecondBackSpace, PaymentDevice.Result<String> result);

        void onChoice(List liste, boolean hasCancel, PaymentDevice.Result<Integer> result);

        void onSignature(PaymentDevice.Result<String> result);

        void onDisplayMessage(Object message);

        /**
         * The default ends at once, so a listener without pre-read handling still releases the
         * thread blocked in OnPrelecture.start.
         */
        default void onPrelecture(IPrelecture iPrelecture) {
            iPrelecture.end();
        }

        void dismiss();

        default void showLoading(boolean show) {
        }

        void setCancelable(boolean cancelable);

        default void onError() {
        }

        /**
         * When true, error() first shows the message as a one-button question and reports the
         * error only after it is answered or cancelled.
         */
        default boolean displayErrorWithValidation() {
            return false;
        }
    }

    /**
     * Card data read before payment, with hooks to add credit codes or change the amount; end
     * signals that the listener is finished.
     */
    public interface IPrelecture {
        String getDF71();

        String getNumFid();

        CardType getCardType();

        void addCodeCredit(String codeCredit, String type);

        void changeMontant(long montant);

        default void end() {
        }
    }

    public PaymentDevice.Operation operation;
    private UITpeListener listener;
    private OperationListener operationListener;
    /**
     * Filled by signature, success, error and cancel; created by set, and lazily by getResult or
     * dispatchError when missing.
     */
    private OperationResult operationResult;

    public TpeHandler() {
        super(Looper.getMainLooper());
    }

    /**
     * Permet d'injecter la nouvelle Operation
     */
    public void set(OperationListener operationListener, PaymentDevice.Operation operation) {
        // A pending forced close from an earlier operation must not fire during the new one.
        DelayedForceClose.cancel();
        this.operation = operation;
        // A new result object is built, so state from the previous operation, such as a signature,
        // is not carried over.
        operationResult = new OperationResult(operation);
        this.operationListener = operationListener;
    }

    public void setListener(UITpeListener listener) {
        // A different previous listener is dismissed before being replaced; setting the same
        // listener again does not dismiss it.
        if (this.listener != null && this.listener != listener) {
            this.listener.dismiss();
        }
        this.listener = listener;

        Log_Dev.i(TpeHandler.class, "setListener", listener);
        // The listener also becomes the OperationListener only when none is set, so one given
        // through set is never overridden here.
        if (operationListener == null && listener instanceof OperationListener) {
            operationListener = (OperationListener) listener;
        }
    }

    public OperationResult getResult() {
        if (operationResult == null) {
            // Built from the current operation, which is still null if set has not been called.
            operationResult = new OperationResult(operation);
        }
        return operationResult;
    }

    public Context getContext() {
        if (listener != null) {
            Context context = listener.getContext();
            if (context != null) {
                return context;
            }
        }
        // Used when there is no listener or its context is null, as with EmptyUITpeListener.
        return RCTpe.getContext();
    }

    /*****************************************************************************************
     ******************************** GESTION DES BUILDERS ***********************************
     *****************************************************************************************/

    public void displayMessage(final Object o) {
        // String messages containing "ARRET" are dropped before logging and never reach the
        // listener.
        if (o instanceof String && ((String) o).contains("ARRET")) {
            return;
        }

        // Translation is done only for logging; the listener receives the raw object. Messages
        // containing "ERREUR" are also logged as warnings.
        if (Log_Dev.i() && getContext() != null) {
            String message = PaymentDevice.translateMessage(getContext(), o);
            if (message.contains("ERREUR")) {
                Log_Dev.w(getClass(), "displayMessage", message);
            }
            Log_Dev.i(getClass(), "displayMessage", "'" + message + "'");
        }

        post(() -> {
            if (Log_Dev.i() && getContext() != null) {
                Log_Dev.i(getClass(), "displayMessage.executePost", "'" + PaymentDevice.translateMessage(getContext(), o) + "' > listener : " + getListener());
            }
            // The listener is looked up when the Runnable runs, not when it is posted, so a
            // listener set in between receives the message.
            getListener().onDisplayMessage(o);
        });
    }

    public void input(String[] keys, String[] defaults, Integer[] types, final PaymentDevice.Result<String[]> result) {
        // Same prompt with an empty message.
        input("", keys, defaults, types, result);
    }

    public void input(final String message, final String[] keys, final String[] defaultValues, final Integer[] types, final PaymentDevice.Result<String[]> results) {
        if (Log_Dev.i()) {
            // keys is cast to Object[] so join takes its elements as varargs; null defaults are
            // logged as an empty list.
            Log_Dev.i(TpeHandler.this.getClass(), "input", "[("+ Utils.StringUtils.join(", ", (Object[]) keys) + ") ("+ Utils.StringUtils.join(", ", defaultValues == null ? new String[0] : defaultValues) + ")]");
        }

        post(new Runnable() {
            @Override
            public void run() {
                // The wrapper forwards run and cancel unchanged to the caller's callback.
                getListener().onInput(message, keys, defaultValues, types, new PaymentDevice.Result<String[]>() {
                    @Override
                    public void run(String[] input) {
                        results.run(input);
                    }

                    @Override
                    public void cancel() {
                        results.cancel();
                    }
                });
            }
        });
    }

    public void question(final String question, final String txtYes, final String txtNo, final PaymentDevice.Result<Boolean> result) {
        Log_Dev.i(this.getClass(), "question", "'" + question + "'");
        post(new Runnable() {
            @Override
            public void run() {
                Log_Dev.i(TpeHandler.this.getClass(), "question.executePost", "'" + question + "'");
                getListener().onQuestion(question, txtYes, txtNo, result);
            }
        });
    }

    public void editFile(final String titre, final List<String> defaultFile, final PaymentDevice.Result<List<String>> result) {
        if (Log_Dev.i()) {
            Log_Dev.i(TpeHandler.this.getClass(), "editFile", "'" + titre + "'");
        }

        post(new Runnable() {
            @Override
            public void run() {
                getListener().onEditFile(titre, defaultFile, result);
            }
        });
    }

    public void choice(final List liste, final boolean cancelable, final PaymentDevice.Result<Integer> result) {
        if (Log_Dev.i()) {
            Log_Dev.i(TpeHandler.this.getClass(), "choice", "[" + Utils.StringUtils.join(", ", liste) + "]");
        }

        post(new Runnable() {
            @Override
            public void run() {
                getListener().onChoice(liste, cancelable, result);
            }
        });
    }

    public void signature(final PaymentDevice.Result<String> result) {
        if (Log_Dev.i()) {
            Log_Dev.i(TpeHandler.this.getClass(), "signature");
        }

        post(new Runnable() {
            @Override
            public void run() {
                getListener().onSignature(new PaymentDevice.Result<String>() {
                    @Override
                    public void run(String input) {
                        // The signature is stored before the caller is resumed, so the result
                        // object holds it when the operation later reports success.
                        operationResult.setSignature(input);
                        result.run(input);
                    }

                    @Override
                    public void cancel() {
                        result.cancel();
                    }
                });
            }
        });
    }

    public void pinPad(final String title, final Integer inputType, final int maxLength, final boolean canClickNegativeValue, final boolean canClickCommaParam, final boolean canSecondBackSpace, final PaymentDevice.Result<String> result) {
        if (Log_Dev.i()) {
            Log_Dev.i(TpeHandler.this.getClass(), "pinPad", title);
        }

        post(new Runnable() {
            @Override
            public void run() {
                getListener().onPinPad(title, inputType, maxLength, canClickNegativeValue, canClickCommaParam, canSecondBackSpace, result);
            }
        });
    }

    public void onPrelecture(IPrelecture iPrelecture) {
        if (Log_Dev.i()) {
            Log_Dev.i(TpeHandler.this.getClass(), "onPrelecture");
        }
        // Blocks the calling thread until the listener ends the pre-read.
        new OnPrelecture().start(iPrelecture);
    }

    /**
     * Uses the LockableTask lock: start queues the UI callback, then parks the caller in
     * lockAndWait until end unlocks it.
     */
    public class OnPrelecture extends LockableTask {
        private void start(IPrelecture iPrelecture) {
            // Marks a transaction as running; success, error and cancel reset it.
            TRANSACTION_EN_COUR = true;
            post(new Runnable() {
                @Override
                public void run() {
                    // Every method delegates to the caller's IPrelecture; only end also releases
                    // the waiting thread.
                    getListener().onPrelecture(new IPrelecture() {
                        @Override
                        public String getDF71() {
                            return iPrelecture.getDF71();
                        }

                        @Override
                        public String getNumFid() {
                            return iPrelecture.getNumFid();
                        }

                        @Override
                        public CardType getCardType() {
                            return iPrelecture.getCardType();
                        }

                        @Override
                        public void addCodeCredit(String codeCredit, String type) {
                            iPrelecture.addCodeCredit(codeCredit, type);
                        }

                        @Override
                        public void changeMontant(long montant) {
                            iPrelecture.changeMontant(montant);
                        }

                        @Override
                        public void end() {
                            // After 200 ms on the main thread, the blocked caller is unlocked
                            // first, then the original end runs.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    unlock();
                                    iPrelecture.end();
                                }
                            }, 200);
                        }
                    });
                }
            });
            // Reached only after the UI Runnable has been queued, so the prompt is pending while
            // this thread waits.
            lockAndWait();
        }
    }

    public void setCancelable(boolean value) {
        post(new Runnable() {
            @Override
            public void run() {
                getListener().setCancelable(value);
            }
        });
    }

    public void successConfiguration() {
        successConfiguration(null);
    }

    public void successConfiguration(ConfigMonetique configMonetique) {
        if (configMonetique != null) {
            // Saves the created configuration before success is reported.
            configMonetique.saveAfterCreation(true);
        }

        success(PaymentDevice.Operation.TypeSuccess.CONFIGURATION);
    }

    public void success(final PaymentDevice.Operation.TypeSuccess success) {
        hasEnded = true;
        TRANSACTION_EN_COUR = false;
        DelayedForceClose.cancel();
        // A null type is allowed: it skips the log and the transaction hook, but the result is
        // still marked SUCCESS.
        if (success != null) {
            Log_Dev.i(TpeHandler.this.getClass(), "success", success != null ? success.name() : "");
        }
        operationResult.setType(OperationResult.Type.SUCCESS);

        // Only TRANSACTION successes go to RCTpe.successTransaction, and synchronously on the
        // calling thread, before the listener is notified.
        if (success == PaymentDevice.Operation.TypeSuccess.TRANSACTION) {
            RCTpe.successTransaction(operationResult);
        }

        post(() -> {
            // Only built-in UI listeners are closed; other listeners stay on screen.
            if (getListener() instanceof UIBuiltIn) {
                getListener().dismiss();
            }

            OperationListener tmp = operationListener;
            if (tmp != null) {
                // The hash is taken before the callback. If onResult installs another listener
                // through set, the hashes differ and the new one is kept. If they are equal, the
                // finished listener is cleared.
                int hashCode = tmp.hashCode();
                tmp.onResult(operationResult);
                if (operationListener != null && hashCode == operationListener.hashCode()) {
                    operationListener = null;
                }
            } else {
                Log_Dev.i(TpeHandler.this.getClass(), "success", "operationListener NULL");
            }
        });
    }

    public void error(String s) {
        hasEnded = true;
        TRANSACTION_EN_COUR = false;
        DelayedForceClose.cancel();
        if (s == null) {
            // A null message is replaced by the generic R.string.sys_failed text.
            s = Utils.getString(getContext(), R.string.sys_failed, new String[0]);
        }
        if (Log_Dev.i()) {
            Log_Dev.i(TpeHandler.this.getClass(), "error", "'" + s + "'");
        }

        final String error = s;
        post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread when the Runnable runs, against whichever listener is
                // current then.
                if (getListener().displayErrorWithValidation()) {
                    // There is no "no" button (txtNo is null); answering or cancelling both lead
                    // to dispatchError.
                    question(error, "OK", null, new PaymentDevice.Result<Boolean>() {
                        @Override
                        public void run(Boolean input) {
                            dispatchError();
                        }

                        @Override
                        public void cancel() {
                            dispatchError();
                        }
                    });
                } else {
                    dispatchError();
                }
            }

            private void dispatchError() {
                if (getListener() instanceof UIBuiltIn) {
                    ((UIBuiltIn) getListener()).dismiss();
                }
                if (operationResult == null) {
                    // Unlike success and cancel, error tolerates a missing result by building one
                    // here.
                    operationResult = new OperationResult(operation);
                }
                operationResult.setType(OperationResult.Type.ERROR);
                operationResult.errorLabel = error;
                OperationListener tmp = operationListener;
                if (tmp != null) {
                    // Cleared before the call, so a listener installed during onResult survives
                    // and a repeated dispatch finds none to notify.
                    operationListener = null;
                    tmp.onResult(operationResult);
                }
            }
        });
    }

    /**
     * Reports the result as ERROR with no errorLabel, through the same detach-then-notify order as
     * error.
     */
    public void cancel() {
        hasEnded = true;
        TRANSACTION_EN_COUR = false;
        post(new Runnable() {
            @Override
            public void run() {
                operationResult.setType(OperationResult.Type.ERROR);
                OperationListener tmp = operationListener;
                if (tmp != null) {
                    operationListener = null;
                    tmp.onResult(operationResult);
                }
            }
        });
    }

    public boolean hasEnded() {
        return hasEnded;
    }

    public void showLoading(boolean show) {
        post(new Runnable() {
            @Override
            public void run() {
                getListener().showLoading(show);
            }
        });
    }

    /**
     * Static, so it is shared by every handler instance. It is set by OnPrelecture.start and
     * cleared by success, error and cancel.
     */
    public static boolean TRANSACTION_EN_COUR = false;

    /*****************************************************************************************
     ***************************** FIN GESTION DES BUILDERS **********************************
     *****************************************************************************************/

    public final void onDeleted() {
        // Detaches both listeners; later posts then go to an EmptyUITpeListener created by
        // getListener.
        DelayedForceClose.cancel();
        Log_Dev.i(TpeHandler.this.getClass(), "onDeleted");
        listener = null;
        operationListener = null;
    }

    public UITpeListener getListener() {
        // Posted Runnables call getListener without a null check, so a placeholder is installed
        // lazily instead.
        if (listener == null) {
            Log_Dev.w(TpeHandler.class, "getListener", "Create empty listener");
            listener = new TpeHandler.EmptyUITpeListener();
        }
        return listener;
    }

    /**
     * Placeholder that cancels every prompt so waiting callers resume. It ignores messages,
     * dismissals and results. Its null context makes TpeHandler.getContext fall back to RCTpe.
     */
    public static class EmptyUITpeListener implements TpeHandler.UITpeListener, OperationListener {

        @Override
        public Context getContext() {
            return null;
        }

        @Override
        public void onInput(String message, String[] keys, String[] defaultValues, Integer[] types, PaymentDevice.Result<String[]> result) {
            result.cancel();
        }

        @Override
        public void onQuestion(String question, String txtYes, String txtNo, PaymentDevice.Result<Boolean> result) {
            result.cancel();
        }

        @Override
        public void onEditFile(String title, List<String> defaultFile, PaymentDevice.Result<List<String>> result) {
            result.cancel();
        }

        @Override
        public void onPinPad(String title, Integer inputType, int maxLength, boolean canClickNegativeValue, boolean canClickCommaParam, boolean canSecondBackSpace, PaymentDevice.Result<String> result) {
            result.cancel();
        }

        @Override
        public void onChoice(List liste, boolean hasCancel, PaymentDevice.Result<Integer> result) {
            result.cancel();
        }

        @Override
        public void onSignature(PaymentDevice.Result<String> result) {
            result.cancel();
        }

        @Override
        public void onDisplayMessage(Object message) {

        }

        @Override
        public void dismiss() {

        }

        @Override
        public void setCancelable(boolean cancelable) {

        }

        @Override
        public void onResult(OperationResult operationResult) {

        }
    }
}
