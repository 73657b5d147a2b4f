/*
 * Resolves the app's storage folders once at startup and hands out paths built from them.
 * initFolderPath must run before any getter, because every path is built from the static fields it
 * sets, and those fields hold null until then. Each folder is named by the app key and sits under
 * either the internal files dir or the external app files dir. The external folder falls back to
 * the internal one.
 */
package fr.zalritia.core.storage;

import android.app.Application;

import fr.zalritia.core.RCCore;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.utils.FileUtils;

import java.io.File;

public class AppFileStorage {

    private static final String LOGS_DIR_PREFIX = "logs";
    private static final String IMAGE_DIR_PREFIX = ".RC_images";
    private static final String AM_IMG_FILE_NAME = "am";
    private static final String NF_ENCOURS_DIR_PATH = "";
    private static final String NF_EXPORTS_DIR_PATH = "";
    private static final String NF_ARCHIVES_DIR_PATH = "";
    private static final String DEMO_DIR_PREFIX = ".demos";
    private static final String SAVE_FOLDER = "Sauvegarde";
    private static final String SAVE_MANAGER_FILE_NAME = "";

    private static File appExternalFile;
    private static String appExternalFolder;

    private static File appInternalFile;
    private static String appInternalFolder;

    public static void initFolderPath(Application init) {
        appInternalFile = init.getFilesDir();
        // For example, files dir /data/x/files and key K give /data/x/files/K. This folder is not
        // created here.
        appInternalFolder = appInternalFile + File.separator + RCCore.getAppKeyName();

        // Dossier privé sur la mémoire externe.
        appExternalFile = init.getApplicationContext().getExternalFilesDir(null);
        if (appExternalFile != null) {
            appExternalFolder = appExternalFile.getAbsolutePath() + File.separator + RCCore.getAppKeyName();
        }

        // With no external storage, the internal folder serves for both, so external-based paths
        // still resolve.
        if (appExternalFolder == null) {
            appExternalFile = appInternalFile;
            appExternalFolder = appInternalFolder;
        } else {
            File created = FileUtils.createDir(appExternalFolder);
            // Creating the external folder failed, so the internal folder is used for both here
            // too.
            if (created == null) {
                appExternalFile = appInternalFile;
                appExternalFolder = appInternalFolder;
            }
        }
    }

    public static String getAppExternalFolderPath() {
        return appExternalFolder;
    }

    public static File getAppExternalFolder() {
        return appExternalFile;
    }

    public static String getAppInternalFolderPath() {
        return appInternalFolder;
    }

    public static String getDemoDirPath() {
        return appInternalFolder + File.separator + DEMO_DIR_PREFIX;
    }

    public static String getImageDirPath() {
        return appExternalFolder + File.separator + IMAGE_DIR_PREFIX;
    }

    public static String getLogDir() {
        // Debug and staging builds keep logs on external storage; other builds keep them in
        // internal storage.
        if (DebugHolder.isDebugOrStaging()) {
            return appExternalFolder + File.separator + LOGS_DIR_PREFIX;
        } else {
            return appInternalFolder + File.separator + LOGS_DIR_PREFIX;
        }
    }

    public static String getAMImgDir() {
        return appExternalFolder + File.separator + AM_IMG_FILE_NAME;
    }

    public static String getSaveFolderPath() {
        File sFolder = new File(appExternalFolder + File.separator + SAVE_FOLDER);
        // mkdir creates only the last level and its result is ignored, so the same path is
        // returned whether or not creation succeeded.
        if (!sFolder.exists()) sFolder.mkdir();
        return sFolder.getPath();
    }
}
