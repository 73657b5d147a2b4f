/*
 * Turns an article search response into point-of-sale articles that the terminal can sell without
 * a local catalogue record. parseArticles walks the nested data, searchArticles, products,
 * article, purchasedArticles and offers levels, and passes each non-empty offer to create. create
 * fills in the price and tariff, any promotion, the category label, the characteristics and the
 * sale flags. Articles whose general category has no row in catalogue_categories are dropped. The
 * static helpers share price conversion: amounts arrive as integers in minor units and are scaled
 * by the decimal count of the response currency.
 */
package fr.zalritia.core.model.articles;

import android.database.DatabaseUtils;

import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.caracteristique.GLCaracs;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.caracteristique.OptionPersonnalisationVente;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.SQLUtils;
import fr.zalritia.core.utils.StringsUtils;
import fr.zalritia.tpe.utils.Utils.JSONUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An article built from a remote search response. Only create can build one, because the
 * constructor is private. create always assigns promoList, and its category label and data fields
 * come from the purchased article's family, sub-family and group.
 */
public class ArticleSocle extends LMBArticle {

    private static final String CODE = "code";
    private static final String LABEL = "label";
    private static final String PRICE = "price";
    private static final String VAT = "vat";
    private static final String RATE = "rate";
    private static final String ACCOUNTING_CODE = "accountingCode";
    private static final long ACCOUNTING_CODE_DEFAULT = 1L;
    private static final String CODE_PROMO_DEFAULT = "1";
    private static final String LIB_PROMO_DEFAULT = "Remise tt client";
    private static final String OPERATION = "operation";
    private static final String SEARCH_ARTICLES = "searchArticles";
    private static final String PRODUCTS = "products";
    private static final String ARTICLE = "article";
    private static final String PURCHASED_ARTICLES = "purchasedArticles";
    private static final String OFFERS = "offers";
    private static final String UGA = "uga";
    private static final String UGP = "ugp";
    private static final String EAN13 = "ean13";
    private static final String DESCRIPTION = "description";
    private static final String DISCOUNTABLE = "discountable";
    private static final String DATA = "data";
    public static final String FAMILY = "Family";
    public static final String DEPARTMENT = "Department";
    public static final String GROUP = "Group";
    private static final String OFFER = "offer";
    private static final String PURCHASED_FAMILY = "purchasedFamily";
    private static final String STATUS = "status";
    private static final String UNIT_DISCOUNT = "unitDiscount";
    private static final String FINAL_PRICE = "finalPrice";
    private static final String UNIT_PRICE = "unitPrice";
    private static final String CURRENCY_UID = "currencyUid";
    private static final String PURCHASED_SUBFAMILY = "purchasedSubFamily";
    private static final String PURCHASED_GROUP = "purchasedGroup";

    private JSONObject jsonCateg = new JSONObject();
    /**
     * Holds "family code - family label", for example "340 - MULTIMARQUE". It is set only in
     * create.
     */
    private String libCateg;

    private ArticleSocle() {
    }

    @Override
    public JSONObject getCategJson() {
        return jsonCateg;
    }

    @Override
    public String getLibCateg() {
        // When no family label was set, the article label doubles as the category label, so
        // callers never get a blank category.
        if (StringUtils.isBlank(libCateg)){
            return getLibelle();
        }
        return libCateg;
    }

    @Override
    public String getStrCategorie() {
        return getLibCateg();
    }

    @Override
    public boolean isExterne() {
        return true;
    }

    @Override
    public void setDatas(HashMap<String, Object> row) {

    }
    /**
     * Set once by create from getArticlePromos, which never returns null. The list holds no entry
     * or one entry and is fixed-size when it has one.
     */
    private List<LMBPromo> promoList;

    @Override
    public LMBPromo getPromo() {
        // Looks up the promotion for the default tariff id by going through the overload below.
        return getPromo(LMBTarifs.getDefautId());
    }

    @Override
    public LMBPromo getPromo(long idTarif) {
        // The search by tariff id over the stored promotions is delegated to ArticleExterne.
        return ArticleExterne.getPromo(promoList, idTarif);
    }

    @Override
    public boolean hasPromo(long idTarif) {
        return getPromo(idTarif) != null;
    }

    @Override
    protected void addCategInfosSupp(JSONObject json) {
        // Copies the group, department and family codes set by create into the category JSON.
        // Department holds the same family code as Family.
        try {
            json.put(GROUP, getDataAsString(GROUP));
            json.put(DEPARTMENT, getDataAsString(DEPARTMENT));
            json.put(FAMILY, getDataAsString(FAMILY));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one article per non-empty offer, so a purchased article with two offers yields two
     * articles. An empty products array gives an empty list.
     */
    public static List<ArticleSocle> parseArticles(JSONObject json_data) {
        List<ArticleSocle> result = new ArrayList<>();

        JSONObject data = JSONUtils.getJSONObject(json_data, DATA);
        JSONObject searchArticles = JSONUtils.getJSONObject(data, SEARCH_ARTICLES);
        JSONArray products = JSONUtils.getJSONArray(searchArticles, PRODUCTS);

        for (int i = 0; i < products.length(); i++) {
            JSONObject product = JSONUtils.getJSONObject(products, i);
            JSONObject article = JSONUtils.getJSONObject(product, ARTICLE);

            // The EAN13 is read at the article level and is shared by every purchased article and
            // offer beneath it.
            String ean13 = JSONUtils.getString(article, EAN13);
            JSONArray purchasedArticles = JSONUtils.getJSONArray(article, PURCHASED_ARTICLES);
            for (int j = 0; j < purchasedArticles.length(); j++) {
                JSONObject purchasedArticle = JSONUtils.getJSONObject(purchasedArticles, j);
                JSONArray offers = JSONUtils.getJSONArray(purchasedArticle, OFFERS);
                for (int k = 0; k < offers.length(); k++) {
                    JSONObject offer = JSONUtils.getJSONObject(offers, k);
                    // Empty offer objects are skipped and produce no article.
                    if (offer.length() > 0) {
                        // create reads a single OFFER key, so the current offer is moved there
                        // first. The local offers array still holds every entry, so the loop keeps
                        // going, and each later offer overwrites OFFER before its own create call.
                        purchasedArticle.remove(OFFERS);
                        JSONUtils.put(purchasedArticle, OFFER, offer);
                        ArticleSocle articleSocle = create(ean13, purchasedArticle);
                        // Checked after create because the check needs id_art_categ_general, which
                        // create computes.
                        if (articleSocle.hasCategActivated()) {
                            result.add(articleSocle);
                        } else {
                            Log_Dev.article.i(ArticleSocle.class, "getArticleExterne", "Article " + articleSocle.getLibelle() + " non ajouté car categ " + articleSocle.getLibCateg() + " non active sur le terminal");
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Reads the offer that parseArticles has placed under OFFER and fills the tariff, promotions,
     * label, category data, characteristics and fixed sale flags.
     */
    private static ArticleSocle create(String ean13, JSONObject purchasedArticle) {
        ArticleSocle articleSocle = new ArticleSocle();
        JSONObject offer = JSONUtils.getJSONObject(purchasedArticle, OFFER);
        JSONObject price = JSONUtils.getJSONObject(offer, PRICE);

        // The promotion is built from the same price object, so the normal and promotional prices
        // share one currency scale and one VAT rate.
        articleSocle.putArticleTarif(getArticletarif(price));
        articleSocle.promoList = getArticlePromos(price);
        articleSocle.setLibelle(JSONUtils.getString(offer, DESCRIPTION));

        JSONObject purchasedFamily = JSONUtils.getJSONObject(purchasedArticle, PURCHASED_FAMILY);
        String family = JSONUtils.getString(purchasedFamily, CODE);
        // Family "340" pads to "0340", so sub-family "1" gives the general category reference
        // "403401" below.
        String pad_family = StringsUtils.padLeftZeros(family, 4);
        articleSocle.libCateg = family  + " - " + JSONUtils.getString(purchasedFamily, LABEL);

        JSONObject purchasedSubFamily = JSONUtils.getJSONObject(purchasedArticle, PURCHASED_SUBFAMILY);
        String subFamily = JSONUtils.getString(purchasedSubFamily, CODE);

        JSONObject purchasedGroup = JSONUtils.getJSONObject(purchasedArticle, PURCHASED_GROUP);
        String group = JSONUtils.getString(purchasedGroup, CODE);

        articleSocle.setData(FAMILY, family);
        articleSocle.setData(GROUP, group);
        // The department field also receives the family code. The response is not read for a
        // separate department value.
        articleSocle.setData(DEPARTMENT, family);
        // General category reference: "4" + family code padded to 4 digits + sub-family code
        articleSocle.setData("id_art_categ_general", "4" + pad_family + subFamily);

        String ugp = GetterUtil.getString(purchasedArticle, UGP);

        // Stored only if a characteristic with this reference exists locally and the UGP is not
        // blank. Otherwise it is silently skipped.
        addCarac(articleSocle, "rms_produit", ugp);

        JSONObject article = JSONUtils.getJSONObject(offer, ARTICLE);
        // Discountability, merchandise status and the price-edit flag are set only when the offer
        // carries a non-empty article object.
        if(article.length() > 0) {
            List<OptionPersonnalisationVente> optionPersonnalisationVente = new ArrayList<>();

            optionPersonnalisationVente.add(OptionPersonnalisationVente.addOption(
                    GLCaracs.Escomptabilite.get(GetterUtil.getString(article, DISCOUNTABLE)),
                    "",
                    LMBCaracteristique.getCaracWithRef("gl_escomptabilite")));
            articleSocle.setListOption(optionPersonnalisationVente);
            String statut = GLCaracs.RMS_statutMarchandise.get(GetterUtil.getString(article, STATUS));
            addCarac(articleSocle, "rms_statut_marchandise", statut);
            // Price editing is allowed only when the mapped merchandise status is "3".
            articleSocle.setData("ve_edit_prix", statut.equals("3") ? "1" : "0");
        }

        String uga = GetterUtil.getString(purchasedArticle, UGA);
        // The UGA becomes the numeric key value and is also kept as reference1 in its original
        // string form.
        articleSocle.setKeyValue(GetterUtil.getLong(uga));
        articleSocle.setCodeBarre1(ean13);
        // The EAN13 is stored both as the main barcode and as an extra barcode.
        articleSocle.addCodeBarreSupp(ean13);
        // The price decimal count is stored so that later display and entry use the same scale as
        // the parsing here.
        articleSocle.setData("price_nb_decimales", getPriceNbDecimals(JSONUtils.getJSONObject(offer, PRICE)));
        articleSocle.setData("reference1", uga);
        // The fixed sale flags below get the same values for every article this class builds.
        articleSocle.setData("ve_edit_qte", 1);
        articleSocle.setData("ve_article_inconnu", 1);
        articleSocle.setData("ve_edit_tva", 0);
        articleSocle.setData("ve_allow_retours", 1);
        articleSocle.setData("ve_edit_description", 0);
        articleSocle.setData("qte_nb_decimales", 0);
        return articleSocle;
    }

    /**
     * Runs one count query per call. The reference is escaped before it goes into the SQL
     * condition, and any matching row counts as active.
     */
    public boolean hasCategActivated() {
        long count = QueryExecutor.getCountOf("catalogue_categories", "ref_erp = " + SQLUtils.sqlEscapeString(getDataAsString("id_art_categ_general")));
        return count > 0 ;
    }

    private static void addCarac(ArticleSocle articleSocle, String codeCarac, String valeur){
        // The characteristic reference is escaped before it is put into the lookup condition.
        String codeCaracEscape = DatabaseUtils.sqlEscapeString(codeCarac);
        LMBCaracteristique carac = UIFront.get(LMBCaracteristique.class, "ref_carac = " + codeCaracEscape);
        if(carac != null && StringUtils.isNotBlank(valeur)) {
            articleSocle.setCaracValue(carac, valeur);
        }
    }

    /**
     * Scales unitPrice by the currency decimals to get the price including tax. For example, with
     * 2 decimals "3000" becomes 30.00, and the price without tax is derived from it through the
     * matched tax. The tariff is registered under the current tariff id from DocHolder.
     */
    private static ArticleTarif getArticletarif(JSONObject price) {
        String unitPrice = JSONUtils.getString(price, UNIT_PRICE);
        // new BigDecimal throws if unitPrice is not numeric text.
        BigDecimal pu_ttc = new BigDecimal(unitPrice).movePointLeft(getPriceNbDecimals(price));

        JSONObject vat = JSONUtils.getJSONObject(price, VAT);
        LMBTaxe taxe = getTaxe(vat);

        List<LMBTaxe> taxes = Arrays.asList(taxe);
        BigDecimal pu_ht = taxe.ttcToHt(pu_ttc);

        return new ArticleTarif(DocHolder.getInstance().getCurrentIdTarif(), pu_ttc, pu_ht, taxes);
    }

    /**
     * Looks the currency up by the code in currencyUid and falls back to the current currency when
     * no match is found.
     */
    private static int getPriceNbDecimals(JSONObject price) {
        String currencyCode = JSONUtils.getString(price, CURRENCY_UID);
        LMBDevise devise = LMBDevise.getBySymbol(currencyCode);
        if (devise == null){
            devise = LMBDevise.getCurrentDevise();
        }
        return devise.getNbDecimals();
    }

    /**
     * Reuses an existing tax with the same rate and otherwise creates a VAT tax from the rate as a
     * float. A rate of 20 reuses a 20 tax if one exists.
     */
    private static LMBTaxe getTaxe(JSONObject vat) {
        BigDecimal rate = GetterUtil.getBigDecimal(vat, RATE);
        LMBTaxe taxe = LMBTaxe.getByRate(rate);
        if (taxe == null) {
            taxe = LMBTaxe.newTVA(rate.floatValue());
        }
        return taxe;
    }

    /**
     * Returns an empty list when the price has no operation object or when unitDiscount is zero.
     * compareTo treats 0 and 0.00 as equal. Otherwise it returns a single promotion built through
     * LMBPromo.fromJson.
     */
    private static List<LMBPromo> getArticlePromos(JSONObject price) {
        JSONObject operation = JSONUtils.getJSONObject(price, OPERATION);
        if (operation.length() == 0){
            return new ArrayList<>();
        }
        BigDecimal unitDiscount = GetterUtil.getBigDecimal(price, UNIT_DISCOUNT);
        if (unitDiscount.compareTo(BigDecimal.ZERO) == 0){
            return new ArrayList<>();
        }

        // A discount of 600 with 2 currency decimals becomes 6.00.
        unitDiscount = unitDiscount.movePointLeft(getPriceNbDecimals(price));

        JSONObject jsonPromo = new JSONObject();
        JSONUtils.put(jsonPromo, "indice_qte", 1);
        JSONUtils.put(jsonPromo, "id_tarif", DocHolder.getInstance().getCurrentIdTarif());
        // The start and creation dates are both the epoch, new Date(0), formatted with the
        // promotion date formatter.
        JSONUtils.put(jsonPromo, "date_debut", LMBPromo.getDateFormatter().format(new Date(0)));
        JSONUtils.put(jsonPromo, "date_creation", LMBPromo.getDateFormatter().format(new Date(0)));

        // The promotional price comes from finalPrice as given, not from unit price minus
        // discount. A finalPrice of 2400 gives 24.00, and the price without tax uses the same tax
        // lookup as the normal tariff.
        BigDecimal pu_ttc = GetterUtil.getBigDecimal(price, FINAL_PRICE).movePointLeft(getPriceNbDecimals(price));
        JSONUtils.put(jsonPromo, "pu_ttc", pu_ttc.toPlainString());
        LMBTaxe taxe = getTaxe(JSONUtils.getJSONObject(price, VAT));
        BigDecimal pu_ht = taxe.ttcToHt(pu_ttc);
        JSONUtils.put(jsonPromo, "pu_ht", pu_ht.toPlainString());
        JSONArray remises = new JSONArray();
        JSONObject remise = new JSONObject();
        JSONUtils.put(remise, "montant_ttc", unitDiscount.toPlainString());
        JSONUtils.put(remise, "montant_ht", taxe.ttcToHt(unitDiscount).toPlainString());
        // The calculation code pairs a fixed prefix with the discount amount including tax,
        // written through getSimpleStr.
        JSONUtils.put(remise, "codec_calcul", "TTC_AMT_" + RoverCashVariable.BigDecimalUtils.getSimpleStr(unitDiscount));
        JSONUtils.put(remises, remise);
        JSONUtils.put(jsonPromo, "detail_remises", remises);
        String label = JSONUtils.getString(operation, LABEL);
        // A non-blank label is kept exactly, including any trailing space. A blank label falls
        // back to LIB_PROMO_DEFAULT.
        JSONUtils.put(jsonPromo, "lib_etiquette", StringUtils.isBlank(label) ? LIB_PROMO_DEFAULT : label);
        String codePromo = JSONUtils.getString(operation, CODE);
        // A present code gets "03" appended, so "5434" becomes "543403". A blank code uses
        // CODE_PROMO_DEFAULT without the suffix.
        JSONUtils.put(jsonPromo, "code_remise", StringUtils.isBlank(codePromo) ? CODE_PROMO_DEFAULT : codePromo + "03");
        String codeTarifPromo = JSONUtils.getString(operation, ACCOUNTING_CODE);
        // A blank accountingCode gives ACCOUNTING_CODE_DEFAULT. Otherwise the text is parsed as a
        // long, so "43" gives 43, and ACCOUNTING_CODE_DEFAULT is passed to GetterUtil.getLong as
        // the default.
        JSONUtils.put(jsonPromo, "id_tarif_promotion", StringUtils.isBlank(codeTarifPromo) ? ACCOUNTING_CODE_DEFAULT : GetterUtil.getLong(codeTarifPromo, ACCOUNTING_CODE_DEFAULT));


        // Arrays.asList returns a fixed-size list, so promoList cannot grow by adding to it.
        return Arrays.asList(LMBPromo.fromJson(jsonPromo));
    }

    /**
     * Builds a hard-coded response with the exact nesting parseArticles reads: one product with a
     * null EAN13, one purchased article and one offer. Its price carries a discount operation with
     * a 20 VAT rate, so the parsed result exercises the promotion path.
     */
    public static JSONObject mock() {
        JSONObject res = new JSONObject();
        JSONObject data = new JSONObject();

        JSONObject searchArticles = new JSONObject();
        JSONArray products = new JSONArray();
        JSONObject objProduct = new JSONObject();
        JSONObject article = new JSONObject();

        JSONUtils.put(article, EAN13, JSONObject.NULL);

        JSONArray purchasedArticles = new JSONArray();
        JSONObject purshasedArticle1 = new JSONObject();

        JSONUtils.put(purshasedArticle1, UGA, "12664389");
        JSONUtils.put(purshasedArticle1, UGP, "12662920");

        JSONObject group = new JSONObject();
        JSONUtils.put(group, CODE, "1");
        JSONUtils.put(group, LABEL, "Enfant");

        JSONUtils.put(purshasedArticle1, PURCHASED_GROUP, group);

        JSONObject purshasedFamily1 = new JSONObject();
        JSONUtils.put(purshasedFamily1, CODE, "340");
        JSONUtils.put(purshasedFamily1, LABEL, "MULTIMARQUE");

        JSONUtils.put(purshasedArticle1, PURCHASED_FAMILY, purshasedFamily1);

        JSONObject purshasedSubFamily1 = new JSONObject();
        JSONUtils.put(purshasedSubFamily1, CODE, "1");
        JSONUtils.put(purshasedSubFamily1, LABEL, "LABO");

        JSONUtils.put(purshasedArticle1, PURCHASED_SUBFAMILY, purshasedSubFamily1);

        JSONArray offers = new JSONArray();
        JSONObject offer1 = new JSONObject();
        JSONUtils.put(offer1, "creationDate", "2019-09-25T22:54:21+02:00[Europe/Paris]");
        JSONUtils.put(offer1, "customerType", "ALL");
        JSONUtils.put(offer1, DESCRIPTION, "CTAS CORE HI ENFANT UNI:BLEU MARINE:27/35");
        JSONUtils.put(offer1, "endDate", "2028-12-31T01:00+01:00[Europe/Paris]");
        JSONUtils.put(offer1, "lastUpdateDate", "2021-01-19T06:55:19.033164+01:00[Europe/Paris]");
        JSONUtils.put(offer1, "tenant", "gl");
        JSONUtils.put(offer1, "subtenant", "3050");
        JSONUtils.put(offer1, "channel", "pos");
        JSONUtils.put(offer1, "startDate", "2019-09-26T02:00+02:00[Europe/Paris]");

        JSONObject articleOffer = new JSONObject();
        JSONUtils.put(articleOffer, UGA, "12664389");
        JSONUtils.put(articleOffer, DISCOUNTABLE, "DISCOUNTABLE");
        JSONUtils.put(articleOffer, STATUS, "FERME");

        JSONUtils.put(offer1, ARTICLE, articleOffer);

        JSONUtils.put(offer1, "stocks", new JSONArray());

        JSONObject price = new JSONObject();
        JSONUtils.put(price, CURRENCY_UID, "EUR");
        JSONUtils.put(price, UNIT_PRICE, 3000);
        JSONUtils.put(price, FINAL_PRICE, 2400);
        JSONUtils.put(price, "discountPercent", 20);
        JSONUtils.put(price, "type", "PROMOTION");
        JSONUtils.put(price, UNIT_DISCOUNT, 600);

        JSONObject vat = new JSONObject();
        JSONUtils.put(vat, "code", "STD");
        JSONUtils.put(vat, "externalPosCode", "TVA3");
        JSONUtils.put(vat, RATE, 20);

        JSONUtils.put(price, VAT, vat);

        JSONObject operation = new JSONObject();
        JSONUtils.put(operation, ACCOUNTING_CODE, "43");
        JSONUtils.put(operation, CODE, "5434");
        JSONUtils.put(operation, LABEL, "Remise Tt client ");

        JSONUtils.put(price, OPERATION, operation);
        JSONUtils.put(offer1, PRICE, price);
        JSONUtils.put(offers, offer1);

        JSONUtils.put(purshasedArticle1, OFFERS, offers);

        JSONUtils.put(purchasedArticles, purshasedArticle1);

        JSONUtils.put(article, PURCHASED_ARTICLES, purchasedArticles);

        JSONUtils.put(objProduct, ARTICLE, article);

        JSONUtils.put(products, objProduct);

        JSONUtils.put(searchArticles, PRODUCTS, products);
        JSONUtils.put(searchArticles, "errors", new JSONArray());

        JSONUtils.put(data, SEARCH_ARTICLES, searchArticles);
        JSONUtils.put(res, DATA, data);

        return res;
    }

    public static void test() {
        // Requests articles for a fixed barcode. Depending on which listener callback fires, it
        // prints either the error message or the number of articles found to standard error.
        GLHttpRequest.ArticleRequest.get("8433979553017", new GLHttpRequest.ArticleRequest.GetArticleListener() {
            @Override
            protected void onError(String message) {
                System.err.println(message);
            }

            @Override
            protected void onFound(List<? extends LMBArticle> found) {
                System.err.println(found.size());
            }
        });
    }

}
