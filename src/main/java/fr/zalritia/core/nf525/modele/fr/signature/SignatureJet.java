/*
 * Builds signatures for JET event records, with variants for the audit trail and the technical
 * journal that differ only in table and key column. The constructor reads the operator code and,
 * from the record's event, its code and description, so a JET without an event fails there.
 * ajouterContenus adds the record key, those event values, the date, the operator and the register
 * code in getDBModel order. The last two tags are returned by getTagOEN and getTagPrecSig.
 */
package fr.zalritia.core.nf525.modele.fr.signature;

import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;

import java.util.ArrayList;
import java.util.List;

import static fr.zalritia.core.nf525.ConstantNF.*;

public abstract class SignatureJet extends SignatureNF {

	private String codeOperateur;
	private long idJet;
	private int codeOperation;
	private String descriptif;

	public SignatureJet(JetNF jetNF) {
		super(jetNF);
		this.idJet = jetNF.getKeyValue();
		this.codeOperateur = jetNF.getCodeVendeur();
		// Event code and label are copied now, so the signature reflects the event as it was at
		// construction.
		this.codeOperation = jetNF.getEvenement().getCode();
		this.descriptif = jetNF.getEvenement().getResDescriptif();
	}

	@Override
	protected ConstantNF[] getDBModel() {
		return new ConstantNF[]{TAG_JET_NID, TAG_JET_COD, TAG_JET_LIB, TAG_JET_HOR_GDH, TAG_JET_OPS_NID, TAG_JET_CAI_NID, TAG_JET_OEN, TAG_JET_SIG};
	}

	@Override
	protected ConstantNF getTagOEN() {
		return TAG_JET_OEN;
	}

	@Override
	protected ConstantNF getTagPrecSig() {
		return TAG_JET_SIG;
	}

	@Override
	protected void ajouterContenus() {
		ajouterContenu(TAG_JET_NID, modelNF.getKeyValue()); //Numéro du JET
		ajouterContenu(TAG_JET_COD, codeOperation); //Code de l’opération JET
		ajouterContenu(TAG_JET_LIB, descriptif); //Libellé de l’opération du JET
		ajouterContenu(TAG_JET_HOR_GDH, getFormattedDate()); //Horodatage du JET
		// The operator identifier is the seller code read from the JET in the constructor.
		ajouterContenu(TAG_JET_OPS_NID, codeOperateur); //Identifiant de l’opérateur PAR du JET
		ajouterContenu(TAG_JET_CAI_NID, getCodeCaisse()); //Identifiant de la caisse
	}

	/**
	 * Lists the same eight tags as getDBModel, in the same order, including the two not added by
	 * ajouterContenus.
	 */
	static List<String> getCompositionSignature() {
		List<String> list = new ArrayList<>();
		list.add(TAG_JET_NID.toString());
		list.add(TAG_JET_COD.toString());
		list.add(TAG_JET_LIB.toString());
		list.add(TAG_JET_HOR_GDH.toString());
		list.add(TAG_JET_OPS_NID.toString());
		list.add(TAG_JET_CAI_NID.toString());
		list.add(TAG_JET_OEN.toString());
		list.add(TAG_JET_SIG.toString());
		return list;
	}

	/**
	 * Signature propre à l'objet SIGNATURE_JET_PISTE_AUDIT
	 */
	public static class SignatureJetPisteAudit extends SignatureJet {
		public static final String SQL_TABLE = "spe_nf_signature_jet_piste_audit";

		public SignatureJetPisteAudit(JetNF jetNF) {
			super(jetNF);
		}

		@Override
		protected String getSqlTable() {
			return SQL_TABLE;
		}

		@Override
		protected String getKeyName() {
			return "id_signature_jet_piste_audit";
		}

	}

	/**
	 * Signature propre à l'objet SIGNATURE_JET_JOURNAL_TECHNIQUE
	 */
	public static class SignatureJetJournalTechnique extends SignatureJet {
		public static final String SQL_TABLE = "spe_nf_signature_jet_journal_technique";

		public SignatureJetJournalTechnique(JetNF jetNF) {
			super(jetNF);
		}

		@Override
		protected String getSqlTable() {
			return SQL_TABLE;
		}

		@Override
		protected String getKeyName() {
			return "id_signature_jet_journal_technique";
		}
	}
}
