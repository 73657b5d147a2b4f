package fr.zalritia.core.reglementations;

public class ReglementationFR {
}
