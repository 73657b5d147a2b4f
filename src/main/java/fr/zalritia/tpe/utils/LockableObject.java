/*
 * Turns a callback-style operation into a blocking call. start hands a fresh object to iLocked,
 * blocks the calling thread until some code calls release, then returns the value given there.
 */
package fr.zalritia.tpe.utils;

import android.os.Looper;

import fr.zalritia.tpe.utils.logging.Log_Dev;

public class LockableObject<T> extends LockableTask {

    public interface ILocked<T>{
        void run(LockableObject<T> lockableObject);
    }

    private boolean locked = false;
    private boolean finished = false;

    public T result;

    /**
     * Refused on the main thread: it throws in debug builds, otherwise it logs and returns null.
     */
    public static <T> T start(ILocked<T> iLocked){
        if(Looper.myLooper() == Looper.getMainLooper()){
            if(Utils.isDebug()){
                throw new RuntimeException("Interdit sur le main thread.");
            } else {
                Log_Dev.e(LockableObject.class, "start", "Interdit sur le main thread.");
            }
            return null;
        }
        LockableObject<T> lockableObject = new LockableObject<>();
        iLocked.run(lockableObject);
        boolean mustWait;
        // finished is checked and locked is set under the same lock that release uses. A release
        // that already ran is therefore not waited for, and a release that comes later knows it
        // must unlock.
        synchronized (lockableObject) {
            mustWait = !lockableObject.finished;
            if(mustWait) {
                lockableObject.locked = true;
            }
        }
        if(mustWait) {
            lockableObject.lockAndWait();
        }
        return lockableObject.result;
    }

    public void release(){
        release(null);
    }

    public synchronized void release(T result){
        // Only the first release counts; later results are ignored.
        if(finished){
            return;
        }
        finished = true;
        this.result = result;
        if(locked) {
            super.unlock();
        }
    }
}
