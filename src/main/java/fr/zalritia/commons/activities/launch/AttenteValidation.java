/*
 * Shows a waiting screen for account validation inside the given container, with the pending email
 * address, a resend-link button and a cancel link that opens a yes/no confirmation panel. Each
 * button action goes through LaunchManager with a ResultListener that hides the loading view
 * before it reports back. A confirmed cancellation runs the caller's onAnnulerCreationCompte
 * callback. start must run before onResume or onPause, because both use the checker that start
 * creates, and starting the checker runs onTestFinished straight away.
 */
package fr.zalritia.commons.activities.launch;

import android.app.Activity;
import android.graphics.Paint;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.DisplayUtils;

public class AttenteValidation implements OnBoardingActivityListener {

    private RoverCashProfile profile;

    private Activity activity;
    private ViewGroup viewContainer;
    /**
     * onAnnulerCreationCompte runs only after a confirmed cancellation succeeds; onTestFinished
     * runs each time the checker starts, so once from start and again on every onResume.
     */
    private Runnable onAnnulerCreationCompte, onTestFinished;
    private LaunchManager launchManager;

    private View loading;

    /**
     * Sibling panels: each click handler shows one of them and hides the other, so the user sees
     * either the waiting text or the cancel confirmation.
     */
    private View layoutAttente, layoutAnnuler;
    private EmailChecker checker;

    /**
     * Returns this so the caller can keep the listener and forward onResume and onPause to it.
     */
    public OnBoardingActivityListener start(Activity activity, ViewGroup viewContainer, LaunchManager launchManager, Runnable onAnnulerCreationCompte, Runnable onTestFinished) {
        profile = ProfileHolder.getInstance().getActiveProfile();
        this.activity = activity;
        this.launchManager = launchManager;
        this.viewContainer = viewContainer;
        this.onAnnulerCreationCompte = onAnnulerCreationCompte;
        this.onTestFinished = onTestFinished;

        // Inflating with attachToRoot false gives the view the container's layout params without
        // attaching it; the explicit addView then attaches it exactly once.
        View view = activity.getLayoutInflater().inflate(R.layout.attente_validation, viewContainer, false);
        viewContainer.addView(view);

        layoutAttente = view.findViewById(R.id.layout_attente);
        layoutAnnuler = view.findViewById(R.id.layout_annuler);
        loading = view.findViewById(R.id.loading);

        TextView textView = view.findViewById(R.id.txt_attente);
        // The email is formatted into the string resource first, and the result is parsed as HTML
        // so markup in the resource renders in the TextView.
        String text = CommonsCore.getResourceString(activity, R.string.texte_attente, launchManager.getEmail());
        textView.setText(Html.fromHtml(text));

        View btnRenvoyerLien = view.findViewById(R.id.btn_renvoyer_lien);
        btnRenvoyerLien.setOnClickListener(new PerformedClickListener(Log_User.Element.ACOUNT_CREATION_RENVOYER_LIEN) {
            @Override
            public void performClick(View v) {
                onClickRenvoyerLien();
            }
        });
        DisplayUtils.addRippleEffect(R.color.gris_clair, btnRenvoyerLien);

        TextView annuler = view.findViewById(R.id.txt_annuler);
        annuler.setOnClickListener(new PerformedClickListener(Log_User.Element.ACOUNT_CREATION_ANNULER, "Attente validation") {
            @Override
            public void performClick(View v) {
                onClickAnnuler();
            }
        });
        // OR-ing the underline flag into the current flags keeps the flags already set on the
        // view.
        annuler.setPaintFlags(annuler.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Created here and nowhere else, so onResume and onPause depend on start having run first.
        checker = new EmailChecker();
        checker.start();
        return this;
    }

    /**
     * Shows the loading view; both outcomes hide it again and show a popup, with the email on
     * success or the listener's message on error.
     */
    private void onClickRenvoyerLien() {
        loading.setVisibility(View.VISIBLE);
        launchManager.renvoyerLien(activity, new LaunchManager.ResultListener() {
            @Override
            public void onSuccess() {
                loading.setVisibility(View.GONE);
                MessagePopupNice.show(activity, activity.getString(R.string.lien_sent_to_, launchManager.getEmail()));
            }

            @Override
            public void onError(String message) {
                loading.setVisibility(View.GONE);
                MessagePopupNice.show(activity, message);
            }
        });
    }

    /**
     * Each call sets the Oui and Non listeners again, replacing the previous ones. The views are
     * looked up through viewContainer, which holds the inflated layout.
     */
    private void onClickAnnuler() {
        layoutAttente.setVisibility(View.GONE);
        layoutAnnuler.setVisibility(View.VISIBLE);

        TextView textView = viewContainer.findViewById(R.id.txt_confirm_annuler);
        String text = CommonsCore.getResourceString(activity, R.string.texte_confirmer_annuler, launchManager.getEmail());
        textView.setText(Html.fromHtml(text));

        View btnNon = viewContainer.findViewById(R.id.btn_non);
        btnNon.setOnClickListener(new PerformedClickListener(Log_User.Element.ACOUNT_CREATION_NOT_CONFIRME_ANNULATION) {
            @Override
            public void performClick(View v) {
                // Going back to the waiting panel needs no call to LaunchManager.
                layoutAttente.setVisibility(View.VISIBLE);
                layoutAnnuler.setVisibility(View.GONE);
            }
        });
        DisplayUtils.addRippleEffect(R.color.gris_clair, btnNon);

        View btnOui = viewContainer.findViewById(R.id.btn_oui);
        btnOui.setOnClickListener(new PerformedClickListener(Log_User.Element.ACOUNT_CREATION_CONFIRME_ANNULTION) {
            @Override
            public void performClick(View v) {
                loading.setVisibility(View.VISIBLE);
                // LaunchManager.annulerCreationCompte posts its success one second later on the
                // main looper, so the loading view stays visible for that delay before the
                // caller's callback runs.
                launchManager.annulerCreationCompte(activity, new LaunchManager.ResultListener() {
                    @Override
                    public void onSuccess() {
                        loading.setVisibility(View.GONE);
                        onAnnulerCreationCompte.run();
                    }

                    @Override
                    public void onError(String message) {
                        loading.setVisibility(View.GONE);
                        MessagePopupNice.show(activity, message);
                    }
                });
            }
        });
        DisplayUtils.addRippleEffect(btnOui);
    }

    /**
     * Restarting the checker on resume also runs onTestFinished again.
     */
    @Override
    public void onResume() { checker.start(); }
    @Override
    public void onPause() { checker.stop(); }

    /**
     * Holds only a running flag that start and stop toggle; start also runs onTestFinished
     * synchronously on the calling thread.
     */
    private class EmailChecker {
        private boolean running = false;

        private void start() {
            running = true;
            onTestFinished.run();
        }

        private void stop() {
            running = false;
        }
    }

}
