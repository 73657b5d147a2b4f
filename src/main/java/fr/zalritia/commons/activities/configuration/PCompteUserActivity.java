/*
 * Builds the user account menu inside a host fragment activity; it is a helper, not an activity.
 * getContentLayout inflates the menu and wires its buttons, so it must be called before viewMenu
 * or manager is used. Each button hides the menu, sends a title through OnSetTitle, runs the back
 * callback, then replaces the fragment zone with the matching fragment. The password and avatar
 * entries, with their separators, are shown only when the current seller may manage them, while
 * permissions is always wired.
 */
package fr.zalritia.commons.activities.configuration;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.fragment.compteUtilisateur.AvatarFragment;
import fr.zalritia.commons.activities.fragment.compteUtilisateur.CompteUserPwd;
import fr.zalritia.commons.activities.fragment.compteUtilisateur.CompteUserRightsFragment;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.holder.VendeurHolder;

public class PCompteUserActivity {

    private final RCFragmentActivity activity;
    public View viewMenu;
    private ViewGroup layout;
    private final OnSetTitle onSetTitle;
    private Runnable onClickBack;
    public FragmentManager manager;

    /**
     * The title callback and the back action are stored here and run on each menu click.
     */
    public PCompteUserActivity(RCFragmentActivity activity, OnSetTitle onSetTitle, Runnable onClickBack ){
        this.activity = activity;
        this.onSetTitle = onSetTitle;
        this.onClickBack = onClickBack;
    }

    public View getContentLayout(LayoutInflater inflater, ViewGroup viewGroup) {
        // The menu is inflated with no parent, and the viewGroup argument is not used.
        layout = (ViewGroup) inflater.inflate(R.layout.p_configuration_compte_user_menu, null, false);
        initContent();
        return layout;
    }

    private void initContent() {
        viewMenu = layout.findViewById(R.id.layout_menu);
        manager = activity.getSupportFragmentManager();
        // Both the button and its separator are shown or hidden together, so the menu never shows
        // a stray divider.
        if( VendeurHolder.getInstance().getCurrent().canAdminPassword() ) {
            layout.findViewById(R.id.btn_mot_de_passe).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.separator_mot_de_passe).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.btn_mot_de_passe).setOnClickListener((view) -> {
                viewMenu.setVisibility(View.GONE);
                onSetTitle.onSetTitle(CommonsCore.getResourceString(activity, R.string.hint_mdp));
                onClickBack.run();
                manager.beginTransaction().replace(R.id.fragment_zone, new CompteUserPwd()).commit();
            });
        } else{
            layout.findViewById(R.id.btn_mot_de_passe).setVisibility(View.GONE);
            layout.findViewById(R.id.separator_mot_de_passe).setVisibility(View.GONE);
        }

        // The permissions entry has no rights check and is always clickable.
        layout.findViewById(R.id.btn_permissions).setOnClickListener((view) -> {
            viewMenu.setVisibility(View.GONE);
            onSetTitle.onSetTitle(CommonsCore.getResourceString(activity, R.string.config_user_rights));
            onClickBack.run();
            manager.beginTransaction().replace(R.id.fragment_zone, new CompteUserRightsFragment()).commit();
        });

        if( VendeurHolder.getInstance().getCurrent().canAdminAvatar() ) {
            layout.findViewById(R.id.btn_avatar).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.separator_avatar).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.btn_avatar).setOnClickListener((view) -> {
                viewMenu.setVisibility(View.GONE);
                onSetTitle.onSetTitle(CommonsCore.getResourceString(activity, R.string.config_user_avatar));
                onClickBack.run();
                manager.beginTransaction().replace(R.id.fragment_zone, new AvatarFragment()).commit();
            });
        }else{
            layout.findViewById(R.id.btn_avatar).setVisibility(View.GONE);
            layout.findViewById(R.id.separator_avatar).setVisibility(View.GONE);
        }

    }

    /**
     * Lets the host show a title for the sub-screen that a menu button opens.
     */
    public interface OnSetTitle{
        void onSetTitle(String titre);
    }
}
