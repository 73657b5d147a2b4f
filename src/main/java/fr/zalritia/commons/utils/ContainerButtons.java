package fr.zalritia.commons.utils;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.apache.commons.lang3.StringUtils;

import fr.zalritia.commons.R;

/**
 * The buttons at the foot of a popup, built in the given container: validate (hidden until
 * displayBtnValidate shows it) and an optional second choice with its own text.
 */
public class ContainerButtons {

    private final LinearLayout container;
    private final Button btnValidate;
    private final Button btnOption;

    public ContainerButtons(LinearLayout container) {
        this.container = container;
        container.removeAllViews();
        btnOption = addButton(R.drawable.dr_button_gris_clair_rounded);
        btnOption.setVisibility(View.GONE);
        btnValidate = addButton(R.drawable.dr_arrondi_bot_green);
        btnValidate.setText(R.string.validate);
        btnValidate.setVisibility(View.GONE);
    }

    private Button addButton(int background) {
        Button button = new Button(container.getContext());
        button.setBackgroundResource(background);
        container.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    /** LinearLayout.VERTICAL (stacked) or HORIZONTAL (side by side). */
    public void setOrientation(int orientation) {
        container.setOrientation(orientation);
        int width = orientation == LinearLayout.HORIZONTAL ? 0 : LinearLayout.LayoutParams.MATCH_PARENT;
        btnOption.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        btnValidate.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setValidate(View.OnClickListener onClick) {
        btnValidate.setOnClickListener(onClick);
    }

    /** Shows the option button with that text; a blank text leaves it hidden. */
    public void setOption(String option, View.OnClickListener onClick) {
        if (StringUtils.isBlank(option)) {
            btnOption.setVisibility(View.GONE);
            return;
        }
        btnOption.setText(option);
        btnOption.setOnClickListener(onClick);
        btnOption.setVisibility(View.VISIBLE);
    }

    public void displayBtnValidate(int visibility) {
        btnValidate.setVisibility(visibility);
    }
}
