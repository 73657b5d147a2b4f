/*
 * Extends the spinner input with an extra button whose id the subclass provides; the button is
 * hidden when showAdd is false and otherwise calls onClickAdd through a PerformedClickListener
 * built with the line's element and params. ArticleEdition fixes the layout, spinner and button
 * ids for one layout.
 */
package fr.zalritia.commons.graphics.view.fillField;

import android.view.View;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.input.SpinnerInputField;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.logger.Log_User;

import java.util.List;

/**
 * Ligne de saisie de {@link T} via une liste déroulante, avec un bouton permettant de faire une
 * action supplémentaire.
 */
public abstract class SpinnerAddInputField<T> extends SpinnerInputField<T> {

    private boolean showAdd;

    public SpinnerAddInputField(String lib, List<T> data, boolean showAdd, Log_User.Element element, Object... params) {
        super(lib, data, element, params);
        this.showAdd = showAdd;

    }

    @Override
    protected void initOtherSettings() {
        // Parent settings run first; this override only adds the button handling.
        super.initOtherSettings();
        // Looked up in spinnerView, so the layout must hold this id even when showAdd is false,
        // since the button is then hidden rather than absent.
        View btnAdd = spinnerView.findViewById(getButtonAddResId());
        if(!showAdd){
            btnAdd.setVisibility(View.GONE);
        } else {
            // Wired only when the button is shown, so a hidden button never reaches onClickAdd.
            btnAdd.setOnClickListener(new PerformedClickListener(element, params) {
                @Override
                public void performClick(View v) {
                    onClickAdd();
                }
            });
        }
    }

    public abstract void onClickAdd();

    protected abstract int getButtonAddResId();

    public static abstract class ArticleEdition<T> extends SpinnerAddInputField<T> {

        public ArticleEdition(String lib, List<T> data, boolean showAdd, Log_User.Element element, Object... params) {
            super(lib, data, showAdd, element, params);
        }

        @Override
        protected int getResLayoutId() {
            return R.layout.spinner_add_input_article_edition_field;
        }

        @Override
        protected int getSpinnerResId() {
            return R.id.spinner;
        }

        @Override
        protected int getButtonAddResId() {
            return R.id.add_button;
        }
    }
}
