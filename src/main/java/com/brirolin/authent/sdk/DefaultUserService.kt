/*
 * Wraps a remote user and authentication service, reached by binding to an action in the package
 * com.brirolin.authent, behind the UserService interface. start() asks the system to bind. The
 * connection object then stores the returned interface, reports binding changes through
 * onUserServiceListener and, once connected, registers a local receiver that forwards SIGN_OUT
 * broadcasts to onSignOutServiceListener. Each request method goes through runOnRemoteService,
 * which calls the remote method only while an interface is held and otherwise reports a bind error
 * to the callback. stop() reverses start(): it unregisters the receiver and unbinds only if the
 * earlier bind was accepted.
 */
package com.brirolin.authent.sdk

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.brirolin.authent.sdk.model.MifareInfo
import com.brirolin.authent.sdk.model.User
import kotlin.properties.Delegates

class DefaultUserService(context: Context) : UserService {

    /**
     * Called with no arguments when a local SIGN_OUT broadcast arrives, which can only happen
     * after a connection has registered the receiver.
     */
    override var onSignOutServiceListener: (() -> Unit)? = null
    private val localSignOutReceiver = LocalSignOutReceiver()

    override var onUserServiceListener: ((isBind: Boolean) -> Unit)? = null
        set(value) {
            field = value
            // Replays the current state to a listener set after a connect or disconnect has
            // happened; before that, or after start() or stop() reset the flag, setting a listener
            // calls nothing.
            if (notifyBinding) {
                field?.invoke(isBind())
            }
        }

    /**
     * The application context is kept so that bindService, unbindService and the broadcast
     * registration all use one long-lived context rather than the one passed in.
     */
    private val context: Context = context.applicationContext
    /**
     * Delegates.observable runs its block on every assignment, even when the value is unchanged,
     * so each write here, including the false in start() and stop(), invokes onUserServiceListener
     * with the current isBind().
     */
    private var notifyBinding: Boolean by Delegates.observable(initialValue = false) { _, _, _ ->
        onUserServiceListener?.invoke(isBind())
    }

    private fun registerSignOut() {
        // LocalBroadcastManager only delivers broadcasts sent inside this process, so the sign-out
        // signal must come from in-app code.
        LocalBroadcastManager.getInstance(context).registerReceiver(
            localSignOutReceiver,
            IntentFilter("com.brirolin.authent.sdk.action.SIGN_OUT"),
        )
    }

    private fun unregisterSignOut() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(localSignOutReceiver)
    }

    /**
     * Non-null means the service is connected; isBind() and runOnRemoteService both test this
     * field.
     */
    internal var userServiceRemoteService: UserServiceRemoteService? = null
    /**
     * Records whether bindService accepted the request, which is separate from whether a
     * connection has arrived yet.
     */
    private var isServiceBound = false
    private val connection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            // Cleared before the flag write so that the listener triggered next sees isBind()
            // return false.
            userServiceRemoteService = null
            notifyBinding = true
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The field is set before the flag write so that the listener triggered next sees
            // isBind() return true.
            userServiceRemoteService = UserServiceRemoteService.Stub.asInterface(service)
            notifyBinding = true
            // The sign-out receiver is registered only here, so no sign-out notification arrives
            // before the first connection.
            registerSignOut()
        }
    }

    override fun start() {
        notifyBinding = false
        val intent = Intent("com.brirolin.authent.service.UserService")
        intent.setPackage("com.brirolin.authent")
        // A true result only means the request was accepted; the interface arrives later in
        // onServiceConnected, so requests made right after start() can still get
        // UserServiceBindException.
        val isBinded = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        isServiceBound = isBinded
        if (!isBinded) {
            // A refused bind is reported by throwing, so callers of start() must catch it;
            // isServiceBound stays false and stop() will not unbind.
            throw Exception("Unable to bind the service. Verify if Authent mobile is installed")
        }
    }

    /**
     * Exceptions from block, such as a RemoteException, are printed and passed to
     * callback.onError.
     */
    private fun <T> runOnRemoteService(callback: UserServiceCallback<T>, block: () -> Unit) {
        try {
            // With no interface held, the block is skipped and the callback gets
            // UserServiceBindException instead of a result.
            if (userServiceRemoteService != null) {
                block.invoke()
            } else {
                callback.onError(UserServiceBindException())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onError(e)
        }
    }

    override fun signIn(callback: UserServiceCallback<User>) {
        runOnRemoteService(callback) {
            // The !! relies on the null check in runOnRemoteService; the result reaches the caller
            // through the wrapper built from this service and the callback, not through a return
            // value.
            userServiceRemoteService!!.signIn(SignInBlock(this, callback))
        }
    }

    override fun getAccessToken(callback: UserServiceCallback<String?>) {
        runOnRemoteService(callback) {
            userServiceRemoteService!!.getAccessToken(
                GetAccessTokenBlock(this, callback)
            )
        }
    }

    override fun getAccessTokenAndRefresh(callback: UserServiceCallback<String?>) {
        runOnRemoteService(callback) {
            userServiceRemoteService!!.getAccessTokenAndRefresh(
                GetAccessTokenAndRefreshBlock(this, callback)
            )
        }
    }

    override fun getUser(callback: UserServiceCallback<User>) {
        runOnRemoteService(callback) {
            userServiceRemoteService!!.getUser(
                GetUserBlock(this, callback)
            )
        }
    }

    override fun isConnected(callback: UserServiceCallback<Boolean>) {
        runOnRemoteService(callback) {
            userServiceRemoteService!!.isConnected(
                IsConnectedBlock(this, callback)
            )
        }
    }

    override fun isAccessTokenValid(callback: UserServiceCallback<Boolean>) {
        runOnRemoteService(callback) {
            userServiceRemoteService!!.isAccessTokenValid(
                IsAccessTokenValidBlock(this, callback)
            )
        }
    }

    override fun isRefreshTokenValid(callback: UserServiceCallback<Boolean>) {
        runOnRemoteService(callback) {
            // Unlike the other requests, this wrapper is given only the callback and not this
            // service.
            userServiceRemoteService!!.isRefreshTokenValid(
                IsRefreshTokenValidRemoteCallback(callback)
            )
        }
    }

    @Suppress("DEPRECATION")
    @Deprecated(message = "use the method isConnected(), isAccessTokenValid(), and isRefreshTokenValid()")
    override fun isAuthorized(callback: UserServiceCallback<Boolean>) {
        runOnRemoteService(callback) {
            userServiceRemoteService!!.isAuthorized(
                IsAuthorizedBlock(this, callback)
            )
        }
    }

    override fun refreshToken(callback: UserServiceCallback<String>) {
        runOnRemoteService(callback) {
            userServiceRemoteService!!.refreshToken(
                RefreshTokenBlock(this, callback)
            )
        }
    }

    override fun signOut(callback: UserServiceCallback<Unit>) {
        runOnRemoteService(callback) {
            userServiceRemoteService!!.signOut(
                SignOutBlock(this, callback)
            )
        }
    }

    override fun identification(callback: UserServiceCallback<MifareInfo>) {
        runOnRemoteService(callback) {
            userServiceRemoteService!!.identification(IdentificationBlock(this, callback))
        }
    }

    override fun identificationById(mifareId: String, callback: UserServiceCallback<MifareInfo>) {
        runOnRemoteService(callback) {
            // The same mifareId goes both to the remote call and to the wrapper, so the wrapper
            // also holds the requested id.
            userServiceRemoteService!!.identificationById(
                mifareId,
                IdentificationByIdBlock(this, mifareId, callback)
            )
        }
    }

    override fun elevatedSignIn(callback: UserServiceCallback<User>) {
        runOnRemoteService(callback) {
            userServiceRemoteService!!.elevatedSignIn(ElevatedSignInBlock(this, callback))
        }
    }

    override fun getElevatedAccessToken(callback: UserServiceCallback<String>) {
        runOnRemoteService(callback) {
            userServiceRemoteService!!.getElevatedAccessToken(
                GetElevatedAccessTokenBlock(this, callback)
            )
        }
    }

    override fun isElevatedAccessTokenValid(callback: UserServiceCallback<Boolean>) {
        runOnRemoteService(callback) {
            userServiceRemoteService!!.isElevatedAccessTokenValid(
                IsElevatedAccessTokenValidBlock(this, callback)
            )
        }
    }

    override fun elevatedSignOut(callback: UserServiceCallback<Unit>) {
        runOnRemoteService(callback) {
            userServiceRemoteService!!.elevatedSignOut(
                ElevatedSignOutBlock(this, callback)
            )
        }
    }

    override fun getSignInMethod(callback: UserServiceCallback<String>) {
        runOnRemoteService(callback) {
            userServiceRemoteService!!.getSignInMethod(
                GetSignInMethodBlock(this, callback)
            )
        }
    }

    override fun getElevatedSignInMethod(callback: UserServiceCallback<String>) {
        runOnRemoteService(callback) {
            userServiceRemoteService!!.getElevatedSignInMethod(
                GetElevatedSignInMethodBlock(this, callback)
            )
        }
    }

    override fun stop() {
        // Resetting the flag here invokes the listener once more and stops later listeners from
        // getting a replayed state.
        notifyBinding = false
        unregisterSignOut()
        // Unbinding only while a binding is registered avoids unregistering a connection the
        // system does not know.
        if (isServiceBound) {
            isServiceBound = false
            context.unbindService(connection)
        }
    }

    override fun isBind(): Boolean {
        return userServiceRemoteService != null
    }

    /**
     * Forwards every received intent to onSignOutServiceListener without reading its action or
     * extras; being an inner class lets it reach that property.
     */
    inner class LocalSignOutReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            onSignOutServiceListener?.invoke()
        }
    }

    /**
     * Passed to callbacks through onError when a request is made while no remote interface is
     * held.
     */
    class UserServiceBindException :
        Exception("UserService is not binded at UserServiceRemoteService. Try calling the start () method or wait for the service to bind.")
}
