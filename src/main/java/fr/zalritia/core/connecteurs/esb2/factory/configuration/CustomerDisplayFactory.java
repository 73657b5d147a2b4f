/*
 * Handles customer display configuration messages. update builds a model from the message fields.
 * When a display with the same uuid is already stored, it carries over that display's bt_name and
 * version_afficheur, with the label also taken from the old bt_name, and returns an
 * insert-or-update result. delete returns an OTHER result with no model; the callback attached to
 * it does the work. That callback detaches the device when it is the current display and then
 * deletes the stored row by uuid.
 */
package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import android.database.DatabaseUtils;

import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.afficheurClient.CustomerDisplayModel;
import fr.zalritia.core.printer.displayer.LineDisplayerCallback;
import fr.zalritia.core.printer.displayer.customerDisplay.RCAfficheur;
import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONObject;

public class CustomerDisplayFactory implements LMBFactory<CustomerDisplayModel> {

    @Override
    public LMBMessageResult update(final JSONObject object) {
        Log_Dev.afficheur_client.i(CustomerDisplayFactory.class, "update", object + "");
        CustomerDisplayModel customerDisplayModel = new CustomerDisplayModel();
        String uuid = GetterUtil.getString(object, "uuid");
        customerDisplayModel.setDatas(FactoryUtils.jsonToMap(object));

        // String.valueOf turns a null uuid into the text null, so sqlEscapeString still receives a
        // string and the lookup gets a quoted literal.
        CustomerDisplayModel oldCustomerDisplay = UIFront.get(CustomerDisplayModel.class, "uuid = " + DatabaseUtils.sqlEscapeString(String.valueOf(uuid)));
        //On bascule les valeurs de l'ancienne conf de l'afficheur client au cas où.
        if(oldCustomerDisplay != null){
            customerDisplayModel.setData("libelle_afficheur", oldCustomerDisplay.getDataAsString("bt_name"));
            customerDisplayModel.setData("bt_name", oldCustomerDisplay.getDataAsString("bt_name"));
            customerDisplayModel.setData("version_afficheur", oldCustomerDisplay.getDataAsString("version_afficheur"));
        }

        return new LMBMessageResult(LMBMessageResult.MessageResultType.INSERT_OR_UPDATE, customerDisplayModel);
    }

    @Override
    public LMBMessageResult delete(final JSONObject object) {
        Log_Dev.afficheur_client.i(CustomerDisplayFactory.class, "delete", object + "");
        // No model is attached, because the row is removed by raw SQL inside the callback instead.
        LMBMessageResult messageResult = new LMBMessageResult(LMBMessageResult.MessageResultType.OTHER, null);
        messageResult.setMessageTraited(new Runnable() {
            @Override
            public void run() {
                try {
                    String uuid = GetterUtil.getString(object, "uuid");
                    String uuidEscape = new String(DatabaseUtils.sqlEscapeString(uuid));
                    // Each link of the chain is checked for null before the uuids are compared,
                    // and only the display currently in use gets disconnected.
                    if(CustomerDisplayModel.getCurrent() != null && CustomerDisplayModel.getCurrent().getModel() != null
                            && CustomerDisplayModel.getCurrent().getModel().getUuid().equals(uuid)){
                        // The remove request's outcome is only logged; removeDevice and the resets
                        // below run right after the request is sent, not inside its callbacks.
                        RCAfficheur.getInstance().sendRemoveRequest(new LineDisplayerCallback() {
                            @Override
                            public void onSuccess() {
                                Log_Dev.afficheur_client.d(CustomerDisplayFactory.class, "delete.sendRemoveRequest", "device successfully deleted");
                            }
                            @Override
                            public void onFailed() {
                                Log_Dev.afficheur_client.d(CustomerDisplayFactory.class, "delete.sendRemoveRequest", "device not deleted");
                            }
                        });
                        RCAfficheur.getInstance().removeDevice();
                        CustomerDisplayModel.setCurrentDisplayer(null);
                        // The stored display setting is set to the empty string alongside the
                        // in-memory reset of the current displayer.
                        RoverCashVariableInstance.RC_AFFICHEUR.set("");
                    }
                    // The row is deleted whether or not the device was the current one; any
                    // exception in this block is logged and swallowed.
                    QueryExecutor.rawQuery("DELETE FROM peripheriques_afficheurs_clients WHERE uuid = "+uuidEscape);
                }catch (Exception e){
                    e.printStackTrace();
                    Log_Dev.afficheur_client.w(CustomerDisplayFactory.class, "delete", e.getMessage());
                }
            }
        });
        return messageResult;
    }
}
