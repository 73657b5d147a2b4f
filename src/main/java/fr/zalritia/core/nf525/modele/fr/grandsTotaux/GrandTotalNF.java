/*
 * Abstract base for every grand total. It builds the period id from a prefix, the till code and a
 * period name, and it holds the per-VAT amounts and the two perpetual running totals. A row is
 * built by putting values with ajouterContenu and then handing the buffer to ajouterLigne.
 * Archiving exports each table to CSV in a temporary folder, zips it into the archive folder,
 * deletes the temporary folder, and only then calls the purgeTables hook that subclasses override.
 */
package fr.zalritia.core.nf525.modele.fr.grandsTotaux;

import android.content.Context;

import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.MultipleLabelsItem;
import fr.zalritia.core.R;
import fr.zalritia.core.csv.CSVFile;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.ModelNF;
import fr.zalritia.core.utils.FileUtils;
import org.zeroturnaround.zip.ZipUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class GrandTotalNF extends ModelNF {

    private static final String TYPE_OP = "Grand Total";

    public static final MultipleLabelsItem ITEM = new MultipleLabelsItem() {

        @Override
        public String getLabel() {
            return "Grands_Totaux";
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_grands_totaux);
        }
    };

    /**
     * A LinkedHashMap keeps the VAT rates in the order they were inserted.
     */
    protected Map<String, BigDecimal> mapTVAMontant = new LinkedHashMap<>();
    protected BigDecimal totalPerpetuelReel = BigDecimal.ZERO;
    protected BigDecimal totalPerpetuelAbs = BigDecimal.ZERO;

    GrandTotalNF() {
        super();
    }

    GrandTotalNF(LMBVente vente) {
        super(vente);
    }

    public String getArchiveName() {
        return getIdPeriode();
    }

    public String getIdPeriode() {
        // For example "Mois_<caisse>_<année>_04" for a monthly total.
        return getPeriodePrefix() + "_" + getCodeCaisse() + "_" + getPeriodeName();
    }

    protected abstract String getPeriodePrefix();

    public abstract BigDecimal getTotalTTC();

    public abstract String getPeriodeName();

    public abstract String getFormattedTVA(boolean inclureTitre);

    @Override
    protected ConstantNF getLabelSignatureElectronique() {
        return ConstantNF.ENC_GTP_TAG_SIG;
    }

    @Override
    protected ConstantNF getLabelGDH() {
        return ConstantNF.ENC_GTP_HOR_GDH;
    }

    protected ConstantNF getLabelCumulGrandTotalPerpetuelReel() {
        return ConstantNF.ENC_GTP_PER_TTC;
    }

    protected ConstantNF getLabelCumulGrandTotalPerpetuelAbsolu() {
        return ConstantNF.ENC_GTP_PER_TTC_ABS;
    }

    protected ConstantNF getLabelMontant() {
        return ConstantNF.ENC_GTP_TTC;
    }

    protected ConstantNF getLabelMontantParTVA() {
        return ConstantNF.ENC_GTP_MTN_TVA_TTC;
    }

    /**
     * Shared buffer for the row being built; this class never clears it, so a label that is not
     * put again keeps its previous value.
     */
    private LinkedHashMap<ConstantNF, String> uneLigne = new LinkedHashMap<>();

    protected void ajouterLigne() {
        ajouterLigne(uneLigne);
    }

    protected void ajouterContenu(ConstantNF label, String contenu) {
        // Putting the same label twice replaces the earlier value.
        uneLigne.put(label, contenu);
    }

    public BigDecimal getTotalPerpetuelAbs() {
        return totalPerpetuelAbs;
    }

    public BigDecimal getTotalPerpetuelReel() {
        return totalPerpetuelReel;
    }

    @Override
    public String getTypeOperation() {
        return TYPE_OP;
    }

    public void archive(){
        // The default archive does not write CSV files for empty tables.
        createArchive(this, false);
    }

    public File getZipFileDestination(){
        String dossier = ModelNF.NF_PATH_ARCHIVE;
        String nomFichier = "Archive_Exported_" + getArchiveName() + ".zip";

        File dossierDestination = new File(dossier);
        // The archive folder is created on demand before the zip file is created.
        if (!dossierDestination.exists()) {
            dossierDestination.mkdirs();
        }

        return FileUtils.createFile(dossier + "/" + nomFichier, false);
    }

    // Exports each table to CSV, zips the result, then purges the tables
    protected static void createArchive(GrandTotalNF grandTotal, boolean writeEmpty) {
        // With no tables, nothing is exported, zipped or purged.
        List<String> tableList = getTables();
        if(tableList.isEmpty()) return;

        File tmpFichiers = FileUtils.createDir(ModelNF.NF_PATH_ENCOURS_TMP);

        // DOC.txt is moved into the temporary folder so that it ends up inside the zip.
        FileUtils.moveFileTo(new File(ModelNF.NF_PATH_ENCOURS, "DOC.txt"), tmpFichiers.getPath());

        for (String tableName : tableList) {
            CSVFile csvFile = CSVFile.fromSQLTable(tmpFichiers, tableName);
            // A null CSV is skipped; an empty one is written only when writeEmpty is true.
            if(csvFile != null && (writeEmpty || !csvFile.getLines().isEmpty())){
                csvFile.write();
            }
        }

        try {
            ZipUtil.pack(tmpFichiers, grandTotal.getZipFileDestination());
            FileUtils.removeFolderAndContent(tmpFichiers.getPath());
        } catch (Exception e) {
            CrashlyticsUtils.recordException(e);
            Log_Dev.nf.w(grandTotal.getClass(), "createArchiveGtp", e.getMessage());
            return;
        }
        // Purging runs only once packing has succeeded.
        grandTotal.purgeTables(tableList);
    }

    /**
     * By default no data is deleted; subclasses choose what to remove after a successful archive.
     */
    protected void purgeTables(List<String> tableList){

    }

    /**
     * By default this returns true; the daily total overrides it to return false.
     */
    protected boolean addFileIfEmpty(){
        return true;
    }
}
