// Stand-in for the GarviMex cashless SDK (outside code): the daemon's service as the app sees it.
package io.garvimex.android.sdk;

import android.content.Intent;
import android.nfc.Tag;
import android.os.ParcelUuid;

public interface ISDKService {
    /** Major version in the high 16 bits, minor in the low ones. */
    long getSdkImplVersion();

    ParcelUuid provideTag(Tag tag, Intent intent);

    /** Balance of the tag, in cents. */
    long getBalance(ParcelUuid tag);

    /** Writes the new balance of the tag; false when it can't. */
    boolean writeBalance(ParcelUuid tag, long balance, String reference);

    void forceSynchronization();

    UploadResultOrders getForceSynchronizationResult();
}
