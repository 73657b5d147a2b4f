/*
 * Forwards every log call to one ILog_Dev instance, which init can replace. The default instance
 * writes to Android Log with the tag TPE, formatting each message as SimpleClassName.method : msg,
 * and reports info and debug as enabled. The boolean i() and d() let callers skip building a
 * message when that level is off.
 */
package fr.zalritia.tpe.utils.logging;

import android.util.Log;

/**
 * Journal technique des terminaux. Les messages vont au logger donné par l'application
 * (RCTpe.init), et à la console Android tant qu'aucun n'est donné.
 */
public class Log_Dev {

    private static final String TAG = "TPE";

    private static ILog_Dev instance = new ILog_Dev() {
        @Override
        public void e(Class classzz, String method, String msg) {
            Log.e(TAG, classzz.getSimpleName() + "." + method + " : " + msg);
        }

        @Override
        public void w(Class classzz, String method, String msg) {
            Log.w(TAG, classzz.getSimpleName() + "." + method + " : " + msg);
        }

        @Override
        public boolean i() {
            return true;
        }

        @Override
        public void i(Class classzz, String method, String msg) {
            Log.i(TAG, classzz.getSimpleName() + "." + method + " : " + msg);
        }

        @Override
        public boolean d() {
            return true;
        }

        @Override
        public void d(Class classzz, String method, String msg) {
            Log.d(TAG, classzz.getSimpleName() + "." + method + " : " + msg);
        }
    };

    /**
     * A null argument keeps the current logger, so instance is never null.
     */
    public static void init(ILog_Dev logInterface) {
        if (logInterface != null) instance = logInterface;
    }

    public static ILog_Dev getInstance() {
        return instance;
    }

    public static void e(Class classzz, String method, String msg) {
        instance.e(classzz, method, msg);
    }

    /**
     * Overloads without a message pass an empty string, so the default logger writes a line ending
     * in " : ".
     */
    public static void e(Class classzz, String method) {
        instance.e(classzz, method, "");
    }

    public static void w(Class classzz, String method, String msg) {
        instance.w(classzz, method, msg);
    }

    public static void w(Class classzz, String method) {
        instance.w(classzz, method, "");
    }

    public static boolean i() {
        return instance.i();
    }

    public static void i(Class classzz, String method, String msg) {
        instance.i(classzz, method, msg);
    }

    /**
     * Object arrays are printed element by element with Arrays.toString. Any other value, null
     * included, goes through String.valueOf, so a primitive array prints as its type and hash.
     */
    public static void i(Class classzz, String method, Object value) {
        instance.i(classzz, method, value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : String.valueOf(value));
    }

    public static void i(Class classzz, String method) {
        instance.i(classzz, method, "");
    }

    public static boolean d() {
        return instance.d();
    }

    public static void d(Class classzz, String method, String msg) {
        instance.d(classzz, method, msg);
    }

    /**
     * i() and d() answer whether that level is wanted, before the matching logging method is
     * called.
     */
    public interface ILog_Dev {
        void e(Class classzz, String method, String msg);

        void w(Class classzz, String method, String msg);

        boolean i();

        void i(Class classzz, String method, String msg);

        boolean d();

        void d(Class classzz, String method, String msg);
    }
}
