/*
 * Drives the customer-facing secondary screen for devices that AfficheurManager treats as
 * low-performance. start creates the presentation holder, guarded by the static hasInstance flag,
 * and sendMessage shows the basket, the end-of-sale view or an empty screen. The presentation is
 * rebuilt whenever the calling activity's local class name differs from the one remembered in
 * static lastActivity, and onResume clears that name to force a rebuild. When the host is an
 * RCFragmentActivity, each presentation it builds is dismissed once that host reports a fragment
 * stop.
 */
package fr.zalritia.commons.afficheur;

import android.app.Activity;

import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.core.config.variable.datas.ConfigAPK;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.Utils;
import fr.zalritia.core.utils.activity.ActivityListener;

public class AfficheurSunmi extends AfficheurV2 {

    /**
     * Tri-state and shared by every instance: null means start never ran, false means it ran but
     * found no licence or no display, and true means the presentation holder exists.
     */
    private static Boolean hasInstance = null;
    private static String lastActivity = "";

    @Override
    public void start(Activity activity) {

        Log_Dev.afficheur_screen.d(AfficheurSunmi.class, "start", "START instance : " + hasInstance);

        // Only a true flag short-circuits, so after a false result the licence and display checks
        // repeat on every call and a display found later is still picked up.
        if(hasInstance != null && hasInstance)
            return;

        // Set before the checks so that a refusal leaves false rather than null.
        hasInstance = false;
        RoverCashProfile active = ProfileHolder.getActive();
        // The screen is allowed when the customer-display feature is on, or when the active
        // profile is a demo; a null profile counts as not demo.
        if ( Fonctionnalites.materiel.afficheurClient.get()
            || (active != null && active.isDemo())) {
            if(getDisplay(activity) != null){
                afficheurPresentation = new AfficheurPresentationSunmi();
                hasInstance = true;
            } else{
                Log_Dev.afficheur_screen.d(AfficheurSunmi.class ,"init", "No display was found");
            }
        } else{
            Log_Dev.afficheur_screen.d(AfficheurSunmi.class ,"init","Afficheur client impossible dans cette licence ou désactivé dans le BO");
        }
    }

    @Override
    public void onResume() {
        // An empty name never equals a class name, so the next sendMessage rebuilds the
        // presentation even for the same activity.
        lastActivity = "";
    }

    @Override
    public void sendMessage(Activity activity, AfficheurScreen screen) {

        // Called on every message; once hasInstance is true it returns immediately.
        start(activity);

        if(hasInstance){
            // A new activity class rebuilds the presentation, while repeated calls from the same
            // class reuse the existing one.
            if(!lastActivity.equals(activity.getLocalClassName())){
                lastActivity = activity.getLocalClassName();
                afficheurPresentation.setActivity(activity);
            }
            try {
                // When the display is disabled in config, the presentation still exists but is
                // told to show nothing.
                if (ConfigAPK.useAfficheur()) {
                    switch (screen) {
                        case PANIER:
                            afficheurPresentation.getPresentation().showPanier();
                            break;
                        case FIN_VENTE:
                            afficheurPresentation.getPresentation().showFinVente();
                            break;
                    }
                } else {
                    afficheurPresentation.getPresentation().showNothing();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log_Dev.afficheur_screen.e(AfficheurSunmi.class ,"error on sendMessage", e.getMessage());
            }
        }
    }

    private class AfficheurPresentationSunmi extends AfficheurPresentation{

        @Override
        public void setActivity(Activity activity){
            try {
                //create instance of Presentation
                presentation = new MyPresentation(
                    activity
                    ,AfficheurV2.getDisplay(activity)
                    ,activity.getLocalClassName()
                );

                // Neither the back key nor touches outside can close the customer screen.
                presentation.setCancelable(false);
                presentation.setCanceledOnTouchOutside(false);
                //display the content
                presentation.show();
                Log_Dev.afficheur_screen.d(AfficheurSunmi.class ,"setActivity", "show " + activity.getLocalClassName());

                if(activity instanceof RCFragmentActivity){
                    // The listener dismisses this captured instance, so a later rebuild of the
                    // field does not change which dialog it closes; the null check on the field
                    // only skips dismissal when the field has been cleared.
                    final MyPresentation finalPresentation = presentation;
                    ActivityListener activityListener = new ActivityListener();
                    activityListener.setOnStopListener(new ActivityListener.OnStopListener() {
                        @Override
                        public void onFragmentStop() {
                            // Removes itself first so the dismissal runs for one stop only.
                            activityListener.removeOnStopListener(this);
                            if (presentation != null) {
                                try {
                                    finalPresentation.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log_Dev.afficheur_screen.e(AfficheurSunmi.class ,"error on dismiss", e.getMessage());
                                }
                            }
                        }
                    });
                    ((RCFragmentActivity) activity).addActivityListener(activityListener);
                }

            }catch (Exception e){
                e.printStackTrace();
                Log_Dev.afficheur_screen.e(AfficheurSunmi.class ,"error on show", e.getMessage());
            }
            // Runs after every attempt, whether the show succeeded or threw.
            Utils.logRamUsed(activity, Log_Dev.afficheur_screen);
        }
    }
}
