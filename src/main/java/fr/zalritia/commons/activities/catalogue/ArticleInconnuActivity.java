/*
 * Lets the user pick one of the articles flagged with ve_article_inconnu = 1 and add it to the
 * current document, recording the entered code on the resulting sale line. The static open method
 * checks the feature flag and that at least one flagged article exists. In SCO mode it calls a
 * seller instead of opening anything; otherwise it starts this activity for a result, passing the
 * entered value under CODE_BARRE together with the source. The nested helper reads those extras,
 * then shows either a spinner or an autocomplete search; both write the same selected id, which
 * the validate button reads. Validation goes through Panier.addArticleToCart, and the activity
 * always finishes through a 300 ms delayed finish.
 */
package fr.zalritia.commons.activities.catalogue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import fr.zalritia.commons.R;
import fr.zalritia.commons.SCOFonctionnalities;
import fr.zalritia.commons.activities.ActivityPopup;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.graphics.componants.AutoCompleteEditText;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapterFromHashMap;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.details.DetailsQte;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.task.RCAsyncTask;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ArticleInconnuActivity extends ActivityPopup {

	/**
	 * All view references and the selection state live in this helper, which initView hands the
	 * popup's content layout.
	 */
	private final ArticleInconnu articleInconnu = new ArticleInconnu(getActivity());

	@Override
	protected String getLibActivity() {
		return getString(R.string.article_inconnu);
	}

	@Override
	protected Integer getLayoutId() {
		// Tablet mode and the other mode use different layouts for the same popup frame.
		return CommonsCore.isTabMode() ? R.layout.layout_activity_popup_article_inconnu : R.layout.p_layout_activity_popup_article_inconnu;
	}

	@Override
	protected void initView(LinearLayout contentLayout) {
		articleInconnu.getContentLayout(contentLayout);
	}

	/**
	 * Returns true when the request was handled, either by calling a seller or by launching this
	 * activity, and false when the feature is off or no flagged article exists; only the second
	 * false case shows a toast.
	 */
	public static boolean open(final Activity activity, LMDocument.SourceAddArticle source){
		if(Fonctionnalites.catalogue.articleInconnu.get()) {
			// The same count is queried again in getContentLayout to choose between the spinner
			// and the search field.
			if(QueryExecutor.getCountOf("articles", "ve_article_inconnu = 1") > 0){

				if(ApplicationTemplate.isSCO()){
					SCOFonctionnalities.callVendeur(activity, CommonsCore.getResourceString(activity, R.string.add_unknown_article), false);
				}else {
					Intent intent = new Intent(activity, ArticleInconnuActivity.class);
					// With a null source the extra is "", so onDone later skips the sale-line
					// update because the code is blank.
					intent.putExtra(ArticleInconnu.CODE_BARRE, source != null ? source.getValeurSaisie() : "");
					LMDocument.SourceAddArticle.add(intent, source);
					activity.startActivityForResult(intent, ArticleInconnu.CODE_RETOUR_REQUEST);
				}
				return true;
			}else{
				RCToast.makeText(activity, activity.getString(R.string.aucun_article_inconnu));
			}
		}
		return false;
	}

	/**
	 * Carries the popup state for one activity instance; getContentLayout must run first, because
	 * it sets code_barre, source and the views that later methods read.
	 */
	private static class ArticleInconnu {

		/**
		 * At most this many flagged articles are shown in a spinner: 5 gives a spinner, 6 gives
		 * the autocomplete search.
		 */
		public static final int MAX_FOR_SPINNER = 5;
		public static final int CODE_RETOUR_REQUEST = 12;
		public static final int CODE_RETOUR_RESULT = 13;
		public static final String CODE_BARRE = "code_barre";
		private View valider;
		/**
		 * Null means nothing is chosen; validating in that state just closes the popup without
		 * adding anything.
		 */
		private Long idArticleSelected;
		private Spinner listArticle;
		private LinearLayout container;
		private ViewGroup rechercheAutoContainer;
		private Activity activity;
		private String code_barre;

		private LMDocument.SourceAddArticle source;

		public ArticleInconnu(Activity activity) {
			this.activity = activity;
		}


		/**
		 * Reads the intent extras, inflates the content, picks the selection widget by count,
		 * wires the validate button, and finally replaces whatever the container held with the new
		 * view.
		 */
		public View getContentLayout(LinearLayout container) {
			long nbArticleInconnu = QueryExecutor.getCountOf("articles", "ve_article_inconnu = 1");
			code_barre = activity.getIntent().getStringExtra(CODE_BARRE);
			source = LMDocument.SourceAddArticle.get(activity.getIntent());
			this.container = container;

			View view = activity.getLayoutInflater().inflate(CommonsCore.isTabMode() ? R.layout.article_inconnu_popup : R.layout.p_article_inconnu_popup, this.container, false);
			listArticle = (Spinner) view.findViewById(R.id.spinner_article);
			rechercheAutoContainer = view.findViewById(R.id.recherche_auto_container);
			valider = view.findViewById(R.id.valider);

			if (nbArticleInconnu <= MAX_FOR_SPINNER) {
				listArticle.setVisibility(View.VISIBLE);
				rechercheAutoContainer.setVisibility(View.GONE);
				initSpinner();
			} else {
				listArticle.setVisibility(View.GONE);
				rechercheAutoContainer.setVisibility(View.VISIBLE);
				initRechercheAuto();
			}


			valider.setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_ARTICLE_INCONNU_CLICK_VALIDATE) {
				@Override
				public void performClick(View v) {
					// The keyboard is hidden through the search container even when the spinner is
					// the visible widget.
					KeyboardUtils.hideKeyboard(activity, rechercheAutoContainer);
					addArticle();
				}
			});


			this.container.removeAllViews();
			this.container.addView(view);
			return this.container;
		}

		private void initRechercheAuto() {
			String whereCondition = "ve_article_inconnu = 1";
			// The search uses the same ve_article_inconnu = 1 filter as the count, and shows
			// matches from reference1 and lib through the "Ref. %s - %s" pattern.
			AutoCompleteEditText autoCompleteEditText = new AutoCompleteEditText(activity, "articles",
					"Ref. %s - %s",
					CommonsCore.getResourceString(activity, R.string.article_hors_perimetre), Arrays.asList("reference1", "lib"),
					Arrays.asList("%s", "Ref. %s"), whereCondition, 5, 1, new LMBArticle(),
					new AutoCompleteEditText.onRechercheValidate<Long>() {
						@Override
						public void onValidate(List<Long> selected) {
							// Keeps the first selected id, or clears the selection when that entry
							// is null.
							if (selected.get(0) != null) {
								idArticleSelected = selected.get(0);
							} else {
								idArticleSelected = null;
							}
						}
					});
			rechercheAutoContainer.removeAllViews();
			rechercheAutoContainer.addView(autoCompleteEditText.getView(activity.getLayoutInflater()));
		}

		private void initSpinner() {
			// The query runs on the shared pool executor, and onPostExecute builds the adapter
			// back on the UI thread.
			new RCAsyncTask<Object, Object, List<HashMap<String, Object>>>("Init spinner inconnu") {
				@Override
				protected List<HashMap<String, Object>> doInBackground(Object... param) {
					return QueryExecutor.rawSelect("SELECT id_article, lib, reference1 FROM articles WHERE ve_article_inconnu = 1");
				}

				@Override
				protected void onPostExecute(final List<HashMap<String, Object>> articleList) {
					super.onPostExecute(articleList);
					LMBAdvancedSpinnerAdapterFromHashMap adapter = new LMBAdvancedSpinnerAdapterFromHashMap(articleList, "Ref. %s - %s",
							Arrays.asList("reference1", "lib"));
					adapter.setBaseLayoutID(R.layout.spinner_base4);
					listArticle.setAdapter(adapter);
					listArticle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
							// The spinner position indexes straight into articleList, so the
							// adapter must keep the rows in query order for the right id_article
							// to be picked.
							idArticleSelected = GetterUtil.getLong((Map) articleList.get(i), "id_article", null);
						}

						@Override
						public void onNothingSelected(AdapterView<?> adapterView) {

						}
					});
				}
			}.executeOnExecutor(ThreadPoolsManager.SAFE_THREAD_POOL_EXECUTOR);


		}


		/**
		 * Resolves the chosen id to a full LMBArticle before adding it; with no selection it only
		 * closes the popup.
		 */
		private void addArticle() {
			if (idArticleSelected != null) {
				addArticleToDoc(UIFront.getById(LMBArticle.class, idArticleSelected));
			} else {
				end();
			}
		}

		/**
		 * Finishes after 300 ms. The delayed run is wrapped in runOnUiThread so that finish
		 * happens on the UI thread.
		 */
		private void end() {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.finish();
						}
					});
				}
			}, 300);
		}

		/**
		 * The line label is the article_inconnu string plus a space and the code, for example the
		 * label followed by " 3760001". Both callbacks end by scheduling end(), so the popup
		 * closes whichever path the cart takes.
		 */
		public void addArticleToDoc(LMBArticle lmbArticle) {
			Panier.addArticleToCart(activity, source, lmbArticle,
					activity.getResources().getString(R.string.article_inconnu) + " " + code_barre,
					new Panier.RCResultAddArticleListener() {
						@Override
						public Bundle addBundleForPopupEdition() {
							// The quantity detail holds one instance with quantity 1 and the
							// entered code, tagged with the ARTICLE_INCONNU origin and the source.
							DetailsQte.InstanceArticleInconnu instance = new DetailsQte.InstanceArticleInconnu(BigDecimal.ONE, code_barre);
							DetailsQte details = new DetailsQte(DetailsQte.Origine.ARTICLE_INCONNU, new ArrayList<DetailsQte.InstanceSimple>(Arrays.asList(instance)));
							details.addSource(source);
							Bundle bundle = new Bundle();
							bundle.putString("details_qte", details.toJson().toString());
							bundle.putString("commentaire", activity.getResources().getString(R.string.article_inconnu) + " " + code_barre);
							// end() is scheduled before the bundle is returned, so the popup
							// closes about 300 ms after the edition bundle is handed over.
							end();
							return bundle;
						}

						@Override
						public void onDone(long id_vente_contenu) {
							// The sale line is only rewritten when a non-blank code was entered;
							// otherwise it stays as the cart created it.
							if(StringUtils.isNotBlank(code_barre)) {
								majDocLineInfo(id_vente_contenu);
							}
							end();
						}
					}, 0);
		}

		/**
		 * Rewrites the sale line identified by id_vente_contenu, storing the JSON detail under
		 * details_retour and a formatted comment built from the code through the article_inconnu_
		 * format string.
		 */
		private void majDocLineInfo(long id_vente_contenu) {
			//Mise à jour de la ligne article
			DetailsQte.InstanceArticleInconnu instance = new DetailsQte.InstanceArticleInconnu(BigDecimal.ONE, code_barre);
			DetailsQte details = new DetailsQte(DetailsQte.Origine.ARTICLE_INCONNU, new ArrayList<DetailsQte.InstanceSimple>(Arrays.asList(instance)));
			details.addSource(source);
			ContentValues values = new ContentValues();
			values.put("details_retour", details.toJson().toString());
			values.put("commentaire", activity.getString(R.string.article_inconnu_, code_barre));
			QueryExecutor.rawUpdate("ventes_contenu", values, "id_vente_contenu = " + id_vente_contenu);
		}
	}

}
