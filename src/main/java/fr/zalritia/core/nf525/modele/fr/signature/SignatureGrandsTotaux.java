/*
 * Builds signatures for grand totals, with one variant for period totals and one for ticket totals
 * that differ only in their SQL table. The constructor copies from the GrandTotalNF the formatted
 * per-VAT TTC string, the TTC total, the perpetual real total and the period id. ajouterContenus
 * then adds them with the date in the order of getDBModel and getCompositionSignature, and the two
 * final tags are returned by getTagOEN and getTagPrecSig.
 */
package fr.zalritia.core.nf525.modele.fr.signature;

import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.modele.fr.grandsTotaux.GrandTotalNF;
import fr.zalritia.core.utils.StringsUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import static fr.zalritia.core.nf525.ConstantNF.*;

public abstract class SignatureGrandsTotaux extends SignatureNF {

	private String strTTCParTVA;
	private BigDecimal montantPerpetuelReel, montantTTC;
	private String idPeriode;

	/**
	 * Shared by both variants, so both tables are keyed by a column named ID.
	 */
	private static final String PRIMARY_KEY = "ID";

	public SignatureGrandsTotaux(GrandTotalNF grandTotalNF) {
		super(grandTotalNF);
		// Values are captured here, so changes to the grand total after construction are not
		// signed.
		strTTCParTVA = grandTotalNF.getFormattedTVA(true);
		montantPerpetuelReel = grandTotalNF.getTotalPerpetuelReel();
		montantTTC = grandTotalNF.getTotalTTC();
		idPeriode = grandTotalNF.getIdPeriode();
	}

	@Override
	protected String getKeyName() {
		return PRIMARY_KEY;
	}

	@Override
	protected ConstantNF[] getDBModel() {
		return new ConstantNF[]{TAG_GTX_MTN_TVA_TTC, TAG_GTX_TTC, TAG_GTX_PER_TTC, TAG_GTX_HOR_GDH, TAG_GTX_NID, TAG_GTX_OEN, TAG_GTX_SIG};
	}

	@Override
	protected ConstantNF getTagOEN() {
		return TAG_GTX_OEN;
	}

	@Override
	protected ConstantNF getTagPrecSig() {
		return TAG_GTX_SIG;
	}

	@Override
	protected void ajouterContenus() {
		ajouterContenu(TAG_GTX_MTN_TVA_TTC, strTTCParTVA);
		ajouterContenu(TAG_GTX_TTC, StringsUtils.formatBigDecimalToStringNF(montantTTC));
		// The perpetual total comes after the period TTC and before the date; moving it would
		// break the match with getDBModel and getCompositionSignature.
		ajouterContenu(TAG_GTX_PER_TTC, StringsUtils.formatBigDecimalToStringNF(montantPerpetuelReel));
		ajouterContenu(TAG_GTX_HOR_GDH, getFormattedDate());
		ajouterContenu(TAG_GTX_NID, idPeriode);
	}

	/**
	 * Package-private, unlike the public lists of the document and archive signatures.
	 */
	static List<String> getCompositionSignature() {
		List<String> list = new ArrayList<>();
		list.add(TAG_GTX_MTN_TVA_TTC.toString());
		list.add(TAG_GTX_TTC.toString());
		list.add(TAG_GTX_PER_TTC.toString());
		list.add(TAG_GTX_HOR_GDH.toString());
		list.add(TAG_GTX_NID.toString());
		list.add(TAG_GTX_OEN.toString());
		list.add(TAG_GTX_SIG.toString());
		return list;
	}

	/**
	 * Classe propre à la signature de l'objet GrandTotalPeriode
	 */
	public static class SignatureGrandTotalPeriode extends SignatureGrandsTotaux {
		public static final String SQL_TABLE = "spe_nf_signature_grand_total_periode";

		public SignatureGrandTotalPeriode(GrandTotalNF grandTotal) {
			super(grandTotal);
		}

		/**
		 * Nom de la table SQL dans laquelle stocker l'objet de signature
		 */
		@Override
		protected String getSqlTable() {
			return SQL_TABLE;
		}
	}

	/**
	 * Classe propre à la signature de l'objet GrandTotalTicket
	 */
	public static class SignatureGrandTotalTicket extends SignatureGrandsTotaux {
		public static final String SQL_TABLE = "spe_nf_signature_grand_total_ticket";

		public SignatureGrandTotalTicket(GrandTotalNF grandTotal) {
			super(grandTotal);
		}

		/**
		 * Nom de la table SQL dans laquelle stocker l'objet de signature
		 */
		@Override
		protected String getSqlTable() {
			return SQL_TABLE;
		}
	}
}
