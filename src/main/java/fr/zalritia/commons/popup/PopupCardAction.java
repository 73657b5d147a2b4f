/*
 * Builds an identification dialog that shows a title, an HTML message and a row of tappable cards,
 * each of which starts one way of reading a client card. The constructor stores the texts, wraps
 * the caller's client listener so that every result also closes the dialog, and fills the card
 * list through the subclass's initCards only when ApplicationTemplate.isGL() is true. show() then
 * inflates the layout, binds the shared widgets, adds one view per card and calls the
 * initOtherContent hook before displaying the dialog. initDummyForScan can then route scanner
 * input from a hidden text field to a Scanned callback.
 */
package fr.zalritia.commons.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.typeface.ImageViewColored;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.tpe.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class PopupCardAction {

    protected Activity activity;
    protected View view;
    protected AlertDialog alertDialog;
    /**
     * Holds the dismissing wrapper built in the constructor, not the listener the caller passed
     * in.
     */
    protected PopupIdentifyClient.SearchClientFidelite.OnClientFound listener;

    private final String title;
    private final String msg;

    protected EditText edtBarcode;
    protected View viewScanner;
    protected View btnValidate;

    protected abstract void initCards();

    /**
     * Empty hook that show() calls after the widgets and cards are bound and before the dialog
     * appears, so an override can use edtBarcode, viewScanner and btnValidate.
     */
    public void initOtherContent(){

    }

    public void show(){
        // A new view and dialog are built on every call, using the tablet layout when
        // CommonsCore.isTabMode() is true.
        this.view = activity.getLayoutInflater().inflate(CommonsCore.isTabMode() ? R.layout.popup_card_action : R.layout.p_popup_card_action, null, false);

        alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setView(view, 0, 0, 0, 0);

        TextView title = view.findViewById(R.id.popup_card_action_title);
        TextView msg = view.findViewById(R.id.popup_card_action_msg);
        title.setText(this.title);
        // The message is parsed as HTML, so tags in msg are rendered rather than shown as text.
        msg.setText(Html.fromHtml(this.msg));
        view.findViewById(R.id.popup_card_action_cross).setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_CARTE_CROSS) {
            @Override
            public void performClick(View v) {
                alertDialog.dismiss();
            }
        });

        // These three fields are only set once show() runs, so subclasses must not use them
        // earlier.
        edtBarcode = view.findViewById(R.id.popup_card_input_barcode);
        viewScanner = view.findViewById(R.id.popup_card_layout_scanner);
        btnValidate = view.findViewById(R.id.popup_card_yes_button);

        LinearLayout llCards = view.findViewById(R.id.popup_card_action_cards_container);
        // Clears any children the inflated container holds, so only the generated cards appear.
        llCards.removeAllViews();
        // cards stays null when initCards never ran (non-GL template) or never assigned it, and
        // the row is then left empty.
        if(cards != null) {
            for (Card c : cards) {
                llCards.addView(c.generateView(activity));
            }
        }
        initOtherContent();

        // Keeps the soft keyboard closed when the dialog opens, even if an input field takes
        // focus.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        alertDialog.show();
    };

    /**
     * Filled by the subclass in initCards; the order of the list is the order of the cards on
     * screen.
     */
    protected List<Card> cards;

    PopupCardAction(Activity activity, String title, String msg, PopupIdentifyClient.SearchClientFidelite.OnClientFound listener) {
        this.activity = activity;
        this.title = title;
        this.msg = msg;

        // Each callback forwards to the caller first and then closes the dialog. The null check
        // covers a result that arrives before show() has created the dialog.
        this.listener = new PopupIdentifyClient.SearchClientFidelite.OnClientFound() {
            @Override
            public void onClient(Client client) {
                listener.onClient(client);
                if(alertDialog != null){
                    alertDialog.dismiss();
                }
            }

            @Override
            public void onClientRH(Client client) {
                listener.onClientRH(client);
                if(alertDialog != null){
                    alertDialog.dismiss();
                }
            }

            @Override
            public void onClientGAX(Client client, String identifiant, String libelle) {
                listener.onClientGAX(client, identifiant, libelle);
                if(alertDialog != null){
                    alertDialog.dismiss();
                }
            }

            @Override
            public void onDummyFound(Client client, int productsCount, LMBHttpRequestNew.Origine origine) {
                listener.onDummyFound(client, productsCount, origine);
                if(alertDialog != null){
                    alertDialog.dismiss();
                }
            }

            @Override
            public void onNotFound(String number) {
                listener.onNotFound(number);
                if(alertDialog != null){
                    alertDialog.dismiss();
                }
            }
        };

        // initCards runs from inside this constructor, before the subclass constructor body and
        // its field initializers, so it can only use state that is already set here.
        if(ApplicationTemplate.isGL()){
            initCards();
        }
    }

    /**
     * Cartes affichées dans la popup pour faciliter l'identification
     */
    public static class Card {
        private String lib;
        private Drawable drawable;
        private View.OnClickListener listener;

        Card(String lib, Drawable drawable, View.OnClickListener listener) {
            this.lib = lib;
            this.drawable = drawable;
            this.listener = listener;
        }

        public View generateView(Activity activity) {
            // The layout comes from the overridable getIDLayoutAction, which is how COF_SCO swaps
            // in its own card layout while keeping the same content.
            View view = activity.getLayoutInflater().inflate(getIDLayoutAction(), null, false);
            ((ImageViewColored) view.findViewById(R.id.card_img)).setImageDrawable(drawable, R.color.blanc);
            ((TextView) view.findViewById(R.id.card_lib)).setText(Html.fromHtml(lib));
            // A card built with a null listener still renders but does not react to taps.
            if (listener != null) {
                view.setOnClickListener(listener);
            }
            DisplayUtils.addRippleEffect(new View[]{view});
            return view;
        }

        protected int getIDLayoutAction() {
            return R.layout.popup_card_action_card;
        }

        /**
         * Joins the two texts as an HTML line and a bold line, e.g. "Read" and "Brand" give
         * "Read<br><b>Brand</b>", which generateView renders through Html.fromHtml.
         */
        private static String format(String label, String fabricant) {
            return label + "<br><b>" + fabricant + "</b>";
        }

        public static class COF extends Card {
            public COF(Activity activity, PopupIdentifyClient.SearchClientFidelite.OnClientFound listener) {
                // The label, icon and click action are fixed here. A tap starts the Cofinoga read
                // with the listener given to this card.
                super(format(activity.getResources().getString(R.string.identify_client_read), activity.getResources().getString(R.string.identify_client_cofinoga)), ContextCompat.getDrawable(activity, R.drawable.payment_terminal_128), new PerformedClickListener(Log_User.Element.POPUP_CARTE_LIRE_CARTE_COF) {
                    @Override
                    public void performClick(View v) {
                        PopupIdentifyClient.SearchClientFidelite.runCofinoga(activity, listener);
                    }
                });
            }
        }

        /**
         * Same text, icon and click action as COF; only the inflated layout differs.
         */
        public static class COF_SCO extends Card.COF {
            public COF_SCO(Activity activity, PopupIdentifyClient.SearchClientFidelite.OnClientFound listener) {
                super(activity, listener);
            }

            @Override
            protected int getIDLayoutAction() {
                return R.layout.popup_card_action_card_sco;
            }
        }

        public static class PisteGL extends Card {

            public PisteGL(Activity activity, PopupIdentifyClient.SearchClientFidelite.OnClientFound listener) {
                // A tap starts the GAX read, whose result goes to the listener through onClientGAX
                // or the other callbacks.
                super(format(activity.getString(R.string.lecture), activity.getString(R.string.piste)), ContextCompat.getDrawable(activity, R.drawable.fid_card_search), new PerformedClickListener(Log_User.Element.POPUP_CARTE_LIRE_PISTE) {
                    @Override
                    public void performClick(View v) {
                        PopupIdentifyClient.SearchClientFidelite.runGax(activity, listener);
                    }
                });
            }
        }

        /**
         * Builds the cards from configuration, COF first and then PisteGL. The list is empty,
         * never null, when neither option is enabled.
         */
        public static List<Card> get(Activity activity, PopupIdentifyClient.SearchClientFidelite.OnClientFound listener) {
            List<Card> cards = new ArrayList<>();

            if(RoverCashVariableInstance.READ_CLIENT_CARD_COFINOGA.get()){
                cards.add(new COF(activity, listener));
            }
            JSONObject configPiste = RoverCashVariableInstance.LOGIN_PISTE_GL.get();
            // A missing config or a missing "actif" key counts as 0, so only an explicit 1 adds
            // the track card.
            if(configPiste != null && (Utils.JSONUtils.getInt(configPiste, "actif", 0) == 1)){
                cards.add(new PisteGL(activity, listener));
            }

            return cards;
        }
    }

    /**
     * Must be called after show(), because it looks up the hidden field inside the view that
     * show() inflates.
     */
    void initDummyForScan(Scanned scanned){

        EditText dummy_for_scan = view.findViewById(R.id.dummy_for_scan);

        dummy_for_scan.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Editor actions can come without a key event (for example from the soft
                // keyboard), and those are ignored here.
                if(event == null){
                    return false;
                }
                // Only the Enter key-down ends a scan; the matching key-up falls through and
                // returns false.
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                        String code = view.getText().toString();

                        scanned.result(code);
                        // Clearing the field makes the next scan start from empty instead of
                        // appending to the previous code.
                        view.setText("");
                        return true;
                    }
                }
                return false;
            }
        });
        // Focus is moved here so keystrokes from a keyboard-style scanner land in this field.
        dummy_for_scan.requestFocus();
    }

    /**
     * Receives the full text read before Enter, once for each scan.
     */
    public interface Scanned{
        void result(String code);
    }
}
