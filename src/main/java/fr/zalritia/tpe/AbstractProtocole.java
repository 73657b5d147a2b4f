/*
 * Base for payment-terminal protocols: subclasses start configuration and transactions through a
 * TpeHandler. toJSON records the concrete class's simple name under the "ref" key, and fromJSON is
 * an empty hook that subclasses override to read their own fields.
 */
package fr.zalritia.tpe;

import android.app.Activity;

import fr.zalritia.tpe.utils.Utils;

import org.json.JSONObject;

public abstract class AbstractProtocole {

    public static String REF = "ref";

    public abstract void startConfiguration(TpeHandler tpeHandler, String activityName);

    public abstract void startTransaction(TpeHandler tpeHandler, Activity context, PayCodes.PaymentOperation payOp, long montant, Currency currency, String ticketNbr, String reference, PaymentDevice.Extra[] extras);

    public JSONObject toJSON(){
        JSONObject o = new JSONObject();
        Utils.JSONUtils.put(o, REF, getClass().getSimpleName());
        return o;
    }

    public void fromJSON(JSONObject o){
        //ici pour override
    }

}
