/*
 * Shows a document's lines as a checkable list and, when validate is pressed, hands the key values
 * of the checked lines to a callback. The lines are read once from the document at construction.
 * Each row's checkbox adds or removes its line's key in selectedIds, and that same list is passed
 * to the callback. Rows are recycled through a holder stored as the view tag, so check state is
 * restored from selectedIds rather than kept in the views.
 */
package fr.zalritia.commons.composantView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectDocLinesLayout {

    private LMDocument doc;
    private final GetResponse<List<Long>> onLinesSelected;
    /**
     * Keys of checked lines in the order they were checked, without duplicates; the same list
     * instance is passed on every validate press.
     */
    private final List<Long> selectedIds = new ArrayList<>();
    private final List<LMBDocLineStandard> lines;

    /**
     * Uses the document currently held by DocHolder.
     */
    public SelectDocLinesLayout(GetResponse<List<Long>> onLinesSelected){
        this(DocHolder.getInstance().getCurrentDoc(), onLinesSelected);
    }

    public SelectDocLinesLayout(LMDocument doc, GetResponse<List<Long>> onLinesSelected){
        this.doc = doc;
        this.onLinesSelected = onLinesSelected;
         // The adapter's count and rows come from this list, so later changes to the document's
         // content are not picked up.
         lines = doc.getContentList();
    }

    public View generateView(ViewGroup container){
        View rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_select_doc_lines, container, false);
        ListView listView = rootView.findViewById(R.id.listView);
        listView.setAdapter(new LinesAdapter());
        rootView.findViewById(R.id.validate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLinesSelected.onResponse(selectedIds);
            }
        });
        return rootView;
    }

    private class LinesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return lines.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View result;
            final LMBDocLineStandard docLine = lines.get(position);
            LineHolder holder;

            // A recycled view is reused only if it carries a holder tag; otherwise a new row is
            // inflated and its holder attached.
            if(convertView == null || convertView.getTag() == null){
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                result = inflater.inflate(R.layout.line_select_docline, null, false);
                holder = new LineHolder();
                holder.txtLib = result.findViewById(R.id.line_lib);
                holder.txtQtePrice = result.findViewById(R.id.line_qte_and_price);
                holder.checkBox = result.findViewById(R.id.line_check);
                result.setTag(holder);
            } else {
                result = convertView;
                holder = (LineHolder) result.getTag();
            }

            String priceDisplay = LMBPriceDisplay.getDisplayablePriceWithDevise(DeviseHolder.convertAmtForShowing(docLine.getPuTtc()));

            holder.txtLib.setText(docLine.getLibelle());
            holder.txtQtePrice.setText(docLine.getQuantity().toPlainString() + " x " + priceDisplay);

            // The old listener is cleared first, so restoring a recycled row's state cannot add or
            // remove the key of the line it showed before.
            holder.checkBox.setOnCheckedChangeListener(null);
            // Check state comes from selectedIds, so a checked line stays checked when scrolled
            // away and back.
            holder.checkBox.setChecked(selectedIds.contains(docLine.getKeyValue()));
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        // The contains check keeps a key from being added twice.
                        if( !selectedIds.contains(docLine.getKeyValue())){
                            selectedIds.add(docLine.getKeyValue());
                        }
                    } else {
                        selectedIds.remove(docLine.getKeyValue());
                    }
                }
            });

            result.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the row flips the checkbox, which runs the listener
                    // above and updates selectedIds.
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                }
            });

            DisplayUtils.addRippleEffect(result);

            return result;
        }

        private class LineHolder {
            TextView txtLib;
            TextView txtQtePrice;
            CheckBox checkBox;
        }
    }
}
