/*
 * Fills the ticket bloc layout with the drawer's icon and hides the layout's printer icon. For a
 * seller allowed to open the cash drawer, it also adds one button that opens it. The layout, title
 * and container ids are those of the ticket data bloc.
 */
package fr.zalritia.commons.activities.encaissement.displayDatas;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.blocViewContent.FillFieldBloc;
import fr.zalritia.commons.graphics.typeface.ImageViewColored;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.printer.DrawerManager;

/**
 * Cash drawer bloc of the payment screen: the seller allowed to may open the drawer from it.
 */
public abstract class TiroirCaisseBloc extends FillFieldBloc {

    protected final Activity activity;
    private final Drawable icone;

    public TiroirCaisseBloc(Activity activity, String title, Drawable icone) {
        super(title);
        this.activity = activity;
        this.icone = icone;
    }

    @Override
    protected int getBlocViewResId() {
        return R.layout.ticket_data_bloc;
    }

    @Override
    public int getTitleResId() {
        return R.id.ticket_data_bloc_title;
    }

    @Override
    public int getContainerResId() {
        return R.id.ticket_data_bloc_container;
    }

    @Override
    public void initOtherBlocContents() {
        ImageViewColored imgv = mLayout.findViewById(R.id.ticket_data_bloc_icone);
        imgv.setImageDrawable(icone);
        mLayout.findViewById(R.id.encaissement_img_printer).setVisibility(View.GONE);
        // The current seller is read when the bloc contents are built. With no seller, or a seller
        // without the drawer right, no button is added.
        if (VendeurHolder.getCurrentVendeur() != null && VendeurHolder.getCurrentVendeur().canAdminOuvrirTiroirCaisse()) {
            Button ouvrir = new Button(activity);
            ouvrir.setText(R.string.open_tiroir);
            // Each tap opens the drawer with the same "ENCAISSER" argument.
            ouvrir.setOnClickListener(v -> DrawerManager.openDrawer("ENCAISSER"));
            // The button is appended to the bloc's field container.
            fieldContainer.addView(ouvrir);
        }
    }
}
