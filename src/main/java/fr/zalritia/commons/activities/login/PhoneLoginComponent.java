/*
 * Phone version of the login component. It inflates the phone layout, gives the base class the
 * view ids it uses for its fields, and shows vendors in an alphabetically sorted spinner. It also
 * adds a forgotten password link. No view listener is passed. Search and badge modes hide the
 * spinner. Badge mode on a phone goes straight to manual identification, which re-applies the
 * forgotten password link each time.
 */
package fr.zalritia.commons.activities.login;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GL.SSO.ServiceSSO;
import fr.zalritia.core.internet.BrowserOpener;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PhoneLoginComponent extends LoginScreen {
    private Spinner spinnerVendeur;
    private TextView txtMdpOublie;

    public PhoneLoginComponent(Activity activity, ViewGroup itemContainer, boolean useSSO) {
        super(activity, itemContainer, useSSO, null);
    }

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with a null parent, so the root's layout parameters are not resolved against a
        // container.
        return inflater.inflate(R.layout.phone_login_component, null);
    }

    @Override
    protected void bindView() {
        spinnerVendeur = itemView.findViewById(R.id.portable_vendeur_login);
        txtMdpOublie = itemView.findViewById(R.id.forgotten_pwd);

        // Both calls need txtMdpOublie, so they must follow the lookups just above.
        initAppiumIds();
        initForgottenPwd();
    }

    @Override
    protected int getIdentifiantSearchEditTextResId() {
        return R.id.portable_vendeur_identifiant;
    }

    @Override
    protected int getPasswordResId() {
        return R.id.portable_vendeur_password;
    }

    @Override
    protected int getConnectionResId() {
        return R.id.portable_vendeur_connect;
    }

    @Override
    protected int getMessageNoVendeurResId() {
        return R.id.portable_message_no_vendeur;
    }

    @Override
    protected int getNfcResId() {
        return R.id.switch_vendeur_nfc;
    }

    @Override
    protected void displaySearchMode() {
        spinnerVendeur.setVisibility(View.GONE);
        super.displaySearchMode();
    }

    @Override
    protected void displayBadgeMode() {
        spinnerVendeur.setVisibility(View.GONE);
        // No badge-specific screen is shown on a phone; it falls through to manual identification
        // using the component's own useSSO flag.
        displayIdentificationManuelle(useSSO);
    }

    @Override
    protected void displayIdentificationManuelle(boolean useSSo) {
        super.displayIdentificationManuelle(useSSo);
        // Runs after the base display so the link text and click handler are set again each time
        // manual identification is shown.
        initForgottenPwd();
    }

    @Override
    protected void displayVendeurs(List<LMBVendeur> vendeurs) {
        // Sorts the given list in place, case-insensitively on toString(), so "bob" comes before
        // "Carl".
        Collections.sort(vendeurs, (vendeur, t1) -> {
            String faker = StringUtils.lowerCase(vendeur.toString());
            String faker2 = StringUtils.lowerCase(t1.toString());
            return faker.compareTo(faker2);
        });
        spinnerVendeur.setVisibility(View.VISIBLE);

        spinnerVendeur.setAdapter(new LMBAdvancedSpinnerAdapter("", vendeurs));
        spinnerVendeur.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setSelectedVendeur((LMBVendeur) spinnerVendeur.getSelectedItem());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Sets the vendor right away from the spinner's initial selection (the first item, or null
        // for an empty list) instead of waiting for the listener callback.
        setSelectedVendeur((LMBVendeur) spinnerVendeur.getSelectedItem());
    }

    private void initForgottenPwd() {
        txtMdpOublie.setText(CommonsCore.getResourceString(activity, R.string.pwd_forgotten));
        RoverCashProfile profile = ProfileHolder.getActive();
        // Active for LMB or Lite profiles when SSO is off; the click handler keeps the profile
        // read at this point. Otherwise the link is hidden.
        if ((profile.isLMBProfile() || profile.isLite()) && !ServiceSSO.getService().isActif()) {
            txtMdpOublie.setOnClickListener(new PerformedClickListener(Log_User.Element.LOGIN_MDP_OUBLIE) {
                @Override
                public void performClick(View v) {
                    if (profile.isLMBProfile()) {
                        BrowserOpener.openToUri(activity, profile.getAppUrl() + activity.getResources().getString(R.string.site_mdp_oublie));
                    }
                    else if (profile.isLite()) {
                        BrowserOpener.openToUri(activity, activity.getResources().getString(R.string.assistance_url));
                    }
                }
            });
        } else {
            txtMdpOublie.setVisibility(View.GONE);
        }
    }

    @Override
    public int getLimit() {
        // This component uses 5, compared with 10 for SwitchVendeurComponent.
        return 5;
    }

    private void initAppiumIds() {
        Appium.setId(txtMdpOublie, Appium.AppiumId.LOGIN_CHAMP_MDP_OUBLIE);
    }
}
