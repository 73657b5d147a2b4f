/*
 * Shows a popup that embeds a SelectVenteView and reports the sale the user picks. getView
 * inflates the holder's layout and puts the selection view inside its content container. When a
 * history line is chosen, it loads the matching LMBVente, hands it to the VenteSelectedListener
 * and then runs exitRun.
 */
package fr.zalritia.commons.graphics.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.historique.SelectVenteView;
import fr.zalritia.commons.popup.popupView.PopupView;
import fr.zalritia.commons.popup.popupView.PopupViewHolder;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.model.document.LMBVente;

public class SelectVentePopup extends PopupView<SelectVentePopup.SelectVenteViewHolder> {

    private final VenteSelectedListener listener;

    public SelectVentePopup(VenteSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(Context context, ViewGroup parent, Runnable exitRun) {
        // holder is the PopupView field, and both holders defined below return the same layout id,
        // so tablet and phone inflate the same layout.
        View rootView = LayoutInflater.from(context).inflate(holder.getResLayoutId(), parent, false);

        LinearLayout content = rootView.findViewById(R.id.content_vente_popup);
        // The context is cast to Activity, so getView must be given an Activity context or a
        // ClassCastException is thrown. The listener is called before exitRun, so it receives the
        // sale while the popup is still up.
        SelectVenteView selectVenteView = new SelectVenteView((Activity) context, (v, histoLine) -> {
            LMBVente vente = (LMBVente) UIFront.getById(LMBVente.class, histoLine.idDoc, true);
            listener.onVenteSelected(vente);
            exitRun.run();
        });
        content.addView(selectVenteView.initView());

        return rootView;
    }

    @Override
    protected SelectVenteViewHolder getTabletHolder() {
        return new SelectVenteViewHolderTablette();
    }

    @Override
    protected SelectVenteViewHolder getPhoneHolder() {
        return new SelectVenteViewHolderPhone();
    }

    private static class SelectVenteViewHolderTablette implements SelectVenteViewHolder{
        @Override
        public int getResLayoutId() {
            return R.layout.select_vente_popup;
        }
    }

    private static class SelectVenteViewHolderPhone implements SelectVenteViewHolder{
        @Override
        public int getResLayoutId() {
            return R.layout.select_vente_popup;
        }
    }

    public interface SelectVenteViewHolder extends PopupViewHolder{

    }

    public interface VenteSelectedListener{
        public void onVenteSelected(LMBVente vente);
    }
}
