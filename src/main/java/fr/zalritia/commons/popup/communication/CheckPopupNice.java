/*
 * Shows a dialog with one labelled checkbox per added Checkable and, on validation, splits the
 * items into checked and unchecked lists for a listener. Items are added first, then IPopup.show
 * calls createAlertDialog, which builds the rows in list order. Validation reads the rows back by
 * position, so list order and row order must match.
 */
package fr.zalritia.commons.popup.communication;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.componants.CustomCheckbox;
import fr.zalritia.commons.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CheckPopupNice extends IPopup{
    public interface OnPopupValidatedListener {
        void onChoiceDone(List<Checkable> checked, List<Checkable> unCheck);
    }
    /**
     * An item's index here is its row's index in the container, which is how validation maps a
     * checkbox back to its item.
     */
    private List<Checkable> checkables = new ArrayList<>();
    private OnPopupValidatedListener onPopupValidated;
    private String message;

    public void setOnValidateListener(OnPopupValidatedListener onPopupValidated){
        this.onPopupValidated = onPopupValidated;
    }

    public CheckPopupNice(String message){
        this.message = message;
    }

    public void addCheckableItem(Checkable... checkables){
        this.checkables.addAll(Arrays.asList(checkables));
    }

    public void addCheckableItem(List<Checkable> checkables){
        this.checkables.addAll(checkables);
    }

    @Override
    public AlertDialog createAlertDialog(Context context) {
        LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.popup_check_selectable_nice, null, false);
        View cross = dialogLayout.findViewById(R.id.cross);
        // When not cancellable, the cross is hidden with GONE; otherwise a tap runs
        // onCloseListener, if set, and then dismisses.
        if(cancellable){
            cross.setContentDescription("check_popup_type_fermer");
            cross.setOnClickListener(v -> {
                if(onCloseListener != null)
                    onCloseListener.run();
                dismiss();
            });
        } else {
            cross.setVisibility(View.GONE);
        }
        TextView titleTV = dialogLayout.findViewById(R.id.popup_title);
        // A null or blank message leaves the layout's own title text in place.
        if(StringUtils.isNotBlank(this.message)){
            titleTV.setText(message);
        }

        // Shadows the field: in the lambda below, checkables is this container and this.checkables
        // is the item list.
        LinearLayout checkables = dialogLayout.findViewById(R.id.selectable_container_nice);
        for(Checkable chk : this.checkables){
            checkables.addView(addCheckableLine(context, chk));
        }

        dialogLayout.findViewById(R.id.validate).setOnClickListener(v -> {
            if(onPopupValidated != null){
                List<Checkable> checked = new ArrayList<>();
                List<Checkable> uncheck = new ArrayList<>();
                // Example: items A, B, C with only B ticked give checked [B] and uncheck [A, C]; a
                // row where no checkbox is found counts as unchecked.
                for(int i = 0; i < checkables.getChildCount(); i++){
                    CustomCheckbox cb = getCheckBoxIn(checkables.getChildAt(i));
                    if(cb != null && cb.isChecked()){
                        checked.add(this.checkables.get(i));
                    }
                    else {
                        uncheck.add(this.checkables.get(i));
                    }
                }

                onPopupValidated.onChoiceDone(checked, uncheck);
            }
            // Runs even when no listener is set, so validate always closes the dialog.
            dismiss();
        });

        // Kept in the inherited field so IPopup.dismiss can close it.
        alertDialog = DialogUtils.createAlertAndShow(context,dialogLayout, false, false);
        return alertDialog;
    }

    /**
     * Builds one full-width row holding a single checkbox, labelled and pre-ticked from the item;
     * setMargins takes pixels.
     */
    private static View addCheckableLine(Context context, Checkable chk){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,5,0,5);
        LinearLayout landscapeCBLayout = new LinearLayout(context);
        landscapeCBLayout.setOrientation(LinearLayout.HORIZONTAL);
        landscapeCBLayout.setLayoutParams(params);
        landscapeCBLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);


        CustomCheckbox checkbox = new CustomCheckbox(context);
        checkbox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        checkbox.setText(chk.getLibelle());
        checkbox.setChecked(chk.isChecked());

        // Replaces the params set above; RadioGroup.LayoutParams extends
        // LinearLayout.LayoutParams, so the row accepts it.
        checkbox.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
        landscapeCBLayout.addView(checkbox);
        return landscapeCBLayout;
    }

    /**
     * Depth-first search of v's descendants, v itself excluded, that returns the first
     * CustomCheckbox found or null.
     */
    private static CustomCheckbox getCheckBoxIn(View v){
        if(!(v instanceof ViewGroup)){
            return null;
        }
        ViewGroup vg = (ViewGroup) v;
        for(int i = 0; i < vg.getChildCount(); i++){
            View child = vg.getChildAt(i);
            if(child instanceof CustomCheckbox){
                return (CustomCheckbox) child;
            } else {
                CustomCheckbox toTry = getCheckBoxIn(child);
                if(toTry != null)
                    return toTry;
            }
        }
        return null;
    }

    /**
     * Data for one row: a label, an initial ticked state and a payload returned by get. The user's
     * choice is not written back here; it shows only in which list the item lands.
     */
    public static class Checkable {
        private String libelle;
        private boolean isChecked;
        private Object object;
        public Checkable(){};
        public Checkable(String libelle, boolean isChecked, Object object){
            this.libelle = libelle;
            this.isChecked = isChecked;
            this.object = object;
        }

        public String getLibelle(){
            return this.libelle;
        }

        public boolean isChecked(){
            return isChecked;
        }

        public Object get(){
            return object;
        }
    }
}
