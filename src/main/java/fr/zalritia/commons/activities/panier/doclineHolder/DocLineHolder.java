/*
 * Binds one row of the basket list to an article line, an information line or a document-wide
 * discount, chosen by comparing the row position with the adapter's line list. The adapter owns
 * both the line list and the list of selected positions, and the holder reads them through
 * IDocLineAdapter. On click, the holder toggles its own position in that selection and then asks
 * the adapter to scroll and rebind. Each bind first resets the recycled views to defaults, after
 * which one of three inner line helpers fills them. A selected row shows an expand menu: every
 * action for article lines, and only delete for the other two kinds.
 */
package fr.zalritia.commons.activities.panier.doclineHolder;

import android.app.Activity;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.panier.OptionCaracAdapter;
import fr.zalritia.commons.activities.panier.PackAdapter;
import fr.zalritia.commons.graphics.componants.PriceTextView;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.commons.utils.RCPicasso;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBNumberDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBArticlePhoto;
import fr.zalritia.core.model.articles.LMBArticlesValorisations;
import fr.zalritia.core.model.document.DocLineCarac;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.document.LMBDocLine;
import fr.zalritia.core.model.document.LMBDocLineInfo;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.utils.SerialNumberUtils;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.remises.RemiseInstanceType;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.TypePromo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Row holder that is rebound many times, so each visual change made for one line must be reset in
 * setDefaultValues or overwritten by the next generate call.
 */
public class DocLineHolder implements View.OnClickListener {

    // lien entre l'adapter et le holder
    public interface IDocLineAdapter {
        /**
         * Supplies the action-menu helper for one article line of the document; called each time a
         * selected article row is expanded during a bind.
         */
        ExpandMenuHolder getExpandMenuHolder(LMDocument document, LMBDocLineStandard docLine);

        /**
         * Full list of document lines; positions past its end stand for the document's global
         * discounts.
         */
        List<LMBDocLine> getDocLines();

        /**
         * Clears every selected position; called after a row is deleted from the expand menu.
         */
        void resetSelectedLines();

        /**
         * Asks the adapter to refresh the row at this position, which leads back to update on a
         * holder.
         */
        void onItemChanged(int scrollPosition);

        void scrollToPosition(int position);

        /**
         * Adapter positions of the expanded rows; every caller here treats a null list as no
         * selection.
         */
        List<Integer> getSelectedLines();
    }

    final TextView lib;
    final TextView fidelite;
    final LinearLayout layoutPrix;
    final TextView comment;
    final RecyclerView packs;
    final RecyclerView personnalisation;
    final TextView qte;
    /**
     * Holds the formatted quantity; the serial-number holder later parses this text back into a
     * number.
     */
    final TextView realQte;
    final TextView txtValorisation;
    final TextView prixBarre;
    final PriceTextView prixPromo;
    final TextView prixTotalPromo;
    final TextView total;
    final TextView txtSerials;
    final LinearLayout remiseLineContainer;
    final TextView txtPrixRemise;
    final TextView txtPrixTotal;
    final View containerSerials;
    final View imageContainer;
    final ImageView image;
    /**
     * Its visibility doubles as the row's own record of being expanded: switchSelectedStatut reads
     * it to choose between deselecting and selecting.
     */
    final LinearLayout expandLine;
    final View itemView;
    final IDocLineAdapter iDocLineAdapter;

    /**
     * Adapter position of the last bind; click listeners read it when the click happens, not when
     * they were created.
     */
    int position;
    final Activity activity;
    /**
     * When false, unit price, valorisation and both totals are hidden on article rows.
     */
    boolean isPriceDisplayed;

    /**
     * One helper per row kind, reused across binds; ArticleLine keeps the last bound document and
     * line in its own fields.
     */
    final ArticleLine ArticleLine = new ArticleLine();
    final InfoLine InfoLine = new InfoLine();
    final RemiseGlobaleLine RemiseGlobaleLine = new RemiseGlobaleLine();

    /**
     * Defaults to showing prices.
     */
    public DocLineHolder(Activity activity, View itemView, IDocLineAdapter iDocLineAdapter) {
        this(activity, itemView, true, iDocLineAdapter);
    }

    /**
     * Looks up every child view once; a view id absent from the layout leaves that field null.
     */
    public DocLineHolder(Activity activity, View itemView, boolean isPriceDisplayed, IDocLineAdapter iDocLineAdapter) {
        this.activity = activity;
        this.iDocLineAdapter = iDocLineAdapter;
        this.itemView = itemView;
        this.isPriceDisplayed = isPriceDisplayed;
        lib = (TextView) itemView.findViewById(R.id.libelle);
        fidelite = (TextView) itemView.findViewById(R.id.fidelity_tv);
        layoutPrix = (LinearLayout) itemView.findViewById(R.id.prices);
        comment = (TextView) itemView.findViewById(R.id.commentaire);
        packs = (RecyclerView) itemView.findViewById(R.id.list_packs);
        personnalisation = (RecyclerView) itemView.findViewById(R.id.list_options_caracs);
        qte = (TextView) itemView.findViewById(R.id.qte);
        realQte = (TextView) itemView.findViewById(R.id.real_qte);
        txtValorisation = (TextView) itemView.findViewById(R.id.valorisation);
        prixBarre = (TextView) itemView.findViewById(R.id.ttc_barre);
        prixPromo = (PriceTextView) itemView.findViewById(R.id.ttc_promed);
        prixTotalPromo = (TextView) itemView.findViewById(R.id.promPercent);
        total = (TextView) itemView.findViewById(R.id.tot);
        txtSerials = itemView.findViewById(R.id.txtSerials);
        remiseLineContainer = itemView.findViewById(R.id.remises_on_line);
        txtPrixRemise = itemView.findViewById(R.id.txt_prix_remise);
        txtPrixTotal = itemView.findViewById(R.id.txt_prix_total);
        containerSerials = itemView.findViewById(R.id.containerSerials);
        imageContainer = itemView.findViewById(R.id.main_img_container);
        image = (ImageView) itemView.findViewById(R.id.article_image);
        expandLine = (LinearLayout) itemView.findViewById(R.id.line_to_expand);

        // The whole row is the click target for toggling selection.
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Log_User.logClick(Log_User.Element.PANIER_LINE_CLICK, position);
        List<LMBDocLine> docLines = iDocLineAdapter.getDocLines();
        List<Integer> selectedLines = iDocLineAdapter.getSelectedLines();
        int modelSize = docLines.size();
        // The <= test lets the row just after the lines, which is the first global discount,
        // toggle outside tab mode, while later discount rows never do. With 3 lines, positions 0
        // to 3 can toggle and position 4 cannot.
        if (position <= modelSize) {
            // In tab mode only standard article lines can be selected; info rows and discount rows
            // are ignored.
            if (!CommonsCore.isTabMode()
                    || (position < modelSize && docLines.get(position) instanceof LMBDocLineStandard)) {
                switchSelectedStatut(selectedLines, position);
            }
        }
    }

    /**
     * Uses the expand area's current visibility as the present selection state, not the list
     * contents, then has the adapter scroll and rebind so the row's bind code shows the new state.
     * Scrolling and refreshing happen even when the selection list is null.
     */
    private void switchSelectedStatut(List<Integer> selectedLines, int position) {
        if (selectedLines != null) {
            if (expandLine.getVisibility() == View.VISIBLE) {
                if (selectedLines.contains(position)) {
                    // Removes via indexOf because remove(int) on a List<Integer> would take the
                    // position as an index instead of a value.
                    selectedLines.remove(selectedLines.indexOf(position));
                }
            } else {
                // The contains check keeps each position in the list at most once.
                if (!selectedLines.contains(position)) {
                    selectedLines.add(position);
                }
            }
        }
        iDocLineAdapter.scrollToPosition(position);
        iDocLineAdapter.onItemChanged(position);
    }

    /**
     * Tags the row and its expand buttons with test-automation ids indexed by position; it runs at
     * the end of each update, so the ids follow the current position.
     */
    private void setAppiumIds() {
        Appium.setId(itemView, Appium.AppiumId.ENCAISSEMENT_ITEM_LIGNE_VENTE, position);
        Appium.setId(expandLine.findViewById(R.id.panier_edt_nb_article), Appium.AppiumId.ENCAISSEMENT_ARTICLE_SET_QT, position);
        Appium.setId(expandLine.findViewById(R.id.panier_action_plus), Appium.AppiumId.ENCAISSEMENT_ARTICLE_QT_PLUS, position);
        Appium.setId(expandLine.findViewById(R.id.panier_action_minus), Appium.AppiumId.ENCAISSEMENT_ARTICLE_QT_MOINS, position);
        Appium.setId(expandLine.findViewById(R.id.panier_action_back), Appium.AppiumId.ENCAISSEMENT_ARTICLE_RETOUR, position);
        Appium.setId(expandLine.findViewById(R.id.panier_action_edit), Appium.AppiumId.ENCAISSEMENT_ARTICLE_EDITION, position);
        Appium.setId(expandLine.findViewById(R.id.panier_action_offert), Appium.AppiumId.ENCAISSEMENT_ARTICLE_OFFERT, position);
        Appium.setId(expandLine.findViewById(R.id.panier_action_consult), Appium.AppiumId.ENCAISSEMENT_ARTICLE_CONSULTATION, position);
        Appium.setId(expandLine.findViewById(R.id.panier_action_delete), Appium.AppiumId.ENCAISSEMENT_ARTICLE_SUPPRESSION, position);
    }

    /**
     * Always shows prices, whatever value the constructor received.
     */
    public void update(int position, LMDocument lmDocument) {
        update(position, lmDocument, true);
    }

    public void update(int position, LMDocument lmDocument, boolean isPriceDisplayed) {
        List<LMBDocLine> docLines = iDocLineAdapter.getDocLines();
        int modelSize = docLines.size();
        this.position = position;
        this.isPriceDisplayed = isPriceDisplayed;

        // Reset first, so nothing from the line previously bound to this recycled view stays
        // visible.
        setDefaultValues();
        if (position < modelSize) {
            LMBDocLine docLine = docLines.get(position);
            // Any line that is not a standard line is cast to an info line.
            if (docLine instanceof LMBDocLineStandard) {
                ArticleLine.generate(lmDocument, (LMBDocLineStandard) docLine);
            } else {
                InfoLine.generate(lmDocument, (LMBDocLineInfo) docLine);
            }
        } else {
            if (lmDocument != null) {
                // Rows after the lines map to discounts: with 3 lines, position 3 is discount 0
                // and position 4 is discount 1.
                int pos = position - modelSize;
                // With a null document or no discounts, the row keeps only the default state.
                if (lmDocument.getRemises().size() > 0) {
                    RemiseGlobaleLine.generate(lmDocument, (Remise) lmDocument.getRemises().get(pos));
                }
            }
        }

        setAppiumIds();
    }

    /**
     * Hides the comment, expand area, price block, promo prices and discount texts, and restores
     * image and total visibility; each line kind then turns on only what it needs.
     */
    private void setDefaultValues() {
        comment.setVisibility(View.GONE);
        expandLine.setVisibility(View.GONE);
        layoutPrix.setVisibility(View.GONE);
        imageContainer.setVisibility(View.VISIBLE);
        image.setPadding(5, 5, 5, 5);

        prixPromo.setVisibility(View.GONE);
        prixTotalPromo.setVisibility(View.GONE);
        total.setVisibility(View.VISIBLE);

        // Discount views are added on each bind, so the container is emptied here to keep them
        // from stacking.
        remiseLineContainer.removeAllViews();
        txtPrixRemise.setVisibility(View.GONE);
        txtPrixTotal.setVisibility(View.GONE);
    }

    /**
     * A negative quantity, such as a line at -1, gives a red background and red-grey text on every
     * TextView under background; zero or positive gives white and black. Info and global discount
     * rows pass zero, so they always return to the normal colours.
     */
    public static void handleDocLineBackground(Activity activity, BigDecimal quantity, View view, View background) {
        boolean isNegative = quantity.compareTo(BigDecimal.ZERO) < 0;
        view.setBackgroundResource(isNegative ? R.color.red_background : R.color.blanc);
        changeColorOfAllTextView(background, ContextCompat.getColor(activity, isNegative ? R.color.red_grey : R.color.noir));
    }

    /**
     * Recolours the view when it is a TextView and recurses into each child of a ViewGroup, so
     * text at any depth of nesting is reached.
     */
    private static void changeColorOfAllTextView(View view, int someColor) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTextColor(someColor);
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                changeColorOfAllTextView(viewGroup.getChildAt(i), someColor);
            }
        }
    }

    /**
     * Fills a row for a standard article line; the document and line are kept in fields so each
     * update step and the expand menu builder can reach them.
     */
    private class ArticleLine extends AbstractLine {
        private LMDocument document;
        private LMBDocLineStandard docLineStandard;

        public void generate(LMDocument document, LMBDocLineStandard docLine) {
            this.document = document;
            this.docLineStandard = docLine;
            // The price block is hidden by the defaults and only article rows show it.
            layoutPrix.setVisibility(View.VISIBLE);

            lib.setGravity(Gravity.BOTTOM);
            lib.setSingleLine();

            // Runs before any update step reads from the line.
            docLine.loadVEArticle();

            updateLibelle();
            // updateQuantity must come before updateSerials, whose holder reads the quantity back
            // from realQte.
            updateQuantity();
            updatePrixBarre();
            updateValorisation();
            updateRemise();
            updateCommentaire();
            updateDetails();
            updatePhoto();
            updateSerials();
            updateTotal();
            updateExpandedLine();

            // Uses the line's quantity so that negative lines are drawn in red.
            handleDocLineBackground(activity, docLine.getQuantity(), itemView, itemView.findViewById(R.id.panier_line));
        }

        private void updateLibelle() {
            lib.setText(docLineStandard.getLibelle());
        }

        /**
         * realQte gets the quantity formatted with the line's own number of decimals; qte gets
         * only the separator.
         */
        private void updateQuantity() {
            BigDecimal rawQt = docLineStandard.getQuantity();
            int qtDecimals = docLineStandard.getQteNbDecimales();
            realQte.setText(LMBNumberDisplay.getDisplayableNumber(rawQt, qtDecimals));

            qte.setText(" x ");
        }

        /**
         * Shows the unit price converted for display with the hidden discounts already taken off,
         * and clears the strike-through paint flag so the shown price is never struck out.
         */
        private void updatePrixBarre() {
            if (isPriceDisplayed) {
                prixBarre.setVisibility(View.VISIBLE);
                BigDecimal puWithDevise = DeviseHolder.convertAmtForShowing(docLineStandard.getPu(), docLineStandard.getPriceNbDecimales());
                puWithDevise = getValueWithPromos(puWithDevise, true);
                String displayablePrice = LMBNumberDisplay.getDisplayableNumber(puWithDevise, docLineStandard.getPriceNbDecimales());
                prixBarre.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(displayablePrice));
                prixBarre.setPaintFlags(prixBarre.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                prixBarre.setVisibility(View.GONE);
            }
        }

        /**
         * Adds the negated amount of each unit or line discount whose type is enabled and not
         * displayed as its own amount, so the figure already includes it. displayPU picks unit
         * amounts for the unit price or whole-line amounts for the total, and the line's mode
         * picks TTC or HT. Example: a 10.00 TTC unit price with one such promo of 2.00 per unit
         * gives 10.00 + (-2.00) = 8.00.
         */
        private BigDecimal getValueWithPromos(BigDecimal montantDisplayed, boolean displayPU) {
            BigDecimal result = montantDisplayed;
            for (Remise promo : docLineStandard.getRemises(RemiseInstanceType.unitaire, RemiseInstanceType.ligne)) {
                TypePromo typePromo = TypePromo.getTypeOfRemise(activity, promo);
                if (typePromo.isEnabled()) {
                    if (!typePromo.isDisplayMontant()) {
                        BigDecimal montantRemise;
                        if (displayPU) {
                            montantRemise = docLineStandard.getMode() == LMDocument.MODE_CALCUL.TTC
                                    ? DeviseHolder.convertAmtForShowing(promo.getMontantUnitaireTTC().negate(), docLineStandard.getPriceNbDecimales())
                                    : DeviseHolder.convertAmtForShowing(promo.getMontantUnitaireHT().negate(), docLineStandard.getPriceNbDecimales());
                        } else {
                            montantRemise = docLineStandard.getMode() == LMDocument.MODE_CALCUL.TTC
                                    ? DeviseHolder.convertAmtForShowing(promo.getMontantTTC().negate(), docLineStandard.getPriceNbDecimales())
                                    : DeviseHolder.convertAmtForShowing(promo.getMontantHT().negate(), docLineStandard.getPriceNbDecimales());
                        }
                        result = result.add(montantRemise);
                    }
                }
            }
            return result;
        }

        /**
         * Shows a slash and the valorisation abbreviation after the price, only when prices are
         * shown and the valorisation is flagged as shown.
         */
        private void updateValorisation() {
            LMBArticlesValorisations valorisations = docLineStandard.getArticle().getValorisation();
            if (isPriceDisplayed && valorisations.isShown()) {
                txtValorisation.setVisibility(View.VISIBLE);
                txtValorisation.setText("/" + valorisations.getAbrev());
            } else {
                txtValorisation.setVisibility(View.GONE);
            }
        }

        /**
         * Adds one generated view per unit or line discount and shows the discounted TTC unit
         * price; without such discounts the container stays empty and the text stays hidden from
         * the defaults.
         */
        private void updateRemise() {
            remiseLineContainer.removeAllViews();
            if (docLineStandard.haveRemiseUnitaire() || docLineStandard.haveRemiseLigne()) {
                for (Remise promo : docLineStandard.getRemises(RemiseInstanceType.unitaire, RemiseInstanceType.ligne)) {
                    View generateViewPromos = DisplayPromos.generateViewPromos(activity, promo);
                    remiseLineContainer.addView(generateViewPromos);
                }

                BigDecimal puRemiseTTC = DeviseHolder.convertAmtForShowing(docLineStandard.getPuRemiseTTC(), docLineStandard.getPriceNbDecimales());
                txtPrixRemise.setText(CommonsCore.getResourceString(activity, R.string.pu_remise, LMBPriceDisplay.getDisplayablePriceWithSymboleDevise(puRemiseTTC)));
                txtPrixRemise.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Only turns the comment on; setDefaultValues has already hidden it, which covers blank
         * comments.
         */
        private void updateCommentaire() {
            String commentaire = docLineStandard.getComment();
            if (StringUtils.isNotBlank(commentaire)) {
                comment.setText(commentaire);
                comment.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Fills two nested lists laid out vertically: the line's options and the labels of its
         * pack sub-lines. Each list gets a new layout manager and adapter on every bind and is
         * hidden when empty.
         */
        private void updateDetails() {

            List<DocLineCarac> detailsList = docLineStandard.getListOptions();
            if (!detailsList.isEmpty()) {
                personnalisation.setVisibility(View.VISIBLE);
                LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
                personnalisation.setLayoutManager(horizontalLayoutManager);
                personnalisation.setHasFixedSize(true);

                OptionCaracAdapter optionCaracAdapter = new OptionCaracAdapter(detailsList);
                personnalisation.setAdapter(optionCaracAdapter);
            } else {
                personnalisation.setVisibility(View.GONE);
            }

            // Runs a database query on every bind of an article row.
            List<String> stringsForPack = getStringsForPack(document, docLineStandard);
            if (!stringsForPack.isEmpty()) {
                packs.setVisibility(View.VISIBLE);
                LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
                packs.setLayoutManager(horizontalLayoutManager);
                packs.setHasFixedSize(true);

                PackAdapter packAdapter = new PackAdapter(stringsForPack);
                packs.setAdapter(packAdapter);
            } else {
                packs.setVisibility(View.GONE);
            }
        }

        /**
         * A configuration value equal to the no-image constant hides the image area. Otherwise the
         * article photo is shown with no padding, an article whose key is -1 gets the free-cashing
         * drawable, and any other article gets a grey bordered camera placeholder with wider
         * padding.
         */
        private void updatePhoto() {
            String photoSize = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_ARTICLE_IMAGE_SIZE);
            if ("rovercash_no_article_image".equals(photoSize)) {
                imageContainer.setVisibility(View.GONE);
            } else {
                LMBArticle article = docLineStandard.getArticle();
                LMBArticlePhoto articlePhoto = article.getPhoto();


                if (articlePhoto != null) {
                    RCPicasso.get()
                            .display(articlePhoto, image);
                    image.setPadding(0, 0, 0, 0);
                } else if (article.getKeyValue() == -1L) {
                    RCPicasso.get()
                            .load(R.drawable.free_cashing)
                            .fit()
                            .into(image);
                } else {

                    image.setBackground(ContextCompat.getDrawable(activity, R.drawable.dr_border_grey_solid_white));

                    RCPicasso.get()
                            .load(R.drawable.photo_camera_grey)
                            .fit()
                            .into(image);
                    image.setPadding(15, 15, 15, 15);

                }

            }
        }

        /**
         * Builds a query that selects the content key from the document's content table, limited
         * to this document and to rows whose parent key is this line. For document key value 12
         * and line key 5, the WHERE part reads key = 12 AND parent key = 5. Each returned id is
         * resolved to a line of the loaded document, and its label, followed on a new line by its
         * options when there are any, becomes one entry.
         */
        private List<String> getStringsForPack(LMDocument document, LMBDocLineStandard docLine) {
            List<String> result = new ArrayList<>();

            StringBuilder query = new StringBuilder();
            query.append("SELECT ");
            query.append(document.getContentKeyName());
            query.append(" FROM ");
            query.append(document.getContentTableName());
            query.append(" WHERE ");
            query.append(document.getKeyName());
            query.append(" = ");
            query.append(document.getKeyValue());
            query.append(" AND ");
            query.append(document.getContentParentKeyName());
            query.append(" = ");
            query.append(docLine.getKeyValue());

            List<HashMap<String, Object>> resultats = QueryExecutor.rawSelect(query.toString());
            if (!resultats.isEmpty()) {
                for (HashMap<String, Object> resultat : resultats) {
                    StringBuilder builder = new StringBuilder();
                    long idDocLine = GetterUtil.getLong(resultat.get(document.getContentKeyName()));
                    // The label is read straight away, so each returned id is expected to match a
                    // line already in the document.
                    LMBDocLineStandard packDocLine = document.getDocLineByID(idDocLine);
                    builder.append(packDocLine.getLibelle());
                    String options = packDocLine.getStringForOptions();
                    if (StringUtils.isNotBlank(options)) {
                        builder.append("\n");
                        builder.append(options);
                    }
                    result.add(builder.toString());
                }
            }
            return result;
        }

        /**
         * Serials are shown only for sale lines whose article exists and has serial management;
         * anything else hides the block and returns.
         */
        private void updateSerials() {
            LMBArticle article = docLineStandard.getArticle();
            if (!(docLineStandard instanceof LMBDocLineVente) || article == null || !article.haveGestionSN()) {
                containerSerials.setVisibility(View.GONE);
                return;
            }
            LMBDocLineVente docLineVente = (LMBDocLineVente) docLineStandard;
            List<SerialNumberUtils.EditSerialHolder> serials = new ArrayList<>();
            for (LMBDocLineVente.VentesContenuSN vcsn : docLineVente.getSerials()) {
                // Each stored serial becomes an edit holder with id 0 and its quantity used for
                // all three quantity slots.
                serials.add(new SerialNumberUtils.EditSerialHolder(0L, vcsn.qte, vcsn.qte, vcsn.qte, vcsn.serial, vcsn.codecTracabilite));
            }

            if (serials.size() > 0) {
                containerSerials.setVisibility(View.VISIBLE);
                // The holder exposes the serial text view, the quantity read back from realQte,
                // the lot flag and the serials; it is passed to a new TxtFiller whose instance is
                // not kept.
                SerialNumberUtils.TxtFiller.AdapterHolder holder = new SerialNumberUtils.TxtFiller.AdapterHolder() {

                    @Override
                    public TextView getTxtSerials() {
                        return txtSerials;
                    }

                    @Override
                    public BigDecimal getQteInventaire() {
                        // Parses the text written by updateQuantity; a blank value gives null.
                        String qteString = LMBNumberDisplay.unformat(realQte.getText().toString());
                        if (StringUtils.isBlank(qteString)) {
                            return null;
                        }
                        return GetterUtil.getBigDecimal(qteString);
                    }

                    @Override
                    public BigDecimal getQteBefore() {
                        // Before and current quantities are the same displayed value here.
                        return getQteInventaire();
                    }

                    @Override
                    public boolean haveGestionSNLot() {
                        return article.haveGestionSNLot();
                    }

                    @Override
                    public List<SerialNumberUtils.EditSerialHolder> getSerials() {
                        return serials;
                    }
                };

                new SerialNumberUtils.TxtFiller(activity, holder);
            } else {
                // Clears text left by a previous line on this recycled view.
                containerSerials.setVisibility(View.GONE);
                txtSerials.setText("");
            }
        }


        /**
         * total shows the amount before discounts less the hidden discounts, using line amounts
         * rather than unit amounts, while txtPrixTotal shows the amount with all discounts.
         * Example: 30.00 before discounts with one hidden line promo of 5.00 shows 25.00 in total.
         */
        private void updateTotal() {
            if (isPriceDisplayed) {
                total.setVisibility(View.VISIBLE);
                BigDecimal totalDisplayed = DeviseHolder.convertAmtForShowing(docLineStandard.getMontantSansRemises(), docLineStandard.getPriceNbDecimales());
                totalDisplayed = getValueWithPromos(totalDisplayed, false);
                String displayablePrice = LMBNumberDisplay.getDisplayableNumber(totalDisplayed, docLineStandard.getPriceNbDecimales());
                total.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(displayablePrice));

                txtPrixTotal.setVisibility(View.VISIBLE);
                BigDecimal totalAvecRemise = DeviseHolder.convertAmtForShowing(docLineStandard.getMontantAvecRemise(), docLineStandard.getPriceNbDecimales());
                String displayablePriceAvecRemise = LMBNumberDisplay.getDisplayableNumber(totalAvecRemise, docLineStandard.getPriceNbDecimales());
                txtPrixTotal.setText(CommonsCore.getResourceString(activity, R.string.prix_total, LMBPriceDisplay.getDisplayablePriceWithDevise(displayablePriceAvecRemise)));
            } else {
                total.setVisibility(View.GONE);
                txtPrixTotal.setVisibility(View.GONE);
            }
        }

        /**
         * Expands only when this position is selected and the current document is either not a
         * quote or a quote still in ensaisie status. Because setDefaultValues hid the area earlier
         * in the same bind, the visibility check passes and the menu is rebuilt on every bind of a
         * selected row.
         */
        private void updateExpandedLine() {
            List<Integer> selectedLines = iDocLineAdapter.getSelectedLines();
            // The cast to LMBDevis happens only when isDevis is true, because of short-circuit
            // evaluation.
            if ((selectedLines != null && selectedLines.contains(position))
                    && (!DocHolder.getInstance().isDevis() || ((LMBDevis) DocHolder.getInstance().getCurrentDoc()).getStatut().equals(LMBDevis.DevisStatut.ensaisie))) {
                if (expandLine.getVisibility() != View.VISIBLE) {
                    expandLine.setVisibility(View.VISIBLE);
                    // Restores every button, since an info or discount row bound earlier to this
                    // view may have made them invisible.
                    for (View v : getBoutons((ViewGroup) expandLine.findViewById(R.id.container))) {
                        v.setVisibility(View.VISIBLE);
                    }
                    ExpandMenuHolder expandMenuHolder = iDocLineAdapter.getExpandMenuHolder(document, docLineStandard);
                    // The builder gives the menu helper each button and lock view of this row,
                    // looked up fresh from itemView.
                    expandMenuHolder.build(new ExpandMenuHolder.ExpandBuilder() {
                        @Override
                        public View getBoutonRetour() {
                            return itemView.findViewById(R.id.panier_action_back);
                        }

                        @Override
                        public View getContainerModifQte() {
                            return itemView.findViewById(R.id.container_modif_qte);
                        }

                        @Override
                        public EditText getEditPanierNbArticle() {
                            return (EditText) itemView.findViewById(R.id.panier_edt_nb_article);
                        }

                        @Override
                        public View getBoutonMoins() {
                            return itemView.findViewById(R.id.panier_action_minus);
                        }

                        @Override
                        public View getBoutonPlus() {
                            return itemView.findViewById(R.id.panier_action_plus);
                        }

                        @Override
                        public View getBoutonRemise() {
                            return itemView.findViewById(R.id.panier_add_remise);
                        }

                        @Override
                        public View getBoutonSupprimer() {
                            return itemView.findViewById(R.id.panier_action_delete);
                        }

                        @Override
                        public View getBoutonEdit() {
                            return itemView.findViewById(R.id.panier_action_edit);
                        }

                        @Override
                        public View getBoutonOffert() {
                            return itemView.findViewById(R.id.panier_action_offert);
                        }

                        @Override
                        public View getBoutonConsulter() {
                            return itemView.findViewById(R.id.panier_action_consult);
                        }

                        @Override
                        public View getCadenasRetour() {
                            return itemView.findViewById(R.id.cadenas_retour_libre);
                        }

                        @Override
                        public View getCadenasMoins() {
                            return itemView.findViewById(R.id.cadenas_moins);
                        }

                        @Override
                        public View getCadenasRemise() {
                            return itemView.findViewById(R.id.cadenas_remise);
                        }

                        @Override
                        public View getCadenasSupprimer() {
                            return itemView.findViewById(R.id.cadenas_delete);
                        }

                        @Override
                        public View getCadenasEdit() {
                            return itemView.findViewById(R.id.cadenas_edition);
                        }

                        @Override
                        public View getBoutonSerials() {
                            return itemView.findViewById(R.id.panier_action_serial);
                        }

                        @Override
                        public View getLoading() {
                            return itemView.findViewById(R.id.line_loading);
                        }


                        @Override
                        public TextView getTextSerials() {
                            return (TextView) itemView.findViewById(R.id.txt_button_serial);
                        }

                    });
                }
            } else {
                // Not selected, or the quote is no longer editable: the menu stays hidden.
                expandLine.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills a row for an information line: wrapping text, an info icon, no prices, and an optional
     * extra text in the comment view.
     */
    private class InfoLine extends OtherLine {

        public void generate(LMDocument document, LMBDocLineInfo docLineInfo) {
            // A null line is logged with the document parameters written as key:value pairs, each
            // followed by a comma, and the row keeps its defaults.
            if (docLineInfo == null) {
                StringBuilder builder = new StringBuilder();
                for (Map.Entry parameter : document.getParams().entrySet()) {
                    // Keys are cast to String, so each parameter key must be a string.
                    builder.append((String) parameter.getKey());
                    builder.append(":");
                    builder.append(parameter.getValue());
                    builder.append(",");
                }
                Log_Dev.vente.w(InfoLine.class, "generate", "docLineInfo nulle : " + builder.toString());
                return;
            }
            lib.setText(docLineInfo.getInformation());
            // Unlike the other row kinds, the label here may wrap.
            lib.setSingleLine(false);
            layoutPrix.setVisibility(View.GONE);
            packs.setVisibility(View.GONE);
            personnalisation.setVisibility(View.GONE);
            total.setVisibility(View.GONE);
            txtPrixTotal.setVisibility(View.GONE);
            // Clears any background or padding that an article placeholder left on this image
            // view.
            image.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
            image.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.info, null));
            image.setPadding(10, 10, 10, 10);

            String extraInformation = docLineInfo.getExtraInformation();
            if (StringUtils.isNotBlank(extraInformation)) {
                comment.setText(extraInformation);
                comment.setVisibility(View.VISIBLE);
            }
            addExpandForDelete(document);

            // Zero quantity always restores the white background and black text.
            handleDocLineBackground(activity, BigDecimal.ZERO, itemView, itemView.findViewById(R.id.panier_line));
        }
    }

    /**
     * Fills a row for a global document discount with its label, its negated TTC amount and a tag
     * icon.
     */
    private class RemiseGlobaleLine extends OtherLine {

        public void generate(LMDocument document, Remise remise) {
            TypePromo typePromo = TypePromo.getTypeOfRemise(activity, remise);
            // Percentage types show the label and value through a format string; other types show
            // the label only.
            if (typePromo.isDisplayPourcent()) {
                lib.setText(CommonsCore.getResourceString(activity, R.string.text_space_negate_text, remise.getLib(activity), remise.getDisplayableValueForShowing()));
            } else {
                lib.setText(remise.getLib(activity));
            }
            lib.setSingleLine();
            // The converted TTC amount is negated before display, so 5.00 is shown as -5.00.
            BigDecimal montantAvecRemise = DeviseHolder.convertAmtForShowing(remise.getMontantTTC()).negate();

            // total stays visible from the defaults while the price block stays hidden.
            total.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(montantAvecRemise));
            image.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
            image.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.tag_black));
            image.setPadding(15, 15, 15, 15);
            packs.setVisibility(View.GONE);
            personnalisation.setVisibility(View.GONE);
            addExpandForDelete(document);

            handleDocLineBackground(activity, BigDecimal.ZERO, itemView, itemView.findViewById(R.id.panier_line));
        }
    }

    /**
     * Shared by info rows and global discount rows, whose only action is delete.
     */
    private abstract class OtherLine extends AbstractLine {
        // seul le bouton de suppression reste visible sur ces lignes
        protected void addExpandForDelete(LMDocument document) {
            // In tab mode these rows are never expanded, and the area stays hidden from
            // setDefaultValues.
            if (CommonsCore.isTabMode()) {
                return;
            }

            if (iDocLineAdapter.getSelectedLines() == null || !iDocLineAdapter.getSelectedLines().contains(position)) {
                expandLine.setVisibility(View.GONE);
            } else {
                expandLine.setVisibility(View.VISIBLE);
                View viewToDisplay = expandLine.findViewById(R.id.panier_action_delete);
                // A new listener is set on each bind, so it always uses the document of the
                // current bind.
                viewToDisplay.setOnClickListener(new PerformedClickListener(Log_User.Element.PANIER_ARTICLE_EXPAND_CLICK_SUPPRIMER) {
                    @Override
                    public void performClick(View v) {
                        // position is read when the click happens, which is the last bound
                        // position. After the removal, the callback clears the selection and
                        // refreshes that position.
                        ExpandMenuHolder.remove(activity, document, iDocLineAdapter.getDocLines(), position, new Runnable() {
                            @Override
                            public void run() {
                                iDocLineAdapter.resetSelectedLines();
                                iDocLineAdapter.onItemChanged(position);
                            }
                        });
                    }
                });
                ViewGroup boutonsContainer = (ViewGroup) expandLine.findViewById(R.id.container);

                // Other buttons become INVISIBLE rather than GONE, so the delete button keeps its
                // place in the layout.
                for (View v : getBoutons(boutonsContainer)) {
                    if (v != viewToDisplay) {
                        v.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Base for the three line helpers.
     */
    private abstract class AbstractLine {
        /**
         * Returns the direct children of the container as a new list; views nested deeper are not
         * included.
         */
        protected List<View> getBoutons(ViewGroup boutonsContainer) {
            List<View> result = new ArrayList<>();
            for (int i = 0; i < boutonsContainer.getChildCount(); i++) {
                result.add(boutonsContainer.getChildAt(i));
            }
            return result;
        }
    }
}
