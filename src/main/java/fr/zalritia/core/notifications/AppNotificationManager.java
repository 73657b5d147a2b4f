/*
 * Turns notification data into Android system notifications. generateIntent picks a builder by the
 * runtime type of an AppNotification. Only NewCommande is recognised, and its hook returns null
 * unless a subclass overrides it. post() plays a touch sound, then builds a notification from the
 * intents, labels and id of a NotificationHeaderIntents. It adds a second action button only when
 * a second intent exists. get() returns the instance held by CoreInjector.
 */
package fr.zalritia.core.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import fr.zalritia.core.CoreInjector;
import fr.zalritia.core.R;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.TouchSoundsUtils;

public class AppNotificationManager {

    public static AppNotificationManager get(){
        return CoreInjector.get().addAppNotificationManager();
    }

    /**
     * The sound plays even when notif is null. Every exception inside is caught and logged, so a
     * failure to build or show the notification never reaches the caller.
     */
    public final void post(Context context, NotificationHeaderIntents notif){
        try{
            TouchSoundsUtils.doSound(context);
            PendingIntent mainIntent = null;
            if(notif != null){
                // Request code 0 with FLAG_UPDATE_CURRENT means a later PendingIntent with an
                // equal Intent reuses this one and has its extras replaced.
                mainIntent = PendingIntent.getActivity(
                        context,
                        0,
                        notif.getMainIntent(context),
                        PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_id")
                        .setSmallIcon(R.drawable.rovercash_icon)
                        .setContentText(notif.getMessage())
                        .setContentTitle(notif.getLib())
                        .setContentIntent(mainIntent)
                        .setAutoCancel(true);

                Intent secondIntent = notif.getSecondIntent(context);
                if(secondIntent != null){
                    // With flags 0 and request code 0, an existing PendingIntent whose Intent is
                    // equal is returned as it was, keeping its earlier extras.
                    PendingIntent pendingSecondIntent = PendingIntent.getActivity(context, 0, secondIntent, 0);
                    builder.addAction(R.drawable.rovercash_icon, notif.getLibAction(), pendingSecondIntent);
                }
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // The Long id is narrowed to int. Posting again with the same id replaces the
                // shown notification. A null id throws, and the catch block below handles it.
                notificationManager.notify(notif.getId().intValue(), builder.build());
            }else {
                Log_Dev.general.w(AppNotificationManager.class, "post", "Notification non gérée");
            }
        } catch (Exception e){
            e.printStackTrace();
            Log_Dev.general.w(AppNotificationManager.class, "post", e);
        }
    }

    /**
     * Returns null for any type other than NewCommande. A null passed on to post only logs a
     * warning.
     */
    public NotificationHeaderIntents generateIntent(Context context, AppNotification notification){
        if(notification instanceof AppNotification.NewCommande){
            return generateNewCommandeIntent(context, (AppNotification.NewCommande)notification);
        }
        else
            return null;
    }

    protected NotificationHeaderIntents generateNewCommandeIntent(Context context, AppNotification.NewCommande newCommandeNotif){
        return null;
    }

}
