/*
 * Produces the description document that accompanies an archive and then archives the grand total
 * it wraps. The archive step first copies a bundled template into ModelNF.NF_PATH_ENCOURS as
 * DOC.txt and fills in its two placeholders. It then appends company and register details and a
 * signature, and only after that calls grandTotalNF.archive(), with the KPI timer covering both
 * steps. The signature is chained: it is built from the grand total's tax and total together with
 * the newest signature stored in spe_nf_signature_archive.
 */
package fr.zalritia.core.nf525.modele.fr.archive;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.appHealth.archives.archiveNF.ArchivesNF;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.ModelNF;
import fr.zalritia.core.nf525.modele.fr.grandsTotaux.GrandTotalNF;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureArchive;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureNF;
import fr.zalritia.core.utils.FileUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.Date;

public class ArchiveInfoNF {

    public static final String ZIP_FILE_NAME = "Archive_Exported_";
    public static final String ZIP_EXTENSION = ".zip";


    /**
     * Source of the archive name, tax, total and zip destination; every derived value in this
     * class reads from it.
     */
    private GrandTotalNF grandTotalNF;
    private ArchivesNF.ArchiveType type;
    private String zipFileName;

    public ArchiveInfoNF(GrandTotalNF grandTotalNF, ArchivesNF.ArchiveType type){
        this.type = type;
        this.grandTotalNF = grandTotalNF;
        // Fixed at construction from the grand total's archive name, e.g. "P1" gives
        // "Archive_Exported_P1.zip"; it is written into DOC.txt but getZipFile() does not use it.
        zipFileName = ZIP_FILE_NAME + grandTotalNF.getArchiveName() + ZIP_EXTENSION;
    }

    public ArchivesNF.ArchiveType getType() {
        return type;
    }

    public String getZipFileName() {
        return zipFileName;
    }


    /**
     * The order matters: DOC.txt is fully written before grandTotalNF.archive() runs.
     */
    public void archive(Context context) {
        Log_Kpi kpi = new Log_Kpi(Log_Kpi.KpiMetrics.NF_ARCHIVE);
        createDocArchive(context);
        grandTotalNF.archive();
        kpi.end();
    }

    private void createDocArchive(Context context) {
        // Loads the template as a classpath resource through the context's class and places it at
        // DOC.txt, replacing the placeholders below on each run.
        FileUtils.moveFileTo(context.getClass().getResourceAsStream("/nf/doc_archive_nf.txt"),ModelNF.NF_PATH_ENCOURS+"/DOC.txt");

        // A child path with a leading slash still resolves under the parent directory, so this is
        // the same file written just above.
        File docArchive = new File(ModelNF.NF_PATH_ENCOURS, "/DOC.txt");
        String content = FileUtils.getFileContent(docArchive);
        // replaceAll treats the first argument as a regex and the second as a replacement pattern,
        // so a '$' or '\' in a resource string is interpreted rather than copied.
        content = content
                .replaceAll("appname", CommonsCore.getResourceString(context, R.string.appname))
                .replaceAll("site_rc_clients",  CommonsCore.getResourceString(context, R.string.site_clients));

        MappingManager mappingManager = MappingManager.getInstance();
        // Taken once so that the readable "Date:" line and the signature use the same instant,
        // though they are formatted differently.
        Date currentDate = new Date(System.currentTimeMillis());
        content += "\r\nDate: "+currentDate+"\r\n";
        content += "Période: "+grandTotalNF.getArchiveName()+"\r\n";
        content += "Application: "+CommonsCore.getResourceString(context, R.string.appname)+"\r\n";
        content += "Version: "+mappingManager.getVariableValue(RoverCashVariableInstance.ROVERCASH_VERSION)+"\r\n";
        content += "Nom de l'archive: "+zipFileName+"\r\n";
        content += "SIRET: "+mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_SIRET)+"\r\n";
        content += "Code APE: "+mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_APE)+"\r\n";
        content += "TVA Intracommunautaire: "+mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_TVA)+"\r\n";
        content += "Code caisse: "+ModelNF.templateCodeCaisse()+"\r\n";
        String addr = mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_ADDRESS);
        content += "Adresse: "+addr+"\r\n";
        content += "Pays: "+mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_COUNTRY)+"\r\n";
        content += "Signature de l'archive:\r\n";
        // Appended last, so the signature block ends the document.
        content += getSignature(currentDate);
        // Writes the assembled text back to the same DOC.txt that was read above.
        FileUtils.putContent(docArchive, content, false);
    }

    /**
     * Returns the most recent archive signature by highest id_signature_archive. When the table is
     * empty it returns "" instead of null, so the very first archive still has a value to chain
     * from.
     */
    public String getLastSignature(){
        //On va chercher la signature du précédent grand total
        String signature = QueryExecutor.rawSelectValue("SELECT "+ConstantNF.SIGNATURE.name()+" FROM spe_nf_signature_archive ORDER BY id_signature_archive DESC LIMIT 1");
        //S'il n'y a pas de signatures, c'est le premier grand total
        if (signature == null){
            signature = "";
        }
        return signature;
    }

    /**
     * Combines the current seller, the date in NF_DATE_FORMATER form, the formatted tax, the total
     * including tax and the previous archive signature into a SignatureArchive, and returns its
     * formatted text.
     */
    private String getSignature(Date date) {
        //Initialisation du vendeur
        LMBVendeur vendeur = VendeurHolder.getInstance().getCurrent();

        //Calcul de la taxe à partir du grand total
        String tva = grandTotalNF.getFormattedTVA(true);
        BigDecimal ttc = grandTotalNF.getTotalTTC();

        //Calcul de la signature du total
        SignatureNF signature = new SignatureArchive(vendeur, SignatureNF.NF_DATE_FORMATER.format(date), tva, ttc, getLastSignature());
        return signature.getSignatureFormatted();
    }

    /**
     * Comes from the grand total, not from zipFileName.
     */
    public File getZipFile() {
        return grandTotalNF.getZipFileDestination();
    }
}
