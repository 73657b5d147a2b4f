/*
 * Binds to one service class on behalf of a given application id. bindService reads an ENABLE_LOG
 * flag from the PCLSERVICE preferences, defaulting to true, and adds it to the intent as an extra
 * along with the package name and a file name before binding. Connection events go to the IOnBind
 * set through setupServiceBindStateListener, and events that arrive before a listener is set are
 * dropped.
 */
package com.e_i.apiretaillibrary.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Binds to the service class clazz inside context and keeps isBound in step, so that unbindService
 * only acts after a bind the system accepted. A lost, dead or null binding leaves the connection
 * registered, so only unbindService clears isBound.
 */
class ServiceBindManager <T> (val context: Context, val applicationId: String?, clazz: Class<T>) {
    /**
     * One Intent is reused, so each bindService call overwrites the same extras.
     */
    private var intent: Intent = Intent(context, clazz)
    private val isBound: AtomicBoolean = AtomicBoolean(false)

    private val connection = object : ServiceConnection{
        override fun onBindingDied(name: ComponentName?) {
            // A dead binding is reported to the listener in the same way as a disconnection.
            iOnBind?.onUnbind(context, applicationId)
        }

        override fun onNullBinding(name: ComponentName?) {
            iOnBind?.onUnbind(context, applicationId)
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Log.d(TAG, "onServiceConnected: $context")
            isBound.set(true)
            iOnBind?.onBind(service)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Log.d(TAG, "onServiceDisconnected: $context")
            iOnBind?.onUnbind(context, applicationId)
        }

    }

    fun bindService(){
        Log.d(TAG, "bindService: $context")
        val preferences = context.getSharedPreferences("PCLSERVICE", Context.MODE_PRIVATE)

        val enableLog = preferences.getBoolean("ENABLE_LOG", true)

        intent.putExtra("PACKAGE_NAME", applicationId)
        intent.putExtra("FILE_NAME", "pairing_addr.txt")
        intent.putExtra("ENABLE_LOG", enableLog)
        // A refused bind stores false here, which turns a later unbindService into a no-op;
        // onServiceConnected sets it to true again.
        isBound.set(context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
    }

    private var iOnBind: IOnBind? = null
    /**
     * Replaces any earlier listener, so only one listener receives events.
     */
    fun setupServiceBindStateListener(iOnBind: IOnBind){
        this.iOnBind = iOnBind
    }

    fun unbindService(){
        Log.d(TAG, "unbindService: $context")
        if(!isBound.get()) return
        isBound.set(false)

        context.unbindService(connection)
    }

    interface IOnBind {
        fun onBind(service: IBinder?)
        fun onUnbind(context: Context, applicationId: String?)
    }
}
