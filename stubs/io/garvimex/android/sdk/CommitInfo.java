// Stand-in for the GarviMex cashless SDK (outside code): outcome of writing an operation to a tag.
package io.garvimex.android.sdk;

public class CommitInfo {
    public final boolean committed;
    public final String reference;
    public final long balance;

    public CommitInfo(boolean committed, String reference, long balance) {
        this.committed = committed;
        this.reference = reference;
        this.balance = balance;
    }

    @Override
    public String toString() {
        return "CommitInfo{committed=" + committed + ", reference=" + reference + ", balance=" + balance + "}";
    }
}
