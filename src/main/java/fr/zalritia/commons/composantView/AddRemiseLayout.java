/*
 * Builds a discount-selection panel. It inflates a layout with a search box and a RecyclerView
 * that lists discount codes and discounts already present, and it lets the user toggle and edit
 * each row. It then applies the selection to the current document on a background thread. The
 * abstract base holds the shared state (selected rows, pending removals, supervisor-unlocked rows)
 * and the apply flow. The three nested subclasses set the scope (one document line, a set of line
 * ids, or the whole document) by supplying the codes, the current discounts and the apply and
 * remove operations. generateView must run before refresh or any listener, because it creates the
 * selection list, the adapter and the list view they all use.
 */
package fr.zalritia.commons.composantView;

import android.app.Activity;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.commons.PermissionsManager;
import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.componants.InputDeviseLockable;
import fr.zalritia.commons.graphics.componants.ToggleButonRC;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.IPopup;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.process.amProcess.AMInterraction.AMPopupsManager;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.commons.utils.VenteCodeRemiseComposant;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.remise.VenteCodeRemise;
import fr.zalritia.core.process.animationMarketing.AMApplicationListener;
import fr.zalritia.core.process.animationMarketing.AMApplicationResult;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.remises.RemiseInstanceType;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply the data hooks. refreshRemises calls selectAllCodes, then
 * selectAvailablesCodesFor, then getRemises, because getRemises receives the available list and
 * the adapter constructor reads both allCodes and remises.
 */
public abstract class AddRemiseLayout {

    /**
     * A new HUD is created for each apply. It is dismissed either from the worker thread on error
     * or from the marketing-animation callback on success.
     */
    LMBSVProgressHUD progress;
    @Nullable
    private RecyclerView remiseListView;
    @Nullable
    protected SearchView searchView;
    /**
     * codeRemiseComposants is the full sorted row list. filteredCodeRemiseComposants holds the
     * last search result and starts as the same list object.
     */
    private List<VenteCodeRemiseComposant> codeRemiseComposants, filteredCodeRemiseComposants;
    /**
     * Rows that will be applied on the next addRemise. It is seeded from
     * getCurrentRemiseComposants and changed by toggles and validations, and a row shows as
     * checked when this list contains it.
     */
    private List<VenteCodeRemiseComposant> lstSelectedRemiseComposant;
    /**
     * Rows unselected since the last apply. addRemise copies and clears this list, then removes
     * each copied row from the document after applying the selection.
     */
    private List<VenteCodeRemiseComposant> codeRemisesToRemove;
    private CodeRemiseAdapter codeRemiseAdapter;
    /**
     * Codes the vendeur may use directly. Any code row whose code is missing here is shown locked
     * until a supervisor unlocks it.
     */
    private List<VenteCodeRemise> availableCodes;
    private List<Remise> remises;
    private List<VenteCodeRemise> allCodes;
    /**
     * Rows a supervisor has unlocked, so they stay unlocked when rebound. refreshRemises resets
     * this list, but refresh keeps it.
     */
    private ArrayList<VenteCodeRemiseComposant> unlockedCodeRemiseComposants;
    @NonNull
    protected LMBVendeur vendeur;
    @NonNull protected Activity activity;
    @NonNull
    protected HashMap<Long, Long> codeAndAm = new HashMap<>();
    @NonNull
    protected RemiseLayoutListener layoutListener;

    /**
     * onRemiseApplied is called on the UI thread after a successful apply. onSupperviseurlogged is
     * called when a supervisor authenticates to unlock a row.
     */
    public interface RemiseLayoutListener{
        void onRemiseApplied();
        void onSupperviseurlogged();
    }


    /**
     * Only stores its arguments; no view or data is built until generateView.
     */
    AddRemiseLayout(@NonNull Activity callingActivity, @NonNull LMBVendeur vendeur, @NonNull RemiseLayoutListener listener) {
        this.activity = callingActivity;
        this.vendeur = vendeur;
        this.layoutListener = listener;
    }

    /**
     * Returns the inflated panel. The current selection is loaded before refreshRemises because
     * building the rows looks selected instances up in it. The list view is found before
     * refreshRemises because refreshRemises sets the adapter on it.
     */
    public View generateView(@Nullable ViewGroup parent) {
        View v = activity.getLayoutInflater().inflate(R.layout.add_remise_layout, parent, false);
        searchView = v.findViewById(R.id.searchView);
        searchView.setGravity(Gravity.CENTER_VERTICAL);
        if (!CommonsCore.isTabMode()) {
            formatViewForPhone();
        }
        lstSelectedRemiseComposant = getCurrentRemiseComposants();
        remiseListView = v.findViewById(R.id.phone_remise_list);
        refreshRemises();

        // Looks up the SearchView's internal text field by its platform id name so its text and
        // hint colours can be changed.
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = searchView.findViewById(id);
        textView.setTextColor(searchView.getContext().getResources().getColor(R.color.noir));
        textView.setHintTextColor(searchView.getContext().getResources().getColor(R.color.grey_searchbar));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting and typing both run the same filter. Returning false leaves the
                // SearchView's default handling in place.
                codeRemiseAdapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                codeRemiseAdapter.getFilter().filter(newText);
                return false;
            }
        });

        // Apply button. Rows normally get their value only on validation or focus loss, so the
        // text currently typed in each bound row's input is copied into its value first.
        v.findViewById(R.id.phone_remise_apply).setOnClickListener(new PerformedClickListener(Log_User.Element.REMISES_CLICK_AJOUTER_REMISE, vendeur.getLogin()) {
            @Override
            public void performClick(View v) {
                List<VenteCodeRemiseComposant> lstCodeRemiseComposants = codeRemiseAdapter.getCodeRemiseComposants();
                for (int i = 0; i < lstCodeRemiseComposants.size(); i++) {
                    VenteCodeRemiseComposant vcrc = lstCodeRemiseComposants.get(i);
                    // Rows never bound to a view have no input, and they keep their stored value.
                    if (vcrc.getInputDevise() != null) {
                        vcrc.setValue(vcrc.getInputDevise().getValue());
                    }
                }

                addRemise();
            }
        });

        return v;
    }

    /**
     * Reaches the search text field by walking fixed child indexes of the SearchView (child 0, its
     * child 2, that child's child 1, then its child 0). The casts depend on that platform layout.
     */
    private void formatViewForPhone() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchView.getLayoutParams();
        // Converts 20 dp to pixels. The product is truncated to int, so density 1.5 gives 30 px.
        int margin = (int) (20 * activity.getResources().getDisplayMetrics().density);
        params.setMargins(margin, margin, margin, margin);
        LinearLayout va = (LinearLayout) searchView.getChildAt(0);
        LinearLayout searchLayout = (LinearLayout) ((LinearLayout) va.getChildAt(2)).getChildAt(1);
        AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchLayout.getChildAt(0);
        searchTextView.setTextSize(16f);
    }

    /**
     * Reloads every list from the subclass hooks and replaces the adapter. This also discards
     * filter results, pending removals and supervisor unlocks.
     */
    private void refreshRemises() {
        allCodes = selectAllCodes();
        availableCodes = selectAvailablesCodesFor(VendeurHolder.getCurrentVendeur());
        remises = getRemises(availableCodes);
        codeRemiseComposants = getVenteCodeRemiseComposants();
        filteredCodeRemiseComposants = codeRemiseComposants;
        unlockedCodeRemiseComposants = new ArrayList<>();
        codeRemisesToRemove = new ArrayList<>();
        // The adapter constructor hides the search box when allCodes and remises hold fewer than
        // six entries together. For example, 3 codes plus 2 discounts gives 5, so the box is
        // hidden.
        codeRemiseAdapter = new CodeRemiseAdapter();
        remiseListView.setAdapter(codeRemiseAdapter);
        remiseListView.setLayoutManager(new LinearLayoutManager(activity));
    }

    protected abstract List<Remise> getRemises(List<VenteCodeRemise> availableCodes);

    /**
     * Makes one row per code in allCodes and one per discount in remises. Each row is replaced by
     * the matching selected instance so typed values and checked state carry over, then the list
     * is sorted by label.
     */
    public ArrayList<VenteCodeRemiseComposant> getVenteCodeRemiseComposants() {
        ArrayList<VenteCodeRemiseComposant> lstRemiseComposants = new ArrayList<>();

        List<VenteCodeRemise> lstVenteCodeRemises = allCodes;

        for (VenteCodeRemise vcr : lstVenteCodeRemises) {
            VenteCodeRemiseComposant vcrc = updateComposantIfSelected(VenteCodeRemiseComposant.getComposant(activity, vcr));
            // Amount-rule codes hold their value in display currency while in the list, and
            // addRemise converts it back to calculation currency before applying.
            if (vcrc.getVenteCodeRemise().getRegle() == VenteCodeRemise.Regle.montant) {
                vcrc.setValue(DeviseHolder.convertAmtForShowing(GetterUtil.getBigDecimal(vcrc.getValue())).toPlainString());
            }
            lstRemiseComposants.add(vcrc);
        }
        for (Remise r : remises) {
            VenteCodeRemiseComposant.RemiseComposant vcrc = VenteCodeRemiseComposant.getComposant(activity, r);
            vcrc.setRemise(r);
            lstRemiseComposants.add(updateComposantIfSelected(vcrc));
        }

        // String.compareTo is case-sensitive, so labels starting with an uppercase letter sort
        // before any lowercase one.
        Collections.sort(lstRemiseComposants, new Comparator<VenteCodeRemiseComposant>() {
            @Override
            public int compare(VenteCodeRemiseComposant vcrc1, VenteCodeRemiseComposant vcrc2) {
                return vcrc1.getLib().compareTo(vcrc2.getLib());
            }
        });
        return lstRemiseComposants;
    }

     /**
      * Returns the first selected row for which isSameAs holds, otherwise the candidate itself.
      * The row list and the selection list then share that object, which the contains checks in
      * binding and toggling rely on.
      */
     public VenteCodeRemiseComposant updateComposantIfSelected(VenteCodeRemiseComposant vcrc) {
        VenteCodeRemiseComposant composant = vcrc;
        for (VenteCodeRemiseComposant vcrcSelect : lstSelectedRemiseComposant) {
            if (vcrc.isSameAs(vcrcSelect)) {
                composant = vcrcSelect;
                break;
            }
        }
        return composant;
    }

    protected abstract List<VenteCodeRemise> selectAvailablesCodesFor(LMBVendeur vendeur);

    /**
     * Reloads the selection from the document and rebuilds the adapter without reloading codes or
     * rebuilding rows. Checked state then comes from contains against the freshly loaded list.
     */
    public void refresh() {
        lstSelectedRemiseComposant = getCurrentRemiseComposants();
        codeRemiseAdapter = new CodeRemiseAdapter();
        remiseListView.setAdapter(codeRemiseAdapter);
        remiseListView.setLayoutManager(new LinearLayoutManager(activity));
    }

    /**
     * The base has no line and returns null. The line subclass returns its line, and the value is
     * passed to the supervisor permission request.
     */
    public LMBDocLineStandard getDocLine(){
        return null;
    }

    /**
     * Returns the discounts already on the target as new rows carrying their values, and the
     * result becomes the initial selection.
     */
    protected abstract List<VenteCodeRemiseComposant> getCurrentRemiseComposants();
    protected abstract void removeAllRemises();
    protected abstract void removeRemise(VenteCodeRemiseComposant sender);
    /**
     * Called on the worker thread for each selected row. A false result marks the apply as failed.
     */
    protected abstract boolean applyRemise(VenteCodeRemiseComposant sender);
    protected abstract List<VenteCodeRemise> selectAllCodes();

    /**
     * Called when a row is validated by Enter/Done or a spinner pick. It stores the value, adds
     * the row to the selection if absent and cancels any pending removal. It applies immediately
     * when forceAddingRemise is true, and every caller in this class passes true.
     */
    VenteCodeRemiseComposant.VenteCodeEditionListener venteCodeEditionListener = new VenteCodeRemiseComposant.VenteCodeEditionListener() {
        @Override
        public void onValidated(VenteCodeRemiseComposant sender, String value, boolean forceAddingRemise) {
            sender.setValue(value);
            if(!lstSelectedRemiseComposant.contains(sender)){
                lstSelectedRemiseComposant.add(sender);
            }

            codeRemisesToRemove.remove(sender);

            if(forceAddingRemise) {
                addRemise();
            }
        }
    };

    /**
     * Moves a row between the selection and the removal list. The click handler computes
     * isSelected from !contains, so the add never duplicates an entry.
     */
    private void onVenteCodeSelected(VenteCodeRemiseComposant remiseComposant, boolean isSelected) {
        if (!isSelected) {
            lstSelectedRemiseComposant.remove(remiseComposant);
            codeRemisesToRemove.add(remiseComposant);
        } else {
            lstSelectedRemiseComposant.add(remiseComposant);
            codeRemisesToRemove.remove(remiseComposant);
        }
    }

    /**
     * Runs the apply: shows the HUD, takes a copy of the pending removals, applies every selected
     * row on a worker thread, removes the copied rows, then reports an error toast or goes through
     * the marketing check.
     */
    private void addRemise() {
        progress = new LMBSVProgressHUD(activity);
        progress.showInView();
        // The copy and the clear happen on the calling thread, so toggles made while the worker
        // runs go into the emptied list and wait for the next apply.
        final List<VenteCodeRemiseComposant> removalsSnapshot = new ArrayList<>(codeRemisesToRemove);
        codeRemisesToRemove.clear();
        // Document updates run off the UI thread, and toasts and listener calls are posted back
        // with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean error = false;

                // The selection is always assigned from getCurrentRemiseComposants, so this branch
                // runs only if a subclass returns null there.
                if (lstSelectedRemiseComposant == null) {
                    removeAllRemises();
                } else {
                    // Iterates a copy so toggles on the UI thread cannot change the list during
                    // the loop.
                    for (VenteCodeRemiseComposant sender : new ArrayList<VenteCodeRemiseComposant>(lstSelectedRemiseComposant)) {
                        // Amount codes hold their value in display currency (see
                        // getVenteCodeRemiseComposants). It is converted back for calculation
                        // here, and the displayed value is restored once the apply is done.
                        String shownValue = sender.getValue();
                        if(sender.getVenteCodeRemise() != null && sender.getVenteCodeRemise().getRegle() == VenteCodeRemise.Regle.montant){
                            sender.setValue(DeviseHolder.convertAmtForCalcul(GetterUtil.getBigDecimal(sender.getValue())).toPlainString());
                        }

                        // A failed check or apply sets the flag but does not stop the loop. For
                        // example, with three selected rows where the second fails checkValue,
                        // rows one and three are applied, the toast is shown and onRemiseApplied
                        // is not called.
                        if (sender.checkValue() && applyRemise(sender)) {
                        } else {
                            error = true;
                        }
                        sender.setValue(shownValue);
                    }

                    // The keyboard is hidden only when every selected row was applied.
                    if (!error) KeyboardUtils.hideKeyboard(activity);
                }

                // Removals run after the applies even when an error occurred.
                for (VenteCodeRemiseComposant sender : removalsSnapshot) {
                    removeRemise(sender);
                }

                // On error the listener is never notified, so the panel stays open with the toast.
                if (error) {
                    progress.dismiss();

                    activity.runOnUiThread(() -> Toast.makeText(activity, CommonsCore.getResourceString(activity, R.string.selection_incorrecte), Toast.LENGTH_LONG).show());
                } else {
                    // On success, automatic marketing animations for the coupon-entry trigger are
                    // checked. The callback dismisses the HUD and, on the UI thread, notifies the
                    // listener either directly or once the popup manager has finished.
                    CheckAnimationMarketingAuto.getInstance().checkAMs(AnimationMarketing.Declencheur.saisie_coupon, "ScanTicketView onBarcodeScanned", new AMApplicationListener(13L) {
                        @Override
                        public void onDone(final AMApplicationResult result) {
                            progress.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (result.somethingToPop) {
                                        AMPopupsManager popupsManager = new AMPopupsManager(new Runnable() {
                                            @Override
                                            public void run() {
                                                layoutListener.onRemiseApplied();
                                            }
                                        });
                                        popupsManager.start(activity);
                                    } else {
                                        layoutListener.onRemiseApplied();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * Edits the discounts of a single document line. The constructor needs a current document,
     * because it reads the line's code locks from it.
     */
    public static class AddRemiseLineLayout extends AddRemiseLayout {

        private final LMBDocLineStandard docLine;

        public AddRemiseLineLayout(@NonNull Activity activity, @NonNull LMBVendeur vendeur, @NonNull RemiseLayoutListener listener, @NonNull LMBDocLineStandard docLine) {
            super(activity, vendeur, listener);
            this.docLine = docLine;
            // Fills codeAndAm for this line, so codes blocked by a marketing animation are shown
            // locked in red.
            codeAndAm = VenteCodeRemise.getCodesLockByAm(DocHolder.getInstance().getCurrentDoc(), docLine.getKeyValue());
        }

        public LMBDocLineStandard getDocLine() {
            return docLine;
        }

        /**
         * Turns the line's unitaire discounts into rows. Manual discounts become code rows, and
         * manual ones without a code are skipped. Any other discount becomes a RemiseComposant row
         * carrying the discount object.
         */
        protected List<VenteCodeRemiseComposant> getCurrentRemiseComposants() {
            List<VenteCodeRemiseComposant> lstRemiseComposants = new ArrayList<>();
            List<Remise> lstRemises = docLine.getRemises(RemiseInstanceType.unitaire);
            for (Remise remise : lstRemises) {
                if (remise instanceof Remise.RemiseManuelle) {
                    VenteCodeRemise vcr = ((Remise.RemiseManuelle) remise).getVenteCodeRemise();
                    if (vcr != null) {
                        VenteCodeRemiseComposant vcrc = VenteCodeRemiseComposant.getComposant(activity, vcr);
                        vcrc.setValue(GetterUtil.getString(remise.getValue()));
                        lstRemiseComposants.add(vcrc);
                    }
                } else {
                    VenteCodeRemiseComposant.RemiseComposant vcrc = VenteCodeRemiseComposant.getComposant(activity, remise);
                    vcrc.setRemise(remise);
                    vcrc.setValue(GetterUtil.getString(remise.getValue()));
                    lstRemiseComposants.add(vcrc);
                }
            }

            return lstRemiseComposants;
        }


        @Override
        protected List<VenteCodeRemise> selectAllCodes() {
            // The global layout passes true here instead.
            return VenteCodeRemise.getAll(false);
        }

        @Override
        protected List<VenteCodeRemise> selectAvailablesCodesFor(LMBVendeur vendeur) {
            return vendeur.getRemiseAvailable(docLine);
        }

        /**
         * Shows the line's unitaire and ligne discounts as extra rows, except those whose code is
         * in availableCodes and all promo discounts. For example, discounts with codes A and B
         * plus promo P, with only A available, leave just B.
         */
        @Override
        protected List<Remise> getRemises(List<VenteCodeRemise> availableCodes) {
            List<Remise> remises = docLine.getRemises(RemiseInstanceType.unitaire, RemiseInstanceType.ligne);

            Iterator<Remise> iterator = remises.iterator();
            while (iterator.hasNext()) {
                Remise remise = iterator.next();
                boolean toRemove = false;
                for (VenteCodeRemise vcr : availableCodes) {
                    if (remise.getCodeRemise().equals(vcr.getCodeRemise())) {
                        toRemove = true;
                        break;
                    }
                }
                if (toRemove) iterator.remove();
            }
            remises.removeIf(remise -> remise instanceof Remise.RemisePromo);
            return remises;
        }

        /**
         * Drops the line's code-origin unitaire discounts and reprices. It does nothing without a
         * current document.
         */
        @Override
        protected void removeAllRemises() {
            if (!DocHolder.getInstance().isNull()) {
                docLine.removeRemise(RemiseInstanceType.unitaire, Remise.Origine.CODE_REMISE);
                DocHolder.getInstance().getCurrentDoc().updatePrices();
            }
        }

        /**
         * Code rows are removed by building an equal manual discount from the code and value.
         * RemiseComposant rows are removed by passing the discount object they carry. Prices are
         * recomputed after each removal.
         */
        @Override
        protected void removeRemise(VenteCodeRemiseComposant sender) {
            if (!DocHolder.getInstance().isNull() && !(sender instanceof VenteCodeRemiseComposant.RemiseComposant)) {
                BigDecimal value;
                try {
                    // Any parse failure, including a null value, is logged and the removal uses
                    // zero.
                    value = new BigDecimal(sender.getValue());
                } catch (Exception e) {
                    Log_Dev.remise.e(getClass(), "removeRemise", "Erreur sur l'application de la remise " + sender.getLib() + " pour valeur " + sender.getValue() + " : "+e.getMessage());
                    value = BigDecimal.ZERO;
                }

                docLine.removeRemise(RemiseInstanceType.unitaire, new Remise.RemiseManuelle(sender.getVenteCodeRemise(), value));
                DocHolder.getInstance().getCurrentDoc().updatePrices();
            } else if (!DocHolder.getInstance().isNull()) {
                docLine.removeRemise(RemiseInstanceType.unitaire, ((VenteCodeRemiseComposant.RemiseComposant) sender).getRemise());
                DocHolder.getInstance().getCurrentDoc().updatePrices();
            }
        }


        /**
         * Updates the line through the document with either a manual discount built from the code
         * and value or the carried discount, then saves. It always returns true, so only
         * checkValue can mark this apply as failed.
         */
        @Override
        protected boolean applyRemise(VenteCodeRemiseComposant sender) {
            BigDecimal bigDecimal = GetterUtil.getBigDecimal(sender.getValue());
            if (!DocHolder.getInstance().isNull() && !(sender instanceof VenteCodeRemiseComposant.RemiseComposant)) {
                VenteCodeRemise venteCodeRemise = sender.getVenteCodeRemise();
                DocHolder.getInstance().getCurrentDoc().updatePromOf(docLine, new Remise.RemiseManuelle(venteCodeRemise, bigDecimal));
            } else if (!DocHolder.getInstance().isNull()) {
                DocHolder.getInstance().getCurrentDoc().updatePromOf(docLine, ((VenteCodeRemiseComposant.RemiseComposant) sender).getRemise());
            }
            DocHolder.getInstance().doSaveOrUpdate();
            return true;
        }
    }

    /**
     * Applies the same code operations to every line id in the list. Only code rows are offered
     * here, because getRemises returns an empty list.
     */
    public static class AddRemiseOnLines extends AddRemiseLayout {

        private final List<Long> lineIds;
        /**
         * Uses the vendeur currently held by VendeurHolder.
         */
        public AddRemiseOnLines(@NonNull Activity activity, List<Long> lineIds, @NonNull RemiseLayoutListener listener) {
            this(activity, lineIds, VendeurHolder.getCurrentVendeur(), listener);
        }

        public AddRemiseOnLines(@NonNull Activity activity, List<Long> lineIds, @NonNull LMBVendeur vendeur, @NonNull RemiseLayoutListener listener) {
            super(activity, vendeur, listener);
            this.lineIds = lineIds;
        }

        @Override
        protected List<VenteCodeRemiseComposant> getCurrentRemiseComposants() {
            List<VenteCodeRemiseComposant> lstRemiseComposants = new ArrayList<>();
            // The selection is pre-filled only for exactly one line. With several ids, the list
            // starts empty.
            if(lineIds.size() == 1) {
                LMBDocLineStandard docLine = DocHolder.getInstance().getCurrentDoc().getDocLineByID(lineIds.get(0));
                List<Remise> lstRemises = docLine.getRemises(RemiseInstanceType.unitaire);
                for (Remise remise : lstRemises) {
                    if (remise instanceof Remise.RemiseManuelle) {
                        VenteCodeRemise vcr = ((Remise.RemiseManuelle) remise).getVenteCodeRemise();
                        if (vcr != null) {
                            VenteCodeRemiseComposant vcrc = VenteCodeRemiseComposant.getComposant(activity, vcr);
                            vcrc.setValue(GetterUtil.getString(remise.getValue()));
                            lstRemiseComposants.add(vcrc);
                        }
                    } else {
                        VenteCodeRemiseComposant.RemiseComposant vcrc = VenteCodeRemiseComposant.getComposant(activity, remise);
                        vcrc.setRemise(remise);
                        vcrc.setValue(GetterUtil.getString(remise.getValue()));
                        lstRemiseComposants.add(vcrc);
                    }
                }
            }
            return lstRemiseComposants;
        }

        @Override
        protected List<VenteCodeRemise> selectAvailablesCodesFor(LMBVendeur vendeur) {
            return vendeur.getRemiseAvailable(lineIds);
        }

        @Override
        protected List<VenteCodeRemise> selectAllCodes() {
            return VenteCodeRemise.getAll(false);
        }

        @Override
        protected List<Remise> getRemises(List<VenteCodeRemise> availableCodes) {
            return new ArrayList<>();
        }

        /**
         * No-op in this layout.
         */
        @Override
        protected void removeAllRemises() {

        }

        /**
         * Repeats the line removal for each id and recomputes prices after each one, so n lines
         * lead to n updatePrices calls.
         */
        @Override
        protected void removeRemise(VenteCodeRemiseComposant sender) {
            for(long lineId : lineIds) {
                LMBDocLineStandard docLineById = DocHolder.getInstance().getCurrentDoc().getDocLineByID(lineId);
                if (!DocHolder.getInstance().isNull() && !(sender instanceof VenteCodeRemiseComposant.RemiseComposant)) {
                    BigDecimal value;
                    try {
                        value = new BigDecimal(sender.getValue());
                    } catch (Exception e) {
                        Log_Dev.remise.e(getClass(), "removeRemise", "Erreur sur l'application de la remise " + sender.getLib() + " pour valeur " + sender.getValue() + " : "+e.getMessage());
                        value = BigDecimal.ZERO;
                    }
                    docLineById.removeRemise(RemiseInstanceType.unitaire, new Remise.RemiseManuelle(sender.getVenteCodeRemise(), value));
                    DocHolder.getInstance().getCurrentDoc().updatePrices();
                } else if (!DocHolder.getInstance().isNull()) {
                    docLineById.removeRemise(RemiseInstanceType.unitaire, ((VenteCodeRemiseComposant.RemiseComposant) sender).getRemise());
                    DocHolder.getInstance().getCurrentDoc().updatePrices();
                }
            }

        }

        /**
         * Updates each line in turn, saves the document once after the loop, and always returns
         * true.
         */
        @Override
        protected boolean applyRemise(VenteCodeRemiseComposant sender) {
            for(long lineId : lineIds) {
                LMBDocLineStandard docLineById = DocHolder.getInstance().getCurrentDoc().getDocLineByID(lineId);
                BigDecimal bigDecimal = GetterUtil.getBigDecimal(sender.getValue());
                if (!DocHolder.getInstance().isNull() && !(sender instanceof VenteCodeRemiseComposant.RemiseComposant)) {
                    VenteCodeRemise venteCodeRemise = sender.getVenteCodeRemise();
                    DocHolder.getInstance().getCurrentDoc().updatePromOf(docLineById, new Remise.RemiseManuelle(venteCodeRemise, bigDecimal));
                } else if (!DocHolder.getInstance().isNull()) {
                    DocHolder.getInstance().getCurrentDoc().updatePromOf(docLineById, ((VenteCodeRemiseComposant.RemiseComposant) sender).getRemise());
                }
            }
            DocHolder.getInstance().doSaveOrUpdate();
            return true;
        }
    }

    /**
     * Works on document-level discounts: all codes come from getAll(true), and the vendeur's
     * global codes are the available ones.
     */
    public static class AddRemiseGlobaleLayout extends AddRemiseLayout {
        public AddRemiseGlobaleLayout(@NonNull Activity activity, @NonNull LMBVendeur vendeur, @NonNull RemiseLayoutListener listener) {
            super(activity, vendeur, listener);
        }

        /**
         * Only code-origin manual discounts that have a code become rows. The list is empty when
         * no document is held.
         */
        @Override
        protected List<VenteCodeRemiseComposant> getCurrentRemiseComposants() {
            List<VenteCodeRemiseComposant> lstRemiseComposants = new ArrayList<>();
            List<Remise> lstRemises = DocHolder.getInstance().isNull() ? new ArrayList<>() : DocHolder.getInstance().getCurrentDoc().getRemises(Remise.Origine.CODE_REMISE);
            for (Remise remise : lstRemises) {
                if (remise instanceof Remise.RemiseManuelle) {
                    VenteCodeRemise vcr = ((Remise.RemiseManuelle) remise).getVenteCodeRemise();
                    if (vcr != null) {
                        VenteCodeRemiseComposant vcrc = VenteCodeRemiseComposant.getComposant(activity, vcr);
                        vcrc.setValue(GetterUtil.getString(remise.getValue()));
                        lstRemiseComposants.add(vcrc);
                    }
                }
            }

            return lstRemiseComposants;
        }

        @Override
        protected List<VenteCodeRemise> selectAvailablesCodesFor(LMBVendeur vendeur) {
            return vendeur.getRemisesGlobalesAvailable();
        }

        @Override
        protected List<VenteCodeRemise> selectAllCodes() {
            return VenteCodeRemise.getAll(true);
        }

        @Override
        protected List<Remise> getRemises(List<VenteCodeRemise> availableCodes) {
            return new ArrayList<>();
        }

        /**
         * Removes every code-origin discount from the document and reprices.
         */
        @Override
        protected void removeAllRemises() {
            if (!DocHolder.getInstance().isNull() && DocHolder.getInstance().getCurrentDoc() != null) {
                DocHolder.getInstance().getCurrentDoc().removeRemise(Remise.Origine.CODE_REMISE);
                DocHolder.getInstance().getCurrentDoc().updatePrices();
            }
        }

        /**
         * Every row is treated as a code row here: a manual discount is rebuilt from the code and
         * value, and the matching one is removed from the document.
         */
        @Override
        protected void removeRemise(VenteCodeRemiseComposant sender) {
            if (!DocHolder.getInstance().isNull()) {
                BigDecimal value = null;
                try {
                    value = new BigDecimal(sender.getValue());
                } catch (NumberFormatException e) {
                    // valeur invalide : la remise est retirée avec une valeur nulle
                }
                if (DocHolder.getInstance().getCurrentDoc() != null) {
                    DocHolder.getInstance().getCurrentDoc().removeRemise(new Remise.RemiseManuelle(sender.getVenteCodeRemise(), value));
                    DocHolder.getInstance().getCurrentDoc().updatePrices();
                }
            }
        }

        /**
         * Reads the value as a float through GetterUtil, adds the global discount and saves. It
         * always returns true.
         */
        @Override
        protected boolean applyRemise(VenteCodeRemiseComposant sender) {
            LMDocument currentDoc = DocHolder.getInstance().getNonNullCurrentDoc();
            currentDoc.addRemiseGlobale(sender.getVenteCodeRemise(), GetterUtil.getFloat(sender.getValue()));
            currentDoc.doSaveOrUpdate();
            return true;
        }
    }


    /**
     * Inner adapter that reads the outer row lists directly. It shows either the full list or the
     * filter result depending on isFilter, and it builds a fresh input view on every bind.
     */
    private class CodeRemiseAdapter extends RecyclerView.Adapter<ViewHolder> implements Filterable {

        /**
         * Below this total of codes plus discounts, the search box is hidden.
         */
        private static final int MIN_REMISES_FOR_SEARCH = 6;

        /**
         * The permissions requested from a supervisor when a locked row is clicked.
         */
        private final ArrayList<LMBPermission> permissions;
        /**
         * Set by performFiltering, it picks which list getItemCount and getItem read.
         */
        private boolean isFilter = false;

        CodeRemiseAdapter() {
            permissions = new ArrayList<>();
            permissions.add(LMBPermission.getPermissionByName("perm_intervenir_superviseur"));
            permissions.add(LMBPermission.getPermissionByName("perm_remiser_ligne"));
            if (allCodes.size() + remises.size() < MIN_REMISES_FOR_SEARCH) {
                searchView.setVisibility(View.GONE);
            }
        }

        /**
         * Returns the full list, not the filtered one, so the apply button syncs every row.
         */
        List<VenteCodeRemiseComposant> getCodeRemiseComposants() {
            return codeRemiseComposants;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout = CommonsCore.isTabMode() ? R.layout.add_remise_layout_line : R.layout.p_add_remise_layout_line;
            return new ViewHolder(activity.getLayoutInflater().inflate(layout, parent, false));
        }

        /**
         * A recycled row's old input is dropped and a new one is attached. The input is stored on
         * the row so the apply button can read it later. The toggle is reset without animation
         * only when its state differs from the selection.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            final VenteCodeRemiseComposant remiseComposant = getItem(position);
            final InputDeviseLockable inputDevise = bindInputDevise(remiseComposant);
            remiseComposant.setInputDevise(inputDevise);
            remiseComposant.setSpecificDetails();

            holder.container.removeAllViews();
            holder.container.addView(inputDevise);

            boolean isChecked = lstSelectedRemiseComposant.contains(remiseComposant);
            if(holder.toggleButton.isToggle() != isChecked){
                holder.toggleButton.setToggleWithoutAnimation(isChecked);
            }

            // With a code "X1" and label "Promo", the label shows "X1 - Promo". With a null or
            // empty code, only the label is shown.
            String codeRemise = remiseComposant.getCodeRemise();
            if(codeRemise == null || codeRemise.equals("")) {
                holder.libTv.setText(remiseComposant.getLib());
            } else {
                holder.libTv.setText(remiseComposant.getCodeRemise() + " - " + remiseComposant.getLib());
            }
            holder.infoTv.setText(remiseComposant.getInfos());


            manageViewClickListener(remiseComposant, inputDevise, holder);
        }

        /**
         * List-type codes get a spinner filled with the code's values, and all other rows get a
         * numeric input. The hint shows the row's current value.
         */
        private InputDeviseLockable bindInputDevise(VenteCodeRemiseComposant remiseComposant) {
            final InputDeviseLockable inputDevise;
            if (remiseComposant instanceof VenteCodeRemiseComposant.VenteCodeRemiseListe) {
                inputDevise = new InputDeviseLockable.SpinnerInputDeviseLockable(activity, null);
                ((InputDeviseLockable.SpinnerInputDeviseLockable) inputDevise).init(remiseComposant.getVenteCodeRemise().getValues());
            } else {
                inputDevise = new InputDeviseLockable.NumberInputDeviseLockable(activity, null);
            }
            inputDevise.setHint(String.valueOf(remiseComposant.getValue()));
            inputDevise.setDevise(remiseComposant.getDevise());
            inputDevise.setFilters(new InputFilter[]{new InputDeviseLockable.DecimalDigitsInputFilter(10)});
            // The state fields below are kept per input. The event field it uses belongs to the
            // adapter and is shared by every row.
            inputDevise.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                long downTime;
                boolean isValidating = false;

                long lastCall = 0;
                String lastText = "";
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // lastCall is refreshed by every call that passes the filters below, even
                    // rejected ones. The guard therefore clears only after 500 ms with no such
                    // call. For example: validate at 0 ms, a press at 300 ms is rejected and sets
                    // lastCall to 300, and a press at 900 ms clears the guard and is accepted.
                    if(isValidating && (System.currentTimeMillis() - lastCall) > 500){
                        isValidating = false;
                    }

                    // Ignore un appui déjà traité (même downTime)
                    CodeRemiseAdapter.this.event = event;
                    // downTime is recorded only on validation, so the down and up events of the
                    // press that validated are both ignored after the first. Events other than
                    // down or up are ignored too.
                    if (CodeRemiseAdapter.this.event != null) {
                        boolean isTheSamePress = downTime == CodeRemiseAdapter.this.event.getDownTime();
                        if ((CodeRemiseAdapter.this.event.getAction() != KeyEvent.ACTION_DOWN && CodeRemiseAdapter.this.event.getAction() != KeyEvent.ACTION_UP) || isTheSamePress) {
                            return false;
                        }
                    }

                    // Ignore les appels trop rapprochés avec le même texte
                    String value = inputDevise.getValue();
                    long currentTime = System.currentTimeMillis();
                    // A repeat with unchanged text within 100 ms is consumed without validating.
                    if (value.equals(lastText) && (currentTime - lastCall) < 100) {
                        return true;
                    }

                    CodeRemiseAdapter.this.event = null;
                    lastCall = currentTime;
                    lastText = value;


                    // Validates on IME Done or an Enter or numpad Enter key and applies at once.
                    // Any other action returns false so the default handling runs.
                    if (!isValidating  && (actionId == EditorInfo.IME_ACTION_DONE || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER)))){
                        isValidating = true;
                        venteCodeEditionListener.onValidated(remiseComposant, inputDevise.getValue(), true);
                        if(event != null && (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP)) {
                            downTime = event.getDownTime();
                        }
                    } else {
                        return false;
                    }
                    return true;
                }
            });

            // Losing focus logs the text and stores it as the row's value. Gaining focus logs a
            // click.
            inputDevise.setOnFocusChangeListener((view, b) -> {
                if(!b) {
                    Log_User.logSaisie(Log_User.Element.REMISES_SAISIE_VALEUR_CODE_REMISE, inputDevise.getValue());
                    remiseComposant.setValue(inputDevise.getValue());
                } else {
                    Log_User.logClick(Log_User.Element.REMISES_SAISIE_VALEUR_CODE_REMISE, remiseComposant.getCodeRemise() + " " + remiseComposant.getLib());
                }
            });

            // The first selection callback only clears the flag. Each later pick validates and
            // applies the chosen value.
            inputDevise.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if(!inputDevise.isFirstTimeItemSelected()) {
                        venteCodeEditionListener.onValidated(remiseComposant, inputDevise.getValue(), true);
                    } else {
                        inputDevise.setFirstTimeItemSelected(false);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            return inputDevise;
        }



        /**
         * Shared by every row's editor listener and cleared after each accepted call.
         */
        private KeyEvent event;
        /**
         * Chooses the row's click behaviour. A row blocked by a marketing animation is red and
         * shows which animation blocks it. A row whose code is unavailable and not yet unlocked
         * asks for a supervisor. All other rows toggle normally.
         */
        private void manageViewClickListener(final VenteCodeRemiseComposant remiseComposant, final InputDeviseLockable inputDevise, final ViewHolder holder) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log_User.logClick(Log_User.Element.REMISES_CLICK_CODE_REMISE, remiseComposant.getLib(), !holder.toggleButton.isToggle(), inputDevise.getValue());
                    // The new state comes from the selection list rather than the button.
                    boolean isToggle = !lstSelectedRemiseComposant.contains(remiseComposant);
                    holder.toggleButton.setToggle(isToggle);
                    onVenteCodeSelected(remiseComposant, isToggle);
                }
            };

            if(remiseComposant.getVenteCodeRemise() != null && codeAndAm.containsKey(remiseComposant.getVenteCodeRemise().getKeyValue())){
                lock(holder.itemView, holder.toggleButton, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the blocking animation's label from the database by the id stored
                        // in codeAndAm.
                        String lib = QueryExecutor.rawSelectValue("SELECT lib FROM animations_marketing WHERE id_am = " + codeAndAm.get(remiseComposant.getVenteCodeRemise().getKeyValue()));
                        IPopup.create(activity.getString(R.string.remise_bloque_par_am, lib), activity.getString(R.string.remise_indispo)).show(activity);
                    }
                });
                inputDevise.setLockColorId(ContextCompat.getColor(activity, R.color.red));
                inputDevise.lock();
            } else if (!availableCodes.contains(remiseComposant.getVenteCodeRemise()) && !unlockedCodeRemiseComposants.contains(remiseComposant)) {
                lock(holder.itemView, holder.toggleButton, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity activity = (Activity) v.getContext();

                        String key = v.getResources().getString(R.string.autorisation_utilisation_code_remise);
                        String production = remiseComposant.getCodeRemise() + " - " + remiseComposant.getLib();
                        PermissionsManager.getInstance().askSuperviseurPermissionsWithDetails(activity, permissions, key, production, getDocLine(), new PermissionsManager.OnSuperviseurLogged() {
                            @Override
                            public void onSuperviseurLogged(LMBVendeur superviseur) {
                                // A null supervisor leaves the row locked.
                                if (superviseur == null) return;
                                layoutListener.onSupperviseurlogged();
                                // The supervisor's own available codes decide the unlock. unlock
                                // receives false for fixed-value code rows.
                                if (selectAvailablesCodesFor(superviseur).contains(remiseComposant.getVenteCodeRemise())) {
                                    unlock(holder, listener);
                                    inputDevise.unlock(!(remiseComposant instanceof VenteCodeRemiseComposant.VenteCodeRemiseFixe));
                                    // Remembered so rebinding keeps the row unlocked until
                                    // refreshRemises runs.
                                    unlockedCodeRemiseComposants.add(remiseComposant);
                                } else {
                                    RCToast.makeText(v.getContext(), v.getContext().getString(R.string.superviseur_unauthorized_given_remise), Toast.LENGTH_LONG);
                                }
                            }
                        });
                    }
                });

                inputDevise.lock();
            } else {
                // The toggle, the label and the info text all share the same toggle listener.
                holder.toggleButton.getToggle().setOnClick(listener);
                holder.libTv.setOnClickListener(listener);
                holder.infoTv.setOnClickListener(listener);
            }
        }

        @Override
        public int getItemCount() {
            if(isFilter) {
                return filteredCodeRemiseComposants.size();
            } else {
                return codeRemiseComposants.size();
            }
        }

        public VenteCodeRemiseComposant getItem(int position) {
            if(isFilter) {
                return filteredCodeRemiseComposants.get(position);
            } else {
                return codeRemiseComposants.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Case-insensitive substring match on the code or the label using the default locale. For
         * example, "pro" matches the label "Promo". An empty query restores the full list and
         * clears isFilter.
         */
        private final Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String charString = constraint.toString().toLowerCase(Locale.getDefault());
                FilterResults filterResults = new FilterResults();

                if (charString.length() > 0) {
                    ArrayList<VenteCodeRemiseComposant> filterList = new ArrayList<>();
                    for (VenteCodeRemiseComposant remiseComposant : codeRemiseComposants) {
                        String codeRemise = remiseComposant.getCodeRemise();
                        if ((codeRemise != null && codeRemise.toLowerCase(Locale.getDefault()).contains(charString)) || remiseComposant.getLib().toLowerCase(Locale.getDefault()).contains(charString)) {
                            filterList.add(remiseComposant);
                        }
                    }
                    filterResults.count = filterList.size();
                    filterResults.values = filterList;


                    isFilter = true;
                } else {
                    filterResults.count = codeRemiseComposants.size();
                    filterResults.values = codeRemiseComposants;

                    isFilter = false;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // performFiltering always sets values, so this check always passes for results
                // from this filter.
                if (results.values != null) {
                    filteredCodeRemiseComposants = (List<VenteCodeRemiseComposant>) results.values;
                    notifyDataSetChanged();
                }
            }
        };

        @Override
        public Filter getFilter() {
            return filter;
        }

        /** Mise a jour la View passé en paramètre pour changer l'UI et changer le comportement du clic
         * @param itemView La view associé à une ligne du comboBox
         * @param toggleButton La view associé au toggleButton
         * @param onClickListener Le listener à notifier en cas de clic
         */
        public void lock(View itemView, ToggleButonRC toggleButton, View.OnClickListener onClickListener) {
            itemView.setOnClickListener(onClickListener);
            toggleButton.getToggle().setOnClick(onClickListener);
            toggleButton.getToggle().setOnClickListener(null);
            // The toggle is disabled while the row view keeps the lock handler, so tapping the row
            // still opens the popup or supervisor request.
            toggleButton.setEnabled(false);
        }

        /** Mise a jour la View passé en paramètre pour changer l'UI et changer le comportement du clic
         * @param viewHolder Correspondant à la ligne de la combo box
         * @param onClickListener Le listener à notifier en cas de clic
         */
        public void unlock(ViewHolder viewHolder, View.OnClickListener onClickListener) {
            // Clears the row-level lock handler, so only the label, the info text and the toggle
            // react.
            viewHolder.itemView.setOnClickListener(null);
            viewHolder.libTv.setOnClickListener(onClickListener);
            viewHolder.infoTv.setOnClickListener(onClickListener);
            viewHolder.toggleButton.getToggle().setOnClick(onClickListener);
            viewHolder.toggleButton.getToggle().setOnClickListener(null);
            viewHolder.toggleButton.setEnabled(true);
        }
    }

    /**
     * Holds a row's views. container receives the input view created on each bind.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView libTv;
        private TextView infoTv;
        private ToggleButonRC toggleButton;
        private ViewGroup container;

        public ViewHolder(View v) {
            super(v);

            libTv = v.findViewById(R.id.remise_line_lib);
            infoTv = v.findViewById(R.id.remise_line_text_info);
            toggleButton = v.findViewById(R.id.toggle_selector);
            container = v.findViewById(R.id.input_devise_lockable);
        }
    }
}
