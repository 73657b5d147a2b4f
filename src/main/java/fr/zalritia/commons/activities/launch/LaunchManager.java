/*
 * Holds the onboarding state and actions used by the launch screens. The email and a valid-account
 * marker live in CommonsCore preferences; the connected terminal lives only in this instance. The
 * constructor clears the marker, so hasValidAccount returns false until a non-blank value is
 * stored under that key. creerCompteGratuit stores the email before the account task runs,
 * getEmail reads it back, and annulerCreationCompte clears it. Every operation reports through a
 * ResultListener.
 */
package fr.zalritia.commons.activities.launch;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.commons.ProfileLauncher;
import fr.zalritia.commons.R;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.account.LMBCreateAccountTask;
import fr.zalritia.core.config.manager.RoverCashProfiles;
import fr.zalritia.core.profile.RoverCashProfile;

import org.apache.commons.lang3.StringUtils;

public class LaunchManager {

    public static final String TEST_ONBOARDING_VALID_ACCOUNT = "test_onboarding_valid_account";
    public static final String TEST_ONBOARDING_EMAIL = "test_onboarding_email";
    private Terminal terminal;
    public static int checkValidationEmail = 0;

    public LaunchManager() {
        // Clears the marker each time an instance is built, so a new LaunchManager starts from "no
        // valid account".
        CommonsCore.savePref(TEST_ONBOARDING_VALID_ACCOUNT, null);
    }

    public void creerCompteGratuit(Activity activity, String codeSociete, String nom, String prenom, String email, ResultListener listener) {
        // Saved before the task runs, so getEmail returns this address even if account creation
        // then fails.
        CommonsCore.savePref(TEST_ONBOARDING_EMAIL, email);
        // The task runs through execute(). A missing connection or an existing email each give one
        // onError with a localized message; a created account goes on to the lite profile setup.
        new LMBCreateAccountTask(activity, nom, prenom, email, "", new LMBCreateAccountTask.OnCreateAccountResultListener() {
            @Override
            public void onFailNoConnection() {
                listener.onError(CommonsCore.getResourceString(activity, R.string.account_echec_txt2));
            }

            @Override
            public void onFailEmailExisting() {
                listener.onError(CommonsCore.getResourceString(activity, R.string.account_mail_existant_txt));
            }

            @Override
            public void onAccountCreated() {
                // The ProfileLauncher success and the Runnable both report onSuccess to the
                // caller, and profile messages are ignored.
                RoverCashProfiles.handleLiteProfileConfiguration(activity, new ProfileLauncher(activity) {
                    @Override
                    public void onSuccess() {
                        listener.onSuccess();
                    }

                    @Override
                    public void onMessage(String s) {

                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess();
                    }
                });
            }
        }).execute();
    }

    /**
     * The result depends only on the stored preference, not on the profile argument; a null, empty
     * or whitespace value counts as no account.
     */
    public boolean hasValidAccount(RoverCashProfile profile) {
        return StringUtils.isNotBlank(CommonsCore.getPref(TEST_ONBOARDING_VALID_ACCOUNT));
    }

    public String getUrlCreerComptePayant() {
        String str = CommonsCore.getResourceString(R.string.site);
        if (str.contains("https")) return str;
        if (str.contains("http")) {
            return str.replace("http", "https");
        }
        return "https://" + str;
    }

    /**
     * Network availability is checked first. Both url and identifiant must be non-blank, and null
     * counts as blank. The stored terminal uses the url as both label and address.
     */
    public void connexion(Context contexte, String url, String identifiant, ResultListener listener) {
        if (!CommonsCore.isNetworkAvailable(contexte)) {
            listener.onError(contexte.getString(R.string.account_echec_txt3));
            return;
        }
        if (StringUtils.isNoneBlank(url, identifiant)) {
            addTerminal(new Terminal(url, url, identifiant));
            listener.onSuccess();
        } else {
            listener.onError(contexte.getString(R.string.url_invalide));
        }
    }

    /**
     * A free account means no terminal has been stored on this instance, which happens only after
     * connexion succeeds or addTerminal is called.
     */
    public boolean isCompteGratuit(RoverCashProfile profile) {
        return getTerminal() == null;
    }

    public Terminal getTerminal() {
        return terminal;
    }

    public void addTerminal(Terminal terminal) {
        this.terminal = terminal;
    }

    public void renvoyerLien(Context context, ResultListener listener) {
        listener.onError(context.getString(R.string.fonction_pas_implemente));
    }

    public void annulerCreationCompte(Context context, ResultListener listener) {
        // Simule l'annulation : efface l'email puis répond après un délai
        CommonsCore.savePref(TEST_ONBOARDING_EMAIL, null);
        // The Handler is bound to the main looper, so onSuccess runs on the UI thread after 1000
        // ms wherever this is called from; this path never calls onError.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        }, 1000);
    }

    public String getEmail() {
        return CommonsCore.getPref(TEST_ONBOARDING_EMAIL);
    }

    public interface ResultListener {
        void onSuccess();
        void onError(String errorString);
    }

    /**
     * Built only inside LaunchManager through the private constructor; toString returns the label.
     */
    public static class Terminal {
        private String libelle, url, code;

        private Terminal(String libelle, String url, String code) {
            this.libelle = libelle;
            this.url = url;
            this.code = code;
        }

        @Override
        public String toString() {
            return libelle;
        }

        public String getUrl() {
            return url;
        }

        public String getCode() {
            return code;
        }
    }

}
