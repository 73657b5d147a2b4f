/*
 * Client-card tab for choosing an exception day on a client's loyalty account, from today and the
 * six days after it. Only GLClient clients are handled; any other client hides the tab at
 * construction. The view shows either the day-picking panel or an unavailability panel, depending
 * on the client's canExceptionDay. Picking a day asks for confirmation and sends the change to the
 * server under a progress HUD. On success the date is stored on the client, and the tab hides once
 * the result popup is dismissed, whether the request succeeded or failed.
 */
package fr.zalritia.rovercash.tablet.ui.activity.client;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.rovercash.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RCFicheClientAvantagesFragment extends LMBRefreshFragments {

    private View mainLayout;
    /**
     * Set only when the constructor receives a GLClient; otherwise it stays null and the tab is
     * hidden.
     */
    private GLClient client;

    public RCFicheClientAvantagesFragment(Activity activity, ViewGroup container, OnDataRefresh onDataRefresh, Client client) {
        super(activity, container, onDataRefresh);
        if(client instanceof GLClient){
            this.client = (GLClient)client;
        } else hide();
    }

    @Override
    public View initView() {
        mainLayout = getLayoutInflater().inflate(R.layout.fragment_fiche_client_avantages, container, false);

        updateView();

        return mainLayout;
    }

    private void updateView() {
        ((TextView)mainLayout.findViewById(R.id.txtClient)).setText(client.getNom_complet());
        final View viewDate = mainLayout.findViewById(R.id.viewDatePlanifiee);
        // All three panels start hidden, and then exactly one of the planning and unavailable
        // panels is shown below.
        viewDate.setVisibility(View.GONE);
        final View viewPlanifier = mainLayout.findViewById(R.id.viewPlanifierDate);
        viewPlanifier.setVisibility(View.GONE);
        final View viewUnavailable = mainLayout.findViewById(R.id.viewUnavailable);
        viewUnavailable.setVisibility(View.GONE);

        if(client.canExceptionDay()) {
            final SimpleDateFormat formatter = LMBDateFormatters.getFrenchDateFormatter();

            View btnModifier = viewDate.findViewById(R.id.btnModifier);
            // Modifier swaps the planned-date panel for the day-picking panel.
            btnModifier.setOnClickListener(new PerformedClickListener(Log_User.Element.FICHE_CLIENT_AVANTAGES_CLICK_MODIFIER) {
                @Override
                public void performClick(View v) {
                    viewDate.setVisibility(View.GONE);
                    viewPlanifier.setVisibility(View.VISIBLE);
                }
            });
            DisplayUtils.addRippleEffect(btnModifier);

            viewPlanifier.setVisibility(View.VISIBLE);
            // Seven ids, one per day: index 0 is today and index 6 is six days later.
            manageButtons(formatter, viewPlanifier
                    , R.id.btnJour0
                    , R.id.btnJour1
                    , R.id.btnJour2
                    , R.id.btnJour3
                    , R.id.btnJour4
                    , R.id.btnJour5
                    , R.id.btnJour6
            );
        } else viewUnavailable.setVisibility(View.VISIBLE);

    }

    /**
     * Each id is bound, in order, to the day at its index counted from today, so ids.length sets
     * how many days are offered.
     */
    private void manageButtons(final SimpleDateFormat formatter, final View viewPlanifier, int... ids) {

        // Read once so that every button counts from the same instant, even if the loop crosses
        // midnight.
        final Date _todayDate = new Date();
        for (int i = 0; i < ids.length; i++) {
            // Declared final inside the loop so each listener keeps its own day; for i = 2, the
            // button holds today plus two days.
            final Date date = DateUtils.addDayToDate(_todayDate, i);

            int id = ids[i];
            final String strDate = formatter.format(date);
            TextView btn = viewPlanifier.findViewById(id);
            // The first button reads as today, while its confirmation message still quotes its
            // formatted date.
            btn.setText( i == 0 ? activity.getString(R.string.stat_today) : strDate);

            btn.setOnClickListener(new PerformedClickListener(Log_User.Element.FICHE_CLIENT_AVANTAGES_CLICK_DATE) {
                @Override
                public void performClick(View v) {
                    String message = RCFicheClientAvantagesFragment.this.activity.getString(R.string.exception_day_confirmation, strDate);
                    String title = RCFicheClientAvantagesFragment.this.activity.getString(R.string.exception_day);
                    YesNoPopupNice yes = new YesNoPopupNice(message, title);
                    yes.setYesButtonText(RCFicheClientAvantagesFragment.this.activity.getString(R.string.yes).toUpperCase());
                    yes.setNoButtonText(RCFicheClientAvantagesFragment.this.activity.getString(R.string.no).toUpperCase());
                    yes.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean validated) {
                            // A refusal does nothing, and the tab stays open for another choice.
                            if (validated) {
                                final LMBSVProgressHUD loading = new LMBSVProgressHUD(getActivity()).showInView(400);
                                // Sends the client's internal reference together with the chosen
                                // date.
                                GLHttpRequest.CompteFidelityRequest.modifyExceptionDay(client.getRef_interne(), date, new GLHttpRequest.CompteFidelityRequest.GLExceptionDayListener() {
                                    @Override
                                    public void onFailed(int errorCode, String errorMessage) {
                                        // The HUD is dismissed first on both outcomes before a
                                        // popup shows; on failure the message adds the error code.
                                        loading.dismiss();
                                        MessagePopupNice.show(activity, RCFicheClientAvantagesFragment.this.activity.getString(R.string.error_occur) + "\nCode : " + errorCode, R.string.error)
                                                .setOnDismissListener(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Hiding on dismiss closes the tab after a failure
                                                        // as well, so the user has to reopen it to try
                                                        // again.
                                                        hide();
                                                    }
                                                });
                                    }

                                    @Override
                                    public void onSuccess() {
                                        loading.dismiss();
                                        // The local client is updated only after the server
                                        // accepts the change.
                                        client.setExceptionDay(date);
                                        MessagePopupNice.show(activity, R.string.exception_day_success, R.string.success)
                                                .setOnDismissListener(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hide();
                                                    }
                                                });
                                    }
                                });
                            }
                        }
                    });
                    yes.show(getActivity());
                }
            });
            DisplayUtils.addRippleEffect(btn);
        }
    }

    @Override
    public Integer getIdFragment() {
        return CLIENT_AVANTAGES_FRAGMENT_ID;
    }
}
