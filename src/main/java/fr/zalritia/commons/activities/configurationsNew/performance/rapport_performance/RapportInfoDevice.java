/*
 * Gathers the facts the timings depend on, measuring nothing: maker and model, Android release and
 * SDK level, available and total memory, free storage on the partition of the app's files,
 * processor count, and screen size and density. They are sent once as a whole text through change
 * and once as a single CSV row following getCsvHeader's column order.
 */
package fr.zalritia.commons.activities.configurationsNew.performance.rapport_performance;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;

import fr.zalritia.commons.R;

/**
 * What the measures depend on: the device, its Android version, memory, free storage, processors
 * and screen.
 */
public class RapportInfoDevice extends RapportPerformance {

    public RapportInfoDevice(Activity activity) {
        super(activity);
    }

    @Override
    public String getTitle() {
        return activity.getString(R.string.information_device);
    }

    @Override
    protected String getCsvHeader() {
        return "modele;android;sdk;ram_totale_mo;ram_dispo_mo;stockage_libre_mo;processeurs;ecran";
    }

    @Override
    protected void run() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
        }
        StatFs statFs = new StatFs(activity.getFilesDir().getAbsolutePath());
        // Bytes to megabytes by dividing by 1024 × 1024, truncated: 1 610 612 736 bytes gives
        // 1536.
        long libreMo = statFs.getAvailableBytes() / (1024 * 1024);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        String modele = Build.MANUFACTURER + " " + Build.MODEL;
        // Width and height in pixels, then density, for example 1080x1920 @420dpi.
        String ecran = metrics.widthPixels + "x" + metrics.heightPixels + " @" + metrics.densityDpi + "dpi";
        int processeurs = Runtime.getRuntime().availableProcessors();

        change("Modèle : " + modele
                + "\nAndroid : " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")"
                + "\nRAM : " + memoryInfo.availMem / (1024 * 1024) + " / " + memoryInfo.totalMem / (1024 * 1024) + " Mo"
                + "\nStockage libre : " + libreMo + " Mo"
                + "\nProcesseurs : " + processeurs
                + "\nÉcran : " + ecran);
        // Same figures as the text, but in the header's order: total memory comes before
        // available, the reverse of the text.
        addLineCsv(modele + ";" + Build.VERSION.RELEASE + ";" + Build.VERSION.SDK_INT + ";"
                + memoryInfo.totalMem / (1024 * 1024) + ";" + memoryInfo.availMem / (1024 * 1024) + ";"
                + libreMo + ";" + processeurs + ";" + ecran + "\n");
    }
}
