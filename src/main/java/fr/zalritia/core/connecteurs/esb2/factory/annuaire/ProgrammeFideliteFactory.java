/*
 * Turns loyalty-programme messages into results. An update carries the whole parameter map as the
 * programme's data, for insert or update. A delete carries only the programme key, plus a callback
 * that removes the account rows tied to that programme.
 */
package fr.zalritia.core.connecteurs.esb2.factory.annuaire;

import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.fidelity.LMBFideliteProgramme;
import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONObject;

public class ProgrammeFideliteFactory implements LMBFactory<LMBFideliteProgramme> {

    @Override
    public LMBMessageResult update(JSONObject params) {
        LMBFideliteProgramme programme = new LMBFideliteProgramme();
        programme.setDatas(FactoryUtils.jsonToMap(params));
        return new LMBMessageResult(LMBMessageResult.MessageResultType.INSERT_OR_UPDATE, programme);
    }

    @Override
    public LMBMessageResult delete(JSONObject params) {
        LMBFideliteProgramme programme = new LMBFideliteProgramme();
        // Declared final so the anonymous callback below can capture it.
        final Long idProgrammeFid = GetterUtil.getLong(params, "id_fid_programme");
        programme.setKeyValue(idProgrammeFid);
        LMBMessageResult res = new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, programme);
        // The account rows are not removed here but in a callback stored on the result, so they go
        // only when whoever processes the result runs it.
        res.setMessageTraited(new Runnable() {
            @Override
            public void run() {
                QueryExecutor.rawQuery("DELETE FROM fidelite_comptes WHERE id_fid_programme = " + idProgrammeFid);
            }
        });
        return res;
    }

}
