/*
 * Copies a demo's image files into its directory on a background thread, optionally shrinking
 * them. Progress and completion go to an optional listener on the main thread. destinationOf picks
 * each file's target path. save then either re-encodes a scaled bitmap or copies the bytes
 * unchanged.
 */
package fr.zalritia.core.demoManager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Range les images d'une démo dans son dossier : les images de présentation à la racine, les
 * images d'articles dans le sous-dossier donné, en taille normale ou réduite (dossier "small").
 */
public class ImageFileSavingTask extends AsyncTask<Void, Integer, Void> {

	public enum SIZE {
		NORMAL(0),
		SMALL(200);

		/** Plus grand côté en pixels, 0 pour garder l'image telle quelle. */
		final int maxSide;

		SIZE(int maxSide) {
			this.maxSide = maxSide;
		}
	}

	public interface OnImageFilesSaved {
		void onProgress(int i, int numberOfFiles);

		void onImagesSaved();
	}

	private final DemoSystem demo;
	private final String folder;
	private final File[] files;
	private final OnImageFilesSaved listener;
	private final SIZE size;

	public ImageFileSavingTask(DemoSystem demo, String folder, File[] files, OnImageFilesSaved listener, SIZE size) {
		this.demo = demo;
		this.folder = folder;
		this.files = files == null ? new File[0] : files;
		this.listener = listener;
		this.size = size;
	}

	private File destinationOf(File file) {
		String name = file.getName();
		String demoDir = DemoConfigManager.getDemoDirectoryPath(demo);
		// Presentation images go to the demo directory root whatever the size; only other images
		// get the "small" sub-folder, though save still shrinks presentation images when size is
		// SMALL.
		if (name.startsWith(DemoConfigManager.IMG_PRES) || name.startsWith(DemoConfigManager.ICON_PRES)) {
			return new File(demoDir, name);
		}
		// folder is appended to the demo directory path as plain text, with no separator added
		// between them.
		File dir = new File(demoDir + folder + (size == SIZE.SMALL ? File.separator + "small" : ""));
		return new File(dir, name);
	}

	@Override
	protected Void doInBackground(Void... voids) {
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file != null && file.isFile()) {
				File destination = destinationOf(file);
				destination.getParentFile().mkdirs();
				try {
					save(file, destination);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Progress is published for every index, including missing or failed files, so the
			// count reaches files.length even when some files are skipped.
			publishProgress(i + 1);
		}
		return null;
	}

	private void save(File source, File destination) throws Exception {
		if (size.maxSide > 0) {
			Bitmap bitmap = BitmapFactory.decodeFile(source.getPath());
			if (bitmap != null) {
				// The scale never exceeds 1, so images are only shrunk. An 800×600 image with
				// SMALL gives 200/800 = 0.25 and is written as 200×150. A 150×100 image keeps its
				// size but is still re-encoded.
				float scale = Math.min(1f, size.maxSide / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
						Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
				try (OutputStream out = new FileOutputStream(destination)) {
					// PNG sources stay PNG; every other name is re-encoded as JPEG at quality 90.
					scaled.compress(source.getName().toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
				}
				return;
			}
		}
		// Reached for NORMAL, or when the source cannot be decoded as a bitmap: a plain byte copy.
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (listener != null) {
			listener.onProgress(values[0], files.length);
		}
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		if (listener != null) {
			listener.onImagesSaved();
		}
	}
}
