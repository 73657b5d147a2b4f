/*
 * Keeps a registry of installed demos as a JSON array in a config file under the demo storage
 * directory, and builds each demo's file paths under a subdirectory named by its ref. Entries
 * match on their "demo_ref" field: adding appends only when no entry matches, removing deletes the
 * first match, and both rewrite the whole file. Variable values move between a per-demo prefs.json
 * and the MappingManager: saving refreshes the keys already in the file, and clearing saves first,
 * then erases each of those variables. Read and write errors are caught inside, so callers never
 * see exceptions.
 */
package fr.zalritia.core.demoManager;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.core.utils.FileUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DemoConfigManager {
    public static final String ICON_PRES = "icon_pres";
    public static final String ICON_PRES_EXT = ".png";
    public static final String IMG_PRES = "img_pres";
    public static final String IMG_PRES_EXT = ".jpg";
    public static final String IMGS_DIR = "imgs";

    private static final String PREFS_FILE_NAME = "prefs.json";
    /**
     * Evaluated once when the class loads and used only for logging; the other methods ask
     * AppFileStorage for the path on each call.
     */
    private static final String DEMO_DIRECTORY = AppFileStorage.getDemoDirPath();
    private static final String CONFIG_FILE = "config_file.json";

    private static final String SQL_FILE_NAME = "bdd.sql";
    private static final String PACK_ZIP = "pack.zip";

    /**
     * Adding is idempotent by ref: calling it twice with the same demo leaves one entry, and the
     * file is written only when a new entry is appended.
     */
    static void addDemoConfigIntoFile(DemoAbstract demoSystem) {
        Log_Dev.general.d(DemoConfigManager.class, "addDemoConfigIntoFile", "DEMO_DIRECTORY : " + DEMO_DIRECTORY);
        JSONArray currentArray = getArrayFromConfigFile();

        int i = indexOf(currentArray, demoSystem);

        if (i == -1) {
            //pas encore d'élément avec cet id
            currentArray.put(demoSystem.toJson());
            // The whole array is serialized and replaces the file's content, so the file always
            // holds one complete JSON array.
            saveConfigArray(currentArray);
            Log_Dev.general.d(DemoConfigManager.class, "addDemoConfigIntoFile", "New DemoSystem " + demoSystem.getRef() + " added");
        } else {
            Log_Dev.general.d(DemoConfigManager.class, "addDemoConfigIntoFile", "DemoSystem " + demoSystem.getRef() + " already exist");
        }
    }

    /**
     * The array is rewritten even when no entry matched, which leaves the file's content unchanged
     * in that case.
     */
    static void removeDemoSystem(DemoSystem demoSystem) {
        JSONArray array = getArrayFromConfigFile();
        int String = indexOf(array, demoSystem);
        // indexOf returns -1 when no entry has this ref, so the guard avoids removing at an
        // invalid index.
        if (String >= 0) {
            array.remove(String);
        }
        saveConfigArray(array);
    }

    /**
     * Linear scan that returns the first entry whose "demo_ref" string equals the demo's ref;
     * elements that are not JSON objects throw, are printed and skipped, so one bad element does
     * not stop the search.
     */
    private static int indexOf(JSONArray array, DemoAbstract demoSystem) {
        for (int i = 0; i < array.length(); i++) {
            try {
                if (GetterUtil.getString(array.getJSONObject(i), "demo_ref").equals(demoSystem.getRef()))
                    return i;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }


    /**
     * The trailing separator lets every path helper below append a name directly.
     */
    static String getConfigDirectoryPath() {
        return AppFileStorage.getDemoDirPath() + File.separator;
    }

    /**
     * Deletes the whole demo directory, so every demo's downloaded files go with the config file.
     */
    public static void clearConfigFile() {
        FileUtils.removeFolderAndContent(AppFileStorage.getDemoDirPath());
    }

    /**
     * Creates the directory and an empty file on demand, so reading never meets a missing file; a
     * fresh empty file then fails JSON parsing and the reader falls back to an empty array.
     */
    private static File getConfigFile() throws IOException {
        File dir = new File(getConfigDirectoryPath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File ret = new File(getConfigDirectoryPath() + CONFIG_FILE);
        if (!ret.exists()) {
            ret.createNewFile();
        }
        return ret;
    }

    static JSONArray getArrayFromConfigFile() {
        try {
            File configFile = getConfigFile();
            FileInputStream stream = new FileInputStream(configFile);
            // The buffer is sized from available() and filled by a single read, then decoded with
            // the platform default charset.
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);

            stream.close();
            String content = new String(buffer);
            // Malformed or empty content throws JSONException and falls through to the empty array
            // below.
            return new JSONArray(content);
        } catch (IOException | JSONException e) {
        }

        return new JSONArray();
    }

    private static void saveConfigArray(JSONArray array) {
        try {
            File nf = getConfigFile();
            // getConfigFile has just ensured the file exists, so it is deleted and recreated empty
            // before the new content is written.
            nf.delete();
            nf.createNewFile();
            String filename = nf.getAbsolutePath();
            FileWriter fw = new FileWriter(filename);

            fw.write(array.toString());

            fw.flush();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static String getDemoDirectoryPath(DemoAbstract demoSystem) {
        return getDemoDirectoryPath(demoSystem.getRef());
    }

    /**
     * For ref "abc" this gives the demo root plus "abc" and a separator, to which file names such
     * as prefs.json are appended.
     */
    static String getDemoDirectoryPath(String demoRef) {
        return getConfigDirectoryPath() + demoRef + File.separator;
    }

    static String getSqlFilePath(DemoSystem demoSystem) {
        return getDemoDirectoryPath(demoSystem) + SQL_FILE_NAME;
    }

    public static String getPrefsFilePath(DemoSystem demoSystem) {
        return getDemoDirectoryPath(demoSystem) + PREFS_FILE_NAME;
    }

    public static String getPrefsFilePath(String demoRef) {
        return getDemoDirectoryPath(demoRef) + PREFS_FILE_NAME;
    }

    public static String getImgPresPath(DemoAbstract demoSystem) {
        return getDemoDirectoryPath(demoSystem) + IMG_PRES + IMG_PRES_EXT;
    }

    public static String getIconPresPath(DemoAbstract demoSystem) {
        return getDemoDirectoryPath(demoSystem) + ICON_PRES + ICON_PRES_EXT;
    }

    /**
     * No trailing separator here, so callers add one themselves, as the unzipper does with "/".
     */
    static String getImgsDirPath(DemoSystem demoSystem) {
        return getDemoDirectoryPath(demoSystem) + IMGS_DIR;
    }

    static String getImgPackPath(DemoSystem demoSystem) {
        return getDemoDirectoryPath(demoSystem) + PACK_ZIP;
    }

    /**
     * The profile's dbid serves as the demo ref; the prefs file is read, one key is set to the
     * variable's current value and the file is rewritten, while a missing or unparsable file is
     * only printed and nothing is written.
     */
    public static void saveVariable(RoverCashProfile profile, RoverCashVariable var) {
        String demoRef = profile.getDbid();
        String filePath = DemoConfigManager.getPrefsFilePath(demoRef);
        File file = new File(filePath);
        try {
            JSONObject json = new JSONObject(FileUtils.getFileContent(file));
            json.put(var.getKey(), var.get());
            FileUtils.putContent(file, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only keys already present in prefs.json are refreshed, each with the value MappingManager
     * currently holds; variables absent from the file are never added.
     */
    public static void saveVariables(RoverCashProfile profile) {
        String demoRef = profile.getDbid();
        String filePath = DemoConfigManager.getPrefsFilePath(demoRef);
        File file = new File(filePath);
        try {
            JSONObject json = new JSONObject(FileUtils.getFileContent(file));

            Iterator<String> it = json.keys();
            while (it.hasNext()){
                String var_key = it.next();
                RoverCashVariable var = RoverCashVariableInstance.getRoverCashVariableByKey(var_key);
                Object var_value = MappingManager.getInstance().getVariableValue(var);
                json.put(var_key, var_value);
            }

            FileUtils.putContent(file, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saving first keeps the current values in prefs.json before MappingManager erases them; the
     * file is then read again only to list the keys to erase.
     */
    public static void clearVariables(RoverCashProfile profile) {
        saveVariables(profile);

        String demoRef = profile.getDbid();
        String filePath = DemoConfigManager.getPrefsFilePath(demoRef);
        File file = new File(filePath);
        try {
            JSONObject json = new JSONObject(FileUtils.getFileContent(file));
            Iterator<String> it = json.keys();
            while (it.hasNext()){
                String var_key = it.next();
                RoverCashVariable var = RoverCashVariableInstance.getRoverCashVariableByKey(var_key);
                MappingManager.getInstance().eraseVariableValue(var);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
