/*
 * Declares the sign-in API offered to the till and the callback type that carries each answer.
 * Apart from start, stop, isBind and the two listener properties, every call returns nothing and
 * delivers its outcome later through its callback. That outcome is either a result or an
 * exception. The listener properties are nullable function types.
 */
package com.brirolin.authent.sdk

import com.brirolin.authent.sdk.model.MifareInfo
import com.brirolin.authent.sdk.model.User

/**
 * Sign-in of the till's users through the authentication app. Every result comes through a
 * [UserServiceCallback].
 */
interface UserService {
    /**
     * The listener receives the new bind state. Because the property is nullable, an
     * implementation has to call it with ?.invoke or check it for null first.
     */
    var onUserServiceListener: ((isBind: Boolean) -> Unit)?
    var onSignOutServiceListener: (() -> Unit)?

    fun start()
    fun stop()
    /**
     * isBind answers synchronously. The other queries answer through a callback.
     */
    fun isBind(): Boolean

    fun signIn(callback: UserServiceCallback<User>)
    fun getAccessToken(callback: UserServiceCallback<String?>)
    fun getAccessTokenAndRefresh(callback: UserServiceCallback<String?>)
    fun getUser(callback: UserServiceCallback<User>)
    fun isConnected(callback: UserServiceCallback<Boolean>)
    fun isAccessTokenValid(callback: UserServiceCallback<Boolean>)
    fun isRefreshTokenValid(callback: UserServiceCallback<Boolean>)
    fun isAuthorized(callback: UserServiceCallback<Boolean>)
    fun refreshToken(callback: UserServiceCallback<String>)
    fun signOut(callback: UserServiceCallback<Unit>)
    fun identification(callback: UserServiceCallback<MifareInfo>)
    fun identificationById(mifareId: String, callback: UserServiceCallback<MifareInfo>)
    fun elevatedSignIn(callback: UserServiceCallback<User>)
    fun getElevatedAccessToken(callback: UserServiceCallback<String>)
    fun isElevatedAccessTokenValid(callback: UserServiceCallback<Boolean>)
    fun elevatedSignOut(callback: UserServiceCallback<Unit>)
    fun getSignInMethod(callback: UserServiceCallback<String>)
    fun getElevatedSignInMethod(callback: UserServiceCallback<String>)
}

/** The result of a [UserService] call (null when there is none), or its failure. */
interface UserServiceCallback<T> {
    /**
     * A success may carry null, which is how calls typed with Unit or with a nullable result can
     * still report completion.
     */
    fun onSuccess(result: T?)
    fun onError(e: Exception)
}
