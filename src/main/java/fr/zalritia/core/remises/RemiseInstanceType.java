package fr.zalritia.core.remises;

/**
 * Niveaux auxquels une remise s'applique, dans l'ordre où RemisesInstanceObject les applique.
 * lib est la clé JSON des remises du niveau ; manageQte dit si le montant est unitaire (la
 * quantité de la ligne s'y applique ensuite).
 */
public enum RemiseInstanceType {
    unitaire("remises_unitaire", true),
    ligne("remises_ligne", false),
    multilignes("remises_multilignes", false),
    globale("remises_globale", false);

    public final String lib;
    public final boolean manageQte;

    RemiseInstanceType(String lib, boolean manageQte) {
        this.lib = lib;
        this.manageQte = manageQte;
    }
}
