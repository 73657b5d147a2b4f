/*
 * Base type for in-app notifications holding an id, a label and a message. post() sends the
 * instance to the RoverCashMessageService singleton, wrapped in an Android Message tagged with
 * MSMasks.NOTIFICATION. NewCommande takes its id from its order's key value.
 */
package fr.zalritia.core.notifications;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.document.LMBCommande;

public abstract class AppNotification {

    private Long id;
    private String lib;
    private String message;

    public AppNotification(Long id, String lib, String message) {
        this.id = id;
        this.lib = lib;
        this.message = message;
    }

    public Long getId() {
        return id;
    }

    public String getLib() {
        return lib;
    }

    public String getMessage() {
        return message;
    }

    public void post(){

        // The Message targets a Handler on the main looper and carries this notification as obj,
        // with arg1 1 and arg2 -1.
        Message message = Message.obtain(
                new Handler(Looper.getMainLooper()),
                MSMasks.NOTIFICATION,
                1,
                -1,
                this);

        RoverCashMessageService.getInstance().post(message);
    }

    public static class NewCommande extends AppNotification {
        private LMBCommande commande;

        public NewCommande(LMBCommande commande , String lib, String message) {
            // commande must be non-null, because its key value is read before the field is set.
            super(commande.getKeyValue(), lib, message);
            this.commande = commande;
        }

        public LMBCommande getCommande() {
            return commande;
        }
    }

}
