package fr.zalritia.rovercash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.notifications.AppNotification;
import fr.zalritia.core.notifications.AppNotificationManager;
import fr.zalritia.core.notifications.NotificationHeaderIntents;
import fr.zalritia.rovercash.tablet.ui.activity.clickAndCollect.DetailDocActivity;

/**
 * System notifications for the user: a new customer order. Touching it starts the application,
 * whose first screen opens the order's detail (manageNotificationAction).
 */
public class UserNotification {

    private static final String NOTIFICATION_ACTION = "notification_action";
    private static final String ACTION_DETAIL_DOC = "detail_doc";

    /** Posts the notification when notifications are on in the preferences. */
    public static void addNotification(Context context, String title, String description, final LMBCommande commande) {
        if (!MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ACTIVE_NOTIFICATIONS)) {
            return;
        }
        AppNotification.NewCommande notification = new AppNotification.NewCommande(commande, title, description);
        AppNotificationManager.get().post(context, new NotificationHeaderIntents(notification) {
            @Override
            public Intent getMainIntent(Context context) {
                Intent intent = new Intent(context, RoverCashFirstActivity.class);
                intent.putExtra(NOTIFICATION_ACTION, ACTION_DETAIL_DOC);
                intent.putExtra(DocumentUtils.SELECTED_DOC_ID, commande.getKeyValue());
                intent.putExtra("selected_doc_type", commande.getDocTypeString());
                return intent;
            }
        });
    }

    /**
     * Opens the screen that a touched notification asks for, when a seller is already logged in.
     * Returns true when it did, so that the caller needs not start the application again.
     */
    public static boolean manageNotificationAction(Activity activity, Bundle extras) {
        if (extras == null || !ACTION_DETAIL_DOC.equals(extras.getString(NOTIFICATION_ACTION))
                || VendeurHolder.getCurrentVendeur() == null) {
            return false;
        }
        Intent intent = new Intent(activity, DetailDocActivity.class);
        intent.putExtras(extras);
        activity.startActivity(intent);
        return true;
    }
}
