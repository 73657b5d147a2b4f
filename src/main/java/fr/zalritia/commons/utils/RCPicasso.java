/*
 * Wraps Picasso image loading behind an abstract loader, so callers build requests through
 * RCRequestCreator and touch no Picasso type other than MemoryPolicy. get lazily creates one
 * RealPicasso. Its creators forward each option to a Picasso RequestCreator and post plain into
 * calls to the main looper one at a time per creator. FakePicasso returns creators that ignore
 * every call. The display helpers start a background thread that builds a fitted, centered-inside
 * request and passes it to into.
 */
package fr.zalritia.commons.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import fr.zalritia.core.model.articles.LMBArticlePhoto;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Redirection de Picasso
 */
public abstract class RCPicasso {

    /**
     * Holds the shared loader; it is set only by get in this class.
     */
    private static RCPicasso INSTANCE;
    public static RCPicasso get(){
        if(INSTANCE == null){
            INSTANCE = new RealPicasso();
        }
        return INSTANCE;
    }

    public void display(final LMBArticlePhoto articlePhoto, final ImageView photo){
        new Thread(new Runnable() {
            @Override
            public void run() {
                load("file://"+articlePhoto.getMiniSizeImgPath()).fit().centerInside().into(photo);
            }
        }).start();
    }

    /**
     * Same as the photo variant, but loads an Android resource id instead of a file.
     */
    public void display(final int ressource, final ImageView photo){
        new Thread(new Runnable() {
            @Override
            public void run() {
                load(ressource).fit().centerInside().into(photo);
            }
        }).start();
    }

    public abstract RCRequestCreator load(int img);
    public abstract RCRequestCreator load(File file);
    public abstract RCRequestCreator load(String path);


    public static class RealPicasso extends RCPicasso{
        @Override
        public RCRequestCreator load(String path) {
            return new RealRequestCreator(Picasso.get().load(path));
        }

        @Override
        public RCRequestCreator load(int img) {
            return new RealRequestCreator(Picasso.get().load(img));
        }

        @Override
        public RCRequestCreator load(File file) {
            return new RealRequestCreator(Picasso.get().load(file));
        }

        /**
         * Forwards each option straight to the wrapped Picasso RequestCreator and returns this, so
         * calls can be chained. Each load creates a new instance, so its queue is per request.
         */
        public static class RealRequestCreator extends RCRequestCreator{

            private RequestCreator requestCreator;

            public RealRequestCreator(RequestCreator requestCreator){
                this.requestCreator = requestCreator;
            }

            /**
             * Holds into tasks waiting while a task is pending on the main looper. It is drained
             * in order, one task per main-looper post.
             */
            private List<Runnable> queue = new ArrayList<>();
            /**
             * True from the moment a task is posted until a run finds the queue empty.
             */
            boolean loading = false;

            @Override
            public RCRequestCreator fit() {
                requestCreator.fit();
                return this;
            }

            @Override
            public RCRequestCreator centerCrop() {
                requestCreator.centerCrop();
                return this;
            }

            @Override
            public RCRequestCreator centerInside() {
                requestCreator.centerInside();
                return this;
            }

            @Override
            public RCRequestCreator placeholder(int img) {
                requestCreator.placeholder(img);
                return this;
            }

            @Override
            public RCRequestCreator error(int errorImg) {
                requestCreator.error(errorImg);
                return this;
            }

            @Override
            public RCRequestCreator memoryPolicy(MemoryPolicy policy) {
                requestCreator.memoryPolicy(policy);
                return this;
            }

            /**
             * Same effect as memoryPolicy(MemoryPolicy.NO_CACHE).
             */
            @Override
            public RCRequestCreator noCache() {
               requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE);
                return this;
            }

            /**
             * The target load is posted to the main looper because Picasso's into must run on the
             * main thread. Example: three calls on one creator. The first sets loading and posts
             * its task, and the next two are queued. Each run calls Picasso, then posts the next
             * queued task. The third run finds the queue empty and resets loading to false.
             */
            @Override
            public synchronized void into(final ImageView target) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        requestCreator.into(target);
                        // Posting the next task, instead of running it inline, gives each queued
                        // load its own main-looper message.
                        if(!queue.isEmpty()){
                            doAsynch(queue.remove(0));
                        }else{
                            loading = false;
                        }
                    }
                };
                if(!loading){
                    loading = true;
                    doAsynch(task);
                }else{
                    queue.add(task);
                }

            }

            /**
             * A new Handler is bound to the main looper on each call, so this works from any
             * calling thread.
             */
            private void doAsynch(Runnable runnable){
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(runnable);
            }

            /**
             * Unlike the plain into, this calls Picasso directly on the caller's thread and skips
             * the queue. The adapter only relays Picasso's success and error to the
             * RCPicassoCallback.
             */
            @Override
            public synchronized void into(ImageView view, final RCPicassoCallback callback) {
                requestCreator.into(view, new Callback() {
                        @Override
                        public void onSuccess() {
                            callback.onSuccess();
                        }

                        @Override
                        public void onError(Exception e) {
                            callback.onError(e);
                        }
                    });
            }
        }
    }

    /**
     * Keeps callers free of Picasso's Callback type; it receives the exception Picasso reports on
     * failure.
     */
    public abstract static class RCPicassoCallback {
        public abstract void onSuccess();
        public abstract void onError(Exception e);
    }

    /**
     * Chainable request options: every builder method returns a creator, and either into overload
     * ends the chain.
     */
    public static abstract class RCRequestCreator {
        public abstract RCRequestCreator fit();
        public abstract RCRequestCreator centerCrop();
        public abstract RCRequestCreator centerInside();
        public abstract RCRequestCreator placeholder(int placeholderResId);
        public abstract RCRequestCreator error(int errorResId);
        public abstract RCRequestCreator memoryPolicy(MemoryPolicy policy);
        public abstract RCRequestCreator noCache();
        public abstract void into(ImageView target);
        public abstract void into(ImageView target, RCPicassoCallback callback);
    }


    /**
     * A loader whose requests do nothing, so no image is ever set or fetched.
     */
    public static class FakePicasso extends RCPicasso{

        @Override
        public RCRequestCreator load(String path) {
            return new FakeRequestCreator();
        }

        @Override
        public RCRequestCreator load(int img) {
            return new FakeRequestCreator();
        }

        @Override
        public RCRequestCreator load(File file) {
            return new FakeRequestCreator();
        }

        /**
         * Returns itself from every option so that chains still compile and run.
         */
        public static class FakeRequestCreator extends RCRequestCreator{
            @Override
            public RCRequestCreator fit() {
                return this;
            }

            @Override
            public RCRequestCreator centerCrop() {
                return this;
            }

            @Override
            public RCRequestCreator centerInside() {
                return this;
            }

            @Override
            public RCRequestCreator placeholder(int placeholderResId) {
                return this;
            }

            @Override
            public RCRequestCreator error(int errorResId) {
                return this;
            }

            @Override
            public RCRequestCreator memoryPolicy(MemoryPolicy policy) {
                return this;
            }

            @Override
            public RCRequestCreator noCache() {
                return this;
            }

            /**
             * Neither overload touches the view or calls the callback, so callers waiting on
             * onSuccess or onError are never notified.
             */
            @Override
            public void into(ImageView target) {
            }

            @Override
            public void into(ImageView target, RCPicassoCallback callback) {
            }
        }
    }
}
