/*
 * Connects the app to a server and starts its data synchronisation in three chained steps. execute
 * first asks for the API version at newAppData's URL; a version below the allowed minimum is
 * reported to the listener, and any other version leads to launchInit. On init success the active
 * profile is converted and saved with the returned details, the catalogue mode is stored, and
 * RCSynchronisationTask runs on the shared thread pool; its success calls onStarting. Failures go
 * to the listener's onInitFailed overloads.
 */
package fr.zalritia.core.connecteurs.esb2.config;

import android.app.Activity;

import fr.zalritia.core.R;
import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.config.manager.LMBVersionning;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.synchro_catalogue_new.CatalogueMode;
import fr.zalritia.core.internet.httpRequest.HttpRequestNew;
import fr.zalritia.core.profile.ProfileHolder;

import org.json.JSONObject;

public class SynchronizeRCDatasTask {

	private Activity activity;

	private NewAppData newAppData;

	protected OnSynchronizeToLMB listener;

	public SynchronizeRCDatasTask(Activity activity, NewAppData newAppData, OnSynchronizeToLMB onSynchronizeToLMB) {
		this.activity = activity;
		this.newAppData = newAppData;
		this.listener = onSynchronizeToLMB;
	}

	public void execute() {
		new ApiVersionTask(new ApiVersionTask.OnApiVersionExecutedListener() {
			@Override
			public void onPreExecute() {
				listener.onPreExecute();
			}

			@Override
			public void onFailed() {
				listener.onInitFailed();
			}

			@Override
			public void onFailed(String message) {
				listener.onInitFailed(message);
			}

			@Override
			public void onVersionReceived(LMBVersionning.Version lmbVersion) {
				// A version below LMB_MIN_VERSION_ALLOWED ends the chain here, so init is never
				// launched.
				if (lmbVersion.isLessThan(LMBVersionning.LMB_MIN_VERSION_ALLOWED,true)) {
					listener.onLMBVersionIncompatible(lmbVersion, LMBVersionning.LMB_MIN_VERSION_ALLOWED);
				} else {
					launchInit();
				}
			}
		}).execute(newAppData.getUrl());
	}

	private static final LMBVersionning.Version LMB_MIN_VERSION = new LMBVersionning.Version("7.636");
	private void launchInit() {
		new ApiInitTask(newAppData, true, ApiInitTask.ForceInitParam.NO_PARAM, new ApiInitTask.ApiInitListener() {
			@Override
			public void onSuccess(String domain, String identifier, String etp_name, int etbs_status, JSONObject etbs_infos, JSONObject app_info, CatalogueMode catalogueMode) {
				// The active profile takes the activation code from newAppData plus the values
				// returned by init, and is saved before synchronisation starts.
				ProfileHolder.getInstance().getActiveProfile().toLMBProfile(domain, newAppData.getCodeActivation(), identifier, etp_name, etbs_status);
				ProfileHolder.getInstance().getActiveProfile().saveDatas();
				RoverCashVariableInstance.CATALOGUE_MODE.set(catalogueMode);

				startSynchronisation();
			}

			@Override
			public void onInitFailed(int i, String message) {
				// A timeout and HTTP 500 get localized messages; any other code passes the server
				// message through.
				if(i == HttpRequestNew.CustomHttpErrorCode.TIMEOUT.errorCode){
					listener.onInitFailed(activity.getString(R.string.timeout_message_api_init));
				} else if(i == 500){
					listener.onInitFailed(activity.getString(R.string.internal_error_message_api_init));
				} else {
					listener.onInitFailed(message);
				}
			}

			@Override
			public void onPreExecute() {

			}
		}).execute();
	}

	/**
	 * Protected so a subclass can change how synchronisation starts; the listener hears onStarting
	 * only after the task reports success.
	 */
	protected void startSynchronisation() {
		new RCSynchronisationTask(new RCSynchronisationTask.OnDataSendingTask() {
			@Override
			public void onSuccess() {
				listener.onStarting();
			}
		}).executeOnExecutor(ThreadPoolsManager.SAFE_THREAD_POOL_EXECUTOR);
	}

	public interface OnSynchronizeToLMB {
		void onPreExecute();

		/**
		 * Called without a message when the version request fails without giving one.
		 */
		void onInitFailed();

		void onInitFailed(String message);

		void onLMBVersionIncompatible(LMBVersionning.Version currentVersion, LMBVersionning.Version minVersion);

		void onStarting();
	}
}
