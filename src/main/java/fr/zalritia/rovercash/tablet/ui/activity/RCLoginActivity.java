/*
 * Builds the landscape login screen, where the user picks one of the active vendors from a row of
 * avatars and types a password. initContent sets up the parts in order: the password field, the
 * forgotten-password option, then the vendor row, whose first entry starts selected. Typing in the
 * password field enables or disables the connect button. The button or the keyboard's Done action
 * calls tryLogin, which checks the credentials against the active profile. It passes the result to
 * a LoginComponent object whose hooks show progress and errors and, on success, open the basket or
 * the till screen.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.content.Context;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.activities.caisse.activity.Caisse;
import fr.zalritia.commons.activities.login.LoginComponent;
import fr.zalritia.commons.activities.login.LoginLandscapeActivity;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.IPopup;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.ui.utils.ObjectGestionAvatar;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.commons.utils.RCPicasso;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.manager.RoverCashLogin;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.interfaces.SimpleTextWatcher;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.rovercash.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RCLoginActivity extends LoginLandscapeActivity {

    /**
     * Read by the login attempt and by the error toast, which places itself relative to this
     * field.
     */
    private TextView inputPassword;

    /**
     * Holds one wrapper per active vendor, in query order; at most one has selected set, and the
     * login uses that one.
     */
    private List<ViewVendeur> viewVendeurs;
    /**
     * No click listener is set on it here except through manageConnectionButton, which runs only
     * when the password text changes.
     */
    private View btnConnection;

    @Override
    protected void initContent() {
        setContentView(R.layout.rc_login_activity);
        checkCanal();

        initTxtVersion();
        initPassword();
        initForgottenPwd();
        initLMBVersion();

        initVendeurs();

        initAppiumIds();
    }

    private void initPassword() {
        inputPassword = findViewById(R.id.txtInputPassword);

        // Pressing Done tries the login with whatever is typed, even while the connect button is
        // still dimmed; returning false lets the default editor action run as well.
        inputPassword.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId ==  EditorInfo.IME_ACTION_DONE){
                tryLogin();
            }
            return false;
        });

        inputPassword.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // The button state is updated only while the field is shown, so text changes on a
                // hidden field leave the button as it is.
                if(inputPassword.getVisibility() == View.VISIBLE) {
                    manageConnectionButton();
                }
            }
        });
    }

    private void initVendeurs(){
        viewVendeurs = new ArrayList<>();
        btnConnection = findViewById(R.id.btn_connecter);

        // Only vendors flagged active appear, in the order the query returns them.
        List<LMBVendeur> lstVendeurs = UIFront.getListOf(LMBVendeur.class, "SELECT * FROM vendeurs WHERE actif = '1'");


        View layoutVendeur = findViewById(R.id.layoutVendeurs);
        // The vendor strip shows at most 4 items side by side
        float itemVendeurWith = CommonsCore.getDimens(this, R.dimen.login_activitity_item_vendeur_width);
        ViewGroup.LayoutParams p = layoutVendeur.getLayoutParams();
        // For example, 120 px items give 240 px for 2 vendors and 480 px for 6 or more; with no
        // vendors the strip gets zero width.
        p.width = ((int) itemVendeurWith) * Math.min(lstVendeurs.size(), 4);
        layoutVendeur.setLayoutParams(p);

        ViewGroup container = findViewById(R.id.containerVendeurs);
        // Cleared first so that running this again does not stack duplicate vendor rows.
        container.removeAllViews();

        // One avatar helper is shared by every row.
        ObjectGestionAvatar objectGestionAvatar = new ObjectGestionAvatar();
        for(LMBVendeur vendeur : lstVendeurs){
            ViewVendeur viewVendeur = new ViewVendeur(vendeur, objectGestionAvatar);
            container.addView(viewVendeur.view);
            this.viewVendeurs.add(viewVendeur);
        }

        // The first vendor is preselected so a login can be tried at once; with no vendors nothing
        // is selected, and tryLogin then returns without doing anything.
        if(this.viewVendeurs.size() > 0){
            this.viewVendeurs.get(0).setSelected(true);
        }
    }

    @Override
    protected void initForgottenPwd(){
        // The inherited field is set before the superclass version runs, so that version sees this
        // layout's view.
        txtOptionLogin = findViewById(R.id.option_login);
        super.initForgottenPwd();
    }

    private void manageConnectionButton() {
        // Whitespace counts as blank, so a password of only spaces keeps the button at 45% opacity
        // with no listener.
        if(StringUtils.isNotBlank(inputPassword.getText().toString())){
            btnConnection.setAlpha(1);
            // Each keystroke on non-blank text sets a new listener in place of the previous one,
            // with the same effect.
            btnConnection.setOnClickListener((v)->{
                tryLogin();
            });
        }else{
            btnConnection.setOnClickListener(null);
            btnConnection.setAlpha(0.45f);
        }
    }

    private void tryLogin(){
        LMBVendeur lmbVendeur = getSelectedVendeur();
        // With no selected vendor there is no attempt and no message.
        if(lmbVendeur == null){
            return;
        }
        Log_User.logClick(Log_User.Element.LOGIN_VENDEUR_CLICK_CONNECTION, lmbVendeur);
        // Supplies this screen's UI hooks for the shared login flow: popups for messages, a
        // progress HUD reused across attempts, hiding the keyboard, and toast placement.
        LoginComponent.AbstractLoginObject loginObject = new LoginComponent.AbstractLoginObject() {
            @Override
            protected void showMessage(String message, String title) {
                IPopup.create(title, message).show(RCLoginActivity.this);
            }

            @Override
            protected void showProgress(Context context, String message) {
                // The HUD is created on first use; later attempts only change its message.
                if(RCLoginActivity.this.progressHUD == null){
                    RCLoginActivity.this.progressHUD = new LMBSVProgressHUD(context, message, true, false);
                }else{
                    RCLoginActivity.this.progressHUD.setMessage(message);
                }
                RCLoginActivity.this.progressHUD.showInView(300);
            }

            @Override
            protected void hideProgress() {
                if(RCLoginActivity.this.progressHUD != null){
                    RCLoginActivity.this.progressHUD.dismiss();
                }
            }

            @Override
            protected void hideKeyboard() {
                KeyboardUtils.hideKeyboard(RCLoginActivity.this, inputPassword);
            }

            @Override
            protected void displayErreurLogin(String message) {
                if(CommonsCore.isTabMode()){
                    // Show the error to the right of the password field
                    int[] location = new int[2];
                    // For a field at screen position (200, 400), 300 wide and 60 tall, the toast
                    // goes to x = 200 + 300 + 10 = 510 and y = 400 - 30 - 5 = 365.
                    inputPassword.getLocationOnScreen(location);
                    RCToast.makeText(RCLoginActivity.this, message, Toast.LENGTH_SHORT, Gravity.TOP | Gravity.START,
                            location[0] + inputPassword.getWidth() + 10,
                            location[1] - inputPassword.getHeight() / 2 - 5);
                }else{
                    // Outside tab mode the toast is centred by gravity and raised one field height
                    // above the field's top within its parent.
                    RCToast.makeText(RCLoginActivity.this, message, Toast.LENGTH_SHORT, Gravity.TOP, 0,
                            (int) inputPassword.getY() - inputPassword.getHeight());
                }
            }

            @Override
            protected void onVendeurLogged() {
                // The login screen closes first; the basket opens next unless the terminal reports
                // that the till must be opened, in which case the till screen opens instead.
                RCLoginActivity.this.finish();
                if(!TerminalCaisseHolder.getInstance().needOpenCaisse()){
                    Panier.open(RCLoginActivity.this);
                    return;
                }
                Caisse.open(RCLoginActivity.this);
            }

            @Override
            protected void onLoginOK() {}
        };
        // The credential check runs on this thread before onLoginResult is called, using the
        // active profile, the vendor's key value and the raw password text.
        loginObject.onLoginResult(this, lmbVendeur, RoverCashLogin.login(ProfileHolder.getInstance().getActiveProfile(), lmbVendeur.getKeyValue(), inputPassword.getText().toString()));
    }

    /**
     * Returns the vendor of the first selected wrapper, or null when none is selected; setSelected
     * keeps at most one selected.
     */
    private LMBVendeur getSelectedVendeur() {
        for(ViewVendeur viewVendeur : this.viewVendeurs){
            if(viewVendeur.selected){
                return viewVendeur.vendeur;
            }
        }
        return null;
    }

    @Override
    protected void onStop() {
        hideProgress();
        super.onStop();
    }

    /**
     * Holds one vendor's inflated row, its avatar and its selection circle; tapping the row
     * selects that vendor.
     */
    private class ViewVendeur {
        private View view;
        private LMBVendeur vendeur;
        private boolean selected = false;
        private View circleSelected;

        private ViewVendeur(LMBVendeur vendeur, ObjectGestionAvatar objectGestionAvatar) {
            this.vendeur = vendeur;
            // Inflated without a parent because the container adds the view afterwards.
            view = getLayoutInflater().inflate(R.layout.rc_login_activity_item_vendeur, null);
            TextView txtVendeur = view.findViewById(R.id.txtVendeur);
            txtVendeur.setText(vendeur.getPseudo());
            ImageView imgView = view.findViewById(R.id.img_user);

            // Picasso loads the avatar asynchronously and scales it to fit the image view.
            RCPicasso.get().load(objectGestionAvatar.getAvatarVendeur(RCLoginActivity.this, vendeur))
                    .fit()
                    .into(imgView);

            view.setOnClickListener(new PerformedClickListener(Log_User.Element.LOGIN_VENDEUR, vendeur.getNomComplet()) {
                @Override
                public void performClick(View v) {
                    // Tapping a row always selects it; tapping the row that is already selected
                    // keeps it selected.
                    setSelected(true);
                }
            });
            DisplayUtils.addRippleEffect(R.color.gris_clair, view);
            Appium.setId(view, Appium.AppiumId.LOGIN_ITEM_VENDEUR, vendeur.getPseudo());
            circleSelected = view.findViewById(R.id.circleSelected);
        }

        /**
         * Works like a radio group: selecting one row clears every other row, and clearing does
         * not recurse further because the loop runs only when selected is true.
         */
        private void setSelected(boolean selected){
            this.selected = selected;
            circleSelected.setVisibility(selected  ? View.VISIBLE : View.INVISIBLE);
            if(selected){
                for(ViewVendeur viewVendeur : viewVendeurs){
                    if(viewVendeur != this){
                        viewVendeur.setSelected(false);
                    }
                }
            }
        }
    }
}
