/*
 * Shows a grid of demo tiles and lets the user download a demo and open it. On start it reads the
 * demo systems already known on the device. If there are none, it loads each default demo's
 * presentation APK, counting finished loads in cpt against max, and then fetches the cloud demo
 * list. Otherwise it keeps the local demos that match the current locale, falling back to "fr_FR",
 * and then fetches the cloud list. The shared demos list feeds DemoVignetteAdapter, and a download
 * click asks for read/write permissions and runs an AsyncTask. A cloud demo goes on through the
 * system path, and a loaded DemoSystem is opened as a demo profile before the basket screen
 * replaces this activity, with isLoadingDemo blocking new loads and back navigation meanwhile.
 */
package fr.zalritia.commons.activities.configuration;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.activities.RCActivity;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.demoManager.DemoAbstract;
import fr.zalritia.core.demoManager.DemoApkLoader;
import fr.zalritia.core.demoManager.DemoCloud;
import fr.zalritia.core.demoManager.DemoCloudLoader;
import fr.zalritia.core.demoManager.DemoDatasDownloader;
import fr.zalritia.core.demoManager.DemoSystem;
import fr.zalritia.core.display.RoverCashLanguage;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.activity.ActivityRequestPermissions;

import java.util.ArrayList;
import java.util.List;

public class DemoStartActivity extends RCActivity {
    private DemoVignetteAdapter demoAdapter;
    /**
     * Tiles shown by the grid, in display order. Entries are unique by getRef because every
     * insertion goes through demoIsAlreadyLoaded. initDemos may replace the list object, which
     * works because the adapter reads this field on every call.
     */
    private List<DemoAbstract> demos;
    /**
     * Per-position cache of tile views, created lazily by getView and indexed like demos.
     */
    private List<View> demosView;
    private LMBSVProgressHUD progressHUD;
    /**
     * Default demos from RCCommons. Their count sets how many APK loads downloadAllDemosApk waits
     * for, and it is also the threshold finishedDownloading uses to show the no-connection text.
     */
    private List<DemoSystem> defaultDemos;
    /**
     * max is the number of default demos being loaded. cpt counts finished loads, failures
     * included, and is reset to 0 before each batch.
     */
    private int max, cpt;
    /**
     * Set to true in a load task's onPreExecute and back to false when the loader reports success
     * or failure. While it is true, new load clicks are ignored and executeOnBackPressed returns
     * false at once.
     */
    private boolean isLoadingDemo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets get the landscape layout locked to sensor landscape, and phones get the phone
        // layout locked to sensor portrait.
        if (CommonsCore.isTabMode()) {
            setContentView(R.layout.demo_start_activity);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setContentView(R.layout.phone_demo_start_activity);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        findViewById(R.id.layout_demo_retour).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // demos and defaultDemos must exist before initDemos runs, because the download callbacks
        // and the adapter both read them.
        demos = new ArrayList<>();
        defaultDemos = RCCommons.getDefaultDemos(this);

        demoAdapter = new DemoVignetteAdapter();

        GridView gridViewDemo = (GridView) findViewById(R.id.grid_view_demo);
        gridViewDemo.setAdapter(demoAdapter);
        initDemos();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initDemos() {
        List<DemoSystem> systemList = DemoSystem.getAllDemoSystem();
        // An empty local list means no demo has been unpacked yet, so the default APKs are loaded
        // first and that path reaches the cloud fetch itself once every load has finished.
        if (systemList.isEmpty()) {
            downloadAllDemosApk();
        } else {
            // The locale string has the Locale.toString form, for example "en_US", and must match
            // getLocale exactly.
            demos = addAllForLang(systemList, RoverCashLanguage.getCurrentLocale().toString());
            // On détermine si the list has been found with the current language or not.
            if (demos.isEmpty()) { // If not, we take the french presentation.
                demos = addAllForLang(systemList, "fr_FR");
            }
            downloadAllDemosCloud();
        }
    }

    /**
     * Returns a new list of the entries whose locale string equals lang exactly, so "fr" does not
     * match "fr_FR". It is empty when nothing matches.
     */
    private List<DemoAbstract> addAllForLang(List<DemoSystem> system, String lang) {
        List<DemoAbstract> result = new ArrayList<>();
        for (DemoSystem ds : system) {
            if (ds.getLocale().equals(lang)) {
                result.add(ds);
            }
        }
        return result;
    }

    /**
     * Reached only when no network is available for the cloud fetch.
     */
    private void finishedDownloading() {
        if (progressHUD != null) {
            progressHUD.dismiss();
        }
        // With 3 default demos and only those 3 tiles present, 3 <= 3 holds and the no-connection
        // text is shown. Any extra tile hides that case.
        if (demos.size() <= defaultDemos.size()) {
            findViewById(R.id.demo_start_activity_txt_no_connection).setVisibility(View.VISIBLE);
        }
        demoAdapter.notifyDataSetChanged();
    }

    // Assez peu robuste, mais osef.
    private boolean demoIsAlreadyLoaded(DemoAbstract da) {
        // Linear scan comparing references by getRef; da.getRef() must not be null, since equals
        // is called on it.
        for (DemoAbstract demoAbstract : demos) {
            if (da.getRef().equals(demoAbstract.getRef())) {
                return true;
            }
        }
        return false;
    }

    private void addDemo(DemoAbstract demo) {
        // Unlike initDemos, this path has no "fr_FR" fallback, so a loaded default demo whose
        // locale differs from the current one never becomes a tile.
        if (!demoIsAlreadyLoaded(demo) && demo.getLocale().equals(RoverCashLanguage.getCurrentLocale().toString())) {
            demos.add(demo);
            demoAdapter.notifyDataSetChanged();
        }
    }

    private void addDemos(List<? extends DemoAbstract> lDemos) {
        // There is no locale filter here. Entries already in demos are skipped, and so is a
        // repeated ref inside lDemos, because earlier entries of this call are already in demos.
        for (DemoAbstract demoAbstract : lDemos) {
            if (!demoIsAlreadyLoaded(demoAbstract)) {
                demos.add(demoAbstract);
            }
        }
        demoAdapter.notifyDataSetChanged();

    }

    private void downloadAllDemosApk() {
        // Every default demo gets its own loader, but they all share one listener. Each success or
        // failure callback advances cpt by one through decreamentAndTest.
        if (defaultDemos.size() > 0) {
            progressHUD = new LMBSVProgressHUD(this, getActivity().getResources().getString(R.string.demo_activity_loading_apk), true);
            progressHUD.showInView();
            max = defaultDemos.size();
            cpt = 0;
            DemoApkLoader.OnApkDatasLoadedListener listener = new DemoApkLoader.OnApkDatasLoadedListener() {
                @Override
                public void onSuccess(DemoSystem ds) {
                    decreamentAndTest(ds);
                }

                @Override
                public void onFailed() {
                    decreamentAndTest(null);
                }

                @Override
                public void onProgress(int currentProgress, int maxProgress) {
                }
            };
            for (DemoSystem demoSystem : defaultDemos) {
                DemoApkLoader loader = new DemoApkLoader(getApplicationContext(), demoSystem, DemoApkLoader.LOADING_MODE.PRESENTATION_LOADING, listener);
                loader.load(true);
            }
        } else {
            // With no default demos there is nothing to count, so the cloud list is fetched
            // straight away.
            downloadAllDemosCloud();
        }
    }

    private void downloadAllDemosCloud() {
        // Without a network, the cloud loader is never created and the screen settles on the
        // current tiles.
        if (CommonsCore.isNetworkAvailable(getActivity())) {
            DemoCloudLoader loader = new DemoCloudLoader(new DemoCloudLoader.OnDemoListDownloaded() {
                @Override
                public void onPreExecute() {
                    // The APK progress HUD may still be showing, so it is dismissed before it is
                    // replaced by the cloud download HUD.
                    if (progressHUD != null) {
                        progressHUD.dismiss();
                    }
                    progressHUD = new LMBSVProgressHUD(DemoStartActivity.this);
                    progressHUD.showInView();
                    progressHUD.setMessage(getActivity().getResources().getString(R.string.demo_activity_downloading));
                }

                @Override
                public void onSuccess(List<DemoCloud> result) {
                    progressHUD.dismiss();
                    // Cloud demos are merged without a locale check. Refs already present are
                    // skipped.
                    addDemos(result);
                    demoAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFail() {
                    // On failure the existing tiles stay and a long toast reports the error.
                    progressHUD.dismiss();
                    showError();
                    demoAdapter.notifyDataSetChanged();
                }
            });
            loader.download();
        } else {
            finishedDownloading();
        }
    }

    private void loadAndLaunchDemoSystem(final DemoSystem demoSystem) {
        // A load in progress makes further clicks do nothing. Likewise, if permissions are
        // refused, no task starts.
        if (isLoadingDemo) {
            return;
        }
        AndroidUtils.requestPermissions(getApplicationContext(), new ActivityRequestPermissions.OnPermissionsResult() {
            @Override
            public void onPermissionsGranted() {
                new LoadAndLaunchDemoSystemTask(demoSystem).execute();
            }

            @Override
            public void onPermissionsRefused() {
            }
        }, AndroidUtils.getReadAndWritePermissions());

    }

    private void loadAndLaunchDemoCloud(final DemoCloud demoCloud) {
        if (isLoadingDemo) {
            return;
        }
        AndroidUtils.requestPermissions(getApplicationContext(), new ActivityRequestPermissions.OnPermissionsResult() {
            @Override
            public void onPermissionsGranted() {
                new LoadAndLaunchDemoCloudTask(demoCloud).execute();
            }

            @Override
            public void onPermissionsRefused() {
            }
        }, AndroidUtils.getReadAndWritePermissions());

    }

    /**
     * Worked case with max = 2: the first callback makes cpt 1 and shows "1 / 2", and the second
     * makes cpt 2, which is >= 2, so the cloud fetch starts. A failure passes null, so nothing is
     * added but the count still advances.
     */
    private void decreamentAndTest(DemoSystem ds) {
        if (ds != null) {
            addDemo(ds);
        }
        cpt++;
        if (cpt >= max) {
            downloadAllDemosCloud();
        } else {
            progressHUD.setMessage(cpt + " / " + max);
        }
    }

    private void launchDemoSystem(final Context c, final DemoSystem demo) {
        // The current document is cleared before the demo profile replaces the active data. When
        // legislation is active, a demo-mode event is traced first.
        if (DocHolder.getInstance() != null) {
            DocHolder.getInstance().clearCurrentDoc();
        }
        if (Legislation.isActive()) {
            JetNF.tracerJetModeDemo(demo);
        }

        RoverCashProfile.launchDemoProfile(getActivity(), demo, new ProfileHolder.ProfileLoaderListener() {
            @Override
            public void onPreExecute() {
                progressHUD = new LMBSVProgressHUD(DemoStartActivity.this, "", true);
                progressHUD.showInView();
            }

            @Override
            public void onSucced() {
                progressHUD.dismiss();
                // After the profile loads, the mapping is reset to the demo's own variables and
                // the features are cleared before the basket screen opens.
                MappingManager.getInstance().clearMap();
                MappingManager.setValues(demo.getRCVariables());
                Fonctionnalites.clearAll();
                startActivity();
            }

            @Override
            public void onFatalOpeningFail() {
                progressHUD.dismiss();
                // A database opening failure shows a popup the user cannot cancel, and confirming
                // it restarts the app.
                MessagePopupNice mpn = new MessagePopupNice(c.getResources().getString(R.string.database_error), getActivity().getResources().getString(R.string.warning));
                mpn.setOnValidateListener(new Runnable() {
                    @Override
                    public void run() {
                        CommonsCore.restartApp(DemoStartActivity.this);
                    }
                });
                mpn.setCancellable(false);
                mpn.show(DemoStartActivity.this);
            }

            @Override
            public void message(String msg) {
                progressHUD.setMessage(msg);
            }
        });
    }

    private void showError() {
        Toast toast = Toast.makeText(this, getActivity().getResources().getString(R.string.demo_activity_error), Toast.LENGTH_LONG);
        toast.show();
    }

    private void startActivity() {
        // The basket screen opens with the full closing flags, and finish removes this activity
        // from the stack.
        Panier.open(this, CommonsCore.getFullClosingFlags());
        finish();
    }

    @Override
    protected boolean executeOnBackPressed() {
        // While a demo loads, this returns false without restarting anything.
        if (this.isLoadingDemo) { // Si l'appli est entrain de charger ou de DL une démo, on ne peut pas quitter la page.
            return false;
        }
        // Leaving while a demo profile is active unselects it and restarts the app, returning
        // true. Any other state returns false.
        RoverCashProfile profile = ProfileHolder.getInstance().getActiveProfile();
        if (profile != null && profile.isDemo()) {
            ProfileHolder.getInstance().unselectActiveProfile();
            CommonsCore.restartApp(this);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean vendeurHasToBeLogged() {
        return false;
    }

    private class DemoVignetteAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return demos.size();
        }

        @Override
        public Object getItem(int position) {
            return demos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are plain positions, matching the position-indexed view cache.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DemoAbstract da = demos.get(position);

            // Each position's view is inflated and kept in demosView; later calls for that
            // position return the stored view and ignore convertView, unless the demo has become
            // ready since the view was built, in which case it is rebuilt. The list grows by
            // one only when the requested position equals its size.
            if (demosView == null) {
                demosView = new ArrayList<View>();
            }

            // A tile is rebuilt when its position is not cached yet, or when the demo is now ready
            // but the cached tile's ready panel is not visible. For example, after a cloud demo
            // finishes loading and notifyDataSetChanged runs, its download tile is replaced by a
            // start tile.
            if (demosView.size() <= position || (da.isReady() && demosView.get(position).findViewById(R.id.vignette_demo_ready).getVisibility() != View.VISIBLE)) {
                View v;
                if (CommonsCore.isTabMode()) {
                    v = getLayoutInflater().inflate(R.layout.start_demo_vignette, null, false);
                } else {
                    v = getLayoutInflater().inflate(R.layout.start_demo_vignette_phone, null, false);
                }

                TextView title = (TextView) v.findViewById(R.id.demo_name);

                ImageView iconDrawable = (ImageView) v.findViewById(R.id.demo_activity_vignette_drawable);
                ImageView imgDemoView = (ImageView) v.findViewById(R.id.demo_photo);

                View rlReady = v.findViewById(R.id.vignette_demo_ready);
                View rlToDownload = v.findViewById(R.id.vignette_demo_to_download);

                Button start = (Button) v.findViewById(R.id.vignette_demo_start);
                Button download = (Button) v.findViewById(R.id.vignette_demo_download);

                title.setText(da.getLib(DemoStartActivity.this));
                // A transparent placeholder with the app color filter is set first, so the tile
                // still shows when no bitmap is available.
                iconDrawable.setImageDrawable(new ColorDrawable(0));
                iconDrawable.setColorFilter(CommonsCore.getResourceColor(getApplicationContext(), RCCommons.getColor()));
                Bitmap iconBitmap = da.getIconPresentationBitmap();
                // A stored bitmap wins. Otherwise a DemoCloud is handed the ImageView to fill
                // itself, and other demo types keep the placeholder.
                if (iconBitmap != null) {
                    iconDrawable.setImageBitmap(iconBitmap);
                } else if (da instanceof DemoCloud) {
                    ((DemoCloud) da).setIconBitmap(iconDrawable);
                }
                imgDemoView.setImageDrawable(new ColorDrawable(0));
                Bitmap bitmap = da.getImgPresentationBitmap();
                if (bitmap != null) {
                    imgDemoView.setImageBitmap(bitmap);
                } else if (da instanceof DemoCloud) {
                    ((DemoCloud) da).setImageBitmap(imgDemoView);
                }

                // Ready tiles show the start button, which launches the demo at once, and a
                // DemoCloud launches through its attached DemoSystem.
                if (da.isReady()) {
                    rlReady.setVisibility(View.VISIBLE);
                    rlToDownload.setVisibility(View.GONE);
                    if (da instanceof DemoSystem) {
                        start.setOnClickListener(v1 -> launchDemoSystem(getActivity(), (DemoSystem) da));
                    } else {
                        start.setOnClickListener(v12 -> launchDemoSystem(getActivity(), ((DemoCloud) da).getDemoSystem()));
                    }
                } else {
                    rlReady.setVisibility(View.GONE);
                    rlToDownload.setVisibility(View.VISIBLE);
                    // Tiles that are not ready show the download button. A DemoSystem gets the
                    // start label on it, since its click loads local data instead of downloading.
                    download.setBackgroundResource(RCCommons.getArrondiRounded(DemoStartActivity.this));
                    download.setOnClickListener(new OnClickDownloadDemo(da));
                    if (da instanceof DemoSystem) {
                        download.setText(getActivity().getResources().getString(R.string.vignettes_demos_start));
                    }
                }
                // The start and download buttons get automation ids tagged with the demo's label
                // so tests can tell tiles apart.
                Appium.setId(v.findViewById(R.id.vignette_demo_start), Appium.AppiumId.DEMO_START, da.getLib(DemoStartActivity.this));
                Appium.setId(v.findViewById(R.id.vignette_demo_download), Appium.AppiumId.DEMO_DOWNLOAD, da.getLib(DemoStartActivity.this));
                // The cache only grows by appending, so this relies on the grid requesting new
                // positions in order.
                if (demosView.size() <= position) {
                    demosView.add(v);
                } else {
                    demosView.set(position, v);
                }
                return v;
            } else {
                return demosView.get(position);
            }
        }

        private class OnClickDownloadDemo implements View.OnClickListener {

            private final DemoAbstract demo;

            private OnClickDownloadDemo(DemoAbstract demoAbstract) {
                this.demo = demoAbstract;
            }

            @Override
            public void onClick(View v) {
                // The click is dispatched on the demo's runtime type. A demo of any other subtype
                // does nothing.
                if (demo instanceof DemoCloud) {
                    loadAndLaunchDemoCloud((DemoCloud) demo);
                } else if (demo instanceof DemoSystem) {
                    loadAndLaunchDemoSystem((DemoSystem) demo);
                }
            }
        }
    }

    private class LoadAndLaunchDemoSystemTask extends AsyncTask<Void, Integer, Void> {
        private DemoSystem demoSystem;

        LoadAndLaunchDemoSystemTask(DemoSystem demoSystem) {
            this.demoSystem = demoSystem;
        }

        @Override
        protected void onPreExecute() {
            // This runs on the UI thread before doInBackground, so the flag is already set when
            // any further click arrives.
            isLoadingDemo = true;
            progressHUD = new LMBSVProgressHUD(DemoStartActivity.this, getActivity().getResources().getString(R.string.demo_activity_downloading), true);
            progressHUD.showInView();
        }

        @Override
        protected void onProgressUpdate(Integer... cpt) {
            progressHUD.showInView();
            // Integer percentage: with 30 of 120 done, 30 * 100 / 120 = 25, shown right after the
            // downloading text as "25%".
            progressHUD.setMessage(getActivity().getResources().getString(R.string.demo_activity_downloading) + cpt[0] * 100 / cpt[1] + "%");
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The loader runs in ARTICLE_IMAGE_LOADING mode here, while presentation loading is
            // used for the initial tiles.
            new DemoApkLoader(getApplicationContext(), demoSystem, DemoApkLoader.LOADING_MODE.ARTICLE_IMAGE_LOADING, new DemoApkListener()).load(false);
            return null;
        }

        private class DemoApkListener implements DemoApkLoader.OnApkDatasLoadedListener {
            @Override
            public void onSuccess(DemoSystem ds) {
                progressHUD.dismiss();
                isLoadingDemo = false;
                // The flag is cleared before launching, so the screen no longer blocks back
                // navigation while the profile opens.
                launchDemoSystem(getActivity(), ds);
            }

            @Override
            public void onProgress(int currentProgress, int maxProgress) {
                // Progress is forwarded through publishProgress so onProgressUpdate can touch the
                // HUD on the UI thread.
                publishProgress(currentProgress, maxProgress);
            }

            @Override
            public void onFailed() {
                progressHUD.dismiss();
                isLoadingDemo = false;
            }
        }
    }

    private class LoadAndLaunchDemoCloudTask extends AsyncTask<Void, Integer, Void> {
        private DemoCloud demoCloud;
        /**
         * This task keeps its own HUD, separate from the activity's shared progressHUD, so the
         * profile loading in launchDemoSystem cannot replace it mid-download.
         */
        private LMBSVProgressHUD mProgressHUD;

        LoadAndLaunchDemoCloudTask(DemoCloud demoCloud) {
            this.demoCloud = demoCloud;
        }

        @Override
        protected void onPreExecute() {
            isLoadingDemo = true;
            mProgressHUD = new LMBSVProgressHUD(DemoStartActivity.this, getActivity().getResources().getString(R.string.demo_activity_downloading), Boolean.TRUE, Boolean.FALSE);
            mProgressHUD.showInView();
            // The waiting comment shows until the first progress update removes it.
            mProgressHUD.setComment(getActivity().getResources().getString(R.string.demo_activity_download_wait));
        }

        @Override
        protected void onProgressUpdate(Integer... cpt) {
            mProgressHUD.dismissComment();
            // Uses the same integer percentage as the system task, for example 512 of 2048 gives
            // 25%.
            mProgressHUD.setMessage(getActivity().getResources().getString(R.string.demo_activity_downloading) + cpt[0] * 100 / cpt[1] + "%");
        }

        @Override
        protected Void doInBackground(Void... params) {
            demoCloud.loadDemo(new OnDemoDataDownloaderListener());
            return null;
        }

        private class OnDemoDataDownloaderListener implements DemoDatasDownloader.DemoDataDownloaderListener {
            @Override
            public void onProgress(int currentLength, int maxLength) {
                publishProgress(currentLength, maxLength);
            }

            @Override
            public void onFailed() {
                isLoadingDemo = false;
                mProgressHUD.dismiss();
                showError();
            }

            @Override
            public void onDownloadEnded() {
                mProgressHUD.setMessage(getActivity().getResources().getString(R.string.demo_activity_download_ended));

            }

            @Override
            public void onUnzippingEnded() {
                mProgressHUD.setMessage(getActivity().getResources().getString(R.string.demo_activity_unzipping));
            }

            @Override
            public void onTaskEnded(DemoSystem system) {
                // Once unpacked, the DemoSystem is attached to the cloud demo and the grid is
                // refreshed so the tile can be rebuilt as ready. The system path then runs, which
                // asks for permissions again and loads its article images before launching.
                isLoadingDemo = false;
                mProgressHUD.dismiss();
                demoCloud.setDemoSystem(system);
                demoAdapter.notifyDataSetChanged();
                loadAndLaunchDemoSystem(demoCloud.getDemoSystem());
            }
        }
    }
}
