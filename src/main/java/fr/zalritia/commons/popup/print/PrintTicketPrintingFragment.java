/*
 * Lets the user choose how many copies of a document to print, optionally pick the favourite
 * printer and the liasse format, and then prints off the UI thread. The print button reads the
 * count, disables itself and shows a HUD. A worker thread then decides whether the job is a
 * duplicate, asks permission for that when the document is not an invoice, and calls printTickets.
 * printTickets either prints liasse copies one by one through the favourite printer, or adds the
 * document to the shared DocQueueBuilder queue and hands it to EasyPrintingProcess. The host
 * activity must implement OnBackListener, which the back button calls.
 */
package fr.zalritia.commons.popup.print;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.zalritia.commons.PermissionsManager;
import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.componants.CustomCheckbox;
import fr.zalritia.commons.graphics.componants.SelectDeviceViewItem;
import fr.zalritia.commons.graphics.view.RCPrintedWrapperPreviewBuilder;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.process.EasyPrintingProcess;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.ui.utils.UiUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.document.LMBFacture;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.CheckControlCallback;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.DocQueueBuilder;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.printer.wrappers.document.DocumentWrapper;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.LockableObject;
import fr.zalritia.tpe.utils.Utils;

import java.util.List;

import nfc.NFC;

public class PrintTicketPrintingFragment extends Fragment {

    private TextView txtPrinter;
    private CustomCheckbox checkboxLiasse;
    private LinearLayout selectPrinterItemContainer;

    protected TextView txtReglement;
    protected Spinner spinnerReglements;

    /**
     * Null only for a fragment re-created by the system through the no-argument constructor;
     * onCreateView then builds no view.
     */
    protected final LMDocument document;

    protected EditText edtNb;
    private TextView txtChoixNbImpressions;
    private View btnPrint;
    private View btnMoins;
    private View btnPlus;
    private LMBSVProgressHUD loading;
    private OnBackListener mListener;
    private TextView textViewTitle;

    /**
     * Implemented by the host activity, which onAttach checks; the back button calls it so the
     * host can bring back its option list.
     */
    public interface OnBackListener {
        void onBack();
    }

    public PrintTicketPrintingFragment(LMDocument doc) {
        document = doc;
    }

    /**
     * Used by the system when it re-creates the fragment (rotation, process restore): it has no
     * document and shows nothing until the activity, which reloads the document, replaces it.
     */
    public PrintTicketPrintingFragment() {
        this(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no view returned, the fragment manager skips onViewCreated, so none of the
        // listeners that use the document are set up.
        if (document == null) return null;
        View view = inflater.inflate(CommonsCore.isTabMode() ?
                R.layout.layout_print_ticket_caisse :
                R.layout.p_layout_print_ticket_caisse, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // mListener is already set here, because onAttach runs before the view is created.
        v.findViewById(R.id.back_button).setOnClickListener(view -> mListener.onBack());
        textViewTitle = v.findViewById(R.id.txt_title);
        textViewTitle.setText(CommonsCore.getResourceString(getActivity(), getResTitleStr()));
        v.findViewById(R.id.img_cross).setOnClickListener(view -> {
            Log_User.logClick(Log_User.Element.PUPUP_IMPRESSION_NOMBRE_TICKET_CROSS);
            getActivity().finish();
        });
        txtReglement = v.findViewById(R.id.txt_reglement);
        spinnerReglements = v.findViewById(R.id.spinner_reglements);
        txtChoixNbImpressions = v.findViewById(R.id.txt_choix_nb_impression);
        btnMoins = v.findViewById(R.id.print_popup_action_moins);
        btnPlus = v.findViewById(R.id.print_popup_action_plus);
        edtNb = v.findViewById(R.id.print_popup_edt_nb_exemplaires);
        txtPrinter = v.findViewById(R.id.txt_printer);
        selectPrinterItemContainer = v.findViewById(R.id.select_printer_item);
        checkboxLiasse = v.findViewById(R.id.checkbox_liasse);


        // These must run after the lookups above, since each fills in or wires views found there.
        initNbPrint();
        initSpinnerLstImprimantes();
        initLiasse();


        btnPrint = v.findViewById(R.id.btn_print);
        btnPrint.setOnClickListener(onPrint);
    }

    protected int getResTitleStr() {
        return R.string.print_ticket_caisse;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement OnBackListener fails at attach time rather than at
            // the first back press.
            mListener = (OnBackListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnCompleteListener");
        }
    }


    private void initNbPrint() {
        txtChoixNbImpressions.setText(getTxtChoixNbimpressions());
        // The starting count is the configured number of copies from the ticket print settings.
        edtNb.setText(getActivity().getResources().getString(R.string.escape_string, GetterUtil.getString(RoverCashVariableInstance.IMPRESSION_TICKET_PARAMS.get().getPrintNbCopies())));

        btnMoins.setOnClickListener(view -> {
            int value = GetterUtil.getInt(edtNb.getText().toString());
            // The count never goes below 0: from 1 a tap gives 0, and at 0 nothing changes. The
            // plus button below has no upper bound.
            if (value > 0) {
                value--;
                edtNb.setText(String.valueOf(value));
            }
        });

        btnPlus.setOnClickListener(view -> {
            int value = GetterUtil.getInt(edtNb.getText().toString());
            value++;
            edtNb.setText(String.valueOf(value));
        });
    }

    protected String getTxtChoixNbimpressions() {
        // Once the document has been printed at least once, any new copy is a duplicate, so the
        // label asks for a number of duplicates.
        if (LMBImpression.getNbImpressionFor(document) > 0) {
            return CommonsCore.getResourceString(getActivity(), R.string.nombre_duplicatas);
        } else {
            return CommonsCore.getResourceString(getActivity(), R.string.nombre_impressions);
        }
    }

    private void initSpinnerLstImprimantes() {
        List<LMBAbstractTicketPrinter> lstAvailablePrinters = LMBPrinterUtils.getPairedPrinterDevices();
        // The printer chooser appears only with more than one paired printer; otherwise the
        // printer label is hidden. Choosing a device tries to make it the favourite and saves it
        // only when that succeeds; the failure callback does nothing.
        if (lstAvailablePrinters.size() > 1) {
            selectPrinterItemContainer.setVisibility(View.VISIBLE);
            SelectDeviceViewItem selectDeviceViewItem = new SelectDeviceViewItem<>(
                    (NFC.ActivityListenable) getActivity(),
                    lstAvailablePrinters,
                    LMBPrinterUtils.getFavoriPrinter(),
                    new SelectDeviceViewItem.OnDeviceSelected<LMBAbstractTicketPrinter>() {
                        @Override
                        public void selectedDevice(final LMBAbstractTicketPrinter device) {
                            UiUtils.Printers.setFavori(getContext(), device, new LMBAbstractTicketPrinter.SetFavoriListener() {
                                @Override
                                public void onSuccess() {
                                    device.saveDevice();
                                }

                                @Override
                                public void onFailure() {

                                }
                            });
                        }
                    });
            selectPrinterItemContainer.addView(selectDeviceViewItem.initView(selectPrinterItemContainer));
        } else {
            txtPrinter.setVisibility(View.GONE);
        }
    }

    private void initLiasse() {
        LMBAbstractTicketPrinter printer = LMBPrinterUtils.getFavoriPrinter();
        // The checkbox is made visible only when a favourite printer exists that both accepts and
        // has a liasse. printLiasse uses the same favourite printer.
        if (printer != null && printer.AcceptsLiasse() && printer.hasLiasse()) {
            checkboxLiasse.setText(CommonsCore.getResourceString(getActivity(), R.string.format_liasse));
            checkboxLiasse.setTextSize(14);
            checkboxLiasse.setVisibility(View.VISIBLE);
        }
    }

    private final View.OnClickListener onPrint = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Log_User.logClick(Log_User.Element.PUPUP_IMPRESSION_NOMBRE_TICKET,
                    edtNb.getText().toString(), textViewTitle.getText());

            // The count is read once and captured as final for the worker thread, so editing the
            // field after the tap does not change this job; 0 is the fallback given to GetterUtil.
            final int qtePrint = GetterUtil.getInt(edtNb.getText().toString(), 0);

            // The button is dimmed and disabled so a second tap cannot start another job while
            // this one runs; nothing in this class enables it again.
            btnPrint.setEnabled(false);
            btnPrint.setAlpha(0.3f);

            KeyboardUtils.hideKeyboard(getActivity(), v);
            loading = new LMBSVProgressHUD(getActivity());
            loading.setAsDialog(true);
            loading.showInView();
            // The work runs on its own thread because both canPrintDuplicata and printLiasse block
            // their caller until a callback releases a LockableObject.
            Utils.ThreadUtils.createAndStart(PrintTicketPrintingFragment.class, "onPrint", new Runnable() {
                @Override
                public void run() {
                    // Worked cases: 1 copy of a never-printed document gives 1+0=1, not a
                    // duplicate. 2 copies gives 2+0=2, a duplicate because the second copy is one.
                    // 1 copy after one earlier print gives 1+1=2, also a duplicate. On refusal,
                    // canPrintDuplicata has already closed the popup and nothing is printed.
                    boolean isDuplicata = (qtePrint + LMBImpression.getNbImpressionFor(document)) >= 2;
                    if (!isDuplicata || canPrintDuplicata()) {
                        printTickets(v, qtePrint);
                    }
                }
            });
        }
    };

    /**
     * Runs on the worker thread started by onPrint; UI work is posted back with runOnUiThread.
     */
    protected void printTickets(View v, int qtePrint) {
        if (checkboxLiasse.isChecked()) {
            // printLiasse returns only after every copy has finished or failed, so the popup
            // closes once all copies are done.
            printLiasse(qtePrint);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loading.dismiss();
                    getActivity().finish();
                }
            });
        } else {
            // Adds qtePrint copies of the document to the shared queue singleton. If the queue is
            // still empty afterwards there is nothing to send, and the popup simply closes.
            DocQueueBuilder.getInstance().queue(document, qtePrint, false);
            if (!DocQueueBuilder.getInstance().isEmpty()) {
                doPrint();
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading.dismiss();
                        getActivity().finish();
                    }
                });
            }
        }
    }

    // Bloque le thread appelant jusqu'à la réponse de la demande de permission.
    private boolean canPrintDuplicata() {
        // The test is on the exact class, so invoices skip the prompt but subclasses of LMBFacture
        // do not. For other documents, LockableObject.start blocks until release(granted) and
        // returns that value cast to Boolean. On refusal the callback also dismisses the HUD and
        // finishes the activity.
        if (document.getClass() == LMBFacture.class) {
            return true;
        } else {
            return (Boolean) LockableObject.start(new LockableObject.ILocked() {
                @Override
                public void run(final LockableObject lockTask) {
                    PermissionsManager.getInstance().askPermDuplicata(getActivity(), new PermissionsManager.OnPermissionAccepted() {
                        @Override
                        public void accepted(boolean granted, LMBVendeur vendeur) {
                            lockTask.release(granted);
                            if (!granted) {
                                loading.dismiss();
                                getActivity().finish();
                            }
                        }
                    });
                }
            });
        }
    }

    private void doPrint() {
        // The HUD is shown again on the UI thread before the shared queue is handed to
        // EasyPrintingProcess.
        getActivity().runOnUiThread(() -> loading.showInView());
        Log_Dev.vente.i(PrintTicketPrintingFragment.class, "doPrint");
        EasyPrintingProcess.printQueue(new EasyPrintingProcess.OrderSendListener() {
            @Override
            public Context getContext() {
                return getActivity();
            }

            @Override
            public void onFailed() {
                // A failure dismisses the HUD and closes the popup through onDone.
                loading.dismiss();
                onDone();
            }

            @Override
            public void orderSend() {
                // orderSend only dismisses the HUD; closing the popup is left to onDone.
                loading.dismiss();
            }

            @Override
            public void onDone() {
                // The fragment may already be detached when printing finishes; getActivity then
                // returns null and there is nothing to close.
                if (PrintTicketPrintingFragment.this.getActivity() != null) {
                    PrintTicketPrintingFragment.this.getActivity().finish();
                }
            }

            @Override
            public void noPrinter() {
                // With no printer, a toast is shown, then orderSend and onDone are reused to
                // dismiss the HUD and close the popup.
                RCToast.makeText(getActivity(), CommonsCore.getResourceString(getActivity(), R.string.no_printer));
                orderSend();
                onDone();
            }
        });
    }

    /**
     * Prints nb copies strictly one after another: each copy's print callback runs onEnd, which
     * starts the next index. With nb = 3 the indices go 1, 2, 3, and the call with 4 releases the
     * lock, which unblocks the worker thread waiting in LockableObject.start. With nb = 0 it
     * releases at once.
     */
    private void printLiasse(final int nb) {
        LockableObject.start(new LockableObject.ILocked() {
            @Override
            public void run(LockableObject lockTask) {
                print(1, lockTask);
            }

            private void print(final int index, final LockableObject lockTask) {
                if (index > nb) {
                    lockTask.release();
                } else {
                    if (nb > 1) {
                        // With several copies, each copy waits until a non-cancellable popup
                        // showing index/total is dismissed before it prints; a single copy prints
                        // without it.
                        final MessagePopupNice messagePopupNice = new MessagePopupNice("", "Impression " + index + "/" + nb);
                        messagePopupNice.setCancellable(false);
                        messagePopupNice.setOnDismissListener(new Runnable() {
                            @Override
                            public void run() {
                                Runnable onEnd = new Runnable() {
                                    @Override
                                    public void run() {
                                        print(index + 1, lockTask);
                                    }
                                };
                                print(onEnd);
                            }
                        });
                        messagePopupNice.show(getActivity());
                    } else {
                        Runnable onEnd = new Runnable() {
                            @Override
                            public void run() {
                                print(index + 1, lockTask);
                            }
                        };
                        print(onEnd);

                    }
                }
            }

            private void print(final Runnable onEnd) {
                // Each copy goes to the current favourite printer. A failure shows a toast but
                // still calls onEnd, so later copies are still attempted. Check-control messages
                // are shown in the HUD and cleared when the copy is done.
                LMBAbstractTicketPrinter printer = LMBPrinterUtils.getFavoriPrinter();
                printer.printLiasse(DocumentWrapper.createDocumentWrapper(document,
                        LMBImpression.TypeImpressions.impression,
                        false,
                        true,
                        0,
                        null,
                        new RCPrintedWrapperPreviewBuilder.CommonMotifDuplicataGetter(getActivity())
                ), new LMBPrintingCallback() {
                    @Override
                    public void onFailed(String error) {
                        RCToast.makeText(PrintTicketPrintingFragment.this.getActivity(), CommonsCore.getResourceString(PrintTicketPrintingFragment.this.getActivity(), R.string.print_fail, error));
                        onEnd.run();
                    }

                    @Override
                    public void onDone() {
                        System.err.println("printLiasse.onDone");
                        setMessage(null);
                        onEnd.run();
                    }
                }, new CheckControlCallback() {
                    @Override
                    public void onMessage(String message) {
                        System.err.println(message);
                        setMessage(message);
                    }
                });
            }

            private void setMessage(final String message) {
                // The printer callbacks reach the HUD only through runOnUiThread, whatever thread
                // they arrive on.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading.setMessage(message);
                    }
                });
            }
        });


    }

}
