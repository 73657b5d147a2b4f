/*
 * Builds one editable row for a preparation choice on an order line, either a characteristic or an
 * option composition, and reports each change through an OnCheckChange listener. The factories set
 * the title, type, possible values and current selection. getView inflates the row, and
 * initContenu adds a widget picked by type: a text field for the input types, checkboxes for
 * multiple choice, radio buttons for single choice. setErrorState works on the container saved by
 * getView, so getView must run first.
 */
package fr.zalritia.commons.objects;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.graphics.componants.CustomCheckbox;
import fr.zalritia.commons.graphics.view.input.AbstractInputField;
import fr.zalritia.commons.graphics.view.input.CheckInputField;
import fr.zalritia.commons.graphics.view.input.InputGenerator;
import fr.zalritia.commons.graphics.view.input.RadioInputField;
import fr.zalritia.commons.graphics.view.input.SimpleInputTextField;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.document.DocLineCarac;
import fr.zalritia.core.model.document.DocLineOptionCompo;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EditPreparation<T> {

    /**
     * Set to -1 when built from an option composition rather than a characteristic.
     */
    private long idCarac;
    private LMBCaracteristique.Type type;
    private String title;
    /**
     * All possible values shown as choices; selectedValues holds the ones currently chosen.
     */
    private List<T> values;
    private List<T> selectedValues;
    /**
     * Set only by getForCarac; when present, text inputs get an input filter built from it.
     */
    private LMBCaracteristique carac;
    private LinearLayout preparationContainer;
    Activity activity;

    /**
     * A no-op default, so the widgets can call it before setOnCheckChange is used.
     */
    private OnCheckChange listener = new OnCheckChange() {
        @Override
        public void onValueSelected(Object object, boolean checked) {
        }
    };

    public EditPreparation(Activity activity, Long idCarac, LMBCaracteristique.Type type, String titre, List<T> values, List<T> selectedValues) {
        this.activity = activity;
        this.idCarac = idCarac;
        this.type = type;
        this.title = titre;
        this.values = values;
        this.selectedValues = selectedValues;
    }

    /**
     * Sets only the activity and title, leaving type, values and selection unset.
     */
    public EditPreparation(Activity activity, String titre) {
        this.activity = activity;
        this.title = titre;
    }

    public static EditPreparation getForDocLineOptionComposition(Activity activity, DocLineOptionCompo docLineOptionCompo) {
        // Always multiple choice, and carac stays null, so no input filter applies.
        return new EditPreparation(activity, -1l, LMBCaracteristique.Type.CHOIX_MULTIPLE, docLineOptionCompo.getRegle().getLib(activity), docLineOptionCompo.getAllArticles(), docLineOptionCompo.getSelectedsArticles());
    }

    public static EditPreparation getForCarac(Activity activity, DocLineCarac docLineCarac) {
        // Uses the characteristic's own type and label values, with the line's current values as
        // the selection.
        EditPreparation editPreparation = new EditPreparation(activity, docLineCarac.getIdCarac(), docLineCarac.getCarac().getTypeCarac(), docLineCarac.getCarac().getLib(), docLineCarac.getCarac().getLibValues(), docLineCarac.getValues());
        editPreparation.carac = docLineCarac.getCarac();
        return editPreparation;
    }

    public long getIdCarac() {
        return idCarac;
    }

    public void setOnCheckChange(OnCheckChange listener) {
        this.listener = listener;
    }

    public View getView() {
        return getView(null);
    }

    public View getView(ViewGroup parent) {
        // Inflated with attachToRoot false, so the caller attaches the returned view itself.
        View view = activity.getLayoutInflater().inflate(R.layout.vente_option_edit_line, parent, false);
        // A blank or null title hides the title view instead of showing empty text.
        if (StringUtils.isNotBlank(title)) {
            ((TextView) view.findViewById(R.id.vente_option_title)).setText(title);
            view.findViewById(R.id.vente_option_title).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.vente_option_title).setVisibility(View.GONE);
        }

        preparationContainer = (LinearLayout) view.findViewById(R.id.vente_option_container);
        // Clears any previous content before initContenu fills the container.
        preparationContainer.removeAllViews();
        initContenu(preparationContainer);

        return view;
    }

    /**
     * Text inputs color their edit field; the other types color the container.
     */
    public void setErrorState(boolean hasError){
        // Needs getView to have run, since preparationContainer is null until then.
        switch (type){
            case INPUT_LONG:
            case INPUT_NUMBER:
            case INPUT_SIMPLE:
                // The first child is the view made by SimpleInputTextField, and its edt view gets
                // either the red or the grey border.
                preparationContainer.getChildAt(0).findViewById(R.id.edt).setBackgroundResource( hasError ? R.drawable.border_rounded_red : R.drawable.dr_contour_light_grey_rounded);
                break;
            default:
                // A resource id of 0 removes the background when there is no error.
                preparationContainer.setBackgroundResource(hasError ? R.drawable.border_rounded_red : 0);
                break;
        }
    }

    protected void initContenu(LinearLayout container) {
        switch (type) {
            case INPUT_LONG:
            case INPUT_NUMBER:
            case INPUT_SIMPLE:
                SimpleInputTextField simpleInputTextField = new SimpleInputTextField(Log_User.Element.POPUP_PREPARATION_CARAC, title);

                // Only the first selected value is shown, as text; selectedValues must not be
                // null.
                if (!selectedValues.isEmpty()) {
                    simpleInputTextField.setSelectedValue(selectedValues.get(0).toString());
                }
                simpleInputTextField.setOnValueChange(new SimpleInputTextField.OnValueChange() {
                    @Override
                    public void newValue(String newValue) {
                        // Text edits always report checked as true, with the new string as the
                        // value.
                        listener.onValueSelected(newValue, true);
                    }
                });
                if(type == LMBCaracteristique.Type.INPUT_NUMBER){
                    // Number input accepts decimals and a sign.
                    simpleInputTextField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                }
                if(carac != null){
                    InputFilter filter = InputGenerator.InputFilterFactory.getInstance(activity, carac);
                    simpleInputTextField.setInputFilter(filter);
                }
                container.addView(simpleInputTextField.generateView(activity.getLayoutInflater(), container));
                break;
            case CHOIX_MULTIPLE:

                CheckInputField checkInputField = new CheckInputField<T>(Log_User.Element.POPUP_PREPARATION_CARAC, title) {
                    @Override
                    protected void customizeView(CustomCheckbox checkbox) {
                        super.customizeView(checkbox);
                        checkbox.setCheckedColor(Color.WHITE);
                        checkbox.setResCheckedBackgound(R.drawable.button_red_rounded);
                        checkbox.setResUncheckBackground(R.drawable.dr_contour_light_grey_rounded);
                    }
                };
                checkInputField.setMargin(new AbstractInputField.Margin(0, 0, 5, 5));
                checkInputField.setPossibilities(values);
                checkInputField.setBackGroundResId(R.drawable.dr_contour_light_grey_rounded, RCCommons.getColor());
                checkInputField.setPadding(new AbstractInputField.Padding(15, 10, 5, 5));
                checkInputField.setOnCheckChange((newValue, isChecked) -> {
                    listener.onValueSelected(newValue, isChecked);
                });
                container.addView(checkInputField.generateView(activity.getLayoutInflater(), container));
                // The selection is applied after the view is generated, unlike the radio case
                // below, where it is set before.
                checkInputField.setSelectedValue(selectedValues);
                break;
            case CHOIX_SIMPLE:
                RadioInputField radioInputField = new RadioInputField<T>(Log_User.Element.POPUP_PREPARATION_CARAC, title);
                radioInputField.setPossibilities(values);
                radioInputField.setBackGroundResId(R.drawable.dr_contour_light_grey_rounded, RCCommons.getColor());
                radioInputField.setMargin(new AbstractInputField.Margin(0, 0, 5, 5));
                radioInputField.setPadding(new AbstractInputField.Padding(15, 10, 5, 5));
                radioInputField.setOnCheckChange((newValue, isChecked) -> {
                    listener.onValueSelected(newValue, isChecked);
                });
                // An empty selection throws IndexOutOfBoundsException here, which is swallowed, so
                // the radio group starts with nothing chosen.
                try {
                    radioInputField.setSelectedValue(selectedValues.get(0));
                } catch (IndexOutOfBoundsException e) {
                }
                container.addView(radioInputField.generateView(activity.getLayoutInflater(), container));
                break;
            case PERIOD:
            case DATE:
                // These types add no widget and leave the container empty; any type not listed in
                // the switch does the same.
                Log_Dev.general.w( getClass(), "initContenu",  "Le type "+type.name()+"nest pas géré");
                break;
        }
    }

    /**
     * object is the new String for text inputs or a value of type T for choices; checked tells
     * whether that value was checked or unchecked.
     */
    public interface OnCheckChange {
        void onValueSelected(Object object, boolean checked);
    }
}
