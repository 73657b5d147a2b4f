/*
 * Backs a list of article categories shown as a tree flattened into one list. Expanding a category
 * inserts its direct children right after it, and collapsing removes every following row that is
 * deeper than it. selectedPosition marks the bold row and is shifted when rows are inserted or
 * removed before it, so it keeps pointing at the same category. Each row holder wires two click
 * listeners: the label selects and expands its category, and the arrow toggles expansion. Both
 * report to OnClickItemCategs and then redraw the list.
 */
package fr.zalritia.rovercash.tablet.ui.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.graphics.typeface.ImageViewColored;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.rovercash.R;

import java.util.List;

public class CategFilterAdapter extends BaseAdapter {

    /**
     * The list is changed in place by openExpand and closeExpand, and getCategArticleList hands
     * out this same object.
     */
    private List<LMBCategArticle> categArticleList;
    private LayoutInflater inflater;
    private Activity activity;
    /**
     * Index in categArticleList of the row drawn in bold; the row at 0 is selected at first.
     */
    private int selectedPosition = 0;
    private OnClickItemCategs onClickItemCategs;

    public CategFilterAdapter(List<LMBCategArticle> categArticleList, LayoutInflater inflater, Activity activity, OnClickItemCategs onClickItemCategs) {
        super();
        this.categArticleList = categArticleList;
        this.inflater = inflater;
        this.activity = activity;
        this.onClickItemCategs = onClickItemCategs;
    }

    @Override
    public int getCount() {
        return categArticleList.size();
    }

    @Override
    public LMBCategArticle getItem(int position) {
        return categArticleList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The category key is used as the row id.
        return categArticleList.get(position).getKeyValue();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CategHolder holder;
        LMBCategArticle categArticle = categArticleList.get(position);
        // A recycled view without a holder tag is inflated again instead of being reused.
        if (convertView == null || convertView.getTag() == null) {
            holder = new CategHolder(position, categArticle);
            convertView = inflater.inflate(R.layout.object_filtres_categs, parent, false);
            holder.imgExpandSousCateg = ((ImageViewColored) convertView.findViewById(R.id.moreOrLess));
            holder.txtLibCateg = ((TextView) convertView.findViewById(R.id.txt_categ));
            holder.pointDeclin = (ImageView) convertView.findViewById(R.id.point_declinaison);

            convertView.setTag(holder);
        } else {
            holder = (CategHolder) convertView.getTag();
            // A reused holder is pointed at the row's current category, and its position is
            // updated just below, because its listeners read both fields when a click happens.
            holder.setLmbCategArticle(categArticle);
        }
        holder.setPosition(position);
        // The same listener objects are set again on each bind, so reattaching costs nothing and
        // keeps the views bound to this holder.
        holder.initListener();

        final ImageViewColored imgExpandCateg = holder.imgExpandSousCateg;

        // The arrow is hidden for categories without children and always for the first row, which
        // openExpand never expands either.
        if (!categArticle.hasChildren(true) || position == 0) {
            imgExpandCateg.setVisibility(View.GONE);
        } else {
            imgExpandCateg.setVisibility(View.VISIBLE);
            //On affiche le sens de la flèche selon l'état d'expanse
            if (categArticle.isExpanded()) {
                imgExpandCateg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.arrow_top_slim_90));
            } else {
                imgExpandCateg.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.arrow_bot_slim_64));
            }
        }

        TextView txtLibCateg = holder.txtLibCateg;

        txtLibCateg.setText(categArticle.getLibelle(activity));
        if (position == selectedPosition) {
            txtLibCateg.setTypeface(null, Typeface.BOLD);
        } else {
            txtLibCateg.setTypeface(null, Typeface.NORMAL);
        }
        //defini la marge gauche en fonction de la profondeur
        if (categArticle.getProfondeur() != -1) {
            convertView.setPadding(categArticle.getProfondeur() * 20, 0, 0, 0);
        }

        return convertView;
    }

    private class CategHolder {
        private ImageViewColored imgExpandSousCateg;
        private TextView txtLibCateg;
        private ImageView pointDeclin;
        private int position;
        private LMBCategArticle lmbCategArticle;

        public CategHolder(int position, LMBCategArticle lmbCategArticle) {
            this.position = position;
            this.lmbCategArticle = lmbCategArticle;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setLmbCategArticle(LMBCategArticle lmbCategArticle) {
            this.lmbCategArticle = lmbCategArticle;
        }

        /**
         * The caller is told first, always with true, and the row is then expanded unless it is
         * already expanded and already selected; a selected, expanded row that is clicked again
         * stays as it is.
         */
        private PerformedClickListener onClickLib = new PerformedClickListener(2000, null) {
            @Override
            public void performClick(View v) {
                //on laisse le soin à la classe appelante de faire l'action appropriée
                onClickItemCategs.onClickNomCateg(lmbCategArticle, true);
                if (!lmbCategArticle.isExpanded()) {
                    openExpand(position, true);
                } else {
                    if (position != selectedPosition) {
                        openExpand(position, true);
                    }
                }
                notifyDataSetChanged();
            }
        };

        /**
         * Toggles the row and reports the new state, true when it has just opened.
         */
        private PerformedClickListener onClickExpand = new PerformedClickListener(2000, null) {
            @Override
            public void performClick(View v) {
                final boolean isOpen = openOrCloseExpand(position);
                onClickItemCategs.onClickExpand(lmbCategArticle, isOpen);
                notifyDataSetChanged();
            }
        };

        public void initListener() {
            txtLibCateg.setOnClickListener(onClickLib);
            imgExpandSousCateg.setOnClickListener(onClickExpand);
        }

    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public List<LMBCategArticle> getCategArticleList() {
        return categArticleList;
    }

    /**
     * Ouvre les sous-categs dans la liste.
     */
    public void openExpand(int pos, boolean sansMessagerie) {

        try {
            // With sansMessagerie the selection moves to pos first, and the old selection is
            // collapsed unless one of the two is a direct child of the other expanded category.
            if (sansMessagerie) {
                if (selectedPosition != pos) {
                    if (selectedPosition == 0) {
                        selectedPosition = pos;
                    } else if (selectedPosition < pos) {
                        LMBCategArticle parent = categArticleList.get(pos).getDirectParent();
                        if (!categArticleList.get(selectedPosition).isExpanded() || parent == null || parent.getKeyValue() != categArticleList.get(selectedPosition).getKeyValue()) {
                            int nbDel = closeExpand(selectedPosition);
                            selectedPosition = pos - nbDel;
                        } else {
                            selectedPosition = pos;
                        }
                    } else {
                        LMBCategArticle parent = categArticleList.get(selectedPosition).getDirectParent();
                        if (!categArticleList.get(pos).isExpanded() || parent == null || parent.getKeyValue() != categArticleList.get(pos).getKeyValue()) {
                            // Old selection after pos: its children sit below pos, so pos keeps
                            // its index.
                            closeExpand(selectedPosition);
                            selectedPosition = pos;
                        } else {
                            selectedPosition = pos;
                        }
                    }
                }
            }

            // When selecting, the category to expand is the row now selected, which may have
            // shifted; otherwise it is pos itself.
            int posGoodForExpanded = sansMessagerie ? selectedPosition : pos;
            if (pos != 0 && !categArticleList.get(posGoodForExpanded).isExpanded()) {
                categArticleList.get(posGoodForExpanded).setExpanded(true);
                List<LMBCategArticle> sousCategs = categArticleList.get(posGoodForExpanded).getDirectChildren();
                // Only direct children are inserted; if they land above the selected row, the
                // selection moves down by their count.
                categArticleList.addAll((posGoodForExpanded + 1), sousCategs);
                if(posGoodForExpanded < selectedPosition) {
                    selectedPosition += sousCategs.size();
                }
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, so callers get no error signal.
            e.printStackTrace();
        }
    }

    /**
     * Ferme les sous-categs dans la liste.
     */
    public int closeExpand(int pos) {
        // Returns how many rows were removed, which openExpand uses to shift the target index.
        int nbDel = 0;
        try {
            //supprime les sous categorie
            categArticleList.get(pos).setExpanded(false);
            int i = pos + 1;
            // Removal stops at the first row that is not deeper than pos; i stays the same because
            // each removal moves the next row onto it.
            while (i < categArticleList.size() && categArticleList.get(i).getProfondeur() > categArticleList.get(pos).getProfondeur()) {
                categArticleList.remove(i);
                nbDel++;
                // A removed row above the selection moves it up, so removing rows 3 to 5 with the
                // selection on row 6 leaves the selection on row 3.
                if (i < selectedPosition) {
                    selectedPosition--;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return nbDel;
    }

    public boolean openOrCloseExpand(int pos) {
        boolean isOpen;
        // Opening through this toggle passes false, so it expands pos without moving the
        // selection, which only shifts if rows are inserted above it.
        if (categArticleList.get(pos).isExpanded()) {
            isOpen = false;
            this.closeExpand(pos);
        } else {
            isOpen = true;
            this.openExpand(pos, false);
        }
        return isOpen;
    }

    /**
     * Permet de récupèrer l'index à scrollToIndex de la categ passé en paramétres provenant d'une liste différente.
     */
    public int getIndexCategInList(LMBCategArticle lmbCategArticle) {
        // Matching is done by key rather than by object, so a category taken from another list can
        // be found; with no match the result is 0, the same as a match on the first row.
        int indexExp = 0;

        for (LMBCategArticle categArticle : categArticleList) {
            if (categArticle.getKeyValue() == lmbCategArticle.getKeyValue()) {
                indexExp = categArticleList.indexOf(categArticle);
            }
        }
        return indexExp;
    }

    /**
     * Both calls come from the row listeners after a click has been handled; onClickNomCateg
     * always gets true from this adapter.
     */
    public interface OnClickItemCategs {
        void onClickExpand(LMBCategArticle lmbCategArticle, boolean isOpen);

        void onClickNomCateg(LMBCategArticle lmbCategArticle, boolean isOpen);
    }
}
