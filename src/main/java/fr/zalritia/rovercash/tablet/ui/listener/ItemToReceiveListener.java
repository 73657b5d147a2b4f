/*
 * Lets articles be dragged onto the cart screen. When a drop carries a clip with the article
 * label, the parcelled LMBArticle is read from the intent extras and added to the cart through
 * Panier. Once the cart reports the new line, the owning AccueilPanierFragment is asked to
 * refresh. The dragged view, passed as the drag's local state, is made visible again on drop, end
 * and location events.
 */
package fr.zalritia.rovercash.tablet.ui.listener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.View;

import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.rovercash.tablet.ui.activity.accueil.AccueilPanierFragment;

import org.apache.commons.lang3.StringUtils;

public class ItemToReceiveListener implements View.OnDragListener {


    private AccueilPanierFragment accueilPanierFragment;
    private Activity activity;

    public ItemToReceiveListener(AccueilPanierFragment accueilPanierFragment) {
        this.accueilPanierFragment = accueilPanierFragment;
        // The activity is captured once here, so the fragment should already be attached when the
        // listener is built; the later cart call uses this stored value.
        activity = accueilPanierFragment.getActivity();
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        // Local state is the view being dragged; it may be null, hence the check before each
        // setVisibility.
        View receivingView = (View) event.getLocalState();
        int dragEvent = event.getAction();
        switch (dragEvent) {
            case DragEvent.ACTION_DRAG_ENTERED:
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                break;
            case DragEvent.ACTION_DROP:
                if (receivingView != null) receivingView.setVisibility(View.VISIBLE);
                // Only clips with this exact label, case ignored, are treated as articles; any
                // other drop just restores the dragged view's visibility.
                if (StringUtils.equalsIgnoreCase(event.getClipData().getDescription().getLabel(), "clipped_data_intent_article")) {
                    Intent dataIntent = event.getClipData().getItemAt(0).getIntent();
                    Bundle extrasData = dataIntent.getExtras();
                    // The class loader must be set before getParcelable so the bundle can rebuild
                    // an LMBArticle from its parcel.
                    extrasData.setClassLoader(LMBArticle.class.getClassLoader());
                    LMBArticle data = extrasData.getParcelable("clipped_article");
                    Panier.addArticleToCart(activity, data, new Panier.RCResultAddArticleListener() {
                        @Override
                        public void onDone(long idLigne) {
                            accueilPanierFragment.refresh(new LMBRefreshData(412));
                        }
                    }, 0);
                }
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                if (receivingView != null) receivingView.setVisibility(View.VISIBLE);
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                if (receivingView != null) receivingView.setVisibility(View.VISIBLE);
                break;
            case DragEvent.ACTION_DRAG_STARTED:
                break;
        }
        // Returning true for every action, including ACTION_DRAG_STARTED, keeps this view
        // receiving the rest of the drag's events, the drop among them.
        return true;
    }
}
