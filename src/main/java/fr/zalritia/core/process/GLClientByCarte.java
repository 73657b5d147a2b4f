/*
 * Looks up a customer from a loyalty card number in two stages and reports the outcome through one
 * SearchClientListener. A short-lived instance holds the card number, the COF card value, the
 * isCof flag and the caller's listener, and its private methods pass them along the asynchronous
 * callbacks. The first stage asks CLM for a loyalty account by card number. A found account leads
 * to a second request that loads the client by the account's client id. No account, or an offline,
 * timeout or unrecognised error, falls through to a search on LMB, with the CLM outcome carried in
 * a SearchSocle so it can be shown or turned into a placeholder client if LMB finds nothing
 * either.
 */
package fr.zalritia.core.process;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.config.variable.datas.ConfigAPK;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest;
import fr.zalritia.core.internet.httpRequest.HttpRequestNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.GLClient;

/**
 * Lance une recherche de client sur une carte fidelite en passant tout d'abord par un compte de fidelite (CLM)
 * => si un compte est trouve, charge et retourne le client associé (charge aussi son compte de fidélité)
 * => sinon, lance une recherche sur LMB et récupère le client si trouvé
 */

public class GLClientByCarte {

    /**
     * Receives the result of whichever stage ends the search, plus any message to display before
     * it.
     */
    private LMBHttpRequestNew.SearchClientListener listener;
    private String numCarte;
    /**
     * Copied only onto a client loaded from a found CLM account; the LMB path does not read it.
     */
    private String carteCOF;

    /**
     * Forwarded to the LMB search and to placeholder creation, where true sets the CRM category to
     * fidelite_cofinoga.
     */
    private boolean isCof;

    /**
     * Shortcut for the non-COF case, with isCof set to false.
     */
    public static void get(Context context, String num_carte, String carteCOF, final LMBHttpRequestNew.SearchClientListener listener) {
        get(context, num_carte, carteCOF, false, listener);
    }

    public static void get(Context context, String num_carte, String carteCOF, boolean isCof, final LMBHttpRequestNew.SearchClientListener listener) {
        // Each call builds a fresh instance, so concurrent searches share no fields; it stays
        // reachable only through the callbacks that capture it.
        new GLClientByCarte(num_carte, carteCOF, isCof, listener).start(context);
    }

    private GLClientByCarte(String num_carte, String carteCOF, boolean isCof, final LMBHttpRequestNew.SearchClientListener listener) {
        numCarte = num_carte;
        this.carteCOF = carteCOF;
        this.listener = listener;
        this.isCof = isCof;
    }

    private void start(Context context) {
        launchGLCompteSearch(context);
    }

    private void launchGLCompteSearch(final Context context) {
        GLHttpRequest.CompteFidelityRequest.getByNumCarte(numCarte, new GLHttpRequest.CompteFidelityRequest.GLGetCompteListener() {
            @Override
            public void noCompteFound() {
                Log_Dev.client.i(getClass(), "launchGLCompteSearch", "Pas de compte trouvé sur CLM, recherche sur LMB : " + numCarte);
                launchSearchOnLMB();
            }

            @Override
            public void onCompteFound(GLClient.GLFideliteCompteClient compte) {
                Log_Dev.client.i(getClass(), "launchGLCompteSearch", "Compte trouvé sur CLM : " + numCarte);
                loadClientFor(compte);
            }

            @Override
            public void onError(int code) {
                Log_Dev.client.i(getClass(), "launchGLCompteSearch", "Pas de compte trouvé sur CLM, " + numCarte + " erreur code : " + code);
                // Offline or timeout leaves the CLM answer unknown, so LMB is still searched with
                // a failed SearchSocle. Its message is either the no-internet text or the socle
                // timeout text filled with the configured socle timeout.
                if (code == HttpRequestNew.CustomHttpErrorCode.NETWORK_OFFLINE.getErrorCode() || code == HttpRequestNew.CustomHttpErrorCode.TIMEOUT.getErrorCode()) {
                    launchSearchOnLMB(new SearchSocle(code).setMessage(code == HttpRequestNew.CustomHttpErrorCode.NETWORK_OFFLINE.getErrorCode() ? context.getString(R.string.pas_internet) : context.getString(R.string.socle_timeout, ConfigAPK.getTimeout(ConfigAPK.TimeoutConfig.TimeoutKey.socle))));
                } else if (code == 400) {
                    // HTTP 400 ends the search without trying LMB and reports the card as
                    // inactive.
                    listener.onNotFound(code, context.getString(R.string.carte_client_inactive));
                } else if (code == 666) {
                    // Code 666 also skips LMB and returns a placeholder with origin
                    // mauvaise_enseigne, marked with setFromEnseigne(false).
                    GLClient client = instanciateDummyClient(numCarte, isCof, code, LMBHttpRequestNew.Origine.mauvaise_enseigne);
                    client.setFromEnseigne(false);
                    listener.onDummyClient(client, code, LMBHttpRequestNew.Origine.mauvaise_enseigne);
                } else {
                    // Any other code still searches LMB, keeping an unrecognised-card message to
                    // show if LMB cannot resolve the card either.
                    launchSearchOnLMB(new SearchSocle(code).setMessage(CommonsCore.getResourceString(context, R.string.carte_non_reconnue)));
                }
            }
        });
    }

    /**
     * Permet de generer un client fictif pour le remplissage du profil client.
     *
     * @param num_carte le numero de la carte a utiliser.
     * @return un {@link GLClient} non persistant avec les informations minimum pour associer aux factures.
     */
    public static GLClient instanciateDummyClient(String num_carte, boolean isCof, int error_code, LMBHttpRequestNew.Origine origine) {
        // Both name fields show the masked card number, while num_fidelite keeps the unmasked one;
        // actif is set both as a property and in the data map.
        GLClient unknownClient = new GLClient();
        String num_carte_masq = GLClient.masquerNumeroCarteSpeciale(num_carte);
        unknownClient.setNom(num_carte_masq);
        unknownClient.setNom_complet(num_carte_masq);
        unknownClient.setNum_fidelite(num_carte);
        unknownClient.setActif(true);
        unknownClient.setData("actif", true);
        // Records the error code and origin that produced this placeholder.
        unknownClient.setDummy(error_code, origine);
        if (isCof) {
            unknownClient.setCategCRMClient(GLClient.GLClientType.fidelite_cofinoga.name());
        }
        return unknownClient;
    }

    private void launchSearchOnLMB() {
        // Plain no-account case: the default SearchSocle has success true, so an LMB miss is
        // reported as an ordinary not-found.
        launchSearchOnLMB(new SearchSocle());
    }

    /**
     * Carries the CLM outcome into the LMB stage. success true means CLM answered without error;
     * false holds the CLM error code and a message for display. The defaults are an empty message
     * and code -1.
     */
    public static class SearchSocle {
        public String message = "";
        public int codeError = -1;
        public boolean success = true;

        private SearchSocle() {
        }

        private SearchSocle(int codeError) {
            this.success = false;
            this.codeError = codeError;
        }

        /**
         * Returns this so creation and message fit in one expression.
         */
        private SearchSocle setMessage(String message) {
            this.message = message;
            return this;
        }

        public String getMessage() {
            return message;
        }

    }

    private void launchSearchOnLMB(final SearchSocle searchSocle) {
        Log_Dev.client.i(GLClientByCarte.class, "launchSearchOnLMB");
        LMBHttpRequestNew.searchGLClient(numCarte, isCof, new LMBHttpRequestNew.SearchClientListener() {
            @Override
            public void onDummyClient(Client client, int error_code, LMBHttpRequestNew.Origine origine) {
                Log_Dev.client.i(getClass(), "launchSearchOnLMB", "onDummyClient : " + origine);
                // After a failed CLM stage, its message is shown before the placeholder, except
                // when LMB reports error code 7.
                if (!searchSocle.success && error_code != 7) {
                    listener.onAfficheMessage(searchSocle.message);
                }
                listener.onDummyClient(client, error_code, origine);
            }

            @Override
            public void onNotFound(int code, String msg) {
                Log_Dev.client.i(getClass(), "launchSearchOnLMB", "OnNotFound : " + numCarte + " > " + msg + " (socleResearchOK : " + searchSocle.success + ")");
                // If CLM had also failed, an LMB miss becomes a placeholder with origin erreur
                // that stores the CLM code under code_error_socle. For example, a CLM timeout
                // followed by an LMB miss shows the timeout message, then returns that
                // placeholder. Otherwise the not-found is passed on with an empty message instead
                // of LMB's text.
                if (!searchSocle.success) {
                    listener.onAfficheMessage(searchSocle.message);
                    Client client = instanciateDummyClient(numCarte, isCof, code, LMBHttpRequestNew.Origine.erreur);
                    client.setData("code_error_socle", searchSocle.codeError);
                    listener.onDummyClient(client, code, LMBHttpRequestNew.Origine.erreur);
                } else {
                    listener.onNotFound(code, "");
                }
            }

            @Override
            public void onClientFound(Client client, boolean localFound) {
                Log_Dev.client.i(getClass(), "launchSearchOnLMB", "Client trouvé sur LMB : " + numCarte);
                listener.onClientFound(client, localFound);
            }

            @Override
            public void onAfficheMessage(String message) {
                listener.onAfficheMessage(message);
            }
        });
    }


    private void loadClientFor(final GLClient.GLFideliteCompteClient compte) {
        // Second CLM request, keyed by the client id stored on the found account.
        GLHttpRequest.ClientRequest.get(compte.getIdClient(), new GLHttpRequest.ClientRequest.GetClientListener() {
            @Override
            protected void onError(int code, String message) {
                // A failed client load still yields a placeholder, built with error code 0 but
                // reported with the request's code.
                listener.onDummyClient(instanciateDummyClient(numCarte, isCof, 0, LMBHttpRequestNew.Origine.erreur), code, LMBHttpRequestNew.Origine.erreur);
            }

            @Override
            protected void onFound(GLClient glClient) {
                // The loaded client gets the searched card number, the account and the COF card
                // value, and is returned with localFound false.
                glClient.setNum_fidelite(numCarte);
                glClient.setFideliteCompte(compte);
                glClient.setCarteCOF(carteCOF);
                listener.onClientFound(glClient, false);
            }

            @Override
            protected void onNotFound(int code) {
                listener.onNotFound(code, "");
            }
        });
    }

    public static class MadeleineFruifor {
        public static final String numCarte = "62747630066204282";
    }


}
