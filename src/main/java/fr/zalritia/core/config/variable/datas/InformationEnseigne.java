/*
 * Wraps a store-brand JSON record, reading the shop id, label, abbreviation and internal reference
 * once at construction and keeping the raw object. update builds a new instance and stores it in
 * the shared INFORMATION_ENSEIGNE variable through MappingManager, and get reads that variable
 * back. Callers then test loyalty accounts or the BHV brand against the stored internal reference.
 */
package fr.zalritia.core.config.variable.datas;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.utils.GetterUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class InformationEnseigne {
    private static final String ID_MAGASIN_ENSEIGNE = "id_magasin_enseigne";
    private static final String LIB = "lib";
    private static final String ABREV = "abrev";
    private static final String TYPE = "type";
    private static final String CODE = "code";
    private static final String REF_INTERNE = "ref_interne";

    private static final String REF_ENSEIGNE_BHV = "BHV";

    private JSONObject json;
    private long idMagasin;
    private String lib;
    private String abrev;
    private String refInterne;


    /**
     * Builds from an empty object, so every field holds whatever GetterUtil returns for a missing
     * key.
     */
    public InformationEnseigne(){
        this(new JSONObject());
    }

    public InformationEnseigne(JSONObject json){
        this.json = json;
        this.idMagasin = GetterUtil.getLong(json, ID_MAGASIN_ENSEIGNE);
        this.lib = GetterUtil.getString(json, LIB);
        this.abrev = GetterUtil.getString(json, ABREV);
        this.refInterne = GetterUtil.getString(json, REF_INTERNE);
    }
    public JSONObject getJson() {
        return json;
    }

    public long getIdMagasin() {
        return idMagasin;
    }

    public String getRefInterne() {
        return refInterne;
    }

    public static void update(JSONObject jsonObject){
        MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.INFORMATION_ENSEIGNE, new InformationEnseigne(jsonObject));
    }

    public static InformationEnseigne get(){
        return RoverCashVariableInstance.INFORMATION_ENSEIGNE.get();
    }

    public boolean isFidelityCompteFromThisEnseigne(JSONObject jsonCompte) {
        // Reads the account's type.code and compares it with StringUtils.equals, which does not
        // throw when either side is null.
        return StringUtils.equals(GetterUtil.getString(GetterUtil.getJson(jsonCompte, TYPE), CODE), getRefInterne());
    }

    public boolean isBHVEnseigne() {
        // Exact, case-sensitive match of the internal reference against "BHV", called on
        // refInterne itself.
        return this.refInterne.equals(REF_ENSEIGNE_BHV);
    }
}
