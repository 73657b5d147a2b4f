/*
 * Lists every kind of event JetNF can record. Each constant has a numeric code written to the
 * entry, a string resource for its description, and a purgeable flag. The flag decides whether an
 * entry goes to the purgeable journal technique table or to the piste audit table, and which
 * signature it gets. Codes are not unique, so a code alone does not identify a constant.
 */
package fr.zalritia.core.nf525.modele.fr.jet;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;

public enum NFEvenement {
	ARCHIVE_PERIODE(20, true, R.string.nf_evt_archivage_fiscal_period),
	ARCHIVE_EXERCICE(30, R.string.nf_evt_archivage_fiscal_exercice),
	ARRET_APPLICATION(40, true, R.string.nf_evt_arret_app),
	CLOTURE_PERIODE(50, true, R.string.nf_evt_cloture_period),
	CLOTURE_EXERCICE(60, R.string.nf_evt_cloture_exercice),
	DEBUT_HORS_CONNEXION(70, R.string.nf_evt_mode_offline),
	DEMARRAGE_APPLICATION(80, true, R.string.nf_evt_demarrage_app),
	DEFAUT_INTEGRITE(90, R.string.nf_evt_detect_defaut_integrite),
	FONCTION_SPECIALE(100, R.string.nf_evt_fonc_spe),
	FIN_FONCTION_SPECIALE(105, R.string.nf_evt_fin_fonc_spe),
	EXPORTATION_DONNEES(110, true, R.string.nf_evt_export_donnees),
	FIN_HORS_CONNEXION(120, R.string.nf_evt_fin_mode_offline),
	RENVOI_FORCE_SYSTEME_CENTRAL(123, R.string.nf_evt_renvoi_force),
	CENTRALISATION_DONNEES_APRES_DEGRADE(125, R.string.nf_evt_centralisation_donnees_apres_mode_degrade),
	HABILITATION_UTILISATEUR(130, true, R.string.nf_evt_habilitation_user),
	IMPORTATION_DONNEES(140, true, R.string.nf_evt_import_donnees),
	IMPRIMANTE_INDISPO(150, true, R.string.nf_evt_imp_indispo),
	TRAITEMENT_FOND_CAISSE(170, true, R.string.nf_evt_fond_caisse),
	ANNULATION_TICKET(190, R.string.nf_evt_annulation_ticket),
	PURGE_DONNEES(200, R.string.nf_purge_donnees),
	PURGE_PARTIELLE_JET(205, R.string.nf_purge_partielle_jet),
	REPRISE_DONNEES(210, R.string.nf_evt_reprise_donnees),
	RESTAURATION(220, R.string.nf_evt_restauration),
	SAUVEGARDE(230, R.string.nf_evt_sauvegarde),
	SUIVI_MAINTENANCE(240, R.string.suivi_maintenance),
	NOUVELLE_VERSION_MAJEURE(250, R.string.nf_evt_install_new_version_major),
	NOUVELLE_VERSION_MINEURE(255, true, R.string.nf_evt_install_new_version_minor),
	INIT_DONNEES(260, R.string.nf_evt_init_donnees),
	OP_CONTROL_FISCAL(280, R.string.nf_evt_op_controle_fiscal),
	/**
	 * These four constants share code 270, so entries of these events can only be told apart by
	 * their description.
	 */
	MODIF_INFO_TICKET(270, R.string.nf_evt_modif_param_impression_ticket),
	MODIF_INFO_ENTREPRISE(270, R.string.nf_evt_modif_infos_entreprise),
	CHANGEMENT_PAYS(270, R.string.nf_evt_change_pays),
	CHANGER_NORME_PAYS(270, R.string.nf_evt_basculement_norme_pays),
	ACTIVATION_PARAMS_AUTORISE(300, R.string.activation_param_autorise),
	ABANDON_VENTE(320, true, R.string.nf_evt_abandon_vente_pas_enregistre),

	/**
	 * Every constant in this group shares code 999 and is purgeable.
	 */
	FONCTION_EDITEUR(999, true, R.string.nf_evt_fonc_editeur),
	GENERATION_TICKET(999, true, R.string.nf_evt_gen_ticket),
	SUPPRESSION_PANIER(999, true, R.string.nf_evt_delete_panier),
	LOCALE_NOT_HANDLED(999, true, R.string.nf_evt_pays_pas_gere_norme),
	MISSING_COMPANY_APE(999, true, R.string.nf_evt_no_ape),
	MISSING_COMPANY_SIRET(999, true, R.string.nf_evt_no_siret),
	MISSING_COMPANY_TVA(999, true, R.string.nf_evt_no_tva_intra),
	CLOTURE_TERMINAL(999, true, R.string.nf_evt_cloture_def_terminal),
	INCOHERENCE_DATE(999, true, R.string.nf_evt_date_incoherent_systeme),
	INCOHERENCE_DATE_NEW_START(999, true, R.string.nf_evt_nouvelle_sequence_date_incoherente),
	CHANGEMENT_VERSION(999, true, R.string.nf_evt_change_version_archivage),
	CHANGEMENT_VERSION_NEW_START(999, true, R.string.nf_evt_nouvelle_sequence_change_version_archivage),

	/**
	 * These codes sit between others numerically, so declaration order does not follow code order.
	 */
	DUPLICATA_NOTE(155, true, R.string.duplicata_note),
	DUPLICATA_JDP(156, true, R.string.duplicata_justificatif_paiement),
	ANNULATION_LIGNE_ARTICLE(323, true, R.string.nf_annulation_ligne_article),
	ABANDON_NOTE_VALIDEE(324, true, R.string.nf_abandon_note_validee),
	ANNULATION_ARTICLE_ARES_COMMANDE(325, true, R.string.nf_annulation_article_apres_commande),
	RETOUR_ARTICLE(326, true, R.string.nf_retour_article),
	NOTE_OFFERTE(327, true, R.string.nf_note_offerte),
	ARTICLE_OFFERT(328, true, R.string.nf_article_offert),
	NON_EDITION_NOTE(329, true, R.string.nf_non_edition_note),
	INIT_CLOTURE_PERIODE(330, true, R.string.init_cloture_periode),

	CHANGEMENT_IDENTIFICATION(410, R.string.nf_changement_identification),
	CHANGEMENT_TABLE(430, true, R.string.nf_changement_table);


	/**
	 * Code written to the JET_EVT_NUM column.
	 */
	private int code;
	/**
	 * String resource id, resolved only when getResDescriptif is called.
	 */
	private int resDescriptif;
	private boolean isPurgeable;

	/**
	 * A constant declared without a flag is not purgeable, so it is a piste audit event.
	 */
	NFEvenement(int code, int resDescriptif) {
		this(code, false, resDescriptif);
	}

	NFEvenement(int code, boolean isPurgeable, int resDescriptif) {
		this.code = code;
		this.isPurgeable = isPurgeable;
		this.resDescriptif = resDescriptif;
	}

	public int getCode() {
		return code;
	}

	public String getResDescriptif() {
		// Resolved through the global context on each call, so the text follows the context's
		// current resources.
		return CommonsCore.getContext().getString(resDescriptif);
	}

	public boolean isPurgeable() {
		return isPurgeable;
	}

	public boolean isPisteAudit() {
		// Exact negation of isPurgeable: every event belongs to exactly one of the two tables.
		return !isPurgeable;
	}
}
