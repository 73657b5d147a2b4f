/*
 * Hosts the shared agenda screen inside the tablet frame by building an AgendaActivity on this
 * activity and handing its layout to the frame.
 */
package fr.zalritia.rovercash.tablet.ui.activity.agenda;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.agenda.AgendaActivity;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.LMBTabletActivity;

/**
 * Tablet host of the shared agenda screen.
 */
public class RCAgendaActivity extends LMBTabletActivity {

    @Override
    public String getPageTitle() {
        return String.valueOf(R.string.agenda_activity);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        // A new AgendaActivity is created on each call, and only its layout is kept.
        return new AgendaActivity(this).getContentLayout(inflater, container);
    }
}
