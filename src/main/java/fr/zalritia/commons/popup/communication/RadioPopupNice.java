/*
 * Builds a single-choice dialog that lists Selectable items as radio rows, under a title, with an
 * option button and a validate button. Items are collected before createAlertDialog through
 * setSelectableItems, setList or addSelectableItem. createAlertDialog turns each item into a row
 * with addSelectableLine, and the check listener stores the row's position in idx so that
 * validation can pass selectables.get(idx) to OnPopupValidatedListener. setItemSelected, or a list
 * of exactly one item, pre-checks a row. Back presses and outside touches do not close the dialog;
 * the cross (when cancelable) or a validation with a checked row dismisses it.
 */
package fr.zalritia.commons.popup.communication;

import android.app.AlertDialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.LMBRadioGroup;
import fr.zalritia.commons.utils.ContainerButtons;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.Selectable;
import fr.zalritia.core.SelectableWithDrawable;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RadioPopupNice extends IPopup {
    private View cross;
    private String message;
    /**
     * Label passed to ContainerButtons.setOption together with onClickOption; empty unless set
     * through the constructor or addOption.
     */
    private String option = "";
    private List<Selectable> selectables;
    private ContainerButtons buttons;
    private OnPopupValidatedListener onPopupValidated;
    private View.OnClickListener onClickOption;
    private boolean cancelable = true;
    /**
     * Position of the checked row, -1 until the check listener sets it. Validation does nothing
     * while it is -1.
     */
    private int idx = -1;
    /**
     * Row to pre-check when the dialog is built, -1 meaning none. It is forced to 0 when exactly
     * one item exists.
     */
    private int indexSelected = -1;
    private int buttonsOrientation = LinearLayout.VERTICAL;

    public void setOnValidateListener (final OnPopupValidatedListener onPopupValidated){
        this.onPopupValidated = onPopupValidated;
    }

    public void setOnClickOptionTextListener (final View.OnClickListener onClickOption){
        this.onClickOption = onClickOption;
    }

    public void setItemSelected(int pos){
        indexSelected = pos;
    }

    /**
     * Wraps each element's toString() as a Selectable whose id is its position in this list,
     * appended after any items already held. Ids restart at 0 on each call. Example: a list of
     * "Cash" and "Card" yields ids 0 and 1 with those labels.
     */
    public void setList(List list){
        for (int i = 0; i < list.size(); i++) {
            final String label = list.get(i).toString();
            // Copied into finals so that each anonymous Selectable captures this iteration's label
            // and index.
            final int index = i;
            addSelectableItem(new Selectable() {
                @Override
                public long getId() {
                    return index;
                }

                @Override
                public String getLabel(Context context) {
                    return label;
                }
            });
        }
    }

    public void setSelectableItems(List<? extends Selectable> selectables) {
        // Copies into a new ArrayList, replacing any earlier items. Later add or remove calls then
        // change this copy, not the caller's list.
        this.selectables = new ArrayList(selectables);
    }

    public void addSelectableItem(Selectable ... selectable) {
        selectables.addAll(Arrays.asList(selectable));
    }

    /**
     * Updates the cross at once if the dialog has been built; otherwise createAlertDialog applies
     * the flag. INVISIBLE, unlike GONE, keeps the cross's space in the layout.
     */
    public void setCancelable(boolean cancelable){
        this.cancelable = cancelable;
        if(cross != null){
            cross.setVisibility((cancelable) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setHorizontalButtons(){
        this.buttonsOrientation = LinearLayout.HORIZONTAL;
    }

    public interface OnPopupValidatedListener{
        void onChoiceDone(Selectable selectable);
    }

    /** OnPopupValidatedListener under the name onValidate. */
    public interface OnPopupItemValidatedListener extends OnPopupValidatedListener {
        void onValidate(Selectable item);

        @Override
        default void onChoiceDone(Selectable selectable) {
            onValidate(selectable);
        }
    }

    public RadioPopupNice(String message) {
        selectables = new ArrayList<>(0);
        this.message = message;
    }

    public RadioPopupNice(String message, String option) {
        selectables = new ArrayList<>(0);
        this.message = message;
        this.option = option;
    }

    public void addOption(String option){
        this.option = option;
    }

    public void removeSelectableItem(Selectable selectable) {
        selectables.remove(selectable);
    }

    @Override
    public AlertDialog createAlertDialog(final Context context){
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The SCO template uses its own layout, and both layouts must contain every id looked up
        // below.
        LinearLayout popup = (LinearLayout) layoutInflater.inflate((ApplicationTemplate.isSCO() ? R.layout.radio_popup_nice_sco : R.layout.radio_popup_nice), null, false);
        final LMBRadioGroup container = ((LMBRadioGroup) popup.findViewById(R.id.selectable_container_nice));

        cross = popup.findViewById(R.id.cross);
        cross.setVisibility( (cancelable) ? View.VISIBLE : View.INVISIBLE );
        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log_User.logClick(Log_User.Element.POPUP_RADIO_CROSS, message);
                // The close callback runs before dismissal, and the validated listener is not
                // called, so closing with the cross reports no choice.
                if(onCloseListener != null) onCloseListener.run();
                dismiss();
            }
        });

        TextView txtTitleDialog = (TextView) popup.findViewById(R.id.popup_title);
        // Title size in sp: 21 on tablets, 17 otherwise.
        txtTitleDialog.setTextSize(TypedValue.COMPLEX_UNIT_SP, (CommonsCore.isTabMode()) ? 21 : 17);
        if(StringUtils.isNotBlank(message)){
            txtTitleDialog.setText(message);
        }

        buttons = new ContainerButtons((LinearLayout) popup.findViewById(R.id.containerButtons));
        buttons.setOrientation(buttonsOrientation);
        buttons.setValidate(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log_User.logClick(Log_User.Element.POPUP_RADIO_VALIDATE, message);
                // The click is logged even when nothing is checked, but the dialog stays open
                // until a row is chosen.
                if(idx != -1){
                    if(onPopupValidated != null) onPopupValidated.onChoiceDone(selectables.get(idx));
                    dismiss();
                }
            }
        });

        buttons.setOption(option, onClickOption);

        // Rows are added in list order, so a row's child position matches its item's index in
        // selectables; the check listener and pre-checking rely on this.
        for (Selectable selec: selectables){
            container.addView(addSelectableLine(context, selec));
        }
        // Clears any check before the listener is attached, so building the rows starts with no
        // selection.
        container.clearCheck();

        container.setOnCheckedChangeListener(new LMBRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(LMBRadioGroup group, int checkedId) {
                // Maps the checked button id back to a child position, which is then used as the
                // index into selectables.
                int radioButtonID = container.getCheckedRadioButtonId();
                View radioButton = container.findViewById(radioButtonID);
                idx = container.indexOfChild(radioButton);
                Log_User.logClick(Log_User.Element.POPUP_RADIO_ITEM_SELECTED, selectables.get(idx).getLabel(context));
                buttons.displayBtnValidate(View.VISIBLE);
            }
        });

        // A single item is always pre-checked, overriding any setItemSelected value.
        if(selectables.size() == 1){
            indexSelected = 0;
        }

        if(indexSelected >= 0){
            // Each row is a LinearLayout wrapping its RadioButton, so getRadioButton searches
            // inside it. An out-of-range index gives a null child, and pre-checking is skipped.
            RadioButton childAt = getRadioButton(container.getChildAt(indexSelected));
            if(childAt != null){
                childAt.setChecked(true);
                // Validate is shown here as well as in the check listener, so a pre-checked row
                // can be confirmed without touching it.
                buttons.displayBtnValidate(View.VISIBLE);
            }
        }

        alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setView(popup, 0, 0, 0, 0);
        alertDialog.setOnDismissListener(dismissListener);

        alertDialog.setCancelable(Boolean.FALSE);
        alertDialog.setCanceledOnTouchOutside(Boolean.FALSE);
        return alertDialog;
    }

    /**
     * Depth-first search returning the first RadioButton at or under the view. It returns null for
     * a null view or for a subtree without one.
     */
    private RadioButton getRadioButton(View childAt) {
        if(childAt instanceof RadioButton){
            return ((RadioButton)childAt);
        }
        if(childAt instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) childAt;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                RadioButton res = getRadioButton(viewGroup.getChildAt(i));
                if (res != null) return res;
            }
        }
        return null;
    }

    /**
     * Uses no instance state: it builds a horizontal row holding a RadioButton labelled from the
     * Selectable and, for a SelectableWithDrawable, an image after it. Margins and paddings here
     * are raw pixels, while the text size of 16 is in sp.
     */
    public static View addSelectableLine(Context context, Selectable selectable){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 5, 0, 5);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(params);
        container.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        RadioButton txtLabel = new RadioButton(context);
        txtLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        txtLabel.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        txtLabel.setText(selectable.getLabel(context));
        txtLabel.setTextSize(16);
        txtLabel.setTextColor(ContextCompat.getColor(context, R.color.gris_anthracite));
        txtLabel.setButtonDrawable(R.drawable.btn_radio_selector);
        txtLabel.setChecked(false);
        txtLabel.setContentDescription(DisplayUtils.formatStrToContentDescription("client_nouveau_popup_type_"+txtLabel.getText()));
        txtLabel.setPadding(0, 10, 0, 10);
        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(context, null);
        txtLabel.setLayoutParams(lp);

        container.addView(txtLabel);

        if(selectable instanceof SelectableWithDrawable){
            int resid = ((SelectableWithDrawable) selectable).getDrawableID();
            ImageView imagePayement = new ImageView(context);
            // MATCH_PARENT together with FIT_START lets the image take the rest of the row, drawn
            // from its start edge.
            imagePayement.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            imagePayement.setImageResource(resid);
            imagePayement.setPadding(10, 10, 10, 10);
            imagePayement.setScaleType(ImageView.ScaleType.FIT_START);
            container.addView(imagePayement);
        }

        return container;
    }
}
