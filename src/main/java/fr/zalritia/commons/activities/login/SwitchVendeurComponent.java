/*
 * Vendor switching component used together with SwitchVendeurPopup's listener. It never uses SSO.
 * It shows a vendor avatar that follows the spinner selection and sorts vendors alphabetically.
 * After login it clears the MappingManager map and notifies the listener instead of opening
 * another screen. The avatar is added to the views the base class hides.
 */
package fr.zalritia.commons.activities.login;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.commons.popup.SwitchVendeurPopup;
import fr.zalritia.commons.ui.utils.ObjectGestionAvatar;
import fr.zalritia.commons.utils.RCPicasso;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.model.LMBVendeur;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SwitchVendeurComponent extends LoginComponent {
    private Spinner spinnerVendeur;
    private TextView txtOptionLogin;
    /**
     * Notified from onVendeurLogged; it is assigned only after the super constructor returns.
     */
    private SwitchVendeurPopup.OnVendeurSelectedListener onVendeurSelected;
    protected View btnRetour;
    private ImageView userImg;
    private ObjectGestionAvatar gestionAvatar;

    public SwitchVendeurComponent(Activity activity, ViewGroup itemContainer, SwitchVendeurPopup.OnVendeurSelectedListener onVendeurSelected) {
        super(activity, itemContainer, false, null);
        this.onVendeurSelected = onVendeurSelected;
    }

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.switch_vendeur_component, null);
    }

    @Override
    protected void bindView() {
        spinnerVendeur = (Spinner) itemView.findViewById(R.id.switch_vendeur_login);
        userImg = (ImageView) itemView.findViewById(R.id.switch_vendeur_popup_img_user);
        txtOptionLogin = (TextView) itemView.findViewById(R.id.option_login);
        btnRetour = itemView.findViewById(R.id.btn_retour);

        refreshUserImg(null);//init possible anonyme
    }

    @Override
    protected List<View> getToHide() {
        List<View> toHide = super.getToHide();
        // Arrays.asList gives a fixed-size list, so both lists are copied into a new ArrayList:
        // the base views first, then the avatar.
        List<View> other = Arrays.asList(userImg);
        List<View> result = new ArrayList<>();
        result.addAll(toHide);
        result.addAll(other);
        return result;
    }

    @Override
    protected int getIdentifiantSearchEditTextResId() {
        return R.id.switch_vendeur_identifiant;
    }

    @Override
    protected int getPasswordResId() {
        return R.id.switch_vendeur_password;
    }

    @Override
    protected int getConnectionResId() {
        return R.id.switch_vendeur_connect;
    }

    @Override
    protected int getMessageNoVendeurResId() {
        return R.id.switch_message_no_vendeur;
    }

    @Override
    protected int getNfcResId() {
        return R.id.switch_vendeur_nfc;
    }

    @Override
    protected void displayVendeurs(List<LMBVendeur> vendeurs) {
        // List mode shows the avatar and hides the option link before filling the spinner.
        userImg.setVisibility(View.VISIBLE);
        txtOptionLogin.setVisibility(View.GONE);

        // Same in-place, case-insensitive ordering on toString() as the phone component.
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

        // Applies the initial spinner selection immediately; with an empty list this passes null.
        setSelectedVendeur((LMBVendeur) spinnerVendeur.getSelectedItem());
    }

    @Override
    protected void displaySearchMode() {
        // Unlike the phone version, base search mode is not called; only the avatar stays visible.
        userImg.setVisibility(View.VISIBLE);
        spinnerVendeur.setVisibility(View.GONE);
        txtOptionLogin.setVisibility(View.GONE);
    }

    @Override
    protected void displayBadgeMode() {
        // Passes this component's four views to the base overload.
        displayBadgeMode(spinnerVendeur, txtOptionLogin, userImg, btnRetour);
    }

    @Override
    protected void onVendeurSelected(LMBVendeur vendeur) {
        refreshUserImg(vendeur);
    }

    private void refreshUserImg(LMBVendeur vendeur) {
        // The avatar helper is created on first use and then reused for every refresh.
        if (gestionAvatar == null) {
            gestionAvatar = new ObjectGestionAvatar();
        }

        // fit() scales the image to userImg's size, so Picasso waits until the view is measured; a
        // null vendor comes from the initial call in bindView.
        RCPicasso.get().load(gestionAvatar.getAvatarVendeur(activity, vendeur)).fit().into(userImg);
    }

    @Override
    protected void onLoginOK() {
        // A successful switch clears the MappingManager map, which the other login components
        // shown do not do.
        MappingManager.getInstance().clearMap();
    }

    @Override
    protected void onVendeurLogged() {
        onVendeurSelected.onVendeurSelected();
    }

    @Override
    public int getLimit() {
        // This component uses 10, compared with 5 for PhoneLoginComponent.
        return 10;
    }


}
