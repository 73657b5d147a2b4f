/*
 * Prints gift tickets for a document: the user picks lines in a selection dialog, and the chosen
 * lines are queued as a gift ticket qtePrint times and then printed in one run. Only lines with a
 * positive quantity are offered. The work runs inside LockableObject.start, and its lock is
 * released either when a selection is made or when the dialog is dismissed. When printing ends,
 * whether it succeeds or fails, the hosting activity is closed.
 */
package fr.zalritia.rovercash.tablet.ui.activity.print;

import android.app.Activity;
import android.view.View;

import fr.zalritia.commons.composantView.lineSelection.ILinesSelected;
import fr.zalritia.commons.composantView.lineSelection.SelectedDocLines;
import fr.zalritia.commons.popup.print.PrintTicketPrintingFragment;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.objectTools.LineAndQtes;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.wrappers.modele_lmb.TicketCadeauLMBWrapper;
import fr.zalritia.rovercash.R;
import fr.zalritia.tpe.utils.LockableObject;

import java.util.List;

/**
 * Cette classe gère l'impression des tickets cadeau d'un document.<br>
 * On propose de choisir les lignes à imprimer.<br>
 * Le ticket cadeau est imprimé <strong>qtePrint</strong> fois
 */
public class PrintTicketCadeauFragment extends PrintTicketPrintingFragment {
    public PrintTicketCadeauFragment(LMDocument doc) {
        super(doc);
    }

    /** Used by the system when it re-creates the fragment, as its parent's. */
    public PrintTicketCadeauFragment() {
        super();
    }

    @Override
    protected void printTickets(View v, final int qtePrint) {

        // lockTask must be released on every way out of the dialog, so both the selection callback
        // and the dismiss listener release it.
        LockableObject.start(new LockableObject.ILocked() {
            @Override
            public void run(final LockableObject lockTask) {
                // LineAndQtes.getLinesByQtePositive limits the choice to lines with a quantity
                // above zero.
                final SelectedDocLines slc = new SelectedDocLines(getActivity().getResources().getString(R.string.ticket_cadeau), LineAndQtes.getLinesByQtePositive(document), new ILinesSelected() {
                    @Override
                    public void onDone(List<LineAndQtes> lineAndQtes) {
                        Log_Dev.vente.i(PrintTicketCadeauFragment.class, "printTicketCadeau", "queue impression ticket cadeau " + document.getReference() + " x " + qtePrint);
                        // Each copy is its own queue entry with the wrapper fetched again, so
                        // qtePrint 3 queues three identical tickets before the single Print call.
                        for (int i = 0; i < qtePrint; i++) {
                            RCSinglePrinterManager.Queue(TicketCadeauLMBWrapper.getWrapper(document, lineAndQtes));
                        }
                        // The lock is released before printing starts, so the print run does not
                        // hold it.
                        lockTask.release();
                        RCSinglePrinterManager.Print(new LMBPrintingCallback() {
                            @Override
                            public void onFailed(String errCode) {
                                // A failure is handled like a success, so the activity closes
                                // whatever the error code.
                                onDone();
                            }

                            @Override
                            public void onDone() {
                                // By the time printing ends the fragment may no longer be
                                // attached, so a null activity is skipped.
                                Activity activity = PrintTicketCadeauFragment.this.getActivity();
                                if (activity != null) activity.finish();
                            }
                        });
                    }
                });
                // This text is shown when the document has no line that can be chosen.
                slc.setMessageNoLine(getActivity().getResources().getString(R.string.error_no_ticket_cadeau));
                slc.setOnDismissListener(new Runnable() {
                    @Override
                    public void run() {
                        lockTask.release();
                    }
                });
                // show is posted to the activity's UI thread, whatever thread runs the locked
                // callback.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        slc.show(getActivity());
                    }
                });
            }
        });
    }

    @Override
    protected String getTxtChoixNbimpressions() {
        return CommonsCore.getResourceString(getActivity(), R.string.nombre_impressions);
    }

    @Override
    protected int getResTitleStr() {
        return R.string.print_ticket_cadeau;
    }

}
