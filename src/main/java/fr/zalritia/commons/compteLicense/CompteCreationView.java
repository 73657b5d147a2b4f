package fr.zalritia.commons.compteLicense;

/**
 * Account creation page of the onboarding: what the user typed (CompteInfos) and how the creation
 * ended (OnCompteValidation).
 */
public class CompteCreationView {

    public interface OnCompteValidation {
        void onReturn();

        void onFailNoConnection(CompteInfos infos);

        void onFailEmailExisting(CompteInfos infos);

        void onCompteCreationSuccessful();
    }

    public static class CompteInfos {
        public final String nom;
        public final String email;
        public final String telephone;

        public CompteInfos(String nom, String email, String telephone) {
            this.nom = nom;
            this.email = email;
            this.telephone = telephone;
        }
    }
}
