package fr.zalritia.core.caisse;

import fr.zalritia.core.model.terminalCaisse.TiroirCaisseControle;

/**
 * Contrôle du tiroir fait à l'ouverture de la caisse.
 */
public class ControleDeCaisseOuverture extends ControleDeCaisse {

    @Override
    protected TiroirCaisseControle.CaisseControleType getControleType() {
        return TiroirCaisseControle.CaisseControleType.ouverture;
    }
}
