/*
 * Fetches the list of demos offered by the server. download sends the app flavor, version, country
 * and language as parameters to DataDownloader, which saves the reply to a local JSON file. On
 * success the file is read as a JSON array, and each entry becomes a DemoCloud passed to the
 * listener's onSuccess; a failed download calls onFail instead. onPreExecute is called before the
 * download is started.
 */
package fr.zalritia.core.demoManager;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RCCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.internet.utils.DataDownloader;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.GetterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DemoCloudLoader {

    /**
     * The demo server's list address; the system property "rovercash.demos.url" points it at
     * another server.
     */
    private static final String URL_DEMOS = System.getProperty("rovercash.demos.url", "https://demo-center.example/rovercash/android/demos.php");
    private static final String DEMO_LIST_FILE_NAME = "demo_list.json";
    /**
     * Computed once when the class loads, from the config directory path at that moment.
     */
    private static final String DEMO_LIST_FILE = DemoConfigManager.getConfigDirectoryPath() + DEMO_LIST_FILE_NAME;

    private OnDemoListDownloaded demoListDownloaded;

    public DemoCloudLoader(OnDemoListDownloaded demoListDownloaded) {
        this.demoListDownloaded = demoListDownloaded;
    }

    public void download() {
        String flavor = RCCore.flavor;
        String rorverCash = CommonsCore.getRoverCashVersion();
        // Keeps only the text before the first '#': "5.1#12" is sent as "5.1".
        String version = rorverCash.contains("#") ? rorverCash.substring(0, rorverCash.indexOf("#")) : rorverCash;
        // The cast selects String.valueOf(Object), so a null country is sent as "null" instead of
        // throwing.
        String country = String.valueOf((Object) MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_ID_COUNTRY));
        String language = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CURRENT_LANGUAGE_ISO);
        demoListDownloaded.onPreExecute();
        Log_Dev.demos.i(getClass(), "download", "Debut du téléchargement des demos");
        new DataDownloader(URL_DEMOS, DEMO_LIST_FILE, new DataDownloader.DownloaderListener() {
            @Override
            public void onSuccess(File file) {
                Log_Dev.demos.i(DemoCloudLoader.this.getClass(), "onSuccess", "Succès");
                loadDemoCloudFromFile(file);
            }

            @Override
            public void onFailed(boolean downloadContentError) {
                Log_Dev.demos.i(DemoCloudLoader.this.getClass(), "onFailed", "Echec");
                demoListDownloaded.onFail();
            }
        }, Log_Dev.demos, "flavor="+flavor, "versionName="+version, "country="+country, "lang="+language).execute();
    }

    private void loadFromJSONArray(JSONArray demoArray){
        List<DemoCloud> demoCloudList = new ArrayList<>();
        // An entry that isn't a JSON object is skipped with a stack trace; onSuccess is called
        // with the rest, even when the list is empty.
        for (int i = 0; i < demoArray.length(); i++) {
            try {
                demoCloudList.add(DemoCloud.fromJson(demoArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        demoListDownloaded.onSuccess(demoCloudList);
    }

    private void loadDemoCloudFromFile(File file){
        loadFromJSONArray(getArrayFromJsonFile(file));
    }

    private static JSONArray getArrayFromJsonFile(File file) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file); //Reading the downloaded demo list file

            // The whole file is read in one buffer and decoded with the platform's default
            // charset.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();

            String jsonString = new String(buffer);
            return GetterUtil.getJsonArray(jsonString);
        } catch (IOException ex) {
            // A file that cannot be read yields an empty array, so the listener still gets
            // onSuccess with no demos.
            return new JSONArray();
        }
    }

    public interface OnDemoListDownloaded{
        void onPreExecute();
        void onSuccess(List<DemoCloud> demoClouds);
        void onFail();
    }
}
