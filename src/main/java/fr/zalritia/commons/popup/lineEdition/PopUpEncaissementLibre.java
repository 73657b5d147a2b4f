/*
 * Popup activity that edits an article line, an encaissement libre article by default, before
 * adding it to the current document. open sends the article to PopupEditionSpecifique when it has
 * a pp_edition_specifique effect; otherwise it starts this activity with the article parcel, the
 * quantity as a string, the caller's extras and the add source. initObject reads these back,
 * loadContent fills the fields, and calculateTotAmt refreshes the price and a preview line that
 * getDocLine builds lazily. saveParams writes price and tax onto the article and adds the line
 * through DocHolder, whose callback then sets label, quantity details and characteristics. prevPU,
 * captured in initObject, decides whether the price counts as manually changed.
 */
package fr.zalritia.commons.popup.lineEdition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.article.ArticleCaracsFieldsManager;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.activities.panier.doclineHolder.ExpandMenuHolder;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.process.articleEffet.PopupEditionSpecifique;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.compta.Maths;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.articles.EncaissementLibre;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.caracteristique.OptionPersonnalisationVente;
import fr.zalritia.core.model.document.DetailPuObject;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMBDocLineWithCarac;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.OnResultAddDocLine;
import fr.zalritia.core.model.document.details.DetailsQte;
import fr.zalritia.core.printer.LMBDisplayerManager;
import fr.zalritia.core.process.effetArticle.RefArticleEffet;
import fr.zalritia.core.process.effetArticle.effects.DefaultQuantity;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edition d'une ligne d'encaissement libre avant son ajout au document.
 */
public class PopUpEncaissementLibre extends PopUpEncaissementLine{

    /**
     * Extra key for the parcelled article, shared by open and initObject.
     */
    public static final String ARTICLE = "article";
    /** sur quoi on travaille*/
    protected LMBArticle article;
    protected LMDocument.SourceAddArticle source;
    protected String commentaireText;
    protected BigDecimal quantity;
    /**
     * Parsed from the "details_qte" extra; it stays null when that extra is absent or is not valid
     * JSON, and the add callback then leaves the line's quantity details untouched.
     */
    protected JSONObject detailsQte;

    /**
     * Article price taken in initObject; priceChanged compares every entered price against it.
     */
    private BigDecimal prevPU = BigDecimal.ZERO;

    /**
     * Built once by getDocLine and reused afterwards, so later edits reach it only through setters
     * such as setPuTtc in calculateTotAmt.
     */
    private LMBDocLineStandard docLine = null;

    @Override
    protected void initObject() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        //Initialisation de l'article
        if (bundle != null && bundle.containsKey(ARTICLE)) {
            article = (LMBArticle) bundle.getParcelable(ARTICLE);
        }
        // Without an article there is nothing to show, so the activity closes and return skips the
        // rest of initialisation.
        if (article == null) {
            finish();
            return;
        }

        // Defaults to one when the "qte" extra is missing; open always sets that extra from its
        // qty argument.
        quantity = BigDecimal.ONE;
        if (bundle != null && bundle.containsKey("qte")) {
            String qteStr = bundle.getString("qte");
            quantity = GetterUtil.getBigDecimal(qteStr);
        }
        source = LMDocument.SourceAddArticle.get(getIntent());

        for (OptionPersonnalisationVente opv : article.getListOfOption()) {
            opv.getCarac().onLoadedFromDatabase();
        }

        if (bundle != null) {
            if (bundle.containsKey("details_qte")) {
                String val = bundle.getString("details_qte", "");
                try {
                    detailsQte = new JSONObject(val);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if(article != null){
            prevPU = article.getPuTTC();
        }

        // The comment extra is optional; loadContent shows it, or an empty field when it is blank.
        if (bundle != null) {
            if(bundle.containsKey("commentaire"))
                commentaireText = bundle.getString("commentaire", "");
        }
    }

    @Override
    protected void calculateTotAmt() {
        super.calculateTotAmt();

        // The unit price is recomputed for the quantity on screen, stored on the preview line in
        // calculation currency and shown in the price field in display currency.
        BigDecimal val = getPuByQty(getQtyOnScreen());
        getDocLine().setPuTtc(DeviseHolder.convertAmtForCalcul(val));

        pu.setText(val.toPlainString());
    }

    @Override
    protected BigDecimal getPuByQty(BigDecimal qty) {
        // With several tariffs, the price follows the document's current tariff and the quantity,
        // shown like the price field in the display currency.
        if(article != null && article.getArticleTarifs().size() > 1){
            long idTarif = DocHolder.getInstance().getCurrentIdTarif();
            return DeviseHolder.convertAmtForShowing(article.getPuTTC(idTarif, qty));
        } else {
            return super.getPuByQty(qty);
        }
    }

    @Override
    protected LMBArticle getArticle() {
        return article;
    }

    @Override
    protected LMBDocLineStandard getDocLine() {
        if (null == docLine) {
            LMDocument doc = DocHolder.getInstance().getCurrentDoc();
            // Runs only on the first call. The price field text has its comma replaced before
            // parsing, e.g. "12,50" becomes 12.50, then converted to calculation currency.
            BigDecimal newPu = DeviseHolder.convertAmtForCalcul(new BigDecimal(pu.getText().toString().replace(",", ".")));

            DetailPuObject detailPuObject;
            // A price that differs from prevPU is recorded as a manual tariff; otherwise the
            // article's initial price detail is kept.
            if (priceChanged(newPu) || article == null) {
                detailPuObject = new DetailPuObject.TarifManuel(newPu);
            } else{
                detailPuObject = article.getInitialDetailPu();
            }

            docLine = new LMBDocLineVente(doc.getKeyValue(), doc.getModeCalcul(), article, newPu, detailPuObject, GetterUtil.getBigDecimal(qty.getText().toString()), commentaire.getText().toString(), article.getTaxes(), doc.getNextNumLine(), doc.getIdTarif(), doc.getIdZone());
        }
        return docLine;
    }

    @Override
    protected void loadContent() {

        // A default-quantity effect for the article overrides the quantity from the extras; with
        // lockQte the quantity field also loses its click listener, so tapping it does nothing.
        DefaultQuantity.DefautQteDatas defaultQte = DefaultQuantity.get(getArticle().getKeyValue());
        if(defaultQte != null){
            if(defaultQte.lockQte){
                qty.setOnClickListener(null);
            }
            updateQty(defaultQte.defautQte);
        } else {
            updateQty(quantity);
        }

        txtCategorie.setText(article.getStrCategorie());
        libelle.setText(article.getDataAsString("lib"));
        pu.setText(DeviseHolder.convertAmtForShowing(article.getPuTTC()).toPlainString());

        isChangeSelectedTextView = true;

        // The price field is preselected and highlighted only when the article allows price
        // editing or the current seller may change line prices.
        if (article.isVeEditPrix() || VendeurHolder.getCurrentVendeur().canAdminModifierPrixLigne()) {
            lastTextViewClicked = pu;
            lastTextViewClicked.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.noir));
            lastTextViewClicked.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.dr_arrondi_bleu));
        }

        commentaire.setText(StringUtils.isNotBlank(commentaireText) ? commentaireText : "");

        // Characteristic fields are built only when the article has personalisation options or a
        // global personalisation option exists.
        if (article.hasCaracOptionPersonnalisation() || OptionPersonnalisationVente.anyOptionPersonnalisationGlobale(false)) {
            initCaracs();
        }
    }

    @Override
    protected LMBTaxe getTva() {
        return article.getTVA();
    }


    @Override
    protected boolean executeOnBackPressed() {
        // Back hides the keyboard, closes with RESULT_OK and returns true without adding any line.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(qty.getWindowToken(), 0);
        setResult(Activity.RESULT_OK);
        finish();
        return true;
    }

    @Override
    protected boolean saveParams(String libelle, BigDecimal newPU, BigDecimal quantity) {
        // A zero quantity is replaced by one before checkQteLine, e.g. 0 becomes 1 while 2.5 is
        // passed as is.
        BigDecimal quantiteFinale = ExpandMenuHolder.checkQteLine(this, (quantity.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : quantity));
        article.setPuTTC(newPU);
        // With a tax the HT price is derived from the TTC price through Maths.getHTOf; without one
        // the tax is removed and HT equals TTC.
        if (taxe != null) {
            article.upsertTVA(taxe);
            article.setPuHT(Maths.getHTOf(newPU, taxe));
        } else {
            article.removeTVA();
            article.setPuHT(newPU);
        }

        // Characteristic lines are collected before anything is added: an empty mandatory field
        // shows a toast and returns false, and a failed check returns false, so in both cases no
        // line reaches the document.
        List linesCaracs = new ArrayList<>();
        try {
            if(articleCaracsFieldsManager != null){
                linesCaracs.addAll(articleCaracsFieldsManager.getLinesCaracs());
            }
        } catch (ArticleCaracsFieldsManager.FieldEmptyException e) {
            RCToast.makeText(PopUpEncaissementLibre.this, CommonsCore.getResourceString(PopUpEncaissementLibre.this, R.string.champ_option_obligatoire_pas_saisie));
            e.printStackTrace();
            return false;
        } catch (ArticleCaracsFieldsManager.CaracCheckException e) {
            e.printStackTrace();
            return false;
        }

        DetailPuObject detailPuObject;
        // Same rule as getDocLine, applied here to the price being saved.
        if(priceChanged(newPU) || article == null){
            detailPuObject = new DetailPuObject.TarifManuel(newPU);
        } else{
            detailPuObject = article.getInitialDetailPu();
        }

        article.setDatasMustBeEdited(false);
        article.setValorisationMustBeEdited(false);
        // The callback runs once the document has added the line. It overrides the label only when
        // the edited text differs from the article label, attaches quantity details to sales lines
        // and saves that row, and sets characteristics only when some were collected.
        DocHolder.getInstance().addDocLineStdImpl(source, article, newPU, detailPuObject, quantiteFinale, commentaire.getText().toString(), new OnResultAddDocLine("PopupEncaissementLibre"){
            @Override
            public void ADDED(LMBDocLineWithCarac docLine) {
                super.ADDED(docLine);
                if(!libelle.equals(article.getLibelle())){
                    docLine.setLibelle(libelle);
                }
                if(detailsQte != null) {
                    if (docLine instanceof LMBDocLineVente) {
                        ((LMBDocLineVente) docLine).setDetailsQte(new DetailsQte(detailsQte));
                        docLine.updateRowInDatabase();
                    }
                }
                if(linesCaracs.isEmpty() == false){
                    docLine.setDocLineCaracs(linesCaracs);
                }
            }
        });

        //Communique l'article à l'afficheur.
        LMBDisplayerManager.getInstance().post(article);
        return true;
    }

    @Override
    protected boolean priceChanged(BigDecimal newPU) {
        //Le prix de l'article à change si le nouveau PU est différent de l'ancien.
        return !RoverCashVariable.BigDecimalUtils.equals(prevPU, newPU);
    }

    /**
     * Always true, so the quantity is treated as changed whatever value is entered.
     */
    @Override
    protected boolean qteChanged(BigDecimal newQte) {
        return true;
    }

    /**
     * The shorter open overloads fill in one as quantity, empty extras, no result listener and no
     * vendeurAuthor.
     */
    public static void open(Activity activity, LMDocument.SourceAddArticle source, LMBArticle article, int requestCode) {
        open(activity, source, article, new Bundle(), requestCode, null);
    }

    public static void open(Activity activity, LMDocument.SourceAddArticle source, LMBArticle article, BigDecimal qty, int requestCode) {
        open(activity, source, article, qty, new Bundle(), requestCode, null);
    }

    public static void open(Activity activity, LMDocument.SourceAddArticle source, LMBArticle article, Bundle extras, int requestCode, Panier.RCResultAddArticleListener resultListener){
        open(activity, source, article, BigDecimal.ONE, extras, requestCode, resultListener);
    }

    public static void open(Activity activity, LMDocument.SourceAddArticle source, LMBArticle article, BigDecimal qty, Bundle extras, int requestCode, Panier.RCResultAddArticleListener resultListener){
        open(activity, source, null, article, qty, extras, requestCode, resultListener);
    }

    public static void open(Activity activity, LMDocument.SourceAddArticle source, LMBVendeur vendeurAuthor, LMBArticle article, BigDecimal qty, Bundle extras, int requestCode, Panier.RCResultAddArticleListener resultListener){
        //Test si il y a un effet.
        JSONObject params = RefArticleEffet.getParamsFor(RefArticleEffet.pp_edition_specifique, article);
        // When the article has a specific-edition effect, that popup opens instead and this
        // activity is never started.
        if(params != null){
            PopupEditionSpecifique.open(activity, vendeurAuthor, article, params, extras, requestCode, resultListener);
            return;
        }

        Intent popUpIntent = new Intent(activity, PopUpEncaissementLibre.class);

        //Article d'encaissement libre par défaut si aucun article n'est fourni.
        if(article == null){
            // Without an article, a new one is built from the encaissement libre article's data.
            article = new LMBArticle(EncaissementLibre.getEncaissementLibre().getAllDatas());
        }

        //Initialisation des différents paramètre
        Bundle bundle = new Bundle();
        {
            //L'article
            bundle.putParcelable(ARTICLE, article);
            //La quantité
            bundle.putString("qte", qty.toString());
            Log_Dev.article.i(PopUpEncaissementLibre.class, "open", new Gson().toJson(bundle).toString());
        }
        popUpIntent.putExtras(bundle);
        // The caller's extras are added after the bundle, so an "article" or "qte" key in them
        // replaces the values set here.
        popUpIntent.putExtras(extras);
        // The source travels on the Intent; initObject reads it back with SourceAddArticle.get.
        LMDocument.SourceAddArticle.add(popUpIntent, source);
        activity.startActivityForResult(popUpIntent, requestCode);
    }

}
