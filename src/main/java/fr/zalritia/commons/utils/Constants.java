/*
 * Holds one shared string constant, GO_TO_ACCUEIL.
 */
package fr.zalritia.commons.utils;

public class Constants {
    public static final String GO_TO_ACCUEIL = "go_to_accueil";
}
