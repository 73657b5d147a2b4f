/*
 * Writes licence feature rows straight into the licences_fonctionnalites table, and create and
 * update follow identical steps. Each builds a Fonctionnalites from the message and inserts it
 * with CONFLICT_REPLACE, so a row that clashes on a unique key is replaced instead of failing.
 * Each then calls clear for the model's ref_licence_fonctionnalite and returns null.
 */
package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.utils.JsonUtils;

import org.json.JSONObject;

public class LMBLicencesFonctionnalitesFactory implements LMBFactory<Fonctionnalites> {

    @Override
    public LMBMessageResult create(JSONObject data) {
        Fonctionnalites fonctionnalites = new Fonctionnalites();
        fonctionnalites.setDatas(JsonUtils.jsonToMap(data));
        DatabaseMaster.getInstance().insert("licences_fonctionnalites", null, fonctionnalites.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
        // The clear follows the insert, keyed by the ref read back from the model's data rather
        // than straight from the message.
        Fonctionnalites.clear(fonctionnalites.getDataAsString("ref_licence_fonctionnalite"));
        return null;
    }

    @Override
    public LMBMessageResult update(JSONObject data) {
        Fonctionnalites fonctionnalites = new Fonctionnalites();
        fonctionnalites.setDatas(JsonUtils.jsonToMap(data));
        DatabaseMaster.getInstance().insert("licences_fonctionnalites", null, fonctionnalites.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
        Fonctionnalites.clear(fonctionnalites.getDataAsString("ref_licence_fonctionnalite"));
        return null;
    }
}
