/*
 * Holds one lazily created manager that picks a customer-display implementation when init is
 * called and forwards basket and end-of-sale screens to it. Until init has run, every forwarding
 * method does nothing because the display field stays null.
 */
package fr.zalritia.commons.afficheur;

import android.app.Activity;

import fr.zalritia.core.peripherique.PeripheriquesDeviceInitialisor;

public class AfficheurManager {

    private static AfficheurManager INSTANCE;
    private AfficheurV2 afficheur = null;

    public static AfficheurManager getINSTANCE(){
        if(INSTANCE == null){
            INSTANCE = new AfficheurManager();
        }
        return INSTANCE;
    }

    /**
     * Static and independent of init, so callers can test for a display before any implementation
     * is chosen.
     */
    public static boolean hasAfficheur(){
        return PeripheriquesDeviceInitialisor.isSunmi() || PeripheriquesDeviceInitialisor.isPAX() || PeripheriquesDeviceInitialisor.isRockchip();
    }

    public void init(){
        // Low-performance devices get the Sunmi subclass, which builds its own presentation per
        // activity; all other devices get the base AfficheurV2.
        if(PeripheriquesDeviceInitialisor.lowPerformances()){
            this.afficheur = new AfficheurSunmi();
        } else{
            this.afficheur = new AfficheurV2();
        }
    }

    public void AfficherPanier(Activity activity){
        AfficherPanier(activity, false);
    }

    public void AfficherPanier(Activity activity, boolean onResume) {
        if (this.afficheur != null){
            // With onResume true the implementation resets first; the Sunmi one clears its
            // remembered activity, so the next draw rebuilds its presentation.
            if (onResume)
                this.afficheur.onResume();
            this.afficheur.AfficherPanier(activity);
        }
    }

    public void AfficherFinVente(Activity activity){
        if (this.afficheur != null)
            this.afficheur.AfficherFinVente(activity);
    }

    public void disconnect(){
        if(this.afficheur != null)
            this.afficheur.disconnect();
    }
}
