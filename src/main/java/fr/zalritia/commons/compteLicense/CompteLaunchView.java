package fr.zalritia.commons.compteLicense;

/**
 * The first page of the onboarding offers to create an account, to log in, to go on with the
 * account in place, or to try the demo; its host gets the choice through OnClickLaunchView.
 */
public class CompteLaunchView {

    public interface OnClickLaunchView {
        void onCreerCompte();

        void onConnection();

        void onPoursuivre();

        void onModeDemo();
    }
}
