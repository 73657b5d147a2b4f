DBVERSION43;
INSERT OR IGNORE INTO `tarifs` (`id_tarif`, `lib_tarif`, `ref_tarif`, `actif`, `uuid_lm`) VALUES
(1, 'Tarif TTC', 'TTC', 1, '');
INSERT OR IGNORE INTO `catalogue_categories` (`id_catalogue_categorie`, `lib`, `parent_id_catalogue_categorie`, `profondeur`, `ordre_general`, `arbre_gauche`, `arbre_droit`, `actif`) VALUES
(1, 'Hauts', NULL, 0, 1, 1, 4, 1),
(2, 'Bas', NULL, 0, 2, 5, 6, 1),
(3, 'Accessoires', NULL, 0, 3, 7, 8, 1),
(4, 'T-shirts', 1, 1, 4, 2, 3, 1);
INSERT OR IGNORE INTO `articles` (`id_article`, `lib`, `lib_ascii`, `reference1`, `ref_erp`, `code_barre1`, `description`, `id_valorisation`, `qte_nb_decimales`, `price_nb_decimales`, `gestion_stock`, `statut_declinaison`, `id_declinaison_groupe`, `statut_dispo`, `date_debut_dispo`, `date_fin_dispo`, `ve_edit_lib`, `ve_edit_qte`, `ve_edit_description`, `ve_edit_prix`, `ve_edit_tva`, `ve_article_inconnu`, `ve_allow_retours`, `systeme`, `gestion_sn`, `ordre_preparation`, `uuid_lm`, `is_chiffre_affaires`) VALUES
(1, 'T-shirt blanc', 'T-shirt blanc', 'TSB', 'TSB', '3760000000017', '', 1, 0, 2, 0, 0, -1, 1, '2020-01-01 00:00:00', '2099-12-31 23:59:59', 0, 1, 0, 0, 0, 0, 1, 0, 0, -1, 'demo-article-1', 1),
(2, 'T-shirt noir', 'T-shirt noir', 'TSN', 'TSN', '3760000000024', '', 1, 0, 2, 0, 0, -1, 1, '2020-01-01 00:00:00', '2099-12-31 23:59:59', 0, 1, 0, 0, 0, 0, 1, 0, 0, -1, 'demo-article-2', 1),
(3, 'Chemise lin', 'Chemise lin', 'CHL', 'CHL', '3760000000031', '', 1, 0, 2, 0, 0, -1, 1, '2020-01-01 00:00:00', '2099-12-31 23:59:59', 0, 1, 0, 0, 0, 0, 1, 0, 0, -1, 'demo-article-3', 1),
(4, 'Jean droit', 'Jean droit', 'JED', 'JED', '3760000000048', '', 1, 0, 2, 0, 0, -1, 1, '2020-01-01 00:00:00', '2099-12-31 23:59:59', 0, 1, 0, 0, 0, 0, 1, 0, 0, -1, 'demo-article-4', 1),
(5, 'Short coton', 'Short coton', 'SHC', 'SHC', '3760000000055', '', 1, 0, 2, 0, 0, -1, 1, '2020-01-01 00:00:00', '2099-12-31 23:59:59', 0, 1, 0, 0, 0, 0, 1, 0, 0, -1, 'demo-article-5', 1),
(6, 'Casquette', 'Casquette', 'CAS', 'CAS', '3760000000062', '', 1, 0, 2, 0, 0, -1, 1, '2020-01-01 00:00:00', '2099-12-31 23:59:59', 0, 1, 0, 0, 0, 0, 1, 0, 0, -1, 'demo-article-6', 1),
(7, 'Sac en toile', 'Sac en toile', 'SAC', 'SAC', '3760000000079', '', 1, 0, 2, 0, 0, -1, 1, '2020-01-01 00:00:00', '2099-12-31 23:59:59', 0, 1, 0, 0, 0, 0, 1, 0, 0, -1, 'demo-article-7', 1),
(8, 'Magazine mode', 'Magazine mode', 'MAG', 'MAG', '3760000000086', '', 1, 0, 2, 0, 0, -1, 1, '2020-01-01 00:00:00', '2099-12-31 23:59:59', 0, 1, 0, 0, 0, 0, 1, 0, 0, -1, 'demo-article-8', 1),
(9, 'Frais de port', 'Frais de port', 'FDP', 'FDP', '', '', 1, 0, 2, 0, 0, -1, 1, '2020-01-01 00:00:00', '2099-12-31 23:59:59', 0, 1, 0, 0, 0, 0, 1, 1, 0, -1, 'demo-article-9', 1);
INSERT OR IGNORE INTO `articles_categories` (`id_article`, `id_catalogue_categorie`, `principal`) VALUES
(1, 4, 1),
(2, 4, 1),
(3, 1, 1),
(4, 2, 1),
(5, 2, 1),
(6, 3, 1),
(7, 3, 1),
(8, 3, 1);
INSERT OR IGNORE INTO `articles_tarifs` (`id_article_tarif`, `id_article`, `id_tarif`, `qte`, `pu_ht`, `pu_ttc`, `liste_taxes_vente`) VALUES
(1, 1, 1, 1, 12.5, 15.0, '[{"ref_taxe":"TVA20","mt_taxe":2.5}]'),
(2, 2, 1, 1, 12.5, 15.0, '[{"ref_taxe":"TVA20","mt_taxe":2.5}]'),
(3, 3, 1, 1, 37.5, 45.0, '[{"ref_taxe":"TVA20","mt_taxe":7.5}]'),
(4, 4, 1, 1, 49.916666666667, 59.9, '[{"ref_taxe":"TVA20","mt_taxe":9.983333333333}]'),
(5, 5, 1, 1, 24.166666666667, 29.0, '[{"ref_taxe":"TVA20","mt_taxe":4.833333333333}]'),
(6, 6, 1, 1, 15.833333333333, 19.0, '[{"ref_taxe":"TVA20","mt_taxe":3.166666666667}]'),
(7, 7, 1, 1, 10.416666666667, 12.5, '[{"ref_taxe":"TVA20","mt_taxe":2.083333333333}]'),
(8, 8, 1, 1, 6.366307541626, 6.5, '[{"ref_taxe":"TVA2.1","mt_taxe":0.133692458374}]'),
(9, 9, 1, 1, 4.916666666667, 5.9, '[{"ref_taxe":"TVA20","mt_taxe":0.983333333333}]');
INSERT OR IGNORE INTO `articles_photos` (`id_article_photo`, `id_article`, `fichier`, `statut`, `url`, `uuid_lm`) VALUES
(1, 1, 'tshirt_blanc.png', 'saved', '', 'demo-photo-1'),
(2, 2, 'tshirt_noir.png', 'saved', '', 'demo-photo-2'),
(3, 3, 'chemise_lin.png', 'saved', '', 'demo-photo-3'),
(4, 4, 'jean_droit.png', 'saved', '', 'demo-photo-4'),
(5, 5, 'short_coton.png', 'saved', '', 'demo-photo-5'),
(6, 6, 'casquette.png', 'saved', '', 'demo-photo-6'),
(7, 7, 'sac_toile.png', 'saved', '', 'demo-photo-7'),
(8, 8, 'magazine_mode.png', 'saved', '', 'demo-photo-8');
INSERT OR IGNORE INTO `vendeurs` (`id_vendeur`, `login`, `pseudo`, `nom_complet`, `id_civilite`, `nom`, `prenom`, `ref_interne`, `actif`, `rapid_pass`, `password`, `encryption_methode`) VALUES
(1, 'claire', 'Claire', 'Claire Martin', 2, 'Martin', 'Claire', 'V1', 1, '', '81dc9bdb52d04dc20036dbd8313ed055', 'md5'),
(2, 'paul', 'Paul', 'Paul Durand', 1, 'Durand', 'Paul', 'V2', 1, '', '674f3c2c1a8a6f90461e8a66fb5550ba', 'md5');
INSERT OR IGNORE INTO `reglements_types` (`id_reglement_type`, `ref_reglement_type`, `direction`, `abrev`, `lib`, `actif`) VALUES
(1, 'esp_sortant', 'sortant', 'RMON', 'Rendu monnaie', 1),
(2, 'cb_sortant', 'sortant', 'RCB', 'Remboursement Carte Bancaire', 1),
(3, 'crea_av_four', 'sortant', 'CAV', 'Génération d''un avoir', 1),
(4, 'esp_entrant', 'entrant', 'ESP', 'Espèces', 1),
(5, 'chq_entrant', 'entrant', 'CHQ', 'Chèque', 1),
(6, 'cb_entrant', 'entrant', 'CB', 'Carte Bancaire', 1),
(7, 'cavc', 'sortant', 'AVC', 'Avoir client', 1),
(8, 'usage_av_client', 'entrant', 'UAV', 'Avoir', 1);
INSERT OR IGNORE INTO `reglements_modes` (`id_reglement_mode`, `ref_reglement_mode`, `lib`, `abrev`, `groupe`, `id_reglement_type`, `params`, `actif`, `systeme`, `ordre`) VALUES
(1, 'r_mn', 'Rendu monnaie', 'RMON', '', 1, NULL, 1, 1, 1),
(2, NULL, 'Remboursement Carte Bancaire', 'RCB', '', 2, NULL, 1, 0, 2),
(3, NULL, 'Génération d''un avoir', 'CAV', '', 3, NULL, 1, 0, 3),
(4, NULL, 'Espèces', 'ESP', '', 4, '{"modes_rembours_retour":[1,2,3],"modes_rembours_trop_percu":[1,2,3],"autoriser_trop_percu":1,"rendu_rapide_trop_percu":1}', 1, 0, 4),
(5, NULL, 'Chèque', 'CHQ', '', 5, '{"modes_rembours_retour":[1,2,3],"modes_rembours_trop_percu":[1,2,3],"autoriser_trop_percu":1}', 1, 0, 5),
(6, NULL, 'Carte Bancaire', 'CB', '', 6, '{"modes_rembours_retour":[1,2,3],"modes_rembours_trop_percu":[1,2,3],"autoriser_trop_percu":1,"types_carte":["cb"]}', 1, 0, 6),
(7, NULL, 'Avoir client', 'AVC', '', 7, NULL, 1, 1, 7),
(8, NULL, 'Avoir', 'UAV', '', 8, NULL, 1, 1, 8);
INSERT OR IGNORE INTO `tiroir_caisses` (`id_tiroir_caisse`, `lib`, `ref_interne`, `caisse_ouverte`, `actif`, `uuid_lm`) VALUES
(1, 'Caisse 1', 'TR-1', 0, 1, 'demo-tiroir-1');
INSERT OR IGNORE INTO `clients` (`id_client`, `nom_complet`, `nom_complet_ascii`, `id_civilite`, `nom`, `prenom`, `mail`, `tel1`, `adresse`, `cp`, `ville`, `id_pays`, `actif`, `type_contact`, `date_creation`, `uuid_lm`) VALUES
(1, 'Marie Dupont', 'Marie Dupont', 2, 'Dupont', 'Marie', 'marie.dupont@example.com', '0102030405', '12 rue des Lilas', '75011', 'Paris', 77, 'true', 'particulier', '2020-01-01 00:00:00', 'demo-client-1');
INSERT OR IGNORE INTO `users_permissions` (`id_vendeur`, `id_permission`, `value`)
SELECT 1, id_permission, '1' FROM permissions;
INSERT OR IGNORE INTO `users_permissions` (`id_vendeur`, `id_permission`, `value`)
SELECT 2, id_permission, '1' FROM permissions WHERE ref_permission != 'perm_admin_config';
INSERT OR IGNORE INTO `ventes_codes_remises` (`id_code_remise`, `code_remise`, `lib`, `regle`, `valeurs`, `dispo_unitaire`, `dispo_globale`, `actif`) VALUES
(1, 'R10', 'Remise 10 %', 'taux', '10', 1, 1, 1);
INSERT OR IGNORE INTO `peripheriques_imprimantes` (`id_imprimante`, `uuid_lm`, `lib_imprimante`, `marque_imprimante`, `type_connexion`, `tiroir_caisse_actif`, `statut_appairage`, `statut_utilisation`) VALUES
(1, 'demo-printer-1', 'Imprimante ticket', 'EMULATOR', 'EMULATOR', 1, 1, 1);
INSERT OR IGNORE INTO `stocks` (`id_stock`, `lib`, `ref_lmb`, `actif`) VALUES
(1, 'Stock boutique', 'STK-1', 1);
INSERT OR IGNORE INTO `stocks_articles` (`id_stock`, `id_article`, `qte`, `qte_min`) VALUES
(1, 1, 12, 0),
(1, 2, 8, 0),
(1, 3, 5, 0),
(1, 4, 3, 0),
(1, 5, 0, 0),
(1, 6, -2, 0),
(1, 7, 7, 0),
(1, 8, 20, 0);
INSERT OR IGNORE INTO `magasins` (`id_magasin`, `lib`, `ref_interne`, `id_stock`, `actif`, `uuid_lm`) VALUES
(1, 'Boutique Démo Paris', 'MAG-1', 1, 1, 'demo-magasin-1');
INSERT OR IGNORE INTO `livraison_modes` (`id_livraison_mode`, `type`, `lib`, `id_article`, `actif`) VALUES
(1, 'enlevement', 'Retrait en boutique', NULL, 1),
(2, 'livraison', 'Livraison standard', 9, 1);
RCVARIABLES{"informations_entreprise_nom":"Boutique Démo","informations_entreprise_text_adresse":"1 place de la Mode","informations_entreprise_code_postal":"75001","informations_entreprise_ville":"Paris","informations_entreprise_tel":"0100000000","informations_entreprise_siret":"00000000000000","informations_magasin_lib":"Boutique Démo Paris","terminal_libelle":"Caisse 1","terminal_id":"1","terminal_ref_interne":"TR-1","current_caisse_id":1,"tiroirs_caisses_associes":[1],"type_tpv":"fixe","id_tarif":1,"current_caisse_devise_id":1,"favoris_printer":"demo-printer-1","informations_magasin_id":1,"enregistrer_nouvelles_commandes_clients":true,"traiter_commandes_a_emporter":true,"traiter_commandes_a_livrer":true,"historique_blc":true,"mode_transport_commandes_clients":[1,2],"imposer_paiement_acompte":true,"imposer_paiement_acompte_value":30};
