/*
 * An activity that shows one image and lets the user pan it with one finger and pinch-zoom it with
 * two. onCreate sizes the container, loads the image from the first extra present in a fixed order
 * and attaches onTouch. onTouch drives a NONE/DRAG/ZOOM state machine over the shared matrix,
 * savedMatrix, start, mid and oldDist fields. OnImageClickedListener opens it with a photo or a
 * file path.
 */
package fr.zalritia.commons.graphics.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.RCActivity;
import fr.zalritia.core.images.LMBImageLoader;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticlePhoto;
import fr.zalritia.core.utils.DisplayUtils;

import org.apache.commons.lang3.StringUtils;

public class ZoomInZoomOut extends RCActivity implements View.OnTouchListener {

    /**
     * Intent extra keys read in onCreate. When several are present, ARTICLE_PHOTO wins over
     * BYTE_ARRAY_IMAGE, which wins over PATH_TO_IMAGE.
     */
    public static final String PATH_TO_IMAGE = "path_to_image";
    public static final String BYTE_ARRAY_IMAGE = "bytearray_image";
    public static final String ARTICLE_PHOTO = "article_photo";


    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;

    // Remember some things for zooming
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;


    /**
     * matrix is what gets drawn, while savedMatrix is the snapshot taken at gesture start. Each
     * move rebuilds matrix from savedMatrix so that offsets and scales do not compound event after
     * event.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popup_image_viewer);
        View ins = findViewById(R.id.popup_ins);
        // The container takes 95% of the screen in dp before conversion to pixels; for example, an
        // 800 dp tall screen gives 760 dp.
        float insHeightDp = (float) (getResources().getConfiguration().screenHeightDp * 0.95);
        float insWidthDp = (float) (getResources().getConfiguration().screenWidthDp * 0.95);
        ins.getLayoutParams().height = (int) DisplayUtils.convertDpToPixel(insHeightDp, this);
        ins.getLayoutParams().width = (int) DisplayUtils.convertDpToPixel(insWidthDp, this);

        ImageView image = (ImageView) findViewById(R.id.image);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            byte[] byteArray = extras.getByteArray(BYTE_ARRAY_IMAGE);
            String imagePath = extras.getString(PATH_TO_IMAGE);
            LMBArticlePhoto photoArticle = extras.getParcelable(ARTICLE_PHOTO);
            if(photoArticle != null){
                LMBImageLoader.getInstance().loadFullSizeImg(photoArticle, image);
            }
            else if(byteArray!=null){
                try{
                    // A bitmap too large to decode only logs a warning and leaves the image empty
                    // instead of ending the activity.
                    image.setImageBitmap(BitmapFactory.decodeByteArray(byteArray,0,byteArray.length));
                }catch (OutOfMemoryError e){
                    Log_Dev.general.w(ZoomInZoomOut.class, "onCreate", e.getMessage());
                }
            }else if (imagePath != null) {
                if(!imagePath.contains("file://")) imagePath = "file://" + imagePath;
                LMBImageLoader.getInstance().displayImage(imagePath, image);
            }
        }

        View back = findViewById(R.id.back);
        // Keeps the back button drawn above the image, which can grow over it when zoomed.
        back.bringToFront();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        image.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        // Switching to MATRIX on touch, and copying getImageMatrix on ACTION_DOWN, lets the first
        // gesture start from the image's current on-screen placement.
        view.setScaleType(ImageView.ScaleType.MATRIX);
        float scale;

        // handle touch events here
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                matrix.set(view.getImageMatrix());
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);

                // Fingers closer than 5 px are ignored, which keeps oldDist away from zero since
                // it later divides newDist.
                if (oldDist > 5f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_UP:
                mode = NONE;
                break;
            // Lifting either finger ends the gesture, and the remaining finger does not drag again
            // until a fresh ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                } else if (mode == ZOOM) {
                    float newDist = spacing(event);
                    if (newDist > 5f) {
                        matrix.set(savedMatrix);
                        // The scale is relative to the pinch start; for example, fingers 100 px
                        // apart spreading to 150 px give 1.5 around the midpoint.
                        scale = newDist / oldDist;
                        matrix.postScale(scale, scale, mid.x, mid.y);
                    }
                }
                break;
        }
        view.setImageMatrix(matrix);
        // Returning true consumes the events, so the view keeps receiving the moves and ups of
        // this gesture.
        return true;
    }
    /**
     * Distance between the first two pointers; for example, (0,0) and (30,40) give 50.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt((x * x) + (y * y));
    }
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    protected boolean executeOnBackPressed() {
        finish();
        return true;
    }

    public static class OnImageClickedListener implements View.OnClickListener {
        private LMBArticlePhoto photo;
        private Activity activity;
        private String pathPhoto;

        public OnImageClickedListener(Activity activity, LMBArticlePhoto articlePhoto){
            this.activity = activity;
            photo = articlePhoto;
        }

        public OnImageClickedListener(Activity activity, String pathPhoto){
            this.activity = activity;
            this.pathPhoto = pathPhoto;
        }

        @Override
        public void onClick(View v) {
            Intent i = new Intent(activity, ZoomInZoomOut.class);
            Bundle params = new Bundle();
            // A photo takes priority over a path. With a blank path, no image extra is set and the
            // viewer opens empty.
            if(photo != null){
                i.putExtra(ZoomInZoomOut.ARTICLE_PHOTO, photo);
            }
            else if(StringUtils.isNotBlank(pathPhoto))
            i.putExtra(ZoomInZoomOut.PATH_TO_IMAGE, pathPhoto);
            i.putExtras(params);
            this.activity.startActivityForResult(i, 0);
        }
    }

}
