/*
 * Wraps an Android PopupMenu of options for one quote, anchored to a view, with the menu inflated
 * once in the constructor. Callers pick either the default click handling, which opens the quote,
 * or their own listener, and then call show.
 */
package fr.zalritia.commons.popup.client;

import android.app.Activity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.PopupMenu;

import fr.zalritia.commons.R;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.document.LMBDevis;

public class PopupMenuDevisBuilder {

    private final LMBDevis devis;
    private final Activity activity;
    private final PopupMenu popupMenu;
    private final Runnable onConsulter;

    public PopupMenuDevisBuilder(Activity activity, View view, LMBDevis devis, Runnable onConsulter){
        this.activity = activity;
        this.devis = devis;
        this.onConsulter = onConsulter;
        // The theme wrapper applies MenuPopupStyle to this menu only, without changing the
        // activity's theme.
        final ContextThemeWrapper ctxWrapper = new ContextThemeWrapper(activity, R.style.MenuPopupStyle);
        this.popupMenu = new PopupMenu(ctxWrapper, view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_popup_options_devis_client, popupMenu.getMenu());

    }

    /**
     * Every click returns true, marking the item handled. Only the consult item does anything: it
     * logs the click and sets the quote as the current document in DocHolder before running
     * onConsulter, so the callback can read it from there.
     */
    public void setDefaultOnMenuItemClickListener(){
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            int itemId = menuItem.getItemId();
            if (itemId == R.id.menu_consulter_devis) {
                Log_User.logClick(Log_User.Element.DEVIS_GENERATE_DEVIS_ITEM_CONSULT, devis.getReference());
                DocHolder.getInstance().setCurrentDocument(devis);
                onConsulter.run();
            }
            return true;
        });
    }

    /**
     * Replaces any listener set before, including the default one.
     */
    public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener onMenuItemClickListener) {
        popupMenu.setOnMenuItemClickListener(onMenuItemClickListener);
    }

    public void setOnDismissListener(PopupMenu.OnDismissListener onDismissListener){
        popupMenu.setOnDismissListener(onDismissListener);
    }

    public void show(){
        popupMenu.show();
    }

}
