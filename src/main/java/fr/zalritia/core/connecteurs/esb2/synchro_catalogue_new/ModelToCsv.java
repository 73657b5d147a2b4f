/*
 * Describes the columns of synthetic catalogue data for one table at a time as lists of Field
 * specs. nameTable gives the table, nameCsv the CSV name, and getFields the columns, while
 * getNbArticle is left abstract in every subclass here. Each getFields call builds new Field
 * objects whose counters start at zero, so the list should be fetched fresh for each generation.
 * Fields built with true append the row index to their default, and the divider form gives the row
 * index divided by getNbArticle.
 */
package fr.zalritia.core.connecteurs.esb2.synchro_catalogue_new;

import fr.zalritia.core.connecteurs.esb2.factory.MockConnecteurV2.MockMessage;
import fr.zalritia.core.connecteurs.esb2.synchro_catalogue_new.GenerateCsvFromModelProcess.Field;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class ModelToCsv{


    /**
     * Retourne le nom de la table
     * @return nomTable
     */
    public abstract String nameTable();

    /**
     * Defaults to the table name; CaracToCsv overrides it.
     */
    public String nameCsv(){
        return nameTable();
    }

    /**
     * Retourne la liste des colonnes de la table
     * @return fields
     */
    public abstract List<Field> getFields();
    /**
     * Used as the divider for grouped ID columns: with 0 those columns carry the plain row index,
     * and null fails when a Field unboxes it in getNextValue.
     */
    public abstract Long getNbArticle();

    public abstract static class ArticleOptionToCsv extends ModelToCsv {

        @Override
        public String nameTable() {
            return "articles_option_personnalisation_vente_caracs";
        }

        @Override
        public List<Field> getFields() {
            // Row i gets id_article i and id_carac i / getNbArticle(). With 100, rows 0–99 share
            // id_carac 0 and rows 100–199 share 1, while valeur is always "default".
            return Arrays.asList(
                    new Field("id_article",true,""),
                    new Field("id_carac", "", getNbArticle()),
                    new Field("valeur", false,"default")
            );
        }
    }

    public abstract static class ArticleCaracToCsv extends ModelToCsv {

        @Override
        public String nameTable() {
            return "articles_caracs";
        }

        @Override
        public List<Field> getFields() {
            // Same columns and values as ArticleOptionToCsv, only the table name differs.
            return Arrays.asList(
                    new Field("id_article",true,""),
                    new Field("id_carac", "", getNbArticle()),
                    new Field("valeur", false,"default")
            );
        }
    }

    public abstract static class CaracToCsv extends ModelToCsv {

        @Override
        public String nameTable() {
            return "caracs";
        }

        @Override
        public String nameCsv() {
            // Appending the usage gives each usage its own CSV name while the table name stays
            // "caracs".
            return nameTable()+"_"+getUsage().toString();
        }

        @Override
        public List<Field> getFields() {
            // lib is "CARAC_" followed by the row index, and usage repeats getUsage() on every
            // row.
            return Arrays.asList(
                    new Field("id_carac",true,""),
                    new Field("lib",true,"CARAC_"),
                    new Field("type",false,LMBCaracteristique.Type.CHOIX_SIMPLE.toString()),
                    new Field("usage", false,getUsage().toString()),
                    new Field("actif", false,"1"),
                    new Field("saisie_obligatoire", false,"0"),
                    new Field("personnalisation_globale", false,"0"),
                    new Field("force_saisie", false,"0")
            );
        }

        public abstract LMBCaracteristique.Usages getUsage();
    }

    public abstract static class ArticlePromoToCsv extends ModelToCsv {

        @Override
        public String nameTable() {
            return "articles_tarifs_promo";
        }

        @Override
        public List<Field> getFields() {
            // The one Calendar is moved back 10 years for date_debut and then forward 20, so
            // date_fin lands 10 years after now. Reordering these steps changes both dates.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.YEAR,-10);
            Date dateDebut = c.getTime();
            String dateDebutString = LMBDateFormatters.getFormatterForRequest().format(dateDebut);

            c.add(Calendar.YEAR,20);
            Date dateFin = c.getTime();
            String dateFinString = LMBDateFormatters.getFormatterForRequest().format(dateFin);

            // id_article_tarif_promo and id_article both equal the row index, and id_tarif groups
            // rows by getNbArticle().
            return Arrays.asList(
                    new Field("id_article_tarif_promo",true,""),
                    new Field("id_article",true,""),
                    new Field("id_tarif", "", getNbArticle()),
                    new Field("pu_ht",false,"2.00"),
                    new Field("pu_ttc",false,"2.00"),
                    new Field("date_debut",false,dateDebutString),
                    new Field("date_fin",false,dateFinString)
            );
        }
    }

    public abstract static class ArticleStockToCsv extends ModelToCsv {

        @Override
        public String nameTable() {
            return "stocks_articles";
        }

        @Override
        public List<Field> getFields() {
            // Row i links article i to stock i / getNbArticle() with quantity 10 and minimum 0.
            return Arrays.asList(
                    new Field("id_article",true,""),
                    new Field("id_stock", "", getNbArticle()),
                    new Field("qte",false,"10"),
                    new Field("qte_min",false,"0")
            );
        }
    }

    public abstract static class StockToCsv extends ModelToCsv {

        @Override
        public String nameTable() {
            return "stocks";
        }
                
        @Override
        public List<Field> getFields() {
            // id_stock, lib and ref_lmb all carry the row index, so row 4 gives 4, STOCK_4 and
            // REF_4.
            return Arrays.asList(
                    new Field("id_stock",true,""),
                    new Field("lib",true,"STOCK_"),
                    new Field("ref_lmb",true,"REF_"),
                    new Field("actif",false,"1")
            );
        }
    }

    public abstract static class ArticleTarifToCsv extends ModelToCsv {

        @Override
        public String nameTable() {
            return "articles_tarifs";
        }

        @Override
        public List<Field> getFields() {
            // Row i gives article i a price of 10.00 in tarif i / getNbArticle().
            return Arrays.asList(
                    new Field("id_article",true,""),
                    new Field("id_tarif", "", getNbArticle()),
                    new Field("qte",false,"1"),
                    new Field("pu_ht",false,"10.00"),
                    new Field("pu_ttc",false,"10.00")
            );
        }
    }

    public abstract static class TarifToCsv extends ModelToCsv {

        @Override
        public String nameTable() {
            return "tarifs";
        }

        @Override
        public List<Field> getFields() {
            // The random string is drawn once per getFields call and reused as the uuid_lm prefix,
            // with the row index appended so each row's value differs.
            return Arrays.asList(
                    new Field("id_tarif",true,""),
                    new Field("lib_tarif",true,"TARIF_"),
                    new Field("ref_tarif",true,"REF_"),
                    new Field("actif",false,"1"),
                    new Field("uuid_lm",true,MockMessage.generateRandomAlphaNumeric())
            );
        }
    }

    public abstract static class ArticleCategToCsv extends ModelToCsv {

        @Override
        public String nameTable() {
            return "articles_categories";
        }

        @Override
        public List<Field> getFields() {
            // The category column comes first here, and row i puts article i in category i /
            // getNbArticle().
            return Arrays.asList(
                    new Field("id_catalogue_categorie","", getNbArticle()),
                    new Field("id_article",true,""),
                    new Field("principal",false,"1")
            );
        }
    }

    public abstract static class CategToCsv extends ModelToCsv {

        @Override
        public String nameTable() {
            return "catalogue_categories";
        }

        @Override
        public List<Field> getFields() {
            // ordre_general, arbre_droit and arbre_gauche all hold the same row index, and every
            // category sits at depth 0 under parent 0.
            return Arrays.asList(
                    new Field("id_catalogue_categorie",true,""),
                    new Field("ordre_general",true,""),
                    new Field("profondeur",false,"0"),
                    new Field("arbre_droit",true,""),
                    new Field("arbre_gauche",true,""),
                    new Field("parent_id_catalogue_categorie",false,"0"),
                    new Field("lib",true,"CATEG_"),
                    new Field("actif",false,"1")
            );
        }
    }


    public abstract static class ArticleCodeBarreSuppToCsv extends ModelToCsv {

        @Override
        public String nameTable() {
            return "articles_codebarres_supp";
        }

        @Override
        public List<Field> getFields() {
            // The barcode is drawn once per getFields call and, with incrementing off, repeated
            // unchanged on every row.
            return Arrays.asList(
                    new Field("id_article",true,""),
                    new Field("code_barre", false, MockMessage.generateRandomAlphaNumeric(13,true))
            );
        }
    }

    public abstract static class ArticleToCsv extends ModelToCsv{

        @Override
        public String nameTable() {
            return "articles";
        }

        @Override
        public List<Field> getFields() {
            // The uuid_lm, reference, barcode and label columns append the row index to their
            // prefixes, so row 7 gives REFERENCE1_7 and ARTICLE_7. Both category columns hold row
            // / getNbArticle().
            return Arrays.asList(
                    new Field("id_article",true,""),
                    new Field("uuid_lm",true,MockMessage.generateRandomAlphaNumeric(32, false)),
                    new Field("reference1",true,"REFERENCE1_"),
                    new Field("reference2",true,"REFERENCE2_"),
                    new Field("code_barre1",true,"CODE_BARRE1_"),
                    new Field("code_barre2",true,"CODE_BARRE2_"),
                    new Field("lib",true,"ARTICLE_"),
                    new Field("lib_ascii",true,"ARTICLE_"),
                    new Field("id_art_categ_general","", getNbArticle()),
                    new Field("id_catalogue_categorie","", getNbArticle()),
                    new Field("statut_dispo",false,"1"),
                    new Field("ve_allow_retours",false,"1"),
                    new Field("ve_edit_lib",false,"1"),
                    new Field("ve_edit_qte",false,"1"),
                    new Field("ve_edit_description",false,"1"),
                    new Field("ve_edit_prix",false,"1"),
                    new Field("ve_edit_tva",false,"1"),
                    new Field("statut_declinaison",false,"0"),
                    new Field("gestion_stock",false,"1"),
                    new Field("qte_nb_decimales",false,"2"),
                    new Field("price_nb_decimales",false,"2"),
                    new Field("systeme",false,"0"),
                    new Field("gestion_sn",false,"0"),
                    new Field("valeur_ht",false,"10.00")
            );
        }
    }

}
