/*
 * Downloads a cloud demo's SQL dump and image pack into the demo's directory, then unpacks the
 * pack and hands the images to ImageFileSavingTask in two passes. A pending count, cut by each
 * download callback, decides when every download has reported; any failure then ends in onFailed,
 * otherwise onDownloadEnded fires and unzipping starts. After unzipping, the first saving pass
 * reports progress, then registers the demo in the config file and reports onTaskEnded before
 * starting a second pass. Nothing is reported to the listener after the second pass.
 */
package fr.zalritia.core.demoManager;

import android.os.AsyncTask;

import fr.zalritia.core.internet.utils.DataDownloader;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;

public class DemoDatasDownloader {

    private static final String TAG = "DemoDatasDownloader";


    /**
     * Callbacks the caller receives: download progress is not reported, only image-saving
     * progress, followed by the end or failure of each stage.
     */
    public interface DemoDataDownloaderListener {
        void onProgress(int nbTasks,int nbCompleted);

        void onUnzippingEnded();

        void onTaskEnded(DemoSystem demoSystem);

        void onDownloadEnded();

        void onFailed();
    }

    /**
     * Built from the cloud description so that every path below derives from its ref.
     */
    private DemoSystem demoSystem;
    private String imgUrl;
    private String sqlFileUrl;
    private String packUrl;

    private DemoDataDownloaderListener downloaderListener;
    /**
     * cpt counts downloads that have not yet reported back; failed counts those that reported
     * failure.
     */
    private int cpt;
    private int failed;

    public DemoDatasDownloader(DemoCloud demoCloud, DemoDataDownloaderListener demoDatasDownloaderListener) {
        demoSystem = new DemoSystem(demoCloud.getRef(), demoCloud.getLib(), demoCloud.getDescription(), demoCloud.getLocale());
        this.sqlFileUrl = demoCloud.getUrlBdd();
        this.packUrl = demoCloud.getUrlPack();
        Log_Dev.general.d(getClass(),"DemoDatasDownloader", " :: sql "+sqlFileUrl);
        Log_Dev.general.d(getClass(),"DemoDatasDownloader", " :: pack "+packUrl);
        this.downloaderListener = demoDatasDownloaderListener;
        // download() always starts two downloads, SQL and pack, so the count starts at two.
        cpt = 2;
        failed = 0;
    }


    public void download() {
        String imgDirPath = DemoConfigManager.getImgsDirPath(demoSystem);
        Log_Dev.general.d(getClass(),"download", "img "+imgDirPath);
        String sqlFilePath = DemoConfigManager.getSqlFilePath(demoSystem);
        Log_Dev.general.d(getClass(),"download", "sql "+sqlFilePath);
        String packFilePath = DemoConfigManager.getImgPackPath(demoSystem);
        Log_Dev.general.d(getClass(),"download", packFilePath);

        FileUtils.createDir(imgDirPath);

        new DataDownloader(sqlFileUrl, sqlFilePath, listener, Log_Dev.demos).execute();
        new DataDownloader(packUrl, packFilePath, listener,Log_Dev.demos).execute();

        if(StringUtils.isNotBlank(imgUrl)) {
            String imgPresPath = DemoConfigManager.getImgPresPath(demoSystem);
            // Raised before the extra download starts so the count already includes it when its
            // callback arrives.
            cpt++;
            new DataDownloader(imgUrl, imgPresPath, listener, Log_Dev.demos).execute();
        }
    }


    private DataDownloader.DownloaderListener listener = new DataDownloader.DownloaderListener() {
        @Override
        public void onFailed(boolean twice) {
            // Example: two downloads, one fails first, so cpt goes 2 to 1 with failed at 1; the
            // later success brings cpt to 0 and, since failed is above zero, onSuccess reports the
            // failure.
            cpt--;
            failed++;
            // Reports failure only once every download has reported; if a success comes last,
            // onSuccess reports it instead.
            if(cpt == 0){
                downloaderListener.onFailed();
            }
        }

        @Override
        public void onSuccess(File f) {
            cpt--;
            if(cpt == 0){
                if(failed > 0){
                    downloaderListener.onFailed();
                }else {

                    downloaderListener.onDownloadEnded();
                    // Unzipping starts only after every download succeeded, since it reads the
                    // downloaded pack.zip.
                    new DemoUnzipper(demoSystem).execute();
                }
            }
        }
    };

    /**
     * Runs off the main thread to extract every entry of pack.zip under the demo's images
     * directory, then reports on the main thread in onPostExecute.
     */
    private class DemoUnzipper extends AsyncTask<Void,Void,Void> {
        private final int BUFFER_SIZE = 1024;

        private String imgsDir;
        private DemoSystem demoSystem;
        private boolean unzipFailed;

        private DemoUnzipper(DemoSystem demoSystem) {
            this.demoSystem = demoSystem;
            imgsDir = DemoConfigManager.getImgsDirPath(demoSystem);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            byte[] buffer = new byte[BUFFER_SIZE];
            ZipInputStream zis = null;
            try {
                String filePath = DemoConfigManager.getImgPackPath(demoSystem);
                File f = new File(filePath);
                zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(f), BUFFER_SIZE));

                // The appended separator keeps a sibling directory whose name merely begins with
                // the images directory's name from passing the startsWith test.
                String imgsDirCanonical = new File(imgsDir).getCanonicalPath() + File.separator;
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    // skip entries that would be extracted outside the images directory
                    if (!new File(imgsDir, ze.getName()).getCanonicalPath().startsWith(imgsDirCanonical)) {
                        continue;
                    }
                    File fe = FileUtils.createFile(imgsDir + "/" +ze.getName(), true);
                    File parent = fe.getParentFile();
                    // Entries inside nested folders need their parent directories created before
                    // the output stream opens.
                    if(parent != null && !parent.isDirectory()){
                        FileUtils.createDir(parent.getAbsolutePath());
                    }
                    // Passing false overwrites any file left from an earlier extraction instead of
                    // appending to it.
                    FileOutputStream fout = new FileOutputStream(fe, false);
                    BufferedOutputStream bufout = new BufferedOutputStream(fout, BUFFER_SIZE);
                    int bytes = 0;
                    try {
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // each entry is copied separately.
                        while ((bytes = zis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                            bufout.write(buffer, 0, bytes);
                        }
                        zis.closeEntry();
                    }finally {
                        try {
                            bufout.flush();
                        } finally {
                            bufout.close();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The flag is read in onPostExecute, which decides between failure and image
                // saving.
                unzipFailed = true;
            }finally{
                try {
                    // Any error while closing, including when the stream was never opened, is
                    // ignored so it cannot hide the extraction result.
                    zis.close();
                } catch (Exception e) {
                    //ignore
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A failed extraction stops here without registering the demo or saving any image.
            if (unzipFailed) {
                downloaderListener.onFailed();
                return;
            }
            downloaderListener.onUnzippingEnded();
            prepareImageFileSaving();
        }

        private void prepareImageFileSaving() {
            // listFiles returns only the top-level entries of the images directory.
            File[] images_small = new File(imgsDir).listFiles();

            new ImageFileSavingTask(demoSystem, DemoConfigManager.IMGS_DIR,images_small,onSmallImagesSaved, ImageFileSavingTask.SIZE.NORMAL).execute();
        }

        private ImageFileSavingTask.OnImageFilesSaved onSmallImagesSaved = new ImageFileSavingTask.OnImageFilesSaved() {

            @Override
            public void onImagesSaved() {
                // The demo enters the config registry only once the first saving pass has
                // finished, so a failure earlier leaves it unregistered.
                DemoConfigManager.addDemoConfigIntoFile(demoSystem);
                downloaderListener.onTaskEnded(demoSystem);

                File[] images_large = new File(imgsDir).listFiles();

                // The second pass uses SIZE.SMALL on the same directory listing, read again after
                // the first pass.
                new ImageFileSavingTask(demoSystem, DemoConfigManager.IMGS_DIR,images_large,onLargeImagesSaved, ImageFileSavingTask.SIZE.SMALL).execute();
            }

            @Override
            public void onProgress(int nbTasks, int nbCompleted) {
                downloaderListener.onProgress(nbTasks,nbCompleted);
            }
        };
        /**
         * Both callbacks are empty, so the caller learns nothing about the second pass's progress
         * or end.
         */
        private ImageFileSavingTask.OnImageFilesSaved onLargeImagesSaved = new ImageFileSavingTask.OnImageFilesSaved() {


            @Override
            public void onImagesSaved() {
                //Ended
            }

            @Override
            public void onProgress(int nbTasks, int nbCompleted) {

            }
        };
    }
}
