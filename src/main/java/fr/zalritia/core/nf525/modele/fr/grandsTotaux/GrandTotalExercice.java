/*
 * Models the grand total of one calendar year, from its first day to its last, stored in its own
 * table and naming the monthly grand total table as its calculation source. Its archive writes
 * every exported table to CSV even when the table has no rows. After a successful pack it deletes
 * every listed table except the grand total tables and the audit trail, then clears the errors
 * table.
 */
package fr.zalritia.core.nf525.modele.fr.grandsTotaux;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;
import fr.zalritia.core.utils.DateUtils;

import java.util.Arrays;
import java.util.List;

public class GrandTotalExercice extends GrandTotalPeriode {

    public static final String TABLE_NAME = "spe_nf_grand_total_exercice";

    public GrandTotalExercice() {
        // With no argument the period is the current year.
        this(DateUtils.getCurrentYear());
    }

    public GrandTotalExercice(int annee) {
        super(DateUtils.getFirstDayOfYear(annee), DateUtils.getLastDayOfYear(annee));
        Log_Dev.nf.i(getClass(), "GrandTotalPeriode", "Init du GTP pour la période : " + dateDebut.toString() + " : " + dateFin.toString());
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getTableCalculName() {
        return GrandTotalMensuel.TABLE_NAME;
    }

    @Override
    protected String getPeriodePrefix() {
        return "Exercice";
    }

    public int getAnnee(){
        // The start date is the first day of the requested year, so this returns the year given to
        // the constructor.
        return dateDebut.year;
    }

    @Override
    public String getPeriodeName(){
        return String.valueOf(getAnnee());
    }

    @Override
    public String getArchiveName() {
        // Each dot in the version becomes a hyphen, and the result is appended to the period id,
        // e.g. "Exercice_<caisse>_<année>_" followed by the hyphenated version.
        String versionLogiciel = CommonsCore.getRoverCashVersionWithoutBuildNumber().replaceAll("\\.", "-");
        return getIdPeriode() + "_" + versionLogiciel;
    }

    // Exercise archives include the tables even when they are empty
    @Override
    public void archive() {
        // Passing true makes createArchive write the CSV of a table even when it has no rows.
        createArchive(this, true);
    }

    @Override
    protected void purgeTables(List<String> tableList) {
        Log_Dev.nf.i(getClass(), "purgeTables");

        // The purge event is traced before any row is deleted.
        JetNF.tracer(NFEvenement.PURGE_DONNEES, "Archivage exercice");

        // Tables kept after the exercise archive
        List<String> ignored = Arrays.asList(
                GrandTotalJournalier.TABLE_NAME,
                "spe_nf_grand_total_ticket",
                GrandTotalMensuel.TABLE_NAME,
                GrandTotalExercice.TABLE_NAME,
                "spe_nf_jet_piste_audit"
        );
        for (String table : tableList) {
            // Listed tables lose all their rows; the grand totals and the audit trail stay so
            // later periods can still build on them.
            if(!ignored.contains(table)){
                QueryExecutor.rawQuery("DELETE FROM " + table);
                // The technical journal gets an extra partial-purge event once its rows are gone.
                if(table.equals("spe_nf_jet_journal_technique")){
                    JetNF.tracer(NFEvenement.PURGE_PARTIELLE_JET);
                }
            }
        }
        // The errors table is emptied on every call, whether or not it appears in tableList.
        QueryExecutor.rawQuery("DELETE FROM spe_nf_errors");
    }
}
