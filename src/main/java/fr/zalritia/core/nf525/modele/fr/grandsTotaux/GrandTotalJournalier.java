/*
 * Models the grand total of one day, from its first hour to its last second, using the ticket
 * grand total table as its calculation source. It gives the base class the ENC_GTT_* column
 * constants, while its label getters return ENC_GTP_* constants. Before a calculation, emptyDatas
 * seeds the perpetual totals from the newest row of the daily table. After archiving, only the
 * newest ticket grand total row survives, and addFileIfEmpty returns false instead of the base
 * default.
 */
package fr.zalritia.core.nf525.modele.fr.grandsTotaux;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.MultipleLabelsItem;
import fr.zalritia.core.R;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureNF;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class GrandTotalJournalier extends GrandTotalPeriode {

    public static final String TABLE_NAME = "spe_nf_grand_total_journalier";

    /**
     * The label is the table name itself; the displayable label comes from a string resource.
     */
    public static final MultipleLabelsItem ITEM = new MultipleLabelsItem() {

        @Override
        public String getLabel() {
            return TABLE_NAME;
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_grand_total_periode);
        }
    };

    /**
     * Package-private, for callers in this package that set the dates some other way.
     */
    GrandTotalJournalier() {
        super();
    }

    public GrandTotalJournalier(Date date) {
        // The day is widened to its first hour and its last second, so every ticket of that date
        // falls inside the range.
        super(DateUtils.getDateAtFirstHourOfDay(date), DateUtils.getDateAtLastSecondOfDay(date));
        Log_Dev.nf.i(GrandTotalJournalier.class, "Debug GT dateDebut = " + SignatureNF.NF_DATE_FORMATER.format(dateDebut.date) +
                ", dateFin = " + SignatureNF.NF_DATE_FORMATER.format(dateFin.date));
    }

    /**
     * These overrides supply the ENC_GTT_* constants that the base class uses as column names.
     */
    @Override
    protected ConstantNF getEncGttPerTtcAbs() {
        return ConstantNF.ENC_GTT_PER_TTC_ABS;
    }

    @Override
    protected ConstantNF getEncGttPerTtc() {
        return ConstantNF.ENC_GTT_PER_TTC;
    }


    @Override
    protected ConstantNF getEncGttMtnTvaHt() {
        return ConstantNF.ENC_GTT_MTN_TVA_HT;
    }

    @Override
    protected ConstantNF getEncGttMtnTvaTtc() {
        return ConstantNF.ENC_GTT_MTN_TVA_TTC;
    }

    @Override
    protected ConstantNF getGdhCol() {
        return ConstantNF.ENC_GTT_HOR_GDH;
    }

    @Override
    protected ConstantNF getGtTtcCol() {
        return ConstantNF.ENC_GTT_TTC;
    }

    @Override
    protected ConstantNF getGtHtCol() {
        return ConstantNF.ENC_GTT_HT;
    }

    @Override
    protected String getTableCalculName() {
        return "spe_nf_grand_total_ticket";
    }

    @Override
    public String getPeriodePrefix() {
        return "Jour";
    }

    @Override
    public String getPeriodeName() {
        // The name is built from the end date with zero-padded month and day, so month 3 and day 7
        // give "_03_07".
        return dateFin.year + "_" + String.format(Locale.getDefault(), "%02d", dateFin.month) + "_" + String.format(Locale.getDefault(), "%02d", dateFin.day);
    }

    @Override
    public String getArchiveName() {
        String versionLogiciel = CommonsCore.getRoverCashVersionWithoutBuildNumber().replaceAll("\\.", "-");
        return getIdPeriode() + "_" + versionLogiciel;
    }

    @Override
    protected void emptyDatas() {
        // Takes the perpetual totals from the row with the highest ID, which is the most recent
        // daily grand total.
        List<HashMap<String, Object>> derniereLigneGTP = QueryExecutor.rawSelect("SELECT " + ConstantNF.ENC_GTP_PER_TTC + "," + ConstantNF.ENC_GTP_PER_TTC_ABS + " FROM " + getTableName() + " ORDER BY ID DESC LIMIT 1");
        // On an empty table both totals keep the values they already hold, which the field
        // initialisers set to zero.
        if (derniereLigneGTP.size() > 0) {
            HashMap<String, Object> lastGTPerpetuelMap = derniereLigneGTP.get(0);
            totalPerpetuelReel = GetterUtil.getBigDecimal(lastGTPerpetuelMap, ConstantNF.ENC_GTP_PER_TTC.name());
            totalPerpetuelAbs = GetterUtil.getBigDecimal(lastGTPerpetuelMap, ConstantNF.ENC_GTP_PER_TTC_ABS.name());
        }
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ConstantNF getLabelGDH() {
        return ConstantNF.ENC_GTP_HOR_GDH;
    }

    @Override
    protected ConstantNF getLabelSignatureElectronique() {
        return ConstantNF.ENC_GTP_TAG_SIG;
    }

    public Date getDateDebut() {
        // Returns the Date inside the start field, from the first hour of the day.
        return dateDebut.date;
    }

    public Date getDateFin() {
        return dateFin.date;
    }

    // Keeps only the last ticket grand total row
    @Override
    protected void purgeTables(List<String> tableList) {
        Log_Dev.nf.i(getClass(), "purgeTables");
        JetNF.tracer(NFEvenement.PURGE_DONNEES, "Archivage journalier");
        // Deletes every row except the one with the largest ID, ignoring tableList. On an empty
        // table MAX(ID) is NULL and "ID != NULL" is never true in SQL, so no row is deleted.
        QueryExecutor.rawQuery("DELETE FROM spe_nf_grand_total_ticket WHERE ID != (SELECT MAX(ID) FROM spe_nf_grand_total_ticket)");
    }

    @Override
    protected boolean addFileIfEmpty() {
        return false;
    }
}
