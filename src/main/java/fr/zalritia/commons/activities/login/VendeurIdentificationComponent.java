/*
 * Identifies a seller at login in one of four ways: SSO, a card read on a magnetic-stripe reader
 * or a GAX-capable payment device ("badge"), an NFC tag, or a pseudo/password form. initView looks
 * up views by ids the subclass supplies, lets the subclass bind its own views, then initContent
 * picks the mode. SSO is used when useSSO is set; otherwise badge mode is chosen when MSR is
 * active or the favourite device has GAX, and the password form when neither is. Every route ends
 * in onLoginResult, which the subclass implements. Card reads run on a worker thread in
 * LecturePisteGl that waits for the reader, then hands the result back on the UI thread.
 * selectedVendeur, loginProcess and progressHUD are shared between the click handlers, the
 * background callbacks and the progress dialog.
 */
package fr.zalritia.commons.activities.login;

import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.CommonsHolder;
import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.msr.MSRActivity;
import fr.zalritia.commons.graphics.searchComponants.KeyPreImeListener;
import fr.zalritia.commons.graphics.searchComponants.OnKeyPreIme;
import fr.zalritia.commons.graphics.searchComponants.SearchEditText;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.IPopup;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GL.SSO.ServiceSSO;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.manager.RoverCashLogin;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.interfaces.SimpleTextWatcher;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.LMBVendeurLogin;
import fr.zalritia.core.msr.MSRManager;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.activity.ActivityListener;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.operationResult.OperationListener;
import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.ui.UIBuiltIn;
import fr.zalritia.tpe.utils.LockableObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nfc.NFC;

import org.apache.commons.lang3.StringUtils;

public abstract class VendeurIdentificationComponent extends CommonsHolder implements ServiceSSO.VendeurLoginListener {

    /**
     * In SSO mode this picks what the connection button does: login opens the SSO login,
     * superviseur asks SSO for a supervisor.
     */
    public enum ACTION {
        login,
        superviseur,
    }

    /**
     * Called on the UI thread after an SSO error has switched the component to non-SSO mode, so
     * the host can update its own views.
     */
    public interface ViewListener {
        void onNoSSo();
    }

    //Views
    private SearchEditText edtIdentifiant;
    /**
     * Can be null when the layout has no view for getNfcResId; initContent then skips NFC.
     */
    private View nfcView;
    protected EditText edtPassword;
    protected TextView txtMessageNoVendeur;
    protected Button btnConnection;

    //NFC
    private NFC nfc;

    protected ACTION action;
    protected boolean useSSO;
    protected ViewListener viewListener;
    /**
     * Set to true by initSearchMode and not reset anywhere in this class.
     */
    private boolean isSearchMode;

    /**
     * Non-null while a badge read is in progress; cleared when the result arrives or when the
     * progress dialog is dismissed.
     */
    protected LoginProcess loginProcess;
    protected LMBSVProgressHUD progressHUD;

    /**
     * The seller chosen through search, NFC or setSelectedVendeur; manageConnectionButton and
     * tryLogin both depend on it.
     */
    protected LMBVendeur selectedVendeur;

    /**
     * Only stores the mode flags; views are resolved later in initView.
     */
    VendeurIdentificationComponent(Activity activity, ViewGroup parentView, ACTION action, boolean useSSO, ViewListener viewListener) {
        super(activity, parentView);
        this.action = action;
        this.useSSO = useSSO;
        this.viewListener = viewListener;
    }

    /**
     * Views are looked up first so that bindView and initContent can use them. bindView runs
     * before initContent so subclass views exist when initContent calls display hooks such as
     * displayBadgeMode or displaySearchMode.
     */
    @Override
    protected void initView() {
        edtIdentifiant = itemView.findViewById(getIdentifiantSearchEditTextResId());
        edtPassword = itemView.findViewById(getPasswordResId());
        btnConnection = itemView.findViewById(getConnectionResId());
        txtMessageNoVendeur = itemView.findViewById(getMessageNoVendeurResId());
        nfcView = itemView.findViewById(getNfcResId());
        bindView();

        initContent();

        // On the SCO template, the views from getToHide are hidden while either text field has
        // focus.
        if (ApplicationTemplate.isSCO()) {
            gestionKeyboard(Arrays.asList(edtIdentifiant, edtPassword), getToHide());
        }
    }

    /**
     * By default there is nothing to hide, so gestionKeyboard only installs its listeners.
     */
    protected List<View> getToHide(){
        return new ArrayList<>();
    }

    protected abstract int getIdentifiantSearchEditTextResId();

    protected abstract int getNfcResId();

    protected abstract int getPasswordResId();

    protected abstract int getConnectionResId();

    protected abstract int getMessageNoVendeurResId();

    /**
     * Mode choice. For example, useSSO false, MSR inactive and a favourite device without GAX
     * leads to the manual form. onSSOError calls this again after clearing useSSO.
     */
    protected void initContent() {
        Log_Dev.activity.i(VendeurIdentificationComponent.class, "initContent");
        if (useSSO) {
            displayIdentificationManuelle(true);
        } else {
            if (MSRManager.isActive()) {
                initBadgeMode();
            } else {
                RCPaymentDevice device1 = RCPaymentDevice.Utils.getFavori();
                if (device1 != null && device1.hasGax()) {
                    initBadgeMode();
                } else {
                    displayIdentificationManuelle(false);
                }
            }

        }
        // NFC is offered only outside SSO and only when the layout has an NFC view.
        if(!useSSO && nfcView != null){
            initNFC();
        }

        // Pressing Enter in the password field tries to log in. Returning false leaves the editor
        // action unconsumed.
        edtPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (KeyboardUtils.pressedEnter(actionId, event)) {
                Log_User.logClick(Log_User.Element.LOGIN_CONNEXION, activity.getString(R.string.identification_msr));
                tryLogin();
            }
            return false;
        });

        // The button state is checked again on each password change, but only while the field is
        // visible, that is in manual or search mode.
        edtPassword.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (edtPassword.getVisibility() == View.VISIBLE) {
                    manageConnectionButton();
                }
            }
        });
    }

    /**
     * NFC needs three things: a host activity that can pass NFC events, NFC available on the
     * device, and at least one seller with an nfc login. If any is missing, the NFC view is
     * hidden.
     */
    private void initNFC(){
        if(activity instanceof NFC.ActivityListenable
                && NFC.isAvailable(activity)
                && LMBVendeurLogin.hasVendeurWith(LMBVendeurLogin.RefType.nfc)) {
            nfcView.setVisibility(View.VISIBLE);
            // Each tag ID read is tried as an nfc login. On OK the reader is stopped and the
            // matching seller is loaded. On any other result the seller stays null and
            // onLoginResult receives that null with the failure result.
            NFC.OnReceivedID onReceivedID = new NFC.OnReceivedID() {
                @Override
                public void run(String s) {
                    RoverCashLogin.LoginResult loginResult = RoverCashLogin.login(ProfileHolder.getInstance().getActiveProfile(), LMBVendeurLogin.RefType.nfc, s);
                    // Cleared before the check so that a failed read does not leave a selection
                    // from an earlier read.
                    selectedVendeur = null;
                    if (loginResult == RoverCashLogin.LoginResult.OK) {
                        nfc.stop();
                        selectedVendeur = UIFront.getById(LMBVendeur.class, loginResult.idVendeur);
                    }
                    onLoginResult(selectedVendeur, loginResult);
                }
            };
            nfc = NFC.start((NFC.ActivityListenable) activity, new ActivityListener(), onReceivedID);
            // The reader keeps listening after a read, so a failed tag can be followed by another
            // without restarting NFC.
            nfc.setStopAfterRead(false);
        } else {
            nfcView.setVisibility(View.GONE);
        }
    }

    /**
     * Active-seller count above which the search field is used. With a limit of 20, 25 active
     * sellers gives search mode, while 20 or fewer calls displayVendeurs.
     */
    public abstract int getLimit();

    /**
     * The base version only hides the search field; a subclass shows its own list of sellers here.
     */
    protected void displayVendeurs() {
        if (edtIdentifiant != null) {
            edtIdentifiant.setVisibility(View.GONE);
        }
    }

    protected abstract void bindView();

    /**
     * setSelectedVendeur calls this only when the selection really changes, and that includes a
     * change to null.
     */
    protected abstract void onVendeurSelected(LMBVendeur vendeurSelected);

    /**
     * Common outcome of every route: password, NFC, badge and SSO. The seller is null when the
     * result is a failure without a matched seller.
     */
    public abstract void onLoginResult(LMBVendeur vendeur, RoverCashLogin.LoginResult result);

    protected void onLoginOK() {

    }

    /**
     * Runs when the popup from showMessage(title, message, true) is closed or validated.
     */
    protected abstract void onVendeurLogged();

    //Gestion SSO -------------------------------------------------------------------------------------------------------

    @Override
    public void onVendeurConnected(LMBVendeur vendeur) {
        // SSO success goes through the same onLoginResult path with an OK result.
        onLoginResult(vendeur, RoverCashLogin.LoginResult.OK);
    }

    @Override
    public void onVendeurNoFound() {
        // The badge flow also uses this popup when a card read ends with VENDOR_NOT_FOUND.
        MessagePopupNice.create(activity.getString(R.string.vendeur_inconnu), activity.getString(R.string.error)).show(activity);
    }

    @Override
    public void onSSOError() {
        // Posted to the UI thread because it changes views. Clearing useSSO and running
        // initContent again switches to badge or manual mode, and can also enable NFC.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                useSSO = false;
                initContent();
                if (viewListener != null) {
                    viewListener.onNoSSo();
                }
            }
        });
    }

    @Override
    public void onNoConnexion() {
        MessagePopupNice.create(activity.getString(R.string.verif_etat_internet), activity.getString(R.string.error)).show(activity);
    }

    //--------------------------------------------------------------------------------------------------------------------

    protected void displayIdentificationManuelle(boolean useSSO) {
        // The parameter hides the field of the same name. With SSO, both text fields are hidden
        // and the button starts the SSO flow. Without SSO, the password form is shown and the
        // button stays inactive until a seller and a password are given.
        displayLayoutBadge(false);
        if (useSSO) {
            btnConnection.setAlpha(1f);
            edtPassword.setVisibility(View.GONE);
            if (edtIdentifiant != null) {
                edtIdentifiant.setVisibility(View.GONE);
            }

            // For login, this component is the SSO listener, so the results come back through
            // onVendeurConnected, onVendeurNoFound, onSSOError or onNoConnexion.
            btnConnection.setOnClickListener(v -> {
                switch (action) {
                    case login:
                        ServiceSSO.getService().goToLogin(this);
                        break;
                    case superviseur:
                        // The supervisor answer is moved to the UI thread. A null answer is
                        // reported as VENDOR_NOT_FOUND.
                        ServiceSSO.getService().logSuperviseur(response -> activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onLoginResult(response, response != null ? RoverCashLogin.LoginResult.OK : RoverCashLogin.LoginResult.VENDOR_NOT_FOUND);
                            }
                        }));
                        break;
                }


            });

        } else {
            itemView.setBackground(ContextCompat.getDrawable(activity, android.R.color.transparent));
            edtPassword.setVisibility(View.VISIBLE);
            btnConnection.setText(CommonsCore.getResourceString(activity, R.string.bouton_connexion));
            // Sets the button's starting state: faded and without a listener until a seller is
            // selected and the password is not blank.
            manageConnectionButton();
            // The search field is used only if it exists and the active-seller count is above
            // getLimit; otherwise the subclass list is shown.
            if (edtIdentifiant != null && QueryExecutor.getCountOf("vendeurs", "actif = 1") > getLimit()) {
                edtIdentifiant.setVisibility(View.VISIBLE);
                initSearchMode();
            } else {
                displayVendeurs();
            }
        }
    }

    /**
     * Hides both text fields and turns the button into a badge-read trigger. The read uses the
     * piste_gl login type and reports on the UI thread.
     */
    void initBadgeMode() {
        if (edtIdentifiant != null) {
            edtIdentifiant.setVisibility(View.GONE);
        }
        edtPassword.setVisibility(View.GONE);
        btnConnection.setAlpha(1f);
        btnConnection.setText(CommonsCore.getResourceString(activity, R.string.identification_badge));
        btnConnection.setOnClickListener(new PerformedClickListener(Log_User.Element.LOGIN_CONNEXION, activity.getString(R.string.identification_msr)){
            @Override
            public void performClick(View view) {
                // Kept in a field so that dismissing the progress dialog can clear it.
                loginProcess = new LoginProcess();
                loginProcess.start(activity, LMBVendeurLogin.RefType.piste_gl, new LoginProcess.ILoginResult() {

                    @Override
                    public void showLoading(Context context, String message) {
                        VendeurIdentificationComponent.this.showProgress(context, message);
                    }

                    @Override
                    public void run(RoverCashLogin.LoginResult result) {
                        // Cleared before the result is handled, since the read is finished.
                        loginProcess = null;
                        hideProgress();
                        // A positive idVendeur means a seller was matched, so that seller is
                        // loaded and passed on with the result. A VENDOR_NOT_FOUND without an id
                        // shows the unknown-seller popup.
                        if (result.idVendeur > 0) {
                            onLoginResult(UIFront.getById(LMBVendeur.class, result.idVendeur), result);
                        } else if (result == RoverCashLogin.LoginResult.VENDOR_NOT_FOUND) {
                            onVendeurNoFound();
                        }
                    }
                });
            }
        });
        displayBadgeMode();
    }

    protected abstract void displayBadgeMode();

    /**
     * Search logic: a unique prefix match (countSearch 1) fills in the full pseudo, selects that
     * seller and moves to the password field. Several prefix matches still select a seller when
     * the typed text equals one pseudo exactly. With active "marc" and "marie", typing "marc"
     * gives a unique prefix, while "mar" selects nothing.
     */
    protected void initSearchMode() {
        isSearchMode = true;
        edtIdentifiant.setVisibility(View.VISIBLE);
        edtIdentifiant.setOnSearchListener(search -> {
            // Both the search term and the field text must be blank to clear the selection.
            if (StringUtils.isBlank(search) && StringUtils.isBlank(edtIdentifiant.getText().toString())) {
                setSelectedVendeur(null);
            } else {
                // The prefix count uses the search term, while the exact count uses the current
                // field text. The two may differ.
                long countSearch = QueryExecutor.getCountOf("vendeurs", "actif = 1 AND pseudo like " + DatabaseUtils.sqlEscapeString(search + "%"));
                long countPseudo = QueryExecutor.getCountOf("vendeurs", "actif = 1 AND pseudo = " + DatabaseUtils.sqlEscapeString(edtIdentifiant.getText().toString()));
                if (countSearch == 1l) {
                    LMBVendeur currentVendeur = UIFront.get(LMBVendeur.class, "actif = 1 AND pseudo like " + DatabaseUtils.sqlEscapeString(search + "%"), false);
                    // Fills in the rest of the pseudo for the single seller whose pseudo starts
                    // with the search term.
                    edtIdentifiant.setText(currentVendeur.getPseudo());
                    setSelectedVendeur(currentVendeur);
                    edtPassword.requestFocus();
                    KeyboardUtils.showKeyboard(activity, edtPassword);
                } else if (countSearch > 1l && countPseudo == 1) {
                    setSelectedVendeur(UIFront.get(LMBVendeur.class, "actif = 1 AND pseudo = " + DatabaseUtils.sqlEscapeString(edtIdentifiant.getText().toString()), false));
                } else {
                    setSelectedVendeur(null);
                }
            }
        });
        edtIdentifiant.setLogUserParams(Log_User.Element.LOGIN_IDENTIFIANT);
        edtPassword.setVisibility(View.VISIBLE);
        displaySearchMode();
    }

    protected abstract void displaySearchMode();

    /**
     * Helper for subclasses that sets up badge mode. It shows the badge layout and hides the other
     * mode. An underlined link switches to the password form and shows a back button that returns
     * to badge mode. Any argument may be null.
     */
    protected final void displayBadgeMode(View autreMode, TextView btnManuel, View btnScanier, View btn_retour) {
        btnConnection.setAlpha(1f);
        displayLayoutBadge(true);
        if (autreMode != null) {
            autreMode.setVisibility(View.GONE);
        }

        if (btnManuel != null) {
            SpannableString spannableString = new SpannableString(CommonsCore.getResourceString(activity, R.string.identification_manuelle));
            // The underline covers the whole text, from 0 to its length.
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
            btnManuel.setVisibility(View.VISIBLE);
            btnManuel.setText(spannableString);
            btnManuel.setOnClickListener(new PerformedClickListener(Log_User.Element.LOGIN_IDENTIFICATION_MANUELLE) {
                @Override
                public void performClick(View v) {
                    if (btn_retour != null) {
                        btn_retour.setVisibility(View.VISIBLE);
                        btn_retour.setOnClickListener(new PerformedClickListener(Log_User.Element.LOGIN_RETOUR) {
                            @Override
                            public void performClick(View v) {
                                // The keyboard is closed for both fields before going back to
                                // badge mode, since both may have been in use.
                                KeyboardUtils.hideKeyboard(activity, edtIdentifiant);
                                KeyboardUtils.hideKeyboard(activity, edtPassword);
                                btn_retour.setVisibility(View.GONE);
                                initBadgeMode();
                            }
                        });
                    }
                    // useSSO is false whenever initContent chose badge mode, and nothing here sets
                    // it back to true, so this opens the password form.
                    displayIdentificationManuelle(useSSO);
                }
            });
        }
        if (btnScanier != null) {
            btnScanier.setVisibility(View.GONE);
        }
    }

    /**
     * Some layouts may have no layout_badge view. The exception from calling a method on a null
     * result is swallowed, so the call does nothing there.
     */
    protected final void displayLayoutBadge(boolean visible) {
        try {
            itemView.findViewById(R.id.layout_badge).setVisibility(visible ? View.VISIBLE : View.GONE);
        } catch (Exception ignore) {
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    public void setSelectedVendeur(LMBVendeur selectedVendeur) {
        // Compares by identity, so setting the same object again neither refreshes the button nor
        // calls onVendeurSelected again.
        if (this.selectedVendeur != selectedVendeur) {
            this.selectedVendeur = selectedVendeur;
            manageConnectionButton();
            onVendeurSelected(selectedVendeur);
        }
    }

    /**
     * The button counts as active with alpha 1 and a click listener, and as inactive with alpha
     * 0.45 and no listener. The listener is rebuilt each time so it logs the current seller.
     */
    private void manageConnectionButton() {
        if (selectedVendeur != null
                && StringUtils.isNotBlank(edtPassword.getText().toString())) {
            btnConnection.setAlpha(1f);
            btnConnection.setOnClickListener(new PerformedClickListener(Log_User.Element.LOGIN_CONNEXION, selectedVendeur) {
                @Override
                public void performClick(View v) {
                    tryLogin();
                }
            });
        } else {
            btnConnection.setOnClickListener(null);
            btnConnection.setAlpha(0.45f);

        }
    }

    /**
     * Uses the seller's key value together with the typed password. The Enter key can reach this
     * without a selection, and that case is reported as VENDOR_NOT_FOUND without checking any
     * password.
     */
    private void tryLogin() {
        if (selectedVendeur != null) {
            RoverCashLogin.LoginResult loginResult = RoverCashLogin.login(ProfileHolder.getInstance().getActiveProfile(), selectedVendeur.getKeyValue(), edtPassword.getText().toString());
            onLoginResult(selectedVendeur, loginResult);
        } else {
            onLoginResult(null, RoverCashLogin.LoginResult.VENDOR_NOT_FOUND);
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    protected void displayErreurLogin(String msg) {
        // On tablets the toast is placed right of the password field, using screen coordinates.
        // For example, a field at (100, 300) of size 400×60 gives x = 100 + 400 + 10 = 510 and y =
        // 300 - 30 - 5 = 265. On phones it is centred horizontally, one field height above the
        // field's Y within its parent.
        int posX;
        int posY;
        if (CommonsCore.isTabMode()) {
            int[] pos = new int[2];
            edtPassword.getLocationOnScreen(pos);
            posX = pos[0] + edtPassword.getWidth() + 10;
            posY = pos[1] - edtPassword.getHeight() / 2 - 5;
            RCToast.makeText(activity, msg, Toast.LENGTH_SHORT, Gravity.TOP | Gravity.START, posX, posY);
        } else {
            posY = (int) edtPassword.getY() - edtPassword.getHeight();
            RCToast.makeText(activity, msg, Toast.LENGTH_SHORT, Gravity.TOP, 0, posY);
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    public static class LoginProcess {
        /**
         * Each call uses a new reader helper and returns at once; the callback arrives later on
         * the UI thread.
         */
        public void start(Activity a, LMBVendeurLogin.RefType type, ILoginResult callback) {
            LecturePisteGl lecturePisteGl = new LecturePisteGl();
            lecturePisteGl.start(a, type, callback);
        }

        /**
         * run is called on the UI thread by LecturePisteGl. The one-argument showLoading falls
         * back to the authentification_progress text.
         */
        public interface ILoginResult {
            void run(RoverCashLogin.LoginResult loginResult);

            default void showLoading(Context context) {
                showLoading(context, CommonsCore.getResourceString(context, R.string.authentification_progress));
            }

            void showLoading(Context context, String message);
        }
    }


    private static class LecturePisteGl {

        /**
         * getLoginWith waits for the card reader to answer, so the whole sequence runs on a new
         * thread rather than the UI thread.
         */
        private void start(Activity a, LMBVendeurLogin.RefType type, LoginProcess.ILoginResult callback) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = a;
                    switch (type) {
                        // Only piste and piste_gl are handled. Any other type gives INVALID_PARAM,
                        // which shows an "operation impossible" popup and does not call the
                        // callback.
                        case piste:
                        case piste_gl: {
                            // If no seller has a login of this type, a warning is shown and
                            // VENDOR_NOT_FOUND is returned without reading a card.
                            boolean hasVendeurWithReftype = LMBVendeurLogin.hasVendeurWith(type);
                            if (!hasVendeurWithReftype) {
                                message(activity, a.getString(R.string.no_vendeur_with_piste));
                                result(activity, RoverCashLogin.LoginResult.VENDOR_NOT_FOUND, callback);
                                return;
                            }
                            // first and second are the two values read, such as the two MSR
                            // tracks. If the first does not log in and the second is not blank,
                            // the second is tried. Only an OK from either one is returned as OK;
                            // every other case becomes VENDOR_NOT_FOUND.
                            Pair<String, String> loginWith = getLoginWith(a);
                            if (loginWith == null || StringUtils.isBlank(loginWith.first)) {
                                result(a, RoverCashLogin.LoginResult.VENDOR_NOT_FOUND, callback);
                            } else {
                                String login = type.applyConfig(loginWith.first);

                                RoverCashLogin.LoginResult logResult = RoverCashLogin.login(ProfileHolder.getInstance().getActiveProfile(), type, login);
                                if (logResult == RoverCashLogin.LoginResult.OK) {
                                    result(activity, logResult, callback);
                                } else if (StringUtils.isNotBlank(loginWith.second)) {
                                    login = type.applyConfig(loginWith.second);
                                    logResult = RoverCashLogin.login(ProfileHolder.getInstance().getActiveProfile(), type, login);
                                    if (logResult == RoverCashLogin.LoginResult.OK) {
                                        result(activity, logResult, callback);
                                    } else {
                                        result(activity, RoverCashLogin.LoginResult.VENDOR_NOT_FOUND, callback);
                                    }
                                } else {
                                    result(a, RoverCashLogin.LoginResult.VENDOR_NOT_FOUND, callback);
                                }
                            }
                            break;
                        }
                        default: {
                            result(a, RoverCashLogin.LoginResult.INVALID_PARAM, callback);
                        }
                    }


                }
            }).start();
        }

        /**
         * Logs the result name and moves to the UI thread, where INVALID_PARAM is turned into a
         * popup and every other result goes to the callback.
         */
        private void result(Activity a, RoverCashLogin.LoginResult loginResult, LoginProcess.ILoginResult callback) {
            final RoverCashLogin.LoginResult login = loginResult;
            final Activity activity = a;
            Log_Dev.general.i(LecturePisteGl.class, "onResult", login.name());
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (login == RoverCashLogin.LoginResult.INVALID_PARAM) {
                        MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.operation_impossible), CommonsCore.getResourceString(activity, R.string.warning));
                    } else {
                        callback.run(loginResult);
                    }
                }
            });
        }

        /**
         * Shows a warning popup on the UI thread. It is queued before the VENDOR_NOT_FOUND result
         * that follows it.
         */
        private void message(Activity a, String message) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = a;
                    MessagePopupNice.show(activity, message, CommonsCore.getResourceString(activity, R.string.warning));
                }
            });
        }

        /**
         * With an active MSR both tracks are read. Otherwise a GAX device read gives a single
         * value, with null as the second entry.
         */
        private Pair<String, String> getLoginWith(Activity a) {

            boolean hasMSR = MSRManager.isActive();
            Log_Dev.general.i(VendeurIdentificationComponent.class, "getLoginWith", "hasMSR : " + hasMSR);

            if (MSRManager.isActive()) {
                Pair<String, String> loginMSR = getLoginWithMSR(a);
                Log_Dev.msr.i(VendeurIdentificationComponent.class, "loginMSR", loginMSR.toString());
                return loginMSR;
            } else {
                return new Pair<String, String>(getLoginWithGax(a), null);
            }
        }

        /**
         * Opens the MSR screen and waits until onMSRRead releases the lock with the two tracks.
         */
        private Pair<String, String> getLoginWithMSR(Activity a) {
            final Activity activity = a;
            return LockableObject.start(new LockableObject.ILocked<Pair<String, String>>() {
                @Override
                public void run(LockableObject<Pair<String, String>> lockTask) {
                    MSRActivity.start(activity, new MSRManager.ReaderListener() {
                        @Override
                        public void onMSRRead(String track1, String track2) {
                            lockTask.release(new Pair<String, String>(track1, track2));
                        }
                    });

                }
            });
        }

        /**
         * Returns null when there is no favourite device with GAX, which the caller treats as
         * VENDOR_NOT_FOUND.
         */
        private String getLoginWithGax(Activity a) {
            RCPaymentDevice device = RCPaymentDevice.Utils.getFavori();
            final Activity activity = a;

            if (device != null && device.hasGax()) {
                return LockableObject.start(new LockableObject.ILocked<String>() {
                    @Override
                    public void run(LockableObject<String> lockTask) {
                        new PopupLecturePiste(activity, device, lockTask);
                    }
                });
            }
            return null;
        }

        /**
         * Reader dialog titled with the device name. It is registered as the device's UI listener
         * and runs a GAX pre-read. On success it releases the lock with the card number; on any
         * other outcome it releases without a value.
         */
        private static class PopupLecturePiste extends UIBuiltIn {

            private boolean finished = false;
            private RCPaymentDevice device;

            public PopupLecturePiste(Activity a, RCPaymentDevice device, LockableObject<String> lockTask) {
                super(a, a.getString(R.string.lecteur_piste_, device.getName()));
                this.device = device;

                OperationListener listener = new OperationListener() {
                    @Override
                    public void onResult(OperationResult result) {
                        // Guards against repeated onResult calls so the lock is released once.
                        if (finished) return;
                        finished = true;
                        if (result.type == OperationResult.Type.SUCCESS) {
                            lockTask.release(result.getNumeroCarte());
                        } else {
                            lockTask.release();
                        }
                    }
                };

                device.setUIListener(this);
                // The pre-read is tied to the id of the current seller and limited to the GAX
                // tender type.
                device.executeOperation(a, listener, null, PaymentDevice.Operation.Prelecture(VendeurHolder.getCurrentID(), true, PaymentDevice.TenderType.GAX));
            }

            @Override
            protected void init() {
                super.init();
            }
        }

    }

    //--------------------------------------------------------------------------------------------------------------------------

    protected void showProgress(final Context context, String message) {
        // Posted to the main looper so background threads can call it. The first call creates the
        // dialog, whose dismissal clears both progressHUD and loginProcess. Later calls show the
        // existing dialog again and update its message.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (progressHUD == null) {
                    progressHUD = new LMBSVProgressHUD(context, message, true, true);
                    progressHUD.setAsDialog(true);
                    progressHUD.setOnDismissListener(new Runnable() {
                        @Override
                        public void run() {
                            progressHUD = null;
                            loginProcess = null;
                        }
                    });
                    progressHUD.showInView();
                } else {
                    progressHUD.showInView();
                    progressHUD.setMessage(message);
                }
            }
        });
    }

    protected void hideProgress() {
        // Also posted to the main looper, so it runs after any showProgress posted earlier.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (progressHUD != null)
                    progressHUD.dismiss();
            }
        });
    }

    /**
     * Dismisses any progress dialog when the host stops.
     */
    public void onStop() {
        hideProgress();
    }

    protected void showMessage(String title, String message) {
        showMessage(title, message, false);
    }

    /**
     * With vendeurLogged, both closing and validating the popup lead to onVendeurLogged.
     */
    protected void showMessage(String title, String message, boolean vendeurLogged) {
        IPopup messagePopupNice = IPopup.create(message, title);
        if (vendeurLogged) {
            messagePopupNice.setOnCloseListener(this::onVendeurLogged);
            messagePopupNice.setOnValidateListener(this::onVendeurLogged);
        }
        messagePopupNice.show(activity);
    }

    public boolean isSearchMode() {
        return isSearchMode;
    }

    //On apelle la méthode pour tous les items qui ne doivent pas s'afficher clavier visible
    public void gestionKeyboard(List<View> hideInteractions, List<View> toHide) {
        // Applies only to views that implement KeyPreImeListener. Gaining focus or a click hides
        // every non-null view in toHide, and the Back key seen before the IME shows them again.
        // These calls replace any focus or click listener already set on those views.
        for (View view : hideInteractions) {
            if (view instanceof KeyPreImeListener) {
                view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            for (View v1 : toHide) {
                                if (v1 != null)
                                    v1.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (View v1 : toHide) {
                            if (v1 != null) v1.setVisibility(View.GONE);
                        }
                    }
                });

                ((KeyPreImeListener)view).setOnKeyPreIme(new OnKeyPreIme() {
                    @Override
                    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                        if(keyCode == KeyEvent.KEYCODE_BACK){
                            for(View v1 : toHide){
                                if (v1 != null) v1.setVisibility(View.VISIBLE);
                            }
                        }
                        // Returning false leaves Back unconsumed, so it can still close the
                        // keyboard.
                        return false;
                    }
                });

            }
        }
    }
}
