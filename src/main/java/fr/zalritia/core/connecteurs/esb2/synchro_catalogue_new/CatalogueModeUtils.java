/*
 * Static helpers that read the CATALOGUE_MODE mapping variable on every call. Each one copies that
 * value into a fresh CatalogueMode obtained from ModelBridge and delegates to it. A null stored
 * value gives the defaults through clone.
 */
package fr.zalritia.core.connecteurs.esb2.synchro_catalogue_new;

import com.opencsv.CSVReader;

import fr.zalritia.core.appBridge.ModelBridge;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;

import java.util.ArrayList;
import java.util.List;

public class CatalogueModeUtils {

    public static List<String> getListTableWithEsclaveId(){
        // This is the only helper that catches exceptions; on any failure it returns an empty
        // list, so no table is treated as carrying esclave ids.
        try{
            CatalogueMode currentCatalogueMode  = ModelBridge.getInstance().newCatalogueMode();
            currentCatalogueMode.clone(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CATALOGUE_MODE));
            return currentCatalogueMode.getListTableWithEsclaveId();
        }catch (Exception e){
            return new ArrayList<>();
        }
    }

    public static boolean isEsclaveCatalogueMode(){
        CatalogueMode currentCatalogueMode  = ModelBridge.getInstance().newCatalogueMode();
        currentCatalogueMode.clone(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CATALOGUE_MODE));

        // Calling equals on the constant gives false instead of throwing when the stored mode is
        // null.
        return CatalogueMode.Mode.esclave.equals(currentCatalogueMode.getMode());
    }

    public static void processDeleteLiaison(CSVReader csvReader, String nameTable, ImportDataFromCSVProcess.InsertMethod method){
        CatalogueMode currentCatalogueMode  = ModelBridge.getInstance().newCatalogueMode();
        currentCatalogueMode.clone(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CATALOGUE_MODE));
        currentCatalogueMode.processDeleteLiaison(csvReader, nameTable, method);
    }

    public static List<String> getLiaison(String tableName){
        CatalogueMode currentCatalogueMode  = ModelBridge.getInstance().newCatalogueMode();
        currentCatalogueMode.clone(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CATALOGUE_MODE));
        return currentCatalogueMode.getLiaison(tableName);
    }

}
