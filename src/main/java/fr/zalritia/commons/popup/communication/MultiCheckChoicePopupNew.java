/*
 * Shows a dialog of checkable SelectableObject rows, where the selection is kept on the objects
 * themselves through setSelected rather than in a separate list. createAlertDialog inflates the
 * shared multi-choice layout, binds the adapter and buttons, and returns the dialog; the adapter
 * writes each checkbox change straight to its object. Validating hands the whole list, selected
 * and unselected items alike, to the GetResponse listener and closes the dialog. The cross only
 * closes it, so changes already written to the objects remain on them.
 */
package fr.zalritia.commons.popup.communication;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.ui.utils.UiUtils;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.SelectableObject;
import fr.zalritia.core.utils.DisplayUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MultiCheckChoicePopupNew<T extends SelectableObject> extends IPopup {

    private LayoutInflater inflater;
    private ListView choiceList;
    private String title;
    private List<T> selectables;
    public GetResponse<List<T>> listener;

    public MultiCheckChoicePopupNew(String title, List<T> selectables, GetResponse<List<T>> listener) {
        this.title = title;
        this.selectables = selectables;
        this.listener = listener;
    }

    @Override
    public AlertDialog createAlertDialog(final Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.multi_choice_check_popup, null, false);
        alertDialog = new AlertDialog.Builder(context).create();
        // Zero spacing on all four sides so the inflated layout fills the dialog's content area.
        alertDialog.setView(layout, 0, 0, 0, 0);


        View cross = layout.findViewById(R.id.cross);
        TextView titleTxt = (TextView) layout.findViewById(R.id.popup_title);
        Button button = (Button) layout.findViewById(R.id.yes_button);

        if (StringUtils.isNotBlank(title)) {
            titleTxt.setText(title);
        }
        choiceList = (ListView) layout.findViewById(R.id.list);
        SelectablesAdapter selectablesAdapter = new SelectablesAdapter();
        choiceList.setAdapter(selectablesAdapter);
        // A fixed 500-pixel height when there are more than five items, otherwise the list is
        // sized to fit its rows.
        if (selectables.size() > 5) {
            ViewGroup.LayoutParams par2 = choiceList.getLayoutParams();
            par2.height = 500;
            choiceList.setLayoutParams(par2);
        } else {
            UiUtils.setListViewHeightBasedOnChildren(choiceList);
        }

        cross.setOnClickListener(v -> alertDialog.dismiss());

        button.setOnClickListener(v -> {
            listener.onResponse(selectables);
            alertDialog.dismiss();
        });
        return alertDialog;
    }

    public class SelectablesAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return selectables.size();
        }

        @Override
        public Object getItem(int i)
        {
            return selectables.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            // Every row reports the same id, -1.
            return -1;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent)
        {
            View viewToUse = inflater.inflate(R.layout.impression_choose_type_line, parent, false);
            CheckBox checkBox = (CheckBox) viewToUse.findViewById(R.id.checkbox);

            SelectableObject selectableObject = selectables.get(i);
            TextView impressionType = (TextView) viewToUse.findViewById(R.id.impression_type_lib);
            impressionType.setText(selectableObject.getLib(context));
            // The check state is restored before the listener is attached, so restoring it does
            // not write back to the object.
            checkBox.setChecked(selectableObject.isSelected());
            checkBox.setOnCheckedChangeListener((checkedButton, isChecked) -> {
                selectableObject.setSelected(isChecked);
            });

            DisplayUtils.addRippleEffect(impressionType);

            impressionType.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Tapping the label toggles the box, and the box's listener then stores the
                    // new state on the object.
                    checkBox.setChecked(checkBox.isChecked() ? false : true);
                }
            });

            impressionType.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    // A long press makes this item the only selected one: every object is cleared,
                    // this one is set, and all rows are redrawn from the objects. Returning true
                    // consumes the long press, so the label's click handler does not also toggle
                    // it.
                    for(SelectableObject elem : selectables)
                    {
                        elem.setSelected(false);
                    }
                    selectableObject.setSelected(true);
                    notifyDataSetChanged();
                    return true;
                }
            });
            return viewToUse;
        }
    }


}
