/*
 * Shared signature builder for sales documents, with concrete variants for tickets (LMBVente) and
 * notes (LMBCommande) that differ only in table and key column. The constructor reads the document
 * from the model and computes its VAT summary map, its TTC total and its operation type once.
 * ajouterContenus turns these, the date and the document barcode into tagged contents in
 * getDBModel order, leaving the last two tags to getTagOEN and getTagPrecSig. Reading the barcode
 * may generate one and store it on the document when it is blank.
 */
package fr.zalritia.core.nf525.modele.fr.signature;

import fr.zalritia.core.compta.Maths;
import fr.zalritia.core.compta.TVAResume;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.core.model.codeBarre.CodeBarreManager;
import fr.zalritia.core.model.document.IDocument;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.ModelNF;
import fr.zalritia.core.nf525.NormeNFBehavior;
import fr.zalritia.core.utils.StringsUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import static fr.zalritia.core.nf525.ConstantNF.*;

/**
 * Objet de signature commun à tous les documents
 *
 * @param <T> type de document (ticket, note, facture, avoir)
 */
public abstract class SignatureDoc<T extends IDocument & NormeNFBehavior & WithLmUuid & WithBarCode> extends SignatureNF {

	/**
	 * Document being signed, taken from the model in the constructor.
	 */
	protected T docNF;

	protected HashMap<String, TVAResume> mapTvaResumes;
	protected BigDecimal montantTotal;
	protected String typeOperation;

	public SignatureDoc(ModelNF<T> modelNF) {
		super(modelNF);

		this.docNF = modelNF.getDocNF();
		// These three values are snapshots taken at construction, so later edits to the document's
		// lines or total do not reach ajouterContenus, while the barcode is read when contents are
		// added.
		this.mapTvaResumes = Maths.getTvAResumeMap(this.docNF);
		this.montantTotal = this.docNF.getMontantTTC();
		this.typeOperation = ModelNF.getTypeOperation(this.docNF);
	}

	@Override
	protected ConstantNF[] getDBModel() {
		return new ConstantNF[]{TAG_TIK_TOT_TTC_TVA, TAG_TIK_TOT_TTC, TAG_TIK_HOR_GDH, TAG_TIK_NUM, TAG_TIK_OPE_TYP, TAG_TIK_OEN, TAG_TIK_SIG};
	}

	@Override
	protected ConstantNF getTagOEN() {
		return TAG_TIK_OEN;
	}

	@Override
	protected ConstantNF getTagPrecSig() {
		return TAG_TIK_SIG;
	}

	@Override
	protected void ajouterContenus() {
		ajouterContenu(TAG_TIK_TOT_TTC_TVA, formatTvasMontant(mapTvaResumes, true)); //Total TVA
		ajouterContenu(TAG_TIK_TOT_TTC, StringsUtils.formatBigDecimalToStringNF(montantTotal)); //Total TTC de la pièce signée
		ajouterContenu(TAG_TIK_HOR_GDH, getFormattedDate()); //Horodatage de l’action
		if (docNF instanceof WithBarCode) {
			// May write a new barcode onto the document as a side effect; see getCodeBarreDocNF.
			ajouterContenu(TAG_TIK_NUM, getCodeBarreDocNF()); //Code barre pièce signée
		}
		ajouterContenu(TAG_TIK_OPE_TYP, typeOperation); //Type d’opération
	}

	/**
	 * Code à barres du document (créer si besoin)
	 */
	public String getCodeBarreDocNF() {
		try {
			if (StringUtils.isBlank(docNF.getCodeBarre())) {
				Log_Dev.nf.w(getClass(), "getCodeBarre", "Code barre vide");
				// Mutates the document: the generated code is stored on it so that later reads
				// return the same value.
				docNF.setCodeBarre(CodeBarreManager.generateBarCode(docNF));
			}
		} catch (Exception e) {
			// Failures are logged and swallowed, so the method still returns whatever code the
			// document holds, which may still be blank, rather than throwing.
			Log_Dev.nf.w(getClass(), "getCodeBarre", e.getMessage(), e);
		}
		return docNF.getCodeBarre();
	}

	/**
	 * Liste des codes des champs constituant l'objet de signature
	 */
	public static List<String> getCompositionSignature() {
		List<String> list = new ArrayList<>();
		list.add(TAG_TIK_TOT_TTC_TVA.toString());
		list.add(TAG_TIK_TOT_TTC.toString());
		list.add(TAG_TIK_HOR_GDH.toString());
		list.add(TAG_TIK_NUM.toString());
		list.add(TAG_TIK_OPE_TYP.toString());
		list.add(TAG_TIK_OEN.toString());
		list.add(TAG_TIK_SIG.toString());
		return list;
	}

	/**
	 * Classe de signature propre à un ticket
	 */
	public static class SignatureTicket extends SignatureDoc<LMBVente> {
		/**
		 * Ticket table; the inherited tag list and contents are used unchanged.
		 */
		public static final String SQL_TABLE = "spe_nf_signature_ticket";

		public SignatureTicket(ModelNF<LMBVente> modelNF) {
			super(modelNF);
		}

		@Override
		public String getSqlTable() {
			return SQL_TABLE;
		}

		@Override
		protected String getKeyName() {
			return "id_signature_ticket";
		}
	}

	public static class SignatureNote extends SignatureDoc<LMBCommande> {
		public static final String SQL_TABLE = "spe_nf_signature_note";

		public SignatureNote(ModelNF<LMBCommande> modelNF) {
			super(modelNF);
		}

		@Override
		public String getSqlTable() {
			return SQL_TABLE;
		}

		@Override
		protected String getKeyName() {
			return "id_signature_note";
		}
	}
}
