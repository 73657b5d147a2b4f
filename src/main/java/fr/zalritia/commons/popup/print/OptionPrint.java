/*
 * Single print option made of an icon and a button; it builds its own row and runs a given click
 * action.
 */
package fr.zalritia.commons.popup.print;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import fr.zalritia.commons.R;
import fr.zalritia.core.CommonsCore;

public class OptionPrint {

    private final LayoutInflater inflater;
    private final Drawable drawableOption;
    private final String txtOption;
    private final View.OnClickListener onClickOption;

    public OptionPrint(LayoutInflater inflater, Drawable drawableOption, String txtOption, View.OnClickListener onClickOption) {
        this.inflater = inflater;
        this.drawableOption = drawableOption;
        this.txtOption = txtOption;
        this.onClickOption = onClickOption;
    }

    public View generateView(ViewGroup container) {
        View view = inflater.inflate(R.layout.layout_option_print, container, false);
        ImageView imageView = view.findViewById(R.id.img_option_print);
        Button button = view.findViewById(R.id.btn_option_print);

        // The icon is only shown in tablet mode; on phones the button stands alone.
        if (CommonsCore.isTabMode()) {
            imageView.setImageDrawable(drawableOption);
        } else {
            imageView.setVisibility(View.GONE);
        }
        button.setText(txtOption);
        button.setOnClickListener(onClickOption);

        return view;
    }

    public void forceFinish()
    {
        // Runs the option's action directly with a null View, so the listener must not depend on
        // its argument.
        onClickOption.onClick(null);
    }
}
