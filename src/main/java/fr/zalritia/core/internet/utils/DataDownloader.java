/*
 * Downloads a URL into a file on a background thread and hands the file, or a failure, to a
 * listener. onPreExecute removes whatever exists at the path and creates an empty file with its
 * parent folders. doInBackground sends a GET and streams the body into that file. onPostExecute
 * calls onSuccess for a non-null result, or onFailed with flagFatal, which the background step
 * sets.
 */
package fr.zalritia.core.internet.utils;

import android.os.AsyncTask;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public class DataDownloader extends AsyncTask<Void, File, File> {

    public interface DownloaderListener {
        void onSuccess(File downloadedFile);
        void onFailed(boolean flagFatal);
    }

    private String url;
    private String path;
    private File file;
    private DownloaderListener listener;
    private Integer read_time_out;
    private Log_Dev logType;
    /**
     * Set true on a 404 or on any exception, including a write failure. Other non-200 codes leave
     * it false.
     */
    private boolean flagFatal = false;


    public DataDownloader(String url, String path, DownloaderListener listener, Log_Dev logType, String... params) {
        this(url, path, listener, null, logType, params);
    }

    public DataDownloader(String url, String path, DownloaderListener listener, Integer read_time_out, Log_Dev logType, String... params) {
        this.url = url + "?time=" + System.currentTimeMillis();
        this.path = path;
        this.listener = listener;
        this.read_time_out = read_time_out;
        this.logType = logType;
        if (params.length > 0) {
            this.url += "&" + StringUtils.join(params, "&");
        }
    }

    @Override
    protected void onPreExecute() {
        file = new File(path);
        if (file.exists()) {
            FileUtils.removeFolderAndContent(path);
        }
        file.getParentFile().mkdirs();
        try {
            // A creation failure is only logged; the background step still opens the file for
            // writing.
            file.createNewFile();
        } catch (IOException e) {
            logType.w(getClass(), "doInBackground", e.getMessage());
        }
    }

    @Override
    protected File doInBackground(Void... urls) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(this.url);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // The connect timeout is fixed at 20 seconds. A read timeout is set only when a
            // positive value was given; otherwise the connection keeps its default.
            urlConnection.setConnectTimeout(20000);
            if (read_time_out != null && read_time_out > 0) {
                urlConnection.setReadTimeout(read_time_out);
            }
            urlConnection.connect();
            // Only 200 counts as success; any other code, 2xx included, falls through to the
            // failure path and returns null.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return inputStreamToFile(urlConnection.getInputStream(), file);
            }
            if (urlConnection.getResponseCode() == 404) {
                logType.w(getClass(), "doInBackground", "Echec de téléchargement des données code 404 pour l'url " + this.url);
                flagFatal = true;
            }
            logType.w(getClass(), "doInBackground", "Echec de téléchargement des données pour l'url " + this.url);
        } catch (Exception e) {
            flagFatal = true;
            e.printStackTrace();
            logType.w(getClass(), "doInBackground", "Echec de téléchargement des données : " + e.getMessage() + " - URL : " + this.url);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(File file) {
        if (file == null)
            this.listener.onFailed(flagFatal);
        else
            this.listener.onSuccess(file);
    }

    /**
     * Copies the stream in 1 KB chunks and closes both streams in the finally block even when a
     * write fails. The IOException then reaches doInBackground's catch, which sets flagFatal and
     * leaves the partly written file in place.
     */
    private File inputStreamToFile(InputStream in, File file) throws IOException {

        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            Integer BUFFER_SIZE = 1024;
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            out.close();
            in.close();
        }
        return file;
    }
}
