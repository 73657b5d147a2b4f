package fr.zalritia.tpe.ingenico;

import org.json.JSONObject;

/**
 * Terminal Ingénico avec l'application Monetico, piloté en PCL comme IngenicoPCL ; son protocole
 * est enregistré sous "MONETICO".
 */
public class MoneticoPCL extends IngenicoPCL {

    public static final String TYPE = "MONETICO";

    protected MoneticoPCL(IngenicoDevice tpe) {
        super(tpe);
    }

    protected MoneticoPCL(IngenicoDevice tpe, JSONObject json) {
        super(tpe, json);
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
