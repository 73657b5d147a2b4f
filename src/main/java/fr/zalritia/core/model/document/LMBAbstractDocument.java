/*
 * Base for documents whose content is a list of lines of type M. It copies lines from another
 * document and reads links to other documents from the database. A copy is built by the subclass's
 * createLineFrom and added by its addDocLineStdImpl, which reports back through an
 * OnResultAddDocLine callback. For composed lines, that callback recursively copies the child
 * lines and rewrites the composition ids. Saving goes through the can flag: trySave saves only
 * while it is set, and enableSave flips it. Link lookups build SQL joins between a link table and
 * the target document table.
 */
package fr.zalritia.core.model.document;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBMetaModelWithContent;
import fr.zalritia.core.model.articles.compositions.ArticleComposition;
import fr.zalritia.core.model.articles.liaisons.ArticleLinkedObject;
import fr.zalritia.core.printer.wrappers.WrapperType;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class LMBAbstractDocument<M extends LMBDocLineWithCarac> extends LMBMetaModelWithContent implements Parcelable {

    public interface OnLineAddedListener {
        void lineAdded(LMBDocLineWithCarac originLine, LMBDocLineWithCarac newLine);
    }

    /**
     * Save gate read by trySave; while false, trySave does nothing.
     */
    protected boolean can = true;

    public LMBAbstractDocument() {
    }

    protected LMBAbstractDocument(Parcel in) {
        super(in);
    }

    public LMBAbstractDocument(HashMap map) {
        super(map);
    }

    public abstract boolean doSaveOrUpdate();

    public abstract String getDocTypeString();

    public abstract WrapperType getWrapperType();

    public abstract boolean hasRelatedDocs();

    public abstract List<LMBAbstractDocument> getAllRelatedDocs();

    @Override
    public List<M> getContentList() {
        return super.getContentList();
    }

    /**
     * Passing true reopens the gate and saves at once; passing false only closes it without
     * saving.
     */
    public synchronized void enableSave(boolean enable) {
        this.can = enable;
        if (enable) {
            doSaveOrUpdate();
        }
    }

    public void trySave() {
        if (this.can) {
            doSaveOrUpdate();
        }
    }

    /**
     * Builds the copy of lineT with quantity qtyAdded but does not add it; every copy path passes
     * nbDecimalesMax through unchanged.
     */
    protected abstract M createLineFrom(LMBDocLineWithCarac lineT, BigDecimal qtyAdded, int nbDecimalesMax);

    /**
     * @return id de la nouvelle ligne
     */
    public long addLineFrom(final LMDocument otherDoc, final LMBDocLineWithCarac line, int nbDecimalesMax) {
        return addLineFrom(otherDoc, line, line.getQuantity(), nbDecimalesMax);
    }

    /**
     * @return id de la nouvelle ligne
     */
    public long addLineFrom(final LMDocument otherDoc, final LMBDocLineWithCarac line, BigDecimal newLineQty, int nbDecimalesMax) {
        // The source line's own parent id is passed on as idParent, and no listener is given.
        return addLineFrom(otherDoc, line, newLineQty, nbDecimalesMax, line.getIdParentLine(), null);
    }

    /**
     * @return id de la nouvelle ligne
     */
    public long addLineFrom(final LMDocument otherDoc, final LMBDocLineWithCarac line, BigDecimal newLineQty, int nbDecimalesMax, final OnLineAddedListener listener) {
        return addLineFrom(otherDoc, line, newLineQty, nbDecimalesMax, line.getIdParentLine(), listener);
    }

    /**
     * Ajoute une ligne à partir d'une autre sans traiter les compo
     */
    protected long addLineWithoutCompo(final LMBDocLineWithCarac originLine, final BigDecimal newLineQty, int nbDecimalesMax, final long idParent, final OnLineAddedListener listener) {
        // Unlike addLineFrom, this callback never copies composition children and does not
        // override forceAdd. Associated articles reported through DONE_MANAGE_ASSOCIATED_ARTICLES
        // are treated like a plain addition.
        OnResultAddDocLine result = new OnResultAddDocLine("addLineWithoutCompo") {

            @Override
            public void ADDED(LMBDocLineWithCarac newLine) {
                if (listener != null) {
                    listener.lineAdded(originLine, newLine);
                }
                // As in addLineFrom, the copy is attached to idParent when it is positive.
                if (idParent > 0) {
                    newLine.setIdParentLine(idParent);
                }
                LMBAbstractDocument.this.trySave();
            }

            @Override
            public void DONE_MANAGE_ASSOCIATED_ARTICLES(ArticleLinkedObject linkedArticle, BigDecimal associatedQty, LMBDocLineWithCarac docLine) {
                ADDED(docLine);
            }

            @Override
            public boolean NOT_ADDED_PERSONNALISATION(LMBDocLineWithCarac lineT) {
                return false;
            }

        };
        M newLine = createLineFrom(originLine, newLineQty, nbDecimalesMax);
        return addDocLineStdImpl(newLine, result);
    }

    /**
     * Only the first composition entry with the given rule is used. Lines whose key is in its id
     * list are returned in document order. The result is empty when no entry has that rule or its
     * id list is empty.
     */
    public List<M> getChildLinesOf(ArticleComposition.Regle regle, M docLine) {
        List<Long> idsChild = new ArrayList<>();
        for (DocLineComposition docLineComposition : docLine.getComposition()) {
            if (docLineComposition.getRegle() == regle) {
                idsChild = docLineComposition.getIds();
                break;
            }
        }
        List<M> matchingChild = new ArrayList<>();
        if (!idsChild.isEmpty()) {
            for (Object line2 : getContentList()) {
                M line = (M) line2;
                if (idsChild.contains(line.getKeyValue())) {
                    matchingChild.add(line);
                }
            }
        }
        return matchingChild;
    }

    /**
     * Copies originLine from otherDoc and, when it is composed, copies its child lines under the
     * new line.
     */
    private long addLineFrom(final LMDocument otherDoc, final LMBDocLineWithCarac originLine, final BigDecimal newLineQty, int nbDecimalesMax, final long idParent, final OnLineAddedListener listener) {
        OnResultAddDocLine result = new OnResultAddDocLine("addLineFrom") {

            @Override
            public boolean NOT_ADDED_PERSONNALISATION(LMBDocLineWithCarac lineT) {
                Log_Dev.vente.i(getClass(), "NOT_ADDED_MUST_BE_EDITED");
                return false;
            }

            @Override
            public void ADDED(LMBDocLineWithCarac newLine) {
                if (listener != null) {
                    listener.lineAdded(originLine, newLine);
                }
                // When this method recurses for children, idParent is the new parent's key, so
                // each copied child hangs under the copied parent.
                if (idParent > 0) {
                    newLine.setIdParentLine(idParent);
                }
                if (!originLine.getComposition().isEmpty()) {
                    Map<Long, Long> changeIds = new HashMap<>();
                    // first stays false until a rule with children is met. That first rule opens
                    // the gate, saving at once, so its children are saved as they are added. A
                    // later rule with children closes the gate before its children are copied.
                    boolean first = false;
                    for (ArticleComposition.Regle regle : new ArticleComposition.Regle[]{ArticleComposition.Regle.Composants, ArticleComposition.Regle.ComposantVariable}) {
                        List<LMBDocLineWithCarac> compositionLines = otherDoc.getChildLinesOf(regle, originLine);
                        if (compositionLines.size() > 0) {
                            if (first) {
                                LMBAbstractDocument.this.enableSave(false);
                            } else {
                                LMBAbstractDocument.this.enableSave(true);
                                first = true;
                            }
                            for (LMBDocLineWithCarac composantLine : compositionLines) {
                                // Each child is copied with the parent's newLineQty rather than
                                // its own quantity. The old child id is mapped to the new one,
                                // e.g. child 12 copied as 57 gives {12→57}.
                                long newChildId = LMBAbstractDocument.this.addLineFrom(otherDoc, composantLine, newLineQty, nbDecimalesMax, newLine.getKeyValue(), listener);
                                changeIds.put(composantLine.getKeyValue(), newChildId);
                            }
                        }
                    }
                    // The gate is left closed after a composed line is copied; a later
                    // enableSave(true) is needed before anything is saved again.
                    LMBAbstractDocument.this.enableSave(false);
                    //Mise à jour de la composition : On remplace les anciens id par les nouveaux
                    List<DocLineComposition> newComposition = new ArrayList<>();
                    // ComposantsSans entries are kept as they are. Other entries have each old id
                    // replaced through changeIds, e.g. ids [12, 13] with {12→57, 13→58} become
                    // [57, 58]. An id with no copied child becomes null.
                    for (DocLineComposition oldComposition : originLine.getComposition()) {
                        if (oldComposition.getRegle() != ArticleComposition.Regle.ComposantsSans) {
                            List<Long> ids = new ArrayList<>();
                            for (Long id : oldComposition.getIds()) {
                                ids.add(changeIds.get(id));
                            }
                            newComposition.add(new DocLineComposition(oldComposition.getRegle(), ids));
                        } else {
                            newComposition.add(oldComposition);
                        }
                    }
                    // This composition is set after the gate was closed, so it is not saved by
                    // this callback.
                    newLine.setDocLineCompositions(newComposition);
                } else {
                    LMBAbstractDocument.this.trySave();
                }
            }

            @Override
            public boolean forceAdd() {
                return true;
            }
        };
        // The subclass adds newLine and reports through result; the id it returns is what every
        // addLineFrom overload returns.
        M newLine = createLineFrom(originLine, newLineQty, nbDecimalesMax);
        return addDocLineStdImpl(newLine, result);
    }

    /**
     * Scans every line with isSameAs(docLineT, false) and stops at the first match.
     */
    public boolean containsSameDocLine(M docLineT) {
        for (int i = 0, n = getSize(); i < n; i++) {
            M line = (M) getLine(i);
            if (line.isSameAs(docLineT, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return L'id de la nouvelle ligne
     */
    public abstract long addDocLineStdImpl(M newLine, OnResultAddDocLine result);

    /**
     * Works depth-first: direct children are lines whose parent id equals documentLine's key. A
     * child flagged as composant has its own descendants appended right after it. Each level
     * rescans the whole content list.
     */
    public List<M> getAllChildrenLines(M documentLine) {
        List<M> children = new ArrayList<>();
        for (Object line : getContentList()) {
            M dl = (M) line;
            if (documentLine.getKeyValue() == dl.getIdParentLine()) {
                children.add(dl);
                if (dl.isComposant()) {
                    children.addAll(getAllChildrenLines(dl));
                }
            }
        }
        return children;
    }

    ///////////////////////////////////////////
    ///////////// LIAISONS ////////////////////
    ///////////////////////////////////////////

    public boolean hasLiaison(MetaLiaison liaison) {
        // False without a query when this document's key is not positive.
        return selectCountLiaison(liaison) > 0;
    }

    public <D extends LMBAbstractDocument> D getLiaison(UnitaryLiaison liaison) {
        List<HashMap<String, Object>> results = executeLiaisonQuery(liaison);
        if (!results.isEmpty()) {
            // Only the first row is used; liaison.meta serves only for its class, its table and
            // its key name.
            return (D) setToModel(liaison.meta.getClass(), results.get(0), true);
        }
        return null;
    }

    public <D extends LMBAbstractDocument> List<D> getLiaisons(MultipleLiaison liaison) {
        return setToList(liaison.meta.getClass(), executeLiaisonQuery(liaison), true);
    }

    private List<HashMap<String, Object>> executeLiaisonQuery(MetaLiaison liaison) {
        return executeLiaisonQuery(liaison, getKeyValue());
    }

    /**
     * Joins the link table to the target document table on the target key equals the link's
     * cibleKeyName. It filters on the link type and on the link's sourceKeyName equals keyValue.
     * For type 3 and key 10 the filter reads id_liaison_type =3 AND liaison.<source column> = 10.
     * All names and values are concatenated into the SQL text.
     */
    public static List<HashMap<String, Object>> executeLiaisonQuery(MetaLiaison liaison, long keyValue) {
        String query = "SELECT doc.* " +
                "FROM " + liaison.table + " liaison " +
                "JOIN " + liaison.meta.getSQLTable() + " doc ON doc." + liaison.meta.getKeyName() + " = liaison." + liaison.cibleKeyName + " " +
                "WHERE liaison.id_liaison_type  =" + liaison.liaisonType + " " +
                "AND liaison." + liaison.sourceKeyName + " = " + keyValue;
        return QueryExecutor.rawSelect(query);
    }

    private int selectCountLiaison(MetaLiaison liaison) {
        // A document whose key is 0 or less counts as having no links, and no query is run.
        if (getKeyValue() > 0) {
            String query = "SELECT count(*) FROM " + liaison.meta.getSQLTable() + " doc " +
                    "JOIN " + liaison.table + " liaison " +
                    "ON doc." + liaison.meta.getKeyName() + " = liaison." + liaison.cibleKeyName + " AND liaison.id_liaison_type = " + liaison.liaisonType + " " +
                    "AND liaison." + liaison.sourceKeyName + " = " + getKeyValue();
            return GetterUtil.getInt(QueryExecutor.rawSelectValue(query));
        }
        return 0;
    }

    /**
     * One link description: meta is an instance of the target document class, table is the link
     * table, liaisonType filters id_liaison_type, sourceKeyName holds this document's key and
     * cibleKeyName holds the target's key.
     */
    public abstract static class MetaLiaison<T extends LMBAbstractDocument> {
        T meta;
        String table;
        int liaisonType;
        String sourceKeyName;
        String cibleKeyName;

        public MetaLiaison(T meta, String table, int liaisonType, String sourceKeyName, String cibleKeyName) {
            this.meta = meta;
            this.table = table;
            this.liaisonType = liaisonType;
            this.sourceKeyName = sourceKeyName;
            this.cibleKeyName = cibleKeyName;
        }
    }

    /**
     * Inner, non-static class, so creating one needs an enclosing document; it adds no fields and
     * marks a link read by getLiaison.
     */
    public class UnitaryLiaison<T extends LMBAbstractDocument> extends MetaLiaison {

        public UnitaryLiaison(T meta, String table, int liaisonType, String sourceKeyName, String cibleKeyName) {
            super(meta, table, liaisonType, sourceKeyName, cibleKeyName);
        }

    }

    /**
     * Same shape as UnitaryLiaison, marking a link read as a list by getLiaisons.
     */
    public class MultipleLiaison<T extends LMBAbstractDocument> extends MetaLiaison {

        public MultipleLiaison(T meta, String table, int liaisonType, String sourceKeyName, String cibleKeyName) {
            super(meta, table, liaisonType, sourceKeyName, cibleKeyName);
        }
    }

    /**
     * Replaces contentList with a new list and moves only LMBDocLineStandard and LMBDocLineBdp
     * lines into it. Each moved line is given this document's key and removed from lines, so the
     * caller's list keeps the other line types. The passed list must support Iterator.remove.
     */
    public void setDocLines(List<LMBDocLine> lines) {
        this.contentList = new ArrayList<>();
        Iterator<LMBDocLine> it = lines.iterator();
        while (it.hasNext()) {
            LMBDocLine lineM = it.next();
            if (lineM instanceof LMBDocLineStandard || lineM instanceof LMBDocLineBdp) {
                M line = (M) lineM;
                this.addLine(line);
                line.setIdDocument(this.getKeyValue());
                it.remove();
            }
        }
    }

    ////////////////////////////////////
    /////////// PARCELABLES ///////////
    ///////////////////////////////////


    public void refreshContentIdDoc(){
        // Lines hold the document key themselves, so they are re-stamped here with the current
        // key; every line must be an LMBDocLine or the cast throws.
        for (Object line : getContentList()) {
            LMBDocLine lmbDocLine = (LMBDocLine) line;
            lmbDocLine.setIdDocument(getKeyValue());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adds no fields of its own; the parcel content is whatever the parent class writes.
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
