/*
 * Describes one row made of a label and a coloured button, and builds its view on demand. The
 * constructor stores the label text, button caption, colour resource and click callback.
 * generateView inflates the row and fills the label from lib. Button clicks go through a
 * PerformedClickListener built with a fixed log element and the label, whose performClick then
 * calls the stored callback.
 */
package fr.zalritia.commons.graphics.view.lineDisplay;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.componants.TextViewColored;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.logger.Log_User;

public class LineDisplayButton extends LineDisplay {

    private int resColorId;
    private String buttonText;
    private View.OnClickListener onClickListener;

    public LineDisplayButton(String lib, String buttonText, View.OnClickListener onClickListener) {
        // Falls back to R.color.grey when no colour is given.
        this(lib, buttonText, R.color.grey, onClickListener);
    }

    public LineDisplayButton(String lib, String buttonText, int resColorId, View.OnClickListener onClickListener) {
        super(lib);
        this.buttonText = buttonText;
        this.resColorId = resColorId;
        this.onClickListener = onClickListener;
    }

    @Override
    public View generateView(Activity activity) {
        View view = activity.getLayoutInflater().inflate(R.layout.lin_display_button, null, false);
        ((TextView) view.findViewById(R.id.config_button_lib)).setText(lib);
        TextViewColored edt = (TextViewColored) view.findViewById(R.id.config_button_edt);
        edt.setOnClickListener(new PerformedClickListener(Log_User.Element.CONFIG_IMPRIMANTES_CLICK, lib) {
            @Override
            public void performClick(View v) {
                onClickListener.onClick(v);
            }
        });
        edt.setText(buttonText);
        // The colour is a resource id, applied as the button's solid fill.
        edt.setSolidColor(resColorId);
        return view;
    }


}
