/*
 * Edits the values an article holds for one characteristic. getView builds a toggle labelled with
 * the characteristic and a list under it: round checkboxes for single choice, plain checkboxes for
 * multiple choice, or one text field otherwise. The list of article values passed in is shared
 * state: checkbox and text listeners change it in place, and turning the toggle on or off refills
 * or clears it. getSelectedArticleCarac and getSelectedArticleOption turn its content into a
 * result. getView must run before setToggled or isToggled, since both use the toggle it creates.
 */
package fr.zalritia.commons.activities.article;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.animation.ToggleButtonAnimation;
import fr.zalritia.commons.graphics.componants.CustomCheckbox;
import fr.zalritia.commons.graphics.componants.RoundCheckBox;
import fr.zalritia.commons.graphics.typeface.ToggleLabelCompoundView;
import fr.zalritia.commons.ui.utils.UiUtils;
import fr.zalritia.core.model.caracteristique.ArticleCarac;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.caracteristique.OptionPersonnalisationVente;

import java.util.ArrayList;
import java.util.List;

public class ObjetArticleCaracEdition {

    private LMBCaracteristique carac;
    private List<String> values;
    private ListView lstOptions;
    private ToggleLabelCompoundView toggleCaracActivated;
    private ArticleCaracEditionAdapter adapter;

    /**
     * Modified in place by the row listeners and by uncheckAllValues. For choice kinds,
     * initCaracValues replaces it with a new list, after which the caller's original list no
     * longer sees edits, so results should be read through the getters.
     */
    private List<String> articleCaracValues;

    private Activity activity;
    /**
     * Makes the toggle listener ignore its first callback. getView calls setToggled just after
     * registering the listener, so if that call notifies, it does not reset the stored values.
     */
    private boolean isInit = true;

    public ObjetArticleCaracEdition(Activity activity, LMBCaracteristique c, List<String> articleCaracValues){
        this.activity = activity;
        this.carac = c;
        this.values = carac.getValues();
        this.articleCaracValues = articleCaracValues;
    }


    public View getView() {

        View root = activity.getLayoutInflater().inflate(R.layout.component_option_preparation, null, false);

        toggleCaracActivated = (ToggleLabelCompoundView) root.findViewById(R.id.toggle_title);
        toggleCaracActivated.setLabel(carac.getLib());
        toggleCaracActivated.setOnToggledListener(onToggleCaracListener);
        // The toggle starts on only when the article already has at least one value for this
        // characteristic.
        if(articleCaracValues != null && !articleCaracValues.isEmpty()){
            toggleCaracActivated.setToggled(true);
        } else {
            toggleCaracActivated.setToggled(false);
        }

        lstOptions = ((ListView) root.findViewById(R.id.layout_options_prep));

        adapter = new ArticleCaracEditionAdapter();
        lstOptions.setAdapter(adapter);
        // Sizes the list to its current rows; when the row count changes later, as in
        // initCaracValues for simple input, it has to be recomputed.
        UiUtils.setListViewHeightBasedOnChildren(lstOptions);

        return root;
    }

    public interface OnToggled {
        void run(boolean isToggled);
    }

    private class ArticleCaracEditionAdapter extends BaseAdapter {

        /**
         * Simple input shows one text row only while the toggle is on. Choice kinds always show
         * one row per possible value; while off, generateCheckBox greys them out.
         */
        @Override
        public int getCount() {
            if(carac.isInputSimple()){
                if(toggleCaracActivated.isToggled()){
                    return 1;
                }
                return 0;
            }
            return values.size();
        }

        @Override
        public Object getItem(int position) {
            return values.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * No convertView reuse. Every call builds a fresh row with fresh listeners, so
         * notifyDataSetChanged redraws every checkbox from the stored values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(carac.isChoixMultiple() || carac.isChoixSimple()){
                return generateCheckBox(position);
            } else {
                return generateInput();
            }
        }

        private View generateCheckBox(int position) {
            CustomCheckbox checkBoxCaracValue;

            if(carac.isChoixSimple()){
                checkBoxCaracValue = new RoundCheckBox(activity);
            } else {
                checkBoxCaracValue = new CustomCheckbox(activity);
            }

            String value = values.get(position);
            checkBoxCaracValue.setText(value);

            // Enabled rows iterate articleCaracValues, which must not be null while the toggle is
            // on.
            if(toggleCaracActivated.isToggled()){
                checkBoxCaracValue.setEnabled(true);
                checkBoxCaracValue.setAlpha(1f);
                checkBoxCaracValue.setEnabled(true);

                // The checked state comes from a case-insensitive match, before the listener is
                // attached, so this initial check does not add the value a second time.
                for(String val : articleCaracValues){
                    if(value.equalsIgnoreCase(val)){
                        checkBoxCaracValue.setChecked(true);
                        break;
                    }
                }
                checkBoxCaracValue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked){
                            // Single choice keeps at most one value. With values [S, M, L] and [S]
                            // stored, checking M gives [M], and the redraw from
                            // notifyDataSetChanged unchecks S.
                            if(carac.isChoixSimple()){
                                articleCaracValues.clear();
                            }
                            articleCaracValues.add(value);
                        } else {
                            // Unchecking the stored single-choice value leaves it in place, so a
                            // single choice cannot be emptied this way. A multiple choice removes
                            // the value, stored in any letter case.
                            if(!carac.isChoixSimple()){
                                // Iterates backwards so each removal does not shift indices still
                                // to be visited; this removes every stored copy of the value.
                                for(int i = articleCaracValues.size() - 1; i >= 0; i--){
                                    if(value.equalsIgnoreCase(articleCaracValues.get(i))){
                                        articleCaracValues.remove(i);
                                    }
                                }
                            }
                        }

                        notifyDataSetChanged();
                    }
                });
            } else {
                checkBoxCaracValue.setAlpha(0.45f);
                checkBoxCaracValue.setEnabled(false);
            }

            return checkBoxCaracValue;
        }

        private View generateInput(){
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.HORIZONTAL);
            root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            LinearLayout editAndCheck = (LinearLayout) View.inflate(activity, R.layout.edit_and_check, null);

            final EditText edt = (EditText) editAndCheck.findViewById(R.id.edt);
            // The field is prefilled with the first stored value when one exists.
            if(articleCaracValues != null && !articleCaracValues.isEmpty()){
                edt.setText(articleCaracValues.get(0));
            }

            edt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit replaces the whole list with the current text, so a simple input
                    // holds at most one value. With a null list, edits are not stored.
                    if(articleCaracValues != null){
                        articleCaracValues.clear();
                        articleCaracValues.add(edt.getText().toString());
                    }
                }
            });

            root.addView(editAndCheck);
            return root;
        }
    }

    public void setToggled(boolean isToggled){
        toggleCaracActivated.setToggled(isToggled);
    }

    public boolean isToggled(){
        return toggleCaracActivated.isToggled();
    }

    /**
     * Runs when the toggle is switched on. Simple input shows the row, appends "" (creating the
     * list if needed) and resizes the list so the new row is measured. Choice kinds preselect the
     * first possible value in a new list; with no possible values, nothing changes.
     */
    private void initCaracValues() {
        if (carac.isInputSimple()) {
            lstOptions.setVisibility(View.VISIBLE);
            if(articleCaracValues == null){
                articleCaracValues = new ArrayList<>();
            }
            articleCaracValues.add("");
            adapter.notifyDataSetChanged();
            UiUtils.setListViewHeightBasedOnChildren(lstOptions);
        } else {
            if (values.size() > 0) {
                articleCaracValues = new ArrayList<>();
                articleCaracValues.add(values.get(0));
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs when the toggle is switched off. It hides the text row for simple input, empties the
     * stored values in place and redraws, so checkboxes come back unchecked and greyed.
     */
    private void uncheckAllValues() {
        if (carac.isInputSimple()) {
            lstOptions.setVisibility(View.GONE);
        }
        if(articleCaracValues != null){
            articleCaracValues.clear();
        }
        adapter.notifyDataSetChanged();
    }

    private ToggleButtonAnimation.OnButtonToggledListener onToggleCaracListener = new ToggleButtonAnimation.OnButtonToggledListener() {
        @Override
        public void OnButtonToggled(ToggleButtonAnimation toggle, boolean isToggled) {
            if(isInit){
                isInit = false;
            } else {
                if (isToggled) {
                    initCaracValues();
                } else {
                    uncheckAllValues();
                }
            }
        }
    };

    /**
     * Returns the characteristic's possible values, not the article's selection. If they are null,
     * a new empty list is returned on each call.
     */
    public List<String> getValues() {
        return values == null ? new ArrayList<>() : values;
    }

    public ArticleCarac getSelectedArticleCarac(){

        if(carac.isChoixMultiple()){
            // An empty multiple-choice list gets a single "" so a characteristic with nothing
            // checked still yields a result instead of null. The "" goes into a new list, not the
            // stored one. A null list, or an empty list for any other kind, yields null.
            if(articleCaracValues != null && articleCaracValues.isEmpty()){
                List<String> emptyValue = new ArrayList<>();
                emptyValue.add("");
                return new ArticleCarac(carac, emptyValue);
            }
        }

        // Null means nothing is selected. After switching on a simple input without typing, the
        // list is [""], so a non-null result holding "" is returned.
        return articleCaracValues == null || articleCaracValues.isEmpty() ? null : new ArticleCarac(carac, articleCaracValues);
    }

    /**
     * Follows the same rules as getSelectedArticleCarac, but wraps the values in an
     * OptionPersonnalisationVente, always with "0" as the third argument.
     */
    public OptionPersonnalisationVente getSelectedArticleOption(){

        if(carac.isChoixMultiple()){
            if(articleCaracValues != null && articleCaracValues.isEmpty()){
                List<String> emptyValue = new ArrayList<>();
                emptyValue.add("");
                return new OptionPersonnalisationVente(carac, emptyValue, "0");
            }
        }

        return articleCaracValues == null || articleCaracValues.isEmpty() ? null : new OptionPersonnalisationVente(carac, articleCaracValues, "0");
    }
}
