/*
 * Builds the rows of a paged list of inventory lines, each showing reference, label, price,
 * expected quantity and counted quantity. generateLine fills a recycled row holder, caches each
 * article by id after its first load, then wires the row's handlers. The arrow copies the expected
 * quantity into the counted field, the label starts the slide animations, the magnifier opens the
 * article sheet and the box deletes. In synthesis mode the counted quantity comes from the
 * inventory's summary for the article, the field is read-only and deletion removes every line of
 * that article. Otherwise a typed quantity is saved on done, Enter or focus loss, going through
 * the serial popup when the serials don't match it.
 */
package fr.zalritia.commons.activities.inventaire;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.article.FicheArticle;
import fr.zalritia.commons.activities.popup.PopupGestionSerialInventaireNew;
import fr.zalritia.commons.activities.popup.PopupGestionSerialVenteNew;
import fr.zalritia.commons.graphics.animation.ExpandAnimationLeft;
import fr.zalritia.commons.graphics.animation.ExpandAnimationRight;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.ui.LMBMetaContentPagingListAdapter;
import fr.zalritia.commons.ui.LMLogSaisie;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBNumberDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.inventaire.LMBInventaire;
import fr.zalritia.core.model.inventaire.LMBInventaireLine;
import fr.zalritia.core.model.utils.InventaireLinesQueryUtils.SortedInvLineParam;
import fr.zalritia.core.model.utils.SerialNumberUtils;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Row count and items come from the list given to the constructor, and the inventory is the object
 * all quantity writes and deletions go through; isSynthese is fixed per adapter and selects
 * read-only summary rows versus editable count rows.
 */
class InventaireLineAdapter extends LMBMetaContentPagingListAdapter<LMBInventaire, LMBInventaireLine> {

    /**
     * Optional; when null, deletions still happen but nobody is told.
     */
    private InventaireChangedListener listener;

    /**
     * Called after one or more lines were deleted from the database and the list was refreshed.
     */
    public interface InventaireChangedListener {
        void onDeleteInvLine();
    }

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * The constructor stores this reference, so it is the list the caller passed in; it drives
     * getCount, getItem, the group-separator check and the position used when a typed quantity is
     * saved.
     */
    private List<LMBInventaireLine> invLines;
    private SortedInvLineParam param;
    private LMBInventaire inventaire;
    private boolean isSynthese;
    /**
     * Article cache keyed by id. Only found articles are stored, so an id with no article is
     * looked up again on every bind of its row.
     */
    private HashMap<Long, LMBArticle> articleByID = new HashMap<>();

    InventaireLineAdapter(AbsListView listView, Activity activity, LayoutInflater inflater,
                          LMBInventaire inventaire, List<LMBInventaireLine> invLines, SortedInvLineParam param, boolean isSynthese) {
        super(listView, inventaire, null, 20);
        this.activity = activity;
        this.inflater = inflater;
        this.invLines = invLines;
        this.param = param;
        this.inventaire = inventaire;
        this.isSynthese = isSynthese;
    }

    public void setInventaireChangedListener(InventaireChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // The count comes from invLines rather than from the paging base class, so the rows shown
        // are exactly that list.
        return invLines.size();
    }

    @Override
    public LMBInventaireLine getItem(int position) {
        return invLines.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View generateLine(final LMBInventaireLine inventaireLine, final int position, View view, ViewGroup parent) {
        InventaireLineHolder holder;
        // Rows are recycled: a new layout and holder are made only when the list has no old view
        // to reuse.
        if (view == null) {
            view = inflater.inflate(R.layout.inventaire_line, parent, false);
            holder = initHolder(view, inventaireLine);
            view.setTag(holder);
        } else {
            holder = (InventaireLineHolder) view.getTag();
        }
        // A reused holder still points at the line it showed before; the click handlers and
        // getters read holder.inventaireLine, so it must be reset before anything else.
        holder.inventaireLine = inventaireLine;

        // The article is fetched by the line's article id once and then served from the cache; it
        // may stay null, and the init steps below handle a null article.
        LMBArticle article = articleByID.get(inventaireLine.getArticle().getKeyValue());
        if(article == null) {
            article = UIFront.getById(new LMBSimpleSelectById<LMBArticle>(LMBArticle.class, inventaireLine.getArticle().getKeyValue()));
            if (article != null) {
                articleByID.put(article.getKeyValue(), article);
            }
        }

        // A new listener object is built on each bind; its constructor replaces the EditText's
        // editor and focus listeners, so the saved position always matches the line now displayed.
        if (!isSynthese) {
            holder.onQteInventaireUpdated = new OnQteInventaireUpdated(holder, position);
        }
        // Each init step overwrites whatever a recycled row showed before, so every visible state
        // is set on every bind, including hidden separators and hidden serial buttons.
        initSort(holder, inventaireLine, position);
        initArticle(holder, view, article);
        initLib(holder, inventaireLine);
        initQteBefore(holder, inventaireLine);
        initOnClickFleche(holder, inventaireLine);
        initQteAfter(holder, inventaireLine, article);
        // Runs after the text is set to put the reference and the expandable part back in their
        // collapsed layout for this bind.
        initViewsPosition(holder.ref, holder.toExpand);
        initOnClickLib(holder);
        initOnClickLoupe(holder, article);
        initOnClickBox(holder, inventaireLine);
        initGestionSerials(article, holder, view, inventaireLine);
        view.setTag(holder);
        return view;
    }

    //region Init holder
    private InventaireLineHolder initHolder(View view, LMBInventaireLine inventaireLine) {
        InventaireLineHolder holder = new InventaireLineHolder(activity);
        holder.inventaireLine = inventaireLine;
        holder.ref = view.findViewById(R.id.inv_ref);
        holder.lib = view.findViewById(R.id.inv_lib);
        holder.price = view.findViewById(R.id.inv_price);
        holder.qteBefore = view.findViewById(R.id.inv_qte_before);
        holder.arrow = view.findViewById(R.id.inv_arrow);
        holder.toExpand = view.findViewById(R.id.to_expand);
        holder.box = view.findViewById(R.id.inv_line_box);
        holder.loop = view.findViewById(R.id.inv_line_loop);
        holder.qteInventaire = view.findViewById(R.id.inv_qte_inventaire);

        // The log label is built once, when the holder is created, from the label view's text at
        // that moment.
        new LMLogSaisie(holder.qteInventaire, Log_User.Element.INVENTAIRE_DISPLAY_FOR_VALIDATION_INVENTAIRE_LINE_QNT, "de l'article " + holder.lib.getText());

        holder.separator = view.findViewById(R.id.inventaire_separator);
        holder.txtSerials = view.findViewById(R.id.txtSerials);

        view.setTag(holder);
        return holder;
    }
    //endregion

    //region Init SortedParam
    private void initSort(InventaireLineHolder holder, LMBInventaireLine inventaireLine, int currentPosition) {
        // A header is shown on the first row and whenever the previous line's brand id differs.
        // Example: brand ids 3, 3, 5 give headers at positions 0 and 2 only. Headers mark runs of
        // equal ids, so one header per brand needs the list sorted by brand.
        if (param == SortedInvLineParam.brand) {
            long idMarque = inventaireLine.getArticle().getIdMarque();
            if (currentPosition != 0 && invLines.get(currentPosition - 1).getArticle().getIdMarque() == idMarque) {
                holder.separator.setVisibility(View.GONE);
            } else {
                // Brand name is loaded from the database on each header row; an unknown id hides
                // the header instead of showing an empty one.
                LMBConstructeur constructeur = UIFront.getById(new LMBSimpleSelectById<LMBConstructeur>(LMBConstructeur.class, idMarque));
                if (constructeur != null) {
                    holder.separator.setText(constructeur.getLibelle());
                    holder.separator.setVisibility(View.VISIBLE);
                } else {
                    holder.separator.setVisibility(View.GONE);
                }
            }
        } else if (param == SortedInvLineParam.categ) {
            // Same run rule as for brands, using the category id and the category label.
            long idCateg = inventaireLine.getArticle().getIdCateg();
            if (currentPosition != 0
                    && invLines.get(currentPosition - 1).getArticle().getIdCateg() == idCateg) {
                holder.separator.setVisibility(View.GONE);
            } else {
                LMBCategArticle categArticle = UIFront.getById(new LMBSimpleSelectById<LMBCategArticle>(LMBCategArticle.class, idCateg));
                if (categArticle != null) {

                    holder.separator.setText(categArticle.getLibelle(activity));
                    holder.separator.setVisibility(View.VISIBLE);
                } else {
                    holder.separator.setVisibility(View.GONE);
                }
            }
        } else {
            // Any other sort shows no separators at all.
            holder.separator.setVisibility(View.GONE);
        }
    }
    //endregion

    //region Init article
    private void initArticle(InventaireLineHolder holder, View view, LMBArticle article) {
        // A missing or archived article gives a grey row with blank reference and price; otherwise
        // a white row.
        if (article != null && article.isArchived() == false) {
            view.setBackgroundColor(ContextCompat.getColor(activity,R.color.blanc));
            // Reference falls back to the "ref_erp" data when the first reference is empty.
            if (!article.getReference1().isEmpty()) {
                holder.ref.setText(article.getReference1());
            } else {
                holder.ref.setText((article.getDataAsString("ref_erp")));
            }
            holder.price.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(article.getPuTTC()));

        } else {
            view.setBackgroundColor(ContextCompat.getColor(activity, R.color.gris_clair_clair));
            holder.ref.setText("");
            holder.price.setText("");
        }
    }
    //endregion

    //region init Lib
    private void initLib(InventaireLineHolder holder, LMBInventaireLine inventaireLine) {
        holder.lib.setText(inventaireLine.getLibelle());
    }
    //endregion

    //region init qte before
    private void initQteBefore(InventaireLineHolder holder, LMBInventaireLine inventaireLine) {
        holder.qteBefore.setText(LMBNumberDisplay.displayQte(inventaireLine.getQteBefore()));
    }
    //endregion

    //region Init on click fleche
    private void initOnClickFleche(final InventaireLineHolder holder, final LMBInventaireLine invLine) {
        // In synthesis mode no handler is attached, so the arrow does nothing.
        if (isSynthese) {
            return;
        }
        holder.arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the expected quantity from the displayed text, not from the line, and
                // raises a negative value to zero. Example: expected -2 gives a count of 0.
                BigDecimal qteBefore = GetterUtil.getBigDecimal(holder.qteBefore.getText().toString());
                if (qteBefore.compareTo(BigDecimal.ZERO) < 0) {
                    qteBefore = BigDecimal.ZERO;
                }
                holder.qteInventaire.setText(GetterUtil.getString(qteBefore));
                // Writes the count straight to the inventory without the serial consistency check
                // done for typed quantities.
                inventaire.setQteInventaireLine(invLine, qteBefore);

                Log_User.logClick(Log_User.Element.INVENTAIRE_DISPLAY_FOR_VALIDATION_ARROW_ARTICLE, holder.lib.getText(), GetterUtil.getString(qteBefore));
            }
        });
    }
    //endregion

    //region Init qte after
    private void initQteAfter(InventaireLineHolder holder, LMBInventaireLine inventaireLine, LMBArticle article) {
        if (isSynthese) {
            // Synthesis rows show the inventory's summary quantity for the article, or zero when
            // the article is missing, and the field is fully disabled so it cannot take focus or
            // input.
            holder.qteInventaire.setText(LMBNumberDisplay.displayQte(article != null ? inventaire.getQteInventaireSyntheseZone(article) : BigDecimal.ZERO));
            holder.qteInventaire.setClickable(false);
            holder.qteInventaire.setEnabled(false);
            holder.qteInventaire.setFocusable(false);
            holder.qteInventaire.setFocusableInTouchMode(false);
        } else {
            // A line with no update date has never been counted, so the field stays empty;
            // getQteInventaire reads that back as null, not zero.
            if (inventaireLine.getDateMajQte() != null) {
                holder.qteInventaire.setText(LMBNumberDisplay.displayQte(inventaireLine.getQteInventaire()));
            } else {
                holder.qteInventaire.setText("");
            }
        }
    }
    //endregion

    //region On click article
    private void initOnClickLib(final InventaireLineHolder holder) {
        holder.lib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log_User.logClick(Log_User.Element.INVENTAIRE_DISPLAY_FOR_VALIDATION_CLICK_TO_EXPEND_ARTICLE, holder.lib.getText());
                Animation animationRef = holder.ref.getAnimation();
                Animation toAnimation = holder.toExpand.getAnimation();

                // New 500 ms animations start only when neither view is currently animating, so
                // repeated taps during a slide don't stack animations.
                if ((animationRef == null || animationRef.hasEnded()) && (toAnimation == null || toAnimation.hasEnded())) {
                    ExpandAnimationLeft a = new ExpandAnimationLeft(holder.ref, 500);
                    holder.ref.startAnimation(a);
                    ExpandAnimationRight a2 = new ExpandAnimationRight(holder.toExpand, 500);
                    holder.toExpand.startAnimation(a2);
                }
            }
        });
    }
    //endregion

    //region On click loop
    private void initOnClickLoupe(final InventaireLineHolder holder, final LMBArticle article) {
        holder.loop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log_User.logClick(Log_User.Element.INVENTAIRE_DISPLAY_FOR_VALIDATION_DETAILS_ARTICLE, holder.lib.getText());
                // Uses the article captured at bind time, which may be null when no article was
                // found.
                FicheArticle.open(activity, article);
            }
        });
    }
    //endregion

    //region On click box
    private void initOnClickBox(final InventaireLineHolder holder, final LMBInventaireLine inventaireLine) {
        holder.box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log_User.logClick(Log_User.Element.INVENTAIRE_DISPLAY_FOR_VALIDATION_DELETE_ARTICLE, holder.lib.getText());
                // Synthesis rows ask for confirmation first, because one row stands for the
                // article as a whole.
                if (isSynthese) {
                    YesNoPopupNice yesNoPopup = YesNoPopupNice.open(activity,
                            activity.getString(R.string.suppression),
                            activity.getString(R.string.supprimer_article_toutes_zones)
                    );
                    yesNoPopup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean confirmed) {
                            if (!confirmed) {
                                return;
                            }
                            // Matches by article id over all of the inventory's lines, not only
                            // those in invLines, so every line of that article is deleted.
                            long idArticle = inventaireLine.getArticle().getKeyValue();
                            for (LMBInventaireLine inventaireLine : inventaire.getInvLines()) {
                                if (inventaireLine.getArticle().getKeyValue() == idArticle) {
                                    inventaireLine.deleteRowInDatabase();
                                }
                            }
                            // The listener, if set, is told only after the list has been
                            // refreshed.
                            notifyDataSetChanged();
                            if (listener != null) {
                                listener.onDeleteInvLine();
                            }
                        }
                    });
                } else {
                    // Count rows delete only their own line, with no confirmation.
                    inventaireLine.deleteRowInDatabase();
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onDeleteInvLine();
                    }
                }
            }
        });
    }
    //endregion

    //region Init gestion de serials
    private void initGestionSerials(final LMBArticle article, final InventaireLineHolder holder, View convertView, final LMBInventaireLine inventaireLine) {

        // Only serial-managed articles get the serial container and button; the else branch hides
        // both, which recycled rows need.
        if (article != null && article.haveGestionSN()) {

            TextView txtButtonSerial;
            convertView.findViewById(R.id.containerSerials).setVisibility(View.VISIBLE);

            List<LMBInventaireLine.LMBInventaireLineSN> art = new ArrayList<>();
            art.addAll(inventaireLine.getSerials());
            // getSerials keeps only serials with a positive counted quantity; when there is at
            // least one, the holder is handed to TxtFiller, otherwise the serial text is cleared.
            if (holder.getSerials().size() > 0) {
                //on remplis les champs avec les sn
                new SerialNumberUtils.TxtFiller(activity, holder);
            } else {
                holder.txtSerials.setText("");
            }

            txtButtonSerial = convertView.findViewById(R.id.txt_button_serial);
            // The button label is the lot abbreviation for lot-managed articles and the serial
            // abbreviation otherwise.
            txtButtonSerial.setText(holder.inventaireLine.getArticle().haveGestionSNLot() ? activity.getResources().getString(R.string.popup_gestion_serials_abrev_LN) : activity.getResources().getString(R.string.popup_gestion_serials_abrev_SN));
            convertView.findViewById(R.id.button_serial).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.button_serial).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup uses the typed count when it parses, else the expected quantity
                    // from the row.
                    BigDecimal qteClick = holder.getQteInventaire() != null ? holder.getQteInventaire() :holder.getQteBefore();
                    showPopupSerials(holder, qteClick);

                }
            });
        }else{
            convertView.findViewById(R.id.button_serial).setVisibility(View.GONE);
            convertView.findViewById(R.id.containerSerials).setVisibility(View.GONE);
        }

    }
    //endregion

    //region Show popup serials
    private void showPopupSerials(final InventaireLineHolder holder, final BigDecimal qteArt){

        // Compared with the line's stored count, not with the field, so a typed but unsaved value
        // counts as a change.
        boolean qteHasChanged = qteArt.compareTo(holder.inventaireLine.getQteInventaire()) != 0;

        // A zero quantity needs no serials: they are deleted and zero is saved without opening the
        // popup.
        if (qteArt.compareTo(BigDecimal.ZERO) == 0) {
            holder.inventaireLine.deleteSerials();
            updateInventaireLine(holder, qteArt);
            return;
        }
        PopupGestionSerialInventaireNew.showForInventaire(activity, holder.inventaireLine, qteArt, holder.inventaireLine.getArticle().getGestionSN());
        // Copied into a final local so the anonymous listener can start from it.
        final boolean qteChanged = qteHasChanged;
        PopupGestionSerialInventaireNew.addOnClosePopupSerialsListener(new PopupGestionSerialVenteNew.OnClosePopupSerialsListener() {
            private boolean hasChanged = qteChanged;

            @Override
            public void onValidate(List<SerialNumberUtils.EditSerialHolder> holders) {
                // Validation marks a change when the serial quantities changed or the quantity
                // already differed.
                hasChanged = holder.inventaireLine.changeSerialsQuantity(holders) || qteChanged;

            }

            @Override
            public void onDismiss() {
                // The quantity is saved on dismiss only when something changed. Example: stored 2,
                // typed 3, so qteChanged is true and 3 is saved even if the popup is closed
                // without validating.
                if (hasChanged) {
                    updateInventaireLine(holder, qteArt);
                }
            }
        });
    }
    //endregion

    private void updateInventaireLine(InventaireLineHolder holder, BigDecimal qte) {
        // Synthesis rows are read-only, so nothing is written.
        if (isSynthese == true) {
            return;
        }
        inventaire.setQteInventaireLine(holder.inventaireLine, qte);
        notifyDataSetChanged();
    }

    //region Init views position
    private void initViewsPosition(View reference, View toExpand) {
        ((LinearLayout.LayoutParams)reference.getLayoutParams()).leftMargin = 0;
        reference.requestLayout();
        reference.setVisibility(View.VISIBLE);

        ((LinearLayout.LayoutParams)toExpand.getLayoutParams()).rightMargin = (int) DisplayUtils.convertDpToPixel(-140f, activity);
        toExpand.requestLayout();
        toExpand.setVisibility(View.GONE);
    }
    //endregion Init views position.

    //region OnQteInventaireUpdated
    private class OnQteInventaireUpdated implements TextView.OnEditorActionListener {

        private InventaireLineHolder holder;
        private int position;

        /**
         * Field initializers run before this body, so focusInListener already exists when it is
         * registered here.
         */
        public OnQteInventaireUpdated(InventaireLineHolder holder, int position) {
            this.holder = holder;
            this.holder.qteInventaire.setOnEditorActionListener(this);
            this.holder.qteInventaire.setOnFocusChangeListener(focusInListener);
            this.position = position;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Enter arrives as a key event, done as an action id with a possibly null event; both
            // save.
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                BigDecimal qteInventaire = holder.getQteInventaire();
                // Blank or unparsable text is consumed without saving, and the keyboard stays
                // open.
                if (qteInventaire == null) {
                    return true;
                }
                setQteLineInventaire(qteInventaire);
                KeyboardUtils.hideKeyboard(activity, holder.qteInventaire);
                return true;
            }
            return false;
        }

        /**
         * Once the field gains focus, it swaps to the focus-out listener so the next focus loss
         * saves.
         */
        private View.OnFocusChangeListener focusInListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    holder.qteInventaire.setOnFocusChangeListener(focusOutListener);
                }
            }
        };

        private View.OnFocusChangeListener focusOutListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The log entry is written even when the text does not parse; only a parsable
                    // value is saved, and the focus-in listener is restored either way.
                    Log_User.logSaisie(Log_User.Element.INVENTAIRE_DISPLAY_FOR_VALIDATION_INVENTAIRE_LINE_QNT, holder.getQteInventaire(), holder.lib.getText());
                    BigDecimal qteInventaire = holder.getQteInventaire();
                    if (qteInventaire != null) {
                        setQteLineInventaire(qteInventaire);
                    }

                    holder.qteInventaire.setOnFocusChangeListener(focusInListener);
                }
            }
        };

        /**
         * Uses the bind-time position into invLines. When the serials don't fit the new quantity,
         * the popup opens with it and the popup's close handler decides whether it is saved;
         * otherwise it is written to the inventory directly.
         */
        private void setQteLineInventaire(BigDecimal qte) {
            boolean serialAreGood = invLines.get(position).checkSerialsConsistency(qte);
            if (serialAreGood == false) {
                showPopupSerials(holder, qte);
            }
            else{
                inventaire.setQteInventaireLine(invLines.get(position), qte);
            }

        }

    }
    //endregion OnQteInventaireUpdated

    //region InventaireLineHolder
    private static class InventaireLineHolder implements SerialNumberUtils.TxtFiller.AdapterHolder{

        TextView ref;
        TextView lib;
        TextView price;
        TextView qteBefore;
        EditText qteInventaire;
        ImageView arrow;
        View toExpand;
        View box;
        View loop;
        TextView separator;
        TextView txtSerials;
        LMBInventaireLine inventaireLine;
        OnQteInventaireUpdated onQteInventaireUpdated;
        private Context context;

        public InventaireLineHolder(Context context){
            this.context = context;
        }


        @Override
        public BigDecimal getQteBefore() {

            // A blank expected quantity gives null; other text goes straight to the BigDecimal
            // constructor, without the unformatting used for the counted field.
            if(StringUtils.isBlank(this.qteBefore.getText().toString())){
                return null;
            }

            return new BigDecimal(this.qteBefore.getText().toString());
        }

        @Override
        public boolean haveGestionSNLot() {
            return this.inventaireLine.getArticle().haveGestionSNLot();
        }

        @Override
        public boolean checkSerialsConsistency(BigDecimal baseQte) {
            return this.inventaireLine.checkSerialsConsistency(baseQte);
        }

        @Override
        public TextView getTxtSerials() {
            return this.txtSerials;
        }

        @Override
        public List<SerialNumberUtils.EditSerialHolder> getSerials() {
            // Only serials with a counted quantity above zero are kept; each becomes an edit
            // holder with id 0, the serial's expected quantity in all three quantity slots, its
            // code, traceability code, update date and the line's stock id.
            List<LMBInventaireLine.LMBInventaireLineSN> snsHolders = this.inventaireLine.getSerials();
            List<SerialNumberUtils.EditSerialHolder> holders = new ArrayList<>();
            for (LMBInventaireLine.LMBInventaireLineSN sn : snsHolders) {
                if(sn.getQteInventaire().compareTo(BigDecimal.ZERO) > 0) {
                    holders.add(new SerialNumberUtils.EditSerialHolder(0L, sn.getQteBefore(), sn.getQteBefore(), sn.getQteBefore(), sn.getSN(), sn.getCodecTracabilite(), sn.getDateMajQte(), SerialNumberUtils.getIdStock(inventaireLine)));
                }
            }
            return holders;
        }

        @Override
        public BigDecimal getQteInventaire() {
            // Blank or unparsable text gives null, which callers treat as "not entered" rather than zero.
            // The text is read back as displayed (decimal comma, grouping spaces).
            if(StringUtils.isBlank(this.qteInventaire.getText().toString())){
                return null;
            }

            try {
                return new BigDecimal(LMBNumberDisplay.unformat(this.qteInventaire.getText().toString()));
            } catch (NumberFormatException e) {
                return null;
            }
        }


    }
    //endregion
}
