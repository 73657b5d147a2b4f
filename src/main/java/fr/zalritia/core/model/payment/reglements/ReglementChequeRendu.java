/*
 * Models a cheque handed back to the customer, linked by uuid to the payment it originated from,
 * with an optional cheque number. Both values are kept as extras. When such a payment is removed
 * from a document and its type is a cheque return, it reads the source cheque's JSON from the
 * cheque_source extra. It then inserts a drawer-content row that puts that incoming cheque back
 * into its original cash drawer, before normal removal runs.
 */
package fr.zalritia.core.model.payment.reglements;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.payment.ReglementsTypes;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseContenu;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ReglementChequeRendu extends Reglement {

	public final static String ID_REGLEMENT_ORIGINE = "id_reglement_origine";
	public final static String UUID_REGLEMENT_ORIGINE = "uuid_reglement_origine";
	public static final String CHEQUE_SOURCE = "cheque_source";
	
	public ReglementChequeRendu(ReglementMode reglementMode, JSONObject reglement_infos) {
		super(reglementMode, reglement_infos);
	}

	/**
	 * The origin uuid is stored before it is validated, and a blank uuid throws after the object
	 * is built. A blank cheque number is simply not stored.
	 */
	public ReglementChequeRendu(ReglementMode reglementMode, BigDecimal montant, String numeroCheque, String uuidReglementOrigine) throws Exception {
		super(reglementMode, montant);
		setExtra(UUID_REGLEMENT_ORIGINE, uuidReglementOrigine);
		if(StringUtils.isNotBlank(numeroCheque)){
			setExtra("num_cheque", numeroCheque);
		}
		if(StringUtils.isBlank(uuidReglementOrigine)){
			throw new Exception("L'uuid origine ne doit pas être vide.");
		}
	}

	public String getNumeroChequeOrigine(){
		return GetterUtil.getString(getExtra("num_cheque"));
	}

	public String getUuidOrigine(){
		return GetterUtil.getString(getExtra(UUID_REGLEMENT_ORIGINE));
	}

	@Override
	public String getReglementIdGL() {
		// Every instance reports the same fixed identifier.
		return "2000";
	}

	@Override
	public void onRemovedFrom(LMDocument ldmDocument) {
		if(getReglementType().isRenduCheque()){
			try {
				// A missing cheque_source extra or malformed JSON throws here. Like any failure in
				// this block, it is only printed, so removal still continues.
				JSONObject chequeSource = Utils.JSONUtils.getJSONObject(getExtra(CHEQUE_SOURCE).toString());
				JSONObject infosSupp = Utils.JSONUtils.getJSONObject(chequeSource, "infos_supp");
				long idTiroirOrigine = Utils.JSONUtils.getLong(infosSupp, "id_tiroir_caisse");
				long idReglement = Utils.JSONUtils.getLong(chequeSource, "id_reglement");
				// The restored row is always typed as an incoming cheque, whatever type the source
				// record had.
				long idReglementType = ReglementType.get(ReglementsTypes.chq_entrant).getKeyValue();

				BigDecimal montant = GetterUtil.getBigDecimal(chequeSource, "montant");
				BigDecimal montantDevise = GetterUtil.getBigDecimal(chequeSource, "montant_devise");
				long idDevise = GetterUtil.getLong(chequeSource, "id_devise");

				// The drawer, payment id, amounts and currency are all taken from the source
				// cheque, with an empty JSON object as the last argument.
				QueryExecutor.insert(new TiroirCaisseContenu(idTiroirOrigine,
						idReglement,
						idReglementType,
						montant,
						montantDevise,
						idDevise,
						new JSONObject().toString()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Called whether or not the drawer row was inserted.
		super.onRemovedFrom(ldmDocument);
	}

	//PARCELABLE

	public static final Parcelable.Creator<ReglementChequeRendu> CREATOR = new Parcelable.Creator<ReglementChequeRendu>() {
		@Override
		public ReglementChequeRendu createFromParcel(Parcel in) {
			return new ReglementChequeRendu(in);
		}

		@Override
		public ReglementChequeRendu[] newArray(int size) {
			return new ReglementChequeRendu[size];
		}
	};

	protected ReglementChequeRendu(Parcel in) {
		super(in);
	}
}
