/*
 * Builds a choice line whose option fields sit in a vertical container under the inherited choice
 * field, and hides that container again once no option is left selected. initField wraps the
 * parent's field and the options container in one vertical layout, wires each option's toggle,
 * then calls the initOtherContent hook. showOptions animates the container and reports the new
 * state through onOptionsDisplayed, which subclasses implement.
 */
package fr.zalritia.commons.graphics.view.fillField;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fr.zalritia.commons.graphics.animation.AnimationUtils;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.utils.DisplayUtils;

import java.util.List;

/**
 * Ligne de saisie avec choix et des champs additionnels (optionnels) en fonction du choix effectué.
 */
public abstract class MultiChoiceWithOptionFillFieldLine extends MultiChoiceFillFieldLine {


    /**
     * Read in initField, so this list must be set before the view is built; the same objects also
     * hold each option's selection state.
     */
    private List<FillFieldSelectable> options;
    /**
     * Assigned only in initField, and showOptions uses it, so showOptions must only be called once
     * the view exists.
     */
    private LinearLayout optionsLayout;

    public MultiChoiceWithOptionFillFieldLine(String lib, LINE_STYLE lineStyle, List<FillFieldSelectable> choices, List<FillFieldSelectable> options, Log_User.Element element, Object... params) {
        super(lib, lineStyle, choices, element, params);
        this.options = options;
    }

    @Override
    protected View initField(LayoutInflater inflater, ViewGroup container) {
        View fillField = super.initField(inflater, container);

        LinearLayout linearLayout = new LinearLayout(container.getContext());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(fillField);

        //Conteneur des options
        optionsLayout = new LinearLayout(container.getContext());
        LinearLayout.LayoutParams optionsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        optionsLayout.setLayoutParams(optionsParams);
        optionsLayout.setOrientation(LinearLayout.VERTICAL);
        //Ajout des options
        for (final FillFieldSelectable option : options) {
            LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Every option view gets a 15dp top margin to space it from the element above.
            optionParams.setMargins(0, DisplayUtils.convertDpToPixelInt(15, container.getContext()), 0, 0);
            View view = option.getView(inflater, optionsLayout);
            view.setLayoutParams(optionParams);
            // Makes the option's checked look match its stored selected flag before any toggle is
            // listened to.
            option.setChecked(option.selected);
            option.setOnToggleListener(new FillFieldSelectable.OnToggleListener() {
                @Override
                public void isToggled(boolean toggle) {
                    // Params go to the log only when at least one was given.
                    if (MultiChoiceWithOptionFillFieldLine.this.params != null && MultiChoiceWithOptionFillFieldLine.this.params.length > 0) {
                        Log_User.logClick(element, option.getLabel(optionsLayout.getContext()), toggle, params);
                    } else {
                        Log_User.logClick(element, option.getLabel(optionsLayout.getContext()), toggle);
                    }
                    //On vérifie s'il reste des éléments selectionnés
                    //Sinon, on réinitialise la ligne (masquage des options)
                    boolean oneSelected = false;
                    // Marks the toggled option by matching id and, in the same pass, notes whether
                    // any option is still selected. Example: options A and B with only A selected;
                    // unticking A clears it, B is unselected, so oneSelected stays false and the
                    // options are hidden.
                    for (FillFieldSelectable selectable : options) {
                        if (selectable.getId() == option.getId()) {
                            selectable.setSelected(toggle);
                        }
                        if (oneSelected || selectable.isSelected()) {
                            oneSelected = true;
                        }
                    }
                    if (!oneSelected) {
                        showOptions(false);
                    }
                }
            });
            optionsLayout.addView(view);
        }
        linearLayout.addView(optionsLayout);
        // Runs after the options are added, so subclass extras can rely on optionsLayout being
        // filled.
        initOtherContent();
        return linearLayout;
    }

    /**
     * Empty hook that subclasses may override to add more content.
     */
    protected void initOtherContent() {};

    public List<FillFieldSelectable> getOptions() {
        return options;
    }

    public void showOptions(boolean show) {
        //On fait apparaitre ou disparaitre les options
        AnimationUtils.expandOrCollapse(optionsLayout, show);
        // The subclass is told the new state right after the animation is started.
        onOptionsDisplayed(show);
    }

    public abstract void onOptionsDisplayed(boolean show);

}
