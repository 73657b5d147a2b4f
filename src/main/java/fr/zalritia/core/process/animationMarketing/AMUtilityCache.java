package fr.zalritia.core.process.animationMarketing;

public class AMUtilityCache {
}
