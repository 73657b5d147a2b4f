-- Schema of database/base_rcv5.db, the asset that LMBDatabase copies for a new shop.
-- build/android-res.sh makes src/main/assets/database/base_rcv5.db from this file with sqlite3.
-- It is the schema at version 1: DBMigrationManager.migrate then runs migration2 to migration145
-- on the copy, so the tables and columns that those steps create or add are not here (except
-- clients_id_tiers: migration107 creates it only when missing, without the uuid_client and
-- ref_tiers columns that LMBClient.LMBClientTiers reads). Old tables that later steps copy, rename
-- or drop (impressions, factures, caracs, vendeurs...) are here in their version 1 form.
-- Tables that the app creates itself when missing (spe_nf_* of the NF525 models, queuer_tasks,
-- esb_emission_queue_temp) are left out as well.
PRAGMA user_version = 1;
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('fr_FR');

CREATE TABLE am_blcs (
  id_am_blc INTEGER PRIMARY KEY,
  id_blc INTEGER,
  id_am_effet INTEGER,
  id_am INTEGER,
  id_am_effet_type INTEGER,
  params TEXT
);
CREATE TABLE am_campagnes (
  id_am_campagne INTEGER PRIMARY KEY,
  lib TEXT
);
CREATE TABLE am_commandes (
  id_am_commande INTEGER PRIMARY KEY,
  id_commande INTEGER,
  id_am_effet INTEGER,
  id_am INTEGER,
  id_am_effet_type INTEGER,
  params TEXT
);
CREATE TABLE am_conditions (
  id_am_condition INTEGER PRIMARY KEY,
  id_am_condition_type INTEGER,
  params TEXT,
  id_am_condition_groupe INTEGER
);
CREATE TABLE am_conditions_groupes (
  id_am_condition_groupe INTEGER PRIMARY KEY,
  id_am INTEGER
);
CREATE TABLE am_conditions_types (
  ref_am_condition_type TEXT,
  id_am_condition_type INTEGER PRIMARY KEY
);
CREATE TABLE am_conditions_types_article_carac (
  id INTEGER PRIMARY KEY,
  id_am_condition INTEGER,
  id_carac INTEGER,
  value TEXT,
  qte_min REAL,
  qte_max REAL
);
CREATE TABLE am_conditions_types_article_promo (
  id INTEGER PRIMARY KEY,
  id_am_condition INTEGER,
  id_tarif_promotion INTEGER,
  qte_min REAL,
  qte_max REAL
);
CREATE TABLE am_conditions_types_articles (
  qte_min REAL,
  qte_max REAL,
  id_am_condition INTEGER,
  id_article INTEGER,
  qte REAL
);
CREATE TABLE am_conditions_types_categ_article (
  id INTEGER PRIMARY KEY,
  id_am_condition INTEGER,
  id_categ_article INTEGER,
  qte_min REAL,
  qte_max REAL,
  qte REAL
);
CREATE TABLE am_conditions_types_client_caracs (
  id INTEGER PRIMARY KEY,
  id_am_condition INTEGER,
  id_carac INTEGER,
  value TEXT
);
CREATE TABLE am_conditions_types_client_categories (
  id INTEGER PRIMARY KEY,
  id_am_condition INTEGER,
  id_client_categorie INTEGER
);
CREATE TABLE am_conditions_types_clients (
  id_client INTEGER,
  id_contact INTEGER,
  id_fid_programme INTEGER,
  ref_interne_client TEXT,
  id_client_categorie INTEGER,
  id_carac INTEGER,
  value TEXT,
  min TEXT,
  max TEXT,
  date_debut TEXT,
  date_fin TEXT,
  ref_interne TEXT,
  compteur_declenchement_client_max TEXT,
  compteur TEXT,
  limite TEXT,
  id_am_condition INTEGER
);
CREATE TABLE am_conditions_types_clients_ref_interne (
  id INTEGER PRIMARY KEY,
  id_am_condition INTEGER,
  ref_interne_client TEXT
);
CREATE TABLE am_conditions_types_happy_days (
  id INTEGER PRIMARY KEY,
  id_am_condition INTEGER,
  day TEXT
);
CREATE TABLE am_conditions_types_happy_hour (
  id INTEGER PRIMARY KEY,
  id_am_condition INTEGER,
  begin TEXT,
  end TEXT
);
CREATE TABLE am_conditions_types_marques (
  id INTEGER PRIMARY KEY,
  id_am_condition INTEGER,
  id_marque INTEGER,
  qte_min REAL,
  qte_max REAL,
  qte REAL
);
CREATE TABLE am_conditions_types_tarif (
  id INTEGER PRIMARY KEY,
  id_am_condition INTEGER,
  id_tarif INTEGER
);
CREATE TABLE am_conditions_types_vente_carac (
  id INTEGER PRIMARY KEY,
  id_am_condition INTEGER,
  id_carac INTEGER,
  value TEXT
);
CREATE TABLE am_devis (
  id_am_devis INTEGER PRIMARY KEY,
  id_devis INTEGER,
  id_am_effet INTEGER,
  id_am INTEGER,
  id_am_effet_type INTEGER,
  params TEXT
);
CREATE TABLE am_effets (
  id_am_effet INTEGER PRIMARY KEY,
  id_am_effet_type INTEGER,
  params TEXT
);
CREATE TABLE am_effets_types (
  id_am_effet_type INTEGER PRIMARY KEY,
  ref_am_effet_type TEXT,
  lib TEXT,
  actif INTEGER
);
CREATE TABLE am_ventes (
  id_am_vente INTEGER PRIMARY KEY,
  id_vente INTEGER,
  id_am_effet INTEGER,
  id_am INTEGER,
  id_am_effet_type INTEGER,
  params TEXT
);
CREATE TABLE animations_marketing (
  lib TEXT,
  ref_interne TEXT,
  id_am INTEGER PRIMARY KEY,
  priorite TEXT,
  actif INTEGER,
  activation_mode TEXT,
  cumulable TEXT,
  date_debut TEXT,
  date_fin TEXT,
  activation_trigger TEXT
);
CREATE TABLE annuaire_formes_juridiques (
  id_forme_juridique INTEGER PRIMARY KEY,
  ref_forme_juridique TEXT,
  lib TEXT,
  abrev TEXT,
  id_pays INTEGER
);
CREATE TABLE archives_nf (
  id_archive_nf INTEGER PRIMARY KEY,
  date TEXT,
  type TEXT,
  statut TEXT,
  fichier TEXT
);
CREATE TABLE articles (
  id_article INTEGER PRIMARY KEY,
  lib TEXT,
  lib_ascii TEXT,
  reference1 TEXT,
  reference2 TEXT,
  code_barre1 TEXT,
  code_barre2 TEXT,
  description TEXT,
  note_interne TEXT,
  id_marque INTEGER,
  pa_fournisseur_ht REAL,
  pa_fournisseur_ttc REAL,
  pa_pmp_ht REAL,
  liste_taxes_achat TEXT,
  qte_nb_decimales INTEGER,
  id_valorisation INTEGER,
  price_nb_decimales INTEGER,
  gestion_stock INTEGER,
  liste_reappro TEXT,
  liste_composants TEXT,
  statut_declinaison INTEGER,
  id_declinaison_groupe INTEGER,
  statut_dispo INTEGER,
  date_debut_dispo TEXT,
  date_fin_dispo TEXT,
  champs_externes TEXT,
  ref_erp TEXT,
  systeme INTEGER,
  poids REAL,
  note_article TEXT,
  id_fournisseur INTEGER,
  valeur_ht TEXT,
  code_barre_lmb TEXT,
  id_article_composition INTEGER,
  gestion_sn TEXT,
  ordre_preparation INTEGER,
  uuid_lm TEXT,
  id_preparation_zone INTEGER,
  must_be_edited TEXT,
  id_catalogue_categorie INTEGER
);
CREATE TABLE articles_caracs (
  id_article_carac INTEGER PRIMARY KEY,
  valeur TEXT,
  id_article INTEGER,
  id_carac INTEGER
);
CREATE TABLE articles_categories (
  id_catalogue_categorie INTEGER,
  principal INTEGER,
  id_article INTEGER
);
CREATE TABLE articles_compositions (
  id_article_composition INTEGER PRIMARY KEY,
  id_article_compose INTEGER
);
CREATE TABLE articles_compositions_blocs (
  id INTEGER PRIMARY KEY,
  id_article_composition INTEGER,
  lib TEXT,
  ordre INTEGER
);
CREATE TABLE articles_compositions_regles (
  id INTEGER PRIMARY KEY,
  id_article_composition INTEGER,
  regle TEXT,
  id_article_composition_bloc INTEGER
);
CREATE TABLE articles_declinaisons_groupes (
  id_declinaison_groupe INTEGER PRIMARY KEY,
  id_article_parent INTEGER,
  criteres_declinaison TEXT
);
CREATE TABLE articles_favoris (
  id_article INTEGER,
  ordre INTEGER
);
CREATE TABLE articles_groupes_declinaisons_membres (
  id INTEGER PRIMARY KEY
);
CREATE TABLE articles_liaisons (
  id_article INTEGER,
  id_article2 INTEGER,
  id_article_liaison_type INTEGER,
  params TEXT
);
CREATE TABLE articles_photos (
  id_article_photo INTEGER PRIMARY KEY,
  statut TEXT,
  url TEXT,
  id_article INTEGER,
  fichier TEXT,
  type_mime TEXT
);
CREATE TABLE articles_pieces (
  id_article_piece INTEGER PRIMARY KEY,
  id_article INTEGER,
  id_piece INTEGER
);
CREATE TABLE articles_tarifs (
  id_article_tarif INTEGER PRIMARY KEY,
  id_article INTEGER,
  id_tarif INTEGER,
  pu_ht REAL,
  pu_ttc REAL,
  liste_taxes_vente TEXT,
  qte REAL
);
CREATE TABLE articles_tarifs_promo (
  id_article_tarif_promo INTEGER PRIMARY KEY,
  id_article_promo INTEGER,
  id_article INTEGER,
  id_tarif INTEGER,
  indice_qte TEXT,
  pu_ht REAL,
  pu_ttc REAL,
  detail_remises TEXT,
  formule_tarif TEXT,
  lib_etiquette TEXT,
  date_creation TEXT,
  date_debut TEXT,
  date_fin TEXT,
  code_remise TEXT
);
CREATE TABLE avis_articles (
  id_avis_article INTEGER PRIMARY KEY,
  id_article INTEGER,
  note TEXT
);
CREATE TABLE blcs (
  id_blc INTEGER PRIMARY KEY,
  blc_statut TEXT,
  montant_ttc REAL,
  montant_reglements REAL,
  montant_ht REAL,
  ref_blc TEXT,
  ref_lmb TEXT,
  ref_externe_1 TEXT,
  id_vendeur INTEGER,
  id_client INTEGER,
  nom_client TEXT,
  date_saisie TEXT,
  date_validation TEXT,
  detail_taxes TEXT,
  detail_reglements TEXT,
  signature_base64 TEXT,
  note TEXT,
  codec_remise_globale TEXT,
  detail_fidelites TEXT,
  lib TEXT,
  code_barre TEXT,
  norme TEXT,
  id_tarif INTEGER,
  id_magasin INTEGER,
  contact_ref_interne TEXT,
  uuid_lm TEXT,
  mode TEXT
);
CREATE TABLE blcs_contenu (
  id_blc_contenu INTEGER PRIMARY KEY,
  parent_id_blc_contenu INTEGER,
  qte_commandee REAL,
  ccm_articles TEXT,
  ccm_designation TEXT,
  ccm_individual_number TEXT,
  ccm_informations TEXT,
  ccm_info_supp TEXT,
  ccm_montant_regle TEXT,
  ccm_montant_restant TEXT,
  ccm_nb_acompte TEXT,
  ccm_ref_commande TEXT,
  ccm_ref_retour TEXT,
  ccm_serial_number TEXT,
  ccm_total_commande TEXT,
  details_pu TEXT,
  details_qte TEXT,
  detail_remises TEXT,
  detail_taxes TEXT,
  infos_supp TEXT,
  montant_achat_ht REAL,
  montant_achat_ttc REAL,
  norme TEXT,
  qte REAL,
  pu_ht REAL,
  pu_ttc REAL,
  commentaire TEXT,
  numero_ligne TEXT,
  montant_ttc_hors_rem_globale REAL,
  montant_ht_hors_rem_globale REAL,
  montant_ttc REAL,
  montant_ht REAL,
  mode_calcul TEXT,
  id_tarif INTEGER,
  libelle_ticket TEXT,
  serails_number TEXT,
  ref_erp TEXT,
  id_article INTEGER,
  lib TEXT,
  qte_nb_decimales INTEGER,
  price_nb_decimales INTEGER,
  composition TEXT,
  codec_personnalisation TEXT,
  id_blc INTEGER,
  uuid_lm TEXT
);
CREATE TABLE bons_preparations (
  id_bdp INTEGER PRIMARY KEY,
  ref_lmb TEXT,
  date_creation TEXT,
  statut TEXT,
  ordre_preparation INTEGER
);
CREATE TABLE bons_preparations_contenu (
  id_bdp_contenu INTEGER PRIMARY KEY,
  parent_id_bdp_contenu INTEGER,
  ordre_preparation INTEGER,
  qte_preparee REAL,
  qte_a_preparer REAL,
  id_article INTEGER,
  lib TEXT,
  qte_nb_decimales INTEGER,
  price_nb_decimales INTEGER,
  composition TEXT,
  codec_personnalisation TEXT,
  id_bdp INTEGER
);
CREATE TABLE caisse_controles (
  id INTEGER PRIMARY KEY
);
CREATE TABLE caisse_mouvements (
  id INTEGER PRIMARY KEY
);
CREATE TABLE caisses_devises (
  id INTEGER PRIMARY KEY
);
CREATE TABLE caracs (
  id_carac INTEGER PRIMARY KEY,
  lib TEXT,
  type TEXT,
  unit TEXT,
  usage TEXT,
  defaut_declinaison INTEGER,
  ref_carac TEXT,
  parametre TEXT,
  ref_erp TEXT,
  saisie_obligatoire INTEGER,
  uuid_lm TEXT,
  personnalisable TEXT
);
CREATE TABLE catalogue_categories (
  id_catalogue_categorie INTEGER PRIMARY KEY,
  lib TEXT,
  parent_id_catalogue_categorie INTEGER,
  actif INTEGER,
  profondeur INTEGER,
  ordre_general INTEGER,
  arbre_gauche INTEGER,
  arbre_droit INTEGER,
  ref_erp TEXT,
  uuid_lm TEXT
);
CREATE TABLE catalogue_liaisons_types (
  id INTEGER PRIMARY KEY
);
CREATE TABLE catalogue_marques (
  id_marque INTEGER PRIMARY KEY,
  lib_marque TEXT,
  uuid_lm TEXT
);
CREATE TABLE civilites (
  id_civilite INTEGER PRIMARY KEY,
  ref_civilite TEXT,
  abrev TEXT,
  lib TEXT
);
CREATE TABLE clients (
  id_client INTEGER PRIMARY KEY,
  nom_complet TEXT,
  nom_complet_ascii TEXT,
  id_civilite INTEGER,
  nom TEXT,
  prenom TEXT,
  organisation_complet TEXT,
  organisation_complet_ascii TEXT,
  id_forme_juridique INTEGER,
  nom_organisation TEXT,
  siret TEXT,
  id_client_categorie INTEGER,
  tel1 TEXT,
  tel2 TEXT,
  mail TEXT,
  adresse TEXT,
  cp TEXT,
  ville TEXT,
  id_etat INTEGER,
  id_pays INTEGER,
  numero_carte_fidelite TEXT,
  encours_autorise TEXT,
  encours_consomme TEXT,
  encours_exigible TEXT,
  date_creation TEXT,
  date_modification TEXT,
  note TEXT,
  actif INTEGER,
  champs_externes TEXT,
  ref_interne TEXT,
  type_client TEXT,
  ref_erp TEXT,
  id_tarif INTEGER,
  type_contact TEXT,
  num_fidelite TEXT,
  uuid_lm TEXT
);
CREATE TABLE clients_achats (
  id_client_achat INTEGER PRIMARY KEY,
  id_client INTEGER,
  date TEXT,
  lib_article TEXT,
  qte REAL,
  pu_ht REAL,
  pu_ttc REAL,
  montant_ht REAL,
  montant_ttc REAL,
  id_article INTEGER,
  type_doc TEXT,
  id_doc INTEGER
);
CREATE TABLE clients_avoirs (
  uuid_lm TEXT,
  date_creation TEXT,
  id_client INTEGER,
  montant REAL,
  id_client_avoir INTEGER,
  code_avoir TEXT,
  date_expiration TEXT,
  date_burn TEXT,
  creation_uuid_reglement TEXT,
  usage_uuid_reglement TEXT
);
CREATE TABLE clients_caracs (
  valeur TEXT,
  id_client INTEGER,
  id_carac INTEGER
);
CREATE TABLE clients_categories (
  id_client_categorie INTEGER PRIMARY KEY,
  lib TEXT,
  id_tarif INTEGER,
  actif INTEGER
);
CREATE TABLE clients_id_tiers (
  id_client_tiers INTEGER PRIMARY KEY,
  id_client INTEGER,
  uuid_client TEXT,
  ref_tiers TEXT,
  refs_tiers TEXT,
  ref_client_tiers TEXT,
  uuid_client_tiers TEXT,
  date_ajout TEXT
);
CREATE TABLE code_barre_index (
  id_cab_index INTEGER PRIMARY KEY,
  ref_cab_type TEXT,
  last_index TEXT,
  date_last_maj TEXT
);
CREATE TABLE commandes (
  id_commande INTEGER PRIMARY KEY,
  ref_commande TEXT,
  ref_lmb TEXT,
  ref_externe_1 TEXT,
  id_vendeur INTEGER,
  id_client INTEGER,
  nom_client TEXT,
  facturation_adresse TEXT,
  facturation_cp TEXT,
  facturation_ville TEXT,
  facturation_id_pays TEXT,
  facturation_id_etat TEXT,
  date_saisie TEXT,
  date_validation TEXT,
  commande_statut TEXT,
  id_stock_depart INTEGER,
  id_livraison_mode INTEGER,
  date_livraison TEXT,
  livraison_adresse TEXT,
  livraison_cp TEXT,
  livraison_ville TEXT,
  livraison_id_pays TEXT,
  livraison_id_etat TEXT,
  livraison_id_stock TEXT,
  ref_erp TEXT,
  montant_ht REAL,
  montant_ttc REAL,
  detail_taxes TEXT,
  montant_reglements REAL,
  detail_reglements TEXT,
  signature_base64 TEXT,
  note TEXT,
  codec_remise_globale TEXT,
  detail_fidelites TEXT,
  lib TEXT,
  livraison_note TEXT,
  facturation_note TEXT,
  code_barre TEXT,
  norme TEXT,
  id_tarif INTEGER,
  ordre_preparation INTEGER,
  telephone_client TEXT,
  id_magasin INTEGER,
  contact_ref_interne TEXT,
  uuid_lm TEXT,
  mode TEXT
);
CREATE TABLE commandes_caracs (
  id_carac INTEGER,
  valeur TEXT,
  id_commande INTEGER
);
CREATE TABLE commandes_contenu (
  id_commande_contenu INTEGER PRIMARY KEY,
  parent_id_commande_contenu INTEGER,
  qte_livree REAL,
  details_qte_traitee TEXT,
  ref_lmb TEXT,
  ordre_preparation INTEGER,
  traitement TEXT,
  cible TEXT,
  codec_qte TEXT,
  ccm_articles TEXT,
  ccm_designation TEXT,
  ccm_individual_number TEXT,
  ccm_informations TEXT,
  ccm_info_supp TEXT,
  ccm_montant_regle TEXT,
  ccm_montant_restant TEXT,
  ccm_nb_acompte TEXT,
  ccm_ref_commande TEXT,
  ccm_ref_retour TEXT,
  ccm_serial_number TEXT,
  ccm_total_commande TEXT,
  details_pu TEXT,
  details_qte TEXT,
  detail_remises TEXT,
  detail_taxes TEXT,
  montant_achat_ht REAL,
  montant_achat_ttc REAL,
  norme TEXT,
  qte REAL,
  pu_ht REAL,
  pu_ttc REAL,
  commentaire TEXT,
  numero_ligne TEXT,
  montant_ttc_hors_rem_globale REAL,
  montant_ht_hors_rem_globale REAL,
  montant_ttc REAL,
  montant_ht REAL,
  mode_calcul TEXT,
  id_tarif INTEGER,
  libelle_ticket TEXT,
  serails_number TEXT,
  ref_erp TEXT,
  id_article INTEGER,
  lib TEXT,
  qte_nb_decimales INTEGER,
  price_nb_decimales INTEGER,
  composition TEXT,
  codec_personnalisation TEXT,
  id_commande INTEGER,
  uuid_lm TEXT
);
CREATE TABLE devis (
  id_devis INTEGER PRIMARY KEY,
  montant_ht REAL,
  montant_ttc REAL,
  ref_devis TEXT,
  ref_lmb TEXT,
  ref_externe_1 TEXT,
  id_vendeur INTEGER,
  id_client INTEGER,
  nom_client TEXT,
  date_saisie TEXT,
  date_validation TEXT,
  devis_statut TEXT,
  detail_taxes TEXT,
  montant_reglements REAL,
  detail_reglements TEXT,
  signature_base64 TEXT,
  note TEXT,
  codec_remise_globale TEXT,
  detail_fidelites TEXT,
  lib TEXT,
  code_barre TEXT,
  norme TEXT,
  id_tarif INTEGER,
  id_magasin INTEGER,
  contact_ref_interne TEXT,
  uuid_lm TEXT,
  mode TEXT,
  date_echeance TEXT
);
CREATE TABLE devis_contenu (
  id_devis_contenu INTEGER PRIMARY KEY,
  parent_id_devis_contenu INTEGER,
  id_devis INTEGER,
  ccm_articles TEXT,
  ccm_designation TEXT,
  ccm_individual_number TEXT,
  ccm_informations TEXT,
  ccm_info_supp TEXT,
  ccm_montant_regle TEXT,
  ccm_montant_restant TEXT,
  ccm_nb_acompte TEXT,
  ccm_ref_commande TEXT,
  ccm_ref_retour TEXT,
  ccm_serial_number TEXT,
  ccm_total_commande TEXT,
  details_pu TEXT,
  details_qte TEXT,
  detail_remises TEXT,
  detail_taxes TEXT,
  infos_supp TEXT,
  montant_achat_ht REAL,
  montant_achat_ttc REAL,
  norme TEXT,
  qte REAL,
  pu_ht REAL,
  pu_ttc REAL,
  commentaire TEXT,
  numero_ligne TEXT,
  montant_ttc_hors_rem_globale REAL,
  montant_ht_hors_rem_globale REAL,
  montant_ttc REAL,
  montant_ht REAL,
  mode_calcul TEXT,
  id_tarif INTEGER,
  libelle_ticket TEXT,
  serails_number TEXT,
  ref_erp TEXT,
  id_article INTEGER,
  lib TEXT,
  qte_nb_decimales INTEGER,
  price_nb_decimales INTEGER,
  composition TEXT,
  codec_personnalisation TEXT,
  uuid_lm TEXT
);
CREATE TABLE devises (
  id_devise INTEGER PRIMARY KEY,
  lib TEXT,
  libs TEXT,
  symbole TEXT,
  abrev TEXT,
  taux_change REAL,
  active INTEGER,
  symbole_is_after_price TEXT,
  nb_decimals INTEGER,
  billets TEXT,
  pieces TEXT
);
CREATE TABLE doc_lines_infos (
  id_doc_line_info INTEGER PRIMARY KEY,
  id_doc INTEGER,
  type_doc TEXT,
  info TEXT,
  commentaire TEXT,
  norme TEXT
);
CREATE TABLE edi_messages_envoie_queue (
  id INTEGER PRIMARY KEY
);
CREATE TABLE edi_messages_recu_queue (
  id_message INTEGER
);
CREATE TABLE entreprise_configurations (
  configuration_key TEXT,
  configuration_value TEXT
);
CREATE TABLE fidelite_comptes (
  id_fid_compte INTEGER PRIMARY KEY,
  numero_fidelite_programme TEXT,
  id_client INTEGER,
  id_fid_programme INTEGER
);
CREATE TABLE fidelite_programmes (
  id_fid_programme INTEGER PRIMARY KEY,
  actif INTEGER,
  lib TEXT,
  params TEXT
);
CREATE TABLE historique__events_actions (
  ref_histo_event_action TEXT,
  lib TEXT,
  tag_lib TEXT
);
CREATE TABLE historique__events_types (
  id_histo_event_type INTEGER,
  ref_histo_event_type TEXT,
  lib TEXT,
  tag_lib TEXT,
  lifetime TEXT,
  min_lifetime TEXT,
  max_lifetime TEXT,
  actif INTEGER
);
CREATE TABLE impressions (
  id_impression INTEGER PRIMARY KEY,
  date TEXT,
  type_objet TEXT,
  id_objet TEXT,
  id_vendeur INTEGER,
  duplicata INTEGER,
  type_impression TEXT,
  nb_impression INTEGER,
  norme TEXT,
  imprime TEXT,
  numero_impression TEXT
);
CREATE TABLE inv_lines (
  id_inv_line INTEGER PRIMARY KEY,
  id_inventaire INTEGER,
  id_article INTEGER,
  qte_before REAL,
  qte_inventaire REAL,
  emplacement TEXT,
  date_ajout TEXT,
  date_maj_qte TEXT,
  code_barre TEXT,
  id_user INTEGER,
  id_zone INTEGER
);
CREATE TABLE inventaires (
  id_inventaire INTEGER PRIMARY KEY,
  lib TEXT,
  date_creation TEXT,
  date_cloture TEXT,
  statut TEXT,
  id_user INTEGER,
  params TEXT,
  date_validation TEXT
);
CREATE TABLE liaisons_commandes_blcs (
  id_liaison INTEGER PRIMARY KEY,
  id_blc INTEGER,
  id_liaison_type INTEGER,
  id_commande INTEGER,
  date_creation TEXT
);
CREATE TABLE liaisons_commandes_ventes (
  id_liaison INTEGER PRIMARY KEY,
  id_commande INTEGER,
  id_vente INTEGER,
  id_liaison_type INTEGER,
  date_creation TEXT
);
CREATE TABLE liaisons_devis_commandes (
  id_liaison INTEGER PRIMARY KEY,
  id_devis INTEGER,
  id_commande INTEGER,
  id_liaison_type INTEGER,
  date_creation TEXT
);
CREATE TABLE liaisons_ventes_ventes (
  id_liaison INTEGER PRIMARY KEY,
  id_vente_source INTEGER,
  id_vente_cible INTEGER,
  id_vente_contenu INTEGER,
  id_liaison_type INTEGER,
  date_creation TEXT
);
CREATE TABLE listes_articles (
  id_liste_article INTEGER PRIMARY KEY,
  lib TEXT,
  date_creation TEXT,
  id_vendeur INTEGER,
  actif INTEGER,
  statut TEXT
);
CREATE TABLE livraison_modes (
  id_livraison_mode INTEGER PRIMARY KEY,
  type TEXT,
  lib TEXT
);
CREATE TABLE magasins (
  id_magasin INTEGER PRIMARY KEY,
  lib TEXT,
  ref_interne TEXT,
  id_stock INTEGER,
  actif INTEGER,
  uuid_lm TEXT
);
CREATE TABLE marketplace_categs (
  ref_mkp_categ TEXT,
  lib TEXT,
  actif INTEGER
);
CREATE TABLE marketplace_configs (
  id_mkp_module INTEGER,
  config TEXT,
  actif INTEGER
);
CREATE TABLE marketplace_modules (
  id_mkp_module INTEGER PRIMARY KEY,
  ref_mkp_module TEXT,
  lib TEXT,
  description TEXT,
  url TEXT,
  id_mkp_categ INTEGER,
  ordre INTEGER,
  disponible TEXT
);
CREATE TABLE pays (
  id_pays INTEGER PRIMARY KEY,
  code_iso2 TEXT,
  pays TEXT,
  code_iso3 TEXT
);
CREATE TABLE pieces (
  id_piece INTEGER PRIMARY KEY,
  id_piece_type INTEGER,
  fichier TEXT,
  url TEXT,
  taille TEXT,
  date_ajout TEXT
);
CREATE TABLE pieces_types (
  id_piece_type INTEGER PRIMARY KEY,
  lib TEXT
);
CREATE TABLE reglements (
  id_reglement INTEGER PRIMARY KEY,
  uuid_reglement TEXT,
  id_reglement_type INTEGER,
  id_reglement_mode INTEGER,
  lib TEXT,
  abrev TEXT,
  id_client INTEGER,
  id_user INTEGER,
  date_reglement TEXT,
  montant REAL,
  montant_devise REAL,
  id_devise INTEGER,
  taux_conversion REAL,
  infos_supp TEXT,
  id_doc INTEGER,
  type_doc TEXT
);
CREATE TABLE reglements_modes (
  id_reglement_mode INTEGER PRIMARY KEY,
  ref_reglement_mode TEXT,
  lib TEXT,
  abrev TEXT,
  groupe TEXT,
  id_reglement_type INTEGER,
  params TEXT,
  actif INTEGER,
  systeme INTEGER
);
CREATE TABLE reglements_modes_groupes_rc (
  id_reglement_mode INTEGER PRIMARY KEY,
  groupe_rc TEXT
);
CREATE TABLE reglements_types (
  id_reglement_type INTEGER PRIMARY KEY,
  ref_reglement_type TEXT,
  lib TEXT,
  abrev TEXT,
  direction TEXT,
  actif INTEGER
);
CREATE TABLE sauvegardes (
  id_sauvegarde INTEGER PRIMARY KEY,
  version TEXT,
  sauvegarde TEXT,
  id_rc_sauvegarde_externe INTEGER,
  version_rc TEXT,
  nom_sauvegarde TEXT,
  norme TEXT,
  save_type TEXT,
  date TEXT,
  type TEXT,
  statut TEXT,
  fichier TEXT
);
CREATE TABLE spe_nf_errors (
  id INTEGER PRIMARY KEY
);
CREATE TABLE spe_nf_facture_entete (
  norme TEXT
);
CREATE TABLE stocks (
  id_stock INTEGER PRIMARY KEY,
  lib TEXT,
  ref_lmb TEXT,
  actif INTEGER
);
CREATE TABLE stocks_articles (
  id_stock INTEGER,
  id_article INTEGER,
  qte REAL,
  qte_min REAL
);
CREATE TABLE stocks_articles_sn (
  qte REAL,
  id_stock INTEGER,
  id_article INTEGER,
  numero_serie TEXT
);
CREATE TABLE tarifs (
  id_tarif INTEGER PRIMARY KEY,
  lib_tarif TEXT,
  ref_tarif TEXT,
  actif INTEGER,
  uuid_lm TEXT
);
CREATE TABLE taxes (
  id_taxe INTEGER PRIMARY KEY,
  ref_taxe TEXT,
  lib TEXT,
  abreviation TEXT,
  famille TEXT,
  codec_calcul TEXT,
  ordre_calcul INTEGER,
  active INTEGER
);
CREATE TABLE tiroir_caisses (
  id_tiroir_caisse INTEGER PRIMARY KEY,
  caisse_ouverte INTEGER,
  actif INTEGER,
  lib TEXT,
  params TEXT
);
CREATE TABLE tiroir_caisses_contenu (
  id_reglement INTEGER,
  id_devise INTEGER,
  id_tiroir_caisse_contenu INTEGER PRIMARY KEY,
  montant REAL,
  id_reglement_type INTEGER,
  id_tiroir_caisse INTEGER
);
CREATE TABLE tiroir_caisses_moves (
  id_tiroir_caisse_move INTEGER PRIMARY KEY,
  id_tiroir_caisse INTEGER,
  id_tiroir_caisse_move_type INTEGER,
  date TEXT,
  id_user INTEGER,
  id_reglement_type INTEGER,
  id_reglement INTEGER,
  montant REAL,
  montant_devise REAL,
  id_devise INTEGER,
  taux_conversion REAL
);
CREATE TABLE vendeurs (
  id_vendeur INTEGER PRIMARY KEY,
  photo TEXT,
  pseudo TEXT,
  login TEXT,
  ref_contact_externe TEXT,
  champs_externes TEXT,
  nom_complet TEXT,
  id_civilite INTEGER,
  nom TEXT,
  prenom TEXT,
  password TEXT,
  rapid_pass TEXT,
  actif INTEGER,
  ref_erp TEXT,
  password_date_expiration TEXT,
  login_rapide TEXT,
  configurations TEXT
);
CREATE TABLE ventes (
  id_vente INTEGER PRIMARY KEY,
  ref_ticket TEXT,
  ref_lmb TEXT,
  ref_externe_1 TEXT,
  id_vendeur INTEGER,
  id_client INTEGER,
  nom_client TEXT,
  date_saisie TEXT,
  date_validation TEXT,
  vente_statut TEXT,
  gain_points_fidelite TEXT,
  montant_ht REAL,
  montant_ttc REAL,
  detail_taxes TEXT,
  montant_reglements REAL,
  detail_reglements TEXT,
  signature_base64 TEXT,
  note TEXT,
  codec_remise_globale TEXT,
  detail_fidelites TEXT,
  lib TEXT,
  id_caissier INTEGER,
  code_barre TEXT,
  code_caisse TEXT,
  norme TEXT,
  id_tarif INTEGER,
  contact_ref_interne TEXT,
  uuid_lm TEXT,
  mode TEXT,
  details_interventions_superviseur TEXT
);
CREATE TABLE ventes_caracs (
  id_carac INTEGER,
  valeur TEXT,
  id_vente INTEGER
);
CREATE TABLE ventes_codes_remises (
  id_code_remise INTEGER PRIMARY KEY,
  code_remise TEXT,
  lib TEXT,
  regle TEXT,
  valeurs TEXT,
  dispo_unitaire INTEGER,
  dispo_globale INTEGER,
  date_debut TEXT,
  date_fin TEXT,
  actif INTEGER
);
CREATE TABLE ventes_contenu (
  id_vente_contenu INTEGER PRIMARY KEY,
  serials TEXT,
  parent_id_vente_contenu INTEGER,
  norme TEXT,
  ref_lmb_article TEXT,
  detail_vendeur TEXT,
  qte_retour REAL,
  details_qte_retour TEXT,
  id_ventes_contenu_sn INTEGER,
  numero_serie TEXT,
  qte REAL,
  id_stock INTEGER,
  ccm_articles TEXT,
  ccm_designation TEXT,
  ccm_individual_number TEXT,
  ccm_informations TEXT,
  ccm_info_supp TEXT,
  ccm_montant_regle TEXT,
  ccm_montant_restant TEXT,
  ccm_nb_acompte TEXT,
  ccm_ref_commande TEXT,
  ccm_ref_retour TEXT,
  ccm_serial_number TEXT,
  ccm_total_commande TEXT,
  details_pu TEXT,
  details_qte TEXT,
  detail_remises TEXT,
  detail_taxes TEXT,
  montant_achat_ht REAL,
  montant_achat_ttc REAL,
  pu_ht REAL,
  pu_ttc REAL,
  commentaire TEXT,
  numero_ligne TEXT,
  montant_ttc_hors_rem_globale REAL,
  montant_ht_hors_rem_globale REAL,
  montant_ttc REAL,
  montant_ht REAL,
  mode_calcul TEXT,
  id_tarif INTEGER,
  libelle_ticket TEXT,
  serails_number TEXT,
  ref_erp TEXT,
  id_article INTEGER,
  lib TEXT,
  qte_nb_decimales INTEGER,
  price_nb_decimales INTEGER,
  composition TEXT,
  codec_personnalisation TEXT,
  id_vente INTEGER,
  uuid_lm TEXT
);
CREATE TABLE ventes_contenu_sn (
  id_ventes_contenu_sn INTEGER PRIMARY KEY,
  id_vente_contenu INTEGER,
  numero_serie TEXT,
  qte REAL,
  id_stock INTEGER
);

-- Reference rows that every shop shares (the demo dump leaves these tables out).
-- One barcode counter per document type (LMBCodeBarreIndex.CodeBarreTypes); migrations add
-- 'fac' and 'note_de_frais'.
INSERT INTO code_barre_index (ref_cab_type, last_index, date_last_maj) VALUES
  ('vente', '00000000', DATETIME('now')),
  ('avoir', '00000000', DATETIME('now')),
  ('article', '00000000', DATETIME('now')),
  ('commande', '00000000', DATETIME('now')),
  ('blc', '00000000', DATETIME('now')),
  ('rgm', '00000000', DATETIME('now'));
-- French VAT rates: ref_taxe is "TVA" followed by the rate (LMBTaxe).
INSERT INTO taxes (id_taxe, ref_taxe, lib, abreviation, famille, codec_calcul, ordre_calcul, active) VALUES
  (1, 'TVA20', 'TVA 20.0%', '20.0', 'TVA', '', 10, 1),
  (2, 'TVA10', 'TVA 10.0%', '10.0', 'TVA', '', 10, 1),
  (3, 'TVA5.5', 'TVA 5.5%', '5.5', 'TVA', '', 10, 1),
  (4, 'TVA2.1', 'TVA 2.1%', '2.1', 'TVA', '', 10, 1);
-- The default price list (variable id_tarif defaults to 1).
INSERT INTO tarifs (id_tarif, lib_tarif, ref_tarif, actif, uuid_lm) VALUES (1, 'Tarif TTC', 'TTC', 1, '');
INSERT INTO devises (id_devise, lib, libs, symbole, abrev, taux_change, active, symbole_is_after_price, nb_decimals, billets, pieces) VALUES
  (1, 'Euro', 'Euros', 'EUR', '€', 1, 1, 1, 2, '500,200,100,50,20,10,5', '2,1,0.5,0.2,0.1,0.05,0.02,0.01');
-- Ids as in RoverCashConfigConstants (ID_ESPAGNE, ID_FRANCE).
INSERT INTO pays (id_pays, pays, code_iso2, code_iso3) VALUES
  (69, 'Espagne', 'ES', 'ESP'),
  (77, 'France', 'FR', 'FRA');
INSERT INTO civilites (id_civilite, ref_civilite, abrev, lib) VALUES
  (1, 'M', 'M.', 'Monsieur'),
  (2, 'MME', 'Mme', 'Madame');
INSERT INTO annuaire_formes_juridiques (id_forme_juridique, ref_forme_juridique, lib, abrev, id_pays) VALUES
  (1, 'EI', 'Entreprise individuelle', 'EI', 77),
  (2, 'SARL', 'Société à responsabilité limitée', 'SARL', 77),
  (3, 'SAS', 'Société par actions simplifiée', 'SAS', 77),
  (4, 'ASSO', 'Association', 'Asso', 77);
