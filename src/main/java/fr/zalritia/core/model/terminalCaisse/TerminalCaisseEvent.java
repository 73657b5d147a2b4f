package fr.zalritia.core.model.terminalCaisse;

/* SKELETON */
public class TerminalCaisseEvent {
}
