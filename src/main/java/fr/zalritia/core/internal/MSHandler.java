/*
 * Base Handler that passes each delivered message to the subclass's handle method, and filters
 * with a list of message codes. accept is true only when a message's what is in that list. Two
 * handlers are equal when they share the same callingClass object, so
 * RoverCashMessageService.register skips a second handler for a class it already holds.
 */
package fr.zalritia.core.internal;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

abstract public class MSHandler extends Handler {

    public Class callingClass;
    /**
     * Duplicates may be added, which does not change what accept returns.
     */
    private List<Integer> masks = new ArrayList<>();

    public MSHandler(Class callingClass, Integer... masks) {

        this.callingClass = callingClass;
        this.masks.addAll(Arrays.asList(masks));
    }

    public void addMask(int iNewMask) {
        this.masks.add(iNewMask);
    }

    abstract public void handle(Message m);

    @Override
    public final void handleMessage(Message message) {
        // handle runs first, then the base Handler method, which does nothing by default.
        handle(message);
        super.handleMessage(message);
    }

    public String toString() {
        return callingClass.toString();
    }

    public final boolean accept(Message message) {
        return masks.contains(message.what);
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof MSHandler){
           // Class objects are compared by reference, so handler instances and masks play no part
           // in equality.
           return this.callingClass == ((MSHandler) o).callingClass;
        }
        return super.equals(o);
    }
}
