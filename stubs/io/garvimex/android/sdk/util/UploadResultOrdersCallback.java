// Stand-in for the GarviMex cashless SDK (outside code).
package io.garvimex.android.sdk.util;

import io.garvimex.android.sdk.UploadResultOrders;

public interface UploadResultOrdersCallback {
    void callback(UploadResultOrders result);
}
