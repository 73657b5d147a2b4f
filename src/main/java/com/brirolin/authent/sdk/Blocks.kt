/*
 * Adapts the answers of UserServiceRemoteService calls to the typed UserServiceCallback that the
 * caller supplied. RemoteBlock posts every answer to the main looper, so callbacks run on the main
 * thread whichever thread delivered the answer. Each subclass only fixes the result type T. An
 * error becomes an exception when it arrives: a bind exception if the service is known and no
 * longer bound, otherwise a plain Exception that carries the remote message.
 */
package com.brirolin.authent.sdk

import android.os.Handler
import android.os.Looper
import com.brirolin.authent.sdk.model.MifareInfo
import com.brirolin.authent.sdk.model.User

/**
 * Hands a remote answer to the caller's callback on the main thread. A failure that comes after
 * the service was unbound is reported as UserServiceBindException.
 */
abstract class RemoteBlock<T>(
    private val service: DefaultUserService?,
    private val callback: UserServiceCallback<T>
) : UserServiceRemoteCallback {
    /**
     * The handler is bound to the main looper when the block is built. Each post queues the
     * callback for that thread instead of running it inline.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * T is erased at runtime, so the cast checks nothing here. The result is passed on as it is,
     * and its type is only checked where the caller uses it as T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(result: Any?) {
        handler.post { callback.onSuccess(result as T?) }
    }

    override fun onError(message: String?) {
        // The bind state is read when the error arrives, not when the block was created. For
        // example, if the service was unbound between the call and its answer, the caller receives
        // a UserServiceBindException instead of the remote message.
        val error = if (service != null && !service.isBind()) DefaultUserService.UserServiceBindException() else Exception(message)
        handler.post { callback.onError(error) }
    }
}

class SignInBlock(service: DefaultUserService, callback: UserServiceCallback<User>) : RemoteBlock<User>(service, callback)
class GetAccessTokenBlock(service: DefaultUserService, callback: UserServiceCallback<String?>) : RemoteBlock<String?>(service, callback)
class GetAccessTokenAndRefreshBlock(service: DefaultUserService, callback: UserServiceCallback<String?>) : RemoteBlock<String?>(service, callback)
class GetUserBlock(service: DefaultUserService, callback: UserServiceCallback<User>) : RemoteBlock<User>(service, callback)
class IsConnectedBlock(service: DefaultUserService, callback: UserServiceCallback<Boolean>) : RemoteBlock<Boolean>(service, callback)
class IsAccessTokenValidBlock(service: DefaultUserService, callback: UserServiceCallback<Boolean>) : RemoteBlock<Boolean>(service, callback)
/**
 * This block is built without a service, so its errors always become a plain Exception, never a
 * bind exception.
 */
class IsRefreshTokenValidRemoteCallback(callback: UserServiceCallback<Boolean>) : RemoteBlock<Boolean>(null, callback)
class IsAuthorizedBlock(service: DefaultUserService, callback: UserServiceCallback<Boolean>) : RemoteBlock<Boolean>(service, callback)
class RefreshTokenBlock(service: DefaultUserService, callback: UserServiceCallback<String>) : RemoteBlock<String>(service, callback)
class SignOutBlock(service: DefaultUserService, callback: UserServiceCallback<Unit>) : RemoteBlock<Unit>(service, callback)
class IdentificationBlock(service: DefaultUserService, callback: UserServiceCallback<MifareInfo>) : RemoteBlock<MifareInfo>(service, callback)
class IdentificationByIdBlock(service: DefaultUserService, val mifareId: String, callback: UserServiceCallback<MifareInfo>) : RemoteBlock<MifareInfo>(service, callback)
class ElevatedSignInBlock(service: DefaultUserService, callback: UserServiceCallback<User>) : RemoteBlock<User>(service, callback)
class GetElevatedAccessTokenBlock(service: DefaultUserService, callback: UserServiceCallback<String>) : RemoteBlock<String>(service, callback)
class IsElevatedAccessTokenValidBlock(service: DefaultUserService, callback: UserServiceCallback<Boolean>) : RemoteBlock<Boolean>(service, callback)
class ElevatedSignOutBlock(service: DefaultUserService, callback: UserServiceCallback<Unit>) : RemoteBlock<Unit>(service, callback)
class GetSignInMethodBlock(service: DefaultUserService, callback: UserServiceCallback<String>) : RemoteBlock<String>(service, callback)
class GetElevatedSignInMethodBlock(service: DefaultUserService, callback: UserServiceCallback<String>) : RemoteBlock<String>(service, callback)
