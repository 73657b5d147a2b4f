/*
 * Builds the header block of a printed ticket. It prints the validation date, an optional item
 * count, the operation type with its barcode, order references, the till, cashier and supervisor
 * on one line, the sales zone, and any cancellation reason. manageJSONWrapper stores the context,
 * document, wrapper and param in fields before calling the helpers, because they all read those
 * fields. Subclasses add their own params through manageOthersParams and can change parts of the
 * output through the protected hooks. Each helper returns an empty string to skip its line.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;
import android.util.Pair;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBZoneVente;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.fidelity.LMBFideliteCompteClient;
import fr.zalritia.core.nf525.ModelNF;
import fr.zalritia.core.nf525.modele.fr.ticket.TicketCompteClient;
import fr.zalritia.core.nf525.modele.fr.ticket.TicketEntete;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.param.InfoNfParam;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EnteteTicketWrapperBloc extends TicketWrapperBloc {

	private static final String SHOW_CAISSE_INFO = "show_caisse_info";
	private static final String SHOW_CAISSE = "show_caisse";

	private static final String SHOW_TIME = "show_time";

	private static final String SHOW_CLIENT = "show_client";

	private static final String SHOW_CAISSIER = "show_caissier";

	private enum CaisseInfo{
		ref_interne, lib;
	}

	private boolean showCaisse = true;
	private CaisseInfo caisseInfo = CaisseInfo.ref_interne;

	protected boolean showTime = true;
	protected boolean showClient = true;
	private boolean showCaissier = true;

	protected Context context;
	protected LMDocument document;
	protected JsonWrapper jsonWrapper;

	@Override
	public void manageParams(){
		try {
			// An unknown caisse info name makes valueOf throw IllegalArgumentException. The error
			// is logged and the value falls back to ref_interne.
			this.caisseInfo = CaisseInfo.valueOf(GetterUtil.getString(params, SHOW_CAISSE_INFO));
		} catch (IllegalArgumentException ex){
			Log_Dev.ticket.w(getClass(), "manageParams", "Erreur lors de la lecture du param caisse_info " +ex.getMessage());
			this.caisseInfo = CaisseInfo.ref_interne;
		}
		this.showCaisse = GetterUtil.getBoolean(params, SHOW_CAISSE, true);
		this.showTime = GetterUtil.getBoolean(params, SHOW_TIME, true);
		this.showCaissier = GetterUtil.getBoolean(params, SHOW_CAISSIER, true);
		this.showClient = GetterUtil.getBoolean(params, SHOW_CLIENT, true);

		// Runs after the shared flags are set, so a subclass can read them here along with its own
		// keys.
		manageOthersParams(params, modelType);
	}

	protected abstract void manageOthersParams(JSONObject params, LMBImpressionTicketModele.ImpressionTicketModelType modelType);

	@Override
	protected String checkNF() {
		// Each header flag that is switched off adds one line to the error text from the parent
		// check. A fully compliant header adds nothing.
		String error = super.checkNF();

		if(!showTime){
			error += "ShowTime : false\n";
		}

		if(!showCaisse){
			error += "ShowCaisse : false\n";
		}

		if(!showCaissier){
			error += "ShowCaissier : false\n";
		}

		if(!showClient){
			error += "ShowClient : false\n";
		}

		return error;
	}

	@Override
	public JSONObject toJson() {
		// Writes the caisse info as its enum name, so manageParams can read it back with valueOf.
		JSONObject json = new JSONObject();
		try {
			json.put(SHOW_CAISSE_INFO, caisseInfo.toString());
			json.put(SHOW_CAISSE, showCaisse);

			json.put(SHOW_TIME, showTime);
			json.put(SHOW_CAISSIER, showCaissier);
			json.put(SHOW_CLIENT, showClient);

		} catch (JSONException e) {
			e.printStackTrace();

		}
		return json;
	}

	@Override
	public JsonWrapper manageJSONWrapper(Context context, JsonWrapper wrapper, LMDocument document, LMBModelParam param) {
		// These fields must be set before any helper runs. The helpers read them instead of taking
		// arguments.
		this.context = context;
		this.document = document;
		this.jsonWrapper = wrapper;
		this.modelParam = param;

		addLine(getDate());

		addLine(getNbArticles());

		addLine(getTypeOperationAndCodeBarre());

		addTicketInfo();

		addTableCouverts();

		// Blank parts are dropped before joining. If only the till is shown, e.g. the cashier is
		// switched off and there is no supervisor, the line is just the till text with no " - ".
		addLine(StringUtils.join(join(getCaisse(), getCaissier(), getSuperviseur()), " - "));

		addZoneInfos();

		addMotifAbandon();

		return wrapper;
	}

	protected void addTicketInfo(){
		if(document instanceof LMBCommande){
			LMBCommande commande = (LMBCommande) document;
			// The reference line is written straight to the wrapper. The external reference goes
			// through addLine, but its label makes it non-blank, so it is always printed for
			// orders.
			String line = "Référence : "+commande.getReferenceWithoutPrefix();
			jsonWrapper.addLine(new ColLine(line, JsonWrapperReader.TextAlign.LEFT));
			addLine("Ref. externe : "+commande.getReferenceExterne());
		}
	}

	protected String getDate(){
		// The date comes from the date_validation column. The time is appended after a space only
		// when showTime is set. The string resource chosen by getStringDateID then formats the
		// result.
		Date date = LMBDateDisplay.StringToDate(document.getDataAsString("date_validation"));
		String dateStr = LMBDateDisplay.getDisplayableDate(date, true);
		if(showTime){
			String time = LMBDateDisplay.getDisplayableTime(date, false);
			dateStr+=" "+time;
		}
		return context.getString(getStringDateID(), dateStr);
	}

	/**
	 * Item counts are off by default. A subclass turns them on by overriding this method.
	 */
	protected boolean isShowNbArticles(){
		return false;
	}

	protected String getNbArticles() {
		if(isShowNbArticles()) {
			BigDecimal nbErreur = BigDecimal.ZERO;
			// A cancelled document always shows a count of zero, without reading its article
			// details.
			if (document.isCancelled()) {
				return context.getString(R.string.document_wrapper_galeries_nb_articles, nbErreur.toPlainString());
			}
			Pair<BigDecimal, BigDecimal> result = document.getNbArticlesDetails();
			// Values are printed without trailing zeros, so 5.00 prints as 5. When the second
			// count is non-zero, both counts go into a two-value format, e.g. 3 and 1. Otherwise
			// only the first count is printed.
			if(result.second.compareTo(BigDecimal.ZERO) != 0){
				return context.getString(R.string.nb_articles_positif_negatif,
						result.first.stripTrailingZeros().toPlainString(),
						result.second.stripTrailingZeros().toPlainString()
				);
			} else {
				return context.getString(R.string.nb_articles_value,
						result.first.stripTrailingZeros().toPlainString()
				);
			}
		}
		return "";
	}

	private String getTypeOperationAndCodeBarre(){
		String barcode = getCodeBarre();
		// With no barcode the line is empty and addLine skips it, so the operation type alone is
		// never printed.
		if(StringUtils.isNotBlank(barcode)){
			return getTypeOperation()+" : "+barcode;
		}
		return "";
	}

	protected String getTypeOperation() {
		return ModelNF.getTypeOperation(document);
	}

	protected String getCodeBarre() {
		return document.getCodeBarre();
	}

	private String getCaisse(){
		if (showCaisse){
			String localCaisse = ModelNF.templateCodeCaisse();
			return context.getString(R.string.document_wrapper_caisse, localCaisse);
		}
		return "";
	}

	private String getCaissier(){
		if(showCaissier){
			String vendeurs = ModelNF.getNomVendeurs(document);
			String vendeurs_codes = ModelNF.getCodeVendeurs(document);
			// Names and codes are combined as the names, then " #", then the codes, before the
			// resource formats them.
			return context.getString(R.string.document_wrapper_caissier, vendeurs + " #"+vendeurs_codes);
		}
		return "";
	}

	private String getSuperviseur(){
		String superviseur = TicketEntete.getIdentiteSuperviseur(document);
		if(StringUtils.isNotBlank(superviseur)){
			return context.getString(R.string.document_wrapper_superviseur, StringUtils.stripAccents(superviseur));
		}
		return "";
	}

	/**
	 * Returns only the non-blank strings, in their original order.
	 */
	private List<String> join(String... str){
		List<String> result = new ArrayList<>();
        for (String s : str) {
            if (StringUtils.isNotBlank(s)) {
                result.add(s);
            }
        }
		return result;
	}

	protected void addTableCouverts(){

	}

	protected void addLine(String line) {
		addLine(line, JsonWrapperReader.TextAlign.LEFT);
	}

	private void addLine(String line, JsonWrapperReader.TextAlign align) {
		// Blank lines are skipped, which lets every helper return "" to mean "print nothing".
		if(StringUtils.isNotBlank(line)) {
			this.jsonWrapper.addLine(new ColLine(line, align, true));
		}
	}




	protected String getRefCaisse(LMDocument doc){
		return RoverCashVariableInstance.CAISSE_REF_INTERNE.get();
	}

	private void addMotifAbandon(){
		// Only sales that are cancelled or being cancelled show a reason. An empty reason adds no
		// line.
		if(document.isCancelled() || document.isCancelling()){
			if(document instanceof LMBVente){
				String motif = ((LMBVente) document).getMotifAbandonLibelle();
				if(!motif.isEmpty()){
					// A transfer reason is printed as it is. Other reasons are wrapped in the
					// localized cancellation label. Accents are stripped in both cases.
					String motifToShow = ((LMBVente) document).isMotifAbandonTransfert() ?
							motif :
							CommonsCore.getResourceString(context, R.string.document_wrapper_motif_abandon, motif);
					this.jsonWrapper.addLine(new ColLine(StringUtils.stripAccents(motifToShow), JsonWrapperReader.TextAlign.LEFT, true));
				}
			}
		}
	}

	/**
	 * Subclasses override this to print the date under a different label.
	 */
	protected int getStringDateID(){
		return R.string.document_wrapper_date;
	}

	protected void addZoneInfos() {
		String zoneLibelle = LMBZoneVente.getLibelleZone(document.getIdZone());
		// A zone with no label adds nothing. Otherwise the label is printed in upper case.
		if (zoneLibelle != null) {
			String zone = context.getString(R.string.document_wrapper_zone, zoneLibelle.toUpperCase());
			addLine(zone);
		}
	}

	private void addClientInfos() {
		Client client = document.getClient();
		if(client != null && showClient){
			jsonWrapper.jumpLine();
			String clientName = StringUtils.stripAccents(GetterUtil.getString(client.getDisplayableName()).trim());
			addLine(context.getString(R.string.document_wrapper_client, clientName));

			if (modelParam instanceof InfoNfParam) {
				((InfoNfParam) modelParam).addinfoArticle(InfoNfParam.TypeLine.CLIENT, jsonWrapper.getLine());
			}

			if(StringUtils.isNotBlank(client.getRef_interne())){
				addLine(
						context.getString(R.string.document_wrapper_galeries_num_client, client.getRef_interne()));
			}

			if(client instanceof LMBClient){
				LMBClient lmbClient = (LMBClient) client;
				String numFidelite = client.getNum_fidelite();
				if(StringUtils.isNotBlank(numFidelite)){
					addLine(context.getString(R.string.document_wrapper_galeries_carte_fidelite, numFidelite));
				}

				LMBFideliteCompteClient compteClient = lmbClient.getCompteFidelite();
				if(compteClient != null){
					BigDecimal puntosDisponibles = compteClient.getNbFidelityPoints();
					String str = context.getString(R.string.points_fidelite);
					addLine(str+" : "+puntosDisponibles.intValue());
					BigDecimal disponible = TicketCompteClient.getMontantFideliteDisponible(document);
					if (disponible.compareTo(BigDecimal.ZERO) != 0) {
						str = context.getString(R.string.disponible_fidelite);
						addLine(str+" : "+disponible.intValue());
					}
				}
			}
		}
	}

}
