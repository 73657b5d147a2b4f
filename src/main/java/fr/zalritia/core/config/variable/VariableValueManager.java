/*
 * Returns fixed defaults: NF management on, counter sale type, and a VAT rate of 20.
 */
package fr.zalritia.core.config.variable;

public class VariableValueManager {
    public boolean manageNF(){
        return true;
    }

    public String getDefaultVenteType(){
        return "vente_comptoir";
    }

    public float getDefautTvaValue(){return 20;}
}
