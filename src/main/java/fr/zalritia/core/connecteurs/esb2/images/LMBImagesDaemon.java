/*
 * Downloads, on each run made while the device is online, the http urls of articles_photos that
 * have no local file yet. Each image is saved in the app's images folder under the MD5 of its url,
 * the path that getImageFile also gives to readers. The count of files saved is reported to the
 * callback.
 */
package fr.zalritia.core.connecteurs.esb2.images;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.auth.EncodeUtils;
import fr.zalritia.core.connecteurs.esb2.LMBDaemon;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.internet.utils.HttpUtils;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.profile.RoverCashProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Télécharge dans le dossier "images" de l'application les photos d'articles reçues du back office
 * qui n'y sont pas encore (fichier nommé par l'empreinte MD5 de l'url).
 */
public class LMBImagesDaemon extends LMBDaemon {

	/**
	 * Caps the new files per run; urls already on disk do not count, so later runs go on with the
	 * rest.
	 */
	private static final int MAX_BY_RUN = 20;
	private final String NAME = getClass().getSimpleName();
	private final OkHttpClient client = new OkHttpClient();

	public static File getImageFile(String url) {
		File dir = new File(CommonsCore.getContext().getFilesDir(), "images");
		dir.mkdirs();
		return new File(dir, EncodeUtils.inMD5(url));
	}

	@Override
	protected synchronized void work(RoverCashProfile profile, WorkCallback workCallback) {
		if (!HttpUtils.isConnected()) {
			workCallback.worked(0);
			return;
		}
		List<String> urls = QueryExecutor.rawSelectValues("SELECT DISTINCT url FROM articles_photos WHERE url LIKE 'http%'");
		int downloaded = 0;
		for (int i = 0; urls != null && i < urls.size() && downloaded < MAX_BY_RUN; i++) {
			String url = urls.get(i);
			File file = getImageFile(url);
			if (file.exists()) {
				continue;
			}
			try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
				if (response.isSuccessful() && response.body() != null) {
					// Bytes go to a .part file that is then renamed, so a file under the hashed
					// name only appears once complete, which the exists check above relies on.
					File tmp = new File(file.getPath() + ".part");
					try (FileOutputStream out = new FileOutputStream(tmp)) {
						out.write(response.body().bytes());
					}
					if (tmp.renameTo(file)) {
						downloaded++;
					}
				}
			} catch (Exception e) {
				// A failing url is logged and skipped; with no file saved it is tried again on a
				// later run.
				Log_Dev.edi.w(LMBImagesDaemon.class, "work", "Image " + url + " : " + e.getMessage());
			}
		}
		workCallback.worked(downloaded);
	}

	@Override
	public String getName() {
		return NAME;
	}
}
