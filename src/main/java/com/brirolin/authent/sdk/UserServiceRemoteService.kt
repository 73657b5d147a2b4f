/*
 * Declares the remote-call contract between the SDK and the authentication app. There is one
 * method per UserService operation, and each takes a UserServiceRemoteCallback in place of a
 * return value. Stub makes an implementation its own Binder, registered under a fixed descriptor.
 * asInterface looks that descriptor up on a given binder, so it only finds an object registered in
 * the same process.
 */
package com.brirolin.authent.sdk

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

/**
 * Binder interface of the authentication app's UserService. Each call answers through its
 * [UserServiceRemoteCallback]. The service hands its [Stub] in onBind; [Stub.asInterface] gives
 * it back when it lives in this process, and null otherwise.
 */
interface UserServiceRemoteService : IInterface {
    fun signIn(callback: UserServiceRemoteCallback)
    fun getAccessToken(callback: UserServiceRemoteCallback)
    fun getAccessTokenAndRefresh(callback: UserServiceRemoteCallback)
    fun getUser(callback: UserServiceRemoteCallback)
    fun isConnected(callback: UserServiceRemoteCallback)
    fun isAccessTokenValid(callback: UserServiceRemoteCallback)
    fun isRefreshTokenValid(callback: UserServiceRemoteCallback)
    fun isAuthorized(callback: UserServiceRemoteCallback)
    fun refreshToken(callback: UserServiceRemoteCallback)
    fun signOut(callback: UserServiceRemoteCallback)
    fun identification(callback: UserServiceRemoteCallback)
    fun identificationById(mifareId: String, callback: UserServiceRemoteCallback)
    fun elevatedSignIn(callback: UserServiceRemoteCallback)
    fun getElevatedAccessToken(callback: UserServiceRemoteCallback)
    fun isElevatedAccessTokenValid(callback: UserServiceRemoteCallback)
    fun elevatedSignOut(callback: UserServiceRemoteCallback)
    fun getSignInMethod(callback: UserServiceRemoteCallback)
    fun getElevatedSignInMethod(callback: UserServiceRemoteCallback)

    abstract class Stub : Binder(), UserServiceRemoteService {
        init {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface on this binder
            // returns it. Without this call, asInterface would get null even in the same process.
            attachInterface(this, DESCRIPTOR)
        }

        // The stub is its own binder, which is the object that IInterface requires asBinder to
        // return.
        override fun asBinder(): IBinder = this

        companion object {
            /**
             * The same string is used by attachInterface and by asInterface. Changing it on one
             * side only makes every lookup return null.
             */
            const val DESCRIPTOR = "com.brirolin.authent.sdk.UserServiceRemoteService"

            @JvmStatic
            fun asInterface(binder: IBinder?): UserServiceRemoteService? =
                binder?.queryLocalInterface(DESCRIPTOR) as? UserServiceRemoteService
        }
    }
}

/** Answer of one [UserServiceRemoteService] call. */
interface UserServiceRemoteCallback {
    fun onSuccess(result: Any?)
    fun onError(message: String?)
}
