package fr.zalritia.commons.activities.caisse.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.activities.MultiScreenActivity;
import fr.zalritia.commons.activities.caisse.FermetureDeCaisseScreen;
import fr.zalritia.commons.activities.caisse.OuvertureDeCaisseScreen;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.holder.VendeurHolder;

/**
 * The till screen: opening of the till when the terminal is closed, closing when it is open.
 * open starts the app's till activity (ActivityBridge), which hosts a CaisseActivity.
 */
public class Caisse {

    public static void open(Context context) {
        Intent intent = new Intent(context, ActivityBridge.getInstance().getCaisseActivity());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Content of the till activity: the multi-screen flow of opening or closing, built each time
     * getContentLayout is called. The host tells which activity it is through getParentActivity.
     */
    public static class CaisseActivity {

        public interface OnChangeScreenBackButtonListener {
            void onChangeScreenBackButton(boolean visible);
        }

        private final OnChangeScreenBackButtonListener onChangeScreenBackButtonListener;
        private MultiScreenActivity screens;

        public CaisseActivity(OnChangeScreenBackButtonListener onChangeScreenBackButtonListener) {
            this.onChangeScreenBackButtonListener = onChangeScreenBackButtonListener;
        }

        public RCFragmentActivity getParentActivity() {
            return null;
        }

        public View getContentLayout(LayoutInflater inflater, ViewGroup container) {
            if (TerminalCaisseHolder.getInstance().isTerminalOpen()) {
                screens = new FermetureDeCaisseScreen(getParentActivity(), VendeurHolder.getCurrentVendeur(), onChangeScreenBackButtonListener);
            } else {
                screens = new OuvertureDeCaisseScreen(getParentActivity(), VendeurHolder.getCurrentVendeur(), onChangeScreenBackButtonListener);
            }
            return screens.getContentLayout(inflater, container);
        }

        public MultiScreenActivity getScreens() {
            return screens;
        }

        /** Back goes to the previous step; leaving the first step closes the till screen. */
        public void onBackPressed() {
            if (screens == null || !screens.onBackPressed()) {
                getParentActivity().finish();
            }
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (screens != null) {
                screens.onActivityResult(requestCode, resultCode, data);
            }
        }

        public void onResume() {
            if (screens != null) {
                screens.onResume();
            }
        }

        public void onPause() {
            if (screens != null) {
                screens.onPause();
            }
        }
    }
}
