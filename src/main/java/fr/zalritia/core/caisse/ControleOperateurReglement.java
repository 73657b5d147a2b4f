package fr.zalritia.core.caisse;

/**
 * Contrôle des règlements d'un opérateur (chèques cadeaux, titres...) ; l'écran d'opérations de
 * caisse l'importe, aucun membre n'y est appelé.
 */
public class ControleOperateurReglement {
}
