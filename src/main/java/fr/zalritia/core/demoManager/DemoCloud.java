/*
 * Represents a demo offered by the server, built from one JSON entry by fromJson, which holds its
 * texts and download addresses. isReady builds a DemoSystem for it and checks whether a matching
 * profile already exists. loadDemo hands the demo to DemoDatasDownloader. setImageBitmap and
 * setIconBitmap download the presentation picture or icon to a local path from DemoConfigManager.
 * They then decode the file, keep the bitmap in a field and put it into the given view.
 */
package fr.zalritia.core.demoManager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import fr.zalritia.core.config.manager.RoverCashProfiles;
import fr.zalritia.core.internet.utils.DataDownloader;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.GetterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONObject;

public class DemoCloud extends DemoAbstract {
    /**
     * These stay null until a download succeeds, so the presentation getters return null before
     * then.
     */
    private Bitmap btpImage;
    private Bitmap btpIcon;

    private String urlBdd;
    private String urlImg;
    private String urlIcon;
    private String urlPack;
    /**
     * Set by isReady on each call, or by setDemoSystem; null before either runs.
     */
    private DemoSystem demoSystem;

    /**
     * JSON keys read by fromJson, one per constructor argument.
     */
    private static final String REF         = "reference";
    private static final String LIB         = "libelle";
    private static final String DESC        = "description";
    private static final String URL_BDD     = "url_bdd";
    private static final String URL_FRONT_IMG  = "url_front_img";
    private static final String URL_FRONT_ICON = "url_front_icon";
    private static final String URL_ARTICLES_IMGS = "url_articles_imgs";

    public DemoCloud(String ref, String libelle, String description, String urlBdd, String urlImg, String urlIcon, String urlPack) {
        // The base class gets null as its fourth argument.
        super(ref, libelle, description, null);

        this.urlBdd = urlBdd;
        this.urlImg = urlImg;
        this.urlIcon = urlIcon;
        this.urlPack = urlPack;
    }

    public void loadDemo(DemoDatasDownloader.DemoDataDownloaderListener demoDataDownloaderListener) {
        new DemoDatasDownloader(this, demoDataDownloaderListener).download();
    }

    @Override
    public boolean isReady() {
        // A new DemoSystem replaces the stored one on each call, overwriting any value given to
        // setDemoSystem.
        demoSystem = new DemoSystem(getRef(), getLib(), getDescription(), getLocale());
        RoverCashProfile profile = new RoverCashProfile(demoSystem, true);
        // True when the profile list already contains a profile built from this demo's DemoSystem.
        return RoverCashProfile.containProfile(RoverCashProfiles.getAllProfiles(true), profile);
    }

    @Override
    public Bitmap getIconPresentationBitmap() {
        return btpIcon;
    }

    @Override
    public Bitmap getImgPresentationBitmap() {
        return btpImage;
    }

    public String getUrlBdd() {
        return urlBdd;
    }

    public String getUrlImg() {
        return urlImg;
    }

    public String getUrlIcon() {
        return urlIcon;
    }

    public String getUrlPack() {
        return urlPack;
    }

    public DemoSystem getDemoSystem() {
        return demoSystem;
    }

    public void setDemoSystem(DemoSystem demoSystem) {
        this.demoSystem = demoSystem;
    }

    /**
     * Maps each key straight to the matching constructor argument; the urlPack argument comes from
     * "url_articles_imgs".
     */
    public static DemoCloud fromJson(JSONObject obj){
        String ref          = GetterUtil.getString(obj, REF);
        String libelle      = GetterUtil.getString(obj, LIB);
        String description  = GetterUtil.getString(obj, DESC);
        String urlBdd       = GetterUtil.getString(obj, URL_BDD);
        String urlImg       = GetterUtil.getString(obj, URL_FRONT_IMG);
        String urlIcon      = GetterUtil.getString(obj, URL_FRONT_ICON);
        String urlPack      = GetterUtil.getString(obj, URL_ARTICLES_IMGS);
        return new DemoCloud(ref, libelle, description, urlBdd, urlImg, urlIcon, urlPack);
    }

    public void setImageBitmap(final ImageView imv) {
        String url = getUrlImg();
        // The downloaded file is saved at the demo's presentation image path before it is decoded.
        String filePath = DemoConfigManager.getImgPresPath(this);
        loadBitmapImage(url,filePath, imv);
    }

    public void setIconBitmap(final ImageView imv) {
        String url = getUrlIcon();
        String filePath = DemoConfigManager.getIconPresPath(this);
        loadBitmapIcon(url,filePath, imv);
    }

    private void loadBitmapIcon(String urlIcon, String demoIconFilePath, ImageView icon) {
        DataDownloader.DownloaderListener onImageDownloaded = new DataDownloader.DownloaderListener() {
            // Decodes the saved file into btpIcon and shows it; decodeStream returns null for
            // undecodable data, and the view then gets null.
            @Override
            public void onSuccess(File file) {
                try (FileInputStream fis = new FileInputStream(file.getAbsolutePath())) {
                    btpIcon = BitmapFactory.decodeStream(fis);
                    icon.setImageBitmap(btpIcon);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(boolean downloadContentError) {
            }
        };
        new DataDownloader(urlIcon, demoIconFilePath, onImageDownloaded, Log_Dev.demos).execute();
    }

    /**
     * Works like loadBitmapIcon but fills btpImage; despite its name, the path parameter is where
     * the picture is saved.
     */
    public void loadBitmapImage(String urlImg, String demoIconFilePath, ImageView img) {
        DataDownloader.DownloaderListener onImageDownloaded = new DataDownloader.DownloaderListener() {
            @Override
            public void onSuccess(File file) {
                try (FileInputStream fis = new FileInputStream(file.getAbsolutePath())) {
                    btpImage = BitmapFactory.decodeStream(fis);
                    img.setImageBitmap(btpImage);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(boolean downloadContentError) {
            }
        };
        new DataDownloader(urlImg, demoIconFilePath, onImageDownloaded, Log_Dev.demos).execute();
    }
}
