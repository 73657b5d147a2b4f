/*
 * Shows a dialog listing Selectable elements as checkboxes and tracks the ids of the checked ones
 * in selectedIds, which the adapter rows, the select-all box and getSelectedIndexes all read.
 * Callers build it, may call setMinAndMax, displayButtonsSelectAll, setSelectedIds and the
 * listener setters, then call show. show inflates the layout, wires the select-all box, the list
 * and the buttons, and opens the dialog. Each row toggle adds or removes one id, kept within min
 * and max, and reports it to the check-change listener. Validating passes the current id list to
 * the validated listener and closes the dialog.
 */
package fr.zalritia.commons.popup.communication;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.componants.CustomCheckbox;
import fr.zalritia.commons.ui.utils.UiUtils;
import fr.zalritia.commons.utils.DialogUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.Selectable;
import fr.zalritia.core.logger.Log_User;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MultiCheckChoicePopup {

    private final String title;
    private final String buttonText;
    private final Context context;
    private ElementListAdapter adapter;
    private LayoutInflater inflater;
    protected ListView choiceList;
    protected List<Selectable> elements;
    /**
     * Ids of the checked elements; rows only test membership with contains, so the order here does
     * not change which boxes show as checked. selectAll and unselectAll replace this with a new
     * list, while row toggles change it in place.
     */
    protected List<Long> selectedIds;
    protected Dialog dialog;

    /**
     * Lower bound on how many ids may stay selected; the default -1 never equals a list size, so
     * any row can be unchecked.
     */
    private int min = -1;
    /**
     * Upper bound on selected ids; the value 10000000 is also tested to pick the select-all label
     * without a number.
     */
    private int max = 10000000;
    private boolean isDisplaySelectAll;
    private CustomCheckbox checkBoxSelectAll;

    /**
     * Defaults to a no-op so the row listener can call it without a null check.
     */
    private OnCheckChangeListener checkChangeListener = (id, selectedIds) -> {};

    private onPopupValidatedListener onPopupValidated;

    public void setOnCheckChangeListener(OnCheckChangeListener checkChangeListener) {
        this.checkChangeListener = checkChangeListener;
    }

    public void setOnPopupValidated(onPopupValidatedListener onPopupValidated) {
        this.onPopupValidated = onPopupValidated;
    }

    public MultiCheckChoicePopup(Context context, String title, String buttonText, List<Selectable> elements) {
        this.context = context;
        this.buttonText = buttonText;
        this.title = title;
        this.elements = elements;
        this.selectedIds = new ArrayList<>();
    }

    public MultiCheckChoicePopup(Context context, String title, List<Selectable> elements) {
        this(context, title, context.getString(R.string.val), elements);
    }

    public void displayButtonsSelectAll() {
        isDisplaySelectAll = true;
    }

    public void setMinAndMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Stores the given list itself, not a copy, so later row toggles add to and remove from the
     * caller's list until selectAll or unselectAll swaps in a new one. If the list view already
     * exists, its rows are redrawn from the new ids.
     */
    public void setSelectedIds(List<Long> selectedIds){
        this.selectedIds = selectedIds;
        if(choiceList != null){
            ((BaseAdapter) choiceList.getAdapter()).notifyDataSetChanged();
        }
    }

    public void show() {
        // When the inflater service is unavailable, the method returns without building or showing
        // anything.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.multi_choice_check_popup, null, false);
            View cross = layout.findViewById(R.id.cross);
            TextView titleTxt = (TextView) layout.findViewById(R.id.popup_title);
            Button button = (Button) layout.findViewById(R.id.yes_button);
            checkBoxSelectAll = (CustomCheckbox) layout.findViewById(R.id.checkbox_select_all);

            if (StringUtils.isNotBlank(title)) {
                titleTxt.setText(title);
            }
            if (StringUtils.isNotBlank(buttonText)) {
                button.setText(buttonText);
            }

            if(isDisplaySelectAll) {
                checkBoxSelectAll.setVisibility(View.VISIBLE);
            }

            // The box starts unchecked when no more than min ids are selected (none when min is
            // below one); otherwise it starts checked, with the check_no_categs label.
            if(selectedIds.size() <= Math.max(min, 0)){
                checkBoxSelectAll.setChecked(false);
                if(max == 10000000){
                    checkBoxSelectAll.setText(context.getResources().getString(R.string.check_all_categs));
                }
                else {
                    checkBoxSelectAll.setText(context.getResources().getString(R.string.check_all_categs_number, max));
                }
            }
            else {
                checkBoxSelectAll.setChecked(true);
                checkBoxSelectAll.setText(context.getResources().getString(R.string.check_no_categs));
            }
            // Branches on the box's state as read when the click is handled: the checked branch
            // fills the selection up to max, the unchecked branch cuts it back to min.
            checkBoxSelectAll.setOnClickListener(v -> {
                Log_User.logClick(Log_User.Element.PUPUP_SELECT_CHOICE, checkBoxSelectAll.getText(), checkBoxSelectAll.isChecked());
                if (checkBoxSelectAll.isChecked()) {
                    checkBoxSelectAll.setChecked(true);
                    selectAll();
                } else {
                    checkBoxSelectAll.setChecked(false);
                    unselectAll();
                }
            });


            choiceList = (ListView) layout.findViewById(R.id.list);
            adapter = new ElementListAdapter();
            choiceList.setAdapter(adapter);

            // With more than five elements the list gets a fixed height of 500 pixels and scrolls;
            // with five or fewer it is sized to fit its rows.
            if (elements.size() > 5) {
                ViewGroup.LayoutParams par2 = choiceList.getLayoutParams();
                par2.height = 500;
                choiceList.setLayoutParams(par2);
            } else {
                UiUtils.setListViewHeightBasedOnChildren(choiceList);
            }

            cross.setOnClickListener(v -> {
                dialog.dismiss();
                Log_User.logClick(Log_User.Element.PUPUP_CROSS_MULTI_CHECK_CHOICE_SELECTION);
            });

            button.setOnClickListener(v -> {
                Log_User.logClick(Log_User.Element.PUPUP_VALIDATE_CHOICES_SELECTED);
                // Passes the live selectedIds list, not a copy.
                onPopupValidated.onPopupValidated(selectedIds);
                dialog.dismiss();
            });
            createDialog(layout);
        }
    }

    protected void createDialog(View view) {
        dialog = DialogUtils.createAlertAndShow(context, view, false, false);
    }

    /**
     * Returns the positions in elements whose ids are selected, in element order; for elements
     * with ids 7, 3, 9 and selectedIds [9, 7] the result is [0, 2].
     */
    public List<Integer> getSelectedIndexes() {
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < elements.size(); i++) {
            long id = elements.get(i).getId();
            if (selectedIds.contains(id)) {
                idx.add(i);
            }
        }
        return idx;
    }


    /**
     * Selects the first min(size, max) elements in list order; with eight elements and max 3 only
     * the first three ids end up selected, and the label switches to check_no_categs.
     */
    private void selectAll() {
        checkBoxSelectAll.setText(context.getResources().getString(R.string.check_no_categs));
        selectedIds = new ArrayList<>();
        for (int i  = 0; i < Math.min(elements.size(), max); i ++) {
            selectedIds.add(elements.get(i).getId());
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps the first min elements selected so the lower bound still holds; with min 1 the first
     * element stays checked, and with the default min -1 the loop runs zero times and the list
     * ends empty.
     */
    private void unselectAll() {
        if(max == 10000000) {
            checkBoxSelectAll.setText(context.getResources().getString(R.string.check_all_categs));
        }
        else {
            checkBoxSelectAll.setText(context.getResources().getString(R.string.check_all_categs_number, max));
        }
        selectedIds = new ArrayList<>();
        for (int i  = 0; i < Math.min(elements.size(), min); i ++) {
            selectedIds.add(elements.get(i).getId());
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Adapter whose rows read elements for labels and selectedIds for check state; setSelectedIds,
     * selectAll and unselectAll refresh it after changing the ids.
     */
    public class ElementListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return elements.size();
        }

        @Override
        public Object getItem(int position) {
            return elements.get(position);
        }

        @Override
        public long getItemId(int position) {
            return elements.get(position).getId();
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so no check state
            // carries over from another position.
            View viewToUse = inflater.inflate(R.layout.multi_choice_popup_line, parent, false);
            CustomCheckbox box = (CustomCheckbox) viewToUse.findViewById(R.id.checkbox);

            Selectable element = elements.get(pos);
            box.setText(element.getLabel(context));
            long id = element.getId();
            // The checked state is restored before the listener is attached below, so restoring it
            // is not handled as a user toggle.
            if (selectedIds.contains(id)) {
                box.setChecked(true);
            }

            CompoundButton.OnCheckedChangeListener listener = (checkedButton, isChecked) -> {
                Log_User.logClick(Log_User.Element.PUPUP_SELECT_CAT, element.getLabel(context), box.isChecked());
                long id1 = element.getId();
                if (selectedIds.contains(id1)) {
                    // Unchecking is refused when the selection is already at min: the box is put
                    // back to checked without firing this listener again, and a toast explains
                    // why. With min 2 and ids [4, 5], unchecking 5 leaves the list unchanged.
                    if(selectedIds.size() == min){
                        box.setCheckWithNoListener(true);
                        Toast.makeText(context, CommonsCore.getResourceString(context, R.string.stat_activity_not_possible), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // id1 is a long, which cannot narrow to the int index overload, so this
                    // removes the boxed id by value.
                    selectedIds.remove(id1);
                } else {
                    // Checking is refused once max ids are selected; the box is reset to unchecked
                    // without firing this listener, a toast is shown, and the change listener is
                    // not called.
                    if(selectedIds.size() == max){
                        box.setCheckWithNoListener(false);
                        Toast.makeText(context, CommonsCore.getResourceString(context, R.string.stat_activity_max), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    selectedIds.add(id1);
                }
                checkChangeListener.onCheckChange(id1, selectedIds);
            };
            box.setOnCheckedChangeListener(listener);
            return viewToUse;
        }
    }

    public interface onPopupValidatedListener {
        void onPopupValidated(List<Long> selectedIds);
    }

    public interface OnCheckChangeListener {
        void onCheckChange(Long checkedId, List<Long> selectedIds);
    }


}
