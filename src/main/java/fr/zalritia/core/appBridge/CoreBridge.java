/*
 * Abstract source of the application code, implemented by the app and reached through CoreInjector
 * via getInstance.
 */
package fr.zalritia.core.appBridge;

import fr.zalritia.core.CoreInjector;

public abstract class CoreBridge {

    public static CoreBridge getInstance(){
        return CoreInjector.get().getCoreBridge();
    }

    public abstract String getCodeApplication();

}
