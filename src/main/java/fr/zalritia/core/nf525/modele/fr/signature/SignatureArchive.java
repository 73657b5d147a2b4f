/*
 * Builds the signature record for an archive operation of a cash register, stored in
 * spe_nf_signature_archive. The constructor keeps the per-VAT TTC string and the period grand
 * total. ajouterContenus later passes them to ajouterContenu, along with the formatted date, the
 * register code and the fixed operation type, in the same order that getDBModel and
 * getCompositionSignature list their tags. The last two tags, TAG_ARC_OEN and TAG_ARC_SIG, are not
 * added here; they are exposed through getTagOEN and getTagPrecSig instead.
 */
package fr.zalritia.core.nf525.modele.fr.signature;

import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.nf525.ConstantNF;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import static fr.zalritia.core.nf525.ConstantNF.*;

public class SignatureArchive extends SignatureNF {
	private String strTTCParTVA;
	private BigDecimal grandTotalTTCPeriode;

	public static final String SQL_TABLE = "spe_nf_signature_archive";
	public static final String PRIMARY_KEY = "id_signature_archive";

	public SignatureArchive(LMBVendeur vendeur, String codeCaisse, String strTTCParTVA, BigDecimal grandTotalTTCPeriode, String nomFichier) {
		super(vendeur, codeCaisse, nomFichier);
		this.strTTCParTVA = strTTCParTVA;
		this.grandTotalTTCPeriode = grandTotalTTCPeriode;
	}

	@Override
	public String getSqlTable() {
		return SQL_TABLE;
	}

	@Override
	protected String getKeyName() {
		return PRIMARY_KEY;
	}

	@Override
	protected ConstantNF[] getDBModel() {
		return new ConstantNF[]{ TAG_ARC_TOT_TTC_TVA, TAG_ARC_TOT_TTC, TAG_ARC_HOR_GDH, TAG_ARC_CAI_NID, TAG_ARC_OPE_TYP, TAG_ARC_OEN, TAG_ARC_SIG };
	}

	@Override
	protected ConstantNF getTagOEN() {
		return TAG_ARC_OEN;
	}

	@Override
	protected ConstantNF getTagPrecSig() {
		return TAG_ARC_SIG;
	}

	@Override
	protected void ajouterContenus() {
		ajouterContenu(TAG_ARC_TOT_TTC_TVA, strTTCParTVA);
		ajouterContenu(TAG_ARC_TOT_TTC, grandTotalTTCPeriode);
		ajouterContenu(TAG_ARC_HOR_GDH, getFormattedDate());
		ajouterContenu(TAG_ARC_CAI_NID, getCodeCaisse());
		ajouterContenu(TAG_ARC_OPE_TYP, getTypeOperation());
	}

	public String getTypeOperation() {
		// Constant label, so every archive signature records the same operation type.
		return "Archive";
	}

	public static List<String> getCompositionSignature() {
		List<String> list = new ArrayList<>();
		list.add(TAG_ARC_TOT_TTC_TVA.toString());
		list.add(TAG_ARC_TOT_TTC.toString());
		list.add(TAG_ARC_HOR_GDH.toString());
		list.add(TAG_ARC_CAI_NID.toString());
		list.add(TAG_ARC_OPE_TYP.toString());
		list.add(TAG_ARC_OEN.toString());
		list.add(TAG_ARC_SIG.toString());
		return list;
	}

}
