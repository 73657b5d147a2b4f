/*
 * Builds demo packages for a queue of apps, one app at a time. After storage permissions are
 * granted, the first app is taken off the shared `apps` list and given a forced profile
 * synchronisation against its server. Local photos and received messages are then polled until
 * both are drained. Chosen tables are dumped to SQL text with selected config values appended, and
 * photos are written as PNG files and zipped. `onPostExecute` then takes the next app off the
 * list, or calls `done` once the list is empty.
 */
package fr.zalritia.commons.process;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.manager.LMBVersionning;
import fr.zalritia.core.connecteurs.esb2.config.ApiInitTask;
import fr.zalritia.core.connecteurs.esb2.config.LMBProfileSynchronisationTask;
import fr.zalritia.core.connecteurs.esb2.config.NewAppData;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.LMBDumpDB;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.model.articles.LMBArticlePhoto;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.core.utils.FileUtils;
import fr.zalritia.core.utils.JsonUtils;
import fr.zalritia.core.utils.activity.ActivityRequestPermissions;
import org.zeroturnaround.zip.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DemoGenerationProcess {

	/**
	 * Computed once, when the class loads, from the app's external folder path; every per-app
	 * folder is created under it.
	 */
	public static final String DEMO_PATH = AppFileStorage.getAppExternalFolderPath() + "/demos";
	/**
	 * Latest total from `manageSyncValues`, used as the denominator in later
	 * `manageReceivedValues` messages.
	 */
	int sum = 0;
	private Activity activity;

	public static class LMBApp{
		NewAppData.CODE_APPLICATION codeApp;
		public String url;
		String code, ref;

		public LMBApp(NewAppData.CODE_APPLICATION app, String url, String code, String ref){
			this.codeApp = app;
			this.url = url;
			this.code = code;
			this.ref = ref;

			if(!url.startsWith("https")){
				this.url = "https://" + this.url;
			}
			if(!this.url.endsWith(".saas-host.example")){
				this.url += ".saas-host.example";
			}
		}
	}

	/**
	 * Fixed list of apps for which demos can be generated; each call returns a new mutable list,
	 * so the caller may hand it to the constructor to be consumed.
	 */
	public static List<LMBApp> getRCDemos(){
		List<LMBApp> apps = new ArrayList<>();

		apps.add( new LMBApp(NewAppData.CODE_APPLICATION.CODE_AK, "base-image-demo-sport-akv5-es", "DEMO_CODE", "Buvette"));

		return apps;
	}

	private Handler handler;
	/**
	 * Consumed from the front as each app is processed, so the caller's list is emptied by the
	 * run.
	 */
	private List<LMBApp> apps;
	private List<String> selectedConfigs, selectedTables;
	private GenerationListener generationListener;
	public DemoGenerationProcess(Activity activity, List<LMBApp> apps, List<String> selectedTables, List<String> selectedConfigs, GenerationListener generationListener){
		this.activity = activity;
		this.apps = apps;
		this.selectedTables = selectedTables;
		this.selectedConfigs = selectedConfigs;
		this.generationListener = generationListener;
	}

	public void start(Context context){
		// Created here and used by the polling in `waitForEndSynchro`, so `start` must run before
		// any synchronisation.
		handler = new Handler(Looper.getMainLooper());
		AndroidUtils.requestPermissions(context, new ActivityRequestPermissions.OnPermissionsResult() {
			@Override
			public void onPermissionsGranted() {
				FileUtils.createDir(DEMO_PATH);
				// `apps` must not be empty here, or `remove(0)` throws; if permissions are refused
				// nothing happens at all.
				synchronize(apps.remove(0));
			}

			@Override
			public void onPermissionsRefused() {}
		}, AndroidUtils.getReadAndWritePermissions());
	}



	private void synchronize(final LMBApp app){
		// The sync runs with forced initialisation; the callbacks below only relay progress text,
		// and `onSyncFinished` hands over to the polling step.
		LMBProfileSynchronisationTask.start(activity, app.url, app.code, app.codeApp, ApiInitTask.ForceInitParam.FORCE_INIT, true, new LMBProfileSynchronisationTask.ProfileSynchronisationListener() {
			@Override
			public void onPreExecute() {
				generationListener.updalodingDemo(app.ref);
			}

			@Override
			public void onFailed() {
				generationListener.onFail(app);
			}

			@Override
			public void onInitFailed(int code, String message) {
				generationListener.onFail(app);
			}

			@Override
			public void onLMBVersionIncompatible(LMBVersionning.Version clientVersion, LMBVersionning.Version serverVersion) {

			}

			@Override
			public void onDatabaseLoaded() {
				generationListener.display(app.ref + " onDatabaseLoaded");
			}

			@Override
			public void onLoadingDatabase() {
			}

			@Override
			public void manageSyncValues(int nbVals) {
				sum = nbVals;
				generationListener.display(app.ref + " manageSyncValues : " + sum);
			}

			@Override
			public void manageReceivedValues(int nbVals) {
				generationListener.display(app.ref + " manageReceivedValues " + nbVals + "/" + sum);
			}

			@Override
			public void onSyncFinished() {
				generationListener.display(app.ref + " onSyncFinished " + app.url);
				waitForEndSynchro(app);
			}

			@Override
			public void onProfileCreated(RoverCashProfile profile) {
			}
		});
	}

	// Polls until every photo is saved and the reception queue is empty, retrying failed photos
	private void waitForEndSynchro(final LMBApp app){
		// Rows with status 'error' also count in `nbPhoto`, since that count covers every status
		// other than 'saved'.
		long nbPhoto_error = QueryExecutor.getCountOf("articles_photos", "statut == 'error'");
		long nbMsg = QueryExecutor.getCountOf("esb_reception_queue", "statut == 0");
		long nbPhoto = QueryExecutor.getCountOf("articles_photos", "statut != 'saved'");
		if (nbPhoto_error > 0) {
			generationListener.display(app.ref + " reste " + nbPhoto + " images à traiter et " + nbMsg + " messages");
			// Clearing the error status puts those photos back into the pending state so they are
			// retried, then the check runs again 2000 ms later on the main looper.
			DatabaseMaster.getInstance().execSQL("UPDATE articles_photos SET statut = '' WHERE statut = 'error'");
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					waitForEndSynchro(app);
				}
			}, 2000);

		} else if (nbPhoto + nbMsg > 0) {
			generationListener.display(app.ref + " reste " + nbPhoto  + " images à traiter et " + nbMsg + " messages");
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					waitForEndSynchro(app);
				}
			}, 2000);

		} else {
			generateDemoDatas(app);
		}
	}

	private void generateDemoDatas(final LMBApp app) {
		// Rows with a negative `id_article` are removed before the dump so they do not appear in
		// the generated SQL.
		QueryExecutor.rawQuery("DELETE FROM `articles` WHERE `id_article` < 0");
		generationListener.display(app.ref + " dump de la bdd" );
		new LMBDumpDB(selectedTables, new LMBDumpDB.DumpDBListener() {
			@Override
			public void dumpingTable(final String tableName) {
				// Posting to the main looper makes `display` run on the UI thread whichever thread
				// the dump reports from.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						generationListener.display(tableName);
					}
				});
			}

			@Override
			public void onResult(String result) {
				// The full dump text arrives as one string and is passed on for file writing.
				generateFiles(app, result);
			}

			@Override
			public void onProgress(int nbLinesDone, int nbLinesAll) {}
		}).execute();
	}

	private void generateFiles(final LMBApp app, final String result){
		generationListener.display("Génération des fichier " + app.ref);
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				// Outer folder is DEMO_PATH/ref, and photos go into DEMO_PATH/ref/ref. For ref
				// "Buvette" this gives demos/Buvette/Buvette.sql, the photos in
				// demos/Buvette/Buvette/, and demos/Buvette/Buvette.zip.
				File demoGenerationDir = openDirectory(DEMO_PATH + File.separator + app.ref);
				final File directory = openDirectory(demoGenerationDir.getPath() + File.separator + app.ref);
				// SQL content is the version header line, then the dump, then one RCVARIABLES line
				// holding the selected config values as JSON.
				String content = "DBVERSION43;\n" + result;
				final String configs = "RCVARIABLES" + JsonUtils.mapToJSON(MappingManager.getValues(selectedConfigs)).toString() + ";\n";
				content += configs;
				generatePhotos(directory);
				generateSqlFile(demoGenerationDir, app.ref, content);
				return null;
			}
			@Override
			protected void onPostExecute(Object o) {
				// Runs on the UI thread after both files are written, and drives the chain: the
				// next app is synchronised, or `done` is reported when none remain.
				if(apps.isEmpty()) {
					generationListener.done();
				}else{
					synchronize(apps.remove(0));
				}
			}
		}.execute();
	}

	/**
	 * Used from background work such as `generatePhotos` so that listener messages still reach the
	 * UI thread.
	 */
	private void postOnUI(final String msg){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				generationListener.display(msg);
			}
		});
	}

	private void generatePhotos(File dir) {
		List<LMBArticlePhoto> photos = UIFront.getListOf(new LMBSimpleSelect<>(LMBArticlePhoto.class));
		int total = photos.size();
		int curr = 0;
		for(LMBArticlePhoto photo : photos){
			curr++;
			// IO and null-pointer failures are caught per photo, so one bad photo is skipped and
			// the loop continues; its database row is then left unchanged.
			try {
				Bitmap img = photo.getFullBitmap();
				String filename = photo.getFichier();
				postOnUI("Copie fichier image " + curr + "/" + total);
				File imgFile = new File(dir.getPath() + "/" + filename);
				imgFile.createNewFile();
				OutputStream outStream = new FileOutputStream(imgFile);
				try {
					// PNG is lossless, so the quality value of 100 has no effect on the output.
					img.compress(Bitmap.CompressFormat.PNG, 100, outStream);
					outStream.flush();
				} finally {
					outStream.close();
				}
				// After a photo is copied, its status and url are blanked and the row is saved.
				photo.setData("statut", "");
				photo.setData("url", "");
				QueryExecutor.update(photo, false);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException npe){
				npe.printStackTrace();
			}
		}
		postOnUI("Zippage du fichier");
		// The zip is written beside the photo folder, named after it with a ".zip" suffix, and
		// contains that folder's files.
		File destinationFile = new File(dir.getPath() + ".zip");
		ZipUtil.packEntries(dir.listFiles(), destinationFile);

	}

	public void generateSqlFile(File demoGenerationDir, String ref, String content){
		FileUtils.putContent(ref + ".sql", content, demoGenerationDir.getPath());
	}



	private static File openDirectory(String path) {
		File directory = new File(path);
		// Only direct children are deleted, and `File.delete` removes only files and empty
		// directories, so a non-empty subfolder stays. `mkdir` is a no-op when the folder already
		// exists.
		if (directory.isDirectory()) {
			String[] children = directory.list();
			for (int i = 0; i < children.length; i++) {
				new File(directory, children[i]).delete();
			}

		} else {
			directory.delete();
		}
		directory.mkdir();
		return directory;
	}

	/**
	 * `updalodingDemo` receives the app ref when its sync starts; `done` fires once the app list
	 * is exhausted.
	 */
	public interface GenerationListener{
		void display(String string);
		void updalodingDemo(String name);
		void done();
		void onFail(LMBApp app);

	}
}
