/*
 * Sends PerformedClickListener's performClick to the abstract onClickDone, so a subclass writes
 * only its action while the element and params go to the base constructor.
 */
package fr.zalritia.commons.ui;

import android.view.View;

import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.logger.Log_User;

/** A logged click (see PerformedClickListener) whose action is onClickDone. */
public abstract class LMOnClickListener extends PerformedClickListener {

    public LMOnClickListener(Log_User.Element element, Object... params) {
        super(element, params);
    }

    @Override
    public void performClick(View v) {
        onClickDone(v);
    }

    public abstract void onClickDone(View v);
}
