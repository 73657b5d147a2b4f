package fr.zalritia.commons.activities.encaissement;

import fr.zalritia.tpe.CardType;

/**
 * A card type offered in the payment-mode grid, with the label the payment mode gives it.
 */
public class CardTypeLibelle {

    private final CardType cardType;
    private final String libelle;

    public CardTypeLibelle(CardType cardType, String libelle) {
        this.cardType = cardType;
        this.libelle = libelle;
    }

    public CardType getCardType() {
        return cardType;
    }

    public String getLibelle() {
        return libelle;
    }
}
