/*
 * Shows a modal dialog that lists every article category as an indented checkbox and lets the user
 * pick at most ten of them. show() loads the categories, builds the dialog and binds
 * ElementListAdapter. Each row click adds its id to or removes it from the shared selectedIds
 * list, and keeps the header checkbox in step. The header checkbox either selects the first ten
 * top-level categories or clears the selection. The validate button hands the current list to the
 * listener. setSelectedIds must be called before show(), because show() and the rows read that
 * list.
 */
package fr.zalritia.commons.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.componants.CustomCheckbox;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PopupSelectMultiCategs {

    private final Context context;
    /**
     * Set in show() and reused by the adapter to inflate rows, so it is null until show() runs.
     */
    private LayoutInflater inflater;
    private ListView categListView;
    private final String title;
    private List<LMBCategArticle> childrenCategs;
    /**
     * The caller's list is edited in place by row clicks. The header checkbox replaces it with a
     * new list, and that new list is what the listener then receives.
     */
    private List<Long> selectedIds;
    private CustomCheckbox checkBoxSelectAll;
    private AlertDialog alertDialog = null;

    public interface onPopupValidatedListener {
        void onPopupValidated(List<Long> selectedId);
    }

    /**
     * A no-op default, so the validate button can call it without a null check when no listener
     * was set.
     */
    private onPopupValidatedListener onPopupValidated = selectedId -> {
    };

    public PopupSelectMultiCategs(Context context, String title) {
        this.context = context;
        this.title = title;
    }

    public void setOnPopupValidated(onPopupValidatedListener onPopupValidated) {
        this.onPopupValidated = onPopupValidated;
    }


    /**
     * Required before show(): a null list would fail at the first size() call. The list must also
     * be mutable, since rows add and remove ids in it.
     */
    public void setSelectedIds(List<Long> selectedIds) {
        this.selectedIds = selectedIds;
    }

    /**
     * Loads all categories sorted by ordre_general. Their "profondeur" value drives the row
     * indent.
     */
    private void getListOfCategs() {
        LMBSimpleSelect select = new LMBSimpleSelect(LMBCategArticle.class);
        select.setOrderByClause("ordre_general ASC");
        childrenCategs = UIFront.getListOf(select);
    }

    public void show() {
        inflater = (LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        LinearLayout popupView = (LinearLayout) inflater.inflate(R.layout.popup_select_multi_categs, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        alertDialog = builder.create();
        // Zero spacing so the inflated layout fills the dialog with no extra padding.
        alertDialog.setView(popupView, 0, 0, 0, 0);

        View cross = popupView.findViewById(R.id.cross);
        TextView popupTitle = popupView.findViewById(R.id.popup_title);
        checkBoxSelectAll = popupView.findViewById(R.id.checkbox_select_all);
        Button yesButton = popupView.findViewById(R.id.yes_button);

        getListOfCategs();

        if (StringUtils.isNotBlank(title)) {
            popupTitle.setText(title);
        }

        categListView = popupView.findViewById(R.id.list);
        // Past ten rows the list gets a fixed height of 500 pixels and scrolls instead of growing
        // the dialog.
        if (childrenCategs.size() > 10) {
            ViewGroup.LayoutParams params = categListView.getLayoutParams();
            params.height = 500;
            categListView.setLayoutParams(params);
        }
        // The header checkbox shows "checked" whenever at least one id is selected. Its label
        // offers the opposite action: select ten, or clear all.
        if (selectedIds.size() == 0) {
            checkBoxSelectAll.setChecked(false);
            checkBoxSelectAll.setText(context.getResources().getString(R.string.check_all_categs_number, 10));
        } else {
            checkBoxSelectAll.setChecked(true);
            checkBoxSelectAll.setText(context.getResources().getString(R.string.check_no_categs));
        }
        // Which branch runs depends on what isChecked() reports when the click reaches this
        // listener.
        checkBoxSelectAll.setOnClickListener(v -> {
            Log_User.logClick(Log_User.Element.PUPUP_SELECT_CAT, checkBoxSelectAll.getText(), checkBoxSelectAll.isChecked());
            if (checkBoxSelectAll.isChecked()) {
                checkBoxSelectAll.setChecked(true);
                checkboxSelectTenFirstCateg();
            } else {
                checkBoxSelectAll.setChecked(false);
                checkboxUnselectAllCategs();
            }
        });

        if (StringUtils.isNotBlank("")) {
            yesButton.setText("");
        }

        categListView.setAdapter(new ElementListAdapter());

        cross.setOnClickListener(v -> {
            alertDialog.dismiss();
            Log_User.logClick(Log_User.Element.PUPUP_CROSS_MULTI_CAT_SELECTION);
        });

        // The listener receives the live list, not a copy, and then the dialog closes.
        yesButton.setOnClickListener(v -> {
            Log_User.logClick(Log_User.Element.PUPUP_VALIDATE_MULTI_CAT_SELECTED);
            onPopupValidated.onPopupValidated(selectedIds);
            alertDialog.dismiss();
        });

        // With both set to false, only the cross or the validate button can close the dialog.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    private class ElementListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return childrenCategs.size();
        }

        @Override
        public Object getItem(int position) {
            return childrenCategs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the category keys, so they stay stable across rebinds.
            return childrenCategs.get(position).getKeyValue();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CategHolder holder;
            // A recycled view without a holder tag is treated like a new one and re-inflated.
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(R.layout.multi_choice_popup_line, parent, false);
                holder = new CategHolder();

                holder.box = convertView.findViewById(R.id.checkbox);
                convertView.setTag(holder);
            } else {
                holder = (CategHolder) convertView.getTag();
            }

            int indent = 30;
            // Each depth level adds 30 pixels of left padding. For example, profondeur 2 gives 60
            // and a top-level category gives 0.
            holder.box.setPadding(indent * childrenCategs.get(position).getDataAsInt("profondeur"), 0, 0, 0);

            LMBMetaModel categ = childrenCategs.get(position);
            holder.box.setText(categ.toString());
            long idCateg = categ.getKeyValue();
            // Both this contains and the later remove box the long to a Long. They therefore
            // compare ids by value and never treat the id as a list index.
            if (selectedIds.contains(idCateg)) {
                holder.box.setChecked(true);
            } else {
                holder.box.setChecked(false);
            }

            // holder is assigned in two branches, so it is not effectively final. This copy is
            // what lets the lambda capture it.
            CategHolder holder2 = holder;
            holder.box.setOnClickListener(v -> {
                Log_User.logClick(Log_User.Element.PUPUP_SELECT_CAT, categ.toString(), holder2.box.isChecked());
                long idCateg1 = idCateg;
                if (holder2.box.isChecked()) {
                    holder2.box.setChecked(true);
                    // Checking the first category switches the header to its checked "clear all"
                    // state.
                    if (selectedIds.size() == 0) {
                        checkBoxSelectAll.setChecked(true);
                        checkBoxSelectAll.setText(context.getResources().getString(R.string.check_no_categs));
                    } else if (selectedIds.size() == 10) {
                        // at most 10 categories can be selected
                        holder2.box.setCheckWithNoListener(false);
                        Toast.makeText(context, context.getResources().getString(R.string.stat_activity_max), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    selectedIds.add(idCateg1);
                } else {
                    holder2.box.setChecked(false);
                    // A size of 1 here means this removal empties the selection, so the header
                    // goes back to its unchecked "select ten" state.
                    if (selectedIds.size() == 1) {
                        checkBoxSelectAll.setChecked(false);
                        checkBoxSelectAll.setText(context.getResources().getString(R.string.check_all_categs_number, 10));
                    }
                    selectedIds.remove(idCateg1);
                }
            });
            return convertView;
        }

        private class CategHolder {
            CustomCheckbox box;
        }
    }

    /**
     * Replaces the list instead of clearing it, so the list the caller passed in keeps its
     * contents. Setting a fresh adapter redraws every row unchecked.
     */
    private void checkboxUnselectAllCategs() {
        checkBoxSelectAll.setText(context.getResources().getString(R.string.check_all_categs_number, 10));
        selectedIds = new ArrayList<>();
        categListView.setAdapter(new ElementListAdapter());
    }

    private void checkboxSelectTenFirstCateg() {
        checkBoxSelectAll.setText(context.getResources().getString(R.string.check_no_categs));
        // Only top-level categories (profondeur 0) are taken, the first ten by ordre_general. This
        // matches the ten-item cap.
        String query = "SELECT id_catalogue_categorie AS id FROM catalogue_categories WHERE profondeur = 0 ORDER BY ordre_general ASC LIMIT 10";
        List<HashMap<String, Object>> hashmapList = QueryExecutor.rawSelect(query);
        selectedIds = new ArrayList<>();
        for (HashMap<String, Object> hashmap : hashmapList) {
            // Each result row is wrapped in a JSONObject so GetterUtil can read the "id" column as
            // a Long.
            JSONObject task = new JSONObject(hashmap);
            Long idCateg = GetterUtil.getLong(task, "id");
            selectedIds.add(idCateg);
        }
        // Rebinding redraws the rows, so the checkboxes reflect the new selection.
        categListView.setAdapter(new ElementListAdapter());
    }

}
