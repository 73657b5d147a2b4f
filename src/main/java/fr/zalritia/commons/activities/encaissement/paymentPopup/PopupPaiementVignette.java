/*
 * Shows a payment popup whose body holds tile-style buttons. initContent inflates the tablet or
 * phone layout, caches the price area, hides the validate button and then lets the subclass fill
 * the price through initPrix. Subclasses place square tiles in one row and full-height buttons in
 * a middle row.
 */
package fr.zalritia.commons.activities.encaissement.paymentPopup;

import android.view.View;
import android.widget.LinearLayout;

import fr.zalritia.commons.R;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.utils.DisplayUtils;

public abstract class PopupPaiementVignette extends PopupAbstractPayActivity {

    protected View layoutPrix;

    @Override
    protected void initContent() {
        super.initContent(CommonsCore.isTabMode() ? R.layout.popup_paiement_vignette : R.layout.p_popup_paiement_vignette);
        layoutPrix = findViewById(R.id.layout_prix);

        showValidateButton(false);
        // initPrix runs after layoutPrix is looked up, so subclasses can use that field inside it.
        initPrix();
    }

    public final void addVignette(View buttonView) {
        LinearLayout vignetteContainer = findViewById(R.id.popup_vignette_container);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtils.convertDpToPixelInt(100, getActivity()), DisplayUtils.convertDpToPixelInt(100, getActivity()));
        // Only views after the first get the 60dp start margin, so the row starts flush; three
        // tiles get margins of 0, 60 and 60 dp.
        if (vignetteContainer.getChildCount() > 0) {
            layoutParams.setMarginStart(DisplayUtils.convertDpToPixelInt(60, getActivity()));
        }
        buttonView.setLayoutParams(layoutParams);
        vignetteContainer.addView(buttonView);
    }

    public final void addInMiddle(View buttonView) {
        LinearLayout vignetteContainer = findViewById(R.id.popup_vignette_middle_container);

        // Middle buttons fill the container width at a fixed 45dp height, with the same spacing
        // rule as the tile row.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.convertDpToPixelInt(45, getActivity()));
        if (vignetteContainer.getChildCount() > 0) {
            layoutParams.setMarginStart(DisplayUtils.convertDpToPixelInt(60, getActivity()));
        }
        buttonView.setLayoutParams(layoutParams);
        vignetteContainer.addView(buttonView);
    }

    protected abstract int getTitlePopup();

    abstract protected void initPrix();
}
