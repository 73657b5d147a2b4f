/*
 * Opens preview, mail, print and invoice flows for sales documents, each only after the document
 * has been fully loaded. loadDocument is the shared first step: on a worker thread it refetches an
 * empty GL document from the server, completes a sale's articles, or passes the document through
 * unchanged, then hands the result to an OnDocumentLoading callback. Because that callback can
 * arrive off the UI thread, the preview, mail and invoice helpers post their popups with
 * runOnUiThread. The duplicate print and send handlers also refuse sales for which
 * hasAnyRetournableArticle is false.
 */
package fr.zalritia.commons.utils;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.popup.factureEdition.PopupEditFactureIdentite;
import fr.zalritia.commons.popup.print.PrintTicketPopupActivity;
import fr.zalritia.commons.popup.ticket.PopupDocPreview;
import fr.zalritia.commons.popup.ticket.PopupSendMailTicket;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.document.LMBFacture;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.process.document.GenerationFactureProcess;
import fr.zalritia.tpe.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class DocActionUtils {

    /**
     * Loads the document, lets initClientDoc attach its client, then on the UI thread removes the
     * loading indicator and opens the preview.
     */
    public static void showTicket(Activity activity, LMDocument doc) {
        LMBSVProgressHUD loading = new LMBSVProgressHUD(activity).showInView(500);
        loadDocument(activity, doc, new OnDocumentLoading() {
            @Override
            public void onDocumentLoaded(LMDocument loadDocument) {
                LMDocument.initClientDoc(loadDocument, new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loading.dismiss();
                                // The indicator is dismissed in the same UI-thread step that opens
                                // the preview, so it stays up during loading and client
                                // initialisation.
                                new PopupDocPreview(activity, loadDocument).show();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Same chain as showTicket, but with no loading indicator and with true passed to the preview.
     */
    public static void showTicketWithActions(Activity activity, LMDocument doc) {
        loadDocument(activity, doc, new OnDocumentLoading() {
            @Override
            public void onDocumentLoaded(LMDocument loadDocument) {
                LMDocument.initClientDoc(loadDocument, new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new PopupDocPreview(activity, loadDocument, true).show();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Same loading chain, ending in the mail popup for the loaded document.
     */
    public static void resendTicket(Activity activity, LMDocument doc) {
        loadDocument(activity, doc, new OnDocumentLoading() {
            @Override
            public void onDocumentLoaded(LMDocument loadDocument) {
                LMDocument.initClientDoc(loadDocument, new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new PopupSendMailTicket(loadDocument).show(activity);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * The yes/no answer doubles as the action choice: yes means print, no means send by mail.
     */
    public static void handleFacture(final Activity activity, final LMBVente vente) {
        YesNoPopupNice chooseAction = new YesNoPopupNice(activity.getString(R.string.ask_choose_facture_type));
        chooseAction.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean print) {
                actForFacture(activity, vente, print);
            }
        });
        chooseAction.setYesButtonText(activity.getString(R.string.print));
        chooseAction.setNoButtonText(activity.getString(R.string.send_button));
        chooseAction.show(activity);
    }

    /**
     * Loading updates vente itself in the GL branch, because the fetched data is copied into the
     * same object, so the original vente is what the invoice process receives.
     */
    private static void actForFacture(final Activity activity, LMBVente vente, final boolean print) {
        DocActionUtils.loadDocument(activity, vente, new DocActionUtils.OnDocumentLoading() {
            @Override
            public void onDocumentLoaded(LMDocument loadDocument) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The process drives the dialogue through these callbacks: ask whether to
                        // generate, ask whether to edit, show the identity editor, then deliver
                        // the invoice or report failure.
                        new GenerationFactureProcess().start(vente, new GenerationFactureProcess.IGenerationFactureProcess() {
                            @Override
                            public void askGenerateFacture(final GenerationFactureProcess.YesNoListener listener) {
                                YesNoPopupNice yesNoPopupNice = new YesNoPopupNice(activity.getString(R.string.ask_generer_facture), activity.getString(R.string.facture));
                                yesNoPopupNice.setYesButtonText(activity.getString(R.string.oui));
                                yesNoPopupNice.setNoButtonText(activity.getString(R.string.non));
                                // The popup answer is forwarded as is to the process listener.
                                yesNoPopupNice.setOnValidateListener(listener::onAnswer);
                                yesNoPopupNice.show(activity);
                            }

                            @Override
                            public void askEditFacture(GenerationFactureProcess.YesNoListener listener) {
                                YesNoPopupNice yesNoPopupNice = new YesNoPopupNice(activity.getString(R.string.ask_edit_facture), activity.getString(R.string.facture));
                                yesNoPopupNice.setYesButtonText(activity.getString(R.string.oui));
                                yesNoPopupNice.setNoButtonText(activity.getString(R.string.non));
                                // Closing the popup without answering is forwarded separately,
                                // letting the process tell a dismissal apart from a "no".
                                yesNoPopupNice.setOnCloseListener(listener::onClose);
                                yesNoPopupNice.setOnValidateListener(listener::onAnswer);
                                yesNoPopupNice.show(activity);
                            }

                            @Override
                            public void onCannotFacture() {
                                RCToast.makeText(activity, activity.getString(R.string.facturation_impossible), Toast.LENGTH_SHORT);
                            }

                            @Override
                            public void onEditFacture(LMBFacture facture, Runnable onValidate, Runnable onCancel) {
                                new PopupEditFactureIdentite(activity, facture, onValidate, onCancel).show(activity);
                            }

                            @Override
                            public void onFactureNotFound() {
                                RCToast.makeText(activity, activity.getString(R.string.error_recup_facture), Toast.LENGTH_SHORT);
                            }

                            @Override
                            public void onFactureReady(LMBFacture facture) {
                                // The print flag chosen in handleFacture decides the last step:
                                // the print popup or the mail popup.
                                if (print) {
                                    Log_Dev.vente.i(DocActionUtils.class, "onFactureReady", "ouverture popup impression facture");
                                    PrintTicketPopupActivity.open(activity, facture);
                                } else {
                                    Log_Dev.vente.i(DocActionUtils.class, "onFactureReady", "ouverture popup envoi facture");
                                    new PopupSendMailTicket(facture).show(activity);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    public static void handleDuplicataPrint(final Activity activity, View view, final LMDocument doc) {
        // Replaces any existing click listener; the LMOnClickListener base receives the element
        // tag and the document text.
        view.setOnClickListener(new LMOnClickListener(Log_User.Element.HISTORIQUE_VENTE_LINE_IMPRIMER, doc.toString()) {
            @Override
            public void onClickDone(View v) {
                loadDocument(activity, doc, new OnDocumentLoading() {
                    @Override
                    public void onDocumentLoaded(LMDocument loadDocument) {
                        // The check reads doc, not loadDocument; for a sale with no returnable
                        // article left, a toast is shown and nothing is printed.
                        if(doc instanceof LMBVente){
                            if(!((LMBVente)doc).hasAnyRetournableArticle()){
                                RCToast.makeText(activity, activity.getString(R.string.impossible_imprimer_vente_retourne), Toast.LENGTH_SHORT);
                                return;
                            }
                        }
                        PrintTicketPopupActivity.open(activity, loadDocument);
                    }
                });
            }
        });
    }

    public static void handleDuplicataSend(final Activity activity, View view, final LMDocument doc) {
        // The send button is shown only when the ticketDemat feature is enabled, and hidden
        // otherwise.
        if (Fonctionnalites.ticket.ticketDemat.get()) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new LMOnClickListener(Log_User.Element.HISTORIQUE_VENTE_LINE_ENVOYER, doc.toString()) {
                @Override
                public void onClickDone(View v) {
                    loadDocument(activity, doc, new OnDocumentLoading() {
                        @Override
                        public void onDocumentLoaded(LMDocument loadDocument) {
                            if(doc instanceof LMBVente){
                                if(!((LMBVente)doc).hasAnyRetournableArticle()){
                                    RCToast.makeText(activity, activity.getString(R.string.impossible_envoyer_vente_retourne), Toast.LENGTH_SHORT);
                                    return;
                                }
                            }
                            // resendTicket loads the document a second time before opening the
                            // mail popup.
                            resendTicket(activity, doc);
                        }
                    });
                }
            });
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the loaded document; the thread it runs on depends on the branch taken in
     * loadDocument.
     */
    public interface OnDocumentLoading {
        void onDocumentLoaded(LMDocument loadDocument);
    }

    /**
     * Always starts a worker thread. An empty GL document is refetched and delivered on the UI
     * thread, a sale is delivered after loadFullArticleWithExterne completes, and any other
     * document is delivered directly on the worker thread.
     */
    public static void loadDocument(final Activity activity, final LMDocument document, final OnDocumentLoading onDocumentLoading) {
        Utils.ThreadUtils.createAndStart(DocActionUtils.class, "loadDocument", new Runnable() {
            @Override
            public void run() {
                if (ApplicationTemplate.isGL() && document.getDocLines().isEmpty()) {
                    // One-element array so the UI-thread runnable can store the indicator where
                    // the later dismiss step can reach it.
                    final LMBSVProgressHUD[] lmbsvProgressHUD = new LMBSVProgressHUD[1];
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lmbsvProgressHUD[0] = new LMBSVProgressHUD(activity).showInView(300);
                        }
                    });
                    // Recherche par transaction_id si renseigné, sinon par code-barre
                    String champ = StringUtils.isNotBlank(document.getDataAsString("transaction_id")) ? "transaction_id" : "code_barre";
                    GLClient.getVente(document.getDataAsString(champ), new Client.DocumentResult() {
                        @Override
                        public void run(LMDocument vente) {
                            if (vente != null) {
                                // A found sale's data and lines are copied into the caller's
                                // document, so the caller's object is updated even though the
                                // fetched one is what gets passed on.
                                document.setDatas(vente.getAllDatas());
                                document.setContentList(vente.getContentList());
                            }

                            // If the server returns nothing, the original, still empty document is
                            // delivered rather than null.
                            final LMDocument loadDocument = vente == null ? document : vente;

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lmbsvProgressHUD[0].dismiss();
                                    onDocumentLoading.onDocumentLoaded(loadDocument);
                                }
                            });
                        }
                    });
                } else if (document instanceof LMBVente) {
                    ((LMBVente) document).loadFullArticleWithExterne(new Runnable() {
                        @Override
                        public void run() {
                            onDocumentLoading.onDocumentLoaded(document);
                        }
                    });
                }else{
                    // Neither a GL document with no lines nor a sale, so it is delivered as is on
                    // the worker thread.
                    onDocumentLoading.onDocumentLoaded(document);
                }
            }
        });
    }
}
