/*
 * Names the groups that each AMConditionsEnum constant is assigned to through its trigger field.
 */
package fr.zalritia.core.animationMarketing;

public enum AMConditionTrigger {
    contact,
    article,
    montant,
    paiement,
    other,
}
