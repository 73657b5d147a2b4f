/*
 * Static helpers shared across the app. They hold the application Context and an Infos snapshot of
 * device and package data, configure the image loader, check network and free disk space, and read
 * and write string preferences and a JSON profile list. They also resolve resources by id or by
 * name, and restart or close the process. setContext must run before any method that reads infos,
 * because only getRoverCashVersion checks it for null and every name-based resource lookup goes
 * through getPackageName. On devices below API 26, building Infos calls savePref, so
 * setSharedPreferences must come before setContext there.
 */
package fr.zalritia.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.images.LMBImageLoader;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.monnayeur.MonnayeurModel;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;
import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.StringsUtils;
import fr.zalritia.core.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class CommonsCore {

    public final static String SHARED_PREF_PROFILE = "GlobalPref";

    /**
     * Built anew on each setContext call and null until the first one; every accessor below except
     * getRoverCashVersion dereferences it directly.
     */
    private static Infos infos;

    private static Context CONTEXT = null;

    /**
     * When true, getOrientationMode and isTabMode report phone mode whatever value is stored in
     * ROVERCASH_SCREEN_MODE.
     */
    private static boolean FORCE_PORTRAIT = false;

    @Deprecated
    public static void setContext(Context appContext)
    {
        CONTEXT = appContext;
        // Rebuilding Infos here also resets startUpTime, so getUpTime counts from the latest
        // setContext call.
        infos = new Infos(CONTEXT);
    }

    @Deprecated
    public static Context getContext()
    {
        return CONTEXT;
    }


    public static void configureUniversalImageLoader(Context c){

        // The cache extras come from the screen size in dp by integer division: a 1280x800 dp
        // screen gives 426x266 for memory and 640x400 for disk.
        Configuration config = c.getResources().getConfiguration();
        // Downloads and cached loads share ThreadPoolsManager.ROVERCASH_IMAGES_EXECUTOR and run
        // FIFO. The disk cache lives in an Images folder under the app external folder, inside a
        // subfolder named after R.string.appname, and HashCodeFileNameGenerator names the files.
        ImageLoaderConfiguration configImageLoader = new ImageLoaderConfiguration.Builder(c)
                .memoryCacheExtraOptions(config.screenWidthDp/3, config.screenHeightDp/3)
                .diskCacheExtraOptions(config.screenWidthDp/2, config.screenHeightDp/2, null)
                .taskExecutor(ThreadPoolsManager.ROVERCASH_IMAGES_EXECUTOR)
                .taskExecutorForCachedImages(ThreadPoolsManager.ROVERCASH_IMAGES_EXECUTOR)
                .threadPoolSize(7)
                .threadPriority(Thread.NORM_PRIORITY)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(5*1024*1024)) //Taille renseignée mais optimisée si besoin
                .memoryCacheSize(5*1024*1024)
                .memoryCacheSizePercentage(20)
                .diskCache(new UnlimitedDiskCache(new File(AppFileStorage.getAppExternalFolder().getAbsolutePath() + File.separator + c.getResources().getString(R.string.appname) + File.separator + "Images")))
                .diskCacheSize(75 * 1024 * 1024)
                .diskCacheFileCount(75)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(c))
                .imageDecoder(new BaseImageDecoder(true))
                .defaultDisplayImageOptions(LMBImageLoader.LMB_STD_IMAGE_LOADER_OPTS)
                .writeDebugLogs() // Remove for release app
                .build();

        // Display calls through LMBImageLoader need this init to have run first.
        LMBImageLoader.getInstance().init(configImageLoader);
    }


    public static boolean isNetworkAvailable(Context mainActivity) {
        // A null context returns true rather than false, with only a warning logged.
        if (mainActivity == null) {
            Log_Dev.general.w(CommonsCore.class, "isNetworkAvailable", "Context nul");
            return true;
        }

        ConnectivityManager cm =
                (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A connecting network counts as available, and no active network gives false.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }


    /**
     * Threshold in megabytes. diskIsFull reports true at or below it.
     */
    private static final long lessSpace = 105;
    /**
     * Bytes per megabyte: 1,048,576.
     */
    private static final long MgBit = 1024 * 1024;

    public static long getFreeDiskSpaceInMeg(Context context) {
        File f = new File(context.getFilesDir().getAbsolutePath());
        StatFs stat = new StatFs(f.getPath());
        // Both factors are widened to long before multiplying, so large volumes do not overflow
        // int. For example, 4096-byte blocks times 500,000 free blocks is 2,048,000,000 bytes,
        // which divides down to 1953 MB. Only the volume holding the internal files directory is
        // measured.
        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
        return bytesAvailable / MgBit;
    }

    public static boolean diskIsFull(Context context)
    {
        // The comparison is inclusive, so exactly 105 MB free already counts as full.
        return getFreeDiskSpaceInMeg(context) <= lessSpace;
    }


    /**
     * Lance le login si le vendeur est déconnecté et close l'activité
     * quand l'application est relancée depuis le launcher.
     * @param activity
     * @return true si l'activité a été close
     */
    public static boolean isLaunchedApp(Activity activity) {
        // The method only acts when this activity is not the root of its task and its intent is a
        // launcher ACTION_MAIN.
        if (!activity.isTaskRoot()) {
            if (activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
                if ((activity.getIntent().getAction() != null) && (activity.getIntent().getAction().equals(Intent.ACTION_MAIN))) {
                    // It does nothing while restartApp has run in this process or while no active
                    // database is set, and then returns false so the activity stays open.
                    if (!isRestartingApp && !DatabaseMaster.getInstance().isActiveDatabaseNull()) {
                        if (!VendeurHolder.getInstance().isConnected()) {
                            Log_Dev.vendeur.i(CommonsCore.class, "isLanchedApp", "Lancement du login car vendeur déconnecté");
                            activity.startActivityForResult(new Intent(activity, ActivityBridge.getInstance().getLoginActivity()), 1);
                        }
                        // The activity is finished even when the seller is connected; true only
                        // reports that finish was called.
                        activity.finish();
                        return true;
                    }
                }
            }
        }
        return false;
    }


    public static void clearApplicationUserData(Context context) {
        // Lancer depuis le context et pas l'activité
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Android kills the app process as part of this call, so nothing after it in the caller
        // can be relied on.
        am.clearApplicationUserData();
    }

    /**
     * Permet de garder l'écran allumé tant que l'activité est active.
     *
     * @param activity
     */
    public static void keedAlive(Activity activity) {
        // The flag is never cleared here, so it lasts as long as this window does.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void restartApp(Context activity) {
        if (Log_Dev.general.i())
            Log_Dev.general.i(CommonsCore.class, "restartApp", Utils.getLogStack());
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // NEW_TASK, CLEAR_TOP and CLEAR_TASK together empty the existing task, so the launch
        // activity starts fresh instead of resuming.
        intent = addFullClosingFlags(intent);
        MappingManager.getInstance().clearMap();
        // Nothing resets this flag. From here on, isLaunchedApp ignores launcher re-entries for
        // the rest of the process.
        isRestartingApp = true;
        activity.startActivity(intent);
    }

    public static void closeApp(final Context activity)
    {
        closeApp(activity, false);
    }

    public static void closeApp(final Context activity, final boolean restart)
    {
        if (Log_Dev.general.i())
            Log_Dev.general.i(CommonsCore.class, "closeApp", "close called : isRestart : " + restart + "\n" + Utils.getLogStack());

        // MonnayeurModel is stopped and ARRET_APPLICATION is passed to JetNF.tracer before any UI
        // step, because the process is killed 500 ms later.
        MonnayeurModel.stop();
        JetNF.tracer(NFEvenement.ARRET_APPLICATION);

        // Showing the home screen first hides the app while its activities are being finished.
        Intent in = new Intent(Intent.ACTION_MAIN);
        in.addCategory(Intent.CATEGORY_HOME);
        in = addFullClosingFlags(in);
        activity.startActivity(in);

        // finishAffinity needs an Activity. With any other Context only a warning is logged, and
        // the delayed process kill still ends the app.
        if(activity instanceof Activity) {
            Log_Dev.general.i(CommonsCore.class, "closeApp", "On close les affinités");
            ((Activity)activity).finishAffinity();
        }
        else {
            Log_Dev.general.w(CommonsCore.class, "closeApp", "Pas de close des affinités - Problème ?");
        }

        // The kill is posted on the main looper with a 500 ms delay, so the home intent and
        // finishAffinity take effect before the process dies.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (restart) {
                    Intent startActivity = activity.getPackageManager()
                            .getLaunchIntentForPackage(activity.getPackageName());

                    // With restart, the system's AlarmManager fires the launch intent 100 ms after
                    // scheduling, after this process has been killed. FLAG_CANCEL_CURRENT replaces
                    // any earlier pending intent that uses request code 123456.
                    int mPendingIntentId = 123456;
                    PendingIntent pendingIntent = PendingIntent.getActivity(activity, mPendingIntentId, startActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);

                }

                // The process is killed whether or not restart was requested.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 500);
    }

    public static Intent addFullClosingFlags(Intent in){
        // The flags are added to the given intent in place, and that same instance is returned.
        return in.addFlags(getFullClosingFlags());
    }

    public static boolean isDeconnectionTimerDisabled()
    {
        return deconnectionTimerDisabled;
    }

    public static void setDeconnectionTimerDisabled(boolean deconnectionTimerDisabled)
    {
        CommonsCore.deconnectionTimerDisabled = deconnectionTimerDisabled;
    }

    /**
     * savePref needs this to be set. getPref catches the failure on null and returns an empty
     * string instead.
     */
    public static SharedPreferences sharedPreferences;
    /**
     * Set only by restartApp, and read by isLaunchedApp.
     */
    private static boolean isRestartingApp = false;
    private static boolean deconnectionTimerDisabled = false;

    public static SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public static void setSharedPreferences(SharedPreferences ps) {
        sharedPreferences = ps;
    }

    public static boolean savePref(String key, Object value) {
        // Every non-null value is stored as its String.valueOf text, so 42 and "42" read back the
        // same. A null value removes the key. commit writes synchronously, and its success flag is
        // returned.
        SharedPreferences.Editor prefEditor = getSharedPreferences().edit();
        if (value == null) {
            prefEditor.remove(key);
        } else {
            prefEditor.putString(key, String.valueOf(value));
        }
        return prefEditor.commit();
    }

    public static String getPref(String key) {
        try {
            // A missing key, a blank value and any read error all come back as the empty string. A
            // read error includes a non-string value stored under the key.
            String v = getSharedPreferences().getString(key, "");
            if (StringUtils.isNotBlank(v)) {
                return v;
            }
        } catch (Exception ignored) {
        }

        return "";
    }

    public static SharedPreferences sharedPreferencesProfile;

    public static void setSharedPreferencesProfile(SharedPreferences psp) {
        sharedPreferencesProfile = psp;
    }

    public static SharedPreferences getSharedPreferencesProfile() {
        return sharedPreferencesProfile;
    }

    public static void saveProfiles(JSONArray profiles) {
        SharedPreferences.Editor prefEditor = getSharedPreferencesProfile().edit();
        // A null array is stored as the text "null". getProfiles then fails to parse it and
        // returns an empty array.
        prefEditor.putString("rovercash_profiles", String.valueOf(profiles));
        prefEditor.commit();
    }

    public static org.json.JSONArray getProfiles() {
        try {
            String p = getSharedPreferencesProfile().getString("rovercash_profiles", "");
            if (StringUtils.isNotBlank(p)) {
                return new JSONArray(p);
            }
        } catch (Exception e) {
            // The warning carries the name saveProfiles, although it comes from getProfiles. A
            // blank entry and a parse failure both give a new empty JSONArray.
            Log_Dev.general.w(CommonsCore.class, "saveProfiles", "Impossible de récupérer le profile : " + e.getMessage());
        }
        return new JSONArray();
    }


    @Deprecated
    public static String getResourceString(int idResource, Object... params) throws Resources.NotFoundException {
        // The deprecated overloads use the Context stored by setContext.
        return getResourceString(getContext(), idResource, params);
    }

    public static String getResourceString(Context c, int idResource, Object... params) throws Resources.NotFoundException {
        try {
            // Any failure, such as an unknown id or params that do not fit the format, yields an
            // empty string; the declared NotFoundException never reaches the caller.
            return c.getResources().getString(idResource, params);
        } catch (Exception e) {
            return "";
        }
    }

    @Deprecated
    public static String getResourceString(String str_identifier, String... params) throws Resources.NotFoundException {
        return getResourceString(getContext(), str_identifier, params);
    }

    public static String getResourceString(Context c, String str_identifier, String... params) throws Resources.NotFoundException {
        // getIdentifier returns 0 for an unknown name. Id 0 then fails inside the lookup above and
        // comes back as an empty string.
        int idResource = c.getResources().getIdentifier(str_identifier, "string", getPackageName());
        return getResourceString(c, idResource, (Object[]) params);
    }

    public static String getResourceString(Context c, int idResource, Locale locale, String... params) throws Resources.NotFoundException {
        Resources resources = c.getResources();
        Configuration config = resources.getConfiguration();
        Locale previousLocal = config.locale;

        // This changes the shared Resources configuration, so other readers see the requested
        // locale until the restore. The inner lookup catches its own exceptions, so the restore
        // step runs after it.
        config.locale = locale;
        resources.updateConfiguration(config, null);
        String s = getResourceString(c, idResource, (Object[]) params);
        config.locale = previousLocal;
        resources.updateConfiguration(config, null);
        return s;
    }


    public static int getResourceDrawable(Context c, String str_identifier){
        // Returns 0 when no drawable has that name.
        return c.getResources().getIdentifier(str_identifier, "drawable", getPackageName());
    }



    public static Bitmap getResourceBitmap(Context c, int idResource){
        // BitmapFactory returns null when the resource cannot be decoded as a bitmap.
        return BitmapFactory.decodeResource(c.getResources(), idResource);
    }

    public static int getResourceColor(Context c, int idResource) throws Resources.NotFoundException {
        // A null context yields black. An unknown colour id falls back to R.color.green.
        if(c == null)
            return Color.BLACK;
        int color;
        try{
            //noinspection deprecation
            color = c.getResources().getColor(idResource);
        } catch (Exception e){
            color = ContextCompat.getColor(c, R.color.green);
        }
        return color;
    }

    public static List getResourceArray(Context c, int resId) {
        try {
            // The items are copied into a mutable ArrayList of CharSequence. Any failure, such as
            // a missing array, gives an empty list.
            return new ArrayList(Arrays.asList(c.getResources().getTextArray(resId)));
        } catch (Exception e) {
            return new ArrayList();
        }
    }

    public static Drawable getDrawableColored(Context context, int drawableID, int colorID) {

        Drawable wrapDrawable = null;
        try {

            wrapDrawable = ContextCompat.getDrawable(context, drawableID);

            // The constant-state copy plus mutate gives this call its own instance, so the tint
            // does not reach other users of the same drawable id.
            wrapDrawable = wrapDrawable.getConstantState().newDrawable().mutate(); //Modifier le drawable directement n'impacte pas d'autres drawableID

            wrapDrawable.setColorFilter(ContextCompat.getColor(context, colorID), PorterDuff.Mode.SRC_IN );

        } catch (Exception e){}

        // Returns null when the drawable id is unknown or any step fails.
        return wrapDrawable;
    }

    /**
     * Permet d'avoir un layout dynamique dans une activité, le layout doit être préciser via son résource string id.
     */
    public static void inflateLayoutByStringResource(Context c, String strLayout, ViewGroup root){
        // Views are removed before the lookup. An unknown layout name gives id 0, inflate throws,
        // and root stays empty.
        root.removeAllViews();
        try {
            int idLayoutResourceme = c.getResources().getIdentifier(strLayout, "layout", getPackageName());

            View.inflate(c, idLayoutResourceme, root);
        } catch (Resources.NotFoundException e) {
            Log_Dev.general.w(CommonsCore.class, "inflateLayoutByStringResource", "Resource not Found : " + strLayout);
        }
    }

    public static float getDimens(Context c, int resource){
        return c.getResources().getDimension(resource);
    }

    public static void updateOrientationMode(Context c) {
        // AndroidUtils.isTablet chooses which of the two mode strings is stored.
        if (AndroidUtils.isTablet(c)) {
            CommonsCore.setTabletMode();
        } else {
            CommonsCore.setPhoneMode();
        }
    }

    public static void setPhoneMode() {
        setOrientationMode("rovercash_phone");
    }

    public static void setTabletMode() {
        setOrientationMode("rovercash_tablet");
    }

    public static void setOrientationMode(String orientationMode){
        RoverCashVariableInstance.ROVERCASH_SCREEN_MODE.set(orientationMode);
    }

    public static String getOrientationMode(){
        if (FORCE_PORTRAIT) {
            return "rovercash_phone";
        } else {
            return RoverCashVariableInstance.ROVERCASH_SCREEN_MODE.get();
        }
    }

    public static boolean isTabMode(){
        if (FORCE_PORTRAIT) {
            return false;
        } else {
            // matches treats the stored mode as a regex against the literal tablet string. For the
            // two values this class stores, it acts as equality.
            return "rovercash_tablet".matches(getOrientationMode());
        }
    }

    public static String getDeviceName() {
        return infos.getDeviceName();
    }
    public static String getSerial() {
        return infos.getSerial();
    }
    public static String getRoverCashVersion() {
        if(infos == null){
            return "";
        }
        return infos.getVersion();
    }
    public static boolean isRoverCashMajorVersionChanged(String versionRefenced) {
        return infos.isMajorVersionChanged(versionRefenced);
    }
    public static String getRoverCashVersionWithoutBuildNumber(){
        return infos.getVersionWithoutBuildNumber();
    }
    public static Date getDateLastInstall(){
        return infos.getDateLastInstall();
    }
    public static String getPackageName(){
        return infos.getPackageName();
    }

    public static long getUpTime(){
        // Milliseconds since the last setContext call, on the elapsed-realtime clock, which keeps
        // counting in deep sleep and ignores wall-clock changes.
        return SystemClock.elapsedRealtime()-infos.startUpTime;
    }

    public static int getFullClosingFlags(){
        return Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    }

    public static int getTopClosingFlags(){
        // Unlike getFullClosingFlags it has no CLEAR_TASK, so only the activities above an
        // existing instance of the target are removed.
        return Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP;
    }

    /**
     * Values are gathered once, in constructor order. initDeviceName must follow initSerial
     * because it appends this object's serial.
     */
    private static class Infos{

        private String deviceName;
        private String serial;
        private String version;
        private String versionWithoutBuildNumber;
        private Date dateLastInstall;
        private String packageName;
        private long startUpTime;

        private Infos(Context context){
            startUpTime = SystemClock.elapsedRealtime();
            initVersion(context);
            initSerial(context);
            initDeviceName();
            initDateLastInstall(context);
            initPackageName(context);
        }

        private void initVersion(Context context) {
            try {
                //VERSION DE L'APPLICATION
                versionWithoutBuildNumber = version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

                if(DebugHolder.isDebugOrStaging()) {
                    // Debug and staging builds append versionCode modulo 1000, zero-padded to four
                    // digits. For example, versionCode 20345 turns "2.1.0" into "2.1.0#Build0345",
                    // while versionWithoutBuildNumber keeps "2.1.0".
                    version += "#Build" + String.format("%04d", (context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode) % 1000);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // When the first lookup throws, versionWithoutBuildNumber stays null.
                // getMajorVersion then logs an error and returns 0.
                version = "";
            }
        }

        private void initSerial(Context context) {
            //NUMERO DE SERIE DE L'APPAREIL
            if (serial == null) {

                // From API 26 the ANDROID_ID setting is used. Older devices use Build.SERIAL and
                // also save it under "sn_terminal_old", which needs sharedPreferences to be set
                // already.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                } else {

                    serial = Build.SERIAL;

                    savePref("sn_terminal_old", serial);
                }
            }
        }

        private void initDeviceName() {
            if(deviceName == null){

                String _marque = Build.BRAND;
                String _fabricant = Build.MANUFACTURER;
                String _carte = Build.DEVICE;
                String _modele = Build.MODEL;
                String _systemVersion = Build.VERSION.RELEASE;
                String _serial = getSerial();

                // When the model already starts with the manufacturer, the manufacturer is left
                // out so it does not appear twice. Otherwise it is capitalized and placed before
                // the raw, uncapitalized model.
                if (_modele.startsWith(_fabricant))
                    deviceName = StringsUtils.capitalize(_marque) + " " + StringsUtils.capitalize(_carte)
                            + " " + StringsUtils.capitalize(_modele) + " Android v" + _systemVersion
                            + " " + _serial;
                else
                    deviceName = StringsUtils.capitalize(_marque) + " " + StringsUtils.capitalize(_carte)
                            + " " + StringsUtils.capitalize(_fabricant) + " " + _modele
                            + " Android v" + _systemVersion
                            + " " + _serial;
            }
        }

        private void initDateLastInstall(Context context) {
            try {
                final String zf = context.getApplicationInfo().sourceDir;
                // The timestamp of the installed package file is used. File.lastModified returns 0
                // for a missing file, which gives the epoch; other failures leave the date null.
                final long zipTimeStamp = new File(zf).lastModified();
                dateLastInstall = new Date(zipTimeStamp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void initPackageName(Context context){
            if(context != null) {
                packageName = context.getPackageName();
            } else {
                packageName = "";
            }
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getSerial() {
            return serial;
        }

        public String getVersion() {
            return version;
        }

        public String getVersionWithoutBuildNumber() {
            return versionWithoutBuildNumber;
        }

        public int getMajorVersion(){
            return getMajorVersion(versionWithoutBuildNumber);
        }

        private int getMajorVersion(String vers){
            if(vers != null && !vers.isEmpty()){
                // Only the part before the first dot counts: "3.12.1" gives 3. Null or empty input
                // logs an error and gives 0, and converting a non-numeric first part is left to
                // GetterUtil.getInt.
                String[] decomp = vers.split("\\.");
                if(decomp != null && decomp.length > 0){
                    return GetterUtil.getInt(decomp[0]);
                }
            }
            Log_Dev.general.e(Infos.class, "getMajorVersion", "Problème lié au format de la version "+vers);
            return 0;
        }

        public boolean isMajorVersionChanged(String versionRefenced) {
            // Only the major numbers are compared. With the current version "3.12", "3.0" counts
            // as unchanged and "4.0" as changed.
            return getMajorVersion() != getMajorVersion(versionRefenced);
        }

        public Date getDateLastInstall() {
            return dateLastInstall;
        }

        public String getPackageName() {
            return packageName;
        }
    }

}
