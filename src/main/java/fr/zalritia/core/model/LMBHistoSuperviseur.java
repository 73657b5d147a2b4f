/*
 * Builds the display text for a supervisor intervention: the supervisor's login, or the raw id
 * when no vendor row matches, followed by the labels of the permissions stored under "permissions"
 * in the entry's JSON params.
 */
package fr.zalritia.core.model;

import android.content.Context;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.utils.GetterUtil;

import java.util.List;

import org.json.JSONObject;

public class LMBHistoSuperviseur extends LMBHistoVendeur<LMBVendeur> {

    private static final String KEY_PERMISSIONS = "permissions";

    public LMBHistoSuperviseur(HistoriqueAction.HistoriqueVendeurAction histo) {
        super(histo);
    }

    @Override
    protected String getInfosFromParams(Context context) {
        String infos = "";
        JSONObject histoParams = getHistoParams();
        LMBVendeur superviseur = UIFront.getById(new LMBSimpleSelectById<>(LMBVendeur.class, getIdSuperviseur()));
        List<LMBPermission.Permission> permissions = LMBPermission.Permission.fromJSONArray(GetterUtil.getJsonArray(histoParams, KEY_PERMISSIONS));

        StringBuilder strPermissions = new StringBuilder();
        for (int i = 0; i < permissions.size(); i++) {
            strPermissions.append(permissions.get(i).getLibPermission(context));
            // The separator is added between items only, so permissions A and B give "(A / B)" and
            // an empty list gives "()".
            if(i < permissions.size()-1){
                strPermissions.append(" / ");
            }
        }

        infos = "Intervention superviseur : " + (superviseur != null ? superviseur.getLogin() : String.valueOf(getIdSuperviseur())) + " (" + strPermissions.toString() + ")";

        return infos;
    }

    @Override
    protected TypeObjet getTypeObjet() {
        // Returning null means the vendor constructor stores no type_objet for this entry.
        return null;
    }
}
