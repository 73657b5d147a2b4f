/*
 * Sends messages to a single MSHandler and holds any message that has no taker until a listener
 * that accepts it is set. post copies the caller's message, sends or queues the copy, and then
 * recycles the original. setListener installs a new listener and sends it the queued messages it
 * accepts, keeping the others in their order. onDestroy clears the listener only when it equals
 * the current one.
 */
package fr.zalritia.core.internal;

import android.os.Message;

import fr.zalritia.core.logger.Log_Dev;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RoverCashMessageImportantService {

    private static RoverCashMessageImportantService INSTANCE;
    private List<Message> waitingMessages = new ArrayList<>();
    private MSHandler listener;

    public static RoverCashMessageImportantService getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RoverCashMessageImportantService();
        }
        return INSTANCE;
    }

    public void setListener(MSHandler listener) {
        Log_Dev.serviceMessage.i(RoverCashMessageImportantService.class,"setListener","Set du listener "+listener.callingClass.getName());
        synchronized (this) {
            this.listener = listener;
            Iterator<Message> it = waitingMessages.iterator();
            while (it.hasNext()) {
                Message waiting = it.next();
                // Messages this listener rejects stay queued for a later listener.
                if (listener.accept(waiting)) {
                    it.remove();
                    // sendMessage retargets the queued copy to this listener, so the target given
                    // when the copy was obtained does not matter.
                    listener.sendMessage(waiting);
                }
            }
        }
    }

    public void onDestroy(MSHandler listener) {
        // Equality is by callingClass, so a newer handler of the same class also clears the
        // listener.
        if(listener != null && listener.equals(this.listener)){
            Log_Dev.serviceMessage.i(RoverCashMessageImportantService.class,"onDestroy","suppression du listener "+listener.callingClass.getName());
            this.listener= null;
        }
    }

    public synchronized void post(Message m){
        Log_Dev.serviceMessage.i(RoverCashMessageImportantService.class,"post","Message : "+m);
        if(this.listener != null && listener.accept(m)){
            Log_Dev.serviceMessage.i(RoverCashMessageImportantService.class,"post","Listener accepted message, sending");
            // A copy is sent because m is recycled below. After post returns, the caller must not
            // reuse m.
            this.listener.sendMessage(Message.obtain(m));
        }else{
            Message messageToKeep = Message.obtain(m);
            waitingMessages.add(messageToKeep);
            Log_Dev.serviceMessage.i(RoverCashMessageImportantService.class,"post","Le message : "+m+" n'a trouvé aucun listener, on le met en attente");

        }
        m.recycle();
    }

}
