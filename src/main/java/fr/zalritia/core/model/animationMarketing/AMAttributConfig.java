package fr.zalritia.core.model.animationMarketing;

public class AMAttributConfig {
}
