/*
 * Runs test prints from a popup: it lists five ticket types and, for each one the user has
 * checked, queues the matching wrapper on the chosen printer through RCSinglePrinterManager. Every
 * wrapper is built from the given document when it is an LMBVente, and from the sample venteTest
 * otherwise, so a test can run without a real sale. The queueing method reports whether anything
 * was queued.
 */
package fr.zalritia.rovercash;

import fr.zalritia.commons.activities.configurationsNew.TestImpressionPopupActivity;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.objectTools.LineAndQtes;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.ticket_modele.LMBImpressionTicketModele;
import fr.zalritia.core.printer.ticket_modele.TicketModelManager;
import fr.zalritia.core.printer.wrappers.RCRecuPaiementWrapper;
import fr.zalritia.core.printer.wrappers.avoir.ClientAvoirWrapper;
import fr.zalritia.core.printer.wrappers.document.DocumentWrapper;
import fr.zalritia.core.printer.wrappers.document.LMBDocumentEnAttenteWrapperNew;
import fr.zalritia.core.printer.wrappers.modele_lmb.TicketCadeauLMBWrapper;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.List;

public class RCTestImpressionPopupActivity extends TestImpressionPopupActivity {

        /**
         * The caisse ticket entry also carries every model of the caisse ticket type, from which
         * getModeleSelected later picks one; the other four entries are built without a model
         * list.
         */
        @Override
        protected List<WrapperTest> getListTestsImpression() {
        final List<WrapperTest> list = new ArrayList<>();
        list.add(new WrapperTest(CommonsCore.getResourceString(this, R.string.ticket_de_caisse), DocumentWrapper.class, TicketModelManager.getAllTicketModel(TicketModelManager.getInstance().getCaisseTicketModelType())));
        list.add(new WrapperTest(CommonsCore.getResourceString(this, R.string.ticket_cadeau), TicketCadeauLMBWrapper.class));
        list.add(new WrapperTest(CommonsCore.getResourceString(this, R.string.recu_de_paiement), RCRecuPaiementWrapper.class));
        list.add(new WrapperTest(CommonsCore.getResourceString(this, R.string.ticket_avoir), ClientAvoirWrapper.class));
        list.add(new WrapperTest(CommonsCore.getResourceString(this, R.string.ticket_de_transfert), LMBDocumentEnAttenteWrapperNew.class));
        return list;
    }

    @Override
    protected boolean generateAndQueueWrappersSelected(LMBAbstractTicketPrinter printer, LMDocument doc){
        // The quantity applies to caisse tickets only; the other types are queued once, the
        // receipt once per payment. With a quantity of 0 no caisse ticket is queued.
        int qte = GetterUtil.getInt(spinnerQuantite.getSelectedItem());
        // Stays false if nothing is checked or if every checked type queued zero items, such as
        // receipts for a document without payments.
        boolean toReturn = false;
        for(WrapperTest wrapperTest : testImpresstionAdapter.getCheckedTickets()){
            if(wrapperTest.getWrapperClass() == DocumentWrapper.class){
                LMBImpressionTicketModele modele = testImpresstionAdapter.getModeleSelected(wrapperTest);
                for(int i =0; i < qte; i++){
                    // Falls back to the default ticket model when none was picked; for example, a
                    // qte of 2 queues two identical wrappers.
                    RCSinglePrinterManager.Queue(printer, DocumentWrapper.createDocumentWrapper(doc instanceof LMBVente ? doc : venteTest, LMBImpression.TypeImpressions.preview, false, true, 0, modele != null ? modele : TicketModelManager.getInstance().getTicketModele(), null));
                    toReturn = true;
                }
            } else if(wrapperTest.getWrapperClass() == TicketCadeauLMBWrapper.class){
				boolean isVente = doc instanceof LMBVente;
				// Takes the lines with a positive quantity and sets each one to its maximum, so
				// the gift ticket covers the full quantity of every such line.
				List<LineAndQtes> selectedLines = LineAndQtes.getLinesByQtePositive(isVente ? doc : venteTest);
				for (LineAndQtes line :
						selectedLines) {
					line.selectedQte = line.maxQte;
				}
				RCSinglePrinterManager.Queue(printer, TicketCadeauLMBWrapper.getWrapper((isVente ? doc : venteTest), selectedLines));
				toReturn = true;
            } else if(wrapperTest.getWrapperClass() == RCRecuPaiementWrapper.class){
                // One receipt per payment of the document; a document without payment queues none.
                for (Reglement reglement : (doc instanceof LMBVente ? doc : venteTest).getReglements().getList()) {
                    RCSinglePrinterManager.Queue(printer, new RCRecuPaiementWrapper(doc instanceof LMBVente ? doc : venteTest, reglement, 0));
                    toReturn = true;
                }
			} else if(wrapperTest.getWrapperClass() == ClientAvoirWrapper.class){
                // The avoir ticket pairs the sample avoirTest with the document.
                RCSinglePrinterManager.Queue(printer, ClientAvoirWrapper.createAvoirWrapper(avoirTest, doc instanceof LMBVente ? doc : venteTest));
                toReturn = true;
            } else if(wrapperTest.getWrapperClass() == LMBDocumentEnAttenteWrapperNew.class){

				// The transfer ticket is built with createDocumentWrapper rather than with its own
				// wrapper class. It differs from the caisse ticket only by the third argument,
				// true, and it uses the default model in a single copy.
				RCSinglePrinterManager.Queue(printer, DocumentWrapper.createDocumentWrapper(doc instanceof LMBVente ? doc : venteTest,
						LMBImpression.TypeImpressions.preview,
						true,
						true,
						0,
						TicketModelManager.getInstance().getTicketModele(),
						null));

                toReturn = true;
            }
        }
        return toReturn;
    }
}
