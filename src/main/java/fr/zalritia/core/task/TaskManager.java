package fr.zalritia.core.task;

/**
 * Suivi d'une tâche longue (envoi de fichier...) : début, avancée, fin.
 */
public class TaskManager {

	/** Une tâche suivie, désignée par son libellé. */
	public static class ManagedTask {
		private final String lib;

		public ManagedTask(String lib) {
			this.lib = lib;
		}

		public String getLib() {
			return lib;
		}
	}

	public interface OnProgressListener {
		void onStartTask(ManagedTask task);

		void onProgress(int current, int total);

		void onEnd(boolean hasSucceed);
	}
}
