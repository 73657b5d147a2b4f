/*
 * Turns a GIF stream into a frame animation scaled to a given height, and plays it by posting
 * frame changes on a Handler instead of using the base class's own playback. prepareAnim decodes
 * through Utils.ThreadUtils away from the caller and delivers the built drawable to Listener.ready
 * on the main looper. Once started, a Runnable that re-posts itself advances mCurrentIndex, waits
 * for that frame's duration and reports each new frame to the listeners. stop cancels that loop
 * and recycles the frame bitmaps.
 */
package fr.zalritia.tpe.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.tpe.utils.Utils;

import java.io.InputStream;

public class AnimatedGifDrawable extends AnimationDrawable {

    public interface Listener{
        void ready(AnimatedGifDrawable drawable);
        void update(Drawable drawable);
    }

    public interface UpdateListener{
        void update();
    }

    UpdateListener mListener;

    private int mCurrentIndex = 0;
    Listener listener;
    private Handler mFrameHandler;

    public AnimatedGifDrawable(InputStream is, int targetH, Listener listener) {
        this.listener = listener;
        GifDecoder gifDecoder = new GifDecoder();
        gifDecoder.read(is);
        int n = gifDecoder.getFrameCount();
        for (int i = 0; i < n; i++) {
            Bitmap frame = gifDecoder.getFrame(i);
            BitmapDrawable drawable = new BitmapDrawable(frame);
            // Width keeps the frame's aspect ratio: a 200x100 frame with targetH 50 gives coef 2.0
            // and width 100.
            float coef = (float)frame.getWidth()/(float)frame.getHeight();
            int width = (int)(coef * targetH);
            drawable.setBounds(0, 0, width, targetH);
            int t = gifDecoder.getDelay(i);  // display duration of frame in milliseconds
            addFrame(drawable, t);
            // The drawable's own bounds come from the first frame only.
            if(i == 0){
                setBounds(0, 0, width, targetH);
            }
        }
    }

    public static void prepareAnim(InputStream is, int targetH, Listener listener){
        new PrepareAnimAsync(is, targetH, listener).start();
    }

    public void start() {
        // Handler() binds to the calling thread's Looper, so start must run on a thread that has
        // one.
        final Handler mHandler = new Handler();
        mFrameHandler = mHandler;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    nextFrame();
                    // A later start or stop replaces or clears mFrameHandler, which ends this loop
                    // at its next tick so that two loops never run at once.
                    if (mFrameHandler == mHandler) {
                        mHandler.postDelayed(this, getFrameDuration());
                    }
                } catch (Exception e){
                }
            }
        });
    }


    public void stop() {
        super.stop();
        if (mFrameHandler != null) {
            mFrameHandler.removeCallbacksAndMessages(null);
            mFrameHandler = null;
        }
        // Recycling frees each frame's pixels, so the frames cannot be drawn again after stop.
        for(int i=0;i<getNumberOfFrames(); i++){
            Drawable d = getFrame(i);
            if(d instanceof BitmapDrawable) {
                ((BitmapDrawable) d).getBitmap().recycle();
            }
            d.setCallback(null);
        }
        setCallback(null);
    }

    public void nextFrame(){
        // The index advances before notifying. From a fresh drawable with 3 frames, the ticks show
        // frame 1, then 2, then 0. With no frames the modulo throws ArithmeticException.
        mCurrentIndex = (mCurrentIndex + 1)%getNumberOfFrames();
        if(listener != null) {
            listener.update(getDrawable());
        }
        if(null != mListener){
            mListener.update();
        }
    }

    /**
     * Duration of the frame now shown, which start uses as the delay before the next advance.
     */
    public int getFrameDuration(){
        return getDuration(mCurrentIndex);
    }

    public Drawable getDrawable(){
        return getFrame(mCurrentIndex);
    }



    private static class PrepareAnimAsync{

        private InputStream source;
        /**
         * Used as targetH, the height that every frame is scaled to.
         */
        private int maxSize;
        private Listener listener;

        private PrepareAnimAsync(InputStream source, int maxSize, Listener listener) {
            this.source = source;
            this.maxSize = maxSize;
            this.listener = listener;
        }

        private void start(){
            Utils.ThreadUtils.createAndStart(AnimatedGifDrawable.class, "start", new Runnable() {
                @Override
                public void run() {
                    final AnimatedGifDrawable gif = new AnimatedGifDrawable(source, maxSize, listener);

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.ready(gif);
                        }
                    });

                }
            });
        }
    }

}
