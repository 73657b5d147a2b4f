package fr.zalritia.core.demoManager;

import android.content.Context;
import android.os.AsyncTask;

import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.core.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Copies a demo's SQL file from the APK resources and its images from the assets into a temp
 * folder, then hands the images to ImageFileSavingTask.
 */
public class DemoApkLoader {

	public static final String DB_RESOURCES_LOCATION = "/database/demos/";
	private OnApkDatasLoadedListener onApkDatasLoadedListener;
	private LOADING_MODE loadingMode;
	private Context context;
	private DemoSystem demoSystem;

	public enum LOADING_MODE {FULL_LOADING, PRESENTATION_LOADING,ARTICLE_IMAGE_LOADING}

	public DemoApkLoader(Context context, DemoSystem demoSystem, LOADING_MODE loadingMode, OnApkDatasLoadedListener onApkDatasLoadedListener) {
		this.context = context;
		this.demoSystem = demoSystem;
		this.loadingMode = loadingMode;
		this.onApkDatasLoadedListener = onApkDatasLoadedListener;
	}

	/**
	 * Se charge de récupérer dans l'APK et d'installer le SQL et les Images de cette DEMO
	 */
	public void load(boolean installSQLFile) {
		FileUtils.createDir(DemoConfigManager.getImgsDirPath(demoSystem)); //Permet de disposer d'un dossier où placer les images pour pouvoir les décompresser
		// When false, the local SQL file is left as it is; images are still loaded. A SQL file that
		// cannot be copied fails the load.
		if (installSQLFile && !moveFolder()) {
			onApkDatasLoadedListener.onFailed();
			return;
		}
		new AssetsImageLoader(context, demoSystem, loadingMode, onApkDatasLoadedListener).execute();
	}

	/**
	 * Copie le fichier SQL de la démo depuis les ressources de l'APK vers son emplacement local
	 */
	private boolean moveFolder() {
		// False when the resource is missing or the copy fails.
		try {
			String dbLocalPath = DemoConfigManager.getSqlFilePath(demoSystem);
			String resourcesPath = DB_RESOURCES_LOCATION + demoSystem.getRef() + ".sql";
			// This is an absolute class-path resource path, read through the context class, not
			// from the assets.
			InputStream is = context.getClass().getResourceAsStream(resourcesPath);
			return FileUtils.moveFileTo(is, dbLocalPath) != null;
		} catch (Exception e) {
			return false;
		}
	}

	private static class AssetsImageLoader extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Held weakly so the running task does not keep the context alive.
		 */
		WeakReference<Context> context;
		private DemoSystem demoSystem;
		private String imgFolderName;
		private OnApkDatasLoadedListener onApkDatasLoadedListener;
		private LOADING_MODE loadingMode;
		private String tempFolder;

		private AssetsImageLoader(Context context, DemoSystem demoSystem, LOADING_MODE loadingMode, OnApkDatasLoadedListener onApkDatasLoadedListener) {
			this.context = new WeakReference<>(context);
			this.loadingMode = loadingMode;
			this.demoSystem = demoSystem;
			// Asset subfolder of this demo, e.g. ref "x" gives "demo/x".
			this.imgFolderName = "demo/" + demoSystem.getRef();
			this.onApkDatasLoadedListener = onApkDatasLoadedListener;
			this.tempFolder = AppFileStorage.getAppExternalFolderPath() + File.separator + "temp_" + demoSystem.getRef() + File.separator;
		}

		@Override
		protected void onPreExecute() {
			//On vide le dossier temporaire s'il existe déjà puis on le recrée pour accueillir les images decompressées depuis l'APK
			FileUtils.removeFolderAndContent(tempFolder);
			FileUtils.createDir(tempFolder);
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			InputStream is;
			try {
				if (loadingMode == LOADING_MODE.PRESENTATION_LOADING) {//Si on ne veut récuperer que les images desinées à la page de presentation des demos
					is = context.get().getResources().getAssets().open(imgFolderName + File.separator + "img_pres.jpg");
					FileUtils.moveFileTo(is, tempFolder + "img_pres.jpg");
					try {
						is = context.get().getResources().getAssets().open(imgFolderName + File.separator + "icon_pres.png");
						FileUtils.moveFileTo(is, tempFolder + "icon_pres.png");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {//Sinon on récupère les images d'articles contenues dans le dossier de la demo
					String[] fileNames = context.get().getResources().getAssets().list(imgFolderName);

					for (String fileName : fileNames) {
						if(loadingMode != LOADING_MODE.PRESENTATION_LOADING) {
							// In article-image mode the presentation files are left out. matches() takes a regex, so the
							// dot stands for any character.
							if (loadingMode == LOADING_MODE.FULL_LOADING || (!fileName.matches("img_pres.jpg") && !fileName.matches("icon_pres.png"))) {
								is = context.get().getResources().getAssets().open(imgFolderName + File.separator + fileName);
								FileUtils.moveFileTo(is, tempFolder + fileName);
							}
						}
					}
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				// Everything copied into the temp folder is what gets saved.
				File[] files = new File(tempFolder).listFiles();
				if(loadingMode == LOADING_MODE.PRESENTATION_LOADING) {
					new ImageFileSavingTask(demoSystem, "imgs", files, onPresImagesSaved, ImageFileSavingTask.SIZE.NORMAL)
							.execute();
				}else{
					// The small size is saved first; onSmallImagesSaved then starts the
					// normal-size pass from the same temp folder.
					new ImageFileSavingTask(demoSystem, "imgs", files, onSmallImagesSaved, ImageFileSavingTask.SIZE.SMALL)
							.execute();
				}

			} else {
				onApkDatasLoadedListener.onFailed();
			}
		}

		private ImageFileSavingTask.OnImageFilesSaved onSmallImagesSaved = new ImageFileSavingTask.OnImageFilesSaved() {
			@Override
			public void onProgress(int i, int NumberOfFiles) {
				onApkDatasLoadedListener.onProgress(i, NumberOfFiles);
			}

			@Override
			public void onImagesSaved() {
				File[] files2 = new File(tempFolder).listFiles();
				// Success is reported after the small images, before the normal-size images are
				// written.
				onApkDatasLoadedListener.onSuccess(demoSystem);
				new ImageFileSavingTask(demoSystem, "imgs", files2, onLargeImagesSaved,
						ImageFileSavingTask.SIZE.NORMAL).execute();
			}
		};

		private ImageFileSavingTask.OnImageFilesSaved onLargeImagesSaved = new ImageFileSavingTask.OnImageFilesSaved() {
			@Override
			public void onProgress(int i, int NumberOfFiles) {
			}

			@Override
			public void onImagesSaved() {
				// The temp folder is removed only here, after the second pass, because both passes
				// read from it.
				FileUtils.removeFolderAndContent(new File(tempFolder).getPath());
			}
		};
		private ImageFileSavingTask.OnImageFilesSaved onPresImagesSaved = new ImageFileSavingTask.OnImageFilesSaved() {
			@Override
			public void onProgress(int i, int NumberOfFiles) {
			}

			@Override
			public void onImagesSaved() {
				// The demo is recorded in the config file before the temp folder is cleaned up and
				// success is reported.
				DemoConfigManager.addDemoConfigIntoFile(demoSystem);
				FileUtils.removeFolderAndContent(new File(tempFolder).getPath());
				onApkDatasLoadedListener.onSuccess(demoSystem);
			}
		};
	}

	/**
	 * onProgress is only called during the small-image pass.
	 */
	public interface OnApkDatasLoadedListener {
		void onSuccess(DemoSystem demoSystem);

		void onFailed();

		void onProgress(int i, int total);
	}
}
