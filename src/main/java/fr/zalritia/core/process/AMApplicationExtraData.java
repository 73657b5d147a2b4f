package fr.zalritia.core.process;

public class AMApplicationExtraData {
}
