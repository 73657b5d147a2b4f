package fr.zalritia.core.images;

import fr.zalritia.core.model.articles.LMBArticlePhoto;

/**
 * Universal Image Loader's empty listener, plus the notice that a picture added to an article
 * was saved as one of its photos (LMBArticle.addPhoto).
 */
public class SimpleImageLoadingListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
    /** The picture was written and recorded as a photo of the article. */
    public void onPhotoSaved(LMBArticlePhoto photo) {
    }
}
