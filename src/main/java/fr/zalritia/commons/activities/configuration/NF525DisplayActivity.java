/*
 * Shows the rows of one database table, named by the intent extra, as a scrolling grid, and can
 * check NF signatures of rows from a CSV file. onCreate reads the table name, inflates the layout,
 * binds the list and header views, then loads the content. NFTableContent reads the column names
 * and all rows and keeps the longest text seen at each position. NFTableContentAdapter turns those
 * texts into pixel widths, which setTitlesSize reuses for the header so the header and row cells
 * line up. OnItemClick fills an input popup from a CSV row and verifies its signature.
 */
package fr.zalritia.commons.activities.configuration;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.activities.RCActivity;
import fr.zalritia.commons.graphics.adapter.CSVListAdapter;
import fr.zalritia.commons.graphics.typeface.TypefaceTextView;
import fr.zalritia.commons.popup.communication.MultiInputPopupNice;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.csv.CSVFile;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureNF;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.StringsUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NF525DisplayActivity extends RCActivity {

    public static final String EXTRA_TABLE_NAME = "table_name";

    private ListView listView;
    private LinearLayout titreContainer;
    private String tableName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The table name must be read before loadContent, which quotes and queries it.
        tableName = getIntent().getExtras().getString(EXTRA_TABLE_NAME);
        setContentView(R.layout.activity_nf525_display);
        // setContentView must run first, or findViewById in initContent finds nothing.
        initContent();
        loadContent();
    }

    private void initContent() {
        listView = findViewById(R.id.container_nf525);
        titreContainer = findViewById(R.id.titre_container);
    }

    private void loadContent() {
        Log_Dev.nf.i(getClass(), "loadContent", "loadContent :: "+tableName);
        try {
            // Passing true makes the content track the longest text per position, which the
            // adapter needs to size its columns.
            NFTableContent content = new NFTableContent(tableName, true);
            NFTableContentAdapter adptr = new NFTableContentAdapter(this, content);
            listView.setAdapter(adptr);
            // The header is built from the widths the adapter has already computed, so header
            // cells match the row cells.
            setTitlesSize(adptr.getWidthArray(), content.titres);
        } catch (Exception e){
            e.printStackTrace();
            Log_Dev.nf.e(NF525DisplayActivity.class, "loadContent", e.getMessage(), e);
            Toast.makeText(this, CommonsCore.getResourceString(this, R.string.error_occur), Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    /**
     * Shows a CSV file in the same list and uses the file's first row as the header; any exception
     * shows a file-not-found toast and closes the screen.
     */
    private void loadFileToList(String path){
        try {
            File fichier = new File(path);
            CSVFile csvFile = new CSVFile(fichier, true);
            CSVListAdapter adptr = new CSVListAdapter(this, csvFile);
            listView.setAdapter(adptr);
            setTitlesSize(adptr.getWidthArray(), csvFile.getContenu().get(0));
        } catch (Exception e){
            Toast.makeText(this, CommonsCore.getResourceString(this, R.string.file_not_found), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Holds the column names and rows of one table, filled once by read() from the constructor.
     */
    private static class NFTableContent {
        private String tableName;
        private boolean needTxtsMaxSize;
        private List<Object> txtsLePlusLong;
        private List<HashMap<String, Object>> values;
        private List<String> titres;

        private NFTableContent(String tab, boolean needTxtsMaxSize){
            this.tableName = tab;
            this.needTxtsMaxSize = needTxtsMaxSize;
            txtsLePlusLong = new ArrayList<>();
            // If read() throws, the stack trace is only printed and the fields keep whatever
            // read() had set so far.
            try {
                read();
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        private void read(){
            titres = new ArrayList<>();
            // Nom de table entre guillemets pour qu'il reste un identifiant SQL
            String table = "\"" + String.valueOf(tableName).replace("\"", "\"\"") + "\"";
            List<HashMap<String, Object>> ligne = QueryExecutor.rawSelect("pragma table_info("+table+")");
            for(HashMap<String, Object> map : ligne){
                String chpName = "";
                try {
                    chpName = map.get("name").toString();
                    titres.add(chpName);
                } catch (Exception e){
                    Log_Dev.general.w(QueryExecutor.class, "tableHasColumn", e.getMessage());
                }
            }
            // Seeding with the titles makes a header wider than all of its values still set that
            // column's width.
            if(needTxtsMaxSize){
                txtsLePlusLong.addAll(titres);
            }
            values = QueryExecutor.rawSelect("SELECT * FROM " + table);
            for(HashMap<String, Object> map : values){
                if(needTxtsMaxSize){
                    // This branch is only reached when the table has no column titles; the first
                    // row's values then seed the list.
                    if(txtsLePlusLong.isEmpty()){
                        Collection<Object> valeurs = map.values();
                        txtsLePlusLong.addAll(valeurs);
                    } else {
                        List<Object> valeurs = new ArrayList<>(map.values());
                        // Each value is compared with the entry at the same index; an index past
                        // the end of the list throws and that cell is skipped.
                        for(int i = 0; i<valeurs.size(); i++){
                            try{
                                String thisVal = String.valueOf(valeurs.get(i));
                                String maxVal = String.valueOf(txtsLePlusLong.get(i));
                                // Example: current longest "id" (2 characters) and value "12345"
                                // (5), so "12345" replaces it.
                                if(thisVal.length() > maxVal.length()){
                                    txtsLePlusLong.set(i, thisVal);
                                }
                            } catch (Exception e){
                            }
                        }
                    }
                }
            }
        }

        private List<Object> getTxtsLesPlusLongs(){
            // Returns an empty list when the field is null, so the adapter can still size an array
            // from it.
            return txtsLePlusLong == null ? new ArrayList<>() : txtsLePlusLong;
        }
    }

    /**
     * Displays one table row per item, built from text cells whose widths are computed once at
     * construction.
     */
    private static class NFTableContentAdapter extends BaseAdapter{

        private Context context;
        private NFTableContent content;
        private List<Object> txtsLesPlusLongs;
        private int widthsArray[];
        /**
         * Cap, in pixels, on the width of any column.
         */
        private static final int MAX_WIDTH = 450;

        private NFTableContentAdapter(Context context, NFTableContent content) {
            this.context = context;
            this.content = content;
            txtsLesPlusLongs = content.getTxtsLesPlusLongs();
            widthsArray = calculateWidthsNew();
        }

        @Override
        public int getCount() {
            return content.values.size();
        }

        @Override
        public HashMap<String, Object> getItem(int i) {
            return content.values.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses a recycled row when its tag holds a holder; otherwise builds a row with one text
         * cell per column title and tags it with a new holder.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LigneHolder holder;
            if(view != null && view.getTag() != null){
                holder = (LigneHolder) view.getTag();
            } else {
                holder = new LigneHolder();
                LinearLayout ligneContainer = initContainer(context, content.titres.size());
                view = ligneContainer;
                holder.ligneContainer = ligneContainer;
                view.setTag(holder);
            }
            HashMap<String, Object> ligne = getItem(i);
            // Cells are filled in the order of the row map's values.
            List<Object> assertColonnes = new ArrayList<>(ligne.values());
            for(int ii = 0; ii < assertColonnes.size(); ii++){
                String contenu = GetterUtil.getString(assertColonnes.get(ii));
                TextView textView = (TextView) holder.ligneContainer.getChildAt(ii);
                // A row with more values than column titles has no cell for the extra values, so
                // those are skipped.
                if(textView != null) {
                    textView.setWidth(widthsArray[ii]);
                    textView.setPadding(5, 5, 5, 5);
                    textView.setBackground(ContextCompat.getDrawable(context, R.drawable.dr_border_grey_solid_white_rectangle));
                    textView.setText(contenu);
                    // The height is set after the cell is in its container, because only then does
                    // it have layout params.
                    textView.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
                }
            }
            return view;
        }

        private LinearLayout initContainer(Context context, int nb) {
            LinearLayout container = new LinearLayout(context);
            for (int i = 0; i < nb; i++) {
                TypefaceTextView tv = new TypefaceTextView(context, null);
                container.addView(tv, i);
            }
            return container;
        }

        /**
         * Measures each longest text in an unconstrained TextView to get its natural width in
         * pixels.
         */
        private int[] calculateWidthsNew() {
            int largeurs[] = new int[txtsLesPlusLongs.size()];
            for (int i = 0; i < txtsLesPlusLongs.size(); i++) {
                TextView tv = new TextView(context);
                tv.setText(GetterUtil.getString(txtsLesPlusLongs.get(i)));
                tv.measure(0, 0);
                int width = tv.getMeasuredWidth();
                // Wider than 450 is cut to 450; anything else gets 40 extra pixels: 100 gives 140,
                // 500 gives 450, and 440 gives 480.
                width = width > MAX_WIDTH ?  MAX_WIDTH : width + 40;
                largeurs[i] = width;
            }
            return largeurs;
        }

        public int[] getWidthArray() {
            return widthsArray;
        }

        private class LigneHolder {
            LinearLayout ligneContainer;
        }
    }

    /**
     * Vérifie la signature NF d'une ligne d'un fichier csv
     */
     private class OnItemClick implements AdapterView.OnItemClickListener{

        /**
         * The CSV file whose rows the list shows; its first row holds the headers.
         */
        private CSVFile csvFile;
        OnItemClick(CSVFile csvFile){
            this.csvFile = csvFile;
        }

        /**
         * Opens a popup with the signed fields of the clicked row so the user can check its
         * signature.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, final View view, int i, long l) {
            String chemin = csvFile.getName();
            // The format is the file name up to its first dot, and it picks the list of signed
            // column names.
            String format = chemin.substring(0, chemin.indexOf("."));
            List<String> nomContenu = SignatureNF.getNomContenu(format);
            if(nomContenu != null) {
                int postionContenuArray[] = calculateIndexChampsSignaturesInNF(nomContenu, format);
                // Only TVA and TTC columns of the recognised formats are reformatted before
                // display.
                List<Integer> toFormatTtcEtTva = indexChampsTvaEtTtc(csvFile.getContenu().get(0), format);
                String [] hints = new String[nomContenu.size()];
                boolean [] isLargeTxt = new boolean[nomContenu.size()];
                boolean [] isMultiLigneTxt = new boolean[nomContenu.size()];;
                String [] values = new String[nomContenu.size()];
                for(int pos = 0 ; pos < nomContenu.size(); pos++){
                    // List position i is read from the end of the file: with 5 rows, i = 0 gives
                    // row 4 and i = 3 gives row 1.
                    String col = csvFile.getContenu().get(csvFile.getContenu().size() - i - 1)[postionContenuArray[pos]];
                    hints[pos] =  nomContenu.get(pos);
                    // Values longer than 15 characters get a large input, and those longer than 40
                    // a multi-line one.
                    isLargeTxt[pos] = col.length() > 15;
                    isMultiLigneTxt[pos] = col.length() > 40;
                    values[pos] = col;
                    if (!toFormatTtcEtTva.isEmpty()
                            && toFormatTtcEtTva.contains(postionContenuArray[pos])
                            && StringUtils.isNotEmpty(values[pos])){
                        try {
                            values[pos] = formatTvaValue(values[pos]);
                        } catch (NumberFormatException nfe){
                            Log_Dev.general.d(getClass(), "OnItemClick", nfe.getMessage());
                        }
                    }
                }
                MultiInputPopupNice dialog = new MultiInputPopupNice(NF525DisplayActivity.this.getString(R.string.verif_signature), nomContenu.size());
                dialog.setCancelable(true);
                dialog.setHint(hints);
                dialog.setLargeInput(isLargeTxt);
                dialog.setMultiLineInput(isMultiLigneTxt);
                dialog.setDefaultValue(values);
                dialog.setHintAsInputName(true);
                dialog.setOnValidateListener(new MultiInputPopupNice.OnInputPopupValidatedListener(){
                    @Override
                    public boolean onValidated(String... results) {
                        // The last field holds the signature; the others are joined with commas to
                        // rebuild the signed text.
                        String [] resultsWithoutSignature = Arrays.copyOfRange(results, 0, results.length - 1);
                        String strUsedForSign = StringUtils.join(resultsWithoutSignature, ",");
                        boolean verified = SignatureUtils.verifySignature(strUsedForSign, results[results.length - 1]);
                        Toast.makeText(NF525DisplayActivity.this, verified ? R.string.signature_ok : R.string.signature_ko, Toast.LENGTH_LONG).show();
                        return false;
                    }
                });
                dialog.show(NF525DisplayActivity.this);
            }
        }

        /**
         * Calcul à partir d'une liste de nom de colonne et du fichier csv chargé la position de la
         * colonne dans le fichier
         * @param nomContenu
         * @return la position des colonnes
         */
        private int[] calculateIndexChampsSignaturesInNF(List<String> nomContenu, String format) {
            // A name missing from the header keeps the default index 0. Example: header [a, b, c]
            // and names [c, a] give [2, 0].
            int[] postionContenuArray = new int[nomContenu.size()];
            List<String> listHeaderCsv = Arrays.asList(csvFile.getContenu().get(0));
            for (int j = 0; j < nomContenu.size(); j++) {
                String str = nomContenu.get(j);
                if (listHeaderCsv.contains(str)) {
                    int postionTemp = listHeaderCsv.indexOf(str) ;
                    postionContenuArray[j] = postionTemp;
                }
            }
            return postionContenuArray;
        }

        /**
         * Donne les positions (index) des collones à formater suivant le format
         * @param titres
         * @param format FORMAT NF concerné
         * @return la liste des positions des colonnes
         */
        private List<Integer> indexChampsTvaEtTtc(String[] titres, String format){
            List<Integer> positionsTtcEtTva = new ArrayList<>();
            // Formats other than these two give an empty list, so none of their values are
            // reformatted.
            switch (format){
                case "spe_nf_grand_total_ticket":
                    for(int i= 0 ; i < titres.length; i++){
                        String titre = titres[i];
                        if(titre.contains(ConstantNF.MONTANT_TTC_PAR_TVA.toString()) || titre.contains("Cumul Grand Total")){
                            positionsTtcEtTva.add(i);
                        }
                    }
                    break;
                case "_entete":
                    for(int i= 0 ; i < titres.length; i++){
                        String titre = titres[i];
                        if(titre.contains(ConstantNF.MONTANT_TTC_PAR_TVA.toString()) || titre.contains(ConstantNF.MONTANT_TTC.toString())){
                            positionsTtcEtTva.add(i);
                        }
                    }
                    break;
            }
            return positionsTtcEtTva;
        }
    }

    /**
     * Formate une valeur simple ou une liste "taux:montant|taux:montant"
     */
    public static String formatTvaValue(String in){
        String out = "";
        // A colon marks a list of rate:amount pairs split on '|'; split drops empty tokens, so
        // "20:5||10:2" has two pairs.
        if(in.contains(":")) {
            String[] split = StringUtils.split(in, '|');
            for (int x = 0; x < split.length; x++) {
                String[] split2 = StringUtils.split(split[x], ':');
                out += GetterUtil.getString(new BigDecimal(split2[0])) + ":" + GetterUtil.getString(new BigDecimal(split2[1].replace("\u2011", "-")));
                if (x < split.length-1) {
                    out += "|";
                }
            }
        } else {
            // A single amount is parsed the same way and formatted with the NF number formatter.
            out = StringsUtils.formatBigDecimalToStringNF(new BigDecimal(in.replace("\u2011", "-")));
        }
        return out;
    }


    /**
     * Récupère la boucle des noms de colonnes et l'affiche
     */
    public void setTitlesSize(int[] widthArray, String[] titres) {
        // Adds one header cell per width, so the title array must have at least as many entries as
        // there are widths.
        for (int nb = 0; nb < widthArray.length; nb++) {
            TypefaceTextView tv = new TypefaceTextView(this, null);
            tv.setWidth(widthArray[nb]);
            tv.setPadding(5, 5, 5, 5);
            tv.setBackgroundResource(RCCommons.getColor());
            tv.setTextColor(CommonsCore.getResourceColor(getApplicationContext(), android.R.color.white));
            tv.setText(titres[nb]);
            titreContainer.addView(tv, nb);
            // Setting the height only works after addView, which gives the cell its layout params.
            tv.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Same header as above, built from a list of titles; here the loop runs over the titles, so
     * the width array must be at least as long.
     */
    public void setTitlesSize(int[] widthArray, List<String> titres) {
        for (int nb = 0; nb < titres.size(); nb++) {
            TypefaceTextView tv = new TypefaceTextView(this, null);
            tv.setWidth(widthArray[nb]);
            tv.setPadding(5, 5, 5, 5);
            tv.setBackgroundResource(RCCommons.getColor());
            tv.setTextColor(CommonsCore.getResourceColor(getApplicationContext(), android.R.color.white));
            tv.setText(titres.get(nb));
            titreContainer.addView(tv, nb);
            tv.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
        }
    }
}
