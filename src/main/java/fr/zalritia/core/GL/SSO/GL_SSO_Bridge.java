/*
 * Gives the SSO code callback-based access to the terminal's UserService, turning each SDK call
 * into an SsoListener answer. instanciate must run first, because every other method uses the
 * service it creates. Sign-in calls run in two steps: the SDK sign-in or badge identification
 * succeeds, then the bridge asks for the matching token, and only that token reaches the caller.
 * An error from either step goes to the same listener's onError.
 */
package fr.zalritia.core.GL.SSO;

import android.content.Context;

import com.brirolin.authent.sdk.DefaultUserService;
import com.brirolin.authent.sdk.UserService;
import com.brirolin.authent.sdk.UserServiceCallback;
import com.brirolin.authent.sdk.model.MifareInfo;
import com.brirolin.authent.sdk.model.User;

import kotlin.Unit;

/**
 * Passe les appels du SSO au service d'authentification du terminal (UserService). Les
 * connexions rendent le jeton d'accès (JWT) du vendeur connecté.
 */
class GL_SSO_Bridge {

    /**
     * Null until instanciate runs, so calling any other method before it fails.
     */
    private UserService userService;

    void instanciate(Context context) {
        userService = new DefaultUserService(context);
    }

    void setOnUserServiceListener(final Runnable onConnected) {
        // The SDK passes whether the service is bound; only true runs onConnected, and false is
        // ignored. Unit.INSTANCE is returned because the SDK takes a Kotlin function.
        userService.setOnUserServiceListener(isBind -> {
            if (isBind) {
                onConnected.run();
            }
            return Unit.INSTANCE;
        });
    }

    void setOnSignOutServiceListener(final Runnable onSignOut) {
        userService.setOnSignOutServiceListener(() -> {
            onSignOut.run();
            return Unit.INSTANCE;
        });
    }

    void start() {
        userService.start();
    }

    /**
     * Adapts an SsoListener to the SDK callback; the SDK's Exception reaches onError as a
     * Throwable.
     */
    private static <T> UserServiceCallback<T> callback(final SSO_interfaces.SsoListener<T> listener) {
        return new UserServiceCallback<T>() {
            @Override
            public void onSuccess(T result) {
                listener.onSuccess(result);
            }

            @Override
            public void onError(Exception e) {
                listener.onError(e);
            }
        };
    }

    /**
     * Après une connexion réussie, le jeton d'accès du vendeur.
     */
    private <T> SSO_interfaces.SsoListener<T> thenAccessToken(final SSO_interfaces.SsoListener<String> listener) {
        // The first step's result (a User or MifareInfo) is dropped: on success a second request
        // asks for the access token, and the caller sees only that token or the first error.
        return new SSO_interfaces.SsoListener<T>() {
            @Override
            public void onSuccess(T result) {
                userService.getAccessToken(callback(listener));
            }

            @Override
            public void onError(Throwable throwable) {
                listener.onError(throwable);
            }
        };
    }

    void identificationMiFare(String nfcId, SSO_interfaces.SsoListener<String> listener) {
        // The explicit type argument binds T to MifareInfo, so the wrapper matches the callback
        // type of identificationById.
        userService.identificationById(nfcId, callback(this.<MifareInfo>thenAccessToken(listener)));
    }

    void signIn(SSO_interfaces.SsoListener<String> listener) {
        userService.signIn(callback(this.<User>thenAccessToken(listener)));
    }

    void signOut(final SSO_interfaces.SsoListener<String> listener) {
        userService.signOut(callback(new SSO_interfaces.SsoListener<Unit>() {
            @Override
            public void onSuccess(Unit result) {
                // Sign-out has no token to return, so success is reported as null.
                listener.onSuccess(null);
            }

            @Override
            public void onError(Throwable throwable) {
                listener.onError(throwable);
            }
        }));
    }

    void getAccessTokenAndRefresh(SSO_interfaces.SsoListener<String> listener) {
        userService.getAccessTokenAndRefresh(callback(listener));
    }

    /**
     * Connexion d'un superviseur : rend son jeton élevé.
     */
    void elevatedSignIn(final SSO_interfaces.SsoListener<String> listener) {
        // Works like thenAccessToken, but asks for the elevated token instead of the normal one.
        userService.elevatedSignIn(callback(new SSO_interfaces.SsoListener<User>() {
            @Override
            public void onSuccess(User result) {
                userService.getElevatedAccessToken(callback(listener));
            }

            @Override
            public void onError(Throwable throwable) {
                listener.onError(throwable);
            }
        }));
    }
}
