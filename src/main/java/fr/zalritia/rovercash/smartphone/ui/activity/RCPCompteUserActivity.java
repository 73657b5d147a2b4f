/*
 * Phone screen for the user account, with the drawer's usual header, footer and menu hidden. It
 * hosts a PCompteUserActivity and gives it two callbacks: one to set the header title, and one
 * that points the back arrow at onClickBackMenu. Both the system back key, while fragments are
 * shown, and that arrow run onClickBack. onClickBack removes every fragment from the hosted
 * manager, shows the account menu view again and restores the title and header arrow.
 */
package fr.zalritia.rovercash.smartphone.ui.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import fr.zalritia.commons.activities.configuration.PCompteUserActivity;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.rovercash.R;

public class RCPCompteUserActivity extends RCPhoneActivity {
    private PCompteUserActivity compteUserActivity;

    private final View.OnClickListener onClickBackMenu = (v) -> {
        onClickBack();
    };

    @Override
    protected String getActivityTitle() {
        return CommonsCore.getResourceString(this, R.string.menu_compte_user);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup root) {
        hideHeaderImgRight();
        setHeaderOnBackArrow();
        hideTxtBack();
        hideFooter();
        hideMenu();
        // The second callback lets the hosted screen swap the back arrow's action to
        // onClickBackMenu, typically once it has opened a sub-page.
        compteUserActivity = new PCompteUserActivity(this, s -> setHeaderTitle(s), () ->   setBackArrowListener(onClickBackMenu));
        return compteUserActivity.getContentLayout(inflater, root);
    }

    @Override
    protected boolean executeOnBackPressed() {
        // Returning true tells the base class the back press was handled. With no fragments left
        // it returns false, so the base class applies its default back behaviour.
        if(compteUserActivity.manager.getFragments().size() != 0){
            onClickBack();
            return true;
        }
        return false;
    }
    private void onClickBack() {
        setActivityTitle(CommonsCore.getResourceString(this, R.string.menu_compte_user));
        KeyboardUtils.hideKeyboard(this);
        // Each fragment is removed in its own committed transaction. commit schedules the removal
        // rather than running it at once.
        for (Fragment fragment: compteUserActivity.manager.getFragments() ) {
            compteUserActivity.manager.beginTransaction().remove(fragment).commit();
        }
        compteUserActivity.viewMenu.setVisibility(View.VISIBLE);
        // Re-applies the back arrow setup from getContentLayout, replacing the onClickBackMenu
        // action set through the callback.
        setHeaderOnBackArrow();
    }




}
