package fr.zalritia.core.caisse;

import fr.zalritia.core.model.terminalCaisse.TiroirCaisseControle;

/**
 * Contrôle du tiroir fait à la fermeture de la caisse.
 */
public class ControleDeCaisseFermeture extends ControleDeCaisse {

    @Override
    protected TiroirCaisseControle.CaisseControleType getControleType() {
        return TiroirCaisseControle.CaisseControleType.fermeture;
    }
}
