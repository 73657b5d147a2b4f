/*
 * Holds one preparation of an article: its quantity, its option values and its composition
 * choices, plus the sale line it was loaded from, if any. New preparations take negative ids from
 * a shared counter, while loaded ones take their line's key. sameOptionsAs decides whether two
 * preparations are the same choice, which is how OptionPreparationArraySet merges them. clone
 * gives the copy its own option values but shares the composition objects. The Parcel constructor
 * reads fields in the exact order writeToParcel writes them.
 */
package fr.zalritia.commons.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.compositions.ArticleComposition;
import fr.zalritia.core.model.caracteristique.OptionPersonnalisationVente;
import fr.zalritia.core.model.document.DocLineCarac;
import fr.zalritia.core.model.document.DocLineOptionCompo;
import fr.zalritia.core.model.document.LMBDocLineCdc;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;

/**
 * One way an article is prepared in a sale: its quantity, the values of its options and its
 * composition choices; docLine is the sale line it comes from (none for a new one).
 */
public class OptionPreparation implements Parcelable, Cloneable {

    /**
     * Shared by all instances; getAndIncrement is atomic, so preparations made on different
     * threads never get the same id.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    public long id;
    public LMBArticle article;
    public LMBDocLineStandard docLine;
    /**
     * A new preparation counts one unit until set otherwise.
     */
    public BigDecimal qty = BigDecimal.ONE;
    public List<DocLineCarac> docLineCaracs = new ArrayList<>();
    public List<DocLineOptionCompo> docLineOptionCompos = new ArrayList<>();

    public OptionPreparation() {
        // Ids go -1, -2, -3… in creation order. loadFrom also takes a number from the counter
        // before overwriting it with the line's key.
        id = -NEXT_ID.getAndIncrement();
    }

    /** A new preparation of one article, with the article's options at their default values. */
    public static OptionPreparation initFor(LMBArticle article) {
        OptionPreparation option = new OptionPreparation();
        option.article = article;
        // One DocLineCarac per customisable option, each with its own copy of the default values,
        // so editing a preparation leaves the article's lists unchanged.
        for (OptionPersonnalisationVente personnalisation : article.getArticleCaracsPersonnalisables()) {
            option.docLineCaracs.add(new DocLineCarac(personnalisation.getCarac(), new ArrayList<>(personnalisation.getValues())));
        }
        return option;
    }

    /** The preparation of a line of the document. */
    public static OptionPreparation loadFrom(LMDocument document, LMBDocLineStandard line) {
        OptionPreparation option = new OptionPreparation();
        // A loaded preparation's id is its line's key, not a negative one.
        option.id = line.getKeyValue();
        option.article = line.getArticle();
        option.docLine = line;
        option.qty = line.getQuantity();
        // A new list holding the line's own DocLineCarac objects; composition choices stay empty.
        option.docLineCaracs = new ArrayList<>(line.getDocLineCaracs());
        return option;
    }

    public LMBArticle getArticle() {
        return article;
    }

    public List<DocLineCarac> getDocLineCaracs() {
        return docLineCaracs;
    }

    public List<DocLineOptionCompo> getDocLineOptionCompos() {
        return docLineOptionCompos;
    }

    /** The order of preparation of the line (0 when none). */
    public int getOrdrePreparation() {
        // A new preparation, with no line, gives 0.
        return docLine == null ? 0 : docLine.getOrdrePreparation();
    }

    /** The quantity already delivered of an order's line (null when none). */
    public BigDecimal getQtyLivree() {
        // Only order lines carry a delivered quantity; any other line, or none, gives null.
        return docLine instanceof LMBDocLineCdc ? ((LMBDocLineCdc) docLine).getQteLivree() : null;
    }

    /** Same article with the same option values and the same composition choices. */
    public boolean sameOptionsAs(OptionPreparation other) {
        // Cheap checks run first: a missing article, a different article or different list sizes
        // settle the answer before any list is walked.
        if (article == null || other.article == null || article.getKeyValue() != other.article.getKeyValue()
                || docLineCaracs.size() != other.docLineCaracs.size() || docLineOptionCompos.size() != other.docLineOptionCompos.size()) {
            return false;
        }
        // Compositions are compared position by position, and their selected articles in order:
        // [A, B] against [B, A] is a difference.
        for (int i = 0; i < docLineOptionCompos.size(); i++) {
            List<LMBArticle> selected = docLineOptionCompos.get(i).getSelectedsArticles(), otherSelected = other.docLineOptionCompos.get(i).getSelectedsArticles();
            if (selected.size() != otherSelected.size()) {
                return false;
            }
            for (int j = 0; j < selected.size(); j++) {
                if (selected.get(j).getKeyValue() != otherSelected.get(j).getKeyValue()) {
                    return false;
                }
            }
        }
        // Option values are matched in any order: each one must find an option with the same id
        // and equal values in the other preparation.
        for (DocLineCarac carac : docLineCaracs) {
            boolean found = false;
            for (DocLineCarac otherCarac : other.docLineCaracs) {
                if (carac.getIdCarac() == otherCarac.getIdCarac() && carac.getValues().equals(otherCarac.getValues())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    @Override
    public OptionPreparation clone() {
        try {
            OptionPreparation copy = (OptionPreparation) super.clone();
            copy.docLineCaracs = new ArrayList<>();
            for (DocLineCarac carac : docLineCaracs) {
                copy.docLineCaracs.add(new DocLineCarac(carac.getCarac(), new ArrayList<>(carac.getValues())));
            }
            copy.docLineOptionCompos = new ArrayList<>(docLineOptionCompos);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Unreachable, since the class implements Cloneable; wrapped to avoid a checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Must read each value in the order writeToParcel writes it; changing one method means
     * changing the other.
     */
    protected OptionPreparation(Parcel in) {
        id = in.readLong();
        article = in.readParcelable(LMBArticle.class.getClassLoader());
        docLine = (LMBDocLineStandard) in.readValue(LMBDocLineStandard.class.getClassLoader());
        qty = (BigDecimal) in.readSerializable();
        docLineCaracs = new ArrayList<>();
        in.readList(docLineCaracs, DocLineCarac.class.getClassLoader());
        docLineOptionCompos = new ArrayList<>();
        // A count, then that many entries of rule name, all articles and selected articles.
        for (int n = in.readInt(); n > 0; n--) {
            // valueOf throws IllegalArgumentException for a name that matches no rule.
            ArticleComposition.Regle regle = ArticleComposition.Regle.valueOf(in.readString());
            List<LMBArticle> all = new ArrayList<>(), selected = new ArrayList<>();
            in.readList(all, LMBArticle.class.getClassLoader());
            in.readList(selected, LMBArticle.class.getClassLoader());
            docLineOptionCompos.add(new DocLineOptionCompo(regle, all, selected));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here sets the read order in the Parcel constructor.
        dest.writeLong(id);
        dest.writeParcelable(article, flags);
        dest.writeValue(docLine);
        dest.writeSerializable(qty);
        dest.writeList(docLineCaracs);
        // A composition is neither Parcelable nor Serializable: its rule and articles are written.
        dest.writeInt(docLineOptionCompos.size());
        for (DocLineOptionCompo compo : docLineOptionCompos) {
            dest.writeString(compo.getRegle().name());
            dest.writeList(compo.getAllArticles());
            dest.writeList(compo.getSelectedsArticles());
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flag is set.
        return 0;
    }

    /**
     * The Parcelable contract needs this static CREATOR to rebuild preparations and arrays of
     * them.
     */
    public static final Creator<OptionPreparation> CREATOR = new Creator<OptionPreparation>() {
        @Override
        public OptionPreparation createFromParcel(Parcel in) {
            return new OptionPreparation(in);
        }

        @Override
        public OptionPreparation[] newArray(int size) {
            return new OptionPreparation[size];
        }
    };
}
