package fr.zalritia.core.appHealth.archives;

import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.tpe.utils.Utils;

import java.io.File;

public abstract class ArchiveGenerator<ARCHIVE extends ArchivesTables> {

    /**
     * Génère dans un thread le fichier de l'archive donnée en paramètre
     * Si la génération du fichier a réussi, le fichier est transmis au listener
     * Si la génération a échoué, le listener reçoit une erreur
     */
    public static <ARCHIVE extends ArchivesTables> void generateArchiveFile(final ARCHIVE archive, final ArchiveGenerator archiveGenerator, final ArchiveGeneratorListener listener){
	    final Log_Kpi logKpi = new Log_Kpi(Log_Kpi.KpiMetrics.GENERATION_ARCHIVE);
        // Runs on a new thread, so all listener callbacks arrive on that worker thread. Any
        // exception is recorded and treated like a null file; both end in ERROR_ZIPPING_DB. The
        // KPI is ended only on success.
        Utils.ThreadUtils.createAndStart(ArchiveGenerator.class, "generateArchiveFile", new Runnable() {

            @Override
            public void run() {
	            File zipFile = null;
	            try {
		            zipFile = archiveGenerator.generateZipFile(archive, new ProgressListener() {
			            @Override
			            public void onProgress(int pourcent) {
				            if (listener != null) {
					            listener.onProgress(pourcent);
				            }
			            }
		            });
	            } catch(Exception ex){
		            CrashlyticsUtils.recordException(ex);
	                ex.printStackTrace();
	            }
                // onSuccess and onArchiveError are called without a null check, so the listener
                // must not be null.
                if (zipFile != null) {
	                logKpi.end();
	                Log_Dev.start.i(ArchiveGenerator.class, "generateArchiveFile.onPostExecute", "Nouvelle archive générée");
                    listener.onSuccess(zipFile);
                } else {
                    Log_Dev.start.w(ArchiveGenerator.class, "generateArchiveFile.onPostExecute", "La génération de l'archive n'a pas fonctionnée");
                    listener.onArchiveError(UploadArchiveError.ERROR_ZIPPING_DB);
                }
            }
        });

    }

    /**
     * Lets subclasses report progress while tolerating a null listener.
     */
    protected void onProgress(ProgressListener listener, int pourcent){
	    if(listener != null) {
		    listener.onProgress(pourcent);
	    }
    }

    protected abstract File generateZipFile(ARCHIVE archive, ProgressListener listener);

    /**
     * Interface de listener externe
     */
    public interface ProgressListener {
        void onProgress(int percent);
    }

    /**
     * Listener notification :
     * - de la progression de la génération
     * - de la fin de la génération du fichier d'archive
     */
    public interface ArchiveGeneratorListener{
        void onProgress(int percent);
        void onSuccess(File archiveFile);
        void onArchiveError(UploadArchiveError error);
    }
}
