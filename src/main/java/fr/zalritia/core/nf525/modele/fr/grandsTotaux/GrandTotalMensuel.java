/*
 * Models the grand total of one calendar month, from its first day to its last, using the daily
 * grand total table as its calculation source. Before a calculation, emptyDatas seeds the
 * perpetual totals from the newest monthly row, so each month continues the running totals of the
 * previous one.
 */
package fr.zalritia.core.nf525.modele.fr.grandsTotaux;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class GrandTotalMensuel extends GrandTotalPeriode {

    public static final String TABLE_NAME = "spe_nf_grand_total_mensuel";

    GrandTotalMensuel() {
        super();
    }

    public GrandTotalMensuel(int annee, int mois) {
        // The bounds come from DateUtils for the given year and month.
        super(DateUtils.getFirstDayOfMonth(annee, mois), DateUtils.getLastDayOfMonth(annee, mois));
        Log_Dev.nf.i(getClass(), "GrandTotalPeriode", "Init du GTP pour la période : " + dateDebut.toString() + " : " + dateFin.toString());
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getPeriodePrefix() {
        return "Mois";
    }

    @Override
    protected String getTableCalculName() {
        return GrandTotalJournalier.TABLE_NAME;
    }

    @Override
    protected void emptyDatas() {
        // Reads the perpetual columns from the row with the highest ID in the monthly table.
        List<HashMap<String, Object>> derniereLigneGTMensuel = QueryExecutor.rawSelect("SELECT " + ConstantNF.ENC_GTP_PER_TTC + "," + ConstantNF.ENC_GTP_PER_TTC_ABS + " FROM " + getTableName() + " ORDER BY ID DESC LIMIT 1");
        // If no month has been recorded yet, the totals keep their current values, zero by
        // default.
        if (derniereLigneGTMensuel.size() > 0) {
            HashMap<String, Object> lastGTPerpetuelMap = derniereLigneGTMensuel.get(0);
            totalPerpetuelReel = GetterUtil.getBigDecimal(lastGTPerpetuelMap, ConstantNF.ENC_GTP_PER_TTC.name());
            totalPerpetuelAbs = GetterUtil.getBigDecimal(lastGTPerpetuelMap, ConstantNF.ENC_GTP_PER_TTC_ABS.name());
        }
    }

    @Override
    public String getPeriodeName() {
        // Year and zero-padded month, so month 4 gives "_04".
        return dateDebut.year + "_" + String.format(Locale.getDefault(), "%02d", dateDebut.month);
    }
}
