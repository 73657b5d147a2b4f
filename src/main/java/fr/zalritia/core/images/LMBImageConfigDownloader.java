package fr.zalritia.core.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.core.task.RCAsyncTask;

/**
 * Downloads a picture of the settings (logos of the company, the shop, the customer display)
 * given by URL, keeps it in the images folder and replaces the setting's value by the local path.
 * The listener gets the picture (null on failure) on the main thread.
 */
public class LMBImageConfigDownloader extends RCAsyncTask<Void, Void, Bitmap> {
    public interface ImageLoadedListener {
        void onImageLoaded(Bitmap image);
    }

    private final RoverCashVariable<String> variable;
    private final String url;
    private final String filename;
    private final ImageLoadedListener listener;

    /** The setting's current value is the URL; the file is named after the setting. */
    public LMBImageConfigDownloader(RoverCashVariable<String> variable, ImageLoadedListener listener) {
        this(variable, MappingManager.getInstance().getVariableValue(variable), null, listener);
    }

    public LMBImageConfigDownloader(RoverCashVariable<String> variable, String url, String filename, ImageLoadedListener listener) {
        super("LMBImageConfigDownloader");
        this.variable = variable;
        this.url = url;
        this.filename = filename;
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        if (url == null || !url.startsWith("http")) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            Bitmap bitmap;
            try (InputStream in = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            if (bitmap == null) {
                return null;
            }
            File dir = new File(AppFileStorage.getImageDirPath());
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
            String name = (filename != null && !filename.isEmpty() ? filename : "config_" + Math.abs(url.hashCode())) + ".png";
            File file = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            MappingManager.getInstance().setVariableValue(variable, file.getAbsolutePath());
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (listener != null) {
            listener.onImageLoaded(bitmap);
        }
    }
}
