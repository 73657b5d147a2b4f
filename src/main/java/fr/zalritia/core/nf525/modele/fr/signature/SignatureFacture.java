/*
 * Builds the invoice signature, reusing the VAT map, total and operation type computed by
 * SignatureDoc but replacing its tag set with invoice tags and adding three customer fields.
 * ajouterContenus adds contents in the order of getDBModel and getCompositionSignature, and the
 * final two tags are those given by getTagOEN and getTagPrecSig. When there is no customer, the
 * customer fields are written as empty strings rather than left out.
 */
package fr.zalritia.core.nf525.modele.fr.signature;

import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.ModelNF;
import fr.zalritia.core.utils.StringsUtils;

import java.util.ArrayList;
import java.util.List;

import static fr.zalritia.core.nf525.ConstantNF.*;

/**
 * Declared on the raw SignatureDoc type, so docNF is seen only through its IDocument bound, and
 * the casts below are needed for barcode and document data.
 */
public class SignatureFacture extends SignatureDoc {

	private static final String TABLE_NAME = "spe_nf_signature_facture";
	private static final String PRIMARY_KEY = "id_signature_facture";

	public SignatureFacture(ModelNF modelNF) {
		super(modelNF);
	}

	@Override
	public String getSqlTable() {
		return TABLE_NAME;
	}

	@Override
	protected String getKeyName() {
		return PRIMARY_KEY;
	}

	@Override
	protected ConstantNF[] getDBModel() {
		return new ConstantNF[]{TAG_FAC_TTC_TXX, TAG_FAC_TOT_TTC, TAG_FAC_GDH, TAG_FAC_NID, TAG_FAC_TYP, TAG_FAC_CLI_NOM, TAG_FAC_CLI_CPP, TAG_FAC_CLI_TVA, TAG_SIG_OEN, TAG_FAC_SIG};
	}

	@Override
	protected ConstantNF getTagOEN() {
		return TAG_SIG_OEN;
	}

	@Override
	protected ConstantNF getTagPrecSig() {
		return TAG_FAC_SIG;
	}

	@Override
	protected void ajouterContenus() {
		ajouterContenu(TAG_FAC_TTC_TXX, formatTvasMontant(mapTvaResumes, true)); //Montant total TTC par taux de TVA.
		ajouterContenu(TAG_FAC_TOT_TTC, StringsUtils.formatBigDecimalToStringNF(montantTotal)); //Montant total TTC 
		ajouterContenu(TAG_FAC_GDH, getFormattedDate()); //Date heure
		if (docNF instanceof WithBarCode) {
			// The invoice number is the barcode number followed directly by the register code with
			// no separator; for example, 12345 and C1 give 12345C1.
			ajouterContenu(TAG_FAC_NID, ((WithBarCode) docNF).getCodeBarreNumber() + getCodeCaisse()); //Numéro de facture
		}
		ajouterContenu(TAG_FAC_TYP, typeOperation); //Type de l’opération.
		ajouterContenu(TAG_FAC_CLI_NOM, getNomClient()); //Nom du client
		ajouterContenu(TAG_FAC_CLI_CPP, getCpClient()); //CP du client
		ajouterContenu(TAG_FAC_CLI_TVA, getTvaIntraClientPro()); //TVA intracommunautaire du client professionnel
	}

	private String getNomClient() {
		if (docNF.getClient() != null) {
			return docNF.getClient().getNom_complet();
		}
		return "";
	}

	private String getCpClient() {
		if (docNF.getClient() != null) {
			return docNF.getClient().getCp();
		}
		return "";
	}

	private String getTvaIntraClientPro() {
		if (docNF.getClient() != null) {
			// The intra-community VAT id is read only for a non-individual customer on an
			// LMDocument; an individual customer, or a document of another type, yields an empty
			// string.
			if (!docNF.getClient().isParticular() && docNF instanceof LMDocument) {
				return ((LMDocument) docNF).getDataAsString("organisation_fiscal_id");
			}
		}
		return "";
	}

	public static List<String> getCompositionSignature() {
		List<String> list = new ArrayList<>();
		list.add(TAG_FAC_TTC_TXX.toString());
		list.add(TAG_FAC_TOT_TTC.toString());
		list.add(TAG_FAC_GDH.toString());
		list.add(TAG_FAC_NID.toString());
		list.add(TAG_FAC_TYP.toString());
		list.add(TAG_FAC_CLI_NOM.toString());
		list.add(TAG_FAC_CLI_CPP.toString());
		list.add(TAG_FAC_CLI_TVA.toString());
		list.add(TAG_SIG_OEN.toString());
		list.add(TAG_FAC_SIG.toString());
		return list;
	}
}
