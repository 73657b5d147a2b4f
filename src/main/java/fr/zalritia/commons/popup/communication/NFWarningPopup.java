/*
 * Builds a warning dialog whose title comes from the info_manquant string and whose body depends
 * on ProfileHolder.isActiveProfileLMB(). createAlertDialog inflates a tablet or phone layout,
 * wraps it in a new AlertDialog stored in the inherited alertDialog field, and fills the texts. It
 * then wires the cross and the yes button so that each one dismisses the dialog. The dialog is
 * returned without being shown.
 */
package fr.zalritia.commons.popup.communication;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.typeface.ButtonColored;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.profile.ProfileHolder;

public class NFWarningPopup extends IPopup {

    @Override
    public AlertDialog createAlertDialog(Context context) {

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The cast to LinearLayout requires both layouts to have a LinearLayout root. Inflating
        // with a null parent and attachToRoot false returns that root itself, detached, ready for
        // setView.
        ViewGroup messagePopup = (LinearLayout) layoutInflater.inflate((CommonsCore.isTabMode()) ? R.layout.message_popup_nice : R.layout.p_message_popup_nice, null, false);

        alertDialog = new AlertDialog.Builder(context).create();
        // Zero spacing on all four sides lets the inflated layout fill the dialog frame without
        // extra padding around it.
        alertDialog.setView(messagePopup, 0, 0, 0, 0);


        TextView txtTxtDialog = (TextView) messagePopup.findViewById(R.id.message);
        TextView txtTitleDialog = (TextView) messagePopup.findViewById(R.id.popup_title);
        ButtonColored okBtn = (ButtonColored) messagePopup.findViewById(R.id.yes_button);
        View cross = messagePopup.findViewById(R.id.cross);

        txtTitleDialog.setText(CommonsCore.getResourceString(context, R.string.info_manquant));
        // In this branch the message is parsed as HTML, with the profile's extra information
        // inserted into the string resource. The TextView is made clickable with
        // LinkMovementMethod so that links inside it can be tapped. The other branch sets plain
        // text with no link handling.
        if(ProfileHolder.isActiveProfileLMB()) {
            txtTxtDialog.setClickable(true);
            txtTxtDialog.setMovementMethod(LinkMovementMethod.getInstance());

            txtTxtDialog.setText(Html.fromHtml(CommonsCore.getResourceString(context, R.string.nf_alerte_popup, ProfileHolder.getActive().getExtraInformation())));
        }else{
            txtTxtDialog.setText(CommonsCore.getResourceString(context, R.string.nf_alerte_popup_not_connected));
        }


        // Both listeners give LMOnClickListener their element constant and the title text as it is
        // at this point. Each override of onClickDone only dismisses the dialog.
        cross.setOnClickListener(new LMOnClickListener(Log_User.Element.POPUP_CLASSIQUE_CROSS, txtTitleDialog.getText()) {
            @Override
            public void onClickDone(View v) {
                dismiss();
            }
        });
        okBtn.setOnClickListener(new LMOnClickListener(Log_User.Element.POPUP_CLASSIQUE_VALIDER, txtTitleDialog.getText()) {
            @Override
            public void onClickDone(View v) {
                dismiss();
            }
        });

        return alertDialog;
    }
}
