/*
 * Generates one CSV per model on a pool thread, packs them into a zip and writes a JSON message
 * file describing each table. Subclasses supply the name and a map from model to row count. For
 * each entry, execute starts a GenerateCsvFromModelProcess inside LockableObject.start, collects
 * the file when the process reports success, then appends a table descriptor. Afterwards it zips
 * the collected CSVs, writes the message, deletes the CSVs and hands the zip and message to the
 * listener. CatalogueGLBulkToZip derives every table's row count from nbrElement.
 */
package fr.zalritia.core.connecteurs.esb2.synchro_catalogue_new;

import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.core.utils.FileUtils;
import org.zeroturnaround.zip.ZipUtil;
import fr.zalritia.tpe.utils.LockableObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BulkToZip {
    /**
     * Base size that subclasses use both for file naming and for row counts.
     */
    protected Long nbrElement;
    private BulkToZip.BulkToZipListener bulkToZipListener;

    public BulkToZip(Long nbrElement, BulkToZipListener bulkToZipListener) {
        this.nbrElement = nbrElement;
        this.bulkToZipListener = bulkToZipListener;
    }

    /**
     * Génère un csv par modèle, les zippe puis écrit le fichier message décrivant les tables.
     */
    public void execute() {

        ThreadPoolsManager.SAFE_THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {

                List<File> listFile = new ArrayList<>();
                JSONArray jsonTables = new JSONArray();


                FileUtils.createDir(AppFileStorage.getAppExternalFolderPath() + File.separator + "tmp");
                // Both output files sit in the app's external tmp folder and are named from
                // getName(); for example, nbrElement 1000 gives Catalogue_1000.zip and
                // Catalogue_1000_message.txt.
                File zip = FileUtils.createFile(AppFileStorage.getAppExternalFolderPath() + File.separator + "tmp" + File.separator + getName() + ".zip", true);
                File message = FileUtils.createFile(AppFileStorage.getAppExternalFolderPath() + File.separator + "tmp" + File.separator + getName() + "_message.txt", true);

                // HashMap iteration order is unspecified, so the table order in the message and in
                // the zip follows hash order, not the order in which getListModel put the entries.
                for (Map.Entry<ModelToCsv, Long> entryModel : getListModel().entrySet()) {
                    final ModelToCsv model = entryModel.getKey();

                    // The body receives a lock that is released only in onSuccess, at the same
                    // point the generated file is added to listFile.
                    LockableObject.start(lock -> {
                        GenerateCsvFromModelProcess generateCsvFromModelProcess = new GenerateCsvFromModelProcess(model.nameCsv(), model.getFields(), entryModel.getValue(), new GenerateCsvFromModelProcess.GenerationCsvListener() {
                            @Override
                            public void onSuccess(File file) {
                                listFile.add(file);
                                lock.release();
                            }
                        });
                        generateCsvFromModelProcess.execute();
                    });
                    insertData(jsonTables, entryModel, model);
                    Log_Dev.process.i(BulkToZip.this.getClass(), "execute", "Fin du csv " + model.nameCsv());
                }

                // ZipUtil.packEntries takes an array, and each CSV becomes one entry of the zip
                // file.
                File[] fileArrayCsvs = new File[listFile.size()];
                listFile.toArray(fileArrayCsvs);
                ZipUtil.packEntries(fileArrayCsvs, zip);

                try{
                    // The message holds a fileName field and a datas array built from one
                    // descriptor per model by insertData.
                    JSONObject obj = new JSONObject();
                    obj.put("fileName", "https://apps.vendor.example/rc/demo/ressources/temp/XXX.zip");
                    obj.put("datas", jsonTables);
                    FileUtils.putContent(message, obj.toString());
                }catch (JSONException e){
                    e.printStackTrace();
                }

                // The CSVs are removed once packed, so only the zip and the message file remain in
                // tmp.
                for (File file : listFile) {
                    FileUtils.deleteFile(file);
                }

                // Called on the pool thread, not on the caller's thread.
                bulkToZipListener.onSuccess(zip, message);
            }
        });
    }

    /**
     * Appends a descriptor such as
     * {"csv_filename":"x.csv","table":...,"method":"INSERT_OR_IGNORE","nbr_elements":1000} for a
     * model whose nameCsv is x with 1000 rows. The method is fixed for every table.
     */
    protected void insertData(JSONArray jsonTables, Map.Entry<ModelToCsv, Long> entryModel, ModelToCsv model) {
        //On décrit la table du csv dans le message
        try {
            JSONObject jsonModel = new JSONObject();
            jsonModel.put("csv_filename", model.nameCsv() + ".csv");
            jsonModel.put("table", model.nameTable());
            jsonModel.put("method", "INSERT_OR_IGNORE");
            jsonModel.put("nbr_elements", entryModel.getValue());
            jsonTables.put(jsonModel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Key is the model to export; value is the number of rows to generate for it.
     */
    public abstract HashMap<ModelToCsv, Long> getListModel();
    abstract public String getName();

    public static class CatalogueGLBulkToZip extends BulkToZip {

        public CatalogueGLBulkToZip(Long nbrElement, BulkToZipListener bulkToZipListener) {
            super(nbrElement, bulkToZipListener);
        }

        @Override
        public String getName() {
            return "Catalogue_" + nbrElement;
        }

        @Override
        public HashMap<ModelToCsv, Long> getListModel() {
            // For nbrElement 1000 this gives 1000 articles and 10 categories. Categories use
            // integer division, so fewer than 100 articles yields 0. It also gives 1000
            // article-category links, 1 tarif, 1000 article-tarif links, 5 article caracs, 10
            // sales-option caracs, 5000 article-carac links, 10000 article-option links, 1 stock
            // and 1000 article-stock links.
            HashMap<ModelToCsv, Long> listModel = new HashMap<>();
            listModel.put(new ModelToCsv.ArticleToCsv() {
                @Override
                public Long getNbArticle() {
                    return nbrElement;
                }
            }, nbrElement);
            listModel.put(new ModelToCsv.CategToCsv() {
                @Override
                public Long getNbArticle() {
                    return nbrElement;
                }
            }, nbrElement / 100);
            listModel.put(new ModelToCsv.ArticleCategToCsv() {
                @Override
                public Long getNbArticle() {
                    return nbrElement;
                }
            }, nbrElement);

            listModel.put(new ModelToCsv.TarifToCsv() {
                @Override
                public Long getNbArticle() {
                    return nbrElement;
                }
            }, 1l);
            listModel.put(new ModelToCsv.ArticleTarifToCsv() {
                @Override
                public Long getNbArticle() {
                    return nbrElement;
                }
            }, nbrElement);

            listModel.put(new ModelToCsv.CaracToCsv() {
                @Override
                public LMBCaracteristique.Usages getUsage() {
                    return LMBCaracteristique.Usages.article;
                }

                @Override
                public Long getNbArticle() {
                    return nbrElement;
                }
            }, 5l);
            listModel.put(new ModelToCsv.CaracToCsv() {
                @Override
                public LMBCaracteristique.Usages getUsage() {
                    return LMBCaracteristique.Usages.option_personnalisation_vente;
                }

                @Override
                public Long getNbArticle() {
                    return nbrElement;
                }
            }, 10l);
            listModel.put(new ModelToCsv.ArticleCaracToCsv() {
                @Override
                public Long getNbArticle() {
                    return nbrElement;
                }
            }, nbrElement * 5);
            listModel.put(new ModelToCsv.ArticleOptionToCsv() {
                @Override
                public Long getNbArticle() {
                    return nbrElement;
                }
            }, nbrElement * 10);

            listModel.put(new ModelToCsv.StockToCsv() {
                @Override
                public Long getNbArticle() {
                    return nbrElement;
                }
            }, 1l);
            listModel.put(new ModelToCsv.ArticleStockToCsv() {
                @Override
                public Long getNbArticle() {
                    return nbrElement;
                }
            }, nbrElement);

            return listModel;
        }
    }

    public interface BulkToZipListener{
        void onSuccess(File zip, File message);
    }
}
