/*
 * Broadcasts Android Messages to every registered MSHandler whose masks accept the message's what
 * code, through one lazily created shared instance. Each accepting handler gets its own copy, and
 * the original is then recycled, so callers must not touch a message after posting it. When a
 * forced post finds no taker, it is queued and retried each time a new handler registers; an
 * unforced post with no taker is dropped. postInfo and postToast build INFO and TOAST messages
 * carrying text, and INFO also carries a display duration in arg1.
 */
package fr.zalritia.core.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.SQLUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RoverCashMessageService {

    private static RoverCashMessageService INSTANCE;
    /**
     * contains and remove use MSHandler.equals, so entries are matched by callingClass.
     */
    public List<MSHandler> listeners = new ArrayList<>(0);
    public List<Message> waitingMessages = new ArrayList<>();

    public enum ImportanceLevel {
        /**
         * The durations are in milliseconds and travel in arg1 of INFO messages.
         */
        LOW(2000) , NORMAL(4000), HIGH(6000);
        private int durationMillisec;
        ImportanceLevel(int durationMillisec){
            this.durationMillisec = durationMillisec;
        }
    }

    synchronized public static RoverCashMessageService getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RoverCashMessageService();
        }
        return INSTANCE;
    }

    private RoverCashMessageService() {
    }

    /**
     * If a handler equal by callingClass is already registered, the new one is ignored and the
     * waiting messages are not retried.
     */
    synchronized public void register(MSHandler listener) {
        if(!listeners.contains(listener)){
            listeners.add(listener);
            if(!waitingMessages.isEmpty()){
                postWatingMessage();
            }

        }
    }

    private void postWatingMessage() {
        Log_Dev.serviceMessage.i(RoverCashMessageService.class,"post","Nouvelle tentative de post des messages en attente : "+SQLUtils.format(waitingMessages));
        // The loop runs over a copy because post(m, true) appends a fresh copy of m to
        // waitingMessages when still no handler takes it. It then recycles m, so a queued message
        // is replaced on each retry.
        for (Message m : new ArrayList<>(waitingMessages)) {
            waitingMessages.remove(m);
            post(m, true);
        }
    }

    synchronized public void unregister(MSHandler listener){
        listeners.remove(listener);
    }

    synchronized public void unregister(Class listener){
        for(MSHandler l : listeners){
            // This compares the handler's runtime class, not callingClass. Only the first match is
            // removed, and the break also keeps the for-each from going on over a changed list.
            if(l.getClass() == listener){
                listeners.remove(l);
                break;
            }
        }
    }

    public void post(int iMask, Object m) {
        // The main-looper target is replaced when each copy is sent, because sendMessage sets the
        // receiving handler as target.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), iMask);
        message.obj = m;
        this.post(message);
    }

    synchronized public void post(int iMask) {
        this.post(Message.obtain(new Handler(Looper.getMainLooper()), iMask));
    }

    synchronized public void post(Message m) {
        this.post(m, false);
    }

    synchronized public void post(Message m, boolean bForce) {
        Log_Dev.serviceMessage.i(RoverCashMessageService.class,"post","Message : "+m+" / Obligatoire ? "+bForce);
        boolean posted = false;
        // Delivery goes through each handler's queue, so handle runs later on that handler's
        // looper, not inside this call.
        for(int i=0; i<listeners.size(); i++){
            MSHandler listener = listeners.get(i);
            Log_Dev.serviceMessage.i(RoverCashMessageService.class,"post","Listener trouvé : "+listener.toString());
            if(listener.accept(m)){
                Log_Dev.serviceMessage.i(RoverCashMessageService.class,"post","Listener accepted message, sending");
                listener.sendMessage(Message.obtain(m));
                posted = true;
            }else {
                Log_Dev.serviceMessage.i(RoverCashMessageService.class,"post","Listener not accepted message");
            }
        }

        // For example, an unforced TOAST with no handler masking 23 is lost, while a forced one
        // waits for the next register.
        if(!posted && bForce){
            Message messageToKeep = Message.obtain(m);
            waitingMessages.add(messageToKeep);
            Log_Dev.serviceMessage.i(RoverCashMessageService.class,"post","Le message : "+m+" n'a trouvé aucun listener, on le met en attente");
        }
        m.recycle();
    }

    synchronized public void postInfo(String sInfo) {
        postInfo(sInfo, RoverCashMessageService.ImportanceLevel.NORMAL);
    }

    synchronized public void postInfo(String sInfo, RoverCashMessageService.ImportanceLevel level) {
        Message message = Message.obtain();
        message.what = MSMasks.INFO;
        // For example, NORMAL puts 4000 in arg1.
        message.arg1 = level.durationMillisec;
        // A blank text still posts an INFO carrying an empty value, whereas postToast drops blank
        // text without posting anything.
        message.obj = StringUtils.isBlank(sInfo) ? "" : sInfo;
        this.post(message, false);
    }

    synchronized public void postToast(String sToast) {
        if (StringUtils.isBlank(sToast)) {
            return;
        }

        Message message = Message.obtain();
        message.what = MSMasks.TOAST;
        message.obj = sToast;
        this.post(message, false);
    }

}
