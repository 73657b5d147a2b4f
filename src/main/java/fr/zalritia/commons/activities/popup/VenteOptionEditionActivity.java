/*
 * Edits the preparation options (characteristics and composition choices) of an article being
 * sold, one entry per unit or per order line, in a popup. Its static start methods choose the
 * entry mode through intent extras: an article and a quantity, existing lines of the current
 * document found by their indexes, or a prepared list from a menu. initContent builds the list of
 * OptionPreparation entries, and a horizontal index strip picks which entry initOptionsEditionFor
 * shows in the editing container. On save, the entries are checked, then either handed back to the
 * menu caller or written to the current document on a background executor before the popup closes
 * with the resulting line id.
 */
package fr.zalritia.commons.activities.popup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.commons.PermissionsManager;
import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.activities.PopupResizableActivity;
import fr.zalritia.commons.graphics.componants.LessOrMoreCase;
import fr.zalritia.commons.graphics.componants.TextViewColored;
import fr.zalritia.commons.objects.EditPreparation;
import fr.zalritia.commons.objects.OptionPreparation;
import fr.zalritia.commons.objects.OptionPreparationArraySet;
import fr.zalritia.commons.objects.ResumePreparation;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.ui.utils.UiUtils;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.appBridge.ModelBridge;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.compositions.ArticleComposition;
import fr.zalritia.core.model.articles.liaisons.ArticleLinkedObject;
import fr.zalritia.core.model.document.DocLineCarac;
import fr.zalritia.core.model.document.DocLineOptionCompo;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBDocLineWithCarac;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.OnResultAddDocLine;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class VenteOptionEditionActivity extends PopupResizableActivity {
    public static final String ARTICLE = "article";
    public static final String ARTICLE_QTE = "article_qte";
    /**
     * Key of the integer list of document line positions sent by the doc-line start method; its
     * presence is what selects Origin.docLine in initContent.
     */
    private static final String DOC_LINES_INDEXES = "doc_lines_indexes";
    public static final String ID_DOC_LINE = "id_doc_line";
    public static final String NB_ARTICLE = "nb_article";
    public static final String OBJECTS_LIST_MENU = "objects_list";
    /**
     * Request code used by the article start methods, which launch for a result; the doc-line
     * start uses plain startActivity.
     */
    public static final int REQUEST_CARAC_LINES = 547;
    public static final int REQUEST_CODE_MENU = 554;
    /**
     * Result code returned with the expanded option list in menu mode, in place of RESULT_OK.
     */
    public static final int RESULT_CODE_MENU = 556;

    /**
     * Entry mode fixed once in initContent; it decides the quantity cap, how save behaves and
     * whether the add-article toast appears.
     */
    private enum Origin {
        menu, article, docLine
    }

    private LMDocument commande;
    private TextView txtLibArticle;
    private LinearLayout editionOptionPreparationContainer;
    private OptionPreparationArraySet<OptionPreparation> optionsPreparationsObjects;
    /**
     * Positions in the current document's content list, read from the intent in doc-line mode
     * only.
     */
    private List<Integer> lineIndexes;
    private LMBArticle article;
    private RecyclerView lineIndexGridView;
    private View leftArrow, rightArrow;
    private LessOrMoreCase lessMore;
    private TextViewColored btnResume;

    /**
     * Total units allowed in menu mode; stays 0 in the other modes, where no cap is applied.
     */
    private int nbMaxArticles = 0;
    /**
     * Entry shown in the editor, or -1 while the summary is displayed.
     */
    private int currentIndex = 0;

    private Origin origin;
    /**
     * Sum of the quantities of the loaded document lines, taken before any edit, so that save can
     * detect a reduction.
     */
    private BigDecimal qteLines;
    private List<LMBDocLineStandard> lstDocLines;
    /**
     * Deep copies of the entries as loaded from the document lines; only doc-line mode sets it,
     * and its presence makes save update lines instead of adding new ones.
     */
    private OptionPreparationArraySet<OptionPreparation> saveState;
    /**
     * Editors built for the characteristics of the entry last shown; checkOptionPreparations uses
     * them to flag invalid values.
     */
    private List<EditPreparation> preparations;
    /**
     * Kept in fields so refreshForPosition can remove and re-add the same instances, which keeps a
     * single registration of each.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener arrowsLayoutListener = this::showArrows;
    private final RecyclerView.OnScrollListener arrowsScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            showArrows();
        }
    };


    /**
     * Starts doc-line mode: before launch it sets the data key id_article_composition to -1 on
     * each line's article, then sends only the lines' positions and not the lines themselves.
     */
    public static void start(Activity activity, LMDocument commande, List<? extends LMBDocLineStandard> lines) {

        for (LMBDocLineStandard line : lines){
            line.getArticle().setData("id_article_composition", -1);
        }

        Intent intentLinesEdition = new Intent(activity, ActivityBridge.getInstance().getVenteOptionEditionActivity());
        intentLinesEdition.putIntegerArrayListExtra(VenteOptionEditionActivity.DOC_LINES_INDEXES, getIndexes(commande, lines));
        activity.startActivity(intentLinesEdition);
    }

    /**
     * For each given line, in order, adds every index of the document content whose key equals the
     * line's key; for content keys 10, 20, 30 and lines keyed 30 then 10, the result is 2, 0. A
     * line that matches nothing adds no index.
     */
    public static ArrayList<Integer> getIndexes(LMDocument commande, List<? extends LMBDocLineStandard> lines){
        ArrayList<Integer> lineIndexes = new ArrayList<>();
        List contentList = commande.getContentList();

        for(LMBDocLineStandard line : lines){
            for(int idx = 0; idx < contentList.size(); idx++){
                if(((LMBDocLineStandard) contentList.get(idx)).getKeyValue() == line.getKeyValue()){
                    lineIndexes.add(idx);
                }
            }
        }
        return lineIndexes;
    }

    /**
     * Starts article mode with a single unit.
     */
    public static void start(Activity activity, LMBArticle article) {
        VenteOptionEditionActivity.start(activity, article, 1);
    }

    public static void start(Activity activity, LMBArticle article, int qte) {
        Intent intentOption = new Intent(activity, ActivityBridge.getInstance().getVenteOptionEditionActivity());
        Bundle bundle = new Bundle();
        bundle.putInt(ARTICLE_QTE, qte);
        bundle.putParcelable(ARTICLE, article);
        intentOption.putExtras(bundle);
        activity.startActivityForResult(intentOption, REQUEST_CARAC_LINES);
    }

    /**
     * Starts menu mode with the total unit count allowed and the entries already prepared by the
     * caller; the edited list comes back under OBJECTS_LIST_MENU with RESULT_CODE_MENU.
     */
    public static void startForMenu(Activity activity, int nbArticleTotal, ArrayList<OptionPreparation> preparationsList) {
        Intent intentListeOptions = new Intent(activity, ActivityBridge.getInstance().getVenteOptionEditionActivity());
        Bundle bundle = new Bundle();
        bundle.putInt(NB_ARTICLE, nbArticleTotal);
        bundle.putParcelableArrayList(OBJECTS_LIST_MENU, preparationsList);
        intentListeOptions.putExtras(bundle);
        activity.startActivityForResult(intentListeOptions, REQUEST_CODE_MENU);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The popup takes the full screen when not in tablet mode, or when the two-column option
        // layout is configured.
        if (!CommonsCore.isTabMode() || MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.OPTION_PREPA_2_COLONNES)) {
            setPopupSize(1f, 1f);
        }
        setContentView(R.layout.vente_option_edition_activity);
        // Edits always target the document currently held; doc-line indexes are resolved against
        // it.
        this.commande = DocHolder.getInstance().getNonNullCurrentDoc();
        lineIndexGridView = findViewById(R.id.vente_option_fill);
        editionOptionPreparationContainer = findViewById(R.id.vente_options_preparation_edition_container);
        leftArrow = findViewById(R.id.vente_option_index_previous);
        leftArrow.setOnClickListener(previousIndex);
        rightArrow = findViewById(R.id.vente_option_index_next);
        rightArrow.setOnClickListener(nextIndex);
        View save = findViewById(R.id.options_edition_validate);
        btnResume = findViewById(R.id.options_resume);
        txtLibArticle = findViewById(R.id.txt_libelle_article);
        lessMore = findViewById(R.id.vente_option_less_more);
        lessMore.setTextColor(Color.BLACK);
        // Created before initContent so that doc-line loading can fill it and the add button can
        // read it in every mode.
        lstDocLines = new ArrayList<>();

        save.setOnClickListener(onClickSave);
        btnResume.setOnClickListener(onClickResume);
        initContent();
    }

    /**
     * Saves only if every characteristic of every entry is valid. Menu mode returns the list to
     * the caller; doc-line mode checks the quantity first; article mode writes directly.
     */
    private View.OnClickListener onClickSave = v -> {

        if (this.checkOptionPreparations()) {
            if (origin == Origin.menu) {
                returnToMenuPopup();
            } else {
                if (Origin.docLine.equals(origin)) {
                    // Sums the edited quantities: if lines totalling 3 are now edited down to 2,
                    // the reduction needs a vendor permitted to reduce, or else a supervisor
                    // permission request when supervisor intervention is enabled; otherwise a
                    // toast refuses and nothing is saved.
                    BigDecimal newQty = BigDecimal.ZERO;
                    for (OptionPreparation preparation : optionsPreparationsObjects) newQty = newQty.add(preparation.qty);

                    if (newQty.compareTo(qteLines) < 0) {
                        if (VendeurHolder.getCurrentVendeur().canAdminReduireQteLigneVente()) {
                            saveOnDocLines();
                        } else {
                            if (ActionAccess.getInstance().interventionSuperviseur()) {
                                PermissionsManager.getInstance().askPermissionEditLineQte(this, optionsPreparationsObjects.get(0).docLine, (granted, authorized) -> {
                                    if (granted) saveOnDocLines();
                                });
                            } else {
                                RCToast.makeText(this, CommonsCore.getResourceString(this, R.string.superviseur_autoriser_reduction_quantite_ligne));
                            }
                        }
                    } else {
                        saveOnDocLines();
                    }
                } else {
                    saveOnDocLines();
                }
            }

        } else RCToast.makeText(getActivity(), getString(R.string.saisie_option_requise));
    };

    /**
     * Moving to index -1 clears the selection highlight and marks the summary button before the
     * summary replaces the editors.
     */
    private final View.OnClickListener onClickResume = v -> {
        refreshForPosition(-1);
        initResume();
    };


    private void initContent() {
        // Menu mode is chosen only when both menu extras are present; the article label is taken
        // from the first entry.
        if (getIntent().hasExtra(OBJECTS_LIST_MENU) && getIntent().hasExtra(NB_ARTICLE)) {
            // Init a partir de la liste d'options et du nombre d'articles max
            origin = Origin.menu;
            nbMaxArticles = getIntent().getIntExtra(NB_ARTICLE, 0);
            optionsPreparationsObjects = new OptionPreparationArraySet<>(getIntent().getParcelableArrayListExtra(OBJECTS_LIST_MENU));
            if (!optionsPreparationsObjects.isEmpty()) {
                article = optionsPreparationsObjects.get(0).getArticle();
                txtLibArticle.setText(article.getLibelle());
            }

        } else if (getIntent().hasExtra(DOC_LINES_INDEXES)) {
            // Par un index et des lignes de commandes correspondantes
            origin = Origin.docLine;
            lineIndexes = getIntent().getIntegerArrayListExtra(DOC_LINES_INDEXES);
            initListFromIndexLines();

        } else {
            // Init a partir d'un article et d'une quantite
            origin = Origin.article;
            int nbArticle;
            Bundle extras = getIntent().getExtras();
            // With no extras at all, no list is built here.
            if (extras != null) {
                nbArticle = extras.getInt(ARTICLE_QTE);
                article = extras.getParcelable(ARTICLE);
                if (article == null) {
                    finish();
                    return;
                }
                initListFromArticle(article, nbArticle);
                txtLibArticle.setText(article.getLibelle());
            }
        }

        // An empty list (for example a quantity of 0) closes the popup before any view is bound;
        // otherwise the first entry is shown, matching currentIndex's initial 0.
        if (optionsPreparationsObjects.isEmpty()) { finish(); return; }
        lineIndexGridView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        lineIndexGridView.setAdapter(new LineIndexAdapter());
        initOptionsEditionFor(0);
    }


    /**
     * Creates one fresh entry per unit through addOptions, so a quantity of 3 gives three
     * separately editable entries.
     */
    private void initListFromArticle(LMBArticle article, int nbArticle) {
        optionsPreparationsObjects = new OptionPreparationArraySet<>();

        for (int i = 0; i < nbArticle; i++) {
            optionsPreparationsObjects.addOptions(OptionPreparation.initFor(article));
        }
    }

    /**
     * For each index, reads the line from the document and records it; the article is looked up by
     * id and the label set from the first line only. Quantities are summed into qteLines.
     */
    private void initListFromIndexLines() {
        optionsPreparationsObjects = new OptionPreparationArraySet<>();
        qteLines = BigDecimal.ZERO;
        for (int i : lineIndexes) {
            LMBDocLineStandard line = commande.getLine(i);
            lstDocLines.add(line);
            if (article == null) {
                article = (LMBArticle) UIFront.getById(ModelBridge.getInstance().getArticle(), line.getArticle().getKeyValue());
            }
            if (txtLibArticle.getText().toString().isEmpty()) {
                txtLibArticle.setText(line.getLibelle());
            }
            OptionPreparation optionPreparation = OptionPreparation.loadFrom(commande, line);
            optionsPreparationsObjects.addOptions(optionPreparation);

            qteLines = qteLines.add(optionPreparation.qty);
        }

        // Clones are taken after all lines are loaded, so later edits to the live entries leave
        // this snapshot untouched for the saver to compare against.
        saveState = new OptionPreparationArraySet<>();
        for (OptionPreparation option : optionsPreparationsObjects) {
            saveState.add(option.clone());
        }
    }

    /**
     * Redraws the editor for one entry: the quantity control, then a column of characteristic
     * editors, then a column of composition choices. Each editor writes selections straight into
     * the entry's own objects, so no separate commit step is needed.
     */
    private void initOptionsEditionFor(int idx) {
        initLessOrMore(idx);
        OptionPreparation optionPreparation = optionsPreparationsObjects.get(idx);
        editionOptionPreparationContainer.removeAllViews();
        if (!optionPreparation.getDocLineCaracs().isEmpty()) {
            preparations = new ArrayList<>();

            for (DocLineCarac doc_carac : optionPreparation.getDocLineCaracs()) {
                EditPreparation editPreparation = EditPreparation.getForCarac(this, doc_carac);
                // Stores the selection on the characteristic using the chosen value's string form.
                editPreparation.setOnCheckChange((number, isChecked) -> doc_carac.setSelected(number.toString(), isChecked));
                preparations.add(editPreparation);
            }
            editionOptionPreparationContainer.addView(new EditOptionColumn(preparations).generateView());
        }

        List<DocLineOptionCompo> docLineOptionCompo = optionPreparation.getDocLineOptionCompos();
        if (!docLineOptionCompo.isEmpty()) {
            List<EditPreparation> optionCompo = new ArrayList<>();
            for (DocLineOptionCompo opt : docLineOptionCompo) {
                // Composition lines with the Composants rule get no editor; if every line has that
                // rule, no second column is added.
                if (opt.getRegle() != ArticleComposition.Regle.Composants) {
                    EditPreparation editPreparation = EditPreparation.getForDocLineOptionComposition(this, opt);
                    editPreparation.setOnCheckChange((item, isChecked) -> opt.setSelected((LMBArticle) item, isChecked));
                    optionCompo.add(editPreparation);
                }
            }
            if (!optionCompo.isEmpty()) {
                editionOptionPreparationContainer.addView(new EditOptionColumn(optionCompo).generateView());
            }
        }
    }

    /**
     * Hides the quantity control and shows a read-only summary built from all entries.
     */
    private void initResume() {
        lessMore.setVisibility(View.GONE);
        editionOptionPreparationContainer.removeAllViews();
        editionOptionPreparationContainer.addView(new EditOptionColumn(ResumePreparation.getResumeFromList(getActivity(), optionsPreparationsObjects)).generateView());
    }

    /**
     * Sets the quantity control for one entry. Only menu mode caps it: with nbMaxArticles 5 and
     * other entries totalling 3, this entry may reach 2.
     */
    private void initLessOrMore(int idx) {
        lessMore.setVisibility(View.VISIBLE);
        int nbCurrent = GetterUtil.getInt(optionsPreparationsObjects.get(idx).qty);
        int qteRemaining = 0;
        for (int i = 0; i < optionsPreparationsObjects.size(); i++) {
            if (i != idx) {
                qteRemaining += optionsPreparationsObjects.get(i).qty.intValue();
            }
        }
        //Calcul le max pour le Lessormore uniquement sur la cas du menu ( on peut dépasser pour la vente d'article simple).
        if (origin == Origin.menu) lessMore.setMax(nbMaxArticles - qteRemaining);
        lessMore.setNb(nbCurrent);
        lessMore.setMin(1);
        // Minimum is 1, so deleting an entry is the only way to drop a unit.
        lessMore.disableEdition();

        // When the bounds meet (in menu mode, no unit left to add beyond 1) the control is hidden
        // and no listener is set.
        if (lessMore.getMax() == lessMore.getMin()) {
            lessMore.setVisibility(View.GONE);
        } else {
            lessMore.setOnValueEditedListener(new LessOrMoreCase.OnValueEditedListener() {
                @Override
                public void onIncremented(BigDecimal newValue) {
                    // The new value goes directly into the entry's quantity, which the cap of the
                    // other entries and the save read later.
                    optionsPreparationsObjects.get(idx).qty = newValue;
                }

                @Override
                public void onDecremented(BigDecimal newValue) {
                    optionsPreparationsObjects.get(idx).qty = newValue;
                }
            });
        }
    }

    /**
     * Changes the selected entry (or -1 for the summary) and rebinds every index cell so
     * highlights and add/delete buttons match the new list.
     */
    private void refreshForPosition(int newIndex) {
        currentIndex = newIndex;
        if (currentIndex != -1) {
            btnResume.setStrokeColor(R.color.gris_clair);
            initOptionsEditionFor(currentIndex);
        } else {
            btnResume.setStrokeColor(android.R.color.black);
        }
        this.lineIndexGridView.getAdapter().notifyDataSetChanged();

        // Removing before adding keeps one arrow listener of each kind, however often this runs.
        lineIndexGridView.getViewTreeObserver().removeOnGlobalLayoutListener(arrowsLayoutListener);
        lineIndexGridView.getViewTreeObserver().addOnGlobalLayoutListener(arrowsLayoutListener);

        lineIndexGridView.removeOnScrollListener(arrowsScrollListener);
        lineIndexGridView.addOnScrollListener(arrowsScrollListener);
    }

    /**
     * Left arrow shows when the first fully visible cell is past the first item; right arrow shows
     * while the last item is not fully visible.
     */
    private void showArrows() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) lineIndexGridView.getLayoutManager();
        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();

        if (firstVisiblePosition > 0) {
            leftArrow.setVisibility(View.VISIBLE);
        } else {
            leftArrow.setVisibility(View.GONE);
        }


        if (lastVisiblePosition < layoutManager.getItemCount() - 1) {
            rightArrow.setVisibility(View.VISIBLE);
        } else {
            rightArrow.setVisibility(View.GONE);
        }
    }

    /**
     * Index strip with one numbered cell per entry; add and delete edit the entry list and then
     * reselect through refreshForPosition.
     */
    private class LineIndexAdapter extends RecyclerView.Adapter<LineIndexHolder> {
        @NonNull
        @Override
        public LineIndexHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View itemView = inflater.inflate(R.layout.vente_option_index_line, parent, false);
            return new LineIndexHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull LineIndexHolder holder, int position) {

            // Cells are numbered from 1 for display.
            holder.lineIndex.setText(getString(R.string.num_, String.valueOf(position + 1)));

            // Only the last cell carries an add button, and in menu mode it disappears once the
            // total quantity reaches the allowed maximum.
            if (position < this.getItemCount() - 1 || origin == Origin.menu && qtyMaxAtteinte()) {
                holder.btnAdd.setVisibility(View.GONE);
            } else {
                holder.btnAdd.setVisibility(View.VISIBLE);
                holder.btnAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In doc-line mode the new entry is tied to the first loaded line.
                        OptionPreparation newOptionPreparation = OptionPreparation.initFor(article);
                        if (!lstDocLines.isEmpty()) newOptionPreparation.docLine = lstDocLines.get(0);
                        optionsPreparationsObjects.add(newOptionPreparation);
                        refreshForPosition(position + 1);
                    }
                });
            }
            // The first cell has no delete button, so the list never becomes empty through the
            // strip.
            if (position > 0) {
                holder.btnDelete.setVisibility(View.VISIBLE);
                holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        optionsPreparationsObjects.remove(position);
                        // After removal the selection steps back one place unless it is already on
                        // the first entry.
                        if (currentIndex > 0) currentIndex--;
                        refreshForPosition(currentIndex);
                    }
                });
            } else {
                holder.btnDelete.setVisibility(View.GONE);
            }
            holder.itemView.setOnClickListener(v -> {
                refreshForPosition(position);
                notifyDataSetChanged();
            });

            // Highlights the selected cell with a black outline, the others in light grey.
            holder.indexContainer.setBackground(RCCommons.getColoredDrawable(getActivity(), R.drawable.dr_button_contour_grey_rounded13,
                    position == currentIndex ? android.R.color.black : R.color.gris_clair, false));


        }

        @Override
        public int getItemCount() {
            // One cell per entry in the list.
            return optionsPreparationsObjects.size();
        }
    }

    /**
     * Views of one index cell: outline container, number, delete and add buttons.
     */
    private class LineIndexHolder extends RecyclerView.ViewHolder {
        LinearLayout indexContainer;
        TextViewColored lineIndex;
        View btnDelete, btnAdd;

        LineIndexHolder(@NonNull View itemView) {
            super(itemView);
            indexContainer = itemView.findViewById(R.id.index_container);
            lineIndex = itemView.findViewById(R.id.vente_option_index);
            btnDelete = itemView.findViewById(R.id.vente_option_delete);
            btnAdd = itemView.findViewById(R.id.vente_option_add);
        }
    }

    /**
     * Lays out a list of editors as a grid of one column, or two when the two-column option is
     * configured.
     */
    private class EditOptionColumn {
        private final List<EditPreparation> editPreparations;

        private EditOptionColumn(List<EditPreparation> editPreparations) {
            this.editPreparations = editPreparations;
        }

        private View generateView() {
            GridLayout container = (GridLayout) getLayoutInflater().inflate(R.layout.edit_option_preparation_column_view, null, false);
            boolean is2Columns = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.OPTION_PREPA_2_COLONNES);
            int nbElements = editPreparations.size();
            int nbColumns = is2Columns ? 2 : 1;
            // Rows get one extra beyond the integer quotient: 5 editors in 2 columns give 5/2 + 1
            // = 3 rows; 4 editors in 2 columns also give 3.
            int nbRows = (nbElements / nbColumns) + 1;

            container.setColumnCount(nbColumns);
            container.setRowCount(nbRows);

            int currentColumn = 0;
            int currentRow = 0;
            // Fills row by row; when the column counter reaches the column count, it moves to the
            // next row at column 0.
            for (int i = 0; i < nbElements; i++) {
                View elem = editPreparations.get(i).getView();
                if (currentColumn == nbColumns) {
                    currentRow += 1;
                    currentColumn = 0;
                }
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.height = GridLayout.LayoutParams.WRAP_CONTENT;
                params.width = GridLayout.LayoutParams.WRAP_CONTENT;
                params.rightMargin = 10;
                params.topMargin = 10;
                params.setGravity(Gravity.CENTER);
                // Weight 1 on each column shares the width equally between columns.
                params.columnSpec = GridLayout.spec(currentColumn, 1f);
                params.rowSpec = GridLayout.spec(currentRow);
                elem.setLayoutParams(params);
                container.addView(elem);
                currentColumn++;
            }
            return container;
        }

    }

    /**
     * Arrow buttons scroll the strip by 100 pixels; arrow visibility then updates through the
     * scroll listener.
     */
    private View.OnClickListener nextIndex = view -> lineIndexGridView.smoothScrollBy(100, 0);
    private View.OnClickListener previousIndex = view -> lineIndexGridView.smoothScrollBy(-100, 0);

    /**
     * Checks the characteristics of all entries, not only the one shown, and keeps going after a
     * failure so every invalid value is visited.
     */
    private boolean checkOptionPreparations() {
        boolean optionsValides = true;

        for (OptionPreparation optionPreparation : optionsPreparationsObjects) {
            for (DocLineCarac carac : optionPreparation.getDocLineCaracs()) {
                if (!carac.checkValue()) {
                    // Error state is set on the editor with the same characteristic id among those
                    // built for the entry last shown.
                    for (EditPreparation editPreparation : preparations) {
                        if (carac.getIdCarac() == editPreparation.getIdCarac()) {
                            editPreparation.setErrorState(true);
                            break;
                        }
                    }
                    optionsValides = false;
                }
            }
        }

        return optionsValides;
    }

    /**
     * Writes the entries to the document on ROVERCASH_EXECUTOR behind a progress popup, then saves
     * the document and closes with the resulting line id.
     */
    private void saveOnDocLines() {
        final LMBSVProgressHUD progressDialog = new LMBSVProgressHUD(VenteOptionEditionActivity.this, getString(R.string.enregistrement));

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            // Key of the last line reported by the add callbacks; stays -1 on the line-update
            // path.
            long idDocLine = -1;

            @Override
            protected void onPreExecute() {
                progressDialog.showInView();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // lstDocLines is always set in onCreate, so saveState decides: doc-line mode
                // compares the snapshot with the edited entries, while other modes add each entry
                // as a new article with its quantity, characteristics and compositions.
                if (lstDocLines != null && saveState != null) {
                    new LineOptionsSaver(commande, saveState, optionsPreparationsObjects).save();
                } else {
                    for (OptionPreparation optionPreparation : optionsPreparationsObjects) {
                        commande.addArticleAndComposants(article, optionPreparation.qty, optionPreparation.getDocLineCaracs(), optionPreparation.getDocLineOptionCompos(), new OnResultAddDocLine("VenteOptionEditionActivity - addArticleAndComposants") {
                            @Override
                            public void UPDATED(LMBDocLineWithCarac line) {
                                idDocLine = line.getKeyValue();
                            }

                            @Override
                            public void ADDED(LMBDocLineWithCarac line) {
                                idDocLine = line.getKeyValue();
                            }

                            @Override
                            public void DONE_MANAGE_ASSOCIATED_ARTICLES(ArticleLinkedObject articleLink, BigDecimal multiplier, LMBDocLineWithCarac mainLine) {
                                idDocLine = mainLine.getKeyValue();
                                association = true;
                                AssociatedArticleProcess.start(getActivity(), mainLine, multiplier, articleLink, new AssociatedArticleProcess.OnPopupAssociatedArticleValidatedListener() {
                                    @Override
                                    public void onValidated() {
                                        association = false;
                                        onPostExecute(null);
                                    }


                                });
                            }

                            @Override
                            public boolean NOT_ADDED_MUST_BE_EDITED(LMBArticle article) {
                                // Returning false declines the edit route offered when the article
                                // is not added.
                                return false;
                            }
                        });
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The added-article toast appears for article and menu origins, not when existing
                // lines were edited.
                if (origin != Origin.docLine)
                    UiUtils.displayToastAddArticle(getActivity(), article);
                commande.doSaveOrUpdate();
                progressDialog.dismiss();
                // While an associated-article popup is pending, the result is deferred to the
                // later onPostExecute call.
                if (!association) {
                    setResult(RESULT_OK, new Intent().putExtra(ID_DOC_LINE, idDocLine));
                    finish();
                }
            }
        };
        task.executeOnExecutor(ThreadPoolsManager.ROVERCASH_EXECUTOR);
    }

    /**
     * Returns the entries to the menu caller under the result code it expects.
     */
    private void returnToMenuPopup() {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(OBJECTS_LIST_MENU, formatForMenu(optionsPreparationsObjects));
        setResult(RESULT_CODE_MENU, intent);
        finish();
    }

    /**
     * Expands each entry into one list slot per unit, lowering its quantity by one for each extra
     * slot: an entry of quantity 3 fills three slots and ends at quantity 1. All three slots hold
     * the same object.
     */
    private ArrayList<OptionPreparation> formatForMenu(List<OptionPreparation> list) {
        ArrayList<OptionPreparation> formattedList = new ArrayList<>();
        for (OptionPreparation option : optionsPreparationsObjects) {
            while (option.qty.compareTo(BigDecimal.ONE) > 0) {
                formattedList.add(option);
                option.qty = option.qty.subtract(BigDecimal.ONE);
            }
            formattedList.add(option);
        }
        return formattedList;
    }

    // Vrai si le nb d'article dans la liste est >= au nombre max autorisé
    private boolean qtyMaxAtteinte() {
        BigDecimal qty = BigDecimal.ZERO;

        for (OptionPreparation optionPreparation : optionsPreparationsObjects){
           qty = qty.add(optionPreparation.qty);
        }
        // The sum is truncated to an int before comparison: with a maximum of 4, quantities 2 and
        // 2 give true.
        return qty.intValue() >= nbMaxArticles;
    }


    /**
     * Set while an associated-article popup opened during save is waiting for validation.
     */
    boolean association = false;

}
