/*
 * Packs a created, updated or deleted model into one Android Message addressed to a Handler on the
 * main looper.
 */
package fr.zalritia.core.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.zalritia.core.model.LMBMetaModel;

public class MSDataMessageWrapper {

    public static final int CREATED = 1;
    public static final int UPDATED = 2;
    public static final int DELETED = 3;

    private Message message;

    public MSDataMessageWrapper(int type, LMBMetaModel oModel) {
        // The what field is MSMasks.DATA, arg1 carries the change type, arg2 is -1 and obj is the
        // model.
        message = Message.obtain(new Handler(Looper.getMainLooper()),MSMasks.DATA, type, -1, oModel);
    }

    public Message getMessage() {
        return message;
    }
}
