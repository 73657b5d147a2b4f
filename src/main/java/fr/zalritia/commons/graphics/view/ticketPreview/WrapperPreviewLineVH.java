/*
 * Binds one line of a ticket preview to a TextView inside a RecyclerView, turning the line's
 * alignment and print styles into gravity, width, size, typeface and underline. The holder
 * remembers the view's text size at creation. setItem first resets typeface, size and underline,
 * because a recycled view keeps whatever the previous line set. It then applies each style in
 * order and shows the possibly re-spaced string.
 */
package fr.zalritia.commons.graphics.view.ticketPreview;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.utils.DisplayUtils;

class WrapperPreviewLineVH extends RecyclerView.ViewHolder implements WrapperTicketPreviewAdapter.WrapperPreviewInterface<ItemLineDH> {

    TextView textView;

    /**
     * Captured in pixels from the inflated view, which is why it is restored with COMPLEX_UNIT_PX.
     */
    private final float initialTextSizePx;

    public WrapperPreviewLineVH(View itemView) {
        super(itemView);

        this.textView = (TextView) itemView;
        this.initialTextSizePx = this.textView.getTextSize();
    }

    @Override
    public void setItem(ItemLineDH item) {
        textView.setTypeface(Typeface.MONOSPACE);
        if(item.align == JsonWrapperReader.TextAlign.LEFT){
            // In tablet mode a left-aligned line gets a fixed width of the printer's line length
            // in ems and is then centred, so a block of that width sits in the middle of the row.
            if(CommonsCore.isTabMode()) {
                textView.setMinEms(item.printerReader.getLineLenght());
                textView.setMaxEms(item.printerReader.getLineLenght());
                textView.setGravity(Gravity.CENTER);
            } else {
                textView.setGravity(Gravity.LEFT | Gravity.START);
            }
        } else if(item.align == JsonWrapperReader.TextAlign.CENTER) {
            textView.setGravity(Gravity.CENTER);
        } else {
            textView.setGravity(Gravity.RIGHT | Gravity.END);
        }
        // Tablet mode resets the base size, phone mode restores the initial one; the size styles below then multiply it.
        if(CommonsCore.isTabMode()) {
            textView.setTextSize(item.defaultTextSize);
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, initialTextSizePx);
        }
        textView.setPaintFlags(textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        // Size styles set the size from defaultTextSize rather than from the current size, so with
        // two size styles the later one wins; e.g. defaultTextSize 12 with TAILLE3 gives 36. Each
        // size style, and NONE, also rewrites item.str through recalculateSpaceIfNeeded with the
        // line length and the multiplier.
        for(JsonWrapper.TextStyle style : item.styles){
            switch (style) {
                case NONE:
                    item.str = DisplayUtils.recalculateSpaceIfNeeded(item.str, item.printerReader.getLineLenght(), 1);
                    break;
                case TAILLE2:
                    this.textView.setTextSize(item.defaultTextSize * 2);
                    item.str = DisplayUtils.recalculateSpaceIfNeeded(item.str, item.printerReader.getLineLenght(), 2);
                    break;
                case TAILLE3:
                    this.textView.setTextSize(item.defaultTextSize * 3);
                    item.str = DisplayUtils.recalculateSpaceIfNeeded(item.str, item.printerReader.getLineLenght(), 3);
                    break;
                case TAILLE4:
                    this.textView.setTextSize(item.defaultTextSize * 4);
                    item.str = DisplayUtils.recalculateSpaceIfNeeded(item.str, item.printerReader.getLineLenght(), 4);
                    break;
                case UNDERSCORE:
                    this.textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    break;
                case BOLD:
                    textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            }
        }

        textView.setText(item.str);
    }
}
