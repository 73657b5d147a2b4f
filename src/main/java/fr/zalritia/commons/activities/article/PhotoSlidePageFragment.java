/*
 * Shows one photo as a single page of a photo slider. create stores the total, the page number and
 * the photo URI as fragment arguments, and onCreate reads them back, so they survive when the
 * framework re-creates the fragment. onCreateView inflates the photo layout, hides its thumbnail
 * strip and loads the URI into the main image for the active profile. Once the image has loaded,
 * tapping it opens a zoom view.
 */
package fr.zalritia.commons.activities.article;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.ZoomInZoomOut;
import fr.zalritia.core.images.LMBImageLoader;
import fr.zalritia.core.profile.ProfileHolder;

import org.apache.commons.lang3.StringUtils;

public class PhotoSlidePageFragment extends Fragment {

    public static final String PAGE_TOTAL = "page_total";
    public static final String NUM_PAGE = "num_page";
    public static final String URI = "uri";
    public static final String PHOTO = "photo";
    public static final String EDITION = "edition";

    private int pageTotal;
    private int pageNumber;
    private String uriPhoto;

    /**
     * Used instead of a constructor because the framework re-creates fragments through the
     * no-argument constructor and only the arguments bundle is restored.
     */
    public static PhotoSlidePageFragment create(int nbTotal, int pageNumber, String uriPhoto) {
        PhotoSlidePageFragment fragment = new PhotoSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(PAGE_TOTAL, nbTotal);
        args.putInt(NUM_PAGE, pageNumber);
        args.putString(URI, uriPhoto);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pageTotal = getArguments().getInt(PAGE_TOTAL);
        pageNumber = getArguments().getInt(NUM_PAGE);
        uriPhoto = getArguments().getString(URI);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fiche_article_activity_photos, container, false);
        ImageView img1 = (ImageView) rootView.findViewById(R.id.noImage1);
        // Each page shows a single photo, so the small-photo strip of the shared layout is hidden.
        rootView.findViewById(R.id.scrollview_petites_photos).setVisibility(View.GONE);

        getImg(img1);

        return rootView;
    }

    private void getImg(final ImageView img1) {
        // A null or blank URI skips loading, and the image keeps whatever the layout sets.
        if(!StringUtils.isBlank(uriPhoto) && img1 != null){
            LMBImageLoader.getInstance().loadImageFromUri(ProfileHolder.getInstance().getActiveProfile(), uriPhoto, img1, new LMBImageLoader.ImageLoaderListener() {
                @Override
                public void onImageLoaded() {
                    // Zoom on tap is enabled only after a successful load, so tapping an image
                    // that has not loaded does nothing.
                    img1.setOnClickListener(new ZoomInZoomOut.OnImageClickedListener(getActivity(), uriPhoto));
                }
            }, false);
        }
    }
}
