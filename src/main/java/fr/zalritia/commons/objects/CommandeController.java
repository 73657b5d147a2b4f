/*
 * Parses a JSON description of edits to a menu line of an order and applies them to an LMDocument.
 * ArticleCompoEditionDetails gathers the edit as groups of added compositions, line ids to remove,
 * changed lines and added articles. Its fromJSON fills only the groups and the removals;
 * addListOfCaracs and addCompositions let callers supply the menu characteristics and further
 * groups, for example built from OptionPreparation. addOrUpdateMenu then applies the parts in a
 * fixed order (new menu content, removals, changed lines, added articles) and saves the document
 * once at the end.
 */
package fr.zalritia.commons.objects;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.compositions.ArticleComposition;
import fr.zalritia.core.model.document.ArticleCaracsCompositions;
import fr.zalritia.core.model.document.DetailPuObject;
import fr.zalritia.core.model.document.DocLineCarac;
import fr.zalritia.core.model.document.DocLineOptionCompo;
import fr.zalritia.core.model.document.LMBDocLineCdc;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so nothing is kept between calls of addOrUpdateMenu.
 */
public class CommandeController {

    /**
     * Détail des modifications à appliquer à un menu dans la commande.
     */
    public static class ArticleCompoEditionDetails{
        /**
         * JSON key of an array of arrays, where each inner array is one group of composition
         * objects read by CompositionAdded.fromJSON.
         */
        public static final String COMPOSITIONS_ADDED = "compositions_added";
        /**
         * JSON key of a flat array of order line ids to remove; the key string is plural while the
         * constant name is not.
         */
        public static final String DOC_LINE_REMOVED = "doc_lines_removed";

        /**
         * One existing order line whose parent and characteristics are replaced; addOrUpdateMenu
         * looks it up by idDocLine and rebuilds its child lines.
         */
        public static class DocLineChanged{
            private long idArticle, idDocLine, idDocLineParent;   //docLineCaracs peuvent être différent de celui déjà en base
                                                                //compositions peuvent être complètement différentes ( toutes)
            private List<DocLineCarac> docLineCaracs;
            private List<DocLineOptionCompo> compositions;

            public DocLineChanged(long idArticle, long idDocLine, long idDocLineParent, List<DocLineCarac> docLineCaracs, List<DocLineOptionCompo> compositions) {
                this.idArticle = idArticle;
                this.idDocLine = idDocLine;
                this.idDocLineParent = idDocLineParent;
                this.docLineCaracs = docLineCaracs;
                this.compositions = compositions;
            }

            /**
             * Reads the article, line and parent line ids plus the characteristics; compositions
             * are not read from the JSON and start as an empty list.
             */
            public static DocLineChanged fromJSON(JSONObject jsonObject ) throws JSONException {
                long idArticle = GetterUtil.getLong(jsonObject, "id_article");
                long idDocLine = GetterUtil.getLong(jsonObject, "id_commande_contenu");
                long idDocLineParent = GetterUtil.getLong(jsonObject, "parent_id_commande_contenu");
                List<DocLineCarac> docLineCaracs = DocLineCarac.fromJSONArray(jsonObject.getJSONArray("codec_personnalisation"));
                List<DocLineOptionCompo> optionCompos = new ArrayList<>();
                return new DocLineChanged(idArticle, idDocLine, idDocLineParent, docLineCaracs, optionCompos);
            }
        }

        /**
         * One article chosen for a slot of the menu, with its characteristics and nested option
         * compositions; article, ordrePreparation and qtyLivree are set only by the
         * OptionPreparation constructor.
         */
        public static class CompositionAdded{
            protected long idArticle;
            protected List<DocLineCarac> docLineCaracs;
            protected List<DocLineOptionCompo> compositions;
            protected LMBArticle article;
            protected int ordrePreparation;
            protected BigDecimal qtyLivree;

            /**
             * Leaves article null, so addOrUpdateMenu loads it from the database, with
             * ordrePreparation at 0 and qtyLivree null.
             */
            public CompositionAdded(long idArticle, List<DocLineCarac> docLineCaracs, List<DocLineOptionCompo> compositions) {
                this.idArticle = idArticle;
                this.docLineCaracs = docLineCaracs;
                this.compositions = compositions;
            }

            /**
             * Copies the already loaded article, so addOrUpdateMenu skips its database lookup.
             */
            public CompositionAdded(OptionPreparation option){
                this.idArticle = option.getArticle().getKeyValue();
                this.article = option.getArticle();
                this.docLineCaracs = option.getDocLineCaracs();
                this.compositions = option.getDocLineOptionCompos();
                this.ordrePreparation = option.getOrdrePreparation();
                this.qtyLivree = option.getQtyLivree();
            }

            /**
             * Reads the codec_personnalisation and composition arrays; getJSONArray throws
             * JSONException if either key is missing.
             */
            public static CompositionAdded fromJSON(JSONObject jsonObject) throws JSONException {
                long idArticle = GetterUtil.getLong(jsonObject, "id_article");
                List<DocLineCarac> docLineCaracs = DocLineCarac.fromJSONArray(jsonObject.getJSONArray("codec_personnalisation"));
                List<DocLineOptionCompo> compositions = DocLineOptionCompo.fromJSONArray(jsonObject.getJSONArray("composition"));
                return new CompositionAdded(idArticle, docLineCaracs, compositions);
            }
        }

        /**
         * An article placed into the menu under the existing order line given by idDocLine.
         */
        public static class ArticleAdded extends CompositionAdded{
            private long idDocLine;

            public ArticleAdded(long idArticle, long idDocLine, List<DocLineCarac> docLineCaracs, List<DocLineOptionCompo> compositions) {
                super(idArticle,docLineCaracs,compositions);
                this.idDocLine = idDocLine;
            }

            /**
             * As in DocLineChanged.fromJSON, compositions are not read and start empty.
             */
            public static ArticleAdded fromJSON(JSONObject jsonObject ) throws JSONException {
                long idArticle = GetterUtil.getLong(jsonObject, "id_article");
                long idDocLine = GetterUtil.getLong(jsonObject, "id_commande_contenu");
                List<DocLineCarac> docLineCaracs = DocLineCarac.fromJSONArray(jsonObject.getJSONArray("codec_personnalisation"));
                List<DocLineOptionCompo> optionCompos = new ArrayList<>();
                return new ArticleAdded(idArticle, idDocLine, docLineCaracs, optionCompos);
            }
        }

        /**
         * Characteristics of the menu line itself, passed unchanged to every addMenuAndContent
         * call.
         */
        private List<DocLineCarac> menuArticleCaracs = new ArrayList<>();
        /**
         * Each inner list is one group, added by one call to document.addMenuAndContent.
         */
        private List<List<CompositionAdded>> compositionsAdded = new ArrayList<>();
        /**
         * Ids of order lines, removed only after all groups have been added.
         */
        private List<Long> docLinesToRemove = new ArrayList<>();
        private List<DocLineChanged> docLinesChanged = new ArrayList<>();
        private List<ArticleAdded> articlesAdded = new ArrayList<>();
        private long idMenu;

        public ArticleCompoEditionDetails(long idMenu){
            this.idMenu = idMenu;
        }

        /**
         * Replaces the current list instead of appending to it, so a later call discards an
         * earlier one.
         */
        public void addListOfCaracs(List<DocLineCarac> list){
            menuArticleCaracs = list;
        }

        /**
         * Appends one whole group, the same as one inner array of compositions_added.
         */
        public void addCompositions(List<CompositionAdded> list){
            compositionsAdded.add(list);
        }

        /**
         * The menu id comes from id_article_composition, and both arrays must be present or
         * getJSONArray throws. For example
         * {"compositions_added":[[a,b],[c]],"doc_lines_removed":[12]} yields two groups, of two
         * and one compositions, and one id to remove. menuArticleCaracs stays empty unless
         * addListOfCaracs is called afterwards.
         */
        public static ArticleCompoEditionDetails fromJSON(JSONObject article_composition_to_edit) throws JSONException {
            ArticleCompoEditionDetails details = new ArticleCompoEditionDetails(article_composition_to_edit.getLong("id_article_composition"));

            JSONArray compo_added = article_composition_to_edit.getJSONArray(COMPOSITIONS_ADDED);
            for (int i = 0; i < compo_added.length(); i++) {
                JSONArray ligne_compo = compo_added.getJSONArray(i);
                List<CompositionAdded> listCompoLigne = new ArrayList<>();
                for (int j = 0; j < ligne_compo.length(); j++) {
                    listCompoLigne.add(CompositionAdded.fromJSON(ligne_compo.getJSONObject(j)));
                }
                details.compositionsAdded.add(listCompoLigne);
            }

            JSONArray docLines_removed = article_composition_to_edit.getJSONArray(DOC_LINE_REMOVED);
            for (int i = 0; i < docLines_removed.length(); i++) {
                // GetterUtil.getLong converts each raw array element to a long.
                details.docLinesToRemove.add(GetterUtil.getLong(docLines_removed.get(i)));
            }
            return details;
        }
    }

    /**
     * Ajout ou changement du menu.
     */
    public static void addOrUpdateMenu(LMDocument document, ArticleComposition articleComposition, ArticleCompoEditionDetails details){
        // Saving is switched off while the groups are added and switched back on before the
        // removals; the document is saved explicitly by doSaveOrUpdate at the end.
        document.enableSave(false);
        // Each group becomes its own menu with the same articleComposition and menu
        // characteristics, so two groups add the menu twice.
        for(List<ArticleCompoEditionDetails.CompositionAdded> compositionAddeds: details.compositionsAdded){
            List<ArticleCaracsCompositions> list = new ArrayList<>();
            for(ArticleCompoEditionDetails.CompositionAdded compositionAdded: compositionAddeds){
                LMBArticle article = compositionAdded.article;
                // Compositions built from JSON carry no article, so its row is read from the
                // articles table by id.
                if(article == null){
                    HashMap<String, Object> row = QueryExecutor.rawSelectById("select * from articles where id_article = " + compositionAdded.idArticle);
                    article = new LMBArticle(row);
                }
                list.add(new ArticleCaracsCompositions(article, compositionAdded.docLineCaracs, compositionAdded.compositions, compositionAdded.ordrePreparation, compositionAdded.qtyLivree));
            }
            document.addMenuAndContent(articleComposition, details.menuArticleCaracs, list);
        }
        document.enableSave(true);

        // Removes by id, after the new groups are already in the document.
        for(Long idRemoved : details.docLinesToRemove){
            document.removeDocLine(idRemoved.longValue());
        }

        for(ArticleCompoEditionDetails.DocLineChanged docLineChanged : details.docLinesChanged){
            // The cast assumes the id names an LMBDocLineCdc in this document.
            LMBDocLineCdc docLineCdc = (LMBDocLineCdc) document.getDocLineByID(docLineChanged.idDocLine);
            docLineCdc.setIdParentLine(docLineChanged.idDocLineParent);
            docLineCdc.setDocLineCaracs(docLineChanged.docLineCaracs);

            // Children are collected first and removed after the loop, so the content list is not
            // changed while it is being iterated.
            List<LMBDocLineCdc> toRemove = new ArrayList<>();
            for(Object oLine : document.getContentList()){
                if(oLine instanceof LMBDocLineCdc){
                    LMBDocLineCdc line = (LMBDocLineCdc) oLine;
                    // Matches every direct child of the changed line, whatever article it holds.
                    if(line.getIdParentLine() == docLineChanged.idDocLine){
                        toRemove.add(line);
                    }
                }
            }
            for( LMBDocLineCdc lineCdc: toRemove){
                document.removeDocLine(lineCdc);
            }

            // Loads the article through UIFront, then adds it again with the line's new
            // characteristics and compositions.
            LMBArticle article = (LMBArticle) UIFront.getById(LMBArticle.class, docLineChanged.idArticle);
            document.addArticleAndComposants(article, docLineChanged.docLineCaracs, docLineChanged.compositions);
        }

        for(ArticleCompoEditionDetails.ArticleAdded articleAdded : details.articlesAdded){
            LMBArticle article = (LMBArticle) UIFront.getById(LMBArticle.class, articleAdded.idArticle);
            // Inserts the article under line idDocLine with the fixed arguments BigDecimal.ZERO, a
            // TarifStandart built from 1, BigDecimal.ONE and null.
            document.addArticleAndComposantsInMenu(article, BigDecimal.ZERO, new DetailPuObject.TarifStandart(1L), BigDecimal.ONE, articleAdded.idDocLine, articleAdded.docLineCaracs, articleAdded.compositions, null);
        }

        // One save covers all the changes above.
        document.doSaveOrUpdate();
    }
}
