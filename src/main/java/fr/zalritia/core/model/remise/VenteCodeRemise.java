package fr.zalritia.core.model.remise;

public class VenteCodeRemise {
}
