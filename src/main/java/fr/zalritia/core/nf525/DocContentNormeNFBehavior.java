package fr.zalritia.core.nf525;

/**
 * Une ligne de document tracée pour la norme NF : elle donne son type d'opération (vente, retour,
 * info...) et remplit ses données de norme avant l'enregistrement.
 */
public interface DocContentNormeNFBehavior {

    String getTypeOp();

    void initNormeNFDatas();

    String getNorme();
}
