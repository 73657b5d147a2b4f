/*
 * Drives one Bluetooth customer display. display() turns a DisplayAction into a JSON message built
 * by CustomerDisplayMessageController, and sendMessage routes that message by connection state. A
 * message sent while disconnected moves the state to CONNECTING and opens the link through the
 * shared RCAfficheur singleton. On success the state becomes CONNECTED and the message goes back
 * through sendMessage, this time on the connected path. lastMsg holds the most recent document or
 * background message, and a failed post resets the state so the next message reconnects.
 */
package fr.zalritia.core.printer.displayer.customerDisplay;

import android.bluetooth.BluetoothDevice;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.afficheurClient.CustomerDisplayModel;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.displayer.DisplayAction;
import fr.zalritia.core.printer.displayer.LineDisplayerCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance pairs one display model with its Bluetooth device and keeps its own connection
 * state; the transport itself is the RCAfficheur singleton that connect() rebinds.
 */
public class CustomerDisplay {

    /**
     * Link lifecycle: NO_CONNECTED until a message triggers connect(), CONNECTING while the
     * request is pending, CONNECTED once RCAfficheur reports success; a failed connection or a
     * failed post returns it to NO_CONNECTED.
     */
    public enum ConnexionState {
        NO_CONNECTED,
        CONNECTING,
        CONNECTED
    }

    private CustomerDisplayModel model;
    private BluetoothDevice device;

    public BluetoothDevice getDevice() {
        return device;
    }

    public CustomerDisplayModel getModel() {
        return model;
    }

    /**
     * Monitor for state in isConnected and in the branch choice of sendMessage.
     */
    private final Object lock = new Object();
    private ConnexionState state = ConnexionState.NO_CONNECTED;
    /**
     * Set by showBackground: true after the background was sent, false after it was only stopped.
     */
    private boolean isBgActive = false;

    /**
     * Last full-screen message: the basket from displayDocument, or the background image from
     * showBackground and displayFinVente; connect() tests it after connecting to choose which
     * callback path the first send takes.
     */
    private JSONObject lastMsg = null;
    /**
     * Writes this display's model UUID into the RC_AFFICHEUR config variable, then registers this
     * instance as current; a failed config write is only logged and registration still happens.
     */
    public void setCurrentDisplayer() {
        if (!MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.RC_AFFICHEUR, model.getUuid())) {
            Log_Dev.afficheur_client.e(CustomerDisplay.class, "setCurrentDisplayer", "Mise à jour variable config échouée");
        }
        CustomerDisplayModel.setCurrentDisplayer(this);
    }

    public boolean isConnected(){
        synchronized (lock) {
            return state == ConnexionState.CONNECTED;
        }
    }

    /**
     * Constructeur
     * @param model le modéle de l'afficheur
     * @param device le lien bluetooth vers l'afficheur
     */
    public CustomerDisplay(CustomerDisplayModel model, BluetoothDevice device) {
        Log_Dev.afficheur_client.d(this.getClass(), "CustomerDisplay", "Created");
        this.model = model;
        this.device = device;

    }

    /**
     * For messages that already carry their action key, such as those from getJSONDoc or
     * getJSONSetImageBG.
     */
    protected void sendMessage(JSONObject message, LineDisplayerCallback callback ) {
        sendMessage(null, message, callback);
    }

    /**
     * Puts action.name() into the caller's own message object under "action", then picks a branch
     * by state while holding lock. If that put throws, the error is logged and the message is
     * still dispatched without the action.
     */
    protected void sendMessage(CustomerDisplayMessageController.Actions action, JSONObject message, LineDisplayerCallback callback) {
        if (action != null) {
            Log_Dev.afficheur_client.d(this.getClass(), "sendMessage", "action : " + action.name());
            try {
                message.put("action", action.name());
            } catch (JSONException e) {
                Log_Dev.afficheur_client.e(this.getClass(), "sendMessage", e.getMessage());
                e.printStackTrace();
            }
        }
        synchronized (lock) {

            switch (state) {

                case CONNECTED:
                    Log_Dev.afficheur_client.d(this.getClass(), "sendMessage", "case CONNECTED");
                    // A failed post marks the display NO_CONNECTED before the caller hears of the
                    // failure, so the next message starts a fresh connection.
                    RCAfficheur.getInstance().post(message, new LineDisplayerCallback() {
                        @Override
                        public void onFailed() {
                            Log_Dev.afficheur_client.e(CustomerDisplay.class, "sendMessage.CONNECTED", "Failed to post the msg");
                            disconnect();
                            callback.onFailed();
                        }

                        @Override
                        public void onSuccess() {
                            Log_Dev.afficheur_client.d(CustomerDisplay.class, "sendMessage.CONNECTED", "Msg successfully posted");
                            callback.onSuccess();
                        }
                    });
                    break;
                // While a connection request is pending, this message is neither queued nor sent,
                // and the caller is told of success at once.
                case CONNECTING:
                    Log_Dev.afficheur_client.d(this.getClass(), "sendMessage", "case CONNECTING");
                    callback.onSuccess();

                    break;

                case NO_CONNECTED:
                    Log_Dev.afficheur_client.d(this.getClass(), "sendMessage", "case NO_CONNECTED");
                    // Moving to CONNECTING inside the lock, before connect() runs, makes
                    // concurrent senders take the CONNECTING branch instead of opening a second
                    // connection.
                    state = ConnexionState.CONNECTING;


                    connect(message, callback);

                    break;
            }
        }
    }

    /**
     * Rebinds RCAfficheur to this display and requests a connection. The listener sets state and
     * re-enters sendMessage, which now posts objectToSend through the CONNECTED branch.
     */
    private void connect(JSONObject objectToSend, LineDisplayerCallback callback){
        Log_Dev.afficheur_client.d(this.getClass(), "sendMessage", "connect...");
        Log_Dev.afficheur_client.d(this.getClass(), "sendMessage", "device = " + device);
        // RCAfficheur is a shared singleton, so it is initialised with this instance before every
        // connection request.
        RCAfficheur.getInstance().init(CustomerDisplay.this);
        RCAfficheur.getInstance().sendConnectionRequest(new RCAfficheur.ConnectionListener() {
            @Override
            public void onSuccess() {
                Log_Dev.afficheur_client.d(CustomerDisplay.class, "sendMessage", "Connected!");
                Log_Dev.afficheur_client.d(CustomerDisplay.class, "sendConnexionRequest", "onSuccess");

                // When lastMsg is set, objectToSend is sent with the caller's callback.
                // displayDocument sets lastMsg to the same object before sending, so a
                // document is still delivered.
                state = ConnexionState.CONNECTED;

                //Si l'afficheur client se déconnecte, relancera le dernier msg
                if(lastMsg != null ) {

                    String msg = lastMsg.toString();
                    Log_Dev.afficheur_client.d(CustomerDisplay.class, "sendConnexionRequest.onSuccess", "There was a last msg : " + msg);

                    // state is now CONNECTED, so this re-entry posts the message directly and
                    // reports to the caller's callback without the background step below.
                    sendMessage(objectToSend, callback);
                } else {
                    String msg = objectToSend.toString();

                    Log_Dev.afficheur_client.d(CustomerDisplay.class, "sendConnexionRequest.onSuccess", "No last msg, send current message : " + msg);
                    sendMessage(objectToSend, new LineDisplayerCallback() {
                        @Override
                        public void onFailed() {
                            Log_Dev.afficheur_client.w(CustomerDisplay.class, "sendConnexionRequest.onSuccess.onFailed", "couldn't send the message");
                            callback.onFailed();
                        }

                        @Override
                        public void onSuccess() {
                            Log_Dev.afficheur_client.d(CustomerDisplay.class, "sendConnexionRequest.onSuccess.onSuccess", "Message sent");
                            callback.onSuccess();
                            // The callback has already been told of success. Stopping the
                            // background sends nothing, so the message stays on the display; it
                            // reports to its own callback only and replaces lastMsg with the
                            // background message.
                            showBackground(new LineDisplayerCallback() {
                                @Override
                                public void onFailed() {
                                    Log_Dev.afficheur_client.w(CustomerDisplay.class, "sendConnexionRequest.onSuccess.showBackground", "couldn't send the background");
                                }

                                @Override
                                public void onSuccess() {
                                    Log_Dev.afficheur_client.d(CustomerDisplay.class, "sendConnexionRequest.onSuccess.showBackground", "Background sent");
                                }
                            }, false);
                        }
                    });
                }
            }

            @Override
            public void onFailed(String reason) {
                Log_Dev.afficheur_client.w(CustomerDisplay.class, "sendConnexionRequest", "onFailed : " + reason);
                // Returning to NO_CONNECTED lets the next sendMessage try to connect again.
                state = ConnexionState.NO_CONNECTED;
                callback.onFailed();
            }
        });
        // Read right after the request is issued, so it shows CONNECTING unless the listener has
        // already run on this thread.
        String status = String.valueOf(state);
        Log_Dev.afficheur_client.d(CustomerDisplay.class, "connect", "status : " + status);
    }

    /**
     * Dispatches on the runtime subtype of displayAction; any other subtype is ignored and the
     * callback is never invoked.
     */
    public void display(LineDisplayerCallback callback, DisplayAction displayAction) {
        if (displayAction instanceof DisplayAction.DisplayActionDocument) {
            displayDocument(callback, ((DisplayAction.DisplayActionDocument) displayAction).document);
        } else if (displayAction instanceof DisplayAction.DisplayActionFinVente) {
            displayFinVente(callback, ((DisplayAction.DisplayActionFinVente) displayAction).text);
        } else if (displayAction instanceof DisplayAction.DisplayBackground) {
            displayBackground(callback);
        }
    }

    private void displayBackground(LineDisplayerCallback callback) {
        Log_Dev.afficheur_client.d(this.getClass(), "displayBackground", "sending background");
        showBackground(callback, true);
    }

    /**
     * Builds {"content":{"message":text}}; sendMessage adds the FIN_VENTE action before sending.
     */
    private void displayFinVente(LineDisplayerCallback callback, String text) {
        JSONObject message = new JSONObject();
        try {
            JSONObject content = new JSONObject();
            content.put("message", text);
            message.put("content", content);
        } catch (JSONException e) {
            Log_Dev.afficheur_client.e(this.getClass(), "displayEndingMessage", e.getMessage());
            e.printStackTrace();
        }

        sendMessage(CustomerDisplayMessageController.Actions.FIN_VENTE,
                message,
                callback);

        Log_Dev.afficheur_client.i(CustomerDisplay.class, "displayEndingMessage", "Affichage Fin_Vente");
        // lastMsg is set after sending, so it then holds the background image rather than the
        // end-of-sale text.
        lastMsg = CustomerDisplayMessageController.getJSONSetImageBG();
    }

    /**
     * Assigning lastMsg before sending means that, if this send triggers a connection, connect()
     * takes the lastMsg branch and skips the follow-up background step.
     */
    private void displayDocument(LineDisplayerCallback callback, LMDocument document) {

        lastMsg = CustomerDisplayMessageController.getJSONDoc(document);
        sendMessage(lastMsg, callback);

        String msg = lastMsg.toString();
        Log_Dev.afficheur_client.i(CustomerDisplay.class, "displayDocument", "Affichage du document " + msg);

    }

    /**
     * wantToDisplay true posts the background image; false sends nothing and reports success at
     * once. In both cases lastMsg becomes the background message, so a later reconnect takes
     * connect()'s lastMsg branch.
     */
    private void showBackground(LineDisplayerCallback callback, boolean wantToDisplay){
        Log_Dev.afficheur_client.d(CustomerDisplay.class, "showBackground", "wantToDisplay = " +
                wantToDisplay + ", isBgActive = " + isBgActive);

        //Si l'afficheur client se déconnecte, relancera le dernier msg
        lastMsg = CustomerDisplayMessageController.getJSONSetImageBG();
        if(wantToDisplay) {
            Log_Dev.afficheur_client.d(this.getClass(), "showBackground", "Displaying the bg...");
            sendMessage(lastMsg, callback);
            isBgActive = true;

        } else {
            Log_Dev.afficheur_client.d(this.getClass(), "showBackground", "Stopping display the bg...");
            callback.onSuccess();
            isBgActive = false;
        }


    }

    /**
     * Resets only the local state, so the next sendMessage goes through connect() again.
     */
    public void disconnect() {
        Log_Dev.afficheur_client.d(this.getClass(), "disconnect", ConnexionState.NO_CONNECTED.name());
        state = ConnexionState.NO_CONNECTED;
    }
}
