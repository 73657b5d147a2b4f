/*
 * Generates a semicolon-separated file of rows on an AsyncTask worker thread. The constructor sets
 * the target file to "tmp" under the app's external folder. doInBackground writes a header of
 * field names and then nbrValue rows, and onPostExecute hands the file to the listener. Each Field
 * keeps its own counter, advanced once per row, so reusing the same Field objects continues
 * counting instead of restarting at zero.
 */
package fr.zalritia.core.connecteurs.esb2.synchro_catalogue_new;

import android.os.AsyncTask;

import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.core.utils.FileUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GenerateCsvFromModelProcess extends AsyncTask<Void, Void, Void> {

    private File file;
    private final List<Field> fieldList;
    private final Long nbrValue;
    private final GenerationCsvListener generationCsvListener;

    public GenerateCsvFromModelProcess(String nameCsv, List<Field> fieldList, Long nbrValue, GenerationCsvListener generationCsvListener){
        this.fieldList = fieldList;
        this.nbrValue = nbrValue;
        this.generationCsvListener = generationCsvListener;
        // The path is built only from nameCsv, so two tasks given the same name target the same
        // file.
        file = FileUtils.createFile(AppFileStorage.getAppExternalFolderPath() + File.separator + "tmp" + File.separator + nameCsv + ".csv",true);
    }

    @Override
    protected Void doInBackground(Void... params) {
        //add header
        String header = StringUtils.join(fieldList, ";");
        // Header names come from Field.toString, which returns nameField, in the same order the
        // row values are read.
        FileUtils.putContent(file,header+"\n",true);

        //generate content
        for (int i = 0; i< nbrValue; i++){
            // With nbrValue 0 only the header line is written, and a null nbrValue fails when
            // unboxed in the loop test.
            List<String> list = new ArrayList<>();
            for (Field field: fieldList) {
                list.add(field.getNextValue());
            }
            String line = StringUtils.join(list, ";");
            FileUtils.putContent(file,line+"\n",true);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // AsyncTask calls this on the main thread after doInBackground returns, so the listener
        // sees the finished file.
        generationCsvListener.onSuccess(file);
    }
    public static class Field{
        private Long increment = 0L;
        private String nameField = "";
        private boolean hasToIncrement = false;
        private String defaultValue = "";
        private Long divider = 0L;

        public Field(String nameField, boolean hasToIncrement, String defaultValue){
            this.nameField = nameField;
            this.hasToIncrement = hasToIncrement;
            this.defaultValue = defaultValue;
            // divider still holds its initializer value 0L here, because field initializers run
            // before the constructor body, so this constructor also starts counting at 0.
            this.increment = divider;
        }

        public Field(String nameField, String defaultValue, Long divider){
            this.nameField = nameField;
            this.hasToIncrement = true;
            this.defaultValue = defaultValue;
            this.divider = divider;
            this.increment = 0L;
        }

        /**
         * Returns defaultValue, plus, for incrementing fields, the counter (or the counter divided
         * by divider when divider > 0). The counter advances on every call. Example: divider 3 and
         * default "" give 0,0,0,1,1,1 over six calls.
         */
        public String getNextValue(){
            String val = defaultValue;
            if(hasToIncrement)
                val += divider > 0 ? GetterUtil.getLong(increment / divider) : increment ;
            increment++;
            return val;
        }

        @Override
        public String toString() {
            return nameField;
        }
    }
    public interface GenerationCsvListener{
        void onSuccess(File file);
    }
}
