/*
 * Builds SQL fragments for article queries that keep only promotion rows whose start and end dates
 * bracket the current time. It also supplies the join and the column list those rows need, and it
 * is parcelled with no state of its own beyond AbstractFilter.
 */
package fr.zalritia.core.query.articles;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.model.articles.LMBPromo;
import fr.zalritia.core.query.AbstractFilter;

import java.util.Calendar;

@Deprecated
public class PromotionFilter extends AbstractFilter
{
    private static final String DATETIME = " Datetime";

    public PromotionFilter() {
    }

    @Override
    public String generateSqlitePart() {
        // The current time is formatted with the promo date formatter and placed as a literal into
        // both comparisons. The result has the form "( Datetime(articles_tarifs_promo.date_debut)
        // <= Datetime('<now>') AND Datetime(articles_tarifs_promo.date_fin) >=
        // Datetime('<now>'))", with both bounds inclusive.
        String date_str = LMBPromo.getDateFormatter().format(Calendar.getInstance().getTime());
        String range = "( " +  DATETIME + "(articles_tarifs_promo.date_debut) <= " + DATETIME + "('" + date_str + "')";
        range += " AND " + DATETIME + "(articles_tarifs_promo.date_fin) >= " + DATETIME + "('" + date_str + "'))";
        return range;
    }

    /**
     * A LEFT JOIN keeps articles that have no promotion for that tarif; their date columns come
     * back null.
     */
    public static String getFromClause(long id_tarif) {
        return " LEFT JOIN articles_tarifs_promo ON articles.id_article = articles_tarifs_promo.id_article" +
                " AND articles_tarifs_promo.id_tarif = " + id_tarif;
    }

    /**
     * The trailing comma and space let this text be placed directly in front of further selected
     * columns.
     */
    public static String getSelect() {
        return "date_debut, date_fin, ";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * No fields of its own are written; the parent writes its state, and the Parcel constructor
     * reads it back in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected PromotionFilter(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<PromotionFilter> CREATOR = new Parcelable.Creator<PromotionFilter>() {
        @Override
        public PromotionFilter createFromParcel(Parcel source) {
            return new PromotionFilter(source);
        }

        @Override
        public PromotionFilter[] newArray(int size) {
            return new PromotionFilter[size];
        }
    };
}
