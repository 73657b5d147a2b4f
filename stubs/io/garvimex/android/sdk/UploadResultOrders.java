// Stand-in for the GarviMex cashless SDK (outside code): state of an upload of the orders.
package io.garvimex.android.sdk;

public enum UploadResultOrders {
    UPLOAD_STARTED,
    UPLOAD_DONE,
    UPLOAD_FAILED
}
