/*
 * Implements UserService in memory without binding anything: signIn and elevatedSignIn create a
 * fixed User and a random UUID token on the first call and reuse them until signOut or
 * elevatedSignOut clears them. Normal and elevated sessions live in separate fields, so one
 * sign-out leaves the other session intact. Results are delivered synchronously through
 * callback.onSuccess, and no method here calls onError.
 */
package com.brirolin.authent.sdk

import android.util.Log
import com.brirolin.authent.sdk.model.MifareInfo
import com.brirolin.authent.sdk.model.User
import java.util.UUID

class MockUserService : UserService {

    companion object {
        private const val TAG = "MockUserService"
    }

    private var user: User? = null
    private var token: String? = null

    private var elevatedUser: User? = null
    private var elevatedToken: String? = null

    override var onUserServiceListener: ((isBind: Boolean) -> Unit)? = null

    override var onSignOutServiceListener: (() -> Unit)? = null

    private val listeners = mutableListOf<(Boolean) -> Unit>()

    /**
     * Messages go to Logcat only in debug builds; release builds log nothing.
     */
    private fun log(msg: String) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, msg)
        }
    }

    override fun start() {
        log("call start()")
    }

    override fun signIn(callback: UserServiceCallback<User>) {
        log("call signIn()")
        // The elvis operator keeps an existing user, so repeated sign-ins return the same object
        // and the same token.
        user = user ?: User(
            "64c8100f-5d73-4106-9b8e-64c351aebc19",
            true,
            "John DOE",
            "jdoe",
            "John",
            "DOE",
            "john.doe@mail.example"
        )
        token = token ?: UUID.randomUUID().toString()
        callback.onSuccess(user!!)
    }

    override fun getAccessToken(callback: UserServiceCallback<String?>) {
        log("call getAccessToken()")
        // Passes null before signIn or after signOut; after refreshToken it passes the new token
        // even when no user is signed in.
        callback.onSuccess(token)
    }

    override fun getAccessTokenAndRefresh(callback: UserServiceCallback<String?>) {
        log("call getAccessTokenAndRefresh()")
        callback.onSuccess(token)
    }

    override fun getUser(callback: UserServiceCallback<User>) {
        log("call getUser()")
        // Passes null when nobody is signed in.
        callback.onSuccess(user)
    }

    override fun isConnected(callback: UserServiceCallback<Boolean>) {
        log("call isConnected()")
        // Connection is judged only by whether a user is held, not by the token.
        callback.onSuccess(user != null)
    }

    override fun isAccessTokenValid(callback: UserServiceCallback<Boolean>) {
        // Always false, whatever the sign-in state.
        callback.onSuccess(false)
    }

    override fun isRefreshTokenValid(callback: UserServiceCallback<Boolean>) {
        callback.onSuccess(false)
    }

    override fun isAuthorized(callback: UserServiceCallback<Boolean>) {
        log("call isAuthorized()")
        callback.onSuccess(user != null)
    }

    override fun refreshToken(callback: UserServiceCallback<String>) {
        log("call refreshToken()")
        // A new random token replaces the old one on every call, so two calls give two different
        // values, and no sign-in is needed first.
        token = UUID.randomUUID().toString()
        callback.onSuccess(token!!)
    }

    override fun signOut(callback: UserServiceCallback<Unit>) {
        log("call signOut()")
        // Only the normal session is cleared; elevatedUser and elevatedToken are untouched.
        token = null
        user = null
        callback.onSuccess(Unit)
    }

    override fun identification(callback: UserServiceCallback<MifareInfo>) {
    }

    override fun identificationById(mifareId: String, callback: UserServiceCallback<MifareInfo>) {
    }

    override fun elevatedSignIn(callback: UserServiceCallback<User>) {
        log("call elevatedSignIn()")
        elevatedUser = elevatedUser ?: User(
            "64c8100f-5d73-4106-9b8e-64c351aebc19",
            true,
            "John DOE",
            "jdoe",
            "John",
            "DOE",
            "john.doe@mail.example"
        )
        elevatedToken = elevatedToken ?: UUID.randomUUID().toString()
        callback.onSuccess(elevatedUser!!)
    }

    override fun getElevatedAccessToken(callback: UserServiceCallback<String>) {
        log("call getElevatedAccessToken()")
        // Passes null before elevatedSignIn or after elevatedSignOut.
        callback.onSuccess(elevatedToken)
    }

    override fun isElevatedAccessTokenValid(callback: UserServiceCallback<Boolean>) {
        callback.onSuccess(false)
    }

    override fun elevatedSignOut(callback: UserServiceCallback<Unit>) {
        log("call elevatedSignOut()")
        elevatedToken = null
        elevatedUser = null
        callback.onSuccess(Unit)
    }

    override fun getSignInMethod(callback: UserServiceCallback<String>) {
        log("call getSignInMethod()")
        // Both sign-in method queries answer with the same fixed string regardless of session
        // state.
        callback.onSuccess("LOGIN_METHOD_NFC")
    }

    override fun getElevatedSignInMethod(callback: UserServiceCallback<String>) {
        log("call getElevatedSignInMethod()")
        callback.onSuccess("LOGIN_METHOD_NFC")
    }

    override fun stop() {
        log("call stop()")
    }

    /**
     * Always true, so callers see the service as bound without calling start().
     */
    override fun isBind(): Boolean = true
}
