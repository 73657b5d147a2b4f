/*
 * Maps sales-zone messages onto LMBZoneVente objects wrapped in results, with no database write
 * here. An update copies every JSON field through FactoryUtils.jsonToMap. A delete sets only
 * id_zone_vente.
 */
package fr.zalritia.core.connecteurs.esb2.factory.vente;

import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.model.LMBZoneVente;
import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONObject;

public class LMBZoneVenteFactory implements LMBFactory<LMBZoneVente> {

    public LMBZoneVenteFactory() {

    }

    @Override
    public LMBMessageResult update(JSONObject object) {
        LMBZoneVente zoneVente = new LMBZoneVente();
        zoneVente.setDatas(FactoryUtils.jsonToMap(object));
        return new LMBMessageResult(LMBMessageResult.MessageResultType.INSERT_OR_UPDATE, zoneVente);
    }

    @Override
    public LMBMessageResult delete(JSONObject object) {
        LMBZoneVente zoneVente = new LMBZoneVente();
        zoneVente.setKeyValue(GetterUtil.getLong(object, "id_zone_vente"));
        return new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, zoneVente);
    }
}
