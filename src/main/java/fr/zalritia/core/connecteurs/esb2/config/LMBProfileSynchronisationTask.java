/*
 * Creates a new company profile from an activation code and runs its first synchronisation.
 * execute first checks the server version through ApiVersionTask and rejects versions below the
 * allowed minimum. It then calls ApiInitTask. On success it can tear down the active profile while
 * keeping its info map, then creates the new profile and its database. Next it activates the
 * profile, restores the info map, registers preferences and writes the catalogue mode variable.
 * Finally it turns off system refresh and hands synchronisation to the subclass through
 * launchSynchronisationTask. When synchronisation ends, refresh is turned back on and
 * LMBMatchClientTask runs before the listener gets onSyncFinished. The infoInit and userPreference
 * fields are filled before the new profile's database is created.
 */
package fr.zalritia.core.connecteurs.esb2.config;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.GL.SSO.ServiceSSO;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.R;
import fr.zalritia.core.SystemRefreshManager;
import fr.zalritia.core.account.LMBMatchClientTask;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.UserPreferences;
import fr.zalritia.core.config.manager.LMBVersionning;
import fr.zalritia.core.config.manager.RoverCashProfiles;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.synchro_catalogue_new.CatalogueMode;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.ListFavorisHolder;
import fr.zalritia.core.internet.httpRequest.HttpRequestNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.compositions.ArticleComposition;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class LMBProfileSynchronisationTask {

    private Activity activity;
    private NewAppData newAppData;
    /**
     * Info map of the removed profile, filled only when the active profile is removed, and copied
     * onto the new profile once its database is open.
     */
    private HashMap<RoverCashVariable, String> infos;
    private boolean removeCurrentProfile;
    private ApiInitTask.ForceInitParam param;
    private ProfileSynchronisationListener listener;

    /**
     * Both fields are set in createLMBProfile before database creation, so they are available when
     * the synchronisation is launched.
     */
    protected JSONObject userPreference;
    protected JSONObject infoInit;

    public interface ProfileSynchronisationListener {
        void onPreExecute();

        void onFailed();

        void onLMBVersionIncompatible(LMBVersionning.Version minLmbVersion, LMBVersionning.Version recommendedLMBVersion);

        void onProfileCreated(RoverCashProfile profile);

        void onInitFailed(int errorCode, String message);

        void manageSyncValues(int itemsNumber);

        void manageReceivedValues(int itemsNumber);

        void onLoadingDatabase();

        void onDatabaseLoaded();

        void onSyncFinished();
    }

    /**
     * Packs the arguments into a NewAppData and runs an instance whose synchronisation step builds
     * an LMBSynchronisationTask and calls startSynchro.
     */
    public static void start(final Activity activity, String url, String codeActivation, NewAppData.CODE_APPLICATION codeApplication, ApiInitTask.ForceInitParam param, boolean removeCurrentProfile, final ProfileSynchronisationListener listener) {
        LMBProfileSynchronisationTask task = new LMBProfileSynchronisationTask(activity,new NewAppData(url, codeActivation, codeApplication, false), removeCurrentProfile, param, listener) {
            @Override
            protected void launchSynchronisationTask(LMBVersionning.Version versionBeforeUpdate, RoverCashProfile currentProfile, JSONObject infoInit, LMBSynchronisationTask.SynchronisationListener synchronisationListener) {
                new LMBSynchronisationTask(versionBeforeUpdate, activity, currentProfile, infoInit, synchronisationListener).startSynchro();
            }
        };
        task.execute();
    }

    public LMBProfileSynchronisationTask(Activity activity, NewAppData newAppData, boolean removeCurrentProfile, ApiInitTask.ForceInitParam param, ProfileSynchronisationListener listener) {
        this.activity = activity;
        this.newAppData = newAppData;
        this.removeCurrentProfile = removeCurrentProfile;
        this.param = param;
        this.listener = listener;
    }

    /**
     * The version check runs first, and initialisation starts only once a version is accepted.
     * Both onFailed overloads become listener.onFailed(), so the error message is dropped.
     */
    public void execute() {
        ApiVersionTask task = new ApiVersionTask(new ApiVersionTask.OnApiVersionExecutedListener() {

            @Override
            public void onPreExecute() {
                listener.onPreExecute();
            }

            @Override
            public void onFailed() {
                listener.onFailed();
            }

            @Override
            public void onFailed(String errorMessage) {
                listener.onFailed();
            }

            @Override
            public void onVersionReceived(LMBVersionning.Version versionLMB) {
                // compareTo below zero means older than the minimum, so an equal version is
                // accepted. The listener receives the received version first and the minimum
                // allowed second.
                if (versionLMB.compareTo(LMBVersionning.LMB_MIN_VERSION_ALLOWED) < 0) {
                    listener.onLMBVersionIncompatible(versionLMB, LMBVersionning.LMB_MIN_VERSION_ALLOWED);
                } else {
                    launchApiInit(versionLMB);
                }
            }
        });
        task.execute(newAppData.getUrl());
    }

    private void launchApiInit(final LMBVersionning.Version version) {
        ApiInitTask.ApiInitListener apiInitListener = new ApiInitTask.ApiInitListener() {
            // Empty on purpose, since listener.onPreExecute has already fired from the version
            // request.
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onSuccess(String url, String login, String mdp, int idConnecteur, JSONObject infoInit, JSONObject preference, CatalogueMode catalogueMode) {
                String urlWithoutPrefix = url.replace("http://", "https://");
                saveEntrepriseInfoBeforeCreate(version, urlWithoutPrefix, login, mdp, idConnecteur, infoInit, preference, catalogueMode);
            }

            @Override
            public void onInitFailed(int code, String message) {
                // Timeout and 500 use localised messages instead of the server's. Because 500 is
                // one of the statuses ApiInitTask replaces with the server's own code, 500 arrives
                // here only when that body could not be parsed or the server itself returned code
                // 500.
                if (code == HttpRequestNew.CustomHttpErrorCode.TIMEOUT.errorCode) {
                    listener.onInitFailed(code, activity.getString(R.string.timeout_message_api_init));
                } else if (code == 500) {
                    listener.onInitFailed(code, activity.getString(R.string.internal_error_message_api_init));
                } else {
                    listener.onInitFailed(code, message);
                }
            }
        };
        new ApiInitTask(newAppData, param, apiInitListener).execute();
    }

    private void saveEntrepriseInfoBeforeCreate(final LMBVersionning.Version version, String url, String login, String mdp, int idConnecteur, JSONObject infoInit, JSONObject preference, CatalogueMode catalogueMode) {
        RoverCashProfile currentAppProfile = ProfileHolder.getInstance().getActiveProfile();
        HashMap<RoverCashVariable, Object> variableToAdd = new HashMap<>();
        // The catalogue mode is only staged here and is written to MappingManager once the new
        // profile is active, after any clearMap below.
        variableToAdd.put(RoverCashVariableInstance.CATALOGUE_MODE, catalogueMode);
        // Teardown happens only when removal was requested and a profile is active. Its info map
        // is captured first, then the mapping, database, active selection, current document and
        // stored profile are cleared.
        if (currentAppProfile != null && removeCurrentProfile) {
            infos = currentAppProfile.getProfileMapInfos();
            MappingManager.getInstance().clearMap();
            LMBDatabase.getInstance().clear(activity, currentAppProfile);
            ProfileHolder.getInstance().unselectActiveProfile();
            if (DocHolder.getInstance() != null) {
                DocHolder.getInstance().clearCurrentDoc();
            }
            RoverCashProfiles.removeProfile(currentAppProfile);
        }
        createLMBProfile(version, url, login, mdp, idConnecteur, infoInit, preference, variableToAdd);
    }

    protected void removeCurrentDocument() {
        DocHolder.getInstance().clearCurrentDoc();
    }

    private void createLMBProfile(final LMBVersionning.Version version, String url, String login, String mdp, int idConnecteur, JSONObject infoInit, JSONObject userPreference, HashMap<RoverCashVariable, Object> variableToAdd) {
        LMBProfileSynchronisationTask.this.infoInit = infoInit;
        LMBProfileSynchronisationTask.this.userPreference = userPreference;
        final RoverCashProfile newEntreprise = RoverCashProfile.createNewProfile(RoverCashProfile.ProfileTypes.LMB_PROFILE);
        // The profile is built from the server's URL, login, password and connector id, together
        // with the activation code from newAppData.
        newEntreprise.toLMBProfile(url, newAppData.getCodeActivation(), login, mdp, idConnecteur);
        listener.onProfileCreated(newEntreprise);
        listener.onLoadingDatabase(); //Ouverture d'un loading
        // Database creation is asynchronous. Its callback closes the loading state, activates the
        // profile, restores the saved info, registers preferences and writes the staged variables,
        // in that order, before synchronisation starts.
        LMBDatabase.createNewEntreprise(activity, newEntreprise, new GetResponse<SQLiteDatabase>() {
            @Override
            public void onResponse(SQLiteDatabase result) {
                listener.onDatabaseLoaded(); //Fermeture d'un loading
                ProfileHolder.getInstance().setProfileActive(activity, newEntreprise, result);
                if (infos != null) {
                    newEntreprise.restaureProfileInfos(infos);
                }

                if (userPreference != null) {
                    UserPreferences.registerNewUserPreferences(userPreference);
                }
                for (Map.Entry<RoverCashVariable, Object> entry : variableToAdd.entrySet()) {
                    // The old value is erased before the new one is set, so a value already stored
                    // is replaced.
                    MappingManager.getInstance().eraseVariableValue(entry.getKey());
                    MappingManager.getInstance().setVariableValue(entry.getKey(), entry.getValue());
                }
                startProfileSynchronisation(version, newEntreprise);
            }
        });
    }

    private void startProfileSynchronisation(LMBVersionning.Version version, RoverCashProfile currentProfile) {
        // System refresh stays off while synchronisation runs and is turned back on in
        // onSyncFinished, both before and after the client match.
        SystemRefreshManager.getInstance().enable(false);

        LMBSynchronisationTask.SynchronisationListener synchronisationListener = new LMBSynchronisationTask.SynchronisationListener() {

            @Override
            public void onWrongProfile() {
                // A wrong profile is reported as an init failure with code 0 and no message.
                listener.onInitFailed(0, null);
            }

            @Override
            public void manageSyncValues(int itemsNumber) {
                listener.manageSyncValues(itemsNumber);
            }

            @Override
            public void manageReceivedValues(int itemsNumber) {
                listener.manageReceivedValues(itemsNumber);
            }

            @Override
            public void onSyncFinished() {
                SystemRefreshManager.getInstance().enable(true);
                ListFavorisHolder.resetInstance();
                ArticleComposition.rewordCompoOnError();
                Log_Dev.general.i(LMBProfileSynchronisationTask.class, "startProfileSynchronisation#onSyncFinished", "Fin de la synchro");
                // listener.onSyncFinished fires only after LMBMatchClientTask responds, whatever
                // its result, and the mapping map is cleared first.
                new LMBMatchClientTask(new GetResponse<LMBMatchClientTask.ApiResult>() {
                    @Override
                    public void onResponse(LMBMatchClientTask.ApiResult result) {
                        SystemRefreshManager.getInstance().enable(true);
                        ListFavorisHolder.resetInstance();
                        MappingManager.getInstance().clearMap();
                        // The SSO service is initialised only when the application template is GL.
                        if (ApplicationTemplate.isGL()) {
                            ServiceSSO.getService().initService(activity.getApplicationContext());
                        }
                        listener.onSyncFinished();
                    }
                }).execute();
            }
        };
        launchSynchronisationTask(version, currentProfile, infoInit, synchronisationListener);
    }

    /**
     * Subclasses decide how the synchronisation runs; they must call the given listener's
     * callbacks for refresh to be restored and for the caller to be told.
     */
    protected abstract void launchSynchronisationTask(LMBVersionning.Version version, RoverCashProfile currentProfile, JSONObject infoInit, LMBSynchronisationTask.SynchronisationListener synchronisationListener);
}
