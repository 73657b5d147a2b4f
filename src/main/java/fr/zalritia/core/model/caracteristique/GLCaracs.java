/*
 * Maps each constant of two enums to a numeric string code. A static get looks the code up by
 * constant name and returns an empty string instead of throwing when no constant matches.
 */
package fr.zalritia.core.model.caracteristique;

public class GLCaracs {

    public enum RMS_statutMarchandise {
        CONDITION( "1"),
        FERME( "2"),
        COMMISSION( "3"),
        CONCESSION( "4");

        String value;
        RMS_statutMarchandise(String value) {
            this.value = value;
        }

        /**
         * Lookup goes through valueOf, so the name must match exactly: get("FERME") returns "2",
         * but get("ferme") returns "".
         */
        public static String get(String enumToStr){
            try {
                return valueOf(enumToStr).value;
            } catch (IllegalArgumentException exception){
                return "";
            }
        }
    }

    public enum Escomptabilite {
        DISCOUNTABLE( "1"),
        BLUE_POINT( "2"),
        RED_POINT( "3");

        String value;
        Escomptabilite(String value) {
            this.value = value;
        }

        public static String get(String enumToStr){
            try {
                return valueOf(enumToStr).value;
            } catch (IllegalArgumentException exception){
                return "";
            }
        }
    }


}
