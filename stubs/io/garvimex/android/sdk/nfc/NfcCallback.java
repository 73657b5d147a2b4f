// Stand-in for the GarviMex cashless SDK (outside code): what the app is told when a tag is read.
package io.garvimex.android.sdk.nfc;

import android.nfc.Tag;

public class NfcCallback {

    public interface TagCallback {
        /** true when the app handled the tag itself. */
        boolean onTagFound(Tag tag);
    }

    public interface CashlessTag {
        void onCashlessTag(io.garvimex.android.sdk.tag.CashlessTag tag);
    }
}
