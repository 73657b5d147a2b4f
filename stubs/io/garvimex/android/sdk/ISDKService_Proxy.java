// Stand-in for the GarviMex cashless SDK (outside code). The GarviMex daemon is not here: the
// proxy keeps the tags' balances itself (tags known by their id), and the synchronisation of the
// orders has nothing to upload.
package io.garvimex.android.sdk;

import android.content.Intent;
import android.nfc.Tag;
import android.os.IBinder;
import android.os.ParcelUuid;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ISDKService_Proxy implements ISDKService {

    public interface ProxyListener {
        void onDisconnected();
    }

    private static final Map<ParcelUuid, Long> balances = new HashMap<>();

    private final IBinder binder;
    private ProxyListener listener;

    public ISDKService_Proxy(IBinder binder) {
        this.binder = binder;
    }

    public void registerProxyListener(ProxyListener listener) {
        this.listener = listener;
    }

    @Override
    public long getSdkImplVersion() {
        return (1L << 16) | 3;
    }

    @Override
    public synchronized ParcelUuid provideTag(Tag tag, Intent intent) {
        byte[] id = tag != null ? tag.getId() : intent != null ? intent.getByteArrayExtra("tag_id") : null;
        ParcelUuid uuid = new ParcelUuid(id == null ? UUID.randomUUID() : UUID.nameUUIDFromBytes(id));
        if (!balances.containsKey(uuid)) balances.put(uuid, 0L);
        return uuid;
    }

    @Override
    public synchronized long getBalance(ParcelUuid tag) {
        Long b = balances.get(tag);
        return b == null ? 0 : b;
    }

    @Override
    public synchronized boolean writeBalance(ParcelUuid tag, long balance, String reference) {
        if (!balances.containsKey(tag) || balance < 0) return false;
        balances.put(tag, balance);
        return true;
    }

    @Override
    public void forceSynchronization() {
    }

    @Override
    public UploadResultOrders getForceSynchronizationResult() {
        return UploadResultOrders.UPLOAD_DONE;
    }
}
