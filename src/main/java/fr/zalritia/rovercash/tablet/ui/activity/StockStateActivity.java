/*
 * Lists article stock levels for the default stock, filtered by the sign of the quantity and
 * sortable by column. Three toggles choose which quantities appear (negative, positive, zero), and
 * four headers choose the sort column. Every change rebuilds the SQL text and sets a new paging
 * adapter that loads rows 30 at a time. The screen opens showing only negative stock, sorted by
 * quantity in ascending order. Switching to a vendor without the stock-admin right sends the app
 * back to the home screen.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import fr.zalritia.commons.graphics.animation.ToggleButtonAnimation;
import fr.zalritia.commons.graphics.componants.ToggleButonRC;
import fr.zalritia.commons.ui.adapter.PagingListAdapter;
import fr.zalritia.commons.utils.SearchUtils;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBNumberDisplay;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.accueil.AccueilActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StockStateActivity extends LMBTabletActivity{

    private static final String STOCK = "s.qte";
    private static final String PRIMARY = "a.id_article";
    private static final String LIB = "a.lib";

    /**
     * Holds a column name, optionally followed by " DESC", and is appended as it stands after
     * ORDER BY.
     */
    private String orderClause = STOCK;
    private ListView stockList;
    private ToggleButonRC toggleNeg;
    private ToggleButonRC togglePos;
    private ToggleButonRC toggleZero;


    @Override
    protected void onVendeurSwitched() {
        if(!VendeurHolder.getCurrentVendeur().canAdminEtatStocks()){
            AccueilActivity.open(this);
        }
    }

    @Override
    public String getPageTitle() {
        return getResources().getString(R.string.titre_stock_state);
    }

    @Override
    protected View getContentLayout(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        LinearLayout content = (LinearLayout) layoutInflater.inflate(R.layout.activity_stock_state, viewGroup, false);

        stockList = content.findViewById(R.id.stock_list);

        toggleNeg = content.findViewById(R.id.param_stock_neg);
        togglePos = content.findViewById(R.id.param_stock_pos);
        toggleZero = content.findViewById(R.id.param_stock_zero);

        // Set before the listeners are attached, so this initial state triggers no log entry and
        // no extra refresh.
        toggleNeg.setToggle(true);

        toggleNeg.setOnToggleListener(toggledListener);
        togglePos.setOnToggleListener(toggledListener);
        toggleZero.setOnToggleListener(toggledListener);

        // Each header gets its own listener holding one column; all of them share orderClause.
        content.findViewById(R.id.sort_marque).setOnClickListener(new SortListener("lib_marque"));
        content.findViewById(R.id.sort_lib).setOnClickListener(new SortListener(LIB));
        content.findViewById(R.id.sort_qte).setOnClickListener(new SortListener(STOCK));
        content.findViewById(R.id.sort_categ).setOnClickListener(new SortListener("catalogue_categories.ordre_general"));

        // The first list is built here; later refreshes come from the toggles and the headers.
        refreshArticleStockList();
        return content;
    }

    private ToggleButtonAnimation.OnButtonToggledListener toggledListener = new ToggleButtonAnimation.OnButtonToggledListener(){
        @Override
        public void OnButtonToggled(ToggleButtonAnimation source, boolean toggle) {
            // The source is identified by comparing it with each button's inner toggle; anything
            // that is neither the positive nor the negative toggle is logged as the zero toggle.
            if(source == togglePos.getToggle()){
                Log_User.logToggle(Log_User.Element.STOCK_DISPLAY_POS, toggle);
            }else if(source == toggleNeg.getToggle()){
                Log_User.logToggle(Log_User.Element.STOCK_DISPLAY_NEG, toggle);
            }else{
                Log_User.logToggle(Log_User.Element.STOCK_DISPLAY_ZERO, toggle);
            }
            refreshArticleStockList();
        }
    };

    private void refreshArticleStockList(){
        String whereClause = getWhereClause();
        // An empty filter means no toggle is on, and the list then gets an adapter built with no
        // query.
        if(StringUtils.isNotBlank(whereClause)){

            // Whatever the toggles, only available articles are listed whose declension status is
            // not 2 and which are not system articles.
            whereClause += " AND a.statut_dispo = 1 AND a.statut_declinaison != 2 AND a.systeme != 1 ";

            String from = "SELECT " + StringUtils.join(Arrays.asList("a.lib", "a.id_article", STOCK, "lib_marque", "catalogue_categories.lib AS libcateg"), ", ");
            from += ", " + StringUtils.join(SearchUtils.giveAlias("a", SearchUtils.Articles.refCols), ", ");
            from += " FROM articles a";
            from += " JOIN stocks_articles s on ";
            from += PRIMARY + " = " + " s.id_article";
            from += " INNER JOIN articles_categories ON a.id_article =articles_categories.id_article  AND articles_categories.principal = 1 INNER JOIN catalogue_categories ON articles_categories.id_catalogue_categorie = catalogue_categories.id_catalogue_categorie AND( catalogue_categories.actif = 'true' OR catalogue_categories.actif = 1) ";
            // The brand join is requested through SearchUtils.addJoin on the text with its WHERE
            // already in place; the default stock condition is appended after it.
            from = SearchUtils.addJoin(from + " WHERE " + whereClause, "catalogue_marques", "a", "id_marque", "m", true);

            from += " AND " + "s." + "id_stock = " + RoverCashVariableInstance.DEFAULT_STOCK_ID.get();

            // Grouping by article gives one row per article id.
            from += " GROUP BY " + "s." + "id_article";

            from += " ORDER BY " + orderClause;


            stockList.setAdapter(new ArticlesStocksAdapter(from));
            return;
        }
        ArticlesStocksAdapter adapter = new ArticlesStocksAdapter(null);
        stockList.setAdapter(adapter);
    }

    /**
     * Joins the enabled quantity conditions with OR inside parentheses. For example, negative and
     * zero enabled give "(s.qte < 0 OR  s.qte = 0)"; with none enabled it returns an empty string.
     */
    private String getWhereClause(){
        List<String> stocksClause = new ArrayList<>();
        if(toggleNeg.isToggle()){
            stocksClause.add("s.qte < 0");
        }
        if(togglePos.isToggle()){
            stocksClause.add("s.qte > 0");
        }
        if(toggleZero.isToggle()){
            stocksClause.add(" s.qte = 0");
        }
        if(stocksClause.isEmpty()){
            return "";
        }

        return "(" + StringUtils.join(stocksClause, " OR ") + ")";
    }

    private class ArticlesStocksAdapter extends PagingListAdapter {

        /**
         * The page size is 30, and the first page is requested straight from the constructor.
         */
        ArticlesStocksAdapter(String sql){
            super(stockList, sql, 30);
            getNextPage();
        }

        @Override
        public View generateLine(HashMap<String, Object> rowDatas, int i, View reusedView, ViewGroup viewGroup) {
            View view;
            LMBArticle article = new LMBArticle();
            article.setDatas(rowDatas);
            ArticleStockHolder holder;
            if(reusedView == null){
                holder = new ArticleStockHolder();
                view = getLayoutInflater().inflate(R.layout.article_stock_line, viewGroup, false);
                holder.ref = view.findViewById(R.id.article_ref);
                holder.marque = view.findViewById(R.id.article_marque);

                holder.lib = view.findViewById(R.id.article_lib);
                holder.qte = view.findViewById(R.id.article_stock_qte);
                holder.categ = view.findViewById(R.id.article_categ);
                view.setTag(holder);
            }else{
                view = reusedView;
                holder = (ArticleStockHolder)view.getTag();
            }
            float qte = GetterUtil.getFloat(rowDatas.get("qte"));
            // The reference shown is the first non-blank of reference 1, the LMB ref and the ERP
            // ref, otherwise "-"; a blank brand shows "N/D".
            holder.ref.setText(DisplayUtils.firstNotBlank(article.getReference1(), article.getRefLmb(), article.getRefErp(), "-"));
            holder.marque.setText(DisplayUtils.firstNotBlank(GetterUtil.getString(rowDatas.get("lib_marque")), "N/D"));
            holder.lib.setText(rowDatas.get("lib").toString());
            holder.qte.setText(LMBNumberDisplay.getDisplayableNumber(String.valueOf(qte)));
            // Negative quantities are drawn in red, zero and positive ones in black.
            holder.qte.setTextColor(ActivityCompat.getColor(StockStateActivity.this, qte >= 0 ? R.color.noir : R.color.red));
            holder.categ.setText(rowDatas.get("libcateg").toString());
            return view;
        }


    }

    private class ArticleStockHolder{
        TextView ref;
        TextView marque;
        TextView lib;
        TextView categ;
        TextView qte;
    }

    private class SortListener implements View.OnClickListener{
        private String col;
        private SortListener(String col){
            this.col = col;
        }

        @Override
        public void onClick(View v) {
            // Clicking the same header flips the direction. With "s.qte" set, a click on the
            // quantity header gives "s.qte DESC"; a third click no longer matches and resets it to
            // "s.qte" ascending. A different header always starts ascending.
            if(orderClause.matches(col)){
                orderClause += " DESC";
            }else{
                orderClause = col;
            }
            refreshArticleStockList();
        }
    }
}
