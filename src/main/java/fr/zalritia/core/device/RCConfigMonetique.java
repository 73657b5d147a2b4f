/*
 * Wraps a payment configuration as a persistable model for the
 * peripheriques_tpes_configs_monetiques table, storing its UUID, name, protocol and JSON
 * parameters, keyed by id_configuration_monetique.
 */
package fr.zalritia.core.device;

import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.tpe.ConfigMonetique;

public class RCConfigMonetique extends LMBMetaModel implements WithLmUuid {
    public static final String PRIMARY = "id_configuration_monetique";
    public static final String SQL_TABLE = "peripheriques_tpes_configs_monetiques";

    /**
     * Copies four fields under the same column names that getDBModel lists, so the two must be
     * kept in step.
     */
    public RCConfigMonetique(ConfigMonetique configMonetique){
        setData("uuid_lm", configMonetique.getUUID());
        setData("lib_config_monetique", configMonetique.getName());
        setData("protocole", configMonetique.getProtocole());
        setData("params_config", configMonetique.paramsToJSON());
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String[] getDBModel() {
        return new String[]{"uuid_lm", "lib_config_monetique", "protocole", "params_config"};
    }

    @Override
    public String getEvtModelName() {
        return "configuration_monetique";
    }

    @Override
    public LMBUUID.ID_TYPE getTypeObjectIdForLmUuid() {
        return LMBUUID.ID_TYPE.ID_TYPE_CONFIG_MONETIQUE;
    }

    @Override
    public String getUuidCol() {
        // The same uuid_lm column is filled by the constructor and serves as the LM UUID column.
        return "uuid_lm";
    }
}
