/*
 * Abstract base for custom popups that build their own view and can be shown either inside an
 * AlertDialog or swapped into a full-screen container in place of a main view. Subclasses supply
 * the view through getView and two holder factories. Each static helper passes getView a Runnable
 * that undoes what the helper did to show the view, so the subclass runs that Runnable to close
 * itself.
 */
package fr.zalritia.commons.popup.popupView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.logger.Log_Dev;

/**
 * Model pour les popup personnalisables
 */
public abstract class PopupView<HOLDER extends PopupViewHolder> {

    /**
     * Chosen during field initialization, before any subclass constructor runs, so getTabletHolder
     * and getPhoneHolder implementations cannot rely on subclass fields being set yet.
     */
    protected HOLDER holder = CommonsCore.isTabMode() ? getTabletHolder() : getPhoneHolder();

    public static void popInPopup(Context context, PopupView pv){
        popInPopup(context, pv, false);
    }
    public static void popInPopup(Context context, PopupView pv, boolean fullScreen){
        Log_Dev.popup.i(PopupView.class, "popInPopup", "Affichage de la popup");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // The close callback casts context to Activity to hide the keyboard, so this path needs an
        // Activity context or closing will throw a ClassCastException.
        alertDialog.setView(pv.getView(context, null, new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.hideKeyboard((Activity) context);
                alertDialog.dismiss();
            }
        }), 0, 0, 0, 0);

        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        if(fullScreen){
            // Applied after show() so the dialog window fills the screen in both dimensions.
            alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public static void popInView(Context context, ViewGroup containerFullScreen, View main, PopupView pv){
        Log_Dev.popup.i(PopupView.class, "popInView", "Affichage de la popup");
        // Clears any earlier popup, hides main and reveals the container; the close callback below
        // reverses each of these steps.
        containerFullScreen.removeAllViews();
        main.setVisibility(View.GONE);
        containerFullScreen.setVisibility(View.VISIBLE);

        containerFullScreen.addView(pv.getView(context, containerFullScreen, new Runnable() {
            @Override
            public void run() {
                containerFullScreen.removeAllViews();
                containerFullScreen.setVisibility(View.GONE);
                main.setVisibility(View.VISIBLE);
            }
        }));
    }

    protected abstract HOLDER getPhoneHolder();

    protected abstract HOLDER getTabletHolder();

    public abstract View getView(Context context, ViewGroup viewGroup, Runnable onCloseCallback);
}
