/*
 * Applies French NF525 rules to sales documents and cash-drawer moves. It fills each object's
 * norme JSON, traces tickets and invoices as ordered sections, and records grand totals and period
 * or fiscal-year closings, each with jet events around the trace. On launch, a background task
 * logs a startup jet and archives at once. It then schedules a daily archive at midnight and logs
 * an event for each missing company identifier. The timer field is the only instance state, and
 * once set it blocks a second schedule.
 */
package fr.zalritia.core.nf525;

import android.content.Context;
import android.os.AsyncTask;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.json.parcelable.JSONArrayParcelable;
import fr.zalritia.core.json.parcelable.JSONObjectParcelable;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.model.LMBPays;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.document.IDocument;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMBFacture;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.VenteLineDetailVendeur;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMove;
import fr.zalritia.core.nf525.modele.fr.facture.AbstractFacture;
import fr.zalritia.core.nf525.modele.fr.facture.FactureClient;
import fr.zalritia.core.nf525.modele.fr.facture.FactureEmetteur;
import fr.zalritia.core.nf525.modele.fr.facture.FactureEntete;
import fr.zalritia.core.nf525.modele.fr.facture.FactureLignes;
import fr.zalritia.core.nf525.modele.fr.facture.FactureMontantParTVA;
import fr.zalritia.core.nf525.modele.fr.facture.FacturePied;
import fr.zalritia.core.nf525.modele.fr.facture.FactureReglements;
import fr.zalritia.core.nf525.modele.fr.grandsTotaux.GrandTotalExercice;
import fr.zalritia.core.nf525.modele.fr.grandsTotaux.GrandTotalJournalier;
import fr.zalritia.core.nf525.modele.fr.grandsTotaux.GrandTotalTicket;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;
import fr.zalritia.core.nf525.modele.fr.ticket.AbstractTicket;
import fr.zalritia.core.nf525.modele.fr.ticket.TicketCompteClient;
import fr.zalritia.core.nf525.modele.fr.ticket.TicketEntete;
import fr.zalritia.core.nf525.modele.fr.ticket.TicketLignes;
import fr.zalritia.core.nf525.modele.fr.ticket.TicketMontantTotal;
import fr.zalritia.core.nf525.modele.fr.ticket.TicketReglements;
import fr.zalritia.core.nf525.modele.fr.ticket.TicketTotal;
import fr.zalritia.core.printer.ticket_modele.param.InfoNfParam;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class LegislationFR extends Legislation {
	/**
	 * Static, yet the constructor overwrites it with the runtime class's simple name, so the last
	 * constructed instance sets it for all instances.
	 */
	private static String TAG = LegislationFR.class.getSimpleName();
	/**
	 * Stays null until the startup task schedules the daily archive; once set, any later call to
	 * scheduleArchivageMinuit on this instance returns early.
	 */
	private Timer timer;

	public LegislationFR() {
		super();
		TAG = getClass().getSimpleName();
	}

	/* * * ***************************************/
	/* API JETS NF */
	/* * * ***************************************/

	public static final String NAME = "NF525";

	@Override
	public void enregistrerGrandTotalTicket(LMBVente ticketEncours) {
		Log_Dev.nf.i(getClass(), "enregistrerGrandTotalTicket");
		checkActiveAndCrash();
		GrandTotalTicket grandTotalTicket = new GrandTotalTicket(ticketEncours);
		tracer(grandTotalTicket);
	}

	@Override
	public void autoArchivageNF(Date dateArchivage) {
		Log_Dev.nf.i(getClass(), "autoArchivageNF");
		checkActiveAndCrash();
		try {
			// A null date means archive as of now; ProcessArchivage runs asynchronously, and an
			// exception raised while starting it is only logged.
			if (dateArchivage == null){
				dateArchivage = new Date();
			}
			new ProcessArchivage().execute(dateArchivage);
		} catch (Exception e) {
			Log_Dev.nf.e(getClass(), "autoArchivageNF", e.getMessage(), e);
		}
	}

	@Override
	public void onLaunchApplication() {
		// All startup work runs off the calling thread; LegislationNFInit sets its order.
		new LegislationNFInit().execute();
	}

	@Override
	public boolean handlePrint(){
		MappingManager mappingManager = MappingManager.getInstance();
		// The value is unboxed below, so the country variable must hold a value.
		Long idPays = mappingManager.getVariableValue(RoverCashVariableInstance.ROVERCASH_ID_COUNTRY);
		return LMBPays.isFranceOuDomTom(idPays.longValue());
	}

	@Override
	public String getNormeName() {
		checkActiveAndCrash();
		return NAME;
	}

	@Override
	public void initNorme(NormeNFBehavior normeNFBehavior) {
		String nomFichier = normeNFBehavior.getPrefixeTable();

		Log_Kpi kpiDoc = new Log_Kpi(Log_Kpi.KpiMetrics.NF_INIT_NORME_DOCUMENT)
				.addInfoSupp("nomFichier", nomFichier);

		checkActiveAndCrash();
		normeNFBehavior.initNormeNFDatas(CommonsCore.getContext());

		kpiDoc.end();
	}

	@Override
	public void initNorme(DocContentNormeNFBehavior docContentNFBehavior) {
		String typeOp = docContentNFBehavior.getTypeOp();

		Log_Kpi kpiLine = new Log_Kpi(Log_Kpi.KpiMetrics.NF_INIT_NORME_LINE)
				.addInfoSupp("typeOperation", typeOp);

		checkActiveAndCrash();
		docContentNFBehavior.initNormeNFDatas();

		kpiLine.end();
	}

	@Override
	public void initNorme(TiroirCaisseMove caisseMove, LMDocument currDoc) {

		Log_Kpi kpiCaisseMove = new Log_Kpi(Log_Kpi.KpiMetrics.NF_INIT_NORME_CAISSE_MOVE);

		checkActiveAndCrash();
		// The payment type's label is stored twice below, under TYPE_OP and under CODE_OP.
		String typeOp = getTypeOpTicketReglements(ReglementType.get(caisseMove.getIdReglementType().longValue()));

		JSONObject nfDatas = null;
		try {
			// Existing norme JSON is extended, not replaced. If parsing it throws, nfDatas stays
			// null and setData stores null. A failure after parsing keeps the fields put so far.
			nfDatas = StringUtils.isNotBlank(caisseMove.getNorme()) ? new JSONObjectParcelable(caisseMove.getNorme()) : new JSONObjectParcelable();
			putNormeName(nfDatas);
			nfDatas.put(ConstantNF.TYPE_OP.toString(), typeOp);
			nfDatas.put(ConstantNF.CODE_OPERATEUR.toString(), VendeurHolder.getCurrentId());
			nfDatas.put(ConstantNF.CODE_CENTRE_PROFIT.toString(), MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.COMPANY_CODE_CENTRE_PROFIT));
			// withCode is true, so vendor ids go under CODE_VENDEUR, not names.
			updateNormeNomVendeurJson(currDoc, nfDatas, true);
			nfDatas.put(ConstantNF.CODE_OP.toString(), typeOp);
		} catch (JSONException e) {
			Log_Dev.nf.w(getClass(), "initNorme", "Problème lors de la génération du JSON de norme " + e.getMessage());
			e.printStackTrace();
		}
		caisseMove.setData("norme", nfDatas);

		kpiCaisseMove.end();
	}

	@Override
	public void validateNFDatas(NormeNFBehavior normeNFBehavior){
		String nomFichier = normeNFBehavior.getPrefixeTable();
		Log_Kpi kpi = new Log_Kpi(Log_Kpi.KpiMetrics.NF_VALIDATE_NORME_DOCUMENT)
				.addInfoSupp("nomFichier", nomFichier);

		normeNFBehavior.validateNFDatas();
		kpi.end();
	}

	/**
	 * A null id throws on unboxing before the lookup.
	 */
	public static String getTypeOpTicketReglements(Long idTypeReglement) {
		return getTypeOpTicketReglements(ReglementType.get(idTypeReglement.longValue()));
	}


	public static String getTypeOpTicketReglements(ReglementType typeReglement) {
		checkActiveAndCrash();
		return typeReglement.getLibelle();
	}


	/**
	 * Builds a JSON array of vendor keys: ids when withCode, names otherwise. For a sale, each
	 * line adds its detail vendors, or the document vendor when it has none. Repeats are dropped
	 * by string value, and first-seen order is kept. Example: lines with vendors [3], [] and [3,
	 * 7], with document vendor 5, give [3, 5, 7]. Any other document yields a single entry.
	 */
	private void updateNormeNomVendeurJson(LMDocument currDoc, JSONObject nfDatas, boolean withCode) throws JSONException {
		checkActiveAndCrash();

		JSONArrayParcelable typeOperationsJSONArray = new JSONArrayParcelable();

		if(currDoc instanceof  LMBVente){
			LMBVente vente = (LMBVente) currDoc;
			// keys already added, compared as whole values
			Set<String> keysAdded = new HashSet<>();

			for(LMBDocLineVente docLineVente : vente.getContentList()){
				List<Object> lineTypeOperations = new ArrayList<>();
				List<VenteLineDetailVendeur> listVendeurDetail = docLineVente.getDetailVendeur();

				if(listVendeurDetail.isEmpty()){
					LMBVendeur currentVendeur = currDoc.getVendeur();
					Object data = withCode ? Long.valueOf(currentVendeur.getKeyValue()) : currentVendeur.getNomComplet();
					lineTypeOperations.add(data);
				} else {
					for(VenteLineDetailVendeur vendeurDetail : listVendeurDetail){
						Object data = withCode ? Long.valueOf(vendeurDetail.getIdVendeur()) : vendeurDetail.getNomVendeur();
						lineTypeOperations.add(data);
					}
				}

				for(Object keyDetail : lineTypeOperations){
					// add returns false for a string already seen, so that key is skipped.
					if (keysAdded.add(keyDetail.toString())) {
						typeOperationsJSONArray.put(keyDetail);
					}
				}
			}
		} else {
			LMBVendeur vendeur = currDoc.getVendeur();
			Object keyVendeur = withCode ? Long.valueOf(vendeur.getKeyValue()) : vendeur.getNomComplet();
			typeOperationsJSONArray.put(keyVendeur);
		}


		ConstantNF cleConstante = withCode ? ConstantNF.CODE_VENDEUR : ConstantNF.NOM_VENDEUR;
		nfDatas.put(cleConstante.toString(), typeOperationsJSONArray);
	}


	@Override
	public GrandTotalExercice clotureExercice(int excercice) {
		Log_Kpi kpi = new Log_Kpi(Log_Kpi.KpiMetrics.NF_TRACE_GRAND_TOTAL_EXERCICE);
		GrandTotalExercice grandTotalExercice = new GrandTotalExercice(excercice);
		// The grand total is traced before the closing event, so the event always follows a
		// recorded total.
		tracer(grandTotalExercice);
		kpi.end();
		JetNF.tracer(NFEvenement.CLOTURE_EXERCICE, CommonsCore.getContext().getString(R.string.nf_excercice) + " : " + excercice);
		return grandTotalExercice;
	}

	@Override
	public GrandTotalJournalier cloturePeriode(Date dateCloture) {
		Context context = CommonsCore.getContext();
		Log_Dev.nf.i(getClass(), "cloturePeriode", new DateUtils.MyDate(dateCloture).toString());
		Log_Kpi kpi = new Log_Kpi(Log_Kpi.KpiMetrics.NF_TRACE_GRAND_TOTAL_JOURNALIER);
		GrandTotalJournalier grandTotalJournalier = new GrandTotalJournalier(dateCloture);
		// Both totals are read once and reused, so the opening and closing events carry the same
		// text.
		String gtt = "; GT = " + grandTotalJournalier.getTotalTTC();
		String totalPerpetuel = "; " + context.getString(R.string.nf_cumul_perpetuel_, grandTotalJournalier.getTotalPerpetuelAbs());
		// INIT_CLOTURE_PERIODE and CLOTURE_PERIODE bracket the grand total trace.
		JetNF.tracer(NFEvenement.INIT_CLOTURE_PERIODE, context.getString(R.string.period) + " : " + dateCloture + gtt + totalPerpetuel);
		tracer(grandTotalJournalier);
		JetNF.tracer(NFEvenement.CLOTURE_PERIODE, context.getString(R.string.period) + " : " + dateCloture + gtt + totalPerpetuel);
		kpi.end();
		return grandTotalJournalier;
	}

	@Override
	public void tracerTickets(IDocument doc, ModelNF modelNF, HashMap<InfoNfParam.TypeLine, Integer> mapNumLines, boolean hasDelayedDate) {
		if (Log_Dev.nf.i()) {
			Log_Dev.nf.i(LegislationFR.class, "tracerTickets", doc.getDocTypeString() + " : " + doc.getCodeBarre() + "\n" + Utils.getLogStack());
		}

		Log_Kpi kpi = new Log_Kpi(Log_Kpi.KpiMetrics.NF_TRACE_TICKET);
		Context context = CommonsCore.getContext();

		// The caller's model is refreshed first, so a reused TicketEntete carries the current
		// delayed-date flag.
		updateDocEntete(modelNF, hasDelayedDate);

		// Six sections are traced in this order. A passed TicketEntete is reused as the header;
		// otherwise a new one is built from the document.
		ArrayList<AbstractTicket> ticketAbstractList = new ArrayList<>(Arrays.asList(
				modelNF instanceof TicketEntete ? (TicketEntete) modelNF : new TicketEntete(context, doc, hasDelayedDate),
				new TicketLignes(doc),
				new TicketTotal(doc),
				new TicketCompteClient(doc),
				new TicketMontantTotal(doc),
				new TicketReglements(context, doc))
		);
		// Every section gets the same line-number map. After all six, doc is cast to
		// NormeNFBehavior and marked traced, so doc must implement that type.
		for (AbstractTicket currentTicket : ticketAbstractList) {
			currentTicket.setMapNumLine(mapNumLines);
			tracer(currentTicket);
		}

		((NormeNFBehavior) doc).setTraced(true);
		kpi.end();
	}

	private void updateDocEntete(ModelNF modelNF, boolean hasDelayedDate) {
		// A null model is allowed and simply skips the refresh.
		if (modelNF == null){
			return;
		}

		modelNF.update(hasDelayedDate);
	}

	@Override
	public void tracerFacture(LMBFacture facture, ModelNF modelNF, HashMap<InfoNfParam.TypeLine, Integer> mapNumLines, boolean hasDelayedDate) {
		Log_Kpi kpi = new Log_Kpi(Log_Kpi.KpiMetrics.NF_TRACE_FACTURE);

		updateDocEntete(modelNF, hasDelayedDate);

		// Seven invoice sections are traced in this order. modelNF is only refreshed and is never
		// one of them.
		List<AbstractFacture> factureAbstractList = Arrays.asList(
				new FactureEntete(facture, hasDelayedDate),
				new FactureEmetteur(facture),
				new FactureClient(facture),
				new FactureLignes(facture),
				new FactureReglements(facture),
				new FactureMontantParTVA(facture),
				new FacturePied(facture));

		for (AbstractFacture currentFacture : factureAbstractList) {
			currentFacture.setMapNumLine(mapNumLines);
			tracer(currentFacture);
		}
		// The invoice is marked traced only after every section has been traced.
		facture.setTraced(true);
		kpi.end();
	}

	/* * * ***************************************/
	/* CLASS */
	/* * * ***************************************/

	private class LegislationNFInit extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			JetNF.tracerJetDemarrage();

			autoArchivageNF();

			scheduleArchivageMinuit();

			MappingManager mappingManager = MappingManager.getInstance();
			String siret = mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_SIRET);
			String codeApe = mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_APE);
			String tva = mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_TVA);
			// A value equal to this resource text counts as missing, the same as a blank one.
			String libelleNonRenseigne = CommonsCore.getResourceString(R.string.non_renseigne_masc);

			if (StringUtils.isBlank(siret) || siret.equals(libelleNonRenseigne)) {
				JetNF.tracer(NFEvenement.MISSING_COMPANY_SIRET);
			}

			if (StringUtils.isBlank(codeApe) || codeApe.equals(libelleNonRenseigne)) {
				JetNF.tracer(NFEvenement.MISSING_COMPANY_APE);
			}

			if (StringUtils.isBlank(tva) || tva.equals(libelleNonRenseigne)) {
				JetNF.tracer(NFEvenement.MISSING_COMPANY_TVA);
			}

			RoverCashLicense.manageDateConnection();
			return null;
		}

		private void scheduleArchivageMinuit() {
			if (timer != null){
				return;
			}

			// Targets the next midnight. Example: at 14:30 the first run is at 00:00 of the next
			// day, then every 86,400,000 ms (24 h).
			Calendar microServicesRefresh = Calendar.getInstance();
			microServicesRefresh.add(Calendar.DATE, 1);
			microServicesRefresh.set(Calendar.HOUR_OF_DAY, 0);
			microServicesRefresh.set(Calendar.MINUTE, 0);

			Date date = microServicesRefresh.getTime();
			Log_Dev.nf.i(LegislationFR.class, "scheduleArchivageMinuit", "archivage programmé pour " + date.toString());

			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					Log_Dev.nf.i(LegislationFR.class, "scheduleArchivageMinuit", "archivage programmé lancé à " + Calendar.getInstance().getTime().toString());
					// Each run archives through the no-argument variant, with no date passed.
					autoArchivageNF();
				}
			}, date, 24L * 60 * 60 * 1000);
		}
	}

	public static void deletedCsvFilesFeatureNotImplemented(String method) {
		// In debug or staging it posts a high-importance message naming the method. The warning
		// log is written in every build.
		if (DebugHolder.isDebugOrStaging()) {
			String message =
					"Ceci est un message pour prévenir les devs qu'il reste des choses à implémenter en NF2.0 depuis que le système des fichiers CSV a été supprimé." +
							"\nCe message n'apparait qu'en debug/staging." +
							"\nMéthode concernée : " + method;
			RoverCashMessageService.getInstance().postInfo(message, RoverCashMessageService.ImportanceLevel.HIGH);
		}

		Log_Dev.nf.w(LegislationFR.class, "[ERROR_NF2.0]", "deletedCsvFilesFeatureNotImplemented  > " + method);
	}
}
