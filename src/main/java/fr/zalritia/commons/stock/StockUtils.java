package fr.zalritia.commons.stock;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBStock;
import fr.zalritia.core.utils.GetterUtil;

import java.util.List;

/**
 * The stock of an article on its card: one line per active stock (depot) with its quantity when
 * the shop has several, otherwise its total; nothing for an article without stock management.
 */
public class StockUtils {

    public static void initStock(Activity activity, LinearLayout layout, LMBArticle article, boolean tabMode) {
        layout.removeAllViews();
        layout.setOrientation(LinearLayout.VERTICAL);
        if (article == null || !article.haveGestionStock()) {
            return;
        }
        List<LMBStock> stocks = UIFront.getListOf(new LMBSimpleSelect(LMBStock.class, LMBStock.ACTIF + " = 1"));
        if (stocks.size() <= 1) {
            layout.addView(line(activity, activity.getString(R.string.stock), article.getStockTotal().stripTrailingZeros().toPlainString()));
            return;
        }
        for (LMBStock stock : stocks) {
            layout.addView(line(activity, GetterUtil.getString(stock.getData(LMBStock.LIB)), article.getStock(stock.getKeyValue()).stripTrailingZeros().toPlainString()));
        }
    }

    private static TextView line(Activity activity, String lib, String qte) {
        TextView text = new TextView(activity);
        text.setText(lib + " : " + qte);
        return text;
    }
}
