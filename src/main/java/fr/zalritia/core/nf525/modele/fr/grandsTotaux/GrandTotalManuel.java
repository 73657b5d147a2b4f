/*
 * Models the grand total of a range chosen by the caller, using the daily grand total table as its
 * calculation source and ENC_GTP_NID as its key. The nested closing variant changes only the
 * prefix, so it shares the table, the key and the naming.
 */
package fr.zalritia.core.nf525.modele.fr.grandsTotaux;

import fr.zalritia.core.nf525.ConstantNF;

import java.util.Date;
import java.util.Locale;

public class GrandTotalManuel extends GrandTotalPeriode {

    public static final String TABLE_NAME = "spe_nf_grand_total_manuel";

    public GrandTotalManuel(Date dateDebut, Date dateFin) {
        super(dateDebut, dateFin);
    }

    @Override
    protected String getPeriodePrefix() {
        return "Manuel";
    }

    @Override
    public String getPeriodeName() {
        // Both dates are written as year, month and day with zero padding, joined by an
        // underscore; month 1 and day 5 become "01" and "05".
        return dateDebut.year + String.format(Locale.getDefault(), "%02d", dateDebut.month) + String.format(Locale.getDefault(), "%02d", dateDebut.day)
                + "_" + dateFin.year + String.format(Locale.getDefault(), "%02d", dateFin.month) + String.format(Locale.getDefault(), "%02d", dateFin.day);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ConstantNF getPrimaryKey() {
        return ConstantNF.ENC_GTP_NID;
    }

    @Override
    protected String getTableCalculName() {
        return GrandTotalJournalier.TABLE_NAME;
    }

    /**
     * Closing totals differ from manual ones only by their prefix.
     */
    public static class GrandTotalCloture extends GrandTotalManuel{
        public GrandTotalCloture(Date dateDebut, Date dateFin) {
            super(dateDebut, dateFin);
        }

        @Override
        protected String getPeriodePrefix() {
            return "Cloture";
        }
    }
}
