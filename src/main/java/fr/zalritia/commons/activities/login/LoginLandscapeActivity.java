/*
 * Builds the landscape login screen on top of LoginActivity by supplying its layout, its container
 * and a TabletLoginComponent, then wiring the surrounding views in onBindView. onBindView first
 * fills the footer. Without SSO, it then picks badge or password identification and sets the
 * option link to match. initIdentificationManuelle and initForgottenPwd swap the option link's
 * text and click handler, and they show or hide the back button, so the two modes toggle into each
 * other. isIdentificationBadge is shared state: onBindView sets it and initForgottenPwd reads it,
 * so onBindView must run first. onDestroy stops the component and detaches the listeners.
 */
package fr.zalritia.commons.activities.login;

import android.os.Build;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.SCOFonctionnalities;
import fr.zalritia.commons.activities.AboutFragment;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GL.SSO.ServiceSSO;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.internet.BrowserOpener;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.msr.MSRManager;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.util.Calendar;

/**
 * Une activité permettant la saisie des différents login, mot de passe ou badge par le vendeur.
 */
public class LoginLandscapeActivity extends LoginActivity {

    /**
     * Back button used only in badge identification: shown after switching to manual entry, hidden
     * again when returning to badge mode.
     */
    private View btnRetour;
    protected TextView txtOptionLogin;
    /**
     * True when badge identification is available; set during non-SSO binding and read by
     * initForgottenPwd to decide whether the back button is offered.
     */
    private boolean isIdentificationBadge;

    @Override
    protected int getResLayoutId() {
        return R.layout.login_activity;
    }

    @Override
    protected LinearLayout getLoginContainer() {
        return (LinearLayout) findViewById(R.id.login_activity_container);
    }

    @Override
    protected LoginComponent getLoginComponent(boolean useSSO) {
        // No item container is passed, and the listener's onNoSSo re-runs onBindView(false), so
        // the badge/password wiring below happens once the component reports that SSO is not used.
        return new TabletLoginComponent(this, null, useSSO, new VendeurIdentificationComponent.ViewListener() {
            @Override
            public void onNoSSo() {
                onBindView(false);
            }
        });
    }

    @Override
    protected void onBindView(boolean useSSO) {
        Log_Dev.activity.i(getClass(), "onBindView");
        initTxtVersion();
        txtOptionLogin = findViewById(R.id.option_login);
        btnRetour = findViewById(R.id.btn_retour);

        // The SCO entry appears only when the SCO mode variable is on and the register does not
        // need opening; if SCOFonctionnalities.start returns false, a warning popup is shown
        // instead.
        if(RoverCashVariableInstance.MODE_SCO.get() && !TerminalCaisseHolder.getInstance().needOpenCaisse()){
            View smartCashoutMode = findViewById(R.id.login_mode_sco);
            smartCashoutMode.setVisibility(View.VISIBLE);
            smartCashoutMode .setOnClickListener(new PerformedClickListener(Log_User.Element.LOGIN_MODE_SCO) {
                @Override
                public void performClick(View v) {
                    if(!SCOFonctionnalities.start(getActivity())){
                        MessagePopupNice.show(getActivity(), getString(R.string.sco_not_allowed), getString(R.string.warning));
                    }
                }
            });
        }
        // With SSO the option link is hidden, and badge detection, logo wiring and Appium ids are
        // all skipped.
        if(useSSO){
            txtOptionLogin.setVisibility(View.GONE);
        }else {
            this.isIdentificationBadge = false;
            RCPaymentDevice cbDevice = RCPaymentDevice.Utils.getFavori();
            // The badge variable is required in both branches: with a favourite payment device
            // that has Gax it alone enables badges; otherwise an active MSR reader is also needed.
            if(cbDevice != null && cbDevice.hasGax() && RoverCashVariableInstance.IDENTIFICATION_BADGE_ACTIF.get()){
                isIdentificationBadge = true;
            } else {
                isIdentificationBadge = RoverCashVariableInstance.IDENTIFICATION_BADGE_ACTIF.get() && MSRManager.isActive();
                Log_Dev.general.i(LoginLandscapeActivity.class, "onBindView", "hasMSR " + isIdentificationBadge);
            }

            // Badge mode starts by offering the manual identification link; otherwise the
            // forgotten password link is shown directly.
            if (isIdentificationBadge) {
                initIdentificationManuelle();
            } else {
                initForgottenPwd();
            }
            LinearLayout logoLayout = findViewById(R.id.layout_logo);
            // In search mode the logo is pushed 90dp down and the scroll view's margins are reset
            // to zero; both casts assume these views sit directly in a ConstraintLayout.
            if(this.loginComponent.isSearchMode()){
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) logoLayout.getLayoutParams();
                layoutParams.setMargins(0, DisplayUtils.convertDpToPixelInt(90, this), 0, 0);
                logoLayout.setLayoutParams(layoutParams);
                ScrollView scrollLogin = findViewById(R.id.scroll_login);
                ConstraintLayout.LayoutParams scrollLayoutParams = (ConstraintLayout.LayoutParams) scrollLogin.getLayoutParams();
                scrollLayoutParams.setMargins(0, 0, 0, 0);
                scrollLogin.setLayoutParams(scrollLayoutParams);
            }
            // Tapping the logo opens maintenance access.
            logoLayout.setOnClickListener(new AboutFragment.AccessMaintenance(getActivity()));

            initAppiumIds();
        }
    }

    /**
     * Fills the main footer with year, app name and version, then the terminal number if one is
     * set, then, in debug only, screen and API details, for example " - sw600dp - API 30 -
     * 240dpi". A second footer line is shown only for an LMB profile.
     */
    protected void initTxtVersion(){
        TextView txtFooter = findViewById(R.id.login_txt_footer);
        TextView txtFooterOptions = findViewById(R.id.login_txt_footer_options);

        String currentYear = GetterUtil.getString(Calendar.getInstance().get(Calendar.YEAR));
        String roverCashName = RCCommons.getAppName(this);
        String roverCashVersion = CommonsCore.getRoverCashVersion();

        StringBuilder textFooter = new StringBuilder(getResources().getString(R.string.footer_text_and_version, currentYear, roverCashName, roverCashVersion));
        String idTerminal = GetterUtil.getString(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ID_TERMINAL));
        if (idTerminal != null && !idTerminal.isEmpty()) {
            textFooter.append(" ").append(CommonsCore.getResourceString(getBaseContext(), R.string.txt_num_terminal, idTerminal));
        }
        if (DebugHolder.isDebug()) {
            String apiVersion = GetterUtil.getString(Build.VERSION.SDK_INT);
            String screenDensityDpi = GetterUtil.getString(getResources().getDisplayMetrics().densityDpi);
            String screenWidthDp = GetterUtil.getString(getResources().getConfiguration().smallestScreenWidthDp);
            textFooter
                    .append(" - sw")
                    .append(screenWidthDp)
                    .append("dp")
                    .append(" - API ")
                    .append(apiVersion)
                    .append(" - ")
                    .append(screenDensityDpi)
                    .append("dpi");
        }
        txtFooter.setText(textFooter.toString());

        if (ProfileHolder.isActiveProfileLMB()) {
            txtFooterOptions.setVisibility(View.VISIBLE);
            StringBuilder textFooterOptions = new StringBuilder();
            String refCaisse = RoverCashProfile.getRefCaisse();
            // A reference counts as missing when it is null, empty or the literal text "null"; the
            // label is still shown either way.
            if (refCaisse != null && !refCaisse.isEmpty() && !refCaisse.equals("null")) {
                textFooterOptions.append(CommonsCore.getResourceString(getBaseContext(), R.string.txt_lib_ref_caisse, RoverCashProfile.getLibelleCaisse(), refCaisse));
            } else {
                // Falls back to escape_string with the cash register label, like the profit
                // centre fallback below.
                textFooterOptions.append(CommonsCore.getResourceString(getBaseContext(), R.string.escape_string, RoverCashProfile.getLibelleCaisse()));
            }
            // Same rule for the profit centre, always appended after " - " so the two parts stay
            // separated.
            String refCentreProfit = RoverCashProfile.getRefCentreProfit();
            if (refCentreProfit != null && !refCentreProfit.isEmpty() && !refCentreProfit.equals("null")) {
                textFooterOptions.append(" - ").append(CommonsCore.getResourceString(getBaseContext(), R.string.txt_lib_ref_centre_profit, RoverCashProfile.getLibelleCentreProfit(), refCentreProfit));
            } else {
                textFooterOptions.append(" - ").append(CommonsCore.getResourceString(getBaseContext(), R.string.escape_string, RoverCashProfile.getLibelleCentreProfit()));
            }
            txtFooterOptions.setText(textFooterOptions.toString());
        } else {
            txtFooterOptions.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the option link to "manual identification", underlined across its full length, and
     * hides the back button because the user is already in badge mode.
     */
    private void initIdentificationManuelle() {
        Log_Dev.activity.i(getClass(), "initIdentificationManuelle", "hash : "+this.hashCode());
        btnRetour.setVisibility(View.GONE);
        SpannableString txt = new SpannableString(getApplicationContext().getResources().getString(R.string.identification_manuelle));
        txt.setSpan(new UnderlineSpan(), 0, txt.length(), 0);
        txtOptionLogin.setText(txt);
        txtOptionLogin.setOnClickListener(new PerformedClickListener(Log_User.Element.LOGIN_IDENTIFICATION_MANUELLE) {
            @Override
            public void performClick(View v) {
                // Clicking moves to password entry: the link becomes the forgotten password link,
                // and the component shows manual identification without SSO.
                initForgottenPwd();
                loginComponent.displayIdentificationManuelle(false);
            }
        });
        txtOptionLogin.setVisibility(View.VISIBLE);
    }

    /**
     * Sets up password mode. When badges are available, the back button lets the user return to
     * badge mode by restoring the manual identification link and re-initialising the component's
     * badge mode.
     */
    protected void initForgottenPwd() {
        if(isIdentificationBadge) {
            btnRetour.setVisibility(View.VISIBLE);
            btnRetour.setOnClickListener(new PerformedClickListener(Log_User.Element.LOGIN_RETOUR) {
                @Override
                public void performClick(View v) {
                    initIdentificationManuelle();
                    loginComponent.initBadgeMode();
                }
            });
        }
        SpannableString txt = new SpannableString(getResources().getString(R.string.mdp_oublie));
        txt.setSpan(new UnderlineSpan(), 0, txt.length(), 0);
        txtOptionLogin.setText(txt);
        // The text is set before this check, but the link stays clickable only for an LMB profile
        // with SSO inactive; otherwise it is hidden.
        if (ProfileHolder.isActiveProfileLMB() && !ServiceSSO.getService().isActif()) {
            txtOptionLogin.setOnClickListener(new PerformedClickListener(Log_User.Element.LOGIN_MDP_OUBLIE) {
                @Override
                public void performClick(View v) {
                    RoverCashProfile profile = ProfileHolder.getActive();
                    if (profile.isLMBProfile()) {
                        // The reset page URL is the profile's app URL with the site_mdp_oublie
                        // path appended; a Lite profile opens the assistance URL instead.
                        BrowserOpener.openToUri(getActivity(), profile.getAppUrl() + getResources().getString(R.string.site_mdp_oublie));
                    }
                    else if (profile.isLite()) {
                        BrowserOpener.openToUri(getActivity(), getResources().getString(R.string.assistance_url));
                    }
                }
            });
        } else {
            txtOptionLogin.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The component is stopped after super.onDestroy(). The null checks matter because both views
     * are assigned only in onBindView; clearing listeners and references drops the anonymous
     * listeners that hold the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(loginComponent != null){
            loginComponent.onStop();
        }

        if(btnRetour != null) {
            btnRetour.setOnClickListener(null);
            btnRetour = null;
        }
        if(txtOptionLogin != null){
            txtOptionLogin.setOnClickListener(null);
            txtOptionLogin = null;
        }
    }

    /**
     * Called only on the non-SSO path. It gives the option link a fixed test id, and it is
     * protected so subclasses can tag more views.
     */
    protected void initAppiumIds() {
        Appium.setId(txtOptionLogin, Appium.AppiumId.LOGIN_CHAMP_MDP_OUBLIE);
    }
}
