/*
 * Feeds a RecyclerView with the lines of the current document held by DocHolder and lets the user
 * reorder or swipe them away. refresh reloads the top-level line IDs from the database, resolves
 * each through the document, appends the info lines and notifies the view, while getItemCount adds
 * the document's remises on top of that list. Each row is bound by a TicketLineHolder that hands
 * drawing to a DocLineHolder and gives it access to the adapter's shared docLines and
 * selectedLines. Drag moves reorder docLines and remap selected positions, and dismisses and menu
 * actions report back through the OnDataRefresh callback.
 */
package fr.zalritia.commons.activities.panier;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.panier.doclineHolder.DocLineHolder;
import fr.zalritia.commons.activities.panier.doclineHolder.ExpandMenuHolder;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.graphics.dragRecyclerViewHelper.ItemTouchHelperAdapter;
import fr.zalritia.commons.graphics.dragRecyclerViewHelper.ItemTouchHelperViewHolder;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.document.LMBDocLine;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.utils.GetterUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TicketRecyclerListAdapter extends RecyclerView.Adapter<TicketRecyclerListAdapter.TicketLineHolder> implements ItemTouchHelperAdapter {

    /**
     * Set by each constructor call to the newest adapter; being weak, it does not keep that
     * adapter alive on its own.
     */
    public static WeakReference<TicketRecyclerListAdapter> WEAK_INSTANCE;

    private final Activity activity;
    /**
     * Row indexes of the lines the user has selected, shared by reference with the holders and
     * with the caller that passed it in, and kept in step with drag moves by notifyMove.
     */
    private List<Integer> selectedLines;

    private final OnDataRefresh onDataRefresh;
    private final RecyclerView recyclerView;//Utiliser pour le scrollToPosition;

    /**
     * Rows in display order: top-level content lines first, then the document's info lines. It is
     * replaced by a new list on every refresh.
     */
    private List<LMBDocLine> docLines;
    private LMDocument document;
    /**
     * Index in docLines of the line whose ID was last passed to refresh, or -1 while no refresh
     * has matched one.
     */
    private int selectedItem = -1;

    public TicketRecyclerListAdapter(Activity activity, List<Integer> selectedLines, RecyclerView recyclerView, OnDataRefresh onTicketRecyclerViewListener){
        this.activity = activity;
        this.selectedLines = selectedLines;
        this.recyclerView = recyclerView;
        this.onDataRefresh = onTicketRecyclerViewListener;

        WEAK_INSTANCE = new WeakReference<>(this);
        docLines = new ArrayList<>();
    }

    public void refresh(){
        refresh(-1);
    }
    /**
     * selectedLineID picks which line's index becomes selectedItem; the no-argument overload
     * passes -1, so no line matches unless one has that ID.
     */
    public void refresh(long selectedLineID){
        refreshLines(selectedLineID);
        notifyDataSetChanged();
    }

    private void refreshLines(long selectedLineID){
        int counter = 0;
        // Emptied first so that, when there is no current document, the adapter is left with no
        // rows.
        docLines = new ArrayList<>();
        if((document = DocHolder.getInstance().getCurrentDoc()) == null){
            return;
        }
        // Only lines whose parent key is zero or negative are loaded, so child lines never get
        // their own row; rows keep the order the query returns.
        List<HashMap<String, Object>> rawIDsLines = QueryExecutor.rawSelect(
                "SELECT " + document.getContentKeyName() + " FROM " + document.getContentTableName() +
                        " WHERE " + document.getKeyName() + " = " + document.getKeyValue() +
                        " AND " + document.getContentParentKeyName() + " <= 0");
        long id;
        for(HashMap<String, Object> line : rawIDsLines){
            id = GetterUtil.getLong(line.get(document.getContentKeyName()));
            docLines.add(document.getDocLineByID(id));
            // counter is the index the line just received, e.g. a match on the third returned ID
            // sets selectedItem to 2.
            if(id == selectedLineID){
                selectedItem = counter;
            }
            counter++;
        }
        // Info lines go after the content lines, which is why onItemMove treats the tail of the
        // list as not draggable.
        docLines.addAll(document.getInfoLines());
    }

    @Override
    public int getItemCount() {
        // The current document is read again here, so it can change between refreshes.
        if(DocHolder.getInstance().isNull()){
            return 0;
        }
        document = DocHolder.getInstance().getCurrentDoc();
        // Remise rows are counted but not stored in docLines; e.g. 4 content lines, 1 info line
        // and 2 remises give 7 rows.
        return docLines.size() + document.getRemises().size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Log_User.logClick(Log_User.Element.PANIER_LINES_DRAG_MOVED, fromPosition, toPosition);
        // Info lines and remises sit at the end and cannot be crossed; e.g. with 7 rows, 1 info
        // line and 2 remises, only targets 0 to 3 are accepted.
        int nb_line_not_draggable = document.getInfoLines().size() +  document.getRemises().size();;
        try {
            if(toPosition < getItemCount() - nb_line_not_draggable){
                notifyMove(fromPosition, toPosition);
            }
        } catch (IndexOutOfBoundsException err){
            err.getMessage();
        }

        // Returns true whether or not the move was applied.
        return true;
    }

    @Override
    public boolean isAnimated(int fromPosition, int toPosition) {
        return true;
    }

    @Override
    public void onItemDropped(int fromPosition) {
        // Rebinds every row once the drag ends so each holder shows the position it now has in the
        // reordered list.
        notifyDataSetChanged();
    }


    @Override
    public void onDragStart(int position) {
    }

    private void notifyMove(int fromPosition, int toPosition){
        // Removing and then inserting shifts every row between the two positions by one.
        docLines.add(toPosition, docLines.remove(fromPosition));
        // Selected indexes are remapped: the dragged line takes toPosition and the line that was
        // at toPosition moves one step toward fromPosition, e.g. moving 2 to 5 with both selected
        // leaves 4 and 5 selected.
        if(selectedLines.contains(fromPosition) && selectedLines.contains(toPosition)){
            selectedLines.set(selectedLines.indexOf(fromPosition), toPosition);
            selectedLines.set(selectedLines.indexOf(toPosition), fromPosition < toPosition ? toPosition - 1 : toPosition + 1);
        } else if(selectedLines.contains(fromPosition)){
            selectedLines.set(selectedLines.indexOf(fromPosition), toPosition);
        } else if(selectedLines.contains(toPosition)){
            selectedLines.set(selectedLines.indexOf(toPosition), fromPosition);
        }
        // Animates just this move rather than rebinding all rows.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
        Log_User.logClick(Log_User.Element.PANIER_LINE_DISMISS, position);
        // Taken before removal: with more than one row the basket is refreshed, otherwise the
        // abandon screen is requested.
        final int nbItems = getItemCount();
        ExpandMenuHolder.remove(activity, document, docLines, position, new Runnable() {
            @Override
            public void run() {
                if(nbItems > 1){
                    onDataRefresh.onDataRefresh(new LMBRefreshData(Panier.REFRESH_PANIER));
                } else {
                    onDataRefresh.onDataRefresh(new LMBRefreshData(Panier.SHOW_PANIER_ABANDON));
                }
                // Replaced by a fresh list after removal, since old indexes no longer match;
                // holders read it through getSelectedLines and so see the new list.
                selectedLines = new ArrayList<>();
            }
        });
    }

    @Override
    public TicketLineHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return new TicketLineHolder(layoutInflater.inflate(R.layout.object_panier_line, parent, false));
    }

    @Override
    public void onBindViewHolder(TicketLineHolder holder, int position) {
        // Only the position and document are passed; the DocLineHolder reaches the line list
        // through the IDocLineAdapter methods below.
        holder.onBindViewHolder(position, document);
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public List<Integer> getSelectedLines() {
        return selectedLines;
    }

    public void setSelectedLines(List<Integer> selectedLines) {
        this.selectedLines = selectedLines;
    }

    /**
     * Inner class so each holder reads the adapter's current fields; it implements the callbacks
     * DocLineHolder uses to reach the list, the selection, scrolling and the per-line menu.
     */
    public class TicketLineHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder, DocLineHolder.IDocLineAdapter {

        private final DocLineHolder docLineHolder;


        private TicketLineHolder(View itemView) {
            super(itemView);
            docLineHolder = new DocLineHolder(activity, itemView, this);
        }

        private void onBindViewHolder(int position, LMDocument document){
            docLineHolder.update(position, document);
        }

        @Override
        public List<LMBDocLine> getDocLines() {
            return docLines;
        }

        @Override
        public List<Integer> getSelectedLines() {
            return selectedLines;
        }

        @Override
        public void resetSelectedLines() {
            // Empties the shared list in place, so every holder of this same reference sees it,
            // unlike the reassignments done after a removal.
            selectedLines.clear();
        }

        @Override
        public void scrollToPosition(int position) {
            recyclerView.scrollToPosition(position);
        }

        @Override
        public void onItemChanged(int position) {
            notifyItemChanged(position);
        }

        @Override
        public ExpandMenuHolder getExpandMenuHolder(LMDocument document, LMBDocLineStandard docLine){
            // Per-line menu: a return or quantity change reports the article as added or updated,
            // adding a remise forwards the line and seller, removal refreshes the basket and drops
            // the selection; offert is hidden and retour shown.
            return new ExpandMenuHolder(activity, document, docLine) {
                @Override
                protected void onEndRetour() {
                    onDataRefresh.onDataRefresh(new LMBRefreshData(Panier.ARTICLE_ADDED_OR_UPDATED, docLine.getArticle()));
                    notifyDataSetChanged();
                }

                @Override
                protected Class getClassPhoneEdit() {
                    return ActivityBridge.getInstance().getModifLineActivityClass();
                }

                @Override
                protected void onUpdateQuantity() {
                    onDataRefresh.onDataRefresh(new LMBRefreshData(Panier.ARTICLE_ADDED_OR_UPDATED, docLine.getArticle()));
                    // A quantity change reloads lines from the database, whereas onEndRetour only
                    // rebinds the rows.
                    refresh();
                }

                @Override
                protected void addRemiseLine(LMBVendeur vendeur) {
                    onDataRefresh.onDataRefresh(new LMBRefreshData(Panier.ADD_REMISE_LINE, new Object[]{docLine, vendeur}));
                }

                @Override
                protected void onEndRemoveLine() {
                    onDataRefresh.onDataRefresh(new LMBRefreshData(Panier.REFRESH_PANIER));
                    selectedLines = new ArrayList<>();
                }

                @Override
                protected boolean isDisplayOffert() {
                    return false;
                }

                @Override
                protected boolean isDisplayRetour() {
                    return true;
                }
            };
        }

    }
}
