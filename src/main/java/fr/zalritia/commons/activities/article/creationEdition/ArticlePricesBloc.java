/*
 * Builds the price section of the article edition form: a VAT spinner line, one line of price
 * views with one per active tariff, and, when allowed, a variable-price toggle. The spinner is
 * built first because the price line receives it and reads its selected tax when saving. Picking a
 * tax in the spinner pushes it to every price view through setTVA. On save, each price view
 * becomes an ArticleTarif holding its TTC and HT amounts, converted for calculation, plus the
 * spinner's current tax.
 */
package fr.zalritia.commons.activities.article.creationEdition;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.typeface.ArticlePriceCompoundView;
import fr.zalritia.commons.graphics.view.fillField.FillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.SpinnerFillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.ToggleFillFieldLine;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.articles.ArticleTarif;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBTarifs;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.utils.TvaUtils;
import fr.zalritia.core.profile.ProfileHolder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ArticlePricesBloc<ARTICLE extends LMBArticle> extends ArticleEditionBloc<ARTICLE> {

    private ArticlePriceFillField articlePrices;
    private SpinnerFillFieldLine.ArticleEdition<LMBTaxe> taxeSpinnerLine;

    public ArticlePricesBloc(ARTICLE article, ArticleEditionWindow.ArticleEvent event, boolean isForcedEtatFull) {
        super(article, event, isForcedEtatFull);
    }

    @Override
    protected void initArticleEditionLines() {
        // This must run before the price line is constructed: taxeSpinnerLine is passed by value,
        // so reversing the order would hand the price line null and its save would fail on
        // getValue().
        initSpinnerTVA();
        addFieldFillLine(articlePrices = new ArticlePriceFillField(article, taxeSpinnerLine));

        // The toggle is added only when the active profile is not LMB and prixVariable() agrees;
        // the base hook returns true, so here the profile alone decides.
        if(!ProfileHolder.isActiveProfileLMB() && prixVariable()){
            generateTogglePrice();
        }
    }

    private void initSpinnerTVA() {
        LMBTaxe oldTva = article.getTVA();
        // An article whose key value is above zero preselects the index of its current tax; any
        // other article gets the default index. The pair's second value is applied later in
        // initOtherContent.
        Pair<List<LMBTaxe>, Integer> pair = article.getKeyValue()>0 ? TvaUtils.getTvaListAndTvaIndex(oldTva) : TvaUtils.getTvaListAndDefaultIndex();

        addFieldFillLine(taxeSpinnerLine = new SpinnerFillFieldLine.ArticleEdition<LMBTaxe>(activity.getString(R.string.tva_applique), LINE_STYLE.ARTICLE_EDITION, pair.first, oldTva, Log_User.Element.FICHE_ARTICLE_TVA) {
            @Override
            public void save(LMBTaxe lmbTaxe) {
                ArticlePricesBloc.this.article.upsertTVA(lmbTaxe);
            }

            @Override
            protected void initOtherContent() {
                super.initOtherContent();
                this.setSelection(pair.second);
                setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Only a non-blank label is logged, but the selected tax is always
                        // forwarded to the price views.
                        if(StringUtils.isNotBlank(getValue().getLibelle())) {
                            Log_User.logSaisie(Log_User.Element.FICHE_ARTICLE_TVA, getValue().getLibelle());
                        }
                        // Every price view is given the new tax, so the amounts shown follow the
                        // spinner.
                        articlePrices.setTVA(getValue());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            @Override
            public boolean checkValue(LMBTaxe lmbTaxe) {
                // Any tax is accepted.
                return true;
            }
        });
    }
    private void generateTogglePrice(){
        addFieldFillLine(new ToggleFillFieldLine(activity.getString(R.string.create_article_divers), null, article.isMustBeEdited(),Log_User.Element.FICHE_ARTICLE_PRIX_VARIABLE) {
            @Override
            public void save(Boolean value) {
                // A true toggle is stored as 2 and a false one as 0.
                ArticlePricesBloc.this.article.setData("ve_edit_prix", value ? 2 : 0);
            }
        });
    }

    /**
     * Subclasses can override this to suppress the variable-price toggle.
     */
    protected boolean prixVariable(){
        return true;
    }

    /**
     * Single form line that stacks one ArticlePriceCompoundView per active tariff and turns them
     * back into tariffs on save.
     */
    private static class ArticlePriceFillField extends FillFieldLine{

        private LMBArticle article;
        private SpinnerFillFieldLine.ArticleEdition<LMBTaxe> taxeSpinnerLine;
        private List<ArticlePriceCompoundView> priceViewElt;

        public ArticlePriceFillField(LMBArticle article, SpinnerFillFieldLine.ArticleEdition<LMBTaxe> taxeSpinnerLine) {
            super(null, null);
            this.article = article;
            this.taxeSpinnerLine = taxeSpinnerLine;
        }

        @Override
        public boolean checkValue(Object o) {
            return true;
        }

        @Override
        public void save(Object o) {
           // priceViewElt is only filled by initField, so the field must be inflated before save
           // or setTVA is called.
           for(ArticlePriceCompoundView view : priceViewElt){
               BigDecimal puTTC = DeviseHolder.convertAmtForCalcul(view.getPuTTC());
               BigDecimal puHT = DeviseHolder.convertAmtForCalcul(view.getPuHT());
               // Each tariff is keyed by the tariff's key value. Its tax list holds a single tax:
               // the spinner's value at save time, not the tax the view was built with.
               article.putArticleTarif(new ArticleTarif(view.getTarif().getKeyValue(), puTTC, puHT, new ArrayList<>(Collections.singletonList(taxeSpinnerLine.getValue()))));
            }
        }

        public void setTVA(LMBTaxe tva){
            for(ArticlePriceCompoundView view : priceViewElt){
                view.setTaxe(tva);
            }
        }

        @Override
        protected View initField(LayoutInflater li, ViewGroup parent) {
            LinearLayout linear = (LinearLayout) li.inflate(R.layout.basic_linear_layout_vertical, parent, false);
            // Any children from the inflated layout are cleared, so only the price views appear.
            linear.removeAllViews();

            // The list is recreated on each inflation, so views from an earlier inflation are
            // dropped.
            priceViewElt = new ArrayList<>();
            List<LMBTarifs> tarifsActifs =LMBTarifs.getListTarifsActifs();
            for(int i=0; i<tarifsActifs.size(); i++){
                LMBTarifs tarifs = tarifsActifs.get(i);
                BigDecimal monTarif = article.getPuTTC(tarifs.getKeyValue());
                // The initial amount is the article's TTC price for this tariff, converted for
                // display, shown with the article's decimal count and its current tax.
                ArticlePriceCompoundView elt = new ArticlePriceCompoundView(parent.getContext(), false, tarifs, DeviseHolder.convertAmtForShowing(monTarif), article.getPriceNbDecimales(), article.getTVA(), false);
                priceViewElt.add(elt);
                // Only the first tariff is wrapped in a horizontal header row with weight 3 and
                // its view_blanc hidden; the others are added straight to the vertical layout.
                if(i == 0 ){
                    LinearLayout headerLayout = new LinearLayout(parent.getContext());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    headerLayout.setOrientation(LinearLayout.HORIZONTAL);
                    headerLayout.setLayoutParams(layoutParams);

                    LinearLayout.LayoutParams lirairesParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 3);
                    elt.setLayoutParams(lirairesParam);
                    View viewBlanc = elt.findViewById(R.id.view_blanc);
                    viewBlanc.setVisibility(View.GONE);
                    headerLayout.addView(elt);
                    linear.addView(headerLayout);
                }
                else{
                    linear.addView(elt);
                }
            }
            return linear;
        }
    }
}
