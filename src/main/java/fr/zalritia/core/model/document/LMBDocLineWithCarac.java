/*
 * Holds one document line's article, label, quantity, characteristic values and composition rules,
 * and turns them into persistence maps, EDI maps, parcels and display strings. A line is built in
 * one of three ways: from an article being added, where the label comes from the search that found
 * it and a quantity detail is recorded; from a stored JSON row; or from a Parcel, whose read order
 * mirrors writeToParcel. The article can be completed later from the local database, an external
 * search or, in GL applications, an HTTP request, with the result passed to a listener. Subclasses
 * supply the quantity, parent-line and id column names used for reading and writing rows.
 */
package fr.zalritia.core.model.document;

import android.content.Context;
import android.os.Parcel;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.R;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.variable.datas.UniversalSearchFunction;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.articles.ArticleExterne;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.compositions.ArticleComposition;
import fr.zalritia.core.model.caracteristique.ArticleCarac;
import fr.zalritia.core.model.document.details.DetailsQte;
import fr.zalritia.core.process.RechercheExterne;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public abstract class LMBDocLineWithCarac extends LMBDocLine {

	/**
	 * Replaced in place by loadFullArticle, reloadFullArticle and the external loaders; after the
	 * JSON constructor it holds only the stored key and label until one of these runs.
	 */
	protected LMBArticle article;
	/**
	 * Set to true only by loadArticleExterne when every lookup it tries finds nothing or fails,
	 * and reset to false when a new lookup starts.
	 */
	private boolean articleNotOnLMB = false;

	private String libelle;
	/**
	 * Every write goes through safeSetQuantity, so a null becomes zero; stored at full scale and
	 * rounded only when read through getQuantity.
	 */
	private BigDecimal quantity;
	private int priceNbDecimales;
	/**
	 * Scale used by getQuantity and setQuantity when rounding the quantity.
	 */
	private int qteNbDecimales;

	/**
	 * Key of the parent line when this line belongs to another line's composition; any value above
	 * zero counts as having a parent.
	 */
	private long idParentLine;
    /**
     * Null for lines read from JSON without a details_qte entry, in which case addSource does
     * nothing and getSource returns null.
     */
    private DetailsQte detailsQte;

	/**
	 * Composition rules of the line, each carrying a list of ids; getComposition replaces a null
	 * list with an empty one.
	 */
	private List<DocLineComposition> compositions;
	/**
	 * Filtered to one entry per carac id when set through the add constructor or setDocLineCaracs.
	 */
	private List<DocLineCarac> docLineCaracs;

	/**
	 * Keys shared by the JSON constructor and getMapForPersistency, so a persisted row can be read
	 * back with the same names.
	 */
	public static final String ID_ARTICLE = "id_article";
	public static final String LIB = "lib";
	public static final String QTE_NB_DECIMALES = "qte_nb_decimales";
	public static final String PRICE_NB_DECIMALES = "price_nb_decimales";
	public static final String COMPOSITION = "composition";
	public static final String CODEC_PERSONNALISATION = "codec_personnalisation";
	public static final String DETAILS_QTE = "details_qte";

	/**
	 * Subclasses name their own quantity, parent-line and id columns; these names key both the
	 * JSON read in the constructor and the persistence and EDI maps.
	 */
	public abstract String getQteColName();

	public abstract String getIdParentColName();

	public abstract String getIdColName();

	/**
	 * Builds a line for an article being added: the label comes from getLibGL in GL applications
	 * and from the article's lib data otherwise, both decimal counts are copied from the article,
	 * and a quantity detail records the add source. The article must be non-null, since it is read
	 * without checks.
	 */
	public LMBDocLineWithCarac(long keyValue, LMDocument.SourceAddArticle sourceAddArticle, LMBArticle articleForAdd, BigDecimal quantity, List<DocLineCarac> caracs) {
		super(keyValue);
		// Assigned before the label is built because getLibGL reads getArticle() when it compares
		// the typed value with the reference.
		this.article = articleForAdd;
		// A null quantity is stored as zero here, while addDetailsQte below still receives the
		// argument as given.
		this.safeSetQuantity(quantity);
		initDocLineCarac(caracs);

		compositions = new ArrayList<>();

		String libFromRef = null;
		if(ApplicationTemplate.isGL()){
			libFromRef = getLibGL(sourceAddArticle, articleForAdd);
		}
		else{
			libFromRef = articleForAdd.getDataAsString(LIB);
		}
		this.libelle = libFromRef;

		this.priceNbDecimales = articleForAdd.getPriceNbDecimales();
		this.qteNbDecimales = articleForAdd.getQteNbDecimales();

		addDetailsQte(sourceAddArticle, quantity, articleForAdd);
	}

	private void initDocLineCarac(List<DocLineCarac> caracs){
		this.docLineCaracs = getDistinctDocLineCaracs(caracs);
	}

	/**
	 * Keeps the first entry for each carac id in input order and logs every later one; for ids [5,
	 * 7, 5] the result holds the entries for 5 and 7 only. The input list must be non-null.
	 */
	private List<DocLineCarac>  getDistinctDocLineCaracs(List<DocLineCarac> tempCarac){
		List<DocLineCarac> caracs = new ArrayList<>();
		for (DocLineCarac docLineCarac : tempCarac){
			boolean valeurPresente = false;
			for( DocLineCarac alreadyInDoc : caracs  ){
				if(docLineCarac.getIdCarac() == alreadyInDoc.getIdCarac()){
					valeurPresente = true;
					Log_Dev.article.e(getClass(), "getDistinctDocLineCaracs", "Attention, 2 valeur d'une même carac tentent d'être ajoutée : " + docLineCarac.getLib());
					break;
				}
			}
			if(!valeurPresente){
				caracs.add(docLineCarac);
			}
		}
		return caracs;
	}

	/**
	 * Builds the label as "code - libelle", where the code is the typed barcode for barcode
	 * searches, the code_barre_commande extra info for GL_LR_LOGAS_LINE searches, or the typed
	 * word for a classic search that returned an external article whose first reference differs.
	 * Otherwise the article's own barcode is used, and if that is blank the label is just the
	 * libelle. For example, a typed "123" for the libelle "Pen" gives "123 - Pen".
	 */
	protected String getLibGL(LMDocument.SourceAddArticle sourceAddArticle, LMBArticle articleForAdd) {
		String libFromRef;
		String codeBarre = articleForAdd.getCodeBarre();

		// With a null source, no search-based code is used and only the article's own barcode can
		// appear in the label.
		if(sourceAddArticle != null){
			String motifRecherche = sourceAddArticle.getMotifRecherche();
			if(StringUtils.isNotBlank(motifRecherche)){
				if(motifRecherche.equals(UniversalSearchFunction.ARTICLE_CODE_BARRE_CLASSNAME)
					|| motifRecherche.equals(UniversalSearchFunction.ARTICLE_CODE_BARRE)){
					String codeBarreSaisie = sourceAddArticle.getValeurSaisie();
					if(StringUtils.isNotBlank(codeBarreSaisie)){
						codeBarre = codeBarreSaisie;
					}
				}
				else if(motifRecherche.equals(UniversalSearchFunction.GL_LR_LOGAS_LINE_CLASSNAME)){
					String codeBarreCommande = sourceAddArticle.getInfoSupp("code_barre_commande");
					if(StringUtils.isNotBlank(codeBarreCommande)){
						codeBarre = codeBarreCommande;
					}
				}

				// Article externe trouvé par recherche classique : la valeur saisie remplace le code barre si elle diffère de la référence
				if(motifRecherche.equals(UniversalSearchFunction.ARTICLE_CLASSIC_CLASSNAME)){
					if(articleForAdd instanceof ArticleExterne){
						String motAprendre = sourceAddArticle.getValeurSaisie();
						if(StringUtils.isNotBlank(motAprendre)){
							// The comparison is case sensitive, so a typed "ab1" replaces the
							// barcode even when the first reference is "AB1".
							if(getArticle() != null && !getArticle().getReference1().equals(motAprendre)){
								codeBarre = motAprendre;
							}
						}
					}
				}
			}
		}

		libFromRef = StringUtils.isNotBlank(codeBarre) ? codeBarre + " - " : "";
		libFromRef+= articleForAdd.getLibelle();

		return libFromRef;
	}

	/**
	 * Rebuilds a stored line; the article is only a shell holding the stored id and label, so
	 * callers that need its full data must call one of the load methods. The decimal counts come
	 * from their own columns, not from the article.
	 */
	public LMBDocLineWithCarac(long keyValue, JSONObject jsonObject) {
		super(keyValue, jsonObject);

		this.libelle = GetterUtil.getString(jsonObject, LIB);
		// Stored unrounded here; getQuantity applies qteNbDecimales when the value is read.
		this.safeSetQuantity( GetterUtil.getBigDecimal(jsonObject, getQteColName()));
		this.compositions = DocLineComposition.fromString(GetterUtil.getString(jsonObject, COMPOSITION));
		this.docLineCaracs = DocLineCarac.fromStr(GetterUtil.getString(jsonObject, CODEC_PERSONNALISATION));
		this.idParentLine = GetterUtil.getLong(jsonObject, getIdParentColName());
		this.priceNbDecimales = GetterUtil.getInt(jsonObject, PRICE_NB_DECIMALES);
		this.qteNbDecimales = GetterUtil.getInt(jsonObject, QTE_NB_DECIMALES);

		this.article = new LMBArticle();
		this.article.setKeyValue( GetterUtil.getLong(jsonObject, ID_ARTICLE));
		this.article.setLibelle(libelle);

		// When the key is absent detailsQte stays null, and getMapForPersistency and
		// getSubMapForEDI then leave details_qte out.
		if(jsonObject.has(DETAILS_QTE)){
			detailsQte = new DetailsQte(GetterUtil.getJson(jsonObject, DETAILS_QTE));
		}
	}

	/**
	 * Replaces a null with zero and reports a NullPointerException without throwing, so the line
	 * can still be used.
	 */
	private void safeSetQuantity(BigDecimal quantity){
		if(quantity == null){
			quantity = BigDecimal.ZERO;
			CrashlyticsUtils.recordException(new NullPointerException("Ligne avec quantité nulle"));
		}
		this.quantity = quantity;
	}

	/**
	 * Retourne la mention point bleu ou point rouge selon la carac d'escomptabilité de l'article.
	 * @return
	 */
	private String getArticleEscomptabilite(){
		String escomptabilite = "";
		for (ArticleCarac articleCarac : this.article.getArticleCaracs()) {
			if("rms_escomptabilite".equals(articleCarac.getCarac().getRefCarac())){
				if("2".equals(articleCarac.getValue())){
					escomptabilite = " (Point bleu)";
				}
				else if("3".equals(articleCarac.getValue())){
					escomptabilite = " (Point rouge)";
				}
				break;
			}
		}
		return escomptabilite;
	}

	public LMBArticle getArticle() {
		return this.article;
	}

	/**
	 * Charge intégralement les données de l'article.
	 */
	public LMBArticle loadFullArticle(){
		if(!this.article.isExterne()) {
			if (this.article.getKeyValue() > 0 && this.article.getAllDatas().size() < article.getDBModel().length) {
				LMBArticle temp = UIFront.getById(new LMBSimpleSelectById(LMBArticle.class, this.article.getKeyValue()));
				article = GetterUtil.defaultIfNull(temp, article);
			}
		}
		return article;
	}

	/**
	 * Recharge intégralement les données de l'article
	 */
	public LMBArticle reloadFullArticle(){
		if(!this.article.isExterne()) {
			if (this.article.getKeyValue() > 0) {
				LMBArticle temp = UIFront.getById(new LMBSimpleSelectById(LMBArticle.class, this.article.getKeyValue()));
				article = GetterUtil.defaultIfNull(temp, article);
			}
		}
		return article;
	}

	/**
	 * A line can be merged only when it has no composition, or exactly one composition using the
	 * Composants rule.
	 */
	public boolean canConcatLine(){
		return getComposition().isEmpty() || onlyComposant();
	}

	private boolean onlyComposant(){
		List<DocLineComposition> compoList = getComposition();
		return compoList.size() == 1 && compoList.get(0).getRegle() == ArticleComposition.Regle.Composants;
	}

	public boolean isArticleExterne(){
		return (getArticle() != null && getArticle().isExterne());
	}

	/**
	 * A non-external article is handed to loadArticleExterne, which reports back asynchronously;
	 * an article that is already external is given to the listener at once, without any request.
	 */
	public void loadArticleExterneOpt(LoadArticleWithExterneListener onEnd){
		if(!article.isExterne()){
			loadArticleExterne(onEnd);
		}
		else{
			onEnd.onEnd(article);
		}
	}

	/**
	 * Charge intégralement les données de l'article.
	 * Les articles internet ne peuvent être chargées mais seront toujours retournés s'il ont été trouvés.
	 * Si ils ne sont pas stockés en interne ils sont recherchés sur internet.
	 */
	public void loadFullArticleWithExterne(LoadArticleWithExterneListener onEnd){
		if (!this.article.isExterne() && this.article.getKeyValue() > 0 && this.article.getAllDatas().size() < article.getDBModel().length) {
			LMBArticle articleInterne = UIFront.getById(new LMBSimpleSelectById(LMBArticle.class, this.article.getKeyValue()));
			if(articleInterne == null){
				loadArticleExterne(onEnd);
				// Returning here keeps the listener from being called a second time, because
				// loadArticleExterne calls it itself.
				return;
			}
			else{
				Log_Dev.vente.d(LMBDocLineWithCarac.class, "loadFullArticleWithExterne", "Article récupéré en interne : " + articleInterne.getLibelle());
				this.article = articleInterne;
			}
		}
		onEnd.onEnd(article);
	}

	public interface LoadArticleWithExterneListener{
		void onEnd(LMBArticle findArticle);
	}

	/**
	 * Reads fields in the same order and types as writeToParcel, so changing one without the other
	 * shifts every later field. detailsQte is always rebuilt from the written JSON string, which
	 * is an empty object when the line had no details, so a parcelled line never has a null
	 * detailsQte.
	 */
	protected LMBDocLineWithCarac(Parcel in) {
		super(in);
		libelle = in.readString();
		article = in.readParcelable(LMBArticle.class.getClassLoader());
		safeSetQuantity((BigDecimal) in.readSerializable());
		priceNbDecimales = in.readInt();
		qteNbDecimales = in.readInt();
		compositions = in.createTypedArrayList(DocLineComposition.CREATOR);
		docLineCaracs = in.createTypedArrayList(DocLineCarac.CREATOR);
		idParentLine = in.readLong();

		detailsQte = new DetailsQte(Utils.JSONUtils.getJSONObject(in.readString()));
	}

	public boolean isArticleNotOnLMB() {
		return articleNotOnLMB;
	}

	/**
	 * First runs the external search by article key. If that finds nothing and the app is GL, it
	 * requests the same id through GLHttpRequest; otherwise, or when that request errors or
	 * returns nothing, it sets articleNotOnLMB and passes null to the listener. On success the
	 * article field is replaced by the first result before the listener runs.
	 */
	private void loadArticleExterne(LoadArticleWithExterneListener onEnd){
		// Reset so that a failure from an earlier lookup does not remain once a new lookup starts.
		articleNotOnLMB = false;
		RechercheExterne.getArticleExterneById(this.article.getKeyValue(), new RechercheExterne.OnArticlesFound() {
			@Override
			public void onArticlesFound(List<ArticleExterne> ArticleTrouveRechercheExterne) {
				if(ArticleTrouveRechercheExterne.size() > 0){
					Log_Dev.vente.i(LMBDocLineWithCarac.class, "loadFullArticleWithExterne", "Article récupéré en externe : " + ArticleTrouveRechercheExterne.get(0).getLibelle());
					article = ArticleTrouveRechercheExterne.get(0);
					onEnd.onEnd(article);
				}
				else{
					if(ApplicationTemplate.isGL()){
						GLHttpRequest.ArticleRequest.get(String.valueOf(article.getKeyValue()), new GLHttpRequest.ArticleRequest.GetArticleListener() {
							@Override
							protected void onError(String message) {
								Log_Dev.vente.w(LMBDocLineWithCarac.class, "loadFullArticleWithExterne", "Recherche socle KO : " + message);
								articleNotOnLMB = true;
								onEnd.onEnd(null);
							}

							@Override
							protected void onFound(List<? extends LMBArticle> list) {
								if(list.size() > 0){
									// An exception from the assignment, the log or the listener
									// itself is logged, and the listener is then called with null.
									try {
										article = list.get(0);
										Log_Dev.vente.d(LMBDocLineWithCarac.class, "loadFullArticleWithExterne", "Article récupéré sur socle : " + article.getLibelle());
										onEnd.onEnd(article);
									}catch (Exception e){
										Log_Dev.vente.w(LMBDocLineWithCarac.class, "loadFullArticleWithExterne", e.getMessage());
										onEnd.onEnd(null);
									}
								}
								else {
									Log_Dev.vente.w(LMBDocLineWithCarac.class, "loadFullArticleWithExterne", "Pas d'article trouvé sur socle avec l'id article : " + article.getKeyValue());
									articleNotOnLMB = true;
									onEnd.onEnd(null);
								}
							}
						});
					}
					else{
						Log_Dev.vente.w(LMBDocLineWithCarac.class, "loadFullArticleWithExterne", "Pas d'article trouvé sur LMB avec l'id article : " + article.getKeyValue());
						articleNotOnLMB = true;
						onEnd.onEnd(null);
					}
				}
			}
		});
	}

	/**
	 * Merges the five ve_edit_ columns of the article's row into the article data. Nothing happens
	 * for a null article, when the volatile flag ve_no_load is true, or when the query returns no
	 * row.
	 */
	public void loadVEArticle(){
		if(article == null){
			return;
		}
		// Chargement désactivé pour cet article
		Object dataVolatile = article.getDataVolatile("ve_no_load");
		if(dataVolatile != null && GetterUtil.getBoolean(dataVolatile)){
			return;
		}
		String sql = "select ve_edit_lib, ve_edit_description, ve_edit_prix, ve_edit_tva, ve_edit_qte from articles where id_article = " + article.getKeyValue();
		List<HashMap<String, Object>> cursor = QueryExecutor.rawSelect(sql);
		if(cursor.size() > 0 ){
			HashMap<String, Object> data = cursor.get(0);
			article.setDatas(data);
		}
	}

	public int getPriceNbDecimales() {
		return priceNbDecimales;
	}

	public int getQteNbDecimales() {
		return qteNbDecimales;
	}

	public void setArticle(LMBArticle article){
		this.article = article;
	}

	/**
	 * Rounds with HALF_EVEN to qteNbDecimales on every read, while the stored value keeps its
	 * scale; with 2 decimals, 2.345 reads as 2.34 and 2.355 reads as 2.36.
	 */
	public BigDecimal getQuantity() {
		return quantity.setScale(getQteNbDecimales(), RoundingMode.HALF_EVEN);
	}

	/**
	 * Appends the id to each composition that already uses this rule, or creates a new composition
	 * that holds only this id; ids already present are not checked.
	 */
	public void addInRegleCompo(ArticleComposition.Regle regle, Long idArticleCompo){
		boolean present = false;
		for (DocLineComposition docLineComposition : getComposition()) {
			if(docLineComposition.getRegle() == regle){
				docLineComposition.getIds().add(idArticleCompo);
				present = true;
			}
		}
		if(!present){
			this.compositions.add(new DocLineComposition(regle, new ArrayList<>( Arrays.asList(idArticleCompo) )));
		}
	}

	/**
	 * Gives the id list to each composition with this rule, or adds a new composition built from
	 * it when none uses the rule.
	 */
	public void updateRegleCompo(ArticleComposition.Regle regle, List<Long> idArticleCompo){
		boolean present = false;
		for (DocLineComposition docLineComposition : getComposition()) {
			if(docLineComposition.getRegle() == regle){
				docLineComposition.setIds(idArticleCompo);
				present = true;
			}
		}
		if(!present){
			this.compositions.add(new DocLineComposition(regle, idArticleCompo));
		}
	}

	/**
	 * Rounds to qteNbDecimales before storing, so a later setQteNbDecimales with more decimals
	 * cannot bring back the dropped digits. The argument must be non-null, since setScale is
	 * called on it before safeSetQuantity.
	 */
	public void setQuantity(BigDecimal quantity) {
		this.safeSetQuantity(quantity.setScale(getQteNbDecimales(), RoundingMode.HALF_EVEN));
	}

	/**
	 * Changes only how later getQuantity and setQuantity calls round; the stored quantity is left
	 * as it is.
	 */
	public void setQteNbDecimales(int qteNbDecimales) {
		this.qteNbDecimales = qteNbDecimales;
	}

	public List<DocLineComposition> getComposition() {
		if(compositions == null){
			compositions = new ArrayList<>();
		}
		return compositions;
	}

	public String getLibelle() {
		return libelle;
	}

	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}

	public List<DocLineCarac> getDocLineCaracs() {
		return docLineCaracs;
	}

	/**
	 * True as soon as a mandatory carac of the article has a matching line entry, by carac key,
	 * whose joined values are blank. A mandatory carac with no line entry at all does not count.
	 */
	public boolean hasDocLineCaracsObligatoiresVide(){
		for (ArticleCarac articleCarac : getArticle().getListOfCaracs()) {
			for (DocLineCarac docLineCarac : getDocLineCaracs()) {
				if(articleCarac.getCarac().isObligatoire() && articleCarac.getCarac().getKeyValue() == docLineCarac.getCarac().getKeyValue()
						&& StringUtils.isBlank(docLineCarac.getValuesStr())){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Copie des caracs de la ligne avec de nouvelles références.
	 * @return
	 */
	public List<DocLineCarac> getDocLineCaracsWithNewRefs() {
		List<DocLineCarac> docLineCaracsWithNewRefs = new ArrayList<>();
		for ( DocLineCarac docLineCarac : this.docLineCaracs) {
			docLineCaracsWithNewRefs.add(new DocLineCarac( docLineCarac.getCarac(), docLineCarac.getValues()));
		}
		return docLineCaracsWithNewRefs;
	}

	/**
	 * Goes through the same duplicate filtering as the add constructor, so only the first entry
	 * per carac id is kept.
	 */
	public void setDocLineCaracs(List<DocLineCarac> docLineCaracs) {
		initDocLineCarac(docLineCaracs);
	}

	/**
	 * Stored as given, without the filtering applied to caracs.
	 */
	public void setDocLineCompositions(List<DocLineComposition> docLineCompositions) {
		this.compositions = docLineCompositions;
	}

	public final long getIdParentLine() {
		return idParentLine;
	}

	public void setIdParentLine(long idParentLine) {
		this.idParentLine = idParentLine;
	}

	private List<String> getAllCaracsValues(){
		return getAllCaracsValues(false);
	}

	/**
	 * With the flag false each entry is "lib : value", or "lib " followed by nothing when the
	 * value is empty. With the flag true, empty values are skipped and each entry is a space
	 * followed by the value, with no label. A carac "Size" with value "L" gives "Size : L" or "
	 * L".
	 */
	protected List<String> getAllCaracsValues(boolean valeurImprimeSeulement){
		List<String> options = new ArrayList<>();
		for (DocLineCarac docLineCarac : getDocLineCaracs()) {
			String valeur = docLineCarac.getValuesStr();
			if(valeurImprimeSeulement && valeur.isEmpty()){
				continue;
			}
			String lib = valeurImprimeSeulement ? "" : docLineCarac.getLib();
			options.add(lib
					+ ( ( valeur.isEmpty() || valeurImprimeSeulement) ? " " : " : " ) + valeur);
		}
		return options;
	}

	public boolean hasSameCaracs(LMBDocLineWithCarac other) {
		List<DocLineCarac> otherCarac = other.getDocLineCaracs();
		return hasSameCaracs(this.getDocLineCaracs(), otherCarac);
	}

	/**
	 * Null and empty lists count as equal; otherwise the sizes must match, and each pair of
	 * entries sharing a carac id must have equal joined values. The result is the outcome of the
	 * last paired comparison, or false if no ids pair at all. For example, [1="A", 2="B"] and
	 * [1="A", 3="C"] give true because only id 1 is paired.
	 */
	public static boolean hasSameCaracs(List<DocLineCarac> firstCarac, List<DocLineCarac> secondCarac){
		if (secondCarac == null && (firstCarac == null || firstCarac.isEmpty())) {
			return true;
		}
		if (firstCarac == null && (secondCarac == null || secondCarac.isEmpty())) {
			return true;
		}
		if (secondCarac == null && firstCarac != null && !firstCarac.isEmpty()) {
			return false;
		}
		if (firstCarac == null && secondCarac != null && !secondCarac.isEmpty()) {
			return false;
		}
		// Both lists are non-null from this point, since each null case has already returned.
		if (firstCarac.isEmpty() && secondCarac.isEmpty()) {
			return true;
		}
		if (secondCarac.size() != firstCarac.size()) {
			return false;
		}
		boolean same = firstCarac.size() == 0;
		for (DocLineCarac carac : firstCarac) {
			for (DocLineCarac carac1 : secondCarac) {
				if (carac.getIdCarac() == carac1.getIdCarac()) {
					same = carac.getValuesStr().equals(carac1.getValuesStr());
					if (!same) {
						return false;
					}
				}
			}
		}
		return same;
	}

	/**
	 * The line counts as a menu when any of its compositions uses the ComposantVariable rule.
	 */
	public boolean isMenu(){
		for (DocLineComposition composition : compositions) {
			if(composition.getRegle() == ArticleComposition.Regle.ComposantVariable){
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks only at the first Composants composition and reports whether its id list is non-empty.
	 */
	public boolean hasComposants(){
		for (DocLineComposition composition : compositions) {
			if(composition.getRegle() == ArticleComposition.Regle.Composants){
				return !composition.getIds().isEmpty();
			}
		}
		return false;
	}

	/**
	 * Answers from the first composition whose rule is in the list; if that composition has no ids
	 * the result is false, even when a later matching composition has some.
	 */
	public boolean isFromRegle(List<ArticleComposition.Regle> regles){
		for (DocLineComposition composition : compositions) {
			if(regles.contains(composition.getRegle())){
				return !composition.getIds().isEmpty();
			}
		}
		return false;
	}

	/**
	 * Reads the parent line's stored composition from this line's table and checks whether this
	 * line's key is among the ids of the parent's first Composants composition. A line without a
	 * parent gives false without running a query.
	 */
	public boolean isComposant(){
		if(idParentLine > 0){
			String compository = QueryExecutor.rawSelectValue(
					"SELECT composition " +
						"FROM " + getSqlTableName() + " " +
							"WHERE " + getKeyName() + " = " + idParentLine	);

			List<DocLineComposition> compositions = DocLineComposition.fromString(compository);
			for (DocLineComposition composition : compositions) {
				if(composition.getRegle() == ArticleComposition.Regle.Composants){
					return composition.getIds().contains(getKeyValue());
				}
			}
		}
		return false;
	}

	/**
	 * Same lookup as isComposant(), but for the rule passed in instead of Composants.
	 */
	public boolean isComposant(ArticleComposition.Regle regle){
		if(idParentLine > 0){
			String compository = QueryExecutor.rawSelectValue(
					"SELECT composition " +
							"FROM " + getSqlTableName() + " " +
							"WHERE " + getKeyName() + " = " + idParentLine	);

			List<DocLineComposition> compositions = DocLineComposition.fromString(compository);
			for (DocLineComposition composition : compositions) {
				if(composition.getRegle() == regle){
					return composition.getIds().contains(getKeyValue());
				}
			}
		}
		return false;
	}

	/**
	 * Returns ComposantVariable or Composants for the first composition of the parent that uses
	 * one of those two rules and lists this line's key. Returns null when there is no parent or no
	 * such listing; other rules are ignored.
	 */
	public ArticleComposition.Regle getOrigine(){
		if(this.idParentLine > 0){
			String compository = QueryExecutor.rawSelectValue(
					"SELECT composition " +
							"FROM " + this.getSqlTableName() + " " +
							"WHERE " + getKeyName() + " = " + idParentLine	);

			List<DocLineComposition> compositions = DocLineComposition.fromString(compository);
			for (DocLineComposition composition : compositions) {
				if(composition.getRegle() == ArticleComposition.Regle.ComposantVariable
						&& composition.getIds().contains(getKeyValue())) {
					return ArticleComposition.Regle.ComposantVariable;
				}
				else if(composition.getRegle() == ArticleComposition.Regle.Composants
						&& composition.getIds().contains(getKeyValue())) {
					return ArticleComposition.Regle.Composants;
				}
			}
		}
		return null;
	}

	/**
	 * Treats a single line as a one-element list.
	 */
	public static String getStringForOptions(Context context, LMBDocLineWithCarac commandeContenu, boolean html){
		List<LMBDocLineWithCarac> listOptionsDirectes = new ArrayList<>();
		listOptionsDirectes.add(commandeContenu);
		return getStringForOptions(context, listOptionsDirectes, html);
	}

	/**
	 * Includes the quantity prefix by default.
	 */
	public static String getStringForOptions(Context context, List<LMBDocLineWithCarac> pListOptionsDirectes, boolean html){
		return getStringForOptions(context, pListOptionsDirectes, html, true);
	}
	/**
	 * Retourne une chaîne reprenant les options (caracs et compositions) des lignes,
	 * séparées par un saut de ligne (ou "<br>" en html), préfixées de la quantité si elle est différente de 1.
	 *
	 * @param html
	 * @return String final;
	 */
	public static String getStringForOptions(Context context, List<LMBDocLineWithCarac> pListOptionsDirectes, boolean html, boolean avecQuantite ){
		String finalStr = "";
		for( int i = 0; i < pListOptionsDirectes.size(); i++ ) {
			LMBDocLineWithCarac docLineCaracWithComposition = pListOptionsDirectes.get(i);
			if( docLineCaracWithComposition.getDocLineCaracs().isEmpty()
					&& !docLineCaracWithComposition.isFromRegle(Arrays.asList(ArticleComposition.Regle.Composants, ArticleComposition.Regle.ComposantsAvec, ArticleComposition.Regle.ComposantsSans))){
				continue;
			}

			String optionMenuStr = docLineCaracWithComposition.getDisplayableOptionLine(context, html);

			if(!StringUtils.isNotBlank(optionMenuStr)){
				continue;
			}

			// Quantité affichée seulement si différente de 1
			if(avecQuantite && docLineCaracWithComposition.getQuantity().compareTo(BigDecimal.ONE) != 0){
				finalStr = finalStr + docLineCaracWithComposition.getQuantity().stripTrailingZeros().toPlainString() + " x " + optionMenuStr;
			}
			else{
				finalStr = finalStr + optionMenuStr;
			}
			// Séparateur entre les lignes
			if (i < pListOptionsDirectes.size() - 1) {
				// The test uses the list index, so after line i a separator is added even if every
				// later line is then skipped.
				if (html) {
					finalStr = finalStr + "<br>";
				} else {
					finalStr = finalStr + "\n";
				}
			}
		}
		return finalStr;
	}

	/**
	 * Joins the carac and composition strings with "<br>" in HTML mode and with a newline
	 * otherwise.
	 */
	public String getDisplayableOptionLine(Context context, boolean html) {
		return StringUtils.join(getCaracAndCompoStr(context), html ? "<br>" : "\n");
	}

	/**
	 * Starts from the printed-only carac values, then adds a single "supplement" entry for each
	 * ComposantsAvec composition, listing its labels joined by ", ", and one "without" entry for
	 * each ComposantsSans id. Other rules add nothing, and blank entries are removed at the end.
	 */
	public List<String> getCaracAndCompoStr(Context context) {
		List<String> options = getAllCaracsValues(true);

		String separation = ", ";
		List<DocLineComposition> compositions = getComposition();
		for (DocLineComposition compo : compositions ) {
			ArticleComposition.Regle regle = compo.getRegle();
			switch (regle){
				case ComposantsAvec:
					List<String> libComposantsSupplementaires = new ArrayList<>();
					for(Long id_article : compo.getIds()){
						// ComposantsAvec ids are read as keys of this line table, using those
						// lines' lib, whereas ComposantsSans ids are read from the articles table
						// by id_article.
						HashMap<String, Object> raw = QueryExecutor.rawSelectById("SELECT lib FROM " + getSqlTableName()
								+ " WHERE " + getKeyName() + " = " + id_article);
						if(raw != null && raw.containsKey(LIB)){
							libComposantsSupplementaires.add( (String) raw.get(LIB));
						}
					}
					options.add( ( CommonsCore.getResourceString(context, R.string.supplement)) + " "
									+ StringUtils.join(libComposantsSupplementaires, separation));
					break;
				case ComposantsSans:
					for(Long id_article : compo.getIds()){
						final String refArticle = QueryExecutor.rawSelectValue("SELECT lib FROM articles WHERE id_article = " + id_article);
						final String finalStr = (CommonsCore.getResourceString(context, R.string.keyword_without)) + " " + refArticle;
						options.add( finalStr );
					}
					break;
			}
		}
		final Iterator<String> iterator = options.iterator();
		while (iterator.hasNext()) {
			if( StringUtils.isBlank(iterator.next())){
				iterator.remove();
			}
		}
		return options;
	}

	@Override
	public boolean isSameAs(LMBDocLine other, boolean requestFromRecap){
		return isSameAs(other, requestFromRecap, true);
	}

	/**
	 * Lines merge only if the other line is a carac line with an article, this line has no parent,
	 * this article has no composition id when checkCompositon is set, both quantities have the
	 * same sign, and caracs, labels and article keys all match.
	 */
	public boolean isSameAs(LMBDocLine other, boolean requestFromRecap, boolean checkCompositon){
		if(!(other instanceof LMBDocLineWithCarac)){
			return false;
		}

		if(this.getIdParentLine() > 0){
			return false;
		}

		if(other.getArticle() == null){
			return false;
		}

		if(checkCompositon) {
			if (this.article.getIdArticleComposition() > 0) {
				return false;
			}
		}

		// compareTo against zero gives -1, 0 or 1, so this compares signs: quantities 2 and 5
		// pass, 2 and 0 do not, and 3 and -1 do not.
		if (this.getQuantity().compareTo(BigDecimal.ZERO) != other.getQuantity().compareTo(BigDecimal.ZERO)) {
			return false;
		}

		LMBDocLineWithCarac lmbArticleWithCarac = (LMBDocLineWithCarac) other;
		if (hasSameCaracs(lmbArticleWithCarac)) {
			if (!StringUtils.equals(getLibelle(), lmbArticleWithCarac.getLibelle())) {
				return false;
			}
			if(!StringUtils.equals(getLibelle(), lmbArticleWithCarac.getLibelle())){
				return false;
			}

			return this.article.getKeyValue() == other.getArticle().getKeyValue();
		}
		return false;
	}

	/**
	 * Looser than isSameAs: quantity sign and composition are not checked, and the lines only need
	 * to both have a parent or both lack one. This line's label must be non-null, since equals is
	 * called on it.
	 */
	public boolean isSameAsLazy(LMBDocLine other){
		boolean same = false;
		if(other instanceof LMBDocLineWithCarac){

			String librp = this.getLibelle();
			String libro = ((LMBDocLineWithCarac) other).getLibelle();

			same = librp.equals(libro)
					 && this.article.getKeyValue() == ((LMBDocLineWithCarac) other).getArticle().getKeyValue()
					 && hasSameCaracs(((LMBDocLineWithCarac) other)) &&
						( ( ((LMBDocLineWithCarac) other).getIdParentLine()>0 && this.getIdParentLine()>0 )
								|| ( ((LMBDocLineWithCarac) other).getIdParentLine()<1 && this.getIdParentLine()<1 ) );
		}
		return same;
	}

	private static int getIdArticleParent(long id_commande_contenu){
		List<HashMap<String, Object>> data = QueryExecutor.rawSelect("SELECT id_article FROM commandes_contenu WHERE id_commande_contenu = " +  GetterUtil.getLong(id_commande_contenu)   );
		if(!data.isEmpty()) {
			return (int) data.get(0).get("id_article");
		}
		return -1;
	}

	/**
	 * Reads the article's category from articles_categories and climbs to the top of the category
	 * tree, returning that category. Returns null when the stored id is not positive.
	 */
	public LMBCategArticle getParentCateg(){
		String rawSelch = "SELECT id_catalogue_categorie FROM articles_categories WHERE id_article = "+getArticle().getKeyValue();
		String potentiels_id = QueryExecutor.rawSelectValue(rawSelch);
		if(GetterUtil.getInt(potentiels_id)>0){
			return UIFront.getById( new LMBSimpleSelectById<>(LMBCategArticle.class, getParentIdCateg(GetterUtil.getLong(potentiels_id))) );
		}
		return null;
	}

	/**
	 * Follows parent_id_catalogue_categorie recursively until the parent is 0, or the lookup
	 * yields 0, and returns the last non-zero id; for example, 12 with parent 4, whose parent is
	 * 0, returns 4.
	 */
	private static long getParentIdCateg(long potentiels_id) {
		long potentiels_id_categorie = GetterUtil.getLong(QueryExecutor.rawSelectValue("SELECT parent_id_catalogue_categorie FROM catalogue_categories WHERE id_catalogue_categorie = " + potentiels_id), 0);
		return potentiels_id_categorie != 0 ? getParentIdCateg(potentiels_id_categorie ) : potentiels_id;
	}

	public String getStringForOptions(){
		return getStringForOptions(false);
	}
	/**
	 * Writes one "carac lib : formatted values" entry per carac, skipping caracs with empty
	 * formatted values and, in compressed mode, caracs not marked as printed. A newline goes
	 * before an entry only when text has already been written, so skipped caracs leave no blank
	 * lines.
	 */
	public String getStringForOptions(boolean optionsCompressé){
		StringBuilder    options = new StringBuilder();
		List<DocLineCarac> caracs  = getDocLineCaracs();
		if(caracs.isEmpty()){
			return options.toString();
		}
		for (int carac_i = 0; carac_i < caracs.size(); carac_i++) {
			DocLineCarac carac = caracs.get(carac_i);
			if(optionsCompressé ){
				if(!carac.getCarac().isImprime()){
					continue;
				}
			}
			String lib_carac = carac.getFormattedLibValues();
			if(lib_carac.isEmpty()){
				continue;
			}
			if(carac_i>0 && options.length()>0 ){
				options.append("\n");
			}
			options.append( carac.getCarac().getLib() );
			options.append(" : ");
			options.append(lib_carac);
		}
		return options.toString();
	}

	/**
	 * Same output as the instance version, built from a carac list given by the caller, which must
	 * be non-null.
	 */
	public static String getStringForOptions(boolean optionsCompressé, List<DocLineCarac>caracs ){
		StringBuilder    options = new StringBuilder();
		if(caracs.isEmpty()){
			return options.toString();
		}
		for (int carac_i = 0; carac_i < caracs.size(); carac_i++) {
			DocLineCarac carac = caracs.get(carac_i);
			if(optionsCompressé ){
				if(!carac.getCarac().isImprime()){
					continue;
				}
			}
			String lib_carac = carac.getFormattedLibValues();
			if(lib_carac.isEmpty()){
				continue;
			}
			if(carac_i>0 && options.length()>0 ){
				options.append("\n");
			}
			options.append( carac.getCarac().getLib() );
			options.append(" : ");
			options.append(lib_carac);
		}
		return options.toString();
	}

	/**
	 * Keeps the caracs that have at least one non-blank value, then drops repeated carac ids,
	 * keeping the first entry for each.
	 */
	public List<DocLineCarac> getListOptions() {
		List<DocLineCarac> options = new ArrayList<>();
		List<DocLineCarac> caracs = getDocLineCaracs();
		if (!caracs.isEmpty()) {
			for (int carac_i = 0; carac_i < caracs.size(); carac_i++) {
				DocLineCarac carac = caracs.get(carac_i);
				List<String> values = carac.getValues();
				for (int value_i = 0; value_i < values.size(); value_i++) {
					if (StringUtils.isNotBlank(values.get(value_i))) {
						options.add(carac);
						break;
					}
				}
			}
		}
		return getDistinctDocLineCaracs(options);
	}

	@Override
	public Map<String, Object> getMapForPersistency() {
		Map<String, Object> rMap = super.getMapForPersistency();

		rMap.put(ID_ARTICLE, article.getKeyValue() == -1 ? null : article.getKeyValue());
		rMap.put(LIB, getLibelle());
		rMap.put(getIdParentColName(), idParentLine);
		rMap.put(getQteColName(), getQuantity());
		rMap.put(COMPOSITION, DocLineComposition.toJSonArray(compositions));
		rMap.put(CODEC_PERSONNALISATION, DocLineCarac.toJsonArray(docLineCaracs));
		rMap.put(PRICE_NB_DECIMALES, priceNbDecimales);
		rMap.put(QTE_NB_DECIMALES, qteNbDecimales);
		if(detailsQte != null){
			rMap.put(DETAILS_QTE, detailsQte.toJson());
		}

		return rMap;
	}

	@Override
	public Map<String, Object> getMapForEDI() {
		Map<String, Object> rMap = new HashMap<>();

		rMap.put(getIdColName(), getKeyValue());
		rMap.putAll(super.getMapForEDI());

		return rMap;
	}

	@Override
	public Map<String, Object> getSubMapForEDI() {
		Map<String, Object> subMapForEDI = super.getSubMapForEDI();
		if( detailsQte != null){
			subMapForEDI.put(DETAILS_QTE, detailsQte.toJson());
		}
		return subMapForEDI;
	}

	public DocLineComposition getDocLineComposition(ArticleComposition.Regle regle){
		for (DocLineComposition compo : compositions) {
			if(compo.getRegle() == regle){
				return compo;
			}
		}
		return null;
	}

	/**
	 * Replaces any existing details with a single add-to-basket instance that carries the quantity
	 * and the article's isVeEditQte flag, then records the source on it.
	 */
	protected void	addDetailsQte(LMDocument.SourceAddArticle sourceAddArticle, BigDecimal qte, LMBArticle	articRef){
			detailsQte = new	DetailsQte(DetailsQte.Origine.AJOUT_PANIER, Collections.singletonList(new DetailsQte.InstanceAjoutPanier(qte, articRef.isVeEditQte()))	);
			addSource(sourceAddArticle);
	}

	public final DetailsQte getDetailsQte() {
		return detailsQte;
	}

	public final void setDetailsQte(DetailsQte detailsQte) {
		this.detailsQte = detailsQte;
	}

	@Override
	public final void addSource(LMDocument.SourceAddArticle sourceAddArticle ){
		if( detailsQte != null ){
			detailsQte.addSource( sourceAddArticle );
		}
	}

	/**
	 * Returns the first source recorded in the details, or null when there are no details.
	 */
	public final LMDocument.SourceAddArticle getSource() {
		if(detailsQte != null){
			return detailsQte.getFirstSource();
		}
		return null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(libelle);
		dest.writeParcelable(article, flags);
		dest.writeSerializable(quantity);
		dest.writeInt(priceNbDecimales);
		dest.writeInt(qteNbDecimales);
		dest.writeTypedList(compositions);
		dest.writeTypedList(docLineCaracs);
		dest.writeLong(idParentLine);

		// A missing detailsQte is written as an empty JSON object, which the Parcel constructor
		// parses back into a DetailsQte.
		dest.writeString(getDetailsQteToJSON().toString());
	}

	/**
	 * True when at least one of the line's caracs is customizable.
	 */
	public boolean hasOptionPersonnalisation(){
		for (DocLineCarac docLineCarac: getDocLineCaracs()) {
			if(docLineCarac.getCarac().isPersonnalisable()){
				return true;
			}
		}
		return false;
	}

	/**
	 * Gives an empty JSON object in place of null details, so writeToParcel always has a string to
	 * write.
	 */
	private JSONObject getDetailsQteToJSON(){
		if(detailsQte == null){
			return new JSONObject();
		}
		return detailsQte.toJson();
	}
}
