/*
 * Backs a phone product list. Each row shows an article's label, photo, stock state and TTC price,
 * and tapping the row opens RCPFicheArticle with the article as a parcelable extra. Each row also
 * has a side drawer, opened from a dedicated view. Its add button adds a doc line for the article
 * through the DocHolder singleton, posts an info message, then posts a data-updated message
 * carrying the article through RoverCashMessageService. Rows are recycled through a ViewHolder
 * kept in the view tag, so getView resets every listener on each call to point at the row's
 * current article.
 */
package fr.zalritia.rovercash.smartphone.ui.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.graphics.typeface.ImageViewColored;
import fr.zalritia.commons.utils.RCPicasso;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.internal.MSDataMessageWrapper;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBArticlePhoto;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.RCPFicheArticle;
import fr.zalritia.rovercash.smartphone.ui.activity.RCPhoneActivity;

import java.math.BigDecimal;
import java.util.List;

class PArticlesAdapter extends BaseAdapter {
    /**
     * Bundle key under which the tapped article is stored for RCPFicheArticle.
     */
    public static final String ARTICLE = "article";
    private RCPhoneActivity activity;
    private List<LMBArticle> articles;
    private LayoutInflater inflater;

    public PArticlesAdapter(RCPhoneActivity activity, LayoutInflater inflater, List<LMBArticle> articles) {
        super();
        this.activity = activity;
        this.inflater = inflater;
        this.articles = articles;
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object getItem(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final LMBArticle article;

        article = articles.get(position);
        // Child views are looked up only when a row is first inflated. A recycled row reuses the
        // holder stored in its tag, so setTag must run after the lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.p_product_line, parent, false);

            holder = new ViewHolder();
            holder.libel = (TextView) convertView.findViewById(R.id.p_article_line_lib);
            holder.categ = (TextView) convertView.findViewById(R.id.p_article_line_categ);
            holder.photo = (ImageView) convertView.findViewById(R.id.p_article_line_photo);
            holder.stockState = (ImageViewColored) convertView.findViewById(R.id.p_article_line_stock_state);
            holder.nbStock = (TextView) convertView.findViewById(R.id.p_article_line_nb_stock);
            holder.price = (TextView) convertView.findViewById(R.id.p_article_line_price);
            holder.priceProm = (TextView) convertView.findViewById(R.id.p_article_line_price_prom);
            holder.openDrawer = convertView.findViewById(R.id.p_article_line_open_drawer);
            holder.drawer = (DrawerLayout) convertView.findViewById(R.id.p_article_line_drawer);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.libel.setText(article.getDataAsString("lib"));
        // A stock-managed article shows its count. A stock above zero takes the app colour from
        // RCCommons: for 3, compareTo gives 1. Zero or a negative stock turns red: for 0,
        // compareTo gives 0. Without stock management the icon becomes nav_full and the count
        // reads n_a.
        boolean management_stock = article.getDataAsBoolean("gestion_stock");
        if (management_stock) {
            BigDecimal bdStock = article.getStock();
            if (bdStock.compareTo(BigDecimal.ZERO) == 1) {
                holder.stockState.setColorId(RCCommons.getColor());
            } else {
                holder.stockState.setColorId(R.color.red);
            }
            holder.nbStock.setText(activity.getResources().getString(R.string.p_line_nb_stock) + " " + bdStock);
        } else {
            holder.stockState.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.nav_full));
            holder.nbStock.setText(activity.getResources().getString(R.string.p_line_nb_stock) + " " + activity.getResources().getString(R.string.n_a));
        }
        // Padding is set in both branches because a recycled row may still carry the other case's
        // padding. Without a photo, a key value of -1 shows encaissement_rapide and any other key
        // shows no_picture_grey.
        LMBArticlePhoto photo = article.getPhoto();
        if (photo != null) {
            RCPicasso.get().display(photo, holder.photo);
            holder.photo.setPadding(5,5,5,5);
        } else {
            holder.photo.setPadding(0,0,0,0);
            if(article.getKeyValue() == -1){
                holder.photo.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.encaissement_rapide));
            }else holder.photo.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.no_picture_grey));
        }

        // The price is the article's TTC unit price, formatted with its currency.
        holder.price.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(article.getPuTTC()));

        // A new listener is created on each bind so that a recycled row's drawer button refers to
        // this article, not to the one it showed before.
        holder.openDrawer.setOnClickListener(new onOpenDrawer(holder.drawer, article));
        // priceZone is never looked up in the layout
        if (holder.priceZone != null) {
            holder.priceZone.setOnClickListener(new onOpenDrawer(holder.drawer, article));
        }

        // The lambda captures the final article of this bind, so each tap opens the sheet for the
        // article currently shown in the row.
        convertView.setOnClickListener(clickedView -> {
                    Intent fichePIntent = new Intent(activity, RCPFicheArticle.class);
                    Bundle articleBundle = new Bundle();
                    articleBundle.putParcelable(ARTICLE, article);
                    fichePIntent.putExtras(articleBundle);
                    activity.startActivity(fichePIntent);
                }
        );

        return convertView;
    }

    /**
     * Caches a row's child views so that recycled rows skip findViewById. getView fills it once
     * per inflation.
     */
    private static class ViewHolder {
        TextView libel, categ, nbStock, price, priceProm;
        ImageView photo;
        ImageViewColored stockState;
        DrawerLayout drawer;
        View openDrawer, priceZone;
    }

    /**
     * Opens the row's drawer from the right with a transparent scrim, and on every open wires the
     * drawer's add button to this listener's article.
     */
    private class onOpenDrawer implements View.OnClickListener {
        private DrawerLayout drawer;
        private LMBArticle article;

        onOpenDrawer(DrawerLayout drawer, LMBArticle article) {
            this.drawer = drawer;
            this.article = article;
        }

        @Override
        public void onClick(View v) {
            drawer.openDrawer(Gravity.RIGHT);
            drawer.setScrimColor(ContextCompat.getColor(activity, R.color.transparent));
            initDrawerListener();
        }

        private void initDrawerListener() {
            // Wiring happens on each open rather than at bind time, so the add button acts on the
            // article of whichever listener last opened this drawer.
            drawer.findViewById(R.id.p_article_drawer_add).setOnClickListener(onAddArticle);
        }

        private View.OnClickListener onAddArticle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DocHolder.getInstance().addDocLineStdImpl(article, null);
                RoverCashMessageService.getInstance().postInfo(activity.getResources().getString(R.string.product_added_in_ticket));
                // Message.obtain sets a main-looper handler as target, MSMasks.DATA as what,
                // MSDataMessageWrapper.UPDATED as arg1, -1 as arg2 and the article as obj. It is
                // posted after the info message.
                Message message = Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.DATA, MSDataMessageWrapper.UPDATED, -1, article);
                RoverCashMessageService.getInstance().post(message);
            }
        };

        private View.OnClickListener onCloseDrawer = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.RIGHT);
            }
        };
    }
}
