/*
 * Resolves the default VAT rate from a configuration variable and builds the selectable VAT list
 * with the index of a given rate.
 */
package fr.zalritia.core.model.utils;

import android.util.Pair;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.model.articles.LMBTaxe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TvaUtils {
    /**
     * Fallback rate used when the variable is blank or is not valid JSON.
     */
    private static final float DEFAULT_TVA_AMT = 20f;
    public static LMBTaxe getDefaultTva(){
        String json = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.DEFAUT_TVA);
        if(!StringUtils.isBlank(json)) {
            try {
                return LMBTaxe.fromJSONObject(new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
                return LMBTaxe.newTVA(DEFAULT_TVA_AMT);
            }
        }else{
            return LMBTaxe.newTVA(DEFAULT_TVA_AMT);
        }
    }

    public static Pair<List<LMBTaxe>, Integer> getTvaListAndDefaultIndex(){
        return getTvaListAndTvaIndex(getDefaultTva());
    }

    /**
     * The list always starts with LMBTaxe.NO_TVA, followed by getTVAS. The index is the first
     * entry whose value compares equal, and it falls back to 0, the NO_TVA entry, when nothing
     * matches or defaultTva is null. Example: a default of 20 in [NO_TVA, 5.5, 10, 20] gives index
     * 3.
     */
    public static Pair<List<LMBTaxe>, Integer> getTvaListAndTvaIndex(LMBTaxe defaultTva){
        List<LMBTaxe> tvaList = new ArrayList<>(Arrays.asList(LMBTaxe.NO_TVA));
        tvaList.addAll(LMBTaxe.getTVAS());
        if(defaultTva == null) return new Pair<>(tvaList, 0);
        else {
            int tvaIndex = 0;
            for (int i = 0; i < tvaList.size(); i++) {
                if(defaultTva.getTvaValue().compareTo(tvaList.get(i).getTvaValue()) == 0){
                    tvaIndex = i;
                    break;
                }
            }
            return new Pair<>(tvaList, tvaIndex);
        }
    }
}
