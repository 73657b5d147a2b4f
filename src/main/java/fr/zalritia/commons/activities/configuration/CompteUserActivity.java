/*
 * Builds the user account configuration screen: a side menu of entries, each pairing a title with
 * a fragment shown in a shared fragment zone. getContentLayout inflates the layout and binds the
 * menu and title views, then initListMenu picks the entries from the active profile and current
 * seller rights. It shows the first entry and sets the title to match. The adapter then swaps
 * fragments and the title on each menu click.
 */
package fr.zalritia.commons.activities.configuration;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.fragment.compteUtilisateur.AvatarFragment;
import fr.zalritia.commons.activities.fragment.compteUtilisateur.CompteUserPwd;
import fr.zalritia.commons.activities.fragment.compteUtilisateur.CompteUserRightsFragment;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class CompteUserActivity {

    private final RCFragmentActivity activity;

    private ListView menu;
    private TextView fragmentTitle;

    public CompteUserActivity(@NonNull RCFragmentActivity activity){
        this.activity = activity;
    }

    /**
     * The title view must be bound before initListMenu runs, because initListMenu calls setTitle.
     */
    public View getContentLayout(final LayoutInflater inflater, final ViewGroup vg){
        @LayoutRes int layout = CommonsCore.isTabMode() ? R.layout.configuration_compte_user_menu : R.layout.p_configuration_compte_user_menu;
        ViewGroup mainLayout = (ViewGroup) inflater.inflate(layout, vg, false);
        menu = mainLayout.findViewById(R.id.compte_user_menu);
        fragmentTitle = mainLayout.findViewById(R.id.current_fragment_title);

        initListMenu();
        return mainLayout;
    }

    /**
     * Entries are added in a fixed order: password (LMB profile and password admin right), then
     * rights (always), then avatar (avatar admin right). For example, a non-LMB seller with the
     * avatar right gets [rights, avatar], and the title starts as rights.
     */
    private void initListMenu(){
        List<Pair<String, ? extends Fragment>> fragmentList = new ArrayList<>();
        LMBVendeur vendeur = VendeurHolder.getInstance().getCurrent();
        if(ProfileHolder.isActiveProfileLMB() && vendeur.canAdminPassword()){
            fragmentList.add(new Pair<>(activity.getResources().getString(R.string.config_user_pwd), new CompteUserPwd()));
            // The title is set here so it names whichever entry will sit at index 0.
            setTitle(activity.getResources().getString(R.string.config_user_pwd));
        } else {
            setTitle(activity.getResources().getString(R.string.config_user_rights));
        }
        CompteUserRightsFragment fragmentRights = new CompteUserRightsFragment();
        fragmentList.add(new Pair<>(activity.getResources().getString(R.string.config_user_rights), fragmentRights));
        if(vendeur.canAdminAvatar()){
            fragmentList.add(new Pair<>(activity.getResources().getString(R.string.config_user_avatar), new AvatarFragment()));
        }

        FragmentManager manager = activity.getSupportFragmentManager();
        // Index 0 always exists because the rights entry is added unconditionally, so this initial
        // replace shows the first menu entry.
        manager.beginTransaction().replace(R.id.fragment_zone, fragmentList.get(0).second).commit();
        this.menu.setAdapter(new ConfigUserMenuAdapter(fragmentList, activity.getLayoutInflater(), manager));
    }

    private void setTitle(String title){
        this.fragmentTitle.setText(title);
    }

    /**
     * Holds the same fragment instances for the life of the menu, so clicking an entry again puts
     * back the object created in initListMenu rather than a new one.
     */
    private class ConfigUserMenuAdapter extends BaseAdapter {

        List<Pair<String, ? extends Fragment>> fragmentList;
        LayoutInflater inflater;
        FragmentManager manager;

        private ConfigUserMenuAdapter(List<Pair<String, ? extends Fragment>> fragmentList, LayoutInflater inflater, FragmentManager fragmentManager) {
            this.fragmentList = fragmentList;
            this.inflater = inflater;
            this.manager = fragmentManager;
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row keeps its old listener and text, so both are reset below for the
            // current position.
            if(view == null){
                view = inflater.inflate(R.layout.config_user_menu_line, viewGroup, false);
            }
            final Pair<String, ? extends Fragment> line = fragmentList.get(i);
            TextView lineTitle = view.findViewById(R.id.line_title);
            lineTitle.setText(line.first);
            // The lambda captures this row's pair, so a click logs the entry, updates the title
            // and replaces the fragment zone with that entry's fragment.
            view.setOnClickListener((v) -> {
                Log_User.logClick(Log_User.Element.COMPTE_VENDEUR_CLICK_MENU, line.first);
                setTitle(line.first);
                manager.beginTransaction().replace(R.id.fragment_zone, line.second).commit();
            });
            // The description is built from the displayed title, so it changes with the string
            // resource and the locale.
            view.setContentDescription(DisplayUtils.formatStrToContentDescription("compte_util_menu_item_" + lineTitle.getText()));
            return view;
        }
    }

}
