/* Stand-in for the terminal maker's PCL service SDK (outside code): the binder that the bound PclService returns. */
package com.alnolix.pclservice;

import android.os.Binder;

public abstract class PclBinder extends Binder {
    public abstract PclService getService();
}
