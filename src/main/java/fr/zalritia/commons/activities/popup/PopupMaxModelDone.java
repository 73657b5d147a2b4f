package fr.zalritia.commons.activities.popup;

import android.app.Activity;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.core.model.Limitable;

/**
 * Tells that the licence's limit for a kind of object (clients, sales...) is reached, so no new
 * one can be created.
 */
public class PopupMaxModelDone {

    private final Activity activity;
    private final Limitable model;

    public PopupMaxModelDone(Activity activity, Limitable model) {
        this.activity = activity;
        this.model = model;
    }

    public void show() {
        String message = activity.getString(R.string.max_model_done, model.getMaxValue(), model.getModeleName(activity));
        MessagePopupNice.show(activity, message, activity.getString(R.string.max_model_done_title));
    }
}
