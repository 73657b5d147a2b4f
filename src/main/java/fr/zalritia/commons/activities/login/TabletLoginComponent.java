/*
 * Tablet seller login built on LoginScreen. It inflates the phone login layout, hides the
 * forgotten-password link, and gives LoginScreen the ids of the identifier search field, password
 * field, connect button, no-seller message and NFC switch. displayVendeurs shows the seller
 * spinner; search and badge modes hide it. The spinner's current item, after each choice and right
 * after filling, becomes the selected seller through setSelectedVendeur. getLimit returns 10 for
 * this component.
 */
package fr.zalritia.commons.activities.login;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.core.model.LMBVendeur;

import org.apache.commons.lang3.StringUtils;

import java.util.Collections;
import java.util.List;

/**
 * Seller login of the tablet login screen, the twin of PhoneLoginComponent: the sellers in a list
 * (or a search field when there are many), the password and the connection button. The view
 * listener is told when SSO is not available.
 */
public class TabletLoginComponent extends LoginScreen {

    private Spinner spinnerVendeur;

    public TabletLoginComponent(Activity activity, ViewGroup itemContainer, boolean useSSO, VendeurIdentificationComponent.ViewListener viewListener) {
        super(activity, itemContainer, useSSO, viewListener);
    }

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container) {
        // The layout is inflated with a null parent, so its root layout params are ignored here
        // and apply only once a container adds the view.
        return inflater.inflate(R.layout.phone_login_component, null);
    }

    @Override
    protected void bindView() {
        // itemView must already hold the inflated layout. spinnerVendeur stays null until this
        // runs, so the display methods below depend on bindView having run first.
        spinnerVendeur = itemView.findViewById(R.id.portable_vendeur_login);
        itemView.findViewById(R.id.forgotten_pwd).setVisibility(View.GONE);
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
        // The spinner is hidden before the parent switches to the search field, so only one of the
        // two is on screen.
        spinnerVendeur.setVisibility(View.GONE);
        super.displaySearchMode();
    }

    @Override
    protected void displayBadgeMode() {
        spinnerVendeur.setVisibility(View.GONE);
        // The parent's badge handling is not called; the manual identification is shown instead,
        // following the useSSO flag.
        displayIdentificationManuelle(useSSO);
    }

    @Override
    protected void displayVendeurs(List<LMBVendeur> vendeurs) {
        // Sorts the caller's list in place by lower-cased toString, so case does not affect the
        // order: "bob" comes before "Chris".
        Collections.sort(vendeurs, (v1, v2) -> StringUtils.lowerCase(v1.toString()).compareTo(StringUtils.lowerCase(v2.toString())));
        spinnerVendeur.setVisibility(View.VISIBLE);
        spinnerVendeur.setAdapter(new LMBAdvancedSpinnerAdapter("", vendeurs));
        spinnerVendeur.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The seller is read from the spinner's current item rather than from position, so
                // it always matches what the spinner shows.
                setSelectedVendeur((LMBVendeur) spinnerVendeur.getSelectedItem());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The first item is selected at once, without waiting for the spinner's callback; an empty
        // list gives a null seller.
        setSelectedVendeur((LMBVendeur) spinnerVendeur.getSelectedItem());
    }

    /** The tablet lists more sellers than the phone before switching to search. */
    @Override
    public int getLimit() {
        return 10;
    }
}
