/*
 * Lists the kinds of printable wrapper. Each kind has a string resource id for its label and a
 * Reprint strategy that rebuilds a wrapper from a stored LMBImpression. Kinds without a label get
 * -1, and kinds without a dedicated strategy get a WrapperCreator, which wraps the stored print as
 * a generic Re_impression. Document kinds reload their document by uuid through UIFront, and the
 * credit-note kind also reloads the credit's source document when one is recorded. printAgain
 * queues the rebuilt wrapper, prints it and reports the outcome as a Boolean.
 */
package fr.zalritia.core.printer.wrappers;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.R;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.clients.LMBClientAvoir;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.document.LMBFacture;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.wrappers.avoir.ClientAvoirWrapper;
import fr.zalritia.core.printer.wrappers.document.DocumentWrapper;

public enum WrapperType {
	DUMMY,
	GIE_TICKET,
	CLIENT_AVOIR(R.string.avoir, new Avoir_wrapperGenarator(LMBClientAvoir.class)),
	COUPON(R.string.coupon),
	TICKET_SUP,
	DEVICE,
	tic(R.string.ticket, new Doc_wrapperGenerator(LMBVente.class)),
	cdc(R.string.commande, new Doc_wrapperGenerator(LMBCommande.class)),
	blc(R.string.label_blc, new Doc_wrapperGenerator(LMBBlc.class)),
	dev(R.string.label_devis, new Doc_wrapperGenerator(LMBDevis.class)),
	fac(R.string.facture, new Doc_wrapperGenerator(LMBFacture.class)),
	BON_PREPARATION(R.string.wrapper_type_bon_fabrication),
	ANNULATION_COMMANDE,
	INFO_PRIX_ARTICLE,
	ETIQUETTE_ARTICLE,
	TICKET_CADEAU(R.string.ticket_cadeau, new WrapperCreator()),
	bitmap,
	string,
	string_qrcode,
	ticket_monetique,
	CaisseControl(R.string.caisse_controle),
	recu_paiement(R.string.recu_wrapper_title),
	synthese(R.string.synthese_ventes),
	OPERATION(R.string.operations_de_caisse),
	ADDITION(R.string.ticket_addition, new Doc_wrapperGenerator(LMBCommande.class)),
	BON_EVENT(R.string.wrapper_type_correction_bon),
	note_de_frais(R.string.note_de_frais);

	/**
	 * -1 when the constant was declared without a label resource.
	 */
	public int resString;
	/**
	 * Never null after construction, because every constructor path supplies a strategy.
	 */
	public Reprint reprint;

	WrapperType(){
		this(-1, new WrapperCreator());
	}

	WrapperType(int resString){
		this(resString, new WrapperCreator());
	}

	WrapperType(int resString, Reprint reprint) {
		this.resString = resString;
		this.reprint = reprint;
	}

	/**
	 * Enum constants are single shared instances, so changing the class here affects every later
	 * reprint through this constant. It has no effect when the strategy is not a document
	 * generator. It returns this so it can be chained.
	 */
	public WrapperType setDocClasse(Class<? extends LMDocument> classe){
		if(reprint instanceof Doc_wrapperGenerator){
			((Doc_wrapperGenerator) reprint).setClasse(classe);
		}
		return this;
	}

	public static class WrapperCreator implements Reprint{
		@Override
		public LMBWrapper getWrapper(LMBImpression impression) {
			return new LMBWrapper.Re_impression(impression);
		}
	}

	public interface Reprint {
		/**
		 * The wrapper is queued before Print is called so that the print run includes it. A
		 * failure reaches the listener only as false; its message is dropped.
		 */
		default void printAgain(LMBImpression impression, GetResponse<Boolean> successListener){
			RCSinglePrinterManager.Queue(getWrapper(impression));
			RCSinglePrinterManager.Print(new LMBPrintingCallback() {
				@Override
				public void onFailed(String s) {
					successListener.onResponse(false);
				}

				@Override
				public void onDone() {
						successListener.onResponse(true);
				}
			});
		}
		LMBWrapper getWrapper(LMBImpression impression);
	}

	public static class Doc_wrapperGenerator implements Reprint{

		Class<? extends LMDocument> classe;

		Doc_wrapperGenerator(Class<? extends LMDocument> classe){
			this.classe = classe;
		}

		@Override
		public LMBWrapper getWrapper(LMBImpression impression) {
			// The document is found by the uuid stored in the print's uuid_lm_objet data, using
			// the class currently set. The result is cast to LMDocument.
			return DocumentWrapper.createDocumentWrapper((LMDocument) UIFront.get(classe, "uuid_lm = '" + impression.getDataAsString("uuid_lm_objet") + "'"), LMBImpression.TypeImpressions.impression, null);
		}

		public void setClasse(Class<? extends LMDocument> classe) {
			this.classe = classe;
		}
	}

	static class Avoir_wrapperGenarator implements Reprint{
		Class<? extends LMBMetaModel> classe;

		Avoir_wrapperGenarator(Class<? extends LMBMetaModel> classe){
			this.classe = classe;
		}

		@Override
		public LMBWrapper getWrapper(LMBImpression impression) {
			LMBClientAvoir clientAvoir = (LMBClientAvoir) UIFront.get(classe, "uuid_lm = '" + impression.getDataAsString("uuid_lm_objet") + "'");
			LMDocument document = null;
			// An origin document is loaded only when both source_type and source_id are non-empty.
			// Otherwise document stays null and the credit wrapper is built without one.
			if(!clientAvoir.getDataAsString("source_type").isEmpty() && !clientAvoir.getDataAsString("source_id").isEmpty()){
				String type = clientAvoir.getDataAsString("source_type").toLowerCase();
				String clauseWhere = "uuid_lm = '"+ clientAvoir.getDataAsString("source_id") + "'";
				// The source type is lowercased before it is mapped to a document class.
				Class<? extends LMDocument> classeSource = LMDocument.getClassForDocType(type);
				document = (LMDocument) UIFront.get(classeSource, clauseWhere);
			}
			return ClientAvoirWrapper.createAvoirWrapper(clientAvoir,document);
		}
	}
}
