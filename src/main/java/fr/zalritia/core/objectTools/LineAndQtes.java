/*
 * Pairs a document line with a maximum quantity and a selected quantity, and can travel in a
 * Parcel between Android components. The static builders read a document's content lines and take
 * the maximum from each line's quantity truncated to int. They set the selected quantity to zero,
 * and one variant keeps only lines of a given sign. cloneList gives a new list of new wrappers
 * that still share each docLine with the source.
 */
package fr.zalritia.core.objectTools;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class LineAndQtes implements Parcelable, Cloneable {

    public LMBDocLineStandard docLine;
    public BigDecimal maxQte;
    public BigDecimal selectedQte;

    /**
     * The maximum is the given count and nothing is selected yet.
     */
    public LineAndQtes(LMBDocLineStandard docLine, int qte) {
        this(docLine, new BigDecimal(qte), BigDecimal.ZERO);
    }

    public LineAndQtes(LMBDocLineStandard docLine, int maxQte, int selectedQte) {
        this(docLine, new BigDecimal(maxQte), new BigDecimal(selectedQte));
    }

    public LineAndQtes(LMBDocLineStandard docLine, BigDecimal maxQte, BigDecimal selectedQte) {
        this.docLine = docLine;
        this.maxQte = maxQte;
        this.selectedQte = selectedQte;
    }

    /**
     * The wrappers are new, but docLine and the BigDecimal references are shared. A change made
     * through a docLine shows in both lists, while the immutable quantities cannot change.
     */
    public static List<LineAndQtes> cloneList(List<LineAndQtes> lineAndQtes) {
        List<LineAndQtes> linesByQte = new ArrayList<>(lineAndQtes.size());
        for (LineAndQtes lng : lineAndQtes) {
            linesByQte.add(new LineAndQtes(
                    lng.docLine,
                    lng.maxQte,
                    lng.selectedQte));
        }
        return linesByQte;
    }

    public static List<LineAndQtes> getLinesByQte(LMDocument doc) {
        List<LineAndQtes> linesByQte = new ArrayList<>();
        // Unchecked cast. Any content element that is not an LMBDocLineStandard throws
        // ClassCastException when the loop reaches it.
        List<LMBDocLineStandard> lines = (List<LMBDocLineStandard>) doc.getContentList();
        for(LMBDocLineStandard line : lines) {
            // intValue drops the fraction, so quantity 2.5 gives maxQte 2 and -1.5 gives -1.
            linesByQte.add(new LineAndQtes(line, line.getQuantity().intValue()));
        }
        return linesByQte;
    }

    public static List<LineAndQtes> getLinesByQtePositive(LMDocument doc) {
        return getLinesByQte(doc, true);
    }

    public static List<LineAndQtes> getLinesByQte(LMDocument doc, boolean isPositive) {
        List<LineAndQtes> linesByQte = new ArrayList<>();
        List<LMBDocLineStandard> lines = (List<LMBDocLineStandard>) doc.getContentList();
        for(LMBDocLineStandard line : lines) {
            // Zero passes both tests. For quantities 3, 0 and -2, the positive list holds 3 and 0,
            // and the negative list holds 0 and -2.
            if((isPositive && line.getQuantity().compareTo(BigDecimal.ZERO) >= 0)
                || (!isPositive && line.getQuantity().compareTo(BigDecimal.ZERO) <= 0)) {
                linesByQte.add(new LineAndQtes(line, line.getQuantity().intValue()));
            }
        }
        return linesByQte;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.docLine, flags);
        // Quantities travel as plain decimal strings, written in the same order the Parcel
        // constructor reads them. A null quantity throws here.
        dest.writeString(this.maxQte.toPlainString());
        dest.writeString(this.selectedQte.toPlainString());
    }

    protected LineAndQtes(Parcel in) {
        // The read order must mirror writeToParcel: docLine, then maxQte, then selectedQte.
        this.docLine = in.readParcelable(LMBDocLineStandard.class.getClassLoader());
        this.maxQte = new BigDecimal(in.readString());
        this.selectedQte = new BigDecimal(in.readString());
    }

    public static final Parcelable.Creator<LineAndQtes> CREATOR = new Parcelable.Creator<LineAndQtes>() {
        @Override
        public LineAndQtes createFromParcel(Parcel source) {
            return new LineAndQtes(source);
        }

        @Override
        public LineAndQtes[] newArray(int size) {
            return new LineAndQtes[size];
        }
    };
}
