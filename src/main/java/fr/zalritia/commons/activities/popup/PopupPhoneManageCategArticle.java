package fr.zalritia.commons.activities.popup;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.PopupManageCategArticle;

/**
 * Creation or edition of an article family (category) on the phone.
 */
public class PopupPhoneManageCategArticle extends PopupManageCategArticle {

    @Override
    protected int getResLayoutId() {
        return R.layout.p_popup_gestion_famille;
    }
}
