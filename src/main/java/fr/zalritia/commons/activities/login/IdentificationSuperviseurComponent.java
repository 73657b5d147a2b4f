/*
 * Supervisor identification screen built on VendeurIdentificationComponent. The superclass gets
 * ACTION.superviseur and the SSO state; this class supplies the view ids, the display modes and
 * the vendor list. displayVendeurs queries active vendors, other than the current one, who hold
 * the supervisor-intervention permission, sorts them and fills a spinner, and each selection
 * refreshes the avatar. After a successful login, onLoginResult checks that the supervisor may
 * intervene and has more of the requested permissions allowed than the current vendor. If so, it
 * records the intervention on the current document and in history and then calls
 * onPermissionAccepted. Otherwise it hides progress and shows a warning or the login error.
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

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.commons.popup.IdentificationSuperviseurPopup;
import fr.zalritia.commons.ui.utils.ObjectGestionAvatar;
import fr.zalritia.commons.utils.RCPicasso;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GL.SSO.ServiceSSO;
import fr.zalritia.core.config.manager.RoverCashLogin;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.HistoriqueAction;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class IdentificationSuperviseurComponent extends VendeurIdentificationComponent {

    private Spinner spinnerVendeur;
    private ImageView userImg;
    private TextView txtOptionLogin;
    private View btnRetour;

    private ObjectGestionAvatar gestionAvatar;

    /**
     * The requested permissions: used for the supervisor check, for the history entries, and for
     * one intervention record each on the document.
     */
    private List<LMBPermission> lstPermissions;
    private LMBDocLineStandard docLine;

    private IdentificationSuperviseurPopup.OnPermissionAccepted onPermissionAccepted;

    public IdentificationSuperviseurComponent(Activity rootActivity, ViewGroup parent, List<LMBPermission> lstPermissions, LMBDocLineStandard docLine, IdentificationSuperviseurPopup.OnPermissionAccepted onPermissionAccepted) {
        super(rootActivity, parent, ACTION.superviseur, ServiceSSO.getService().isActif(), null);
        this.lstPermissions = lstPermissions;
        this.docLine = docLine;
        this.onPermissionAccepted = onPermissionAccepted;
    }

    @Override
    public View inflateView(LayoutInflater inflater, ViewGroup parent) {
        // Inflated with a null root, so the root's layout_* attributes are not resolved against
        // any parent here.
        return inflater.inflate(R.layout.identification_vendeur_component, null);
    }

    @Override
    protected void bindView() {
        spinnerVendeur = (Spinner) itemView.findViewById(R.id.switch_vendeur_login);
        userImg = (ImageView) itemView.findViewById(R.id.switch_vendeur_popup_img_user);
        txtOptionLogin = (TextView) itemView.findViewById(R.id.option_login);
        btnRetour = itemView.findViewById(R.id.btn_retour);

        // Runs before any vendor is chosen, so the avatar loads for a null vendor and the avatar
        // manager gets created.
        refreshUserImg(null);
    }

    /**
     * These ids tell the superclass which views in the shared vendor layout to use for search,
     * password, connect, the no-vendor message and NFC.
     */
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
        return R.id.switch_vendeur_message_no_vendeur;
    }

    @Override
    protected int getNfcResId() {
        return R.id.switch_vendeur_nfc;
    }

    @Override
    protected void displayVendeurs() {
        super.displayVendeurs();
        // The permission id is looked up by enum name, and the current vendor's id is excluded so
        // the logged-in vendor never appears as their own supervisor.
        long id_permission = LMBPermission.getPermissionByName(LMBPermission.Permission.perm_intervenir_superviseur.name()).getKeyValue();
        long id_vendeur = VendeurHolder.getCurrentVendeur().getKeyValue();
        final String query = "SELECT * FROM vendeurs AS vd JOIN users_permissions AS up ON up.id_vendeur = vd.id_vendeur AND up.id_permission = "+id_permission+" AND up.value = 1 " +
                "WHERE vd.actif = 1 AND vd.id_vendeur != " + id_vendeur;
        // The superclass display runs first; this filtered list then replaces the spinner contents
        // through the private overload.
        final List<LMBVendeur> users = UIFront.getListOf(LMBVendeur.class, query);
        displayVendeurs(users);
    }

    @Override
    public int getLimit() {
        return 10;
    }

    /**
     * A non-empty list fills a sorted spinner. An empty list hides the spinner, password and
     * connect views and shows a red "no supervisor" message instead.
     */
    private void displayVendeurs(final List<LMBVendeur> users) {
        userImg.setVisibility(View.VISIBLE);

        if (users.size() > 0) {
            txtOptionLogin.setVisibility(View.GONE);
            // Case-insensitive order by display text; for example "bob", "Alice" sorts to "Alice",
            // "bob".
            Collections.sort(users, (vendeur, vendeur2) -> StringUtils.lowerCase(vendeur.toString()).compareTo(StringUtils.lowerCase(vendeur2.toString())));
            spinnerVendeur.setVisibility(View.VISIBLE);
            spinnerVendeur.setAdapter(new LMBAdvancedSpinnerAdapter("", users));

            spinnerVendeur.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
                    LMBVendeur vendeur = (LMBVendeur) spinnerVendeur.getSelectedItem();
                    setSelectedVendeur(vendeur);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }

            });
            // Selects the spinner's current item straight away so the selected vendor and avatar
            // are set before any selection event fires.
            setSelectedVendeur((LMBVendeur) spinnerVendeur.getSelectedItem());
        } else {
            spinnerVendeur.setVisibility(View.GONE);
            itemView.findViewById(R.id.switch_vendeur_password).setVisibility(View.GONE);
            itemView.findViewById(R.id.switch_vendeur_connect).setVisibility(View.GONE);
            txtOptionLogin.setText(CommonsCore.getResourceString(activity, R.string.aucun_superviseur));
            txtOptionLogin.setTextColor(ContextCompat.getColor(activity, R.color.red_error_dark));
        }
    }

    @Override
    protected void displaySearchMode() {
        userImg.setVisibility(View.VISIBLE);
        spinnerVendeur.setVisibility(View.GONE);
        txtOptionLogin.setVisibility(View.GONE);
    }

    @Override
    protected void displayBadgeMode() {
        displayBadgeMode(spinnerVendeur, txtOptionLogin, userImg, btnRetour);
    }

    @Override
    protected void onVendeurSelected(LMBVendeur vendeur) {
        refreshUserImg(vendeur);
    }

    @Override
    protected void onVendeurLogged() { }

    @Override
    public void onLoginResult(LMBVendeur vendeur, RoverCashLogin.LoginResult result) {
        // Three outcomes: login OK with enough rights, login OK with too few rights (warning), or
        // login failed (the result's error message).
        if (result == RoverCashLogin.LoginResult.OK) {
            if (checkAllowedPermission(vendeur)) {
                LMDocument document = DocHolder.getInstance().getCurrentDoc();
                if (document != null) {
                    document.addHistoSuperViseur(vendeur, docLine,lstPermissions);
                    // Adds one intervention per requested permission, pairing the current vendor
                    // with the supervisor. The document is saved once, with doSaveOrUpdate(false),
                    // after all entries are added.
                    for (LMBPermission perm:lstPermissions) document.addInterventionSuperviseur(VendeurHolder.getCurrentVendeur(), vendeur, perm);
                    document.doSaveOrUpdate(false);
                }
                // The history action is traced even when no document is open; the acceptance
                // callback runs last.
                final HistoriqueAction.SUPERVISEUR_INTERVENTION histo = new HistoriqueAction.SUPERVISEUR_INTERVENTION(vendeur, lstPermissions);
                histo.trace();
                onPermissionAccepted.accepted(true, vendeur);
            } else {
                // Progress is hidden only on the failure paths; on success, onPermissionAccepted
                // takes over.
                hideProgress();
                String title = CommonsCore.getResourceString(activity, R.string.warning);
                String message = CommonsCore.getResourceString(activity, R.string.superviseur_not_best_permissions);
                showMessage(title, message, true);
            }
        } else {
            hideProgress();
            displayErreurLogin(CommonsCore.getResourceString(activity, result.errorResId));
        }
    }

    /**
     * Both conditions must hold: the supervisor may intervene, and has at least one requested
     * permission allowed beyond what the current vendor has. The method is final, so subclasses
     * cannot loosen this check.
     */
    protected final boolean checkAllowedPermission(LMBVendeur vendeur) {
        return vendeur.canAdminIntervenirSuperviseur() && vendeur.hasAtLeastOneMoreAllowedThan(VendeurHolder.getCurrentVendeur(), lstPermissions);
    }

    /**
     * Creates the avatar manager on the first call, which comes from bindView, and fits the loaded
     * image into userImg.
     */
    private void refreshUserImg(LMBVendeur vendeur) {
        if (gestionAvatar == null) {
            gestionAvatar = new ObjectGestionAvatar();
        }
        RCPicasso.get().load(gestionAvatar.getAvatarVendeur(activity, vendeur)).fit().into(userImg);
    }

}
