package fr.zalritia.core.model.articles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.storage.AppFileStorage;

import java.io.File;
import java.util.HashMap;

/**
 * A photo of an article (articles_photos): its file in the app's image folder (fichier) and where
 * it was downloaded from (url).
 */
public class LMBArticlePhoto extends LMBMetaModel {

    public static final String SQL_TABLE = "articles_photos";
    public static final String PRIMARY = "id_article_photo";
    public static final String ID_ARTICLE = "id_article";
    public static final String URL = "url";
    public static final String FICHIER = "fichier";
    public static final String TYPE_MIME = "type_mime";
    public static final String STATUT = "statut";
    public static final String ORDRE = "ordre";

    /** Prefix of the miniature of a photo file. */
    public static final String MINI_PREFIX = "mini_";

    public LMBArticlePhoto() {
        super();
    }

    public LMBArticlePhoto(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBArticlePhoto(Parcel in) {
        super(in);
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String[] getDBModel() {
        return new String[]{PRIMARY, ID_ARTICLE, URL, FICHIER, TYPE_MIME, STATUT, ORDRE};
    }

    @Override
    public String getEvtModelName() {
        return "article_photo";
    }

    public String getFichier() {
        return getDataAsString(FICHIER);
    }

    /** Path of the photo file in the app's image folder. */
    public String getFullSizeImgPath() {
        String fichier = getFichier();
        if (fichier.startsWith(File.separator)) {
            return fichier;
        }
        return AppFileStorage.getImageDirPath() + File.separator + fichier;
    }

    /** Path of the miniature; the photo itself when there is no miniature. */
    public String getMiniSizeImgPath() {
        File mini = new File(AppFileStorage.getImageDirPath() + File.separator + MINI_PREFIX + new File(getFichier()).getName());
        return mini.exists() ? mini.getPath() : getFullSizeImgPath();
    }

    public Bitmap getFullBitmap() {
        return BitmapFactory.decodeFile(getFullSizeImgPath());
    }

    /** A free path for the index-th new photo taken by the user. */
    public static String generatePath(Context context, int index) {
        File dir = new File(AppFileStorage.getImageDirPath());
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.getPath() + File.separator + "photo_" + System.currentTimeMillis() + "_" + index + ".png";
    }

    /** Removes the photo's row and its files from the device (nothing is sent). */
    public static void localDelete(RoverCashProfile profile, LMBArticlePhoto photo) {
        QueryExecutor.delete(photo);
        new File(photo.getFullSizeImgPath()).delete();
        new File(AppFileStorage.getImageDirPath() + File.separator + MINI_PREFIX + new File(photo.getFichier()).getName()).delete();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LMBArticlePhoto> CREATOR = new Creator<LMBArticlePhoto>() {
        @Override
        public LMBArticlePhoto createFromParcel(Parcel in) {
            return new LMBArticlePhoto(in);
        }

        @Override
        public LMBArticlePhoto[] newArray(int size) {
            return new LMBArticlePhoto[size];
        }
    };
}
