// Stand-in for the GarviMex cashless SDK (outside code): a cashless card read by the reader. A
// debit or credit is prepared, then written by commit; a debit above the balance is refused.
package io.garvimex.android.sdk.tag;

import android.os.ParcelUuid;

import io.garvimex.android.sdk.CommitInfo;
import io.garvimex.android.sdk.ISDKService;
import io.garvimex.android.sdk.exceptions.SDKException;

public class CashlessTag {

    public class Info {
        public double getBalance() {
            return service.getBalance(uuid);
        }
    }

    private final ISDKService service;
    private final ParcelUuid uuid;
    private long pending;
    private CommitInfo commitInfo;
    private String lastReference;

    public CashlessTag(ISDKService service, ParcelUuid uuid) {
        this.service = service;
        this.uuid = uuid;
    }

    public Info getInfo() {
        return new Info();
    }

    public boolean debit(long amount) throws SDKException {
        if (amount <= 0 || amount > service.getBalance(uuid)) return false;
        pending = -amount;
        return true;
    }

    public boolean credit(long amount) throws SDKException {
        if (amount <= 0) return false;
        pending = amount;
        return true;
    }

    public boolean commit(String reference) {
        lastReference = reference;
        long balance = service.getBalance(uuid) + pending;
        boolean ok = service.writeBalance(uuid, balance, reference);
        commitInfo = new CommitInfo(ok, reference, ok ? balance : service.getBalance(uuid));
        if (ok) pending = 0;
        return ok;
    }

    public CommitInfo getCommitInfo() {
        return commitInfo;
    }

    public boolean hasRetry() {
        return pending != 0;
    }

    public boolean retry() {
        return commit(lastReference);
    }
}
