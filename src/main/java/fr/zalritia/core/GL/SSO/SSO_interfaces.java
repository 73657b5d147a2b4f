package fr.zalritia.core.GL.SSO;

/**
 * Interfaces du service d'authentification (SSO).
 */
class SSO_interfaces {

    /**
     * Réponse asynchrone d'un appel au service.
     */
    interface SsoListener<T> {
        void onSuccess(T result);

        void onError(Throwable throwable);
    }
}
