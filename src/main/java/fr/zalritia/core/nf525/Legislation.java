/*
 * Provides the shared fiscal-norm layer of the till: a lazily built singleton, chosen from the
 * configured country, exposes abstract hooks for norm setup, printing and per-sale totals, plus
 * common code that builds period or annual archives and logs events through JetNF. Activation is
 * decided by getResultActive, which most public operations consult first through
 * checkActiveAndCrash. SendSavesTask turns an archive into its zip file and posts it as multipart
 * data to the saves API, reporting back through PostArchiveListener.
 */
package fr.zalritia.core.nf525;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.appHealth.archives.archiveNF.ArchivesNF;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.RCHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.model.LMBPays;
import fr.zalritia.core.model.document.IDocument;
import fr.zalritia.core.model.document.LMBFacture;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMove;
import fr.zalritia.core.nf525.modele.fr.archive.ArchiveInfoNF;
import fr.zalritia.core.nf525.modele.fr.grandsTotaux.GrandTotalExercice;
import fr.zalritia.core.nf525.modele.fr.grandsTotaux.GrandTotalJournalier;
import fr.zalritia.core.nf525.modele.fr.grandsTotaux.GrandTotalManuel;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;
import fr.zalritia.core.printer.ticket_modele.param.InfoNfParam;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.tpe.utils.Utils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Legislation {

	public static final String NUM_CERT_RC = "0121";
	public static final String NUM_CERT_AK = "0277";
	private static Legislation SINGLETON;
	private static final String TAG = "Legislation";
	public static final String CATEG_CERT = "B";
	/**
	 * Starts as the RC certificate number for every new instance, so a value set through
	 * setNumCertificat is lost when refreshInstance builds a new singleton.
	 */
	private String numCertificat = NUM_CERT_RC;
	private String categCertificat = CATEG_CERT;

	/**
	 * Built once and reused until killInstance clears it. A France or DOM-TOM country id gives
	 * LegislationFR and any other gives LegislationZero; in that second case, if the norm is
	 * active, the country label is logged as LOCALE_NOT_HANDLED so the unsupported setup is
	 * recorded.
	 */
	public static Legislation getInstance() {
	    if (SINGLETON == null) {
			long countryId = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_ID_COUNTRY).longValue();
			if (LMBPays.isFranceOuDomTom(countryId)) {
				SINGLETON = new LegislationFR();
			} else {
				SINGLETON = new LegislationZero();
				if (isActive()) {
					// L'application est active (sans France donc), donc on trace cette config "pas gérée" dans le NF (uniquement si NF actif...)
					LMBPays lmbPays = (LMBPays) UIFront.getById(new LMBSimpleSelectById(LMBPays.class, countryId));
					JetNF.tracer(NFEvenement.LOCALE_NOT_HANDLED, lmbPays.getDataAsString("lib"));
				}
			}
		}
		return SINGLETON;
	}

	/**
	 * Needed after the country setting changes, since getInstance only picks the subclass when the
	 * singleton is null.
	 */
	public static void refreshInstance() {
		killInstance();
		getInstance();
	}

	public static void killInstance() {
		SINGLETON = null;
	}

	public abstract void initNorme(TiroirCaisseMove tiroirCaisseMove, LMDocument document);

	public abstract void initNorme(DocContentNormeNFBehavior normeNFBehavior);

	/** Lie une norme (et son instance de {@link NormeNFBehavior} ) au document */
	public abstract void initNorme(NormeNFBehavior normeNFBehavior);

	public abstract void onLaunchApplication();

	public abstract String getNormeName();

	public abstract void validateNFDatas(NormeNFBehavior behavior);

	/**
	 * Uses the current time as the archiving reference date.
	 */
	public void autoArchivageNF() {
		autoArchivageNF(new Date());
	}

	public abstract void autoArchivageNF(Date date);

	/**
	 * Runs the activation check before writing the subclass norm name under the "norme" key.
	 */
	protected void putNormeName(JSONObject json) throws JSONException {
		checkActiveAndCrash();
		json.put("norme", getNormeName());
	}

	public ArchiveInfoNF archiveFiscaleManuel(){
		checkActiveAndCrash();
		// Resetting to midnight and subtracting one second gives the end of the previous day, so
		// if called mid-morning on any day the archive stops at 23:59:59 the day before. The start
		// is the first day of the year of that end date, so on the first of January both bounds
		// fall in the previous year.
		final Date date = DateUtils.addSecondsToDate(DateUtils.resetHoursOfDate(Calendar.getInstance().getTime()), -1);
		return archiveJournalier(DateUtils.getFirstDayOfYear(date), date);
	}

	public ArchiveInfoNF archiveClotureTerminal(){
		// Covers from the first day of the current year up to the present moment.
		Date date = Calendar.getInstance().getTime();
		return archiveClotureTerminal(DateUtils.getFirstDayOfYear(date), date);
	}

	public ArchiveInfoNF archiveClotureTerminal(Date dateDebut, Date dateFin){
		checkActiveAndCrash();
		// The closing event is logged before the totals are computed and the archive is written.
		JetNF.tracer(NFEvenement.CLOTURE_TERMINAL, dateDebut+" - "+dateFin);
		final GrandTotalManuel.GrandTotalCloture grandTotalCloture = new GrandTotalManuel.GrandTotalCloture(dateDebut, dateFin);
		ArchiveInfoNF archiveInfoNF = new ArchiveInfoNF(grandTotalCloture, ArchivesNF.ArchiveType.periode);
		archiveInfoNF.archive(CommonsCore.getContext());
		return archiveInfoNF;
	}

	public ArchiveInfoNF clotureAndArchiveExercice(int exercice){
	    return null;
    }

	private ArchiveInfoNF archiveJournalier(Date dateDebut, Date dateFin){
		checkActiveAndCrash();
		final GrandTotalManuel grandTotalManuel = new GrandTotalManuel(dateDebut, dateFin);
		ArchiveInfoNF archiveInfoNF = new ArchiveInfoNF(grandTotalManuel, ArchivesNF.ArchiveType.periode);
		archiveInfoNF.archive(CommonsCore.getContext());
		return archiveInfoNF;
	}

	public GrandTotalJournalier cloturePeriode(Date dateCloture){
		return null;
	}

	public GrandTotalExercice clotureExercice(int annee){
	    return null;
    }

	public void archiveAndCloturePeriode(Date dateCloture) {
		archiveAndCloturePeriode(dateCloture, null);
	}

	/**
	 * The closing runs first and finRunnable runs right after it, even when no totals came back,
	 * so callers can resume before the slower archiving step. Archiving happens only for a
	 * non-null period total.
	 */
	public void archiveAndCloturePeriode(Date dateCloture, Runnable finRunnable) {
		Log_Dev.nf.i(getClass(), "archiveAndCloturePeriode", new DateUtils.MyDate(dateCloture).toString());
		GrandTotalJournalier grandTotalJournalier = cloturePeriode(dateCloture);

		if(finRunnable != null) finRunnable.run();

		if(grandTotalJournalier != null){
			archiveJournalier(grandTotalJournalier);
		}
	}

	public ArchiveInfoNF archiveJournalier(GrandTotalJournalier grandTotalJournalier){
		ArchiveInfoNF archiveInfoNF = new ArchiveInfoNF(grandTotalJournalier, ArchivesNF.ArchiveType.periode);
		archiveInfoNF.archive(CommonsCore.getContext());
		final String dateDebut = LMBDateFormatters.getFrenchDateFormatter().format(grandTotalJournalier.getDateDebut());
		// Date.equals compares exact instants, so a one-day period shows a single date and any
		// other shows "start - end".
		final String suffixe = grandTotalJournalier.getDateDebut().equals(grandTotalJournalier.getDateFin()) ? ""
				: " - " + LMBDateFormatters.getFrenchDateFormatter().format(grandTotalJournalier.getDateFin());
		JetNF.tracer(NFEvenement.ARCHIVE_PERIODE, CommonsCore.getContext().getString(R.string.period) + " : "+dateDebut+suffixe);
		return archiveInfoNF;
	}

	public ArchiveInfoNF archiveExercice(GrandTotalExercice grandTotalExercice) {
		ArchiveInfoNF archiveInfoNF = new ArchiveInfoNF(grandTotalExercice, ArchivesNF.ArchiveType.annual);
		archiveInfoNF.archive(CommonsCore.getContext());
		JetNF.tracer(NFEvenement.ARCHIVE_EXERCICE, CommonsCore.getContext().getString(R.string.nf_excercice) + " : "+grandTotalExercice.getAnnee());
		return archiveInfoNF;
	}

	/**
	 * surcharge empécha l'impression d'un ticket
	 * @return true si une autre impression doit être lancée (archive NF en log)
	 */
	public abstract boolean handlePrint();

    public void tracerTickets(IDocument iDocument, ModelNF modelNF, HashMap<InfoNfParam.TypeLine, Integer> size, boolean _double) {
	}

	public void tracerFacture(LMBFacture facture, ModelNF modelNF, HashMap<InfoNfParam.TypeLine, Integer> size, boolean _double) {
	}

	/**
	 * A null or empty array does nothing beyond the activation check. Each model is timed by its
	 * own KPI entry tagged with "document type / operation", and end is called after that model
	 * has logged itself.
	 */
	public void tracer(ModelNF... modelNFS) {
		checkActiveAndCrash();
		if (ArrayUtils.isNotEmpty(modelNFS)) {
			for (ModelNF modelNF : modelNFS) {
				final String typeDocument = modelNF.getTypeDocument();
				final String operationNF = modelNF.getTypeOperation();
				Log_Kpi log_kpi = new Log_Kpi(Log_Kpi.KpiMetrics.NF_TRACE);
				log_kpi.addInfoSupp("type", typeDocument + " / " + operationNF);
				modelNF.tracer();
				log_kpi.end();
			}
		}
	}

	/**
	 * Static shortcut that routes to whichever subclass the singleton currently is.
	 */
	public static void trace(ModelNF... modelNFS) {
		Legislation.getInstance().tracer(modelNFS);
	}

	public abstract void enregistrerGrandTotalTicket(LMBVente vente);

	public String getNumCertificat() {
		return numCertificat;
	}

	public String getCategCertificat() {
		return categCertificat;
	}

	public void setNumCertificat(String numCertificat) {
		this.numCertificat = numCertificat;
	}

	public void onNetworkStateChange(int oldState, int newState){
	    // Skipped when the norm is inactive or no database is active, since the events are written
	    // to storage.
	    if(isActive() && !DatabaseMaster.getInstance().isActiveDatabaseNull()){
		    try {
			    // -1 : passage hors connexion
			    JetNF.tracer(newState == -1 ? NFEvenement.DEBUT_HORS_CONNEXION : NFEvenement.FIN_HORS_CONNEXION);
			    JetNF.tracer(NFEvenement.RENVOI_FORCE_SYSTEME_CENTRAL);
			    JetNF.tracer(NFEvenement.CENTRALISATION_DONNEES_APRES_DEGRADE);
		    } catch (Exception e) {
			    Log_Dev.general.e(getClass(), "onNetworkStateChange", e);
		    }
        }
    }

	public enum ResultActive {
		OK,
		NOT_ACTIVE_IN_VARIABLES,
		DB_CLOSED,
		PAYS_NOT_FRANCE,
		COMPTE_DEMO,
		COMPTE_DECOUVERTE,
	}

	public static boolean isActive(){
		return getResultActive() == ResultActive.OK;
	}

	public static void NFCrashForDevs(ResultActive resultActive){
	}

	/**
	 * Demo and discovery accounts count as acceptable here even though isActive treats them as
	 * inactive; any other non-OK result is handed to NFCrashForDevs.
	 */
	public static void checkActiveAndCrash(){
		final ResultActive resultActive = getResultActive();
		if(resultActive != ResultActive.OK && resultActive != ResultActive.COMPTE_DECOUVERTE && resultActive != ResultActive.COMPTE_DEMO){
			NFCrashForDevs(resultActive);
		}
	}

	public static ResultActive getResultActive(){
		// Checks run in a fixed order and the first failure wins: the app flag or the no_nf
		// resource string, then the open database, then the country id, which must be exactly 77.
		if(!RoverCashVariableInstance.HAS_NF_FOR_APP.get()
				|| CommonsCore.getResourceString(R.string.no_nf).equals("true")){
			return ResultActive.NOT_ACTIVE_IN_VARIABLES;
		}
		if(!DatabaseMaster.getInstance().isOpen()) return ResultActive.DB_CLOSED;
		if(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_ID_COUNTRY).longValue() != 77) return ResultActive.PAYS_NOT_FRANCE;
		ProfileHolder.getInstance().getActiveProfile();
		return ResultActive.OK;
	}

	/**
	 * Groups the upload paths; every route ends in postArchive with a zip file, and the listener
	 * is reported to exactly once per call on the paths shown.
	 */
	public static class SendSavesTask {

		public interface PostArchiveListener {
			void onError(String message);

			void onSuccess();
		}

		/**
		 * Runs archiving on the caller's thread, unlike send(Context, PostArchiveListener).
		 */
		public static void sendClotureTerminal(Context context, PostArchiveListener listener) {
			ArchiveInfoNF archiveInfoNF = Legislation.getInstance().archiveClotureTerminal();
			if (archiveInfoNF == null) {
				listener.onError(context.getString(R.string.nf_archive_cloture_pas_cree));
				return;
			}
			postArchive(context, archiveInfoNF, listener);
		}

		public static void send(Context context, PostArchiveListener listener) {
			// Archiving and the request start on a new thread, so the listener may be called from
			// a background thread.
			Utils.ThreadUtils.createAndStart(SendSavesTask.class, "send", new Runnable() {
				@Override
				public void run() {
					ArchiveInfoNF archiveInfoNF = Legislation.getInstance().archiveFiscaleManuel();
					if (archiveInfoNF == null) {
						listener.onError(context.getString(R.string.nf_archive_manuel_pas_cree));
						return;
					}
					postArchive(context, archiveInfoNF, listener);
				}
			});
		}

		public static void send(Context context, ArchiveInfoNF archiveInfoNF, PostArchiveListener listener) {
			postArchive(context, archiveInfoNF, listener);
		}

		public static void send(Context context, File archiveFile, PostArchiveListener listener) {
			postArchive(context, archiveFile, listener);
		}

		private static void postArchive(Context context, ArchiveInfoNF archiveInfoNF, final PostArchiveListener listener) {
			postArchive(context, archiveInfoNF.getZipFile(), listener);
		}

		/**
		 * The early error paths call the listener without a null check, so callers must pass one
		 * here.
		 */
		private static void postArchive(Context context, File zipFile, final PostArchiveListener listener) {
			if (zipFile == null) {
				listener.onError(context.getString(R.string.nf_fichier_archive_pas_cree));
				return;
			}
			String emailClient = RoverCashVariableInstance.ROVERCASH_EMAIL_CLIENT.get();
			String mdpClient = RoverCashVariableInstance.ROVERCASH_MD5_MDP_CLIENT.get();
			// If either credential is empty the force endpoint is used instead of the
			// authenticated saves endpoint, with the empty values still passed along.
			boolean isFakeLogin = emailClient.isEmpty() || mdpClient.isEmpty();
			final String rcNumber = String.valueOf(RoverCashVariableInstance.ID_TERMINAL.get());
			JSONObject jsonObject = new JSONObject();
			Utils.JSONUtils.put(jsonObject, "id_terminal", rcNumber);
			httpResponseListenerNew listenerSaves = new httpResponseListenerNew() {
				@Override
				public void onSuccess(HttpResponseNew data) {
					// The backup event is logged before the caller is told of success, so it is
					// recorded even if the listener throws.
					JetNF.tracer(NFEvenement.SAUVEGARDE);
					if (listener != null) {
						listener.onSuccess();
					}
				}

				@Override
				public void onFailed(int error, String message) {
					if (listener != null) {
						listener.onError(context.getString(R.string.nf_envoi_archive_echoue));
					}
				}
			};

			ApiUtil.APIs api = isFakeLogin ? ApiUtil.APIs.NF_SAVES_FORCE : ApiUtil.APIs.NF_SAVES;
			RCHttpRequestNew httpRequestNew = new RCHttpRequestNew(api.toString(), emailClient, mdpClient, listenerSaves);
			// The terminal id is sent both as a form field and inside the JSON body given to
			// executePost.
			httpRequestNew.addFormDataPart("type", "global");
			httpRequestNew.addFormDataPart("app_version", MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_VERSION));
			httpRequestNew.addFormDataPart("id_terminal", rcNumber);
			httpRequestNew.addFile("filedata", ApiUtil.MediaTypes.ZIP, zipFile, null);
			httpRequestNew.executePost(jsonObject.toString());
		}
	}
}
