/*
 * Logs through the activity logger when the observed lifecycle reaches ON_START and ON_STOP, which
 * the class treats as the app entering the foreground and the background. It keeps no state, and
 * something else must register it with a lifecycle owner.
 */
package fr.zalritia.commons;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import fr.zalritia.core.logger.Log_Dev;

/**
 * Logique d'identification des changements de premier et second plan de l'application
 */
public class AppLifecycleObserver implements LifecycleObserver {

    public static final String TAG = "fr.zalritia.commons.AppLifecycleObserver";

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onEnterForeground(){
        Log_Dev.activity.i(getClass(), "onEnterForeground", "Application en premier plan");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onEnterBackground(){
        Log_Dev.activity.i(getClass(), "onEnterBackground", "Application en second plan");
    }
}
