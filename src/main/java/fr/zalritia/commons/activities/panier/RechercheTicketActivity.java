/*
 * Finds a past sale from a ticket number, typed or scanned, and offers actions on it. The activity
 * only supplies its title and layout and hands its container to the nested RechercheTicket.
 * RechercheTicket inflates the search content, sends Enter and camera scans to searchTicket, and
 * queries GetVenteSource. On a hit it fills the result block and binds the history line actions. A
 * return action closes the popup before opening the return screen for that sale.
 */
package fr.zalritia.commons.activities.panier;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.ActivityPopup;
import fr.zalritia.commons.activities.historique.HistoLineActions;
import fr.zalritia.commons.activities.retour.RetourArticle;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.process.retourArticle.GetVenteSource;

public class RechercheTicketActivity extends ActivityPopup {
    @Override
    protected String getLibActivity() {
        return CommonsCore.getResourceString(getActivity(), R.string.rechercher_un_ticket);
    }
    /**
     * One search helper per popup; it owns every view of the search content and, as
     * BarCodeListener, receives camera scan results.
     */
    private final RechercheTicket rechercheTicket = new RechercheTicket(getActivity());

    @Override
    protected Integer getLayoutId() {
        // The tablet flag chooses between the two popup frame layouts; the search content itself
        // is inflated separately in initView.
        return CommonsCore.isTabMode() ? R.layout.layout_activity_popup_article_inconnu : R.layout.p_layout_activity_popup_article_inconnu;
    }

    @Override
    protected void initView(LinearLayout linearLayout) {
        // The container is emptied and given the search content; the returned view is not used
        // here.
        rechercheTicket.getContentLayout(linearLayout);
    }

    /**
     * Entry point for callers: starts the popup on top of the given activity, with no extras.
     */
    public static void open(Activity activity) {
        Intent intent = new Intent(activity, RechercheTicketActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Holds the search views and state; as the BarCodeListener passed to the camera, a scanned
     * code arrives in onBarCodeScanned.
     */
    private static class RechercheTicket implements BarCodeListener {
        private final Activity activity;
        private View contentView;
        private EditText edtNumeroTicket;
        private ProgressBar progressBarSearchTicket;
        private View viewResult, viewNoResult, ticketActionLine;
        private TextView txtDate, txtVendeur, txtRef, txtClient, txtMontant;
        private ScannerUtils scanner;

        public RechercheTicket(Activity activity) {
            this.activity = activity;
        }

        /**
         * Inflates without attaching (false) so the views can be looked up before the container is
         * cleared and given this single child; returns the container, not the inflated view.
         */
        public View getContentLayout(LinearLayout linearLayout) {
            contentView = activity.getLayoutInflater().inflate(R.layout.contenu_recherche_ticket, linearLayout, false);
            initContent();
            linearLayout.removeAllViews();
            linearLayout.addView(contentView);
            return linearLayout;
        }

        private void initContent() {
            edtNumeroTicket = contentView.findViewById(R.id.edt_numero_ticket);
            progressBarSearchTicket = contentView.findViewById(R.id.progress_bar_serach_ticket);
            View imgScanTicket = contentView.findViewById(R.id.img_scan_ticket);
            viewResult = contentView.findViewById(R.id.ticket_result);
            txtDate = contentView.findViewById(R.id.ticket_date);
            txtVendeur = contentView.findViewById(R.id.ticket_user);
            txtRef = contentView.findViewById(R.id.ticket_ref);
            txtClient = contentView.findViewById(R.id.ticket_client);
            txtMontant = contentView.findViewById(R.id.ticket_amount);
            viewNoResult = contentView.findViewById(R.id.ticket_no_result);
            ticketActionLine = contentView.findViewById(R.id.ticket_action_line);

            // Must run after the edit field is bound, since it attaches listeners to it.
            initScanZone();

            // Gère l'affichage du bouton de scan
            PackageManager pm = activity.getPackageManager();
            boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
            // When the device reports no camera feature the scan icon is hidden, so a scan can
            // only start from the icon on devices that have one.
            if (hasCamera) {
                imgScanTicket.setOnClickListener(view -> {
                    ScannerUtils.startCamera(activity, this);
                });
            } else {
                imgScanTicket.setVisibility(View.GONE);
            }

        }

        private void initScanZone() {
            scanner = new ScannerUtils(this);
            // Returning false leaves every key event to the field's default handling.
            edtNumeroTicket.setOnKeyListener((view, i, keyEvent) -> {
                return false;
            });

            edtNumeroTicket.setOnEditorActionListener((textView, i, keyEvent) -> {
                // Only an Enter action starts a search; returning false still lets the default
                // editor action run.
                if (KeyboardUtils.pressedEnter(i, keyEvent)) {
                    searchTicket();
                }
                return false;
            });
        }

        @Override
        public void onBarCodeScanned(String s) {
            // The code is written into the field first because searchTicket reads its query from
            // there.
            edtNumeroTicket.setText(s);
            searchTicket();
        }

        /**
         * Each search first hides both result blocks and shows the spinner, so a previous result
         * is not left visible during a new lookup.
         */
        private void searchTicket() {
            viewResult.setVisibility(View.GONE);
            viewNoResult.setVisibility(View.GONE);
            progressBarSearchTicket.setVisibility(View.VISIBLE);

            // The second argument is passed as false; each branch of the callback posts its view
            // changes to the main looper so they run on the UI thread whatever thread calls
            // onResult.
            GetVenteSource.start(edtNumeroTicket.getText().toString(), false, new GetVenteSource.IGetVente() {
                @Override
                public void onResult(GetVenteSource.ResultGetVente resultGetVente) {
                    if (resultGetVente.venteFound != null) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            Client c = resultGetVente.venteFound.getClient();
                            // With a customer on the sale, its client data is initialised first
                            // and the display waits for that callback; without one the sale is
                            // shown at once.
                            if (c != null) {
                                LMDocument.initClientDoc(resultGetVente.venteFound, () -> displayResult(resultGetVente.venteFound,resultGetVente.venteFound.getClient()));
                            } else {
                                displayResult(resultGetVente.venteFound, null);
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // No sale found: the spinner gives way to the no-result block.
                            progressBarSearchTicket.setVisibility(View.GONE);
                            viewNoResult.setVisibility(View.VISIBLE);
                        });
                    }
                }
            });
        }

        /**
         * Runs on the UI thread once the sale is ready; a null client shows the counter-customer
         * label instead of a name.
         */
        private void displayResult(LMBVente vente, Client client) {
            progressBarSearchTicket.setVisibility(View.GONE);
            viewResult.setVisibility(View.VISIBLE);
            txtDate.setText(LMBDateDisplay.getDisplayableDateAndTime(vente.getCreationDate(), false));
            txtVendeur.setText(vente.getVendeur().getPseudo());
            txtRef.setText(vente.getCodeBarreNumber());
            txtClient.setText(client != null ? client.getDisplayableName() : CommonsCore.getResourceString(activity, R.string.client_comptoir));
            txtMontant.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(vente.getMontantTTC()));
            // Binds the action line to this sale and routes its actions to
            // onHistoDocActionListener.
            HistoLineActions.initLineListeners(activity, ticketActionLine, vente, onHistoDocActionListener);
        }

        /**
         * Both actions close the popup with onBackPressed; a return then opens the return screen
         * for the same sale from the same activity.
         */
        private final HistoLineActions.OnHistoDocActionListener onHistoDocActionListener = new HistoLineActions.OnHistoDocActionListener() {
            @Override
            public void onRetour(LMBVente vente) {
                activity.onBackPressed();
                RetourArticle.open(activity, vente);
            }

            @Override
            public void onPayTicket() {
                activity.onBackPressed();
            }
        };

    }
}
