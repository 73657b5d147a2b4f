package fr.zalritia.commons.activities.historique;

import android.content.Context;

import fr.zalritia.commons.R;
import fr.zalritia.core.model.document.LMDocument;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One row of the sales history: its date (day and time, none for the rows that add up a period),
 * its columns from left to right, its amount, and the document it stands for.
 */
public class HistoLine {

    public Date date;
    public String day = "";
    public String time = "";
    public String leftTxt = "";
    public String midLeftTxt = "";
    public String mid = "";
    public String midRightTxt = "";
    public String rightTxt = "";
    public BigDecimal montant = BigDecimal.ZERO;
    public LMDocument doc;
    public long idDoc;

    /** The column titles of a search type. */
    public static HistoLine getHeader(Context context, HistoQueryManager.SearchType searchType) {
        HistoLine header = new HistoLine();
        switch (searchType) {
            case ARTICLES:
                header.leftTxt = context.getString(R.string.articles);
                header.midLeftTxt = context.getString(R.string.reference);
                header.midRightTxt = context.getString(R.string.histo_quantite);
                header.rightTxt = context.getString(R.string.total);
                break;
            case REGLEMENTS:
                header.leftTxt = context.getString(R.string.ticket);
                header.midLeftTxt = context.getString(R.string.reference);
                header.midRightTxt = context.getString(R.string.reglements);
                header.rightTxt = context.getString(R.string.total);
                break;
            case TVA:
                header.leftTxt = context.getString(R.string.heure);
                header.midRightTxt = context.getString(R.string.histo_montant_ht);
                header.rightTxt = context.getString(R.string.histo_montant_tva);
                break;
            case COMMANDES:
                header.mid = context.getString(R.string.string_completed); // what is paid, then the columns of any document
            default:
                header.leftTxt = context.getString(R.string.reference);
                header.midLeftTxt = context.getString(R.string.client);
                header.midRightTxt = context.getString(R.string.vendeur);
                header.rightTxt = context.getString(R.string.total);
                break;
        }
        return header;
    }
}
