package fr.zalritia.core.images;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import fr.zalritia.core.model.articles.LMBArticlePhoto;
import fr.zalritia.core.storage.AppFileStorage;

/**
 * Writes the picture of an article photo in the images folder as PNG (and its miniature when
 * asked), and sets the photo's file name.
 */
public class LMBImageSaver {
    /** Width of the miniatures. */
    public static final int MINI_WIDTH = 200;

    private final LMBArticlePhoto photo;
    private final Bitmap bitmap;
    private final boolean withMini;

    public LMBImageSaver(LMBArticlePhoto photo, Bitmap bitmap, boolean withMini) {
        this.photo = photo;
        this.bitmap = bitmap;
        this.withMini = withMini;
    }

    /** Writes the files now (on the calling thread); whether the picture was written. */
    public boolean executeSync() {
        if (bitmap == null || photo == null) {
            return false;
        }
        File dir = new File(AppFileStorage.getImageDirPath());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        String name = "article_" + photo.getDataAsLong(LMBArticlePhoto.ID_ARTICLE) + "_" + System.currentTimeMillis() + ".png";
        if (!write(bitmap, new File(dir, name))) {
            return false;
        }
        photo.setData(LMBArticlePhoto.FICHIER, name);
        if (withMini) {
            write(BitmapUtils.reduceBitmap(bitmap, MINI_WIDTH), new File(dir, LMBArticlePhoto.MINI_PREFIX + name));
        }
        return true;
    }

    private static boolean write(Bitmap bmp, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
