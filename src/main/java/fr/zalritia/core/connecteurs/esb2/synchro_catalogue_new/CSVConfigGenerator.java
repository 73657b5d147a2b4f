/*
 * Background task that writes the key of each RoverCashVariable declared in
 * RoverCashVariableInstance into one of three files, chosen by the variable's scope (global, user,
 * entreprise). The constructor creates the three files and their folders. doInBackground writes a
 * "Key" header to each file, then walks the declared fields by reflection and reports progress.
 * onPostExecute signals success once all fields are processed.
 */
package fr.zalritia.core.connecteurs.esb2.synchro_catalogue_new;

import android.os.AsyncTask;

import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.utils.FileUtils;

import java.io.File;
import java.lang.reflect.Field;

public class CSVConfigGenerator extends AsyncTask<Void, Void, Void> {
    private File fileGlobale, fileUser, fileEntreprise;
    private OnCSVGeneratorListener onCSVGeneratorListener;

    public CSVConfigGenerator(File fileGlobale, File fileUser, File fileEntreprise, OnCSVGeneratorListener onCSVGeneratorListener) {
        this.fileGlobale = fileGlobale;
        this.fileUser = fileUser;
        this.fileEntreprise = fileEntreprise;
        this.onCSVGeneratorListener = onCSVGeneratorListener;

        FileUtils.createDir(fileGlobale.getParent());
        FileUtils.createFile(fileGlobale.getPath(), true);
        FileUtils.createDir(fileUser.getParent());
        FileUtils.createFile(fileUser.getPath(), true);
        FileUtils.createDir(fileEntreprise.getParent());
        FileUtils.createFile(fileEntreprise.getPath(), true);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Field[] fields = RoverCashVariableInstance.class.getDeclaredFields();

        // The total is the count of all declared fields, not only variable fields. With 10 fields
        // of which 8 are non-null variables, the last call is onProgress(8, 10). These calls run
        // on the background thread.
        onCSVGeneratorListener.onProgress(0, fields.length);

        FileUtils.putContent(fileGlobale, "Key" + "\n", true);
        FileUtils.putContent(fileEntreprise, "Key" + "\n", true);
        FileUtils.putContent(fileUser, "Key" + "\n", true);

        int index = 0;
        // Fields of any other type are skipped without counting toward progress.
        for (int i = 0, fieldsLength = fields.length; i < fieldsLength; i++) {
            Field currentField = fields[i];
            if (currentField.getType() == RoverCashVariable.class) {
                try {
                    // Field.get ignores its argument for static fields, so this read only works
                    // because the variables are static.
                    RoverCashVariable var = (RoverCashVariable) currentField.get(RoverCashVariable.class);
                    if (var != null) {
                        // A scope outside these three writes nothing but still advances progress.
                        switch (var.getScope()) {
                            case GLOBAL:
                                FileUtils.putContent(fileGlobale, var.getKey() + "\n", true);
                                break;
                            case USER:
                                FileUtils.putContent(fileUser, var.getKey() + "\n", true);
                                break;
                            case ENTREPRISE:
                                FileUtils.putContent(fileEntreprise, var.getKey() + "\n", true);
                                break;
                        }
                        onCSVGeneratorListener.onProgress(++index, fields.length);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // AsyncTask runs this on the main thread after doInBackground returns.
        onCSVGeneratorListener.onSuccess();
    }

    public interface OnCSVGeneratorListener {
        void onProgress(int progress, int total);

        void onSuccess();
    }
}
