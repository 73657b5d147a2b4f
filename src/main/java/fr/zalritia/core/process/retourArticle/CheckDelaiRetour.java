package fr.zalritia.core.process.retourArticle;

import fr.zalritia.core.model.document.LMBVente;

import java.util.Date;

/**
 * Vérifie si la vente source d'un retour a dépassé le délai de retour.
 */
class CheckDelaiRetour {

    interface ICheckDelaiRetour {
        void onSuccess(boolean isHorsDelai, Date dateExpiration);
    }

    static void start(LMBVente venteSource, ICheckDelaiRetour listener) {
        Date expiration = RetourUtils.getDateExpiration(venteSource);
        listener.onSuccess(RetourUtils.isHorsDelai(expiration), expiration);
    }
}
