/*
 * Runs a list of startup tasks one at a time on a worker thread and reports progress to a caller's
 * listener on the main thread. execute wraps the caller's TaskListener so each callback is posted
 * to the main looper, then drains the task list from the front. Each task gets a lock from
 * LockableObject.start, and the task's end() releases it through onFinish. Every InitTask subclass
 * implements doExecute and must call end() once, either directly or from an async callback, or its
 * lock is never released.
 */
package fr.zalritia.commons;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.account.LMBCreateTerminalTask;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.logger.ELK_Datas;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.migration.MigrationManager;
import fr.zalritia.core.model.HistoriqueAction;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;
import fr.zalritia.core.peripherique.PeripheriquesDeviceInitialisor;
import fr.zalritia.core.printer.ticket_modele.TicketModelManager;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.tpe.utils.LockableObject;
import fr.zalritia.tpe.utils.Utils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class InitTasksManager {

	/**
	 * setMax runs at once on the calling thread with the starting size, so five tasks give a
	 * maximum of five and each finished task adds one progress step. The caller's list is emptied
	 * by the worker as tasks are removed.
	 */
	public static void execute(List<InitTask> tasks, final TaskListener pListener) {
		pListener.setMax(tasks.size());
		// The handler is bound to the main looper, so every wrapped callback below reaches
		// pListener on the main thread, whatever thread the task reports from.
		final Handler handler = new Handler(Looper.getMainLooper());
		final TaskListener listener = new TaskListener() {

			@Override
			public void setMax(final int max) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						pListener.setMax(max);
					}
				});
			}

			@Override
			public void currentTask(final String lib) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						pListener.currentTask(lib);
					}
				});
			}

			@Override
			public void notifyProgress() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						pListener.notifyProgress();
					}
				});
			}

			@Override
			public void end() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						pListener.end();
					}
				});
			}
		};

		Utils.ThreadUtils.createAndStart(InitTasksManager.class, "execute", new Runnable() {
			@Override
			public void run() {
				// Taking index 0 each time keeps the list's order. The list is shared with the
				// caller, so it should not be changed while this loop runs.
				while (!tasks.isEmpty()) {
					final InitTask task = tasks.remove(0);
					listener.currentTask(task.getLoadingText());

					// onFinish is the only place the lock is released, and message only updates
					// the displayed text without counting progress.
					LockableObject.start(new LockableObject.ILocked() {
						@Override
						public void run(final LockableObject lockTask) {
							task.start(new SingleTaskListener() {
								@Override
								public void message(String text) {
									listener.currentTask(text);
								}

								@Override
								public void onFinish() {
									listener.notifyProgress();
									lockTask.release(true);
								}
							});
						}
					});
				}
				// end() is posted only after the list is empty.
				listener.end();
			}
		});
	}

	/**
	 * Base of every step: start stores the listener, then runs doExecute, and end reports
	 * completion back to the loop in execute.
	 */
	public static abstract class InitTask {

		protected String loadingText;
		private SingleTaskListener listener;

		public InitTask(String pLoadingText) {
			loadingText = pLoadingText;
		}

		protected abstract void doExecute();

		public String getLoadingText() {
			return loadingText;
		}

		/**
		 * The listener is set before doExecute so that message and end calls made during it reach
		 * the loop.
		 */
		public final void start(SingleTaskListener pListener) {
			listener = pListener;
			Log_Dev.init.i(getClass(), "start", "DEBUT - "+loadingText);
			doExecute();
		}

		/**
		 * Before start, or with no listener, messages are dropped.
		 */
		protected void message(String pMsg) {
			if (listener != null) {
				listener.message(pMsg);
			}
		}

		/**
		 * Each call fires onFinish, which adds one progress step and releases the lock, so a task
		 * should call this exactly once.
		 */
		protected final void end() {
			Log_Dev.init.i(getClass(), "end", "FIN - "+loadingText);
			if (listener != null) {
				listener.onFinish();
			}
		}
	}

	private interface SingleTaskListener {
		void message(String pTxt);
		void onFinish();
	}


	public interface TaskListener {

		void setMax(int pMax);

		void currentTask(String pText);

		void notifyProgress();

		void end();
	}



	public static class VersionInit extends InitTask {

		public VersionInit(Context context) {
			super(context.getResources().getString(R.string.init_version));
		}

		@Override
		protected void doExecute() {
			MappingManager mappingManager = MappingManager.getInstance();
			// The stored version must be non-null, since matches is called on it.
			String intallVersion = mappingManager.getVariableValue(RoverCashVariableInstance.ROVERCASH_VERSION);
			String newVersion = AndroidUtils.getAppVersionNameWithoutBuildNumber();
			//Si les versions sont différente
			if(!intallVersion.matches(newVersion)){

				//On mets a jour la variable
				mappingManager.setVariableValue(RoverCashVariableInstance.ROVERCASH_VERSION, newVersion);
				//Si une NF est active, on crée un evenement
				if(Legislation.isActive()){
					// The major or minor event is chosen from the previously installed version.
					if(CommonsCore.isRoverCashMajorVersionChanged(intallVersion))
						JetNF.tracer(NFEvenement.NOUVELLE_VERSION_MAJEURE, null, intallVersion, newVersion);
					else
						JetNF.tracer(NFEvenement.NOUVELLE_VERSION_MINEURE, null, intallVersion, newVersion);
				}

				//On logge l'action
				new HistoriqueAction.MAJ_APK(intallVersion, newVersion).trace();
			}
			// Reached whether or not the version changed, so the task always finishes
			// synchronously.
			end();

		}
	}

	public static class ProfileLoader extends InitTask {

		private Activity activity;

		public ProfileLoader(Activity activity) {
			super(activity.getString(R.string.chargement_profil));
			this.activity = activity;
		}

		@Override
		protected void doExecute() {
			// The task finishes only when the profile loads; onMessage is ignored, so profile
			// messages never replace the text.
			ProfileHolder.getInstance().loadActiveProfile(activity, new ProfileLauncher(activity) {
				@Override
				public void onSuccess() {
					ProfileLoader.this.end();
				}

				@Override
				public void onMessage(String pMsg){
				}

				@Override
				public void displayPopup(String msg, Runnable onOK){
					// After the popup is confirmed, the task's own loading text is shown again.
					super.displayPopup(msg, new Runnable() {
						@Override
						public void run() {
							onOK.run();
							message(loadingText);
						}
					});
				}

				@Override
				public void displayAchivement(String msg, int pourcent){
					// A percentage is appended only in 0..100, e.g. "Sync" and 40 give "Sync :
					// 40%"; any other value shows the message alone.
					if(pourcent >= 0 && pourcent <= 100){
						message(msg+" : "+pourcent+"%");
					}
					else{
						message(msg);
					}
				}
			});
		}
	}

	public static class CheckUpdates extends InitTask {
		public CheckUpdates(Context context) {
			super(context.getResources().getString(R.string.init_maj));
		}

		@Override
		protected void doExecute() {
			// end() waits for the migration callback, so later tasks start only after migrations
			// complete.
			MigrationManager.executeGlobals(new Runnable() {
				@Override
				public void run() {
					end();
				}
			});
		}
	}

	public static class TerminalInit extends InitTask {
		private Context context;
		public TerminalInit(Context context) {
			super(context.getResources().getString(R.string.init_terminaux));
			this.context = context;
		}

		@Override
		protected void doExecute() {
			// A terminal is created only with a network and no stored terminal ID (zero or less);
			// otherwise the step is skipped.
			if(CommonsCore.isNetworkAvailable(context)
					&& MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ID_TERMINAL) <= 0)
			{
				new LMBCreateTerminalTask(context, onCreateTerminal).execute();
			}
			else {
				end();
			}

		}

		/**
		 * One listener per TerminalInit, so retry counts across all attempts: with retry at 2,
		 * failures take it to 1 then 0 and re-run doExecute, and the third failure ends, giving at
		 * most three attempts.
		 */
		private LMBCreateTerminalTask.CreateTerminalListener onCreateTerminal = new LMBCreateTerminalTask.CreateTerminalListener() {

			private int retry = 2;

			@Override
			public void onFailNoConnection() {
				Log_Dev.init.i(InitTasksManager.class, "CreateTerminalListener#onFailNoConnection", "onCreateTerminal failed no connection");
				TerminalInit.this.end();
			}

			@Override
			public void onTerminalCreated() {
				Log_Dev.init.i(InitTasksManager.class, "CreateTerminalListener#onTerminalCreated", "onCreateTerminal success");
				TerminalInit.this.end();
			}

			@Override
			public void onFailed() {
				Log_Dev.init.i(InitTasksManager.class, "CreateTerminalListener#onFailed", "onCreateTerminal failed");
				if(retry > 0){
					retry-=1;
					// Resetting the ID to -1 makes the ID check in doExecute pass again; if the
					// network is gone by then, doExecute just ends.
					MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.ID_TERMINAL, -1L);
					TerminalInit.this.doExecute();
				}
				else{
					TerminalInit.this.end();
				}
			}
		};
	}

	public static class InitTicketModelManagerTask extends InitTask{
		public InitTicketModelManagerTask(){
			super("...");
		}

		@Override
		protected void doExecute() {
			// With no active profile the manager is not initialised, but the task still ends.
			if (ProfileHolder.getActive() != null) {
				Log_Dev.ticket.d(InitTicketModelManagerTask.class, "doExecute", "Initialisation du ticket model manager");
				TicketModelManager.getInstance().init();
			}
			end();
		}
	}

	public static class InitLogSenderManagerTask extends InitTask{
		public InitLogSenderManagerTask(){
			super("...");
		}
		@Override
		protected void doExecute() {
			if(ProfileHolder.getActive() != null) {
				Log_Dev.process.d(InitLogSenderManagerTask.class, "doExecute", "Initialisation process d'envoit des logs ELK");
				ELK_Datas.refreshFromVariable();
			}
			end();
		}
	}

	public static class InitNFTask extends InitTask{
		public InitNFTask(){
			super("...");
		}

		@Override
		protected void doExecute() {
			// The legislation launch hook runs only when a legislation is active.
			if(Legislation.isActive()) Legislation.getInstance().onLaunchApplication();
			end();
		}
	}

	public static class SystemInit extends InitTask{

		private Context context;

		public SystemInit(Context context) {
			super(context.getString(R.string.init_systeme));
			this.context = context;
		}

		@Override
		protected void doExecute() {
			// Renames whichever thread is running this task.
			Thread.currentThread().setName(CommonsCore.getResourceString(context, R.string.appname));
			// A forced phone mode takes priority; otherwise the orientation is computed only when
			// none is stored yet.
			if(PeripheriquesDeviceInitialisor.forcePhoneMode()){
				CommonsCore.setPhoneMode();
			}
			else if(StringUtils.isBlank(CommonsCore.getOrientationMode())){
				CommonsCore.updateOrientationMode(context);
			}

			end();
		}
	}
}
