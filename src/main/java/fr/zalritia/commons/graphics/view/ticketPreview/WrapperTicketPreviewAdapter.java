/*
 * Holds a mixed list of preview items and maps each to a view type by its class. ItemBarcodeDH and
 * ItemBitmapDH go to an ImageView holder, ItemJumpDH goes to a text holder filled with newlines,
 * and anything else goes to the line holder. Text rows are inflated from textViewLayoutID when one
 * is set, else they are plain black TextViews. Barcodes are encoded as CODE 128 bitmaps when
 * bound. addItem only appends and does not notify the RecyclerView.
 */
package fr.zalritia.commons.graphics.view.ticketPreview;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.List;

/** The rows of a ticket preview: text lines, barcodes (drawn as CODE 128), images and blank lines. */
public class WrapperTicketPreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * onBindViewHolder casts each holder to this interface and hands it the raw item.
     */
    interface WrapperPreviewInterface<T> {
        void setItem(T item);
    }

    private static final int TYPE_LINE = 0;
    private static final int TYPE_BARCODE = 1;
    private static final int TYPE_BITMAP = 2;
    private static final int TYPE_JUMP = 3;

    /**
     * getItemViewType decides by instanceof, so an ItemLineDH and an object of any unknown class
     * both become TYPE_LINE.
     */
    private final List<Object> items = new ArrayList<>();
    private int textViewLayoutID;

    public void setTextViewLayoutID(int textViewLayoutID) {
        this.textViewLayoutID = textViewLayoutID;
    }

    public void addItem(Object item) {
        items.add(item);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Object> getItems() {
        return items;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof ItemBarcodeDH) {
            return TYPE_BARCODE;
        }
        if (item instanceof ItemBitmapDH) {
            return TYPE_BITMAP;
        }
        if (item instanceof ItemJumpDH) {
            return TYPE_JUMP;
        }
        return TYPE_LINE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_BARCODE:
            case TYPE_BITMAP:
                ImageView image = new ImageView(parent.getContext());
                image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                image.setAdjustViewBounds(true);
                return new ImageVH(image);
            case TYPE_JUMP:
                return new JumpVH(lineView(parent));
            default:
                return new WrapperPreviewLineVH(lineView(parent));
        }
    }

    private View lineView(ViewGroup parent) {
        // 0, the default, means no layout was set; jump rows use the same view.
        if (textViewLayoutID > 0) {
            return LayoutInflater.from(parent.getContext()).inflate(textViewLayoutID, parent, false);
        }
        TextView text = new TextView(parent.getContext());
        text.setTextColor(Color.BLACK);
        text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return text;
    }

    /**
     * The unchecked cast works because the view type picked the holder from the item's class;
     * JumpVH, for example, would throw ClassCastException on anything but an ItemJumpDH.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((WrapperPreviewInterface<Object>) holder).setItem(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ImageVH extends RecyclerView.ViewHolder implements WrapperPreviewInterface<Object> {
        ImageVH(View itemView) {
            super(itemView);
        }

        @Override
        public void setItem(Object item) {
            ImageView image = (ImageView) itemView;
            if (item instanceof ItemBitmapDH) {
                image.setImageBitmap(((ItemBitmapDH) item).bitmap);
            } else {
                // Any item that is not a bitmap is taken as a barcode, since only those two types
                // share this holder. A null result from barcodeBitmap leaves the image empty.
                image.setImageBitmap(barcodeBitmap(((ItemBarcodeDH) item).barcode));
            }
        }
    }

    static class JumpVH extends RecyclerView.ViewHolder implements WrapperPreviewInterface<ItemJumpDH> {
        JumpVH(View itemView) {
            super(itemView);
        }

        @Override
        public void setItem(ItemJumpDH item) {
            StringBuilder lines = new StringBuilder();
            // Starting at 1 gives n - 1 newlines for n lines to jump, and n - 1 newlines span n
            // lines: 3 gives two newlines, while 0 or 1 gives empty text.
            for (int i = 1; i < item.linesToJump; i++) {
                lines.append('\n');
            }
            ((TextView) itemView).setText(lines.toString());
        }
    }

    /** The barcode drawn in black on white, or null when the text cannot be encoded. */
    static Bitmap barcodeBitmap(String barcode) {
        try {
            // 400 by 80 is only the requested size; the writer may return a wider matrix, so the
            // bitmap takes the matrix's own size.
            BitMatrix matrix = new MultiFormatWriter().encode(barcode, BarcodeFormat.CODE_128, 400, 80);
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }
}
