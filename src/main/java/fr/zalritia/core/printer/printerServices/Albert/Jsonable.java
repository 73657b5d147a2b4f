package fr.zalritia.core.printer.printerServices.Albert;

/**
 * Objet qui se decrit en JSON.
 */
public interface Jsonable {

    String toJson();
}
