package fr.zalritia.core.images;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.zalritia.core.model.articles.LMBArticlePhoto;
import fr.zalritia.core.profile.RoverCashProfile;

/**
 * The application's image loader (Universal Image Loader configured in CommonsCore), with helpers
 * for the article photos kept on the device (full size or miniature).
 */
public class LMBImageLoader extends ImageLoader {
    /** Default display: cached in memory and on disk, EXIF orientation applied, scaled down. */
    public static final DisplayImageOptions LMB_STD_IMAGE_LOADER_OPTS = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /** Options of full size pictures: not kept in memory. */
    public static final DisplayImageOptions FULL_SIZE_OPTS = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .build();

    private static volatile LMBImageLoader instance;

    protected LMBImageLoader() {
        super();
    }

    public static LMBImageLoader getInstance() {
        if (instance == null) {
            synchronized (LMBImageLoader.class) {
                if (instance == null) {
                    instance = new LMBImageLoader();
                }
            }
        }
        return instance;
    }

    /** Told once the picture is shown. */
    public interface ImageLoaderListener {
        void onImageLoaded();
    }

    private static String toUri(String pathOrUri) {
        if (pathOrUri == null) {
            return null;
        }
        return pathOrUri.contains("://") ? pathOrUri : "file://" + pathOrUri;
    }

    /** An article photo kept on the device: full size or its miniature. */
    public void loadImage(RoverCashProfile profile, LMBArticlePhoto photo, ImageView view, boolean fullSize) {
        loadImage(profile, photo, view, null, fullSize);
    }

    public void loadImage(RoverCashProfile profile, LMBArticlePhoto photo, ImageView view, ImageLoaderListener listener, boolean fullSize) {
        if (photo == null || view == null) {
            return;
        }
        String path = fullSize ? photo.getFullSizeImgPath() : photo.getMiniSizeImgPath();
        loadImageFromUri(profile, path, view, listener, fullSize);
    }

    /** A picture (file path or URI) into the view; the listener is told once it is shown. */
    public void loadImageFromUri(RoverCashProfile profile, String uri, ImageView view, final ImageLoaderListener listener, boolean fullSize) {
        if (uri == null || view == null) {
            return;
        }
        displayImage(toUri(uri), view, fullSize ? FULL_SIZE_OPTS : LMB_STD_IMAGE_LOADER_OPTS, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
                if (listener != null) {
                    listener.onImageLoaded();
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
                // The view keeps its default picture.
            }
        });
    }

    /** The full size photo, for zooming. */
    public void loadFullSizeImg(LMBArticlePhoto photo, ImageView view) {
        if (photo == null || view == null) {
            return;
        }
        displayImage(toUri(photo.getFullSizeImgPath()), view, FULL_SIZE_OPTS);
    }
}
